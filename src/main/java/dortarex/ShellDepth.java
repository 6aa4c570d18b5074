/*
 * Builds snow-thickened copies of meshes on the GPU with a compute shader and swaps them into
 * model draws. apply() runs per drawn part: it puts in a ready copy whose source mesh is
 * unchanged, and it queues the Bake for a rebuild when the settings or the mesh have changed.
 * run() works through that queue on the GL thread within a time budget, after first deleting the
 * buffers of retired copies and replaced welds, and it restores GL state when done. Each source
 * mesh gets one cached Weld of smoothed normals, which its copies share by reference count.
 */
package dortarex;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

import viewpoint.render.ModelDraws;

import zombie.core.skinnedmodel.model.ModelMesh;

final class ShellDepth {
    static final float LEG_TOP = 0.55f;
    /**
     * Mip size the snow texture is sampled at: build() picks level log2(bake.size / 64), so a size
     * of 512 reads level 3.
     */
    private static final int COVER_MIP = 64;
    /**
     * Invocations per work group assumed by the dispatch in build(); the vertex count is rounded
     * up to a multiple of it.
     */
    private static final int GROUP = 64;
    /**
     * Shader storage binding points used by build() for the source, destination and weld buffers;
     * run() saves and restores exactly these.
     */
    private static final int[] BINDINGS = {0, 1, 2};
    static volatile float clothTop = 0.0f;
    static volatile float clothSide = 0.0f;
    static volatile float vehicleTop = 0.0f;
    static volatile float vehicleSide = 0.0f;
    /**
     * Clamped to 0..0.99 by tune() and passed to the shader as uCoverFrom.
     */
    static volatile float coverFrom = 0.55f;
    /**
     * Cleared when OpenGL 4.3 is missing or any setup step throws; after that, apply() stops
     * swapping and run() only frees buffers and empties the queue.
     */
    static volatile boolean enabled = true;
    private static volatile float scale = 1.0f;
    private static volatile float boost = 1.0f;
    /**
     * Set by probe() and consumed by the next run(), which then overwrites probeResult.
     */
    private static volatile boolean probeAsked;
    static volatile String probeResult = "no probe yet: DortaRex.depthProbe() asks the next frame";
    /**
     * The last successful build and its effective top and side push, kept for the probe report.
     */
    private static Bake lastBuilt;
    private static float lastTop;
    private static float lastSide;
    private static int uVertices;
    private static int uStride;
    private static int uPos;
    private static int uUv;
    private static int uLod;
    private static int uUp;
    private static int uTop;
    private static int uSide;
    private static int uLegTop;
    private static int uCoverFrom;
    /**
     * Reflective handle used to read the vertex format from source.vb when welding.
     */
    private static Field vbFormat;
    /**
     * Counters reported by describe(): copies swapped in, copies built, bakes skipped as flat,
     * failed builds, and GL time in nanoseconds.
     */
    static int shown;
    static int built;
    static int flat;
    static int failed;
    static long nanos;
    /**
     * Bumped by every settings change; apply() treats a Built with another generation as stale and
     * queues a rebuild while still showing it.
     */
    private static volatile int generation = 0;
    /**
     * apply() adds bakes that need a build and retire() adds detached copies; run() is the only
     * method that drains them and makes GL calls on them.
     */
    private static final ConcurrentLinkedQueue<Bake> queue = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Built> retired = new ConcurrentLinkedQueue<>();
    /**
     * One Weld per source mesh, keyed by identity; freed holds replaced welds whose last user has
     * gone, for run() to delete.
     */
    private static final IdentityHashMap<ModelMesh, Weld> welds = new IdentityHashMap<>();
    private static final ArrayList<Weld> freed = new ArrayList<>();
    private static final GlTools.State state = new GlTools.State();
    /**
     * The generic and indexed SSBO bindings as found before run() does its work, put back
     * afterwards.
     */
    private static int savedGeneric;
    private static final int[] savedBuffer = new int[BINDINGS.length];
    private static final long[] savedStart = new long[BINDINGS.length];
    private static final long[] savedSize = new long[BINDINGS.length];
    /**
     * Zero until init() succeeds; run() checks this to initialise lazily.
     */
    private static int program;
    private static int sampler;

    /**
     * Per-source-mesh data shared by its copies: layout, vertex format, vertex count, the
     * smoothed-normal buffer (welds) and a private index buffer. users counts the Built copies
     * holding it, and replaced marks that it has left the cache; release() frees it only when both
     * hold.
     */
    static final class Weld {
        MeshAccess.Layout layout;
        Object format;
        int vertices;
        int ebo;
        int welds;
        int modification;
        int users;
        boolean replaced;

        Weld() {
        }
    }

    /**
     * Push distances, up direction and leg cut-off for one build, as returned by the bake.
     */
    static final class Params {
        final float top;
        final float side;
        final float[] up;
        final float legTop;

        Params(float top, float side, float[] up, float legTop) {
            this.top = top;
            this.side = side;
            this.up = up;
            this.legTop = legTop;
        }
    }

    /**
     * One pushed-out copy: the proxy mesh drawn in place of source, its destination buffer, the
     * weld it was built from, and the generation it was built for.
     */
    static final class Built {
        final ModelMesh mesh;
        final ModelMesh source;
        final Weld weld;
        final int vbo;
        final int generation;

        Built(ModelMesh mesh, ModelMesh source, Weld weld, int vbo, int generation) {
            this.mesh = mesh;
            this.source = source;
            this.weld = weld;
            this.vbo = vbo;
            this.generation = generation;
        }
    }

    static final float[] VEHICLE_STAGES = {0.15f, 0.3f, 0.45f, 0.6f, 0.8f, 1.0f};
    static final float ICED_G = 0.875f;
    static final float PLAYER_LOOK = 0.8f;

    private ShellDepth() {
    }

    /**
     * Clamps to 0..3 and rounds to steps of 0.05; for example, 1.23 becomes round(24.6)/20 = 1.25.
     * The generation moves only when the rounded value differs, so repeated equal calls do not
     * force rebuilds.
     */
    static void scale(float v) {
        float rounded = Math.round(Math.max(0.0f, Math.min(3.0f, v)) * 20.0f) / 20.0f;
        if (rounded != scale) {
            scale = rounded;
            generation++;
        }
    }

    static float scale() {
        return scale;
    }

    /**
     * Clamps negative values to zero and caps coverFrom at 0.99, then always bumps the generation
     * so every copy is rebuilt.
     */
    static void tune(float clothesTop, float clothesSide, float vehiclesTop, float vehiclesSide, float from) {
        clothTop = Math.max(0.0f, clothesTop);
        clothSide = Math.max(0.0f, clothesSide);
        vehicleTop = Math.max(0.0f, vehiclesTop);
        vehicleSide = Math.max(0.0f, vehiclesSide);
        coverFrom = Math.max(0.0f, Math.min(0.99f, from));
        generation++;
    }

    static String tuning() {
        return String.format("clothes top %.3f side %.3f m, vehicles top %.3f side %.3f m, from cover %.2f", clothTop, clothSide, vehicleTop, vehicleSide, coverFrom);
    }

    /**
     * Clamped to 0..20; build() multiplies it with scale to get the final push factor.
     */
    static void boost(float v) {
        float clamped = Math.max(0.0f, Math.min(20.0f, v));
        if (clamped != boost) {
            boost = clamped;
            generation++;
        }
    }

    /**
     * Returns the previous result at once; the new one is ready after the next run().
     */
    static String probe() {
        probeAsked = true;
        return probeResult;
    }

    /**
     * Called per drawn part. It swaps in the built copy only when that copy was made from this
     * exact source at its current modification count; otherwise the original stays in place. A
     * copy from an older generation is still shown, but a rebuild is queued.
     */
    static void apply(ModelDraws draws, int part, Bake bake, ModelMesh source) throws IllegalAccessException {
        if (!enabled || scale <= 0.0f) {
            return;
        }
        int gen = generation;
        Built b = null;
        // Bake.depth is replaced by build() and retire() under the bake's lock.
        synchronized (bake) {
            Built deformed = bake.depth;
            if (deformed != null && deformed.source == source && deformed.weld.modification == source.modificationCount) {
                b = deformed;
            }
        }
        if (b != null) {
            DrawsAccess.meshes(draws)[part] = b.mesh;
            shown++;
            // The copy is up to date, so nothing is queued.
            if (b.generation == gen) {
                return;
            }
        }
        // A bake that already failed or came out flat for this generation and this edit of the
        // mesh is not queued again until the settings or the mesh change.
        if ((bake.depthTried != gen || bake.depthTriedMesh != source.modificationCount) && !bake.depthQueued) {
            // depthQueued keeps a bake from entering the queue twice before run() polls it.
            bake.depthQueued = true;
            queue.add(bake);
        }
    }

    /**
     * Marks the bake dropped and hands its copy to run() for GL deletion; build() checks dropped
     * so it can discard a copy that finishes after this.
     */
    static void retire(Bake bake) {
        bake.dropped = true;
        Built gone;
        synchronized (bake) {
            gone = bake.depth;
            bake.depth = null;
        }
        if (gone != null) {
            retired.add(gone);
        }
    }

    /**
     * True when run() has GL work to do: builds, deletions or a probe.
     */
    static boolean pending() {
        return !queue.isEmpty() || !retired.isEmpty() || !freed.isEmpty() || probeAsked;
    }

    /**
     * Deletions come first and run whatever the budget or enabled state, so buffers are still
     * freed when the feature is off. Builds start only if the time since start is within
     * budgetNanos, and they stop after the first build that overruns it; the rest stay queued.
     */
    static void run(long start, long budgetNanos) {
        for (Weld w : freed) {
            GL15.glDeleteBuffers(w.ebo);
            GL15.glDeleteBuffers(w.welds);
        }
        freed.clear();
        while (true) {
            Built d = retired.poll();
            if (d == null) {
                break;
            }
            GL15.glDeleteBuffers(d.vbo);
            // Drops the copy's weld reference; the weld is freed on a later run() once it is both
            // unused and replaced.
            release(d.weld);
        }
        if (!enabled) {
            queue.clear();
            return;
        }
        if (probeAsked) {
            probeAsked = false;
            try {
                probeResult = measure();
            } catch (Throwable t) {
                probeResult = "probe failed: " + t;
            }
        }
        if (queue.isEmpty() || System.nanoTime() - start > budgetNanos) {
            return;
        }
        long mine = System.nanoTime();
        // GL state and the three SSBO bindings are saved so the renderer finds them unchanged
        // after the compute work.
        state.save();
        saveBindings();
        try {
            // init() runs once; a false return (no OpenGL 4.3) skips building, and the feature is
            // then off.
            if (program != 0 || init()) {
                while (true) {
                    Bake bake = queue.poll();
                    if (bake == null) {
                        break;
                    }
                    bake.depthQueued = false;
                    try {
                        build(bake);
                    } catch (Throwable t) {
                        failed++;
                        Log.error("snow thickness: a shell mesh not built (" + t.getClass().getSimpleName() + ")", t);
                    }
                    if (System.nanoTime() - start > budgetNanos) {
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            enabled = false;
            Log.error("snow thickness on clothes and vehicles switched off", t);
        } finally {
            // Runs on every path, including the budget return inside the loop, so the program,
            // sampler unit 0 and bindings are always reset.
            GL20.glUseProgram(0);
            GL33.glBindSampler(0, 0);
            restoreBindings();
            state.restore();
            nanos += System.nanoTime() - mine;
        }
    }

    /**
     * Needs compute shaders (OpenGL 4.3). It compiles and links shell_depth.comp, caches uniform
     * locations and creates a trilinear, edge-clamped sampler. program is assigned last, so it
     * stays zero if any step throws.
     */
    private static boolean init() throws ReflectiveOperationException {
        if (!GL.getCapabilities().OpenGL43) {
            enabled = false;
            Log.info("snow thickness on clothes and vehicles needs OpenGL 4.3, left flat");
            return false;
        }
        Meshes.ready();
        vbFormat = Meshes.format();
        int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
        GL20.glShaderSource(shader, GlTools.resource("shell_depth.comp"));
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("shell_depth.comp did not compile: " + log);
        }
        int candidate = GL20.glCreateProgram();
        GL20.glAttachShader(candidate, shader);
        GL20.glLinkProgram(candidate);
        GL20.glDeleteShader(shader);
        if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(candidate);
            GL20.glDeleteProgram(candidate);
            throw new IllegalStateException("shell_depth.comp did not link: " + log);
        }
        GL20.glUseProgram(candidate);
        // uSnow reads texture unit 0, which is where build() binds the snow texture.
        GL20.glUniform1i(GL20.glGetUniformLocation(candidate, "uSnow"), 0);
        uVertices = GL20.glGetUniformLocation(candidate, "uVertices");
        uStride = GL20.glGetUniformLocation(candidate, "uStride");
        uPos = GL20.glGetUniformLocation(candidate, "uPos");
        uUv = GL20.glGetUniformLocation(candidate, "uUv");
        uLod = GL20.glGetUniformLocation(candidate, "uLod");
        uUp = GL20.glGetUniformLocation(candidate, "uUp");
        uTop = GL20.glGetUniformLocation(candidate, "uTop");
        uSide = GL20.glGetUniformLocation(candidate, "uSide");
        uLegTop = GL20.glGetUniformLocation(candidate, "uLegTop");
        uCoverFrom = GL20.glGetUniformLocation(candidate, "uCoverFrom");
        sampler = GL33.glGenSamplers();
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        program = candidate;
        return true;
    }

    /**
     * Writes a pushed-out copy of the source vertices into a buffer that is reused across
     * rebuilds. depthTried and depthTriedMesh are set first so that a flat or failed result is not
     * retried within the same generation and edit of the mesh.
     */
    private static void build(Bake bake) throws ReflectiveOperationException {
        Built built;
        int gen = generation;
        bake.depthTried = gen;
        // Effective push multiplier; the bake's top and side distances are scaled by it.
        float factor = scale * boost;
        ModelMesh source = bake.mesh();
        bake.depthTriedMesh = source.modificationCount;
        // A dropped, unready or untextured bake counts as flat, as does a zero factor or
        // parameters with no top or side push.
        Params p = (bake.dropped || !bake.ready || bake.texture == null || factor <= 0.0f) ? null : bake.depthParams();
        if (p == null || (p.top <= 0.0f && p.side <= 0.0f)) {
            flat++;
            return;
        }
        // null when the mesh has no normals, has a stride not in whole floats, or has no vertices.
        Weld weld = weld(source);
        if (weld == null) {
            flat++;
            return;
        }
        MeshAccess.Layout layout = weld.layout;
        synchronized (bake) {
            built = bake.depth;
        }
        // Reuses the previous copy's buffer; glBufferData reallocates it to vertices*stride bytes,
        // so 1000 vertices at 48 bytes each give 48000.
        int dst = built != null ? built.vbo : GL15.glGenBuffers();
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, dst);
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, (long) weld.vertices * layout.stride, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        GL20.glUseProgram(program);
        // Binding 0 holds the source vertices, 1 the destination, and 2 the welded normals with
        // their unit indices.
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, layout.vbo);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, dst);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 2, weld.welds);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, bake.texture.getID());
        GL33.glBindSampler(0, sampler);
        GL20.glUniform1i(uVertices, weld.vertices);
        // Stride and offsets are passed in floats, which is why weld() requires a stride divisible
        // by 4.
        GL20.glUniform1i(uStride, layout.stride / 4);
        GL20.glUniform1i(uPos, layout.position / 4);
        GL20.glUniform1i(uUv, layout.uv / 4);
        // Picks the mip level whose size is about COVER_MIP: size 512 gives log2(8) = 3, and any
        // size of 64 or less gives level 0.
        GL20.glUniform1f(uLod, (float) Math.max(0.0d, Math.log(bake.size / (double) COVER_MIP) / Math.log(2.0d)));
        GL20.glUniform3f(uUp, p.up[0], p.up[1], p.up[2]);
        GL20.glUniform1f(uTop, p.top * factor);
        GL20.glUniform1f(uSide, p.side * factor);
        GL20.glUniform1f(uLegTop, p.legTop);
        GL20.glUniform1f(uCoverFrom, coverFrom);
        // One invocation per vertex, rounded up to whole groups: 1000 vertices give 16 groups of
        // 64.
        GL43.glDispatchCompute((weld.vertices + GROUP - 1) / GROUP, 1, 1);
        // Makes the shader writes visible before the buffer is drawn or read back.
        GL42.glMemoryBarrier(GL42.GL_ALL_BARRIER_BITS);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        lastBuilt = bake;
        lastTop = p.top * factor;
        lastSide = p.side * factor;
        // A new proxy is made only when there is no previous copy or that copy was built from
        // another weld. Otherwise the same proxy is kept, and its modificationCount is raised
        // because its buffer contents changed.
        ModelMesh mesh = (built == null || built.weld != weld) ? proxy(weld, dst, layout) : built.mesh;
        if (built != null && built.weld == weld) {
            mesh.modificationCount++;
        }
        Built b = new Built(mesh, source, weld, dst, gen);
        // Reference held by the new Built; it is released when that copy is replaced or retired.
        weld.users++;
        synchronized (bake) {
            // retire() ran during the build. With no previous copy, the new one goes straight to
            // retired, which deletes dst and releases the weld. Otherwise the previous copy,
            // already retired, owns the same dst buffer, so only the new weld reference is
            // dropped.
            if (bake.dropped) {
                if (built == null) {
                    retired.add(b);
                    return;
                } else {
                    release(weld);
                    return;
                }
            }
            bake.depth = b;
            // The new copy took over the buffer, so only the old copy's weld reference is
            // released.
            if (built != null) {
                release(built.weld);
            }
            ShellDepth.built++;
        }
    }

    /**
     * A weld is queued for deletion only once it is both unused and out of the cache, so a cached
     * weld stays alive even with zero users.
     */
    private static void release(Weld w) {
        w.users--;
        if (w.users <= 0 && w.replaced) {
            freed.add(w);
        }
    }

    private static ModelMesh proxy(Weld w, int vbo, MeshAccess.Layout layout) throws ReflectiveOperationException {
        return Meshes.proxy(vbo, w.ebo, layout.elements, layout.stride, w.format);
    }

    /**
     * Returns the cached weld if the source's modification count and vertex buffer are unchanged.
     * Otherwise it reads the vertex buffer back, welds vertices that share a quantised position,
     * averages their normals, and caches the result.
     */
    private static Weld weld(ModelMesh source) throws ReflectiveOperationException {
        Weld cached = welds.get(source);
        if (cached != null && cached.modification == source.modificationCount && cached.layout.vbo == layoutVbo(source)) {
            return cached;
        }
        if (cached != null) {
            welds.remove(source);
            cached.replaced = true;
            // The users++ then release() pair leaves the count unchanged, but it lets release()
            // queue the weld at once if no copy uses it.
            cached.users++;
            release(cached);
        }
        MeshAccess.Layout layout = MeshAccess.of(source);
        // Requires normals and a stride in whole floats; other layouts get no weld and stay flat.
        if (layout != null && layout.normal >= 0 && (layout.stride & 3) == 0) {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, layout.vbo);
            int bytes = GL15.glGetBufferParameteri(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE);
            // Trailing bytes short of a full vertex are ignored.
            int vertices = bytes / layout.stride;
            if (vertices <= 0) {
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
                return null;
            }
            ByteBuffer sub = BufferUtils.createByteBuffer(vertices * layout.stride).order(ByteOrder.nativeOrder());
            GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, sub);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            // Largest absolute coordinate; it starts above zero so that cell is never zero.
            float extent = 1.0E-6f;
            for (int i = 0; i < vertices; i++) {
                int at = (i * layout.stride) + layout.position;
                extent = Math.max(extent, Math.max(Math.abs(sub.getFloat(at)), Math.max(Math.abs(sub.getFloat(at + 4)), Math.abs(sub.getFloat(at + 8)))));
            }
            // Coordinates span ±262144 cells, which fits inside the 21 bits that quantise() keeps
            // per axis; an extent of 2.0 gives a cell of about 7.6e-6.
            float cell = extent / 262144.0f;
            // Power-of-two table larger than twice the vertex count, so 100 vertices give 256
            // slots; linear probing stays under half full, and the table has at least 32 slots.
            int buckets = Integer.highestOneBit((vertices > 8 ? vertices : 8) * 2) << 1;
            long[] key = new long[buckets];
            int[] index = new int[buckets];
            int[] unit = new int[vertices];
            float[] sum = new float[vertices * 3];
            // Vertices sharing a quantised position are welded into one unit whose normals are summed.
            for (int i = 0; i < vertices; i++) {
                int at = i * layout.stride;
                // Packs three 21-bit quantised axes at bit offsets 42, 21 and 0 into one key.
                long k = (quantise(sub.getFloat(at + layout.position), cell) << 42) | (quantise(sub.getFloat(at + layout.position + 4), cell) << 21) | quantise(sub.getFloat(at + layout.position + 8), cell);
                // Hashes the key to a slot; collisions probe linearly to the next slot.
                int slot = (int) ((k * (-7046029254386353131L)) >>> 33) & (buckets - 1);
                while (index[slot] != 0 && key[slot] != k) {
                    slot = (slot + 1) & (buckets - 1);
                }
                if (index[slot] == 0) {
                    key[slot] = k;
                    // index stores vertex+1 so that 0 marks an empty slot; the first vertex at a
                    // position becomes the unit for all later vertices there.
                    index[slot] = i + 1;
                }
                int u = index[slot] - 1;
                unit[i] = u;
                sum[u * 3] += sub.getFloat(at + layout.normal);
                sum[(u * 3) + 1] += sub.getFloat(at + layout.normal + 4);
                sum[(u * 3) + 2] += sub.getFloat(at + layout.normal + 8);
            }
            ByteBuffer normals = BufferUtils.createByteBuffer(vertices * 16).order(ByteOrder.nativeOrder());
            for (int i = 0; i < vertices; i++) {
                int u = unit[i];
                float x = sum[u * 3];
                float y = sum[(u * 3) + 1];
                float z = sum[(u * 3) + 2];
                float len = (float) Math.sqrt((x * x) + (y * y) + (z * z));
                // Opposite normals can cancel to nothing; the vertex then keeps its own normal,
                // with its length floored to avoid dividing by zero.
                if (len < 1.0E-6f) {
                    int nat = (i * layout.stride) + layout.normal;
                    x = sub.getFloat(nat);
                    y = sub.getFloat(nat + 4);
                    z = sub.getFloat(nat + 8);
                    len = Math.max((float) Math.sqrt((x * x) + (y * y) + (z * z)), 1.0E-6f);
                }
                // 16 bytes per vertex: the unit normal followed by its unit index, read by the
                // shader from binding 2.
                normals.putFloat(x / len).putFloat(y / len).putFloat(z / len).putInt(u);
            }
            normals.flip();
            Weld weld = new Weld();
            weld.layout = layout;
            weld.format = vbFormat.get(source.vb);
            weld.vertices = vertices;
            weld.modification = source.modificationCount;
            weld.welds = GL15.glGenBuffers();
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, weld.welds);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, normals, GL15.GL_STATIC_DRAW);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
            // The index buffer is copied into a buffer owned by the weld, which the proxy mesh
            // uses.
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, layout.ebo);
            long indexBytes = GL15.glGetBufferParameteri(GL31.GL_COPY_READ_BUFFER, GL15.GL_BUFFER_SIZE);
            weld.ebo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, weld.ebo);
            GL15.glBufferData(GL31.GL_COPY_WRITE_BUFFER, indexBytes, GL15.GL_STATIC_DRAW);
            GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0L, 0L, indexBytes);
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
            welds.put(source, weld);
            return weld;
        }
        return null;
    }

    /**
     * Reads back the source and pushed vertex buffers of the last built copy. It reports how many
     * vertices moved, their mean and largest displacement, and the largest source coordinate. The
     * mean is over moved vertices only, and a vertex counts as moved above 1e-6 units.
     */
    private static String measure() {
        Bake bake = lastBuilt;
        if (bake == null) {
            return "probe: nothing built yet";
        }
        Built b = null;
        synchronized (bake) {
            b = bake.depth;
        }
        if (b == null) {
            return "probe: the copy built last is gone";
        }
        MeshAccess.Layout layout = b.weld.layout;
        int bytes = b.weld.vertices * layout.stride;
        ByteBuffer before = BufferUtils.createByteBuffer(bytes).order(ByteOrder.nativeOrder());
        ByteBuffer after = BufferUtils.createByteBuffer(bytes).order(ByteOrder.nativeOrder());
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, layout.vbo);
        GL15.glGetBufferSubData(GL31.GL_COPY_READ_BUFFER, 0L, before);
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, b.vbo);
        GL15.glGetBufferSubData(GL31.GL_COPY_READ_BUFFER, 0L, after);
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
        int moved = 0;
        double mean = 0.0d;
        double worst = 0.0d;
        float reach = 0.0f;
        for (int i = 0; i < b.weld.vertices; i++) {
            int at = (i * layout.stride) + layout.position;
            double square = 0.0d;
            for (int axis = 0; axis < 3; axis++) {
                float a = before.getFloat(at + (axis * 4));
                float d = after.getFloat(at + (axis * 4)) - a;
                square += d * d;
                reach = Math.max(reach, Math.abs(a));
            }
            double distance = Math.sqrt(square);
            if (distance > 1.0E-6d) {
                moved++;
                mean += distance;
            }
            worst = Math.max(worst, distance);
        }
        return String.format("probe: %s, %d of %d vertices pushed out, mean %.4f, max %.4f mesh units (top %.4f, side %.4f at full cover; mesh extent %.3f), x%.2f option, x%.2f boost", bake.describe(), moved, b.weld.vertices, moved > 0 ? mean / moved : 0.0d, worst, lastTop, lastSide, reach, scale, boost);
    }

    /**
     * Returns -1 when no layout can be read, so a cached weld's buffer no longer matches and the
     * mesh is welded again.
     */
    private static int layoutVbo(ModelMesh mesh) {
        MeshAccess.Layout layout = MeshAccess.of(mesh);
        return layout == null ? -1 : layout.vbo;
    }

    /**
     * Rounds to the cell grid, offsets by 2^20 and keeps 21 bits; coordinate 1.0 with cell
     * 1/131072 gives 131072 + 1048576 = 1179648.
     */
    private static long quantise(float coordinate, float cell) {
        return (Math.round(coordinate / cell) + 1048576L) & 2097151L;
    }

    /**
     * Records the generic binding and the three indexed SSBO bindings, with the start and size of
     * each range.
     */
    private static void saveBindings() {
        savedGeneric = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
        for (int i = 0; i < BINDINGS.length; i++) {
            savedBuffer[i] = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, BINDINGS[i]);
            savedStart[i] = GL32.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_START, BINDINGS[i]);
            savedSize[i] = GL32.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_SIZE, BINDINGS[i]);
        }
    }

    private static void restoreBindings() {
        for (int i = 0; i < BINDINGS.length; i++) {
            // A nonzero size means a range was bound explicitly; otherwise a base binding restores
            // a whole-buffer or empty binding.
            if (savedBuffer[i] != 0 && savedSize[i] > 0) {
                GL30.glBindBufferRange(GL43.GL_SHADER_STORAGE_BUFFER, BINDINGS[i], savedBuffer[i], savedStart[i], savedSize[i]);
            } else {
                GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, BINDINGS[i], savedBuffer[i]);
            }
        }
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, savedGeneric);
    }

    /**
     * One-line status with the settings, counters, queue length, number of welded meshes and total
     * GL time in milliseconds.
     */
    static String describe() {
        return String.format("snow thickness: %s, x%.2f (boost x%.2f), %s, shown %d, built %d, flat %d, failed %d, queued %d, meshes welded %d, %.1f ms", enabled ? "on" : "off", scale, boost, tuning(), shown, built, flat, failed, queue.size(), welds.size(), nanos / 1000000.0d);
    }
}
