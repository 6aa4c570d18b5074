/*
 * Calls Hooks.snapshot with the first argument each time viewpoint.game.WorldText.snapshot
 * returns.
 */
package dortarex;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.game.WorldText", methodName = "snapshot")
public class Patch_WorldTextSnapshot {
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object frame) {
        Hooks.snapshot(frame);
    }
}
