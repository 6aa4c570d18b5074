package dortarex;

import java.lang.reflect.Field;

import me.zed_0xff.zombie_buddy.Exposer;

/**
 * Public API of the Viewpoint bridge, exposed to Lua.
 */
@Exposer.LuaClass
public final class DortaRex {

    /**
     * Must match the version printed by Main.main.
     */
    public static final String VERSION = "1.3";
    // Bumped only for a breaking change to the methods below.
    public static final int API = 1;

    public static String version() {
        return VERSION;
    }

    public static int api() {
        return API;
    }

    // --- state ---

    public static boolean present() {
        // Every Viewpoint-dependent call below checks this first, so the API can be called whether
        // or not Viewpoint is loaded.
        return VP.present();
    }

    /** The user's consent to callbacks into Viewpoint. */
    public static void trust(boolean trusted) {
        VP.trusted = trusted;
    }

    /** Viewpoint is present, vehicle shells are on and the draw access works. */
    public static boolean vehicles() {
        // All three must hold; turning shells on alone is not enough when the draw access fails.
        return VP.present() && VehicleShells.enabled && DrawsAccess.ok();
    }

    /** Whether vehicle shells are being captured. */
    public static boolean capturingVehicles() {
        return Status.capturingVehicles();
    }

    public static void vehicleShells(boolean on) {
        VehicleShells.enabled = on;
    }

    public static boolean active() {
        return VP.active();
    }

    public static boolean capturing() {
        return Status.capturing();
    }

    public static boolean drawing() {
        return Status.drawing();
    }

    // --- character shells ---

    public static void shells(boolean on) {
        CharacterShells.enabled = on;
    }

    /** Snow shells for held items and an outfit's visible props. */
    public static void items(boolean on) {
        CharacterShells.items = on;
    }

    public static void rebake() {
        // Clears all three caches, so every character, vehicle and item shell is baked again on
        // next use.
        ShellTextures.clear();
        VehicleTextures.clear();
        ItemTextures.clear();
    }

    // --- dump ---

    public static void dumpShells(String prefix, int count) {
        // Only ready entries are dumped, newest first; count may exceed what exists. The outcome
        // is read later with dumpResult.
        Baker.requestDump(ShellTextures.recent(count), prefix);
    }

    public static void dumpVehicleShells(String prefix, int count) {
        Baker.requestDump(VehicleTextures.recent(count), prefix);
    }

    public static void dumpItems(String prefix, int count) {
        Baker.requestDump(ItemTextures.recent(count), prefix);
    }

    public static String dumpResult() {
        // Set by the baker once the dump has run, so it can lag behind the request.
        return Baker.dumpResult;
    }

    // --- camera control ---

    /** Switch third person on or off. */
    public static void thirdPerson(boolean on) {
        if (VP.present()) {
            VpRefs.thirdPerson(on);
        }
    }

    /** Set the camera heading and pitch directly. */
    public static void look(double yaw, double pitch) {
        if (VP.present()) {
            VpRefs.look((float) yaw, (float) pitch);
        }
    }

    /** Project a world point through Viewpoint's camera; the result is read with
     *  px, py, pscale and pdepth. */
    public static boolean project(double x, double y, double z) {
        // False when Viewpoint is absent or the projection fails; px, py, pscale and pdepth then
        // keep their last values.
        return VP.present() && VpCamera.project(x, y, z);
    }

    public static double px() {
        return VpCamera.px;
    }

    public static double py() {
        return VpCamera.py;
    }

    /** Scale at the projected point. */
    public static double pscale() {
        return VpCamera.scale;
    }

    public static double pdepth() {
        return VpCamera.depth;
    }

    // --- ground decals ---

    public static void decalsBegin() {
        GroundDecals.begin();
    }

    public static void decalLayer(boolean solid) {
        GroundDecals.layer(solid);
    }

    public static void decal(double x, double y, double z, double size, String texture) {
        // Size rounded down to a whole number, tolerant of float error.
        GroundDecals.add(x, y, z, (int) Math.floor(size + 1e-6), texture);
    }

    public static int decalsEnd() {
        // Returns the count reported by GroundDecals for the batch begun with decalsBegin.
        return GroundDecals.end();
    }

    public static void decalsClear() {
        GroundDecals.clear();
    }

    // --- snow-volume runtime configuration ---

    /** The current snow depth, written into the snow volume. */
    public static void snowDepth(double depth) {
        if (VP.present()) {
            // Without Viewpoint the depth is dropped, not stored for later.
            SnowVolume.update(depth);
        }
    }

    public static void snowMaxDepth(double depth) {
        // Unlike snowDepth, these settings apply whether or not Viewpoint is present.
        SnowVolume.maxDepth((float) depth);
    }

    public static void shellDepth(double scale) {
        ShellDepth.scale((float) scale);
    }

    // Live tuning of the shell thickness model; returns the resulting tuning.
    public static String shellTune(double gain, double exposure, double thatch, double drift, double power) {
        ShellDepth.tune((float) gain, (float) exposure, (float) thatch, (float) drift, (float) power);
        return ShellDepth.tuning();
    }

    /** Request a dump of the vehicle part capabilities to the given path. */
    public static void dumpCaps(String path) {
        VehicleCaps.requestDump(path);
    }

    /** Turn vehicle capability collection on or off. */
    public static void caps(boolean on) {
        VehicleCaps.enabled = on;
    }

    /** Shell depth boost gain. */
    public static void shellBoost(double gain) {
        ShellDepth.boost((float) gain);
    }

    /** A probe report of the shell depth. */
    public static String depthProbe() {
        return ShellDepth.probe();
    }

    // --- cleared squares ---

    public static void snowClearedBegin() {
        // Cleared squares are collected between this call and the calls to snowCleared.
        SnowVolume.clearedBegin();
    }

    public static void snowCleared(double x, double y) {
        // World coordinates are floored to the square, so 10.7 and -0.2 give 10 and -1.
        SnowVolume.clear((int) Math.floor(x), (int) Math.floor(y));
    }

    /** Turn lifting characters onto the snow on or off. */
    public static void characterLift(boolean on) {
        CharacterLift.enabled = on;
    }

    /** Turn the snow volume on or off, clearing it immediately on the off edge. */
    public static void volume(boolean on) {
        SnowVolume.enabled = on;
        if (!on) {
            // Writing zero depth empties the volume now instead of waiting for the next snowDepth.
            SnowVolume.update(0.0);
        }
    }

    // --- the free camera ---

    /** Aim Viewpoint's free camera from an eye point at a target point; returns a
     *  status line. */
    public static String camera(double ex, double ey, double ez, double tx, double ty, double tz) {
        try {
            // Looked up by name so the bridge loads without Viewpoint; a missing class is reported
            // in the returned line.
            Class<?> cam = Class.forName("viewpoint.input.FreeCam");
            // The height difference is scaled into the isometric vertical before the pitch is taken.
            double dx = tx - ex;
            double dy = ty - ey;
            // The factor is applied to the height difference only; a 1-unit rise over a 1-unit run
            // gives a pitch of atan(2.449), about 68 degrees.
            double dv = (tz - ez) * SnowVolume.STOREY;
            // Yaw 0 points along +x; a target at dx=0, dy=1 gives 90 degrees.
            float yaw = (float) Math.atan2(dy, dx);
            float pitch = (float) Math.atan2(dv, Math.hypot(dx, dy));

            set(cam, "starting", false);
            set(cam, "x", ex);
            set(cam, "y", ey);
            set(cam, "z", ez);
            set(cam, "yaw", yaw);
            set(cam, "pitch", pitch);
            cam.getField("active").setBoolean(null, true);
            return String.format("free camera at %.2f %.2f %.2f, yaw %.1f, pitch %.1f deg",
                    ex, ey, ez, Math.toDegrees(yaw), Math.toDegrees(pitch));
        } catch (Throwable t) {
            // Any failure, including a renamed field or wrong type, becomes a status line rather
            // than an exception in Lua.
            return "free camera not set: " + t;
        }
    }

    public static String cameraOff() {
        try {
            Class.forName("viewpoint.input.FreeCam").getField("active").setBoolean(null, false);
            return "free camera off";
        } catch (Throwable t) {
            return "free camera not changed: " + t;
        }
    }

    /** Set Viewpoint's render debug view; returns a status line. */
    public static String vpDebugView(int mode) {
        try {
            Class.forName("viewpoint.render.WorldRenderer").getField("debugView").setInt(null, mode);
            return "Viewpoint debug view " + mode;
        } catch (Throwable t) {
            return "Viewpoint debug view not set: " + t;
        }
    }

    /**
     * Static fields only. A Boolean value needs a boolean field; other values go to a float field
     * as float, otherwise as double.
     */
    private static void set(Class<?> cam, String name, Object value) throws ReflectiveOperationException {
        Field f = cam.getDeclaredField(name);
        f.setAccessible(true);
        if (value instanceof Boolean) {
            f.setBoolean(null, (Boolean) value);
        } else if (f.getType() == float.class) {
            f.setFloat(null, ((Number) value).floatValue());
        } else {
            f.setDouble(null, ((Number) value).doubleValue());
        }
    }

    public static String stats() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ImmersiveSnow] Viewpoint bridge ").append(VERSION)
                .append(" (api ").append(API).append("): present=").append(VP.present())
                .append(" active=").append(VP.active())
                .append(" capturing=").append(Status.capturing())
                .append(" drawing=").append(Status.drawing())
                .append(" vehicles=").append(Status.capturingVehicles())
                .append(" viewpoint=").append(VP.version)
                .append(VP.trusted ? " (trusted)" : "");
        if (VP.present()) {
            // Camera and shell details are added only with Viewpoint present; decals, volume and
            // lift always print.
            sb.append("\n  ").append(VpCamera.describe()).append("; ").append(VpRefs.describeLook());
            sb.append("\n  ").append(CharacterShells.describe());
            sb.append("\n  ").append(VehicleShells.describe());
            sb.append("\n  ").append(ShellDepth.describe());
            sb.append("\n  ").append(VehicleCaps.describe());
        }
        sb.append("\n  ").append(GroundDecals.describe());
        sb.append("\n  ").append(SnowVolume.describe());
        sb.append("\n  ").append(CharacterLift.describe());
        String line = sb.toString();
        // Printed to the console as well as returned.
        System.out.println(line);
        return line;
    }

    private DortaRex() {
    }
}
