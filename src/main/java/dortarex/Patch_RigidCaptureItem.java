package dortarex;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.models.RigidCapture", methodName = "item")
public class Patch_RigidCaptureItem {
    /**
     * Records the capture before the item method runs.
     */
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object capture) {
        Hooks.itemEnter(capture);
    }

    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object capture, @Patch.Argument(3) Object result) {
        Hooks.itemExit(capture, result);
    }
}
