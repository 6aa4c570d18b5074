/*
 * Checks how snow raises what lies on it: each draw's height is read from its model matrix and
 * compared with SnowVolume.lift at its position. Lying and small characters use the SINK form,
 * while the standing player stays at zero. Corpses and items match their hooks too, and the lift
 * is zero above the ground floor, on building squares and past the window's fade.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;

class LiftTest {
    @BeforeAll
    static void host() {
        Hosted.up();
        DortaRex.snowDepth(1);
    }

    /** The height of a draw of the last frame: the y of its model matrix's translation. */
    private static float raised(int draw) throws Exception {
        // JOML's get writes the matrix column by column, so the y of the translation is float 13
        // of the draw's block, which starts at draw times valuesPerDraw.
        return DrawsAccess.values(Host.frame.scene.models)[draw * DrawsAccess.valuesPerDraw() + 13];
    }

    @Test
    void lyingAndSmallCharactersRiseOntoTheSnowAndStandingOnesDoNot() throws Exception {
        Host.frame();
        float lying = SnowVolume.lift(Host.zombie.getX(), Host.zombie.getY(), 0, CharacterLift.SINK);
        assertTrue(lying > 0);
        assertEquals(lying, raised(Host.zombieAt), 1e-6);
        assertEquals(SnowVolume.lift(Host.animal.getX(), Host.animal.getY(), 0, CharacterLift.SINK),
                raised(Host.animalAt), 1e-6);
        // The standing player gets no lift at all.
        assertEquals(0F, raised(Host.playerAt));

        // With the character lift off the lying zombie drops to zero. It is turned back on after
        // the frame so that later tests see it on.
        DortaRex.characterLift(false);
        Host.frame();
        assertEquals(0F, raised(Host.zombieAt));
        DortaRex.characterLift(true);
    }

    @Test
    void corpsesItemsAndTheirFloorDecalsRestOnThePressedSnow() throws Exception {
        Host.frame();
        float corpse = SnowVolume.lift(Host.corpse.getX(), Host.corpse.getY(), Host.corpse.getZ());
        float item = SnowVolume.lift(99.5, 101.5, 0);
        assertTrue(corpse > 0 && item > 0);
        assertEquals(corpse, raised(Host.corpseAt), 1e-6);
        assertEquals(item, raised(Host.itemAt), 1e-6);
        // The hooks give the same values the captured draws carry, for the corpse's body and for
        // the item's square.
        assertEquals(corpse, Hooks.bodyLift(Host.corpse));
        assertEquals(item, Hooks.squareLift(Host.itemSquare));
    }

    @Test
    void theLiftIsOnTheGroundFloorOutsideFacesAndFadesTowardsTheEdge() {
        SnowVolume.Volume volume = SnowVolume.published;
        // The full lift is the depth less its sinking part, depth times one minus sink.
        float full = volume.depth * (1 - volume.sink);
        assertEquals(full, SnowVolume.lift(100.5, 100.5, 0), 1e-6);
        assertEquals(0F, SnowVolume.lift(100.5, 100.5, 1));
        assertEquals(0F, SnowVolume.lift(104.5, 98.5, 0), "a building square carries none");
        // the fade runs from 38 to 46 squares from the window's middle, at (100, 100)
        assertEquals(full / 2, SnowVolume.lift(142, 100, 0), 1e-6);
        // y 146.5 lies 46.5 squares out, past the fade's end.
        assertEquals(0F, SnowVolume.lift(100.5, 146.5, 0));
    }
}
