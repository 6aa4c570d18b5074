/*
 * Checks that a shell dump asked for with a directory and a count is done on the frame that
 * follows. After the scene settles, that frame writes an image and a source image for each ready
 * bake and an index line for each. It also reports the count and the directory's absolute path.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;

class DumpTest {
    @BeforeAll
    static void host() {
        Hosted.up();
    }

    @Test
    void aDumpWritesEachReadyBakeAndItsResultLine(@TempDir Path dir) throws Exception {
        // Settling first lets every bake finish, so the dump finds both of them ready.
        Hosted.settle();
        File shells = dir.resolve("shells").toFile();
        DortaRex.dumpShells(shells.getPath(), 8);
        // The files and the result line are checked only after this frame.
        Host.frame();
        assertEquals("dumped 2 into " + shells.getAbsolutePath(), DortaRex.dumpResult());
        for (String name : new String[] {"0.png", "0_src.png", "1.png", "1_src.png"}) {
            assertTrue(new File(shells, name).isFile(), name);
        }
        assertEquals(2, Files.readAllLines(new File(shells, "index.txt").toPath()).size());
    }
}
