/*
 * Checks snow caps on vehicle bodies. After dumpCaps and Hosted.settle, the body's cap is a draw
 * added straight after the vehicle's own, sharing the body's first values and flags, and the dump
 * files exist. Turning caps off removes the draw, and a cap queued while caps are off is still
 * built later. The heights tests check how the baked grid's snow thickness and top follow facing
 * and cover.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;
import viewpoint.render.ModelDraws;

class CapsTest {
    @BeforeAll
    static void host() {
        Hosted.up();
        DortaRex.shellTune(0.05, 0.03, 0.12, 0.06, 0.4);
    }

    @Test
    void aCoveredBodyGetsACapDrawAfterItsOwnAndTheDumpWritesIt(@TempDir Path dir) throws Exception {
        DortaRex.dumpCaps(dir.toString());
        Hosted.settle();
        ModelDraws draws = Host.frame.scene.models;
        int body = Host.vehicleAt;
        // The vehicle's own draws are the body and the wheel at vehicleAt and vehicleAt + 1, so
        // the cap comes next and the corpse's draws start right after it.
        int cap = Host.vehicleAt + 2;
        assertEquals(Host.corpseAt, cap + 1, "the cap is added after the vehicle's own draws");
        VehicleTextures.Entry entry = VehicleTextures.recent(2).stream().filter(e -> !e.wheel).findFirst().get();
        assertSame(entry.cap.mesh, DrawsAccess.meshes(draws)[cap]);
        // The cap's flags are the body's with bit 2 added, and its first 16 per-draw values match
        // the body's.
        assertEquals(DrawsAccess.flagsOf(draws, body) | 2, DrawsAccess.flagsOf(draws, cap));
        float[] values = DrawsAccess.values(draws);
        int stride = DrawsAccess.valuesPerDraw();
        for (int i = 0; i < 16; i++) {
            assertEquals(values[body * stride + i], values[cap * stride + i]);
        }
        assertEquals(1F, values[cap * stride + 48]);
        assertEquals(0F, values[cap * stride + 51]);
        assertTrue(new File(dir.toFile(), "cap_0.png").isFile());
        assertTrue(new File(dir.toFile(), "caps.txt").isFile());

        DortaRex.caps(false);
        Host.frame();
        // With caps off, the corpse's draws begin right after the body and the wheel.
        assertEquals(Host.corpseAt, Host.vehicleAt + 2, "no cap draw with caps off");
        DortaRex.caps(true);

        // a cap queued when the caps go off is built once they are back on
        DortaRex.shellDepth(2);
        VehicleCaps.add(Host.frame.scene.models, body, entry);
        DortaRex.caps(false);
        Host.frame();
        DortaRex.caps(true);
        Hosted.settle();
        // The cap queued at shell depth 2 is built with scale 2; the depth is then put back to 1
        // for the other tests.
        assertEquals(2F, entry.cap.scale);
        DortaRex.shellDepth(1);
    }

    /** A 20 x 20 bake of one surface height, facing and cover, all inside the mesh. */
    private static VehicleCaps.Grid heights(float facing, float cover) {
        // Each texel holds 0.5, the facing, 1 and the cover; the assertions below use 0.1 as the
        // full thickness and 0.02 as the sink.
        FloatBuffer pixels = FloatBuffer.allocate(20 * 20 * 4);
        for (int at = 0; at < 400; at++) {
            pixels.put(0.5F).put(facing).put(1F).put(cover);
        }
        return VehicleCaps.heights(pixels.flip(), 20, 20, 0.1F, 0.05F, 0.02F);
    }

    @Test
    void heightsFollowFacingAndCoverAndSinkThinSnow() {
        // Row 10, column 10 of the 20 x 20 grid, which is index 210.
        int middle = 10 * 20 + 10;
        VehicleCaps.Grid full = heights(0.9F, 0.8F);
        assertEquals(0.1F, full.thick[middle], 1e-6);
        // Facing 0.9 and cover 0.8 are past the tops of their ranges, so the full 0.1 of snow sits
        // on the 0.5 surface, making the top 0.6.
        assertEquals(0.6F, full.top[middle], 1e-6);
        // facing 0.70 and cover 0.525 are halfway up their ranges: a quarter of the thickness
        assertEquals(0.025F, heights(0.7F, 0.525F).thick[middle], 1e-5);
        assertEquals(0, heights(0.55F, 1F).count, "facing 0.55 or less carries no snow");
        assertEquals(0, heights(1F, 0.3F).count, "cover 0.30 or less carries none");

        // thinner than a quarter of the thickness sinks: by half the sink at an eighth
        VehicleCaps.Grid thin = heights(1F, 0.4F);
        float snow = thin.thick[middle];
        assertTrue(snow > 0.002F && snow < 0.025F);
        // The sink shrinks linearly with the snow, from the full 0.02 with no snow to zero at
        // 0.025, a quarter of the thickness.
        assertEquals(0.5F + snow - 0.02F * (1 - snow / 0.025F), thin.top[middle], 1e-6);

        // cells under two percent of the thickness are dropped
        assertTrue(heights(1F, 0.336F).thick[middle] < 0.002F);
        // Cover 0.336 leaves less than 0.002 of snow, 2 percent of 0.1, so that cell is outside;
        // cover 0.34 keeps it inside.
        assertFalse(heights(1F, 0.336F).inside[middle]);
        assertTrue(heights(1F, 0.34F).inside[middle]);
    }
}
