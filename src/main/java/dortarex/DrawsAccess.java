package dortarex;

import java.lang.reflect.Field;

import viewpoint.render.ModelDraws;

import zombie.core.textures.Texture;

/**
 * Reflective access to Viewpoint's ModelDraws fields, looked up by name. If
 * any of them is missing, ok() logs it once and stays false.
 */
final class DrawsAccess {

    static final int COLOUR = 1;
    static final int SHADOW = 2;

    /** Offset of a draw's indices in its values; VALUES is read off ModelDraws. */
    private static final int INDICES = 52;

    /**
     * Starts at 68 and is replaced by ModelDraws' own VALUES once ok() succeeds.
     */
    private static int VALUES = 68;

    private static Field meshes;
    private static Field instances;
    private static Field textures;
    private static Field cull;
    private static Field flags;
    private static Field values;
    private static Field material;
    private static boolean broken;
    private static boolean ready;

    static boolean ok() {
        if (ready) {
            return true;
        }
        if (broken) {
            return false;
        }
        try {
            meshes = field("meshes");
            instances = field("instances");
            textures = field("textures");
            cull = field("cull");
            flags = field("flags");
            values = field("values");
            material = field("material");
            // Static field, so it is read with a null receiver.
            VALUES = field("VALUES").getInt(null);
            ready = true;
        } catch (Throwable e) {
            broken = true;
            Log.error("Viewpoint's ModelDraws changed, its draws cannot be changed", e);
        }
        return ready;
    }

    private static Field field(String name) throws ReflectiveOperationException {
        Field f = ModelDraws.class.getDeclaredField(name);
        // The fields are private to ModelDraws and need access opened before get and set.
        f.setAccessible(true);
        return f;
    }

    /**
     * Gives a draw a substitute texture: drops its instance, zeroes its cull
     * and clears its SHADOW flag.
     */
    static void retexture(ModelDraws d, int draw, Texture backing) throws IllegalAccessException {
        ((Object[]) instances.get(d))[draw] = null;
        ((Object[]) textures.get(d))[draw] = backing;
        ((int[]) cull.get(d))[draw] = 0;
        // Keeps the rest of the flags.
        setFlags(d, draw, flagsOf(d, draw) & ~SHADOW);
    }

    /** Hides a draw by clearing all its flags. */
    static void hide(ModelDraws d, int draw) throws IllegalAccessException {
        setFlags(d, draw, 0);
    }

    /** A draw's flags. */
    static int flagsOf(ModelDraws d, int draw) throws IllegalAccessException {
        return ((int[]) flags.get(d))[draw];
    }

    /** Sets a draw's flags and the copy of them kept in its values. */
    static void setFlags(ModelDraws d, int draw, int value) throws IllegalAccessException {
        ((int[]) flags.get(d))[draw] = value;
        ((float[]) values.get(d))[draw * VALUES + INDICES + 3] = value;
    }

    // Raw field arrays of a ModelDraws.
    static float[] values(ModelDraws d) throws IllegalAccessException { return (float[]) values.get(d); }
    static int[] materials(ModelDraws d) throws IllegalAccessException { return (int[]) material.get(d); }
    static int[] culls(ModelDraws d) throws IllegalAccessException { return (int[]) cull.get(d); }
    static Object[] textures(ModelDraws d) throws IllegalAccessException { return (Object[]) textures.get(d); }
    static Object[] meshes(ModelDraws d) throws IllegalAccessException { return (Object[]) meshes.get(d); }
    static Object[] instances(ModelDraws d) throws IllegalAccessException { return (Object[]) instances.get(d); }
    /**
     * Floats per draw in values; valid only after ok() has read it.
     */
    static int valuesPerDraw() { return VALUES; }

    private DrawsAccess() {}
}
