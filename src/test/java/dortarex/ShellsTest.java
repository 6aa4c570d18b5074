/*
 * Checks the player's shell draw. It has no flags while its bake waits. Once settled, it draws
 * with COLOUR, a baked texture in place of its instance's, no instance and a zero at value 51.
 * Turning shells off or rebaking hides it until a new bake lands. It also checks which mesh axis
 * Axes.up picks from a matrix.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import viewpoint.render.ModelDraws;
import zombie.core.textures.Texture;

class ShellsTest {
    @BeforeAll
    static void host() {
        Hosted.up();
    }

    @Test
    void aShellIsHiddenUntilBakedThenWearsSnowOnItsTop() throws Exception {
        Host.frame();
        ModelDraws draws = Host.frame.scene.models;
        assertEquals(0, DrawsAccess.flagsOf(draws, Host.playerAt), "hidden while its bake waits");

        Hosted.settle();
        draws = Host.frame.scene.models;
        Texture baked = (Texture) DrawsAccess.textures(draws)[Host.playerAt];
        assertNotSame(Host.playerSlot.modelData.get(0).modelInstance.tex, baked);
        assertNull(DrawsAccess.instances(draws)[Host.playerAt]);
        // COLOUR alone is set once the bake is ready.
        assertEquals(DrawsAccess.COLOUR, DrawsAccess.flagsOf(draws, Host.playerAt));
        float[] values = DrawsAccess.values(draws);
        // Value 51 is the alpha of the draw's tint, the last of 48 to 51.
        assertEquals(0F, values[Host.playerAt * DrawsAccess.valuesPerDraw() + 51]);

        // the box's top face bakes into the atlas cell at (1/6, 1/4), its bottom into (1/2, 1/4)
        ByteBuffer texels = Hosted.texels(baked);
        // The bake is read as a square, so its width serves for both u and v.
        int size = baked.getWidthHW();
        // Channel 3 is alpha: nearly full cover on the top face, none on the bottom.
        assertTrue(Hosted.channel(texels, size, 1 / 6.0, 0.25, 3) > 250, "cover on the top");
        assertEquals(0, Hosted.channel(texels, size, 0.5, 0.25, 3), "no cover underneath");
    }

    @Test
    void shellsOffKeepsThemHiddenAndRebakeBakesAgain() throws Exception {
        Hosted.settle();
        // The switch shows on the next frame, and shells go back on before the rebake part.
        DortaRex.shells(false);
        Host.frame();
        assertEquals(0, DrawsAccess.flagsOf(Host.frame.scene.models, Host.playerAt));
        DortaRex.shells(true);

        // The bake count is taken before the rebake, so a rise proves a fresh bake rather than the
        // old one.
        int baked = Baker.baked;
        DortaRex.rebake();
        Host.frame();
        assertEquals(0, DrawsAccess.flagsOf(Host.frame.scene.models, Host.playerAt), "hidden until baked again");
        Hosted.settle();
        assertTrue(Baker.baked > baked);
        assertEquals(DrawsAccess.COLOUR, DrawsAccess.flagsOf(Host.frame.scene.models, Host.playerAt));
    }

    @Test
    void aStaticMeshTakesAsUpItsAxisThatTheDrawTurnsUp() {
        float[] matrix = new float[16];
        // a quarter turn about z turns the mesh's +x up; mirrored along x, its -x
        new Matrix4f().rotateZ((float) Math.PI / 2).get(matrix);
        // The result tells the axis and its sign apart: +x gives 0 and the mirrored -x gives 1.
        assertEquals(0, Axes.up(matrix, 0));
        new Matrix4f().rotateZ((float) Math.PI / 2).scale(-1, 1, 1).get(matrix);
        assertEquals(1, Axes.up(matrix, 0));
    }
}
