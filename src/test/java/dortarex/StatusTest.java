/*
 * Checks that a Viewpoint registered at a version the bridge does not know counts as neither
 * present nor active, even with its view on, until trust(true) is called. Once trusted, active
 * still follows View.enabled.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import viewpoint.core.View;
import zombie.gameStates.ChooseGameInfo;

class StatusTest {
    @Test
    void anUnknownViewpointIsLeftAloneUntilTrusted() {
        ChooseGameInfo.register("Viewpoint", "0.1.5");
        View.enabled = true;
        assertFalse(DortaRex.present());
        assertFalse(DortaRex.active());
        // The stats line shows all four states false.
        assertTrue(DortaRex.stats().contains("present=false active=false capturing=false drawing=false"));

        DortaRex.trust(true);
        assertTrue(DortaRex.present());
        assertTrue(DortaRex.active());
        // After trust the stats line names the registered version as trusted.
        assertTrue(DortaRex.stats().contains("viewpoint=0.1.5 (trusted)"));
        View.enabled = false;
        assertFalse(DortaRex.active());
    }
}
