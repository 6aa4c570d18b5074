package dortarex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.textures.SmartTexture;
import zombie.core.textures.Texture;

/** Shell textures keyed by mesh, source texture, tint and up direction. */
final class ShellTextures {
	/** Most entries kept at once. */
	static final int MAX_ENTRIES = 160;
	/** An entry unused for this many frames may be dropped to make room. */
	static final long UNUSED_FRAMES = 600L;

	/** One texture: a bake plus what the renderer needs to arrange its depth. */
	static final class Entry extends Bake {
		 final ModelMesh mesh;
		 final Texture source;
		 final int r;
		 final int g;
		 final int b;
		 final int up;
		/** Scale of the mesh; depth offsets are divided by it. */
		 float meshScale = 1;

		Entry(final ModelMesh mesh, final Texture source, final int r, final int g, final int b, final int up,
				final int size) {
			super(size);
			this.mesh = mesh;
			this.source = source;
			this.r = r;
			this.g = g;
			this.b = b;
			this.up = up;
		}

		@Override
		boolean draw() {
			return CharacterBake.draw(this);
		}

		@Override
		ModelMesh mesh() {
			return mesh;
		}

		@Override
		ShellDepth.Params depthParams() {
			// Tint g below 128 or a scale that is not positive gives no depth arrangement at all,
			// which also keeps the division by meshScale below from dividing by zero.
			if (g < 128 || meshScale <= 0) {
				return null;
			}
			// Coverage r maps to 1 - (1 - r)^3, so depth rises fast at low coverage: r = 128 gives
			// about 0.88, r = 255 gives exactly 1.
			final var scale = 1 - (float)Math.pow(1 - r / 255F, 3);
			// From g = 223, 0.875 of 255 rounded, the shell takes its full depth; below that, down
			// to 128, it takes 0.8 of it.
			final var shell = g < Math.round(ShellDepth.ICED_G * 255) ? 0.8F * scale : scale;
			final var inverseScale = 1 / meshScale;
			final var side = shell * ShellDepth.clothSide * inverseScale;
			// Tint b blends the top depth from clothSide at b = 0 to clothTop at b = 255.
			final var top = shell * (ShellDepth.clothSide + (ShellDepth.clothTop - ShellDepth.clothSide) * b
					/ 255F) * inverseScale;
			// Only shells facing downward get a floor offset
			final var downhill = up < 0 ? ShellDepth.LEG_TOP * inverseScale : -1E30F;
			return new ShellDepth.Params(top, side, Axes.vector(up), downhill);
		}

		@Override
		String describe() {
			return String.format("mesh=%s tex=%s tint=%d,%d,%d up=%d size=%d scale=%.2f",
					Dump.name(mesh), source.getName(), r, g, b, up, size, meshScale);
		}

		@Override
		Texture sourceTexture() {
			return source;
		}
	}

	/**
	 * A reusable lookup key; get fills one shared probe and stores only copies, so a stored key is
	 * never changed afterwards.
	 */
	private static final class Key {
		ModelMesh mesh;
		Texture source;
		int r;
		int g;
		int b;
		int up;

		Key set(final ModelMesh mesh, final Texture source, final int r, final int g, final int b,
				final int up) {
			this.mesh = mesh;
			this.source = source;
			this.r = r;
			this.g = g;
			this.b = b;
			this.up = up;
			return this;
		}

		Key copy() {
			return new Key().set(mesh, source, r, g, b, up);
		}

		@Override
		public int hashCode() {
			// Identity, matching equals
			var code = System.identityHashCode(mesh);
			code = code * 31 + System.identityHashCode(source);
			code = code * 31 + r;
			code = code * 31 + g;
			code = code * 31 + b;
			return code * 31 + up;
		}

		@Override
		public boolean equals(final Object other) {
			if (!(other instanceof Key key)) {
				return false;
			}
			// Mesh and texture are compared by identity, so two equal but distinct textures make
			// separate entries.
			return key.mesh == mesh && key.source == source && key.r == r && key.g == g && key.b == b
					&& key.up == up;
		}
	}

	private static final HashMap<Key, Entry> entries = new HashMap<>();
	private static final Key probe = new Key();

	/** Diagnostics. */
	static int requested;
	/** Textures retired to make room. */
	static int dropped;
	private static long noRoomFrame = -1;

	/**
	 * Looks the texture up, submitting a new bake when there is none yet. The tint is rounded to bytes for
	 * the key. Null when the inputs are not usable or there is no room this frame.
	 */
	static Entry get(final ModelMesh mesh, final Texture source, final float r, final float g, final float b,
			final int up, final long frame) {
		// A SmartTexture is baked from its composited result
		final var under = source instanceof SmartTexture smart ? smart.result : source;
		if (mesh == null || under == null || !under.isReady() || under.getTextureId() == null) {
			return null;
		}
		final var rb = Math.round(clamp(r) * 255);
		final var gb = Math.round(clamp(g) * 255);
		final var bb = Math.round(clamp(b) * 255);
		// The shared probe means lookups must stay on one thread.
		var entry = entries.get(probe.set(mesh, under, rb, gb, bb, up));
		if (entry == null) {
			// Once a frame finds no room, later misses in the same frame give up without scanning
			// the entries again.
			if (entries.size() >= MAX_ENTRIES && (noRoomFrame == frame || !makeRoom(frame))) {
				noRoomFrame = frame;
				return null;
			}

			// The source's size, kept between 256 and 512
			final var size = Math.max(256, Math.min(512, Math.max(under.getWidthHW(), under.getHeightHW())));
			entry = new Entry(mesh, under, rb, gb, bb, up, size);
			// The probe is copied because it is filled again on the next lookup.
			entries.put(probe.copy(), entry);
			requested++;
			Baker.submit(entry);
		}
		// Stamped on hits and new entries alike, so an entry still waiting on its bake counts as
		// used.
		entry.lastUsed = frame;
		return entry;
	}

	/** Retires finished entries unused for {@link #UNUSED_FRAMES} frames; true if there is room afterwards. */
	private static boolean makeRoom(final long frame) {
		for (final var it = entries.entrySet().iterator(); it.hasNext();) {
			final var entry = it.next().getValue();
			// Entries still baking are never dropped, even when old, so a full cache of pending
			// bakes leaves no room.
			if (frame - entry.lastUsed >= UNUSED_FRAMES && (entry.ready || entry.failed)) {
				it.remove();
				dropped++;
				ShellDepth.retire(entry);
				if (entry.texture != null) {
					// The texture goes back to the baker for reuse instead of being freed.
					Baker.spare.add(entry.texture);
				}
			}
		}
		return entries.size() < MAX_ENTRIES;
	}

	private static float clamp(final float value) {
		return value < 0 ? 0 : value > 1 ? 1 : value;
	}

	static int size() {
		return entries.size();
	}

	static int ready() {
		var count = 0;
		for (final var entry : entries.values()) {
			if (entry.ready) {
				count++;
			}
		}
		return count;
	}

	/** Ready entries, most recently used first, at most {@code cap} of them. */
	static List<Entry> recent(final int cap) {
		final var list = new ArrayList<Entry>();
		for (final var entry : entries.values()) {
			if (entry.ready) {
				list.add(entry);
			}
		}
		list.sort((a, b) -> Long.compare(b.lastUsed, a.lastUsed));
		// Copied so the caller does not hold a view into the sorted list.
		return new ArrayList<>(list.subList(0, Math.min(cap, list.size())));
	}

	static void clear() {
		// Copied before clearing so each entry can still be retired and its texture handed back
		// afterwards.
		final var all = new ArrayList<>(entries.values());
		entries.clear();
		for (final var entry : all) {
			ShellDepth.retire(entry);
			if (entry.texture != null) {
				Baker.spare.add(entry.texture);
			}
		}
	}

	private ShellTextures() {}
}
