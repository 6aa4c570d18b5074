package viewpoint.render;

import java.util.Arrays;

import org.joml.Matrix4f;

import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.textures.Texture;

/**
 * Stand-in for the model draws Viewpoint captures in a frame: parallel arrays a draw, and VALUES
 * floats a draw of packed data (0-15 the model matrix, 48-51 the colour, 52-55 the indices and
 * flags).
 */
public final class ModelDraws {
    private static final int VALUES = 68;

    private Object[] meshes = new Object[16];
    private Object[] instances = new Object[16];
    private Object[] textures = new Object[16];
    private Object[] keys = new Object[16];
    private int[] cull = new int[16];
    private int[] flags = new int[16];
    private int[] material = new int[16];
    private float[] values = new float[16 * VALUES];
    private int count;

    public int count() {
        return count;
    }

    /** Records a draw; returns its index. */
    public int add(ModelMesh mesh, ModelInstance instance, Texture texture, Matrix4f matrix, int material, int cull,
            int c, int flags) {
        if (count == meshes.length) {
            int capacity = count * 2;
            meshes = Arrays.copyOf(meshes, capacity);
            instances = Arrays.copyOf(instances, capacity);
            textures = Arrays.copyOf(textures, capacity);
            keys = Arrays.copyOf(keys, capacity);
            this.cull = Arrays.copyOf(this.cull, capacity);
            this.flags = Arrays.copyOf(this.flags, capacity);
            this.material = Arrays.copyOf(this.material, capacity);
            values = Arrays.copyOf(values, capacity * VALUES);
        }
        int draw = count++;
        meshes[draw] = mesh;
        instances[draw] = instance;
        textures[draw] = texture;
        this.cull[draw] = cull;
        this.flags[draw] = flags;
        this.material[draw] = material;
        int at = draw * VALUES;
        matrix.get(values, at);
        values[at + 52] = material;
        values[at + 53] = cull;
        values[at + 54] = c;
        values[at + 55] = flags;
        return draw;
    }

    /** The colour a draw is tinted with. */
    public void material(int draw, float r, float g, float b, float a) {
        int at = draw * VALUES + 48;
        values[at] = r;
        values[at + 1] = g;
        values[at + 2] = b;
        values[at + 3] = a;
    }

    /** What a draw is sorted and cached by. */
    public void key(int draw, Object key) {
        keys[draw] = key;
    }
}
