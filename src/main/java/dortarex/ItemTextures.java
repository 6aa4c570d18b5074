/*
 * get finds or creates the shell entry for a mesh, snow shader, source texture and up value. A new
 * entry gets a bake size from its texture and goes to Baker.submit. Every hit or create sets
 * lastUsed to the caller's frame. When the map is full, makeRoom drops stale finished entries and
 * passes their textures to Baker.spare. recent feeds the dumps, and clear empties the cache for a
 * rebake.
 */
package dortarex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.textures.Texture;

/**
 * The cache of item shell textures, keyed by the mesh, the snow shader, the source
 * texture and the up direction.
 */
final class ItemTextures {

    static final int MAX_ENTRIES = 96;

    /** Frames an entry must go unused before makeRoom may drop it. */
    static final long UNUSED_FRAMES = 600L;

    static final class Entry extends Bake {
        final ModelMesh mesh;
        final String shader;
        final Texture source;
        /** The up direction passed to Axes.vector for the bake. */
        final int up;

        Entry(ModelMesh mesh, String shader, Texture source, int up, int size) {
            super(size);
            this.mesh = mesh;
            this.shader = shader;
            this.source = source;
            this.up = up;
        }

        @Override
        boolean draw() {
            return ItemBake.draw(this);
        }

        @Override
        ModelMesh mesh() {
            return mesh;
        }

        @Override
        String describe() {
            return String.format("mesh=%s shader=%s tex=%s up=%d size=%d",
                    Dump.name(mesh), shader, source.getName(), up, size);
        }

        @Override
        Texture sourceTexture() {
            return source;
        }
    }

    /**
     * Mesh and source are compared by identity and the shader by value, and hashCode uses
     * identityHashCode for the same two fields, so it agrees with equals.
     */
    private static final class Key {
        ModelMesh mesh;
        String shader;
        Texture source;
        int up;

        Key set(ModelMesh mesh, String shader, Texture source, int up) {
            this.mesh = mesh;
            this.shader = shader;
            this.source = source;
            this.up = up;
            return this;
        }

        Key copy() {
            return new Key().set(mesh, shader, source, up);
        }

        @Override
        public int hashCode() {
            int h = System.identityHashCode(mesh);
            h = h * 31 + shader.hashCode();
            h = h * 31 + System.identityHashCode(source);
            return h * 31 + up;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key k = (Key) o;
            return k.mesh == mesh && k.shader.equals(shader) && k.source == source && k.up == up;
        }
    }

    private static final HashMap<Key, Entry> entries = new HashMap<>();
    /**
     * A reused lookup key, so a hit allocates nothing. Only copies go into the map, because the
     * probe is rewritten on every get.
     */
    private static final Key probe = new Key();

    static int requested;
    static int dropped;
    private static long noRoomFrame = -1;

    static Entry get(ModelMesh mesh, String shader, Texture source, int up, long frame) {
        // A source that is not ready or has no GL id yields null and creates no entry.
        if (mesh == null || source == null || !source.isReady() || source.getTextureId() == null) {
            return null;
        }
        Entry e = entries.get(probe.set(mesh, shader, source, up));
        if (e == null) {
            // When full, try to make room at most once per frame.
            if (entries.size() >= MAX_ENTRIES && !(noRoomFrame != frame && makeRoom(frame))) {
                noRoomFrame = frame;
                return null;
            }
            // The bake size is the larger hardware dimension clamped to 128..1024: 2048x512 gives
            // 1024, and 64x32 gives 128.
            int size = Math.max(128, Math.min(1024, Math.max(source.getWidthHW(), source.getHeightHW())));
            e = new Entry(mesh, shader, source, up, size);
            // The probe is copied, since storing it would let the next get rewrite a key already
            // in the map.
            entries.put(probe.copy(), e);
            requested++;
            Baker.submit(e);
        }
        e.lastUsed = frame;
        return e;
    }

    private static boolean makeRoom(long frame) {
        Iterator<Map.Entry<Key, Entry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Entry e = it.next().getValue();
            // Entries still baking are kept however old. At frame 1000, an entry last used at 400
            // qualifies. Every eligible entry is removed, not just one.
            if (frame - e.lastUsed >= UNUSED_FRAMES && (e.ready || e.failed)) {
                it.remove();
                dropped++;
                if (e.texture != null) {
                    Baker.spare.add(e.texture);
                }
            }
        }
        return entries.size() < MAX_ENTRIES;
    }

    static int size() {
        return entries.size();
    }

    static int ready() {
        int n = 0;
        for (Entry e : entries.values()) {
            if (e.ready) {
                n++;
            }
        }
        return n;
    }

    static List<Entry> recent(int n) {
        ArrayList<Entry> list = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (e.ready) {
                list.add(e);
            }
        }
        list.sort((a, b) -> Long.compare(b.lastUsed, a.lastUsed));
        return new ArrayList<>(list.subList(0, Math.min(n, list.size())));
    }

    static void clear() {
        // The values are copied first so their textures can still be handed back after the map is
        // cleared.
        ArrayList<Entry> all = new ArrayList<>(entries.values());
        entries.clear();
        for (Entry e : all) {
            if (e.texture != null) {
                Baker.spare.add(e.texture);
            }
        }
    }

    private ItemTextures() {
    }
}
