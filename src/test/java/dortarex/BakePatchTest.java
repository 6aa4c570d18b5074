/*
 * Checks the two shader rewriters against the shader sources in media/shaders, read relative to
 * the working directory. Each patched source must gain or lose the given lines, and ItemBake.patch
 * and VehicleBake.patch must throw IllegalStateException when a line they rewrite has been removed
 * first.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BakePatchTest {
    private static String art(String name) throws Exception {
        return Files.readString(Path.of("media/shaders", name + ".frag"));
    }

    @Test
    void theItemPatchRewritesTheArtShaderAndRefusesOneLackingALine() throws Exception {
        String art = art("isnow_item");
        String patched = ItemBake.patch(art);
        assertTrue(patched.contains("uniform vec3 UP_VIEW;"));
        assertFalse(patched.contains("discard"));
        assertThrows(IllegalStateException.class,
                () -> ItemBake.patch(art.replace("if (texSample.w < 0.01) discard;", "")));
    }

    @Test
    void theVehiclePatchRewritesBothArtShadersAndRefusesOneLackingALine() throws Exception {
        for (String name : new String[] {"isnow_vs_s4", "isnow_vsw_s4"}) {
            String patched = VehicleBake.patch(art(name));
            assertTrue(patched.contains("#define ICE_GAIN 1.7"));
            assertTrue(patched.contains("gl_FragColor = vec4(max(col, vec3(1.0 / 255.0)), cover);"));
            assertFalse(patched.contains("snowLight * snowTint"));
        }
        // Refusal is tested on the body shader only, with its final colour line removed.
        assertThrows(IllegalStateException.class,
                () -> VehicleBake.patch(art("isnow_vs_s4").replace("gl_FragColor = vec4(col, cover * Alpha);", "")));
    }
}
