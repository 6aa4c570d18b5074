package dortarex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.textures.Texture;

/**
 * Cache of baked per vehicle textures, held to three limits at once: a hard entry cap, a byte
 * budget (size * size * 16 / 3 bytes an entry), and retirement of finished entries by age of
 * last use.
 */
final class VehicleTextures {
	static final int MAX_ENTRIES = 320;
	/**
	 * 384 MiB in bytes; every added entry's bytes() counts against it and every drop gives them
	 * back.
	 */
	static final long BUDGET = 384L << 20;
	static final long UNUSED_FRAMES = 300; // 5 seconds at 60

	/** A cached bake for one mesh, shader, texture and scale. */
	static final class Entry extends Bake {
		final ModelMesh mesh;
		final String shader;
		final boolean wheel;
		final int up;
		final float scale;
		final Texture source;
		final float[] uninstall1, uninstall2;
		volatile boolean skinned;
		volatile VehicleCaps.Cap cap;

		Entry(Key key, int size) {
			super(size);
			this.mesh = key.mesh;
			this.shader = key.shader;
			this.wheel = key.wheel;
			this.up = key.up;
			this.scale = key.scale / 1000f;
			this.source = key.texture;
			this.uninstall1 = key.uninstall1 == null ? null : key.uninstall1.clone();
			this.uninstall2 = key.uninstall2 == null ? null : key.uninstall2.clone();
		}

		@Override
		boolean draw() {
			return VehicleBake.draw(this);
		}

		@Override
		ModelMesh mesh() {
			return mesh;
		}

		/** -1 means no cap tried yet. */
		volatile float capTried = -1f;
		volatile boolean capQueued;

		/** The stage amount from the shader's '_' suffix (s, c or b and a stage digit), 0 for wheels and anything else. */
		float capAmount() {
			// Searching from index 8 skips the '_' chars in the first eight of the shader name.
			int underscore = shader.indexOf('_', 8);
			if (wheel || underscore < 0 || underscore + 2 >= shader.length())
				return 0f;
			char letter = shader.charAt(underscore + 1);
			int stage = shader.charAt(underscore + 2) - '0';
			return "scb".indexOf(letter) >= 0 && stage >= 1 && stage <= ShellDepth.VEHICLE_STAGES.length
					? ShellDepth.VEHICLE_STAGES[stage - 1]
					: 0f;
		}

		@Override
		ShellDepth.Params depthParams() {
			int underscore = shader.indexOf('_', 8);
			if (underscore < 0 || underscore + 2 >= shader.length() || scale <= 0)
				return null;
			char letter = shader.charAt(underscore + 1);
			int stage = shader.charAt(underscore + 2) - '0';
			if ("scb".indexOf(letter) < 0 || stage < 1 || stage > ShellDepth.VEHICLE_STAGES.length)
				return null;
			float amount = ShellDepth.VEHICLE_STAGES[stage - 1];
			// METRE turns metres into game units; dividing by scale turns the depth into this
			// entry's unscaled mesh units.
			float norm = SnowVolume.METRE / scale;
			float side = amount * ShellDepth.vehicleSide * norm;
			// Wheels use the side depth for the top as well
			float top = wheel ? side : amount * (skinned ? 0.12f : ShellDepth.vehicleTop) * norm;
			// -1e30 stands below any real value.
			return new ShellDepth.Params(top, side, Axes.vector(up), -1e30f);
		}

		@Override
		String describe() {
			return String.format("mesh=%s shader=%s tex=%s up=%d size=%d scale=%.3f", Dump.name(mesh), shader,
					source == null ? "none" : source.getName(), up, size, scale);
		}

		@Override
		Texture sourceTexture() {
			return source;
		}
	}

	/** Match fields for an entry; set() for probing, copy() for the key it keeps. */
	static final class Key {
		ModelMesh mesh;
		String shader;
		boolean wheel;
		int up, scale;
		Texture texture;
		float[] uninstall1, uninstall2;
		int uninstall;

		Key set(ModelMesh mesh, String shader, boolean wheel, int up, float scale,
				Texture texture, float[] uninstall1, float[] uninstall2) {
			this.mesh = mesh;
			this.shader = shader;
			this.wheel = wheel;
			this.up = up;
			// Scale is kept in thousandths so float noise below 0.0005 still finds the same entry;
			// Entry divides it back.
			this.scale = Math.round(scale * 1000f);
			this.texture = texture;
			this.uninstall1 = uninstall1;
			this.uninstall2 = uninstall2;
			// Hash of the uninstall arrays, 0 when uninstall1 is null. It lets hashCode and equals
			// skip the array walk for most mismatches.
			this.uninstall = uninstall1 == null ? 0 : 31 * Arrays.hashCode(uninstall1) + Arrays.hashCode(uninstall2);
			return this;
		}

		Key copy() {
			// Passing scale / 1000f would round again, so scale is restored exactly after set, and
			// the arrays are cloned so the stored key cannot change when the caller reuses them.
			Key key = new Key().set(mesh, shader, wheel, up, scale / 1000f, texture, null, null);
			key.scale = scale;
			key.uninstall1 = uninstall1 == null ? null : uninstall1.clone();
			key.uninstall2 = uninstall2 == null ? null : uninstall2.clone();
			key.uninstall = uninstall;
			return key;
		}

		@Override
		public int hashCode() {
			// Mesh and texture hash by identity, matching the reference compares in equals.
			return ((((31 * System.identityHashCode(mesh) + shader.hashCode()) * 31 + up) * 31 + scale) * 31
					+ System.identityHashCode(texture)) * 31 + uninstall;
		}

		@Override
		public boolean equals(Object object) {
			if (!(object instanceof Key))
				return false;
			Key other = (Key) object;
			// Wheel is left out of the match, so two subjects differing only in wheel share one
			// entry.
			return other.mesh == mesh && other.shader.equals(shader) && other.up == up && other.scale == scale
					&& other.texture == texture && other.uninstall == uninstall
					&& Arrays.equals(other.uninstall1, uninstall1) && Arrays.equals(other.uninstall2, uninstall2);
		}
	}

	private static final HashMap<Key, Entry> entries = new HashMap<>();
	/**
	 * One shared probe for lookups, so get avoids allocating a key per call; only copies of it are
	 * stored.
	 */
	private static final Key probe = new Key();
	private static long bytes;
	static int requested, dropped;
	private static long noRoomFrame = -1;

	/**
	 * The entry for a subject, or null when there is no room for it; a new entry is submitted
	 * for baking. Its size follows sizeTexture, from 256 up to 512 for wheels or 1024 otherwise.
	 */
	static Entry get(ModelMesh mesh, String shader, boolean wheel, int up, float scale, Texture texture,
			Texture sizeTexture, float[] uninstall1, float[] uninstall2, long frame) {
		// A texture that is not ready yet gives null so the bake never samples it; the caller asks
		// again a later frame.
		if (mesh == null || texture != null && !texture.isReady())
			return null;
		if (wheel && texture == null)
			return null; // wheels need a texture
		Entry entry = entries.get(probe.set(mesh, shader, wheel, up, scale, texture, uninstall1, uninstall2));
		if (entry == null) {
			// Sized by the larger hardware side of sizeTexture, clamped to 256..512 for wheels and
			// 256..1024 otherwise; 512 when it is not loaded.
			int size = Math.max(256, Math.min(wheel ? 512 : 1024,
					sizeTexture != null && sizeTexture.isReady() && sizeTexture.getTextureId() != null
							? Math.max(sizeTexture.getWidthHW(), sizeTexture.getHeightHW()) : 512));
			// Bytes an entry is charged; 16/3 of the texel count is four bytes a texel plus a
			// third for mip levels. At size 512 that is 512*512*16/3 = 1398101 bytes.
			long cost = (long) size * size * 16 / 3;
			// makeRoom runs at most once a frame. After one failure, later misses in the same
			// frame return null without scanning all entries again.
			if ((entries.size() >= MAX_ENTRIES || bytes + cost > BUDGET)
					&& (noRoomFrame == frame || !makeRoom(frame, cost))) {
				noRoomFrame = frame; // no room: do not try to make room again this frame
				return null;
			}
			// The entry and the map each get their own copy, so neither shares arrays with the
			// probe.
			entry = new Entry(probe.copy(), size);
			entries.put(probe.copy(), entry);
			bytes += entry.bytes();
			requested++;
			Baker.submit(entry);
		}
		// Hits and new entries both refresh lastUsed, which is what makeRoom ages against.
		entry.lastUsed = frame;
		return entry;
	}

	/** Drop the least recently used finished entries until an entry and its bytes fit. */
	private static boolean makeRoom(long frame, long needed) {
		ArrayList<Map.Entry<Key, Entry>> candidates = new ArrayList<>();
		for (Map.Entry<Key, Entry> pair : entries.entrySet()) {
			Entry entry = pair.getValue();
			// Only entries idle for UNUSED_FRAMES and finished, ready or failed, may go; a bake
			// still in flight is never dropped.
			if (frame - entry.lastUsed >= UNUSED_FRAMES && (entry.ready || entry.failed))
				candidates.add(pair);
		}
		candidates.sort((a, b) -> Long.compare(a.getValue().lastUsed, b.getValue().lastUsed));
		// Oldest first, stopping as soon as both limits are met, so no more is dropped than
		// needed.
		for (Iterator<Map.Entry<Key, Entry>> it = candidates.iterator();
				(entries.size() >= MAX_ENTRIES || bytes + needed > BUDGET) && it.hasNext(); ) {
			Map.Entry<Key, Entry> victim = it.next();
			entries.remove(victim.getKey());
			Entry entry = victim.getValue();
			bytes -= entry.bytes();
			dropped++;
			ShellDepth.retire(entry);
			VehicleCaps.retire(entry);
			if (entry.texture != null)
				Baker.spare.add(entry.texture);
		}
		// It can still fail if too few old finished entries exist.
		return entries.size() < MAX_ENTRIES && bytes + needed <= BUDGET;
	}

	static int size() {
		return entries.size();
	}

	static int ready() {
		int count = 0;
		for (Entry entry : entries.values())
			if (entry.ready)
				count++;
		return count;
	}

	static long bytes() {
		return bytes;
	}

	/** The most recently used finished entries. */
	static List<Entry> recent(int limit) {
		ArrayList<Entry> ready = new ArrayList<>();
		for (Entry entry : entries.values())
			if (entry.ready)
				ready.add(entry);
		ready.sort((a, b) -> Long.compare(b.lastUsed, a.lastUsed));
		return new ArrayList<>(ready.subList(0, Math.min(limit, ready.size())));
	}

	/** Drops every entry, handing its baked texture to the shared spare list. */
	static void clear() {
		ArrayList<Entry> all = new ArrayList<>(entries.values());
		// The map is copied first so the textures can be retired and handed on after the map and
		// byte count are already empty.
		entries.clear();
		bytes = 0;
		for (Entry entry : all) {
			ShellDepth.retire(entry);
			VehicleCaps.retire(entry);
			if (entry.texture != null)
				Baker.spare.add(entry.texture);
		}
	}

	private VehicleTextures() {
	}
}
