/*
 * On entry to FloorDecals.body, adds Hooks.bodyLift(body) to the writable float argument at index
 * 4.
 */
package dortarex;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.world.FloorDecals", methodName = "body")
public class Patch_FloorDecalsBody {
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object body, @Patch.Argument(value = 4, readOnly = false) float y) { y += Hooks.bodyLift(body); }
}
