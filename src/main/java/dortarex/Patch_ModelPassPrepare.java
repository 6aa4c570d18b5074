/*
 * Calls Hooks.beforeModels at the start of every ModelPass.prepare call.
 */
package dortarex;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.render.ModelPass", methodName = "prepare")
public class Patch_ModelPassPrepare {
    @Patch.OnEnter
    public static void enter() { Hooks.beforeModels(); }
}
