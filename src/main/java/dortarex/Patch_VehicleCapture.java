/*
 * Hands the entry and exit of viewpoint.models.VehicleCapture's draw to Hooks: entry with the
 * frame, and exit with the frame, slot and vehicle, all passed as Object.
 */
package dortarex;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.models.VehicleCapture", methodName = "draw")
public class Patch_VehicleCapture {
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object frame) { Hooks.vehicleEnter(frame); }
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object frame, @Patch.Argument(1) Object slot, @Patch.Argument(2) Object vehicle) { Hooks.vehicleExit(frame, slot, vehicle); }
}
