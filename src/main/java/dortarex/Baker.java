/*
 * Turns queued Bake requests into finished snow textures, spending a bounded slice of time per
 * call on the thread that holds the GL context. run first writes any dump asked for through
 * requestDump. It then drains the queue through bakeQueued and hands ShellDepth and VehicleCaps
 * the same start time and budget. Each bake clears a scratch texture and lets the bake draw into
 * it with MAX blending. It then runs dilate passes that ping-pong between two scratch textures and
 * end in the target, and builds the target's mip chain. The framebuffer, VAOs, dilate program and
 * scratch textures are shared statics created on first use.
 */
package dortarex;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureID;

final class Baker {
    // Time per frame spent baking; what is left waits for the next frame.
    private static final long BUDGET_NANOS = 2_000_000L;
    // How many times the edge colour is grown outward.
    private static final int DILATE_PASSES = 3;
    /**
     * Sent as the dilate program's uFill uniform at the start of every bake's dilate passes;
     * nothing else in this class reads it.
     */
    private static final float[] FILL = {0.886F, 0.906F, 0.933F};

    /**
     * A concurrent queue, so submit can add from another thread while run polls; bakes leave it in
     * the order they were added.
     */
    private static final ConcurrentLinkedQueue<Bake> queue = new ConcurrentLinkedQueue<>();
    // Textures no bake holds any more, kept for reuse by the next bake of the same size.
    static final ConcurrentLinkedQueue<Texture> spare = new ConcurrentLinkedQueue<>();

    private static final IdentityHashMap<ModelMesh, Float> scales = new IdentityHashMap<>();

    private static final GlTools.State state = new GlTools.State();
    /**
     * Set only once init has finished; if init throws, ready stays false and broken is set
     * instead, so init is not tried again.
     */
    private static boolean ready;
    /**
     * Once set, nothing in this class clears it, so run stops draining the queue; ShellDepth and
     * VehicleCaps work still runs.
     */
    private static boolean broken;
    private static int dilateProgram;
    private static int fbo;
    private static int meshVao;
    private static int emptyVao;
    /**
     * The size the scratch pair was last built at. The pair only grows, so a smaller bake reuses
     * larger scratch textures and attach limits drawing through the viewport.
     */
    private static int scratchSize;
    private static int scratchA;
    private static int scratchB;
    private static int uDilateFinal;
    private static int uDilateFill;

    static int baked;
    static int failed;
    static long nanos;

    static void submit(Bake bake) {
        queue.add(bake);
    }

    // A dump asked for elsewhere, written on the next run. What happened comes back in dumpResult.
    private static volatile List<? extends Bake> dumpEntries;
    private static volatile String dumpDir;
    static volatile String dumpResult = "";

    static void requestDump(List<? extends Bake> entries, String directory) {
        // Entries are written before the directory, and run reads the directory first; both are
        // volatile, so once run sees a directory it also sees the matching entries.
        dumpEntries = entries;
        dumpDir = directory;
    }

    static int queued() {
        return queue.size();
    }

    static void run() {
        // A dump runs before start is taken, so its time counts against no budget. Both fields are
        // cleared before writing, so one request writes at most once even if the dump throws.
        if (dumpDir != null) {
            String directory = dumpDir;
            List<? extends Bake> entries = dumpEntries;
            dumpDir = null;
            dumpEntries = null;
            state.save();
            try {
                dumpResult = Dump.write(entries, directory);
            } catch (Throwable e) {
                dumpResult = "dump failed: " + e;
                Log.error("dump", e);
            } finally {
                state.restore();
            }
        }
        long start = System.nanoTime();
        if (!broken && !queue.isEmpty()) {
            bakeQueued(start);
        }
        if (ShellDepth.pending()) {
            ShellDepth.run(start, BUDGET_NANOS);
        }
        if (VehicleCaps.pending()) {
            VehicleCaps.run(start, BUDGET_NANOS);
        }
    }

    private static void bakeQueued(long start) {
        // The game's GL state is saved here and put back when done.
        state.save();
        try {
            if (!ready) {
                init();
            }
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glColorMask(true, true, true, true);
            // Bakes draw into a framebuffer of their own.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);

            // The budget is checked only after a bake, so each call bakes at least one entry. With
            // bakes of 1.5 ms each, the first stays under the 2 ms budget, the second reaches 3 ms
            // and returns, and the rest wait in the queue.
            for (Bake bake; (bake = queue.poll()) != null; ) {
                // This local hides the static counter of the same name, which bake itself
                // increments on success.
                boolean baked;
                try {
                    baked = bake(bake);
                } catch (Throwable e) {
                    Log.error("baking " + bake.getClass().getSimpleName(), e);
                    baked = false;
                }
                // A bake that fails is marked and not queued again.
                if (!baked) {
                    bake.failed = true;
                    failed++;
                }
                if (System.nanoTime() - start > BUDGET_NANOS) {
                    return;
                }
            }
        } catch (Throwable e) {
            // Reached when init or the state setup throws rather than a single bake; the early
            // return inside the loop also passes through the finally.
            broken = true;
            Log.error("baking shell snow failed, no snow in the 3D view", e);
        } finally {
            state.restore();
            nanos += System.nanoTime() - start;
        }
    }

    /**
     * uSource is set to unit 0 once here, since a sampler uniform keeps its value in the program
     * object; uFinal and uFill are looked up for setting on every bake.
     */
    private static void init() {
        dilateProgram = GlTools.program("dilate", "screen.vert", "dilate.frag");
        GL20.glUseProgram(dilateProgram);
        GL20.glUniform1i(GL20.glGetUniformLocation(dilateProgram, "uSource"), 0);
        uDilateFinal = GL20.glGetUniformLocation(dilateProgram, "uFinal");
        uDilateFill = GL20.glGetUniformLocation(dilateProgram, "uFill");
        fbo = GL30.glGenFramebuffers();
        meshVao = GL30.glGenVertexArrays();
        emptyVao = GL30.glGenVertexArrays();
        ready = true;
    }

    private static void scratch(int size) {
        if (scratchSize >= size) {
            return;
        }
        if (scratchA != 0) {
            GL11.glDeleteTextures(scratchA);
            GL11.glDeleteTextures(scratchB);
        }
        scratchA = GlTools.texture(size);
        scratchB = GlTools.texture(size);
        scratchSize = size;
    }

    // A spare texture of this size, or a new one.
    private static Texture target(int size) {
        // Iteration over the concurrent queue can still see a texture another taker has just
        // removed; remove returning false then moves the search on instead of handing out the same
        // texture twice.
        for (Texture texture : spare) {
            if (texture.getWidthHW() == size && texture.getHeightHW() == size && spare.remove(texture)) {
                return texture;
            }
        }
        return new Texture(new TextureID(size, size, 16, true), "isnow_vp_shell");
    }

    private static boolean bake(Bake bake) {
        int size = bake.size;
        scratch(size);
        // A rebake writes into the texture the bake already holds; only a bake without one takes a
        // spare or a new texture.
        Texture texture = bake.texture != null ? bake.texture : target(size);
        int id = texture.getID();
        if (id <= 0) {
            return false;
        }

        // Cleared to all zero, so texels that no triangle covers keep alpha 0 going into the
        // dilate passes.
        attach(scratchA, size);
        GL11.glClearColor(0F, 0F, 0F, 0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

        // The draws sample from unit 0.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);

        // MAX blending keeps the larger value per channel wherever triangles overlap in UV space,
        // so the result does not depend on draw order; the game's blend equations are read first
        // and put back after.
        int colourRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int colourAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendEquation(GL14.GL_MAX);
        boolean drawn;
        try {
            drawn = bake.draw();
        } finally {
            GL20.glBlendEquationSeparate(colourRgb, colourAlpha);
            GL11.glDisable(GL11.GL_BLEND);
        }
        GL30.glBindVertexArray(0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        if (!drawn) {
            // A texture that was taken for this bake goes back for reuse.
            if (bake.texture == null) {
                spare.add(texture);
            }
            return false;
        }

        GL20.glUseProgram(dilateProgram);
        GL20.glUniform3f(uDilateFill, FILL[0], FILL[1], FILL[2]);
        // No sampler object, so the texture's own parameters apply.
        GL33.glBindSampler(0, 0);
        GL30.glBindVertexArray(emptyVao);

        int input = scratchA;
        // With three passes the chain runs scratchA to scratchB, then scratchB to scratchA, then
        // scratchA into the target with uFinal set to 1. The first pass always reads scratchA,
        // where draw put the colour.
        for (int pass = 0; pass < DILATE_PASSES; pass++) {
            boolean last = pass == DILATE_PASSES - 1;
            // Every pass alternates its target, so it never reads the surface it draws.
            int output;
            if (last) {
                output = id;
            } else {
                output = (input == scratchA) ? scratchB : scratchA;
            }
            attach(output, size);
            GL20.glUniform1i(uDilateFinal, last ? 1 : 0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, input);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            input = output;
        }
        GL30.glBindVertexArray(0);

        // Detach the finished texture and build its mip chain.
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, 0, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // The texture is stored before ready, and both fields are volatile, so a reader that sees
        // ready true also sees the texture.
        bake.texture = texture;
        bake.ready = true;
        baked++;
        return true;
    }

    // Draws a mesh from the game's own vertex and index buffers.
    static void drawMesh(MeshAccess.Layout layout) {
        // meshVao is shared by all meshes, so every call sets attributes 0 to 2 afresh. The
        // element buffer is bound after the VAO because that binding is recorded in the VAO.
        GL30.glBindVertexArray(meshVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, layout.vbo);
        pointer(0, 3, layout.stride, layout.position);
        pointer(1, 3, layout.stride, layout.normal);
        pointer(2, 2, layout.stride, layout.uv);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, layout.ebo);
        GL11.glDrawElements(GL11.GL_TRIANGLES, layout.elements, GL11.GL_UNSIGNED_INT, 0L);
        GL30.glBindVertexArray(0);
    }

    // Binds a texture to a unit; a missing or unready texture binds nothing.
    static void bind(int unit, Texture texture) {
        // The chosen unit stays active after return; bake resets it to unit 0 after Bake.draw.
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        // A bound sampler object would override the texture's own parameters.
        GL33.glBindSampler(unit, 0);
        int id = texture != null && texture.isReady() ? texture.getID() : 0;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Math.max(id, 0));
    }

    // A mesh wider than 4 units is taken to be in centimetres and scaled by 0.01; cached per mesh.
    static float meshScale(ModelMesh mesh, MeshAccess.Layout layout) {
        Float cached = scales.get(mesh);
        if (cached != null) {
            return cached;
        }
        float extent;
        // Bounds are used only when both exist and minXyz.x <= maxXyz.x. The extent is the largest
        // absolute coordinate, so a mesh reaching -150 on any axis gets 0.01 and one within 1.8
        // gets 1.
        if (mesh.minXyz != null && mesh.maxXyz != null && mesh.minXyz.x <= mesh.maxXyz.x) {
            extent = Math.max(Math.max(Math.abs(mesh.minXyz.x), Math.abs(mesh.maxXyz.x)),
                    Math.max(Math.max(Math.abs(mesh.minXyz.y), Math.abs(mesh.maxXyz.y)),
                            Math.max(Math.abs(mesh.minXyz.z), Math.abs(mesh.maxXyz.z))));
        } else {
            extent = extent(layout);
        }
        float scale = extent > 4F ? 0.01F : 1F;
        scales.put(mesh, scale);
        return scale;
    }

    private static float extent(MeshAccess.Layout layout) {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, layout.vbo);
        int bytes = GL15.glGetBufferParameteri(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE);
        if (bytes <= 0) {
            return 0F;
        }
        ByteBuffer buffer = BufferUtils.createByteBuffer(bytes);
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, buffer);
        float extent = 0F;
        // offset + 12 <= bytes keeps all three floats of the last position inside the read-back
        // buffer.
        for (int offset = layout.position; offset + 12 <= bytes; offset += layout.stride) {
            extent = Math.max(extent, Math.max(Math.abs(buffer.getFloat(offset)),
                    Math.max(Math.abs(buffer.getFloat(offset + 4)), Math.abs(buffer.getFloat(offset + 8)))));
        }
        return extent;
    }

    /**
     * Called before every pass, so the viewport always covers exactly size texels even when the
     * scratch textures are larger.
     */
    private static void attach(int texture, int size) {
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glViewport(0, 0, size, size);
    }

    private static void pointer(int attribute, int components, int stride, int offset) {
        if (offset < 0) {
            // The mesh has no such attribute, so it gets a constant instead; normals point up.
            GL20.glDisableVertexAttribArray(attribute);
            GL20.glVertexAttrib4f(attribute, 0F, attribute == 1 ? 1F : 0F, 0F, 0F);
            return;
        }
        GL20.glVertexAttribPointer(attribute, components, GL11.GL_FLOAT, false, stride, offset);
        GL20.glEnableVertexAttribArray(attribute);
    }

    private Baker() {
    }
}
