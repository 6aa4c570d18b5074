/*
 * Drives DortaRex's camera calls after Hosted.up has run once, and checks the Viewpoint state each
 * call leaves: third person on and off, the look angles, projecting the player to the screen, the
 * free camera and the debug view.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import viewpoint.core.View;
import viewpoint.input.FreeCam;
import viewpoint.input.Look;
import viewpoint.render.WorldRenderer;

class CameraTest {
    @BeforeAll
    static void host() {
        Hosted.up();
    }

    @Test
    void thirdPersonAndLookSetViewpointsCamera() {
        assertTrue(DortaRex.present(), "0.1.6 is a known version");
        DortaRex.thirdPerson(true);
        // A second call with the same value leaves the flag on.
        DortaRex.thirdPerson(true);
        assertTrue(View.thirdPerson);
        DortaRex.thirdPerson(false);
        assertFalse(View.thirdPerson);
        DortaRex.look(1.5, -0.25);
        assertEquals(1.5F, Look.yaw);
        assertEquals(-0.25F, Look.pitch);
    }

    @Test
    void projectLandsThePlayerWhereTheCameraLooks() {
        // A frame runs first, so the camera's view-projection exists for project to use.
        Host.frame();
        assertTrue(DortaRex.project(Host.player.getX(), Host.player.getY(), Host.player.getZ()));
        // The camera looks straight at the player, so the player lands in the middle of the 640 x
        // 480 screen, within half a pixel.
        assertEquals(320, DortaRex.px(), 0.5);
        assertEquals(240, DortaRex.py(), 0.5);
        assertTrue(DortaRex.pdepth() > 0 && DortaRex.pscale() > 0);
    }

    @Test
    void freeCameraAndDebugView() {
        String line = DortaRex.camera(10, 20, 1, 10, 21, 1);
        // Moving from (10, 20, 1) towards (10, 21, 1), a step along +y, gives a yaw of 90 degrees
        // (pi / 2) and, with no change in height, a pitch of 0.
        assertTrue(line.startsWith("free camera at 10.00 20.00 1.00, yaw 90.0"), line);
        assertTrue(FreeCam.active);
        assertFalse(FreeCam.starting);
        assertEquals(10F, FreeCam.x);
        assertEquals((float) (Math.PI / 2), FreeCam.yaw, 1e-6);
        assertEquals(0F, FreeCam.pitch);
        assertEquals("free camera off", DortaRex.cameraOff());
        assertFalse(FreeCam.active);
        assertEquals("Viewpoint debug view 3", DortaRex.vpDebugView(3));
        assertEquals(3, WorldRenderer.debugView);
    }
}
