/*
 * Calls Hooks.afterSurfaces with the first argument each time viewpoint.render.SurfacePass.gbuffer
 * returns.
 */
package dortarex;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.render.SurfacePass", methodName = "gbuffer")
public class Patch_SurfacePassGbuffer {
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object context) {
        Hooks.afterSurfaces(context);
    }
}
