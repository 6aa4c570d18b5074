/*
 * Checks that main prints one line naming the bridge's version, by pointing System.out at an
 * in-memory stream while main runs.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LoadTest {
    @Test
    void mainPrintsTheLoadedLineWithTheApiVersion() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[0]);
        } finally {
            // The console comes back even if main throws, so later output is not lost.
            System.setOut(console);
        }
        assertEquals("[ImmersiveSnow] Viewpoint bridge " + DortaRex.version() + " loaded", out.toString().trim());
    }
}
