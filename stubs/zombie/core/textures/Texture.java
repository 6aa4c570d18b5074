package zombie.core.textures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;

/** Stand-in for the game's texture: a named image in a {@link TextureID}. */
public class Texture {
    /** The texture the game last bound; -1 when its cache is not to be trusted. */
    public static int lastTextureID = -1;

    private static final HashMap<String, Texture> shared = new HashMap<>();

    private final TextureID id;
    private final String name;

    public Texture(TextureID id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * media/textures/NAME.png, loaded on the first request, its top row at v 0 as the game keeps its
     * sprites; null when there is no such file.
     */
    public static Texture getSharedTexture(String name) {
        if (shared.containsKey(name)) {
            return shared.get(name);
        }
        Texture texture = null;
        try {
            BufferedImage image = ImageIO.read(new File("media/textures/" + name + ".png"));
            if (image != null) {
                int w = image.getWidth();
                int h = image.getHeight();
                ByteBuffer rgba = BufferUtils.createByteBuffer(w * h * 4);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int argb = image.getRGB(x, y);
                        rgba.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
                    }
                }
                rgba.flip();
                TextureID storage = new TextureID(w, h, 0, false);
                storage.upload(rgba);
                texture = new Texture(storage, name);
            }
        } catch (Exception missing) {
            texture = null;
        }
        shared.put(name, texture);
        return texture;
    }

    public int getID() {
        return id.id;
    }

    public boolean isReady() {
        return id.id > 0;
    }

    public TextureID getTextureId() {
        return id;
    }

    public int getWidthHW() {
        return id.width;
    }

    public int getHeightHW() {
        return id.height;
    }

    public int getWidth() {
        return id.width;
    }

    public int getHeight() {
        return id.height;
    }

    public String getName() {
        return name;
    }

    public float getXStart() {
        return 0F;
    }

    public float getYStart() {
        return 0F;
    }

    public float getXEnd() {
        return 1F;
    }

    public float getYEnd() {
        return 1F;
    }
}
