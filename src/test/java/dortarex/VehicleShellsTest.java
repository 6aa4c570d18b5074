/*
 * Checks the vehicle's two draws, the body at vehicleAt and the wheel after it. Once settled, each
 * wears a baked texture in place of its own, has no instance, has material -1 and draws with
 * COLOUR. Turning vehicle shells off clears the body's flags on the next frame. The second test
 * turns them back on and reads the body's bake to check how the dilate spreads and fills.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import viewpoint.render.ModelDraws;
import zombie.core.textures.Texture;

class VehicleShellsTest {
    @BeforeAll
    static void host() {
        Hosted.up();
    }

    @Test
    void bodyAndWheelWearTheirBakesWithTheMaterialCleared() throws Exception {
        Hosted.settle();
        ModelDraws draws = Host.frame.scene.models;
        for (int draw = Host.vehicleAt; draw < Host.vehicleAt + 2; draw++) {
            // draw - vehicleAt maps each draw to model data 0 for the body and 1 for the wheel.
            Texture own = Host.vehicleSlot.modelData.get(draw - Host.vehicleAt).modelInstance.tex;
            assertNotSame(own, DrawsAccess.textures(draws)[draw]);
            assertNull(DrawsAccess.instances(draws)[draw]);
            assertEquals(-1, DrawsAccess.materials(draws)[draw]);
            assertEquals(DrawsAccess.COLOUR, DrawsAccess.flagsOf(draws, draw));
        }
        DortaRex.vehicleShells(false);
        Host.frame();
        assertEquals(0, DrawsAccess.flagsOf(Host.frame.scene.models, Host.vehicleAt));
    }

    @Test
    void theDilateFillsUndrawnTexelsAroundTheBake() throws Exception {
        // Shells go back on here, since the first test may have left them off.
        DortaRex.vehicleShells(true);
        Hosted.settle();
        Texture body = (Texture) DrawsAccess.textures(Host.frame.scene.models)[Host.vehicleAt];
        ByteBuffer texels = Hosted.texels(body);
        int size = body.getWidthHW();
        // between the atlas cells of the bottom and the +x side, texels 166 to 174 of 256 are undrawn:
        // the three passes spread the side's colour into 174, and the middle takes the fill
        double side = 175.5 / 256, grown = 174.5 / 256, middle = 170.5 / 256;
        for (int c = 0; c < 3; c++) {
            assertEquals(Hosted.channel(texels, size, side, 0.25, c), Hosted.channel(texels, size, grown, 0.25, c));
        }
        // The grown texel takes the side's colour but keeps alpha zero.
        assertEquals(0, Hosted.channel(texels, size, grown, 0.25, 3));
        // The fill rounds to bytes: 0.886 * 255 gives 226 for red, and 0.933 * 255 gives 238 for
        // blue.
        assertEquals(Math.round(0.886 * 255), Hosted.channel(texels, size, middle, 0.25, 0));
        assertEquals(Math.round(0.933 * 255), Hosted.channel(texels, size, middle, 0.25, 2));
        assertEquals(0, Hosted.channel(texels, size, middle, 0.25, 3));
    }
}
