package zombie.core.skinnedmodel.model;

import zombie.core.textures.Texture;

/** Stand-in for a vehicle's model instance: its mask texture and the matrices of uninstalled parts. */
public class VehicleModelInstance extends ModelInstance {
    public Texture textureMask;
    public float[] textureUninstall1 = new float[16];
    public float[] textureUninstall2 = new float[16];
}
