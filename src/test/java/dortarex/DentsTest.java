/*
 * Checks footprint dents in the snow, with full snow set once for the class. Printed decals must
 * push the g-buffer's surface depth away from the camera only where they lie. DentStamps.parse
 * turns sprite names into a stamp plus angle and fade values, links pairs each print with an
 * earlier one of the same foot, and draw adds a scuff between linked prints when scuff is on.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import host.Host;

class DentsTest {
    @BeforeAll
    static void host() {
        Hosted.up();
        // Maximum depth 0.3 and full snow depth, set once for every test in the class.
        DortaRex.snowMaxDepth(0.3);
        DortaRex.snowDepth(1);
        DentStamps.load();
    }

    /** The g-buffer's depth where the point at the snow's height over (x, y) lands on screen. */
    private static float depth(double x, double y) {
        // The published snow depth divided by the storey height gives the snow's top as a z in
        // storeys, the unit Hosted.pixel takes.
        double z = SnowVolume.published.depth / SnowVolume.STOREY;
        return Hosted.pixel(x, y, z, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT).getFloat(0);
    }

    @Test
    void aWalkingTrailPressesItsPrintsIntoTheSnow() {
        Host.frame();
        // the small print sprites' middles lie 1/16 of a square back from their anchors
        float untouched = depth(100.4375, 101.1375);
        float beside = depth(102.5, 101.1375);
        DortaRex.decalsBegin();
        DortaRex.decal(100.5, 101.2, 0, 0, "print_1_4_shoe_4");
        DortaRex.decal(100.8, 101.8, 0, 0, "print_0_4_shoe_4");
        DortaRex.decal(100.5, 102.4, 0, 0, "print_1_4_shoe_4");
        DortaRex.decalsEnd();
        Host.frame();
        // Larger depth values lie further away, so the point inside the first print reads larger
        // once the trail is published.
        assertTrue(depth(100.4375, 101.1375) > untouched, "the surface lies further from the camera in a print");
        // Exact equality: away from the prints the surface is unchanged.
        assertEquals(beside, depth(102.5, 101.1375), "and where there is none, as it was");
    }

    @Test
    void parseKnowsEachKindAndRefusesUnknownOrMalformedNames() {
        float[] out = new float[3];
        // A shoe print of foot 1 with direction 4 and fade 4 gives an angle of pi / 2 and a level
        // of 1; out holds the angle's cosine and sine, then the fade level.
        assertEquals(DentStamps.stamps.indexOf(stamp("print_1_shoe")), DentStamps.parse("a/b/print_1_4_shoe_4.png", out));
        assertArrayEquals(new float[] {(float) Math.cos(Math.PI / 2), 1, 1}, out, 1e-6F);
        // Direction 2 gives pi / 4 and fade 2 gives 0.5, so prints turn in steps of pi / 8 and the
        // fade counts quarters.
        assertEquals(DentStamps.stamps.indexOf(stamp("bare_0_foot")), DentStamps.parse("bare_0_2_foot_2", out));
        assertArrayEquals(new float[] {(float) Math.cos(Math.PI / 4), (float) Math.sin(Math.PI / 4), 0.5F}, out, 1e-6F);
        assertEquals(DentStamps.stamps.indexOf(stamp("aprint_deer_0_hoof")), DentStamps.parse("aprint_deer_0_3_hoof_4", out));
        assertEquals(DentStamps.stamps.indexOf(stamp("track_0_tyre")), DentStamps.parse("track_0_8_tyre_4", out));
        assertEquals((float) Math.cos(Math.PI / 4), out[0], 1e-6F, "tracks turn in steps of pi / 32");
        // Fade 6 would give 1.5, so it is held at 1.
        assertEquals(DentStamps.stamps.indexOf(stamp("drag_body")), DentStamps.parse("drag_16_body_6", out));
        assertEquals(1F, out[2], "the fade level is at most 1");
        for (String name : new String[] {"blood_splat", "print_2_4_shoe_4", "print_0_x_shoe_4", "print_0", "scuff_0"}) {
            // Unknown kinds, foot 2, a non-number and names that are too short each give -1.
            assertEquals(-1, DentStamps.parse(name, out), name);
        }
    }

    private static DentStamps.Stamp stamp(String key) {
        return DentStamps.stamps.stream().filter(s -> s.key.equals(key)).findFirst().get();
    }

    /** Prints of feet 1, 1, 0, 1, 1, 0 at these points, facing these ways. */
    private static final float[] TRAIL = {
        0, 0, 0, 1, 1,
        0, 1.2F, 0, 1, 1,
        0.3F, 0.6F, 0, 1, 1,
        0, 4, 0, 1, 1,
        1, 1.3F, 0, -1, 1,
        0.3F, 0.7F, 0, 1, 1,
    };

    private static int[] trailStamps() {
        int right = DentStamps.stamps.indexOf(stamp("print_1_shoe"));
        int left = DentStamps.stamps.indexOf(stamp("print_0_shoe"));
        return new int[] {right, right, left, right, right, left};
    }

    @Test
    void linksPairPrintsOfOneFootWithinReachFacingTheSameWay() {
        // 1 steps from 0; 3 is too far from 1, 4 faces back, 5 is too near 2 and 2 has none behind
        assertArrayEquals(new int[] {-1, 0, -1, -1, -1, -1}, DentStamps.links(TRAIL, trailStamps(), 6));
    }

    @Test
    void linkedPrintsGetAScuffBetweenThemWhenTheSnowAllowsIt() {
        // A 64 x 64 half-float target of the test's own, so the draw can be read back without the
        // g-buffer.
        int size = 64;
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, size, size, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL11.glViewport(0, 0, size, size);
        // Links over the first two prints only, so print 1 links back to print 0.
        int[] links = DentStamps.links(TRAIL, trailStamps(), 2);
        float[] middle = new float[4];
        DentStamps.printGeometry = 1;
        // The same two linked prints are drawn with scuffs off and then on; only the texel between
        // them should differ.
        for (float scuff : new float[] {0, 1}) {
            GL11.glClearColor(0, 0, 0, 0);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            DentStamps.scuff = scuff;
            // the window is 2 squares from (-1, -1); the scuff runs from the first print's toe at
            // texel row 36 to the second's heel at 68, the prints' ovals reach 3 rows from their middles
            DentStamps.draw(TRAIL, trailStamps(), 2, links, -1, -1, 2);
            // At 32 texels per square from -1, column 32 is x = 0, and row 51 lies about halfway
            // between rows 36 and 68, beyond the reach of either print's oval, so only a scuff can
            // dent it.
            GL11.glReadPixels(32, 51, 1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, middle);
            assertEquals(scuff > 0, middle[0] > 0, "a dent halfway between the prints with scuffs " + scuff);
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }
}
