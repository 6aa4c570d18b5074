/*
 * Adds a snow layer on top of vehicle models, built in the background from a top-down bake of each
 * vehicle mesh. add runs for each model draw. It queues the entry when its cap is missing or
 * stale, and once a cap with triangles exists it appends a copy of the model's draw that renders
 * the cap with the snow texture. run works within a time budget: it frees retired GPU buffers,
 * then works through the queue. build renders the mesh into a float target, heights turns the
 * read-back pixels into a Grid of snow tops, and upload triangulates that grid, adds skirts along
 * its rim and uploads the buffers. Replaced buffers go through the retired queue and are deleted
 * at the start of the next run, and requestDump bumps a shared generation that makes every
 * existing cap stale.
 */
package dortarex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

import viewpoint.render.ModelDraws;

import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureID;

/**
 * Snow caps for vehicles. The vehicle mesh is baked top-down into a float
 * map of surface height, upward facing, coverage and inside mask; from that
 * map a height field mesh of snow is built and drawn on top of the vehicle
 * with the model's own matrix.
 */

final class VehicleCaps {

    /**
     * Built snow mesh for one entry, with the shell scale and generation it was made for; add
     * compares both to decide whether to rebuild. A cap with no mesh and zero triangles marks a
     * bake that produced no snow, so the entry is not baked again until the scale or generation
     * changes.
     */
    static final class Cap {
        final ModelMesh mesh;
        /**
         * GL buffer names owned by this cap, freed only through the retired queue; both are 0 for
         * an empty cap, and glDeleteBuffers ignores 0.
         */
        final int vbo;
        final int ebo;
        final float scale;
        /**
         * Triangles of the grid and the skirts together; add draws nothing when this is zero.
         */
        final int triangles;
        /**
         * Taken from the static generation when the cap is constructed, so a later requestDump
         * makes it differ from the current value.
         */
        final int generation = VehicleCaps.generation;

        Cap(ModelMesh mesh, int vbo, int ebo, float scale, int triangles) {
            this.mesh = mesh;
            this.vbo = vbo;
            this.ebo = ebo;
            this.scale = scale;
            this.triangles = triangles;
        }
    }

    /** Thickness of a full cap in metres. */
    static final float CAP_DEPTH = 0.12F;
    /**
     * Volatile so that a change from another thread is seen. run clears it after a failure outside
     * a single build; while it is off, add returns at once and run empties the queue.
     */
    volatile static boolean enabled = true;

    /**
     * Cells along the longer side of the mesh footprint; the cell size follows from it, so a
     * larger mesh gets coarser cells.
     */
    private static final int CELLS = 160;
    /**
     * Empty cells added on each side, giving cellsU = ceil(sizeU / cell) + 12.
     */
    private static final int PAD = 6;
    /** Blur radius in cells for the snow thickness. */
    private static final int SPREAD = 4;
    /**
     * Range of upward facing: below FACING_FROM no snow, from FACING_FULL
     * the full thickness.
     */
    private static final float FACING_FROM = 0.55F;
    private static final float FACING_FULL = 0.85F;
    /** How far thin snow sinks into the surface, in metres. */
    private static final float SINK = 0.02F;
    /** Largest surface height difference between neighbouring cells that is still bridged, in metres. */
    private static final float STEP = 0.1F;
    /** Relief of the top surface. */
    private static final float LUMP = 0.5F;
    /**
     * Feature size of the lumps in metres: noise coordinates are scaled so that one lattice unit
     * of the base octave spans this length.
     */
    private static final float LUMP_SIZE = 0.35F;
    /** Texture size at which the vehicle texture is sampled for coverage. */
    private static final int COVER_MIP = 128;
    /** Coverage range. */
    private static final float COVER_FROM = 0.30F;
    private static final float COVER_FULL = 0.75F;

    /**
     * Entries waiting for a build; the entry's capQueued flag stops add from queuing it twice, and
     * run clears the flag when polling.
     */
    private static final ConcurrentLinkedQueue<VehicleTextures.Entry> queue = new ConcurrentLinkedQueue<>();
    /** Buffers of replaced caps, deleted on the next run. */
    private static final ConcurrentLinkedQueue<int[]> retired = new ConcurrentLinkedQueue<>();
    /** GL state saved around the bake. */
    private static final GlTools.State state = new GlTools.State();
    /**
     * Scratch matrix reused by every add call to hold the source draw's transform.
     */
    private static final Matrix4f matrix = new Matrix4f();

    /**
     * Bumped by requestDump; caps built under an older value are rebuilt.
     */
    private static volatile int generation;
    /**
     * Non-null while dumping is requested; build then writes images of each bake here.
     */
    private static volatile String dumpDir;
    /**
     * Number of the next dump file, reset by requestDump.
     */
    private static int dumped;

    /**
     * Incremented for each cap draw that add appends; reported by describe.
     */
    static int shown;

    /**
     * Vertex format from Meshes.plain, passed to Meshes.proxy for every uploaded cap.
     */
    private static Object format;
    /**
     * Set at the end of init; until then add returns before drawing.
     */
    private static volatile Texture snow;
    /**
     * Bake shader; 0 means init has not run yet, which is what run checks.
     */
    private static int program;
    /**
     * Uniform locations of the bake program, looked up once in init.
     */
    private static int uAxisU;
    private static int uAxisV;
    private static int uUp;
    private static int uLod;
    /**
     * Sampler bound to unit 0 during the bake, so the vehicle texture is read with trilinear
     * filtering and clamped edges without changing that texture's own parameters.
     */
    private static int sampler;
    private static int uRect;
    private static int uHeights;
    /**
     * Framebuffer reused by every bake; build attaches the target and depth buffer to it each
     * time.
     */
    private static int fbo;
    /**
     * Float colour texture of the bake, targetW by targetH; it only grows.
     */
    private static int target;
    private static int depth;
    private static int targetW;
    private static int targetH;
    /**
     * Vertex array object that describes the mesh's own buffers during the bake.
     */
    private static int vao;

    /**
     * Counters reported by describe: caps built with triangles, bakes that produced no cap, builds
     * that threw, and total nanoseconds spent in run.
     */
    static int built;
    static int empty;
    static int failed;
    static long nanos;

    private VehicleCaps() {
    }

    static void add(ModelDraws draws, int index, VehicleTextures.Entry entry) throws IllegalAccessException {
        // Shell scale from ShellDepth; zero or less turns caps off for this draw.
        float scale = ShellDepth.scale();
        if (!enabled || scale <= 0 || entry.capAmount() <= 0) {
            return;
        }

        Cap cap = entry.cap;
        // Rebuild when the shell scale or the generation changed, unless this
        // scale has already been tried; meanwhile the old cap keeps being drawn.
        if ((cap == null || cap.scale != scale || cap.generation != generation)
                && (entry.capTried != scale || cap == null || cap.generation != generation)
                && !entry.capQueued) {
            // An entry with no cap passes the middle test whatever capTried holds, so it is queued
            // on any draw where it is not already queued. capQueued is set before the entry is
            // added, so further draws in the meantime skip it.
            entry.capQueued = true;
            queue.add(entry);
        }
        // An empty cap or a missing snow texture leaves nothing to draw; the queuing above has
        // already been done.
        if (cap == null || cap.triangles == 0 || snow == null) {
            return;
        }

        // Draw the cap with the model's own matrix.
        float[] values = DrawsAccess.values(draws);
        // Each draw takes stride floats in the values array, and Matrix4f.set reads the first 16
        // of the source draw as a column-major matrix.
        int stride = DrawsAccess.valuesPerDraw();
        int source = index * stride;
        matrix.set(values, source);
        // SHADOW is added to the source draw's flags, and setFlags writes them again after add.
        int flags = DrawsAccess.flagsOf(draws, index) | DrawsAccess.SHADOW;
        // The cap keeps the vehicle's matrix unchanged because its vertices are built in the same
        // model space as the baked mesh.
        int copy = draws.add(cap.mesh, null, snow, matrix, -1, -1, 0, flags);
        // The values are read again after add, and the copy is written at copy * stride in that
        // array; this local shadows the static target field.
        float[] target = DrawsAccess.values(draws);
        // Copy the source draw's remaining values.
        System.arraycopy(target, source + 16,
                target, copy * stride + 16,
                36);
        // Values 16 to 51 and 56 to the end come from the source draw; the four values at 52 to 55
        // are left as add wrote them.
        System.arraycopy(target, source + 56,
                target, copy * stride + 56,
                stride - 56);
        draws.material(copy, 1.0F, 1.0F, 1.0F, 0.0F);
        DrawsAccess.setFlags(draws, copy, flags);
        draws.key(copy, cap);
        shown++;
    }

    /**
     * Detaches the entry's cap at once, so add stops drawing it, while its buffers wait in retired
     * until the next run deletes them.
     */
    static void retire(VehicleTextures.Entry entry) {
        Cap cap = entry.cap;
        entry.cap = null;
        if (cap != null) {
            retired.add(new int[]{cap.vbo, cap.ebo});
        }
    }

    /**
     * True while run still has work: builds in the queue or buffers to delete.
     */
    static boolean pending() {
        return !queue.isEmpty() || !retired.isEmpty();
    }

    /**
     * Deletes retired buffers and builds queued caps while the time budget
     * lasts. A failure outside a single build switches the caps off.
     */
    static void run(long start, long budget) {
        // Deletion comes first and ignores the budget, so retired buffers are freed on every call
        // even when no build fits.
        int[] old;
        while ((old = retired.poll()) != null) {
            GL15.glDeleteBuffers(old[0]);
            GL15.glDeleteBuffers(old[1]);
        }
        if (!enabled) {
            // The dropped entries are marked unqueued, so they queue again once caps are back on.
            for (VehicleTextures.Entry dropped; (dropped = queue.poll()) != null; ) {
                dropped.capQueued = false;
            }
            return;
        }
        // start is the caller's timestamp, so time spent before run counts against the budget too.
        if (queue.isEmpty() || System.nanoTime() - start > budget) {
            return;
        }
        // The time from here to the end of the finally block is added to nanos.
        long begin = System.nanoTime();
        // Save the state the bake changes.
        state.save();
        // build sets the depth function and both clear values; the finally block puts back these
        // three values from here.
        int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        float depthValue = GL11.glGetFloat(GL11.GL_DEPTH_CLEAR_VALUE);
        FloatBuffer clearColour = BufferUtils.createFloatBuffer(16);
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColour);
        try {
            // init runs on the first call that has something to build, inside the try, so a
            // failure there switches caps off.
            if (program == 0) {
                init();
            }
            VehicleTextures.Entry entry;
            // Once baking begins, at least one entry is built per call, because the budget is
            // checked only after each build.
            while ((entry = queue.poll()) != null) {
                // Cleared before building, so a later add can queue the entry again if its cap is
                // still stale.
                entry.capQueued = false;
                try {
                    build(entry);
                } catch (Throwable e) {
                    // A failure in one build is counted and logged, and the loop goes on to the
                    // next entry.
                    failed++;
                    Log.error("vehicle snow cap not built (" + e.getClass().getSimpleName() + ")", e);
                }
                if (System.nanoTime() - start > budget) {
                    break;
                }
            }
        } catch (Throwable e) {
            enabled = false;
            Log.error("vehicle snow caps switched off", e);
        } finally {
            // Binds the default framebuffer back on every exit path, including a failure in the
            // middle of a bake.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL11.glDepthFunc(depthFunction);
            GL11.glClearDepth(depthValue);
            GL11.glClearColor(clearColour.get(0), clearColour.get(1), clearColour.get(2), clearColour.get(3));
            state.restore();
            nanos += System.nanoTime() - begin;
        }
    }

    private static void init() throws ReflectiveOperationException {
        // Creates, once, the GL objects that every bake reuses, plus the snow texture for drawing.
        Meshes.ready();
        format = Meshes.plain();
        program = GlTools.program("vehicle cap bake", "cap_bake.vert", "cap_bake.frag");
        uAxisU = GL20.glGetUniformLocation(program, "uAxisU");
        uAxisV = GL20.glGetUniformLocation(program, "uAxisV");
        uUp = GL20.glGetUniformLocation(program, "uUp");
        uRect = GL20.glGetUniformLocation(program, "uRect");
        uHeights = GL20.glGetUniformLocation(program, "uHeights");
        uLod = GL20.glGetUniformLocation(program, "uLod");
        // glUniform1i needs the program in use; it points uSnow at texture unit 0, where build
        // binds the vehicle texture.
        GL20.glUseProgram(program);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "uSnow"), 0);
        sampler = GL33.glGenSamplers();
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        fbo = GL30.glGenFramebuffers();
        vao = GL30.glGenVertexArrays();
        snow = snowTexture();
    }

    /** Procedural, mipmapped snow texture drawn on the caps. */
    private static Texture snowTexture() {
        // The fixed seed 7 makes the specks the same on every start; the blotches come from fbm,
        // which uses no randomness.
        int size = 256;
        Texture texture = new Texture(new TextureID(size, size, 16, true), "isnow_vp_capsnow");
        ByteBuffer pixels = BufferUtils.createByteBuffer(size * size * 4);
        Random random = new Random(7);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Soft blotchy noise with rare bright specks.
                float blotch = fbm(x / 23.0F, y / 23.0F);
                // fbm lies in [0, 1], so base runs from 0.90 to 1.00 and shade from 0.04 down to
                // 0. With blotch 0.5, red is 0.95 * 0.95 - 0.02 = 0.8825, stored as 225.
                float base = 0.90F + 0.10F * blotch;
                float shade = (1.0F - blotch) * 0.04F;
                // About one pixel in 250 gets a speck, which raises all three channels by 0.05.
                float speck = random.nextFloat() > 0.996F ? 0.05F : 0;
                // Blue gets the largest factor and no shade is subtracted from it, giving a
                // slightly blue white; alpha is always opaque.
                pixels.put(channel(0.95F * base - shade + speck))
                        .put(channel(0.965F * base - 0.5F * shade + speck))
                        .put(channel(0.985F * base + speck))
                        .put((byte) 0xFF);
            }
        }
        // flip sets the limit to the bytes written, so glTexSubImage2D reads them from position 0.
        pixels.flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getID());
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, size, size, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        // Mip levels are generated after the upload, so minified sampling of the caps has levels
        // to read.
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return texture;
    }

    private static byte channel(float value) {
        // Clamps to [0, 1] before scaling, so specks pushing a channel past 1 give 255. The cast
        // keeps the low eight bits, which GL reads as unsigned.
        return (byte) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    /** Integer hash of a lattice point to [0, 1]. */
    private static float hash(int x, int y) {
        // Int multiplication wraps in Java and mixes x with y; the xor-shifts fold the high bits
        // down, and the low 24 bits divided by 2^24 - 1 give the [0, 1] value.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / 16777215.0F;
    }

    private static float noise(float x, float y) {
        // Value noise: floor picks the lattice cell (also for negative inputs), and fx, fy give
        // the position inside it in [0, 1).
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float fx = x - x0;
        float fy = y - y0;
        // Smoothstep weights make the blend flat at lattice points; at x = 2.25, fx = 0.25 and sx
        // = 0.0625 * 2.5 = 0.15625.
        float sx = fx * fx * (3 - 2 * fx);
        float sy = fy * fy * (3 - 2 * fy);
        // Blends the four corner hashes along x on both rows, then along y, so the result stays
        // between the smallest and largest corner.
        float top = hash(x0, y0) + (hash(x0 + 1, y0) - hash(x0, y0)) * sx;
        float bottom = hash(x0, y0 + 1) + (hash(x0 + 1, y0 + 1) - hash(x0, y0 + 1)) * sx;
        return top + (bottom - top) * sy;
    }

    static float fbm(float x, float y) {
        // Three octaves at roughly doubling frequency, with weights summing to 1, keep the result
        // in [0, 1]; the offsets sample each octave at another place on the lattice.
        return noise(x, y) * 0.55F
                + noise(x * 2.03F + 5.1F, y * 2.03F + 1.7F) * 0.30F
                + noise(x * 4.10F + 9.3F, y * 4.10F + 3.9F) * 0.15F;
    }

    /**
     * Grows the float RGBA bake target and its depth buffer to at least the
     * given size.
     */
    private static void targetSize(int w, int h) {
        // A target that is already large enough is reused; a bake draws into its lower left cellsU
        // by cellsV corner through the viewport.
        if (target != 0 && targetW >= w && targetH >= h) {
            return;
        }
        if (target != 0) {
            GL11.glDeleteTextures(target);
            GL30.glDeleteRenderbuffers(depth);
        }
        // Each side only grows: after a 172 by 92 bake and then a 100 by 140 one, the target is
        // 172 by 140.
        targetW = Math.max(w, targetW);
        targetH = Math.max(h, targetH);
        target = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, target);
        // Nearest filtering; in this code the texture is only read back with glReadPixels.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // RGBA32F keeps heights and masks as full floats; the null data leaves the contents
        // undefined until glClear in build.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, targetW, targetH, 0,
                GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        depth = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH_COMPONENT24, targetW, targetH);
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, 0);
    }

    private static void build(VehicleTextures.Entry entry) throws ReflectiveOperationException {
        // Record the attempt even when nothing is built, so the entry is not
        // queued again for the same scale.
        float shellScale = ShellDepth.scale();
        entry.capTried = shellScale;
        float coverage = entry.capAmount();
        MeshAccess.Layout layout = MeshAccess.of(entry.mesh);
        // A dropped or unready entry, a missing layout or texture, or zero coverage, shell scale
        // or entry scale gives an empty result without touching GL, and entry.cap is left as it
        // was.
        if (entry.dropped || coverage <= 0 || shellScale <= 0 || layout == null
                || entry.scale <= 0 || !entry.ready || entry.texture == null) {
            empty++;
            return;
        }

        // Scale factor for lengths given in metres.
        float fullScale = SnowVolume.METRE / entry.scale;
        // With coverage 0.5 and shell scale 1, the thickness is 0.06 m, converted to model units
        // through fullScale.
        float thickness = coverage * CAP_DEPTH * shellScale * fullScale;

        // The entry's up axis and two axes across it for the top view.
        float[] up = Axes.vector(entry.up);
        // vertical is the index pair of the up axis (entry.up / 2), and U and V come from the
        // other two pairs: pair 0 gives U = 2, V = 4; pair 1 gives U = 0, V = 4; pair 2 gives U =
        // 0, V = 2.
        int vertical = entry.up / 2;
        float[] axisU = Axes.vector(vertical == 0 ? 2 : 0);
        float[] axisV = Axes.vector(vertical == 2 ? 2 : 4);
        // Reads the mesh back from the GPU to measure it; null means it has no vertex.
        float[] box = bounds(layout, axisU, axisV, up);
        if (box == null) {
            empty++;
            return;
        }
        float sizeU = box[1] - box[0];
        float sizeV = box[3] - box[2];
        // The longer footprint side gets about CELLS cells; a footprint with no extent gives 0 and
        // no cap.
        float cell = Math.max(sizeU, sizeV) / CELLS;
        if (cell <= 0) {
            empty++;
            return;
        }
        // For a footprint of 4 by 2 units, cell is 0.025 and the grid is about 172 by 92, the
        // extra 12 coming from PAD on both sides; the origin moves PAD cells below the box
        // minimum.
        int cellsU = (int) Math.ceil(sizeU / cell) + 2 * PAD;
        int cellsV = (int) Math.ceil(sizeV / cell) + 2 * PAD;
        float originU = box[0] - PAD * cell;
        float originV = box[2] - PAD * cell;

        // Both attachments are set again on each build because targetSize may have replaced them.
        targetSize(cellsU, cellsV);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, target, 0);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, depth);
        // Colour attachment 0 is the only output.
        GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glViewport(0, 0, cellsU, cellsV);
        GL11.glDisable(GL11.GL_BLEND);
        // Both windings are baked.
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        // With a clear depth of 1 and LESS, each cell keeps the fragment with the smallest depth.
        GL11.glDepthFunc(GL11.GL_LESS);
        GL11.glDepthMask(true);
        GL11.glColorMask(true, true, true, true);
        // Cleared to zero, so cells the mesh never covers read back as outside (B = 0) with zero
        // coverage.
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClearDepth(1);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

        GL20.glUseProgram(program);
        // The bake gets the three axes, the padded rectangle as origin plus extent in model units,
        // and the height range widened by one cell at each end.
        GL20.glUniform3f(uAxisU, axisU[0], axisU[1], axisU[2]);
        GL20.glUniform3f(uAxisV, axisV[0], axisV[1], axisV[2]);
        GL20.glUniform3f(uUp, up[0], up[1], up[2]);
        GL20.glUniform4f(uRect, originU, originV, cellsU * cell, cellsV * cell);
        GL20.glUniform2f(uHeights, box[4] - cell, box[5] + cell);

        // Sample the vehicle texture at the mip level that matches COVER_MIP.
        GL20.glUniform1f(uLod, (float) Math.max(0, Math.log(entry.size / (double) COVER_MIP) / Math.log(2)));
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, entry.texture.getID());
        GL33.glBindSampler(0, sampler);
        // Attributes 0 and 1 take position and texture coordinates straight from the mesh's
        // buffers at the layout's offsets and stride; the element buffer binding is recorded in
        // vao.
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, layout.vbo);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, layout.stride, layout.position);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, layout.stride, layout.uv);
        GL20.glEnableVertexAttribArray(1);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, layout.ebo);
        // Draws every element of the mesh as 32-bit indices.
        GL11.glDrawElements(GL11.GL_TRIANGLES, layout.elements, GL11.GL_UNSIGNED_INT, 0L);

        GL30.glBindVertexArray(0);
        GL33.glBindSampler(0, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // Four floats per cell, read from colour attachment 0 of the bound framebuffer starting at
        // the bottom row, which is why dump flips y.
        FloatBuffer pixels = BufferUtils.createFloatBuffer(cellsU * cellsV * 4);
        GL11.glReadPixels(0, 0, cellsU, cellsV, GL11.GL_RGBA, GL11.GL_FLOAT, pixels);

        // Step and sink are given in metres and scaled to model units, like thickness.
        Grid grid = heights(pixels, cellsU, cellsV, thickness, STEP * fullScale, SINK * fullScale);
        // Dump before the lumps are added.
        if (dumpDir != null) {
            dump(entry, pixels, grid, cellsU, cellsV, thickness);
        }

        // Lumpy surface: fbm on model coordinates, faded where the snow is
        // thinner than the full thickness.
        float lumpScale = 1 / (LUMP_SIZE * fullScale);
        for (int y = 0; y < cellsV; y++) {
            for (int x = 0; x < cellsU; x++) {
                int at = y * cellsU + x;
                if (!grid.inside[at]) {
                    continue;
                }
                // Cell centres in model coordinates, so the pattern stays fixed to the model
                // whatever the grid origin.
                float nx = (originU + (x + 0.5F) * cell) * lumpScale;
                float ny = (originV + (y + 0.5F) * cell) * lumpScale;
                float lump = LUMP * thickness * (fbm(nx, ny) - 0.5F);
                // Where thick is 30 percent of the full thickness, the lump is scaled by 0.3; at
                // or above full thickness it is not scaled.
                grid.top[at] += lump
                        * Math.min(1, grid.thick[at] / thickness);
            }
        }

        // No cell carries snow: an empty Cap is stored, so add neither draws it nor queues it
        // again until the scale or generation changes.
        if (grid.count == 0) {
            entry.cap = keep(entry, null, shellScale);
            empty++;
            return;
        }
        // keep returns null if the entry was dropped during the bake; built still counts the
        // upload.
        entry.cap = keep(entry, upload(grid, cellsU, cellsV, cell, originU, originV, axisU, axisV, up, shellScale),
                shellScale);
        built++;
    }

    /**
     * The finished cap; the old one is handed over to be deleted later,
     * when it is no longer in use.
     */
    private static Cap keep(VehicleTextures.Entry entry, Cap cap, float shellScale) {
        // The old cap's buffers are retired first in every case, so entry.cap can be overwritten
        // with the result.
        Cap old = entry.cap;
        if (old != null) {
            retired.add(new int[]{old.vbo, old.ebo});
        }
        if (cap == null) {
            // Empty marker cap with buffer names 0; retiring it later queues deletes of 0, which
            // GL ignores.
            return new Cap(null, 0, 0, shellScale, 0);
        }
        if (entry.dropped) {
            // Dropped during the bake: free the new buffers and keep nothing.
            retired.add(new int[]{cap.vbo, cap.ebo});
            return null;
        }
        return cap;
    }

    /** Extent of the mesh along axis U, axis V and up; null if there is none. */
    private static float[] bounds(MeshAccess.Layout layout, float[] axisU, float[] axisV, float[] up) {
        // Copies the whole vertex buffer to client memory and projects each position onto the
        // axes, filling box as minU, maxU, minV, maxV, minH, maxH.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, layout.vbo);
        int size = GL15.glGetBufferParameteri(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE);
        if (size <= 0) {
            return null;
        }
        ByteBuffer vertices = BufferUtils.createByteBuffer(size).order(ByteOrder.nativeOrder());
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, vertices);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

        float[] box = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        // Steps stride bytes at a time from the position offset; a vertex needs 12 bytes for its
        // three floats, and a shorter tail is skipped.
        for (int offset = layout.position; offset + 12 <= size; offset += layout.stride) {
            float x = vertices.getFloat(offset);
            float y = vertices.getFloat(offset + 4);
            float z = vertices.getFloat(offset + 8);
            float h = x * up[0] + y * up[1] + z * up[2];
            float u = x * axisU[0] + y * axisU[1] + z * axisU[2];
            float v = x * axisV[0] + y * axisV[1] + z * axisV[2];
            box[0] = Math.min(box[0], u);
            box[1] = Math.max(box[1], u);
            box[2] = Math.min(box[2], v);
            box[3] = Math.max(box[3], v);
            box[4] = Math.min(box[4], h);
            box[5] = Math.max(box[5], h);
        }
        // With no vertex, the minimum stays at MAX_VALUE above the maximum, and null is returned.
        return box[0] <= box[1] ? box : null;
    }

    /**
     * Result of heights: per-cell arrays of width * height in row order, plus the step and sink
     * that slope and upload need.
     */
    static final class Grid {
        /**
         * Snow top along up for each cell, set only where inside is true; build adds the lumps to
         * it.
         */
        float[] top;
        /** Baked surface height without the snow. */
        float[] surface;
        /**
         * Largest surface difference still joined, in model units.
         */
        float step;
        /**
         * Depth in model units that thin snow sinks below the surface; upload lowers the skirt
         * bottoms by it as well.
         */
        float sink;
        /** Smoothed thickness: the lump tapers towards the edges. */
        float[] thick;
        /** Cells that carry the cap. */
        boolean[] inside;
        /**
         * Number of true entries in inside; zero means no cap.
         */
        int count;
    }

    /**
     * Pixels: R = surface height, G = upward facing, B above 0.5 inside the
     * mesh, A = coverage. Turns them into the cap's height field.
     */
    static Grid heights(FloatBuffer pixels, int width, int height, float thickness, float step, float sink) {
        // Pixel at is the four floats starting at at * 4, in the same row order as the grid.
        int cells = width * height;
        float[] raw = new float[cells];
        boolean[] inside = new boolean[cells];
        float[] snow = new float[cells];
        for (int at = 0; at < cells; at++) {
            inside[at] = pixels.get(at * 4 + 2) > 0.5F;
            raw[at] = pixels.get(at * 4);
            // Facing 0.7 gives t = 0.5 and a factor of 0.5; coverage at or below 0.30 gives no
            // snow.
            float facing = smooth(FACING_FROM, FACING_FULL, pixels.get(at * 4 + 1));
            float cover = pixels.get(at * 4 + 3);
            snow[at] = inside[at] ? thickness * facing * smooth(COVER_FROM, COVER_FULL, cover) : 0;
        }
        // Smooth the thickness across cells of similar surface height.
        snow = spread(snow, raw, inside, width, height, SPREAD, step, true);

        Grid grid = new Grid();
        grid.top = new float[cells];
        // surface keeps the raw heights, which slope and upload use for the step test and the
        // skirt depth.
        grid.surface = raw;
        grid.step = step;
        grid.sink = sink;
        grid.thick = snow;
        grid.inside = new boolean[cells];
        for (int at = 0; at < cells; at++) {
            // Cells with less than 2 percent of the full thickness after the blur are left out of
            // the cap.
            if (!inside[at] || snow[at] < thickness * 0.02F) {
                continue;
            }
            float top = raw[at] + snow[at];
            // Snow thinner than a quarter of the full thickness sinks into the surface.
            if (snow[at] < thickness * 0.25F) {
                // Sinking fades linearly: at 12.5 percent thickness the top drops by half of sink,
                // and at the 2 percent cutoff by 0.92 of sink.
                top -= sink * (1 - snow[at] / (thickness * 0.25F));
            }
            grid.top[at] = top;
            grid.inside[at] = true;
            grid.count++;
        }
        return grid;
    }

    /**
     * Gaussian blur of the snow over inside cells, mixing only cells whose
     * surface lies within step. With thinAtDrops, lower neighbours beyond the step,
     * outside cells and the border count as empty, thinning the snow there.
     */
    private static float[] spread(float[] snow, float[] surface, boolean[] inside, int width, int height, int radius,
                                  float step, boolean thinAtDrops) {
        float[] out = new float[snow.length];
        // For radius 4, sigma is 2.4 and the weights for offsets 0 to 4 are about 1, 0.92, 0.71,
        // 0.46 and 0.25.
        float sigma = Math.max(1, radius * 0.6F);
        float[] gauss = new float[radius + 1];
        for (int i = 0; i <= radius; i++) {
            gauss[i] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * width + x;
                // Outside cells stay 0 in out.
                if (!inside[at]) {
                    continue;
                }
                float sum = 0;
                float weight = 0;
                for (int oy = -radius; oy <= radius; oy++) {
                    int yy = y + oy;
                    for (int ox = -radius; ox <= radius; ox++) {
                        int xx = x + ox;
                        // Separable kernel: a 9 by 9 window for radius 4, each weight the product
                        // of the two axis weights.
                        float k = gauss[Math.abs(ox)] * gauss[Math.abs(oy)];
                        boolean free = xx >= 0 && yy >= 0 && xx < width && yy < height
                                && inside[yy * width + xx];
                        // Neighbours past the border or outside the mesh get -MAX_VALUE. They then
                        // fail the step test and count as a lower step, so with thinAtDrops they
                        // add weight but no snow.
                        float rise = free ? surface[yy * width + xx] - surface[at] : -Float.MAX_VALUE;
                        // The cell itself has rise 0, so it joins the sum whenever step is
                        // positive.
                        if (Math.abs(rise) < step) {
                            sum += snow[yy * width + xx] * k;
                            weight += k;
                        } else if (thinAtDrops && rise < 0) {
                            weight += k;
                        }
                    }
                }
                // A cell whose neighbours all drop away, with thinAtDrops off, keeps its own value
                // instead of dividing by zero.
                out[at] = weight > 0 ? sum / weight : snow[at];
            }
        }
        return out;
    }

    private static float smooth(float from, float to, float value) {
        // Smoothstep: clamps (value - from) / (to - from) to [0, 1] and eases it as t * t * (3 -
        // 2t); from must differ from to.
        float t = Math.max(0, Math.min(1, (value - from) / (to - from)));
        return t * t * (3 - 2 * t);
    }

    /** Growable float array. */
    private static final class Floats {
        /**
         * Entries of data past size are unused.
         */
        float[] data;
        int size;

        Floats(int capacity) {
            data = new float[Math.max(capacity, 16)];
        }

        Floats add(float... values) {
            // Grows to double the length or to the exact need, whichever is larger, so one large
            // add always fits.
            if (size + values.length > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + values.length));
            }
            System.arraycopy(values, 0, data, size, values.length);
            size += values.length;
            return this;
        }
    }

    private static final class Ints {
        int[] data;
        int size;

        Ints(int capacity) {
            data = new int[Math.max(capacity, 16)];
        }

        Ints add(int... values) {
            // Same growth rule as Floats, for vertex indices.
            if (size + values.length > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + values.length));
            }
            System.arraycopy(values, 0, data, size, values.length);
            size += values.length;
            return this;
        }
    }

    /**
     * Height difference of the top per cell along (dx, dy): central where
     * both neighbours lie on a similar surface, one-sided where only one
     * does, zero otherwise.
     */
    private static float slope(Grid grid, int width, int height, int x, int y, int dx, int dy) {
        // upload passes (1, 0) or (0, 1), so on the plus side only the upper bounds are checked.
        int at = y * width + x;
        int xPlus = x + dx;
        int yPlus = y + dy;
        int xMinus = x - dx;
        int yMinus = y - dy;
        // A neighbour counts only if it carries snow and its surface lies within step, so slopes
        // are not taken across a drop.
        boolean plus = xPlus < width && yPlus < height && grid.inside[yPlus * width + xPlus]
                && Math.abs(grid.surface[yPlus * width + xPlus] - grid.surface[at]) < grid.step;
        boolean minus = xMinus >= 0 && yMinus >= 0 && grid.inside[yMinus * width + xMinus]
                && Math.abs(grid.surface[yMinus * width + xMinus] - grid.surface[at]) < grid.step;
        if (plus && minus) {
            // With tops 1.0, 1.2 and 1.6 at minus, centre and plus, the result is 0.3; with only
            // plus joined it would be 0.4.
            return (grid.top[yPlus * width + xPlus] - grid.top[yMinus * width + xMinus]) * 0.5F;
        }
        if (plus) {
            return grid.top[yPlus * width + xPlus] - grid.top[at];
        }
        if (minus) {
            return grid.top[at] - grid.top[yMinus * width + xMinus];
        }
        return 0;
    }

    /** Dumps the baked maps of every following build into the given directory. */
    static void requestDump(String path) {
        // The counter restarts at 0, so in a reused directory cap_0.png and the following files
        // are overwritten while caps.txt keeps growing.
        dumpDir = path;
        dumped = 0;
        // A new generation rebuilds all caps.
        generation++;
    }

    private static void dump(VehicleTextures.Entry entry, FloatBuffer pixels, Grid grid, int width, int height, float thickness) {
        // Any error while dumping is caught and only logged, so the build goes on.
        try {
            File directory = new File(dumpDir);
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
            // Three maps of width by height side by side.
            BufferedImage image = new BufferedImage(width * 3, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int at = y * width + x;
                    // Left: facing inside the mesh, dark red outside; middle:
                    // smoothed thickness; right: cap cells.
                    boolean inside = pixels.get(at * 4 + 2) > 0.5F;
                    int level = Math.round(Math.max(0, Math.min(1, pixels.get(at * 4 + 1))) * 255);
                    // Row height - 1 - y turns the bottom-up GL rows into the image's top-down
                    // rows.
                    image.setRGB(x, height - 1 - y, inside ? level << 16 | level << 8 | level : 0x400000);

                    // Thickness relative to the full thickness, clamped to [0, 1].
                    int gray = Math.round(Math.max(0, Math.min(1, grid.thick[at] / thickness)) * 255);
                    image.setRGB(width + x, height - 1 - y, gray << 16 | gray << 8 | gray);
                    image.setRGB(2 * width + x, height - 1 - y, grid.inside[at] ? 0x30C040 : 0);
                }
            }
            // index names the image file and starts the line appended to caps.txt.
            int index = dumped++;
            ImageIO.write(image, "png", new File(directory, "cap_" + index + ".png"));
            Files.writeString(new File(directory, "caps.txt").toPath(),
                    index + " " + entry.describe() + " cells " + width + "x" + height + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable e) {
            Log.error("cap dump", e);
        }
    }

    /** Adds a triangle and counts its edges. */
    private static void triangle(Ints indices, HashMap<Long, int[]> edges, int count, int a, int b, int c) {
        // Each edge is recorded with the vertex opposite it, which later tells on which side of a
        // rim edge the cap lies.
        indices.add(a, b, c);
        edge(edges, count, a, b, c);
        edge(edges, count, b, c, a);
        edge(edges, count, c, a, b);
    }

    private static void edge(HashMap<Long, int[]> edges, int count, int a, int b, int opposite) {
        // The key is built from the sorted pair as min * count + max, so both windings of an edge
        // share it, and since both values are below count, / and % recover them. With count 1000,
        // edge (7, 3) gets key 3007.
        long key = (long) Math.min(a, b) * count + Math.max(a, b);
        int[] counts = edges.get(key);
        if (counts == null) {
            // The first triangle on an edge stores its opposite vertex; later ones only raise the
            // count.
            edges.put(key, new int[]{1, opposite});
        } else {
            counts[0]++;
        }
    }

    private static Cap upload(Grid grid, int width, int height, float cell, float originU, float originV, float[] axisU, float[] axisV, float[] up, float shellScale)
            throws ReflectiveOperationException {
        // Each cell that carries the cap gets one vertex, numbered in row order; -1 marks cells
        // without one.
        int[] vertexOf = new int[width * height];
        int vertices = 0;
        for (int at = 0; at < width * height; at++) {
            vertexOf[at] = grid.inside[at] ? vertices++ : -1;
        }

        // Eight floats per vertex (position, normal, uv), with the initial capacity doubled to
        // leave room for skirt vertices.
        Floats out = new Floats(vertices * 8 * 2);
        // Positions, thicknesses and uvs are also kept by vertex number for the skirt pass.
        float[] positions = new float[vertices * 3];
        float[] thickness = new float[vertices];
        float[] uvs = new float[vertices * 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * width + x;
                if (!grid.inside[at]) {
                    continue;
                }
                int v = vertexOf[at];
                // The position is rebuilt in model space as U * axisU + V * axisV + top * up.
                float alongU = originU + (x + 0.5F) * cell;
                float alongV = originV + (y + 0.5F) * cell;
                float elevation = grid.top[at];
                // Dividing by cell turns the height difference per cell into a gradient per model
                // unit.
                float slopeU = slope(grid, width, height, x, y, 1, 0) / cell;
                float slopeV = slope(grid, width, height, x, y, 0, 1) / cell;
                // Normal: up - dU * axisU - dV * axisV, normalised.
                float nx = up[0] - slopeU * axisU[0] - slopeV * axisV[0];
                float ny = up[1] - slopeU * axisU[1] - slopeV * axisV[1];
                float nz = up[2] - slopeU * axisU[2] - slopeV * axisV[2];
                float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);

                positions[v * 3] = alongU * axisU[0] + alongV * axisV[0] + elevation * up[0];
                positions[v * 3 + 1] = alongU * axisU[1] + alongV * axisV[1] + elevation * up[1];
                positions[v * 3 + 2] = alongU * axisU[2] + alongV * axisV[2] + elevation * up[2];
                // Distance from the top down to the sunken surface, the height of a skirt hanging
                // from this vertex.
                thickness[v] = elevation - (grid.surface[at] - grid.sink);

                // The snow texture is spread once over the whole padded grid.
                uvs[v * 2] = (x + 0.5F) / width;
                uvs[v * 2 + 1] = (y + 0.5F) / height;
                out.add(positions[v * 3], positions[v * 3 + 1], positions[v * 3 + 2])
                        .add(nx / length, ny / length, nz / length)
                        .add(uvs[v * 2], uvs[v * 2 + 1]);
            }
        }

        Ints indices = new Ints(vertices * 6);
        // Count the triangles on each edge: edges used only once form the rim.
        HashMap<Long, int[]> edges = new HashMap<>(vertices * 4);
        // Each 2 by 2 block of cells becomes two triangles when all four corners have vertices.
        for (int y = 0; y + 1 < height; y++) {
            for (int x = 0; x + 1 < width; x++) {
                int a = y * width + x;
                int b = a + 1;
                int c = a + width;
                int d = c + 1;
                if (vertexOf[a] < 0 || vertexOf[b] < 0 || vertexOf[c] < 0 || vertexOf[d] < 0) {
                    continue;
                }
                float low = Math.min(Math.min(grid.surface[a], grid.surface[b]), Math.min(grid.surface[c], grid.surface[d]));
                float high = Math.max(Math.max(grid.surface[a], grid.surface[b]), Math.max(grid.surface[c], grid.surface[d]));
                // Blocks whose surface spans more than step are skipped, leaving the cap open
                // there; those open edges become rim edges.
                if (high - low > grid.step) {
                    continue;
                }

                // Triangles a, b, d and a, d, c split the block along the a to d diagonal.
                triangle(indices, edges, vertices, vertexOf[a], vertexOf[b], vertexOf[d]);
                triangle(indices, edges, vertices, vertexOf[a], vertexOf[d], vertexOf[c]);
            }
        }

        // Rim edges get an outward facing skirt down to the sunken surface.
        int next = vertices;
        for (Map.Entry<Long, int[]> item : edges.entrySet()) {
            // Edges shared by two triangles are interior; only edges used once get a skirt.
            if (item.getValue()[0] != 1) {
                continue;
            }
            // c is the smaller vertex number and d the larger, decoded from the key.
            int c = (int) (item.getKey() / vertices);
            int d = (int) (item.getKey() % vertices);
            int apex = item.getValue()[1];
            // Outward direction: from the opposite vertex to the edge,
            // perpendicular to the edge and to up.
            float eU = positions[d * 3] - positions[c * 3];
            float eV = positions[d * 3 + 1] - positions[c * 3 + 1];
            float eH = positions[d * 3 + 2] - positions[c * 3 + 2];
            // mid-edge - apex
            float mU = (positions[c * 3] + positions[d * 3]) * 0.5F - positions[apex * 3];
            float mV = (positions[c * 3 + 1] + positions[d * 3 + 1]) * 0.5F - positions[apex * 3 + 1];
            float mH = (positions[c * 3 + 2] + positions[d * 3 + 2]) * 0.5F - positions[apex * 3 + 2];
            // Remove the longitudinal component of the direction.
            float eLength2 = eU * eU + eV * eV + eH * eH;
            float along = eLength2 > 0 ? (mU * eU + mV * eV + mH * eH) / eLength2 : 0;
            mU -= eU * along;
            mV -= eV * along;
            mH -= eH * along;
            // Remove the up component.
            float alongUp = mU * up[0] + mV * up[1] + mH * up[2];
            mU -= up[0] * alongUp;
            mV -= up[1] * alongUp;
            mH -= up[2] * alongUp;
            // When nothing is left after both removals, the apex lies on a line through the edge
            // along up, and the edge gets no skirt.
            float length = (float) Math.sqrt(mU * mU + mV * mV + mH * mH);
            if (length < 1e-9F) continue;

            float oU = mU / length;
            float oV = mV / length;
            float oH = mH / length;
            int base = next;
            // Four skirt vertices: 0 and 1 at the tops of c and d, 2 and 3 lowered along up by
            // each corner's thickness; all share the outward normal and take their corner's uv.
            for (int i = 0; i < 4; i++) {
                int corner = i == 0 || i == 2 ? c : d;
                float drop = i < 2 ? 0 : thickness[corner];
                out.add(positions[corner * 3] - drop * up[0], positions[corner * 3 + 1] - drop * up[1],
                                positions[corner * 3 + 2] - drop * up[2])
                        .add(oU, oV, oH)
                        .add(uvs[corner * 2], uvs[corner * 2 + 1]);
            }
            next += 4;
            // Triangles 0-1-3 and 0-3-2 close the quad; skirt vertices are numbered on from
            // vertices, after the grid vertices.
            indices.add(base, base + 1, base + 3)
                    .add(base, base + 3, base + 2);
        }

        // Copies the floats into a native-order direct buffer, four bytes per float.
        ByteBuffer vertexBytes = BufferUtils.createByteBuffer(out.size * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < out.size; i++) {
            vertexBytes.putFloat(out.data[i]);
        }
        vertexBytes.flip();

        // At least one int, so the buffer is not empty even when there are no triangles.
        IntBuffer indexBytes = BufferUtils.createIntBuffer(Math.max(indices.size, 1));
        indexBytes.put(indices.data, 0, indices.size).flip();

        int triangles = indices.size / 3;
        int vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBytes, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        // Uploaded through the array buffer binding.
        int ebo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, ebo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, indexBytes, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

        // Element count triangles * 3 and a stride of 32 bytes, matching the eight floats per
        // vertex.
        ModelMesh mesh = Meshes.proxy(vbo, ebo, triangles * 3, 32, format);
        return new Cap(mesh, vbo, ebo, shellScale, triangles);
    }

    static String describe() {
        // One status line: the switch, cap depth, current shell scale, counters, queue length and
        // total run time in milliseconds.
        return String.format("vehicle snow caps: %s, %.2f m at the last stage x%.2f, shown %d, built %d, empty %d,"
                        + " failed %d, queued %d, %.1f ms",
                enabled ? "on" : "off", CAP_DEPTH, ShellDepth.scale(), shown, built, empty, failed,
                queue.size(), nanos / 1e6);
    }
}
