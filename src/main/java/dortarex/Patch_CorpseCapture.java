package dortarex;

import me.zed_0xff.zombie_buddy.Patch;

@Patch(className = "viewpoint.models.CorpseCapture", methodName = "draw")
public class Patch_CorpseCapture {
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object worldObj) { Hooks.corpseEnter(worldObj); }
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object worldObj, @Patch.Argument(1) Object mesh) { Hooks.corpseExit(worldObj, mesh); }
}
