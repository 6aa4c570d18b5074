package dortarex;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import host.Host;
import zombie.core.textures.Texture;

/** The hidden GL context and the example's world, made once in a test JVM. */
final class Hosted {
    private static boolean up;

    static void up() {
        if (!up) {
            Host.open();
            Host.world();
            up = true;
        }
    }

    /** Frames until no bake waits (the baker takes what fits its budget each frame), and one more to show them. */
    static void baked() {
        do {
            Host.frame();
        } while (Baker.queued() > 0);
        Host.frame();
    }

    /** A texture's RGBA bytes, row 0 first. */
    static ByteBuffer texels(Texture texture) {
        ByteBuffer texels = BufferUtils.createByteBuffer(texture.getWidthHW() * texture.getHeightHW() * 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getID());
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, texels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return texels;
    }

    /** Channel c (0 red to 3 alpha) of the texel at u, v of a texture read with texels. */
    static int channel(ByteBuffer texels, int size, double u, double v, int c) {
        return texels.get(((int) (v * size) * size + (int) (u * size)) * 4 + c) & 0xFF;
    }

    private Hosted() {
    }
}
