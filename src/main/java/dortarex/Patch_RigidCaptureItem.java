/*
 * Calls Hooks.itemEnter with the first argument when viewpoint.models.RigidCapture.item starts,
 * and Hooks.itemExit with its first and fourth arguments when it returns.
 */
package dortarex;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.models.RigidCapture", methodName = "item")
public class Patch_RigidCaptureItem {
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object frame) {
        Hooks.itemEnter(frame);
    }

    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object frame, @Patch.Argument(3) Object item) {
        Hooks.itemExit(frame, item);
    }
}
