/*
 * Checks the snow volume published around the player. It covers the window's origin and depth,
 * which squares hold snow and which are faces, and the corpse and item prints in the bed. It also
 * covers bank and berm heights, corner faces, and a window that follows the player one slice a
 * frame. Setup sends out-of-range depths first so that only 0.3 sticks, and it marks one cleared
 * square between begin and the cleared call. Tests that change the volume, the player or the depth
 * set them back.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import viewpoint.world.ChunkCache;

class SnowVolumeTest {
    /**
     * W is the window's width in squares: at indexes rows of W.
     */
    private static final int W = SnowVolume.W;

    @BeforeAll
    static void host() {
        Hosted.up();
        // 7 and 0 fall outside (0, 5) and are ignored, which leaves 0.3 as the max depth.
        DortaRex.snowMaxDepth(7);
        DortaRex.snowMaxDepth(0);
        DortaRex.snowMaxDepth(0.3);
        DortaRex.snowClearedBegin();
        // The point (101.7, 100.2) lies in square (101, 100), which is checked below as a cleared
        // face.
        DortaRex.snowCleared(101.7, 100.2);
        DortaRex.snowDepth(1);
    }

    /** Index of world square (x, y) in the published window. */
    private static int at(int x, int y) {
        SnowVolume.Volume volume = SnowVolume.published;
        // Row-major from the window origin: with x0 and y0 at 44, square (100, 100) is index 56 *
        // W + 56.
        return (y - volume.y0) * W + x - volume.x0;
    }

    /** The print in the bed texel nearest world point (x, y), 0 to 255. */
    private static int bed(double x, double y) {
        SnowVolume.Volume volume = SnowVolume.published;
        // The bed has BED_RES texels for each square, so a row holds W * BED_RES texels.
        int size = W * SnowVolume.BED_RES;
        // Truncating picks the texel that contains the point.
        int tx = (int) ((x - volume.x0) * SnowVolume.BED_RES);
        int ty = (int) ((y - volume.y0) * SnowVolume.BED_RES);
        return volume.bed[ty * size + tx] & 0xFF;
    }

    @Test
    void theWindowAroundThePlayerMatchesTheWorldAndIsDrawnWhite() {
        SnowVolume.Volume volume = SnowVolume.published;
        assertNotNull(volume);
        assertEquals(44, volume.x0);
        assertEquals(44, volume.y0);
        // The depth is stored in METRE units, so 0.3 comes back as 0.3 * METRE.
        assertEquals(0.3F * SnowVolume.METRE, volume.depth, 1e-6, "depths outside (0, 5) are ignored");
        assertEquals(1, volume.snow[at(100, 100)]);
        assertEquals(0, volume.face[at(100, 100)]);
        for (int[] square : new int[][] {{104, 98}, {98, 102}, {101, 100}}) {
            assertEquals(0, volume.snow[at(square[0], square[1])]);
            assertEquals(1, volume.face[at(square[0], square[1])], "building, water and cleared squares are faces");
        }
        // the corpse at (101.5, 102.5) and the item at (99.5, 101.5) are pressed into the bed
        assertEquals(255, bed(101.5, 102.5));
        // The item's print is partial, so it is sampled just inside the item's square and only
        // needs to pass 100.
        assertTrue(bed(99.55, 101.55) > 100);
        assertEquals(0, bed(90.5, 90.5));

        // The rebuild count is read before the frame, so a rise shows that the new window reached
        // the chunks.
        int rebuilds = ChunkCache.rebuilds;
        Host.frame();
        assertTrue(ChunkCache.rebuilds > rebuilds, "a new window rebuilds the chunks");
        // The g-buffer's red is over 200 on white snow and under 120 where there is none.
        assertTrue(Hosted.red(100.5, 100.5, 0) > 200, "snow by the player");
        assertTrue(Hosted.red(104.5, 98.5, 0) < 120, "none in the building");

        // Turning the volume off clears published at once, but the colour changes only on the next
        // frame. The volume and depth are then put back for the other tests.
        DortaRex.volume(false);
        assertNull(SnowVolume.published);
        Host.frame();
        assertTrue(Hosted.red(100.5, 100.5, 0) < 120);
        DortaRex.volume(true);
        DortaRex.snowDepth(1);
    }

    @Test
    void onFootTheWindowFollowsThePlayerWhileTheDepthComesEachFrame() {
        // The player steps ten squares east, and each frame gets its depth, as the volume needs
        // one every frame.
        Host.player.x = 110.5F;
        for (int frame = 0; frame < 10; frame++) {
            DortaRex.snowDepth(1);
            Host.frame();
        }
        assertEquals(52, SnowVolume.published.x0, "read a slice a frame, the new window is published");
        // The player goes back, and toggling the volume drops the moved window so that later tests
        // see the first one.
        Host.player.x = 100.5F;
        DortaRex.volume(false);
        DortaRex.volume(true);
        DortaRex.snowDepth(1);
    }

    @Test
    void banksFallOffFromBuildingsAndBermsLieBesideClearedSquares() {
        byte[] squares = SnowVolume.published.squares;
        // squares east of the building at x 103 to 105, y 97 to 99
        assertEquals(255, squares[at(105, 98) * 4 + 2] & 0xFF);
        assertEquals(128, squares[at(106, 98) * 4 + 2] & 0xFF);
        assertEquals(46, squares[at(107, 98) * 4 + 2] & 0xFF);
        assertEquals(10, squares[at(108, 98) * 4 + 2] & 0xFF);
        assertEquals(0, squares[at(109, 98) * 4 + 2] & 0xFF);
        // beside the cleared square (101, 100): a berm, unless the building's bank is higher
        assertEquals(89, squares[at(100, 100) * 4 + 2] & 0xFF);
        assertEquals(128, squares[at(102, 100) * 4 + 2] & 0xFF);
    }

    @Test
    void aFaceAtACornerOfTheBuildingReachesOutToMeetTheNextOne() {
        SnowVolume.Volume volume = SnowVolume.published;
        // the snow square (103, 100) below the building's corner square (103, 99): its face runs
        // along y 100.04, from x 102.96, where the face of the snow at (102, 99) stands, to 104
        float[] expected = {103 - 0.04F - 44, 100.04F - 44, 0, -1, 0, 104 - 44, 100.04F - 44, 0, -1, 0};
        boolean found = false;
        for (int face = 0; face < volume.faceCount && !found; face++) {
            // A face spans six vertices of FACE_FLOATS floats each. The loop stops at the first
            // face whose leading floats all match within 1e-4.
            int base = face * SnowVolume.FACE_FLOATS * 6;
            found = true;
            for (int i = 0; i < expected.length; i++) {
                found &= Math.abs(volume.faces[base + i] - expected[i]) < 1e-4;
            }
        }
        assertTrue(found);
    }
}
