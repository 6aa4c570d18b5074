package zombie.core.skinnedmodel.model;

import zombie.core.textures.Texture;

/** Stand-in for one placed model: its own texture and tint, and the instance it hangs on. */
public class ModelInstance {
    public Texture tex;
    public float tintR = 1F;
    public float tintG = 1F;
    public float tintB = 1F;
    public ModelInstance parent;
}
