/*
 * On entry to FloorDecals.items, adds Hooks.squareLift(square) to the writable float argument at
 * index 3.
 */
package dortarex;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.world.FloorDecals", methodName = "items")
public class Patch_FloorDecalsItems {
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object square, @Patch.Argument(value = 3, readOnly = false) float y) { y += Hooks.squareLift(square); }
}
