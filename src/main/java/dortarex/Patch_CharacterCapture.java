/*
 * Hands the entry and exit of viewpoint.models.CharacterCapture's draw to Hooks: entry with the
 * frame, and exit with the frame, slot and character, all passed as Object.
 */
package dortarex;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.models.CharacterCapture", methodName = "draw")
public class Patch_CharacterCapture {
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object frame) { Hooks.captureEnter(frame); }
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object frame, @Patch.Argument(1) Object slot, @Patch.Argument(2) Object character) { Hooks.captureExit(frame, slot, character); }
}
