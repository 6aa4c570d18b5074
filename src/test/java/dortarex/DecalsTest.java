/*
 * Checks ground decals through DortaRex. decalsBegin, decal and decalsEnd build a published batch
 * grouped into runs, which later frames draw onto the g-buffer until decalsClear. A sprite's
 * corners are projected from its size into the batch's coordinates.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;

class DecalsTest {
    @BeforeAll
    static void host() {
        Hosted.up();
    }

    @Test
    void decalsEndGroupsRunsByLayerAndTextureAndCountsAMissingSprite() {
        DortaRex.decalsBegin();
        DortaRex.decal(100.5, 101.2, 0, 0, "print_1_4_shoe_4");
        DortaRex.decal(100.8, 101.8, 0, 0, "print_0_4_shoe_4");
        DortaRex.decal(100.5, 102.4, 0, 0, "print_1_4_shoe_4");
        DortaRex.decal(102.5, 103.5, 0, 0, "blood_splat");
        DortaRex.decal(99.5, 103.5, 0, 0, "missing_sprite");
        DortaRex.decalLayer(true);
        DortaRex.decal(104.5, 98.5, 0, 0, "blood_splat");
        // There are six calls but five published decals: the sprite that cannot be found is only
        // counted in missingTextures.
        assertEquals(5, DortaRex.decalsEnd());
        assertEquals(1, GroundDecals.missingTextures);

        GroundDecals.Batch batch = GroundDecals.published;
        assertEquals(4, batch.runs, "both prints of one foot share a run; the blood splat has one a layer");
        // The first three runs are sorted before comparing, so their order does not matter: 12
        // vertices for the two prints of foot 1, and 6 each for foot 0 and the blood splat.
        int[] firstLayer = Arrays.copyOf(batch.runCount, 3);
        Arrays.sort(firstLayer);
        assertArrayEquals(new int[] {6, 6, 12}, firstLayer, "six vertices a decal");
        assertEquals(6, batch.runCount[3], "the second layer's run comes last");
        // decalLayer(true) gives the second layer's run the multiply flag; the first run lacks it.
        assertTrue(batch.runMultiply[3] && !batch.runMultiply[0]);
        // Three dents, one for each footprint; the blood splats make none.
        assertEquals(3, batch.dentCount);
        assertTrue(DortaRex.stats().contains("decals: ok, published 5 in 4 draws"));
    }

    @Test
    void aDecalIsDrawnOnTheGroundUntilCleared() {
        DortaRex.decalsBegin();
        DortaRex.decal(102.5, 103.5, 0, 0, "blood_splat");
        DortaRex.decalsEnd();
        Host.frame();
        Host.frame();
        // the sprite's middle lies a quarter square back from where it is anchored
        int ground = Hosted.red(100.5, 100.5, 0);
        // The red value at the splat's middle must exceed that of the bare ground at the player's
        // square by more than 10.
        assertTrue(Hosted.red(102.25, 103.25, 0) > ground + 10, "half grey over the ground");

        DortaRex.decalsClear();
        assertNull(GroundDecals.published);
        Host.frame();
        // After a frame with the batch cleared, the same point reads exactly as the ground did.
        assertEquals(ground, Hosted.red(102.25, 103.25, 0));
    }

    @Test
    void aSpriteProjectsOntoTheGroundFromItsSize() {
        // blood_splat is 128 x 64 at tile scale 2: anchored at (100, 100), its corners lie a square
        // from (99.75, 99.75) along each axis
        DortaRex.decalsBegin();
        DortaRex.decal(100, 100, 0, 0, "blood_splat");
        DortaRex.decalsEnd();
        GroundDecals.Batch batch = GroundDecals.published;
        // Each vertex is five floats. x and z hold the negated offsets from the batch origin (98,
        // 99), as Host.draw maps world x and y, so the first corner (98.75, 99.75) stores -0.75
        // and -0.75; y is lifted 0.015 off the ground.
        assertEquals(98, batch.ox);
        assertEquals(99, batch.oy);
        // Two triangles make six vertices, and both share the corners (98.75, 99.75) and (100.75,
        // 99.75).
        double[][] corners = {{98.75, 99.75}, {99.75, 98.75}, {100.75, 99.75}, {98.75, 99.75}, {100.75, 99.75}, {99.75, 100.75}};
        for (int i = 0; i < 6; i++) {
            assertEquals(-(corners[i][0] - batch.ox), batch.vertices[i * 5], 1e-5);
            assertEquals(0.015F, batch.vertices[i * 5 + 1], 1e-6);
            assertEquals(-(corners[i][1] - batch.oy), batch.vertices[i * 5 + 2], 1e-5);
        }
    }
}
