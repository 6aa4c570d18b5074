/*
 * Picks out a vehicle's snow shell draws and gives each its baked snow texture. enter must run
 * just before the vehicle's draws are added to the scene, and exit just after; the shared start
 * field carries the draw count between the two calls. exit pairs each of the slot's model entries
 * with one scene draw and keeps only those whose shader name has the shell prefix. It hides a
 * shell while its bake is not ready. Otherwise it swaps in the baked texture, resets the material,
 * sets shell depth and adds caps to static bodywork.
 */
package dortarex;

import viewpoint.core.Frame;
import viewpoint.render.ModelDraws;

import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.core.skinnedmodel.model.ModelSlotRenderData;
import zombie.core.skinnedmodel.model.VehicleModelInstance;
import zombie.core.textures.Texture;
import zombie.vehicles.BaseVehicle;

/**
 * Finds the snow shell draws among a vehicle's model draws and retextures them with their baked snow.
 */
final class VehicleShells
{
    /**
     * A shader name starting with this marks a snow shell; a "w" right after it marks a wheel
     * shell.
     */
    private static final String PREFIX = "isnow_vs";

    /** Where the vehicle's draws begin, remembered on entering its pass. */
    private static int start = -1;

    /** Switched off for good after an error. */
    static volatile boolean enabled = true;

    // Diagnostics
    static int seen;
    static int shown;
    static int waiting;
    static int vehicles;

    static void enter(final Frame frame)
    {
        // The draws already in the scene; exit treats every draw added after this count as the
        // vehicle's own.
        start = frame.scene.models.count();
    }

    static void exit(final Frame frame, final ModelSlotRenderData data,
            final BaseVehicle vehicle)
    {
        var first = start;
        // Reset at once, so an exit without a matching enter returns early and touches nothing.
        start = -1;
        if (first < 0 || data == null || data.modelData == null)
            return;

        ModelDraws draws = frame.scene.models;
        var ours = data.modelData.size();
        // The new draws must match the model entries one to one, so model entry i is draw first +
        // i. For example, start 40 with 3 entries needs a count of 43; any other count leaves the
        // draws as they are.
        if (draws.count() - first != ours || !DrawsAccess.ok())
            return;

        vehicles++;
        float[] values = null;

        // Any failure switches vehicle shells off
        try
        {
            for (var i = 0; i < ours; i++)
            {
                var drawData = (ModelInstanceRenderData)data.modelData.get(i);
                Model model = drawData == null ? null : drawData.model;
                var shader = model == null || model.effect == null ? null : model.effect.getName();
                if (shader == null || !shader.startsWith(PREFIX))
                    // Not a snow shell
                    continue;

                var wheel = shader.startsWith(PREFIX + "w");
                var draw = first + i;
                seen++;

                ModelInstance instance = drawData.modelInstance;
                var body = bodyOf(instance);
                // Once enabled is false, every later shell draw, including debug ones, is hidden
                // here rather than shown.
                if (!enabled || shader.contains("dbg") || instance == null || (!wheel && body == null))
                {
                    DrawsAccess.hide(draws, draw);
                    continue;
                }

                // Fetched once per vehicle, and only when a shell reaches this point.
                if (values == null)
                    values = DrawsAccess.values(draws);
                // A draw's values begin at its index times the number of values per draw.
                var at = draw * DrawsAccess.valuesPerDraw();
                var up = Axes.up(values, at);
                var scale = Axes.scale(values, at);

                // The instance's own texture wins over the model's.
                Texture texture = instance.tex != null ? instance.tex : model.tex;
                // A wheel passes its own texture twice and no uninstall matrices. Bodywork passes
                // the body's mask, then the body's texture (or the mask again when that is null),
                // then both uninstall matrices.
                var entry = wheel
                        ? VehicleTextures.get(model.mesh, shader, true, up, scale, texture, texture,
                            null, null, frame.number)
                        : VehicleTextures.get(model.mesh, shader, false, up, scale,
                            body.textureMask, body.tex != null ? body.tex : body.textureMask,
                            body.textureUninstall1, body.textureUninstall2, frame.number);
                if (entry == null || !entry.ready || entry.texture == null)
                {
                    // Hidden until its bake is ready
                    DrawsAccess.hide(draws, draw);
                    waiting++;
                    continue;
                }

                // Set again on each use from the current model.
                entry.skinned = !wheel && !model.isStatic;

                DrawsAccess.retexture(draws, draw, entry.texture);
                DrawsAccess.materials(draws)[draw] = -1;
                draws.material(draw, 1, 1, 1, 0);

                ShellDepth.apply(draws, draw, entry, model.mesh);

                // Only static bodywork gets caps; wheels and skinned parts do not.
                if (!wheel && model.isStatic)
                    VehicleCaps.add(draws, draw, entry);
                shown++;
            }
        }
        catch (final Throwable ex)
        {
            // Nothing in this class sets it back to true.
            enabled = false;
            Log.error("vehicle shells in the 3D view switched off", ex);
        }
    }

    /** The vehicle model instance itself, or its parent when that is one; otherwise null. */
    private static VehicleModelInstance bodyOf(final ModelInstance instance)
    {
        if (instance instanceof VehicleModelInstance part)
            return part;
        // A part whose parent is the vehicle instance counts as that body; any other instance
        // gives null.
        return instance != null && instance.parent instanceof VehicleModelInstance part
                ? part : null;
    }

    /** The counts for diagnostics. */
    static String describe()
    {
        // Megabytes come from shifting bytes right by 20, so 5,242,880 bytes show as 5.
        return String.format(
            "vehicle shells: %s, seen %d, shown %d, waiting %d in %d vehicle captures;"
                + " textures %d (%d ready, %d asked, %d dropped, %d MB),"
                + " shaders %d compiled, %d refused",
            enabled ? "on" : "off",
            seen, shown, waiting, vehicles,
            VehicleTextures.size(), VehicleTextures.ready(),
            VehicleTextures.requested, VehicleTextures.dropped, VehicleTextures.bytes() >> 20,
            VehicleBake.compiled, VehicleBake.refused);
    }

    private VehicleShells() {}
}
