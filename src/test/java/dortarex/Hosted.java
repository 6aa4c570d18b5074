package dortarex;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

import host.Host;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.textures.Texture;

/** The hidden GL context and the example's world, made once in a test JVM. */
final class Hosted {
    /**
     * Each test class calls up in its BeforeAll; this flag keeps the context and world to one per
     * JVM.
     */
    private static boolean up;

    static void up() {
        if (!up) {
            Host.open();
            Host.world();
            up = true;
        }
    }

    /**
     * Frames until one does no work and leaves none waiting: the bakes, depth builds and caps take
     * what fits their budget each frame, and that last frame's captures saw all of them done.
     */
    static void settle() {
        // done starts at -1, so the first frame never counts as settled; after 60 frames it
        // returns without settling and without failing.
        for (int frames = 0, done = -1; frames < 60; frames++) {
            Host.frame();
            int now = Baker.baked + Baker.failed + ShellDepth.built + ShellDepth.flat + ShellDepth.failed
                    + VehicleCaps.built + VehicleCaps.empty + VehicleCaps.failed;
            // Settled only when the work counters did not change over a frame and nothing is
            // queued or pending.
            if (now == done && Baker.queued() == 0 && !ShellDepth.pending() && !VehicleCaps.pending()) {
                return;
            }
            done = now;
        }
    }

    /** A texture's RGBA bytes, row 0 first. */
    static ByteBuffer texels(Texture texture) {
        // Four bytes a texel at the texture's HW size, which may differ from its image size.
        ByteBuffer texels = BufferUtils.createByteBuffer(texture.getWidthHW() * texture.getHeightHW() * 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getID());
        // Rows are read tightly packed, as the buffer size above and channel's index assume.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, texels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return texels;
    }

    /** The g-buffer's pixel where the world point lands on screen, as format and type give it. */
    static ByteBuffer pixel(double x, double y, double z, int format, int type) {
        if (!DortaRex.project(x, y, z)) {
            throw new IllegalStateException("not on screen");
        }
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, Host.gbuffer);
        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        // GL counts window rows from the bottom, so the screen y is flipped: py 0 reads row HEIGHT
        // - 1.
        GL11.glReadPixels((int) DortaRex.px(), Host.HEIGHT - 1 - (int) DortaRex.py(), 1, 1, format, type, pixel);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        return pixel;
    }

    /** The red of the g-buffer's colour where the world point lands on screen, 0 to 255. */
    static int red(double x, double y, double z) {
        return pixel(x, y, z, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE).get(0) & 0xFF;
    }

    /** A mesh's vertex buffer as floats. */
    static float[] vertices(ModelMesh mesh) {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, MeshAccess.of(mesh).vbo);
        // BUFFER_SIZE is in bytes, four to a float.
        float[] floats = new float[GL15.glGetBufferParameteri(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE) / 4];
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, floats);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        return floats;
    }

    /** Channel c (0 red to 3 alpha) of the texel at u, v of a texture read with texels. */
    static int channel(ByteBuffer texels, int size, double u, double v, int c) {
        // Truncates to the texel holding u, v: size 256 at u 0.5, v 0.25 reads texel (128, 64),
        // byte (64 * 256 + 128) * 4 + c = 66048 + c. u or v of 1 would go past the row or the end.
        return texels.get(((int) (v * size) * size + (int) (u * size)) * 4 + c) & 0xFF;
    }

    private Hosted() {
    }
}
