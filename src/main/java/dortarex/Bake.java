package dortarex;

import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.textures.Texture;

// One model's shell snow texture, baked on the baker's thread.
abstract class Bake {
    final int size;
    volatile Texture texture;
    volatile boolean ready;
    volatile boolean failed;
    long lastUsed;

    ShellDepth.Built depth;
    /**
     * -1 means no depth build has been tried yet; depthTriedMesh is the source mesh's modification
     * count at that try.
     */
    volatile int depthTried = -1;
    volatile int depthTriedMesh;
    volatile boolean depthQueued;
    volatile boolean dropped;

    Bake(int size) {
        this.size = size;
    }

    // The mesh to shell.
    abstract ModelMesh mesh();

    // The depth parameters for this mesh, or null.
    ShellDepth.Params depthParams() {
        return null;
    }

    // Draws the colour and alpha into the bound target. The baker has set the state and restores it.
    abstract boolean draw();

    // A readable name for this bake.
    abstract String describe();

    // The texture the bake reads from, or null.
    Texture sourceTexture() {
        return null;
    }

    // Texture memory this takes, counting the mip chain.
    long bytes() {
        // A square RGBA8 texture is size*size*4 bytes, and a full mip chain adds about a third;
        // 1024 gives 5,592,405.
        return (long) size * size * 16L / 3L;
    }
}
