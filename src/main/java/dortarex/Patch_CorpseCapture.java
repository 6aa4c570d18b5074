/*
 * Wraps Viewpoint's CorpseCapture.draw: Hooks.corpseEnter runs before it with the frame, and
 * Hooks.corpseExit after it with the frame and corpse.
 */
package dortarex;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.models.CorpseCapture", methodName = "draw")
public class Patch_CorpseCapture {
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object frame) { Hooks.corpseEnter(frame); }
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object frame, @Patch.Argument(1) Object corpse) { Hooks.corpseExit(frame, corpse); }
}
