package dortarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import zombie.core.skinnedmodel.model.ModelMesh;

class DepthTest {
    /** Floats a vertex of the example's boxes: position, normal, uv. */
    private static final int STRIDE = 8;

    @BeforeAll
    static void host() {
        Hosted.up();
        // Tuned once for the class and before the settle, so every copy the tests read is built
        // with these values.
        DortaRex.shellTune(0.05, 0.03, 0.12, 0.06, 0.4);
        // Lets the bakes and depth builds finish, so the copies read below are complete.
        Hosted.settle();
    }

    /** How far vertex v of the box moved along axis in the built copy. */
    private static float moved(float[] source, float[] built, int v, int axis) {
        // Position sits in the first three floats of each eight-float vertex: vertex 4's y is
        // float 4 * 8 + 1 = 33.
        return built[v * STRIDE + axis] - source[v * STRIDE + axis];
    }

    @Test
    void aShellDrawGetsACopyPushedOutWhereItsBakeHasCover() throws Exception {
        ModelMesh source = Host.playerSlot.modelData.get(0).model.mesh;
        ModelMesh copy = (ModelMesh) DrawsAccess.meshes(Host.frame.scene.models)[Host.playerAt];
        // With depth on, the draw points at a built copy, never at the source mesh itself.
        assertNotSame(source, copy);
        float[] before = Hosted.vertices(source);
        float[] after = Hosted.vertices(copy);
        // vertex 4 is the middle of the top face, 13 of the bottom: (1 - (1 - 255 / 255)^3) * 0.8
        // times the top depth for tint b 128, 0.03 + 0.02 * 128 / 255 m
        assertEquals(0.8F * (0.03F + 0.02F * 128 / 255), moved(before, after, 4, 1), 1e-4);
        for (int axis = 0; axis < 3; axis++) {
            // Exact zero: the bottom face has no cover, so it keeps its source position on every
            // axis.
            assertEquals(0F, moved(before, after, 13, axis));
        }
        // the middle of the top's front edge (1) and the top of the front face's middle (43) are one
        // welded position: they move alike, out along the welded normal, forward as well as up
        assertTrue(moved(before, after, 1, 2) > 0);
        for (int axis = 0; axis < 3; axis++) {
            assertEquals(moved(before, after, 1, axis), moved(before, after, 43, axis));
        }

        // an edited source mesh gets its copy built again, not left flat
        source.modificationCount++;
        Hosted.settle();
        assertNotSame(source, DrawsAccess.meshes(Host.frame.scene.models)[Host.playerAt]);

        // At depth 0 the draw goes back to the source mesh itself.
        DortaRex.shellDepth(0);
        Host.frame();
        assertSame(source, DrawsAccess.meshes(Host.frame.scene.models)[Host.playerAt]);
        // Set back to 1 because the host is shared by every test class in the JVM.
        DortaRex.shellDepth(1);
    }
}
