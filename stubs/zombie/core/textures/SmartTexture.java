package zombie.core.textures;

/** Stand-in for the game's composited texture: the layers are drawn into {@link #result}. */
public class SmartTexture extends Texture {
    public Texture result;

    public SmartTexture(TextureID id, String name) {
        super(id, name);
    }
}
