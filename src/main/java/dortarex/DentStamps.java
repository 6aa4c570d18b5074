/*
 * Loads a pack of 64 x 64 RGB dent maps named in an index resource and draws placed stamps into a
 * dent buffer as rotated, textured quads. load runs once and fixes each stamp's scales by its
 * key's prefix. parse turns a placement's texture name into a stamp index, a rotation and a fade.
 * links pairs prints of the same foot through a coarse grid, and scuffs turns those pairs into
 * extra placements. Both draw and trench build a vertex buffer per call, call init on first use to
 * make programs and textures, and restore the blend equation and functions afterwards; these three
 * issue OpenGL calls, so they need a current context.
 */
package dortarex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * The dent stamps drawn into the snow's dent buffer: one 64 x 64 RGB map per
 * stamp, listed in dents/index.txt and drawn as rotated quads. Also lays the
 * trenches and scuffs between linked prints of the same foot.
 */
final class DentStamps {

    /** Side of a stamp map in pixels. */
    static final int SIZE = 64;

    /**
     * Floats per placed stamp: x, y, direction x, direction y and depth share.
     */
    static final int FLOATS = 5;

    /**
     * Divisor for the fade level at the end of a texture name: level 3 gives 0.75, and level 4 or
     * more is capped at 1 in parse.
     */
    static final float FADE_LEVELS = 4f;

    /**
     * How much of each kind's baked depth and bank the draw writes; the bank
     * gets BANK_BOOST times more.
     */
    static final float BANK_BOOST = 2.0f;
    /**
     * load picks one share per stamp by key prefix: a track_ stamp with max dent 0.2 and max bank
     * 0.1 gets dentScale 0.09 and bankScale 0.1 * 0.45 * 2 = 0.09.
     */
    static final float SHARE_TRACK = 0.45f;
    static final float SHARE_DRAG = 0.40f;
    /**
     * The fallback share, taken by every key not starting with track_, drag_ or aprint_, which
     * includes print_, bare_ and scuff_ keys.
     */
    static final float SHARE_PRINT = 0.60f;
    static final float SHARE_ANIMAL = 0.50f;

    /**
     * The geometry uniform for print and animal stamps; track and drag stamps
     * always use 1.
     */
    static volatile float printGeometry;

    /** Depth share of the scuffs laid between linked prints; 0 turns them off. */
    static volatile float scuff;

    /** Distances from a print's centre to its heel and to its toe. */
    static final float HEEL = 0.117f;
    static final float TOE = 0.130f;

    /** How far a scuff reaches over the later print's heel. */
    static final float SCUFF_OVERLAP = 0.04f;

    /** Longest link that still gets a scuff. */
    static final float SCUFF_REACH = 1.35f;

    /**
     * Farthest and nearest a linked print of the same foot may lie;
     * LINK_REACH is also the side of a link grid cell.
     */
    static final float LINK_REACH = 2.1f;
    /**
     * Links shorter than this are rejected, so two overlapping prints of one foot never pair.
     */
    static final float LINK_NEAR = 0.30f;

    /** One stamp of the pack. */
    static final class Stamp {
        /**
         * Index name of the stamp; it also names the resource file, and its prefix sets the depth
         * share, the geometry flag and whether it counts as a print.
         */
        String key;
        /**
         * Half the quad's side, taken from the index's second column and used as the half-width of
         * every quad of this stamp.
         */
        float half;
        /**
         * Uniform values fixed in load from the index's maximum dent and bank times the kind's
         * share.
         */
        float dentScale;
        float bankScale;
        /**
         * True for track_ and drag_ keys, which makes draw pass 1 to uGeometry instead of
         * printGeometry.
         */
        boolean geometry;

        /**
         * Raw RGB bytes, checked in load to be exactly 64 * 64 * 3 = 12288 long.
         */
        byte[] data;
        /**
         * OpenGL texture name, assigned in init; it stays 0 until then.
         */
        int texture;
    }

    /** The loaded stamps, in index order. */
    static final ArrayList<Stamp> stamps = new ArrayList<>();
    /**
     * Key to index in stamps; a repeated key in the index leaves both entries in stamps, but only
     * the later one is reachable by name.
     */
    private static final HashMap<String, Integer> byKey = new HashMap<>();
    /**
     * Set before any parsing, so a load that fails is never retried and later calls return at
     * once.
     */
    private static boolean loaded;
    /**
     * Set when load fails; draw and trench then return without drawing, and parse returns -1
     * because stamps is cleared.
     */
    static boolean broken;

    /**
     * Set only at the end of init, so an init that throws partway is attempted again on the next
     * draw.
     */
    private static boolean ready;
    private static int program;
    private static int vao;
    private static int vbo;
    private static int uDentScale;
    private static int uBankScale;
    private static int uWindow;
    private static int uGeometry;
    /** The trench pass: one quad per print, reaching to its link. */
    private static int trenchProgram;
    private static int trenchVao;
    private static int trenchVbo;
    private static int uTrenchWindow;
    private static int uTrenchRadius;
    /**
     * Floats per trench vertex, read in init as three pairs: buffer position, corner offset along
     * and across, and gap with tail depth.
     */
    static final int TRENCH_FLOATS = 6;
    /**
     * Half the trench width, and how far the quad reaches past the print and its link.
     */
    static final float TRENCH_RADIUS = 0.15f;

    /** Shortest scuff worth drawing. */
    static final float SCUFF_SHORTEST = (2.0f / 3.0f) * 0.12f;

    /** Blend state saved around each draw and restored after it. */
    private static final class BlendState {
        /**
         * Filled from glGetInteger before a draw and handed back to glBlendEquationSeparate and
         * glBlendFuncSeparate in its finally block.
         */
        int equationRgb, equationAlpha, srcRgb, dstRgb, srcA, dstA;
    }

    /**
     * Each index line is whitespace-separated, and columns 0, 1, 3 and 4 are read as key, half,
     * max dent and max bank. A short line, a bad number or a wrongly sized map throws a
     * RuntimeException, which marks the whole pack broken rather than skipping one stamp.
     */
    static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            // Lines are split on newline alone; the trim below also strips a trailing carriage
            // return.
            String[] lines = GlTools.resource("dents/index.txt").split("\n");
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                String[] parts = trimmed.split("\\s+");
                Stamp stamp = new Stamp();
                stamp.key = parts[0];
                stamp.half = Float.parseFloat(parts[1]);
                float maxDent = Float.parseFloat(parts[3]);
                float maxBank = Float.parseFloat(parts[4]);
                // For example, aprint_ keys get 0.5 and scuff_ keys fall through to the print
                // share of 0.6.
                float shareD = stamp.key.startsWith("track_") ? SHARE_TRACK
                        : stamp.key.startsWith("drag_") ? SHARE_DRAG
                        : stamp.key.startsWith("aprint_") ? SHARE_ANIMAL
                        : SHARE_PRINT;
                stamp.dentScale = maxDent * shareD;
                stamp.bankScale = maxBank * shareD * BANK_BOOST;
                // Track and drag stamps take the geometry term in full.
                stamp.geometry = stamp.key.startsWith("track_")
                        || stamp.key.startsWith("drag_");
                stamp.data = bytes("dents/" + stamp.key + ".rgb");
                if (stamp.data.length != SIZE * SIZE * 3) {
                    throw new IllegalStateException(stamp.key
                            + ": " + stamp.data.length + " bytes");
                }
                // The index is taken before add, so it equals the new stamp's position in stamps.
                byKey.put(stamp.key, stamps.size());
                stamps.add(stamp);
            }
            // The scuff stamps, scuff_0 upward until one is missing.
            ArrayList<Integer> scuffs = new ArrayList<>();
            // Counting stops at the first gap: with scuff_0, scuff_1 and scuff_3 present, only the
            // first two are used.
            for (int i = 0; byKey.containsKey("scuff_" + i); i++) {
                scuffs.add(byKey.get("scuff_" + i));
            }
            // Assigned only after every stamp loads, so after a failure scuffStamps keeps its
            // empty starting array and draw adds no scuffs.
            scuffStamps = scuffs.stream().mapToInt(Integer::intValue).toArray();
        } catch (RuntimeException e) {
            broken = true;
            stamps.clear();
            byKey.clear();
            Log.error("dent stamps not loaded: prints stay flat on the snow", e);
        }
    }

    /**
     * Resources are resolved under /dortarex/. A missing resource or a read error surfaces as
     * IllegalStateException, which load's catch turns into the broken state.
     */
    private static byte[] bytes(String path) {
        try (InputStream in =
                DentStamps.class.getResourceAsStream("/dortarex/" + path)) {
            if (in == null) {
                throw new IllegalStateException("missing from the jar: " + path);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    /**
     * The stamp a placement's texture name points at. Writes the cos and sin
     * of the rotation it names and its fade level as a fraction (at most 1)
     * into out. Returns the stamp index, or -1 for a name this pack does not
     * know.
     */
    static int parse(String name, float[] out) {
        // Cheap after the first call, since load returns at once once it has run; out needs room
        // for three floats.
        load();
        if (stamps.isEmpty()) {
            return -1;
        }
        String file = name.substring(name.lastIndexOf('/') + 1);
        if (file.endsWith(".png")) {
            file = file.substring(0, file.length() - 4);
        }
        // For example, "x/print_1_5_a_3.png" becomes the fields print, 1, 5, a, 3: key print_1_a,
        // rotation digit 5, angle 5π/8, fade 3/4.
        String[] f = file.split("_");
        try {
            // The last field is always the fade level; a non-numeric one, or too few fields for a
            // case, throws and is caught below as -1.
            int level = Integer.parseInt(f[f.length - 1]);
            String key;
            int digit;
            double rotation;
            switch (f[0]) {
                case "print":
                case "bare":
                    key = f[0] + "_" + f[1] + "_" + f[3];
                    digit = Integer.parseInt(f[2]);
                    // Print and animal stamps turn in steps of π/8 (16 headings); tracks and drags
                    // below use π/32 (64 headings).
                    rotation = Math.PI / 8;
                    break;
                case "aprint":
                    key = "aprint_" + f[1] + "_" + f[2] + "_" + f[4];
                    digit = Integer.parseInt(f[3]);
                    rotation = Math.PI / 8;
                    break;
                case "track":
                    key = "track_" + f[1] + "_" + f[3];
                    digit = Integer.parseInt(f[2]);
                    rotation = Math.PI / 32;
                    break;
                case "drag":
                    // Drag names put the rotation digit before the key part.
                    key = "drag_" + f[2];
                    digit = Integer.parseInt(f[1]);
                    rotation = Math.PI / 32;
                    break;
                default:
                    return -1;
            }
            Integer id = byKey.get(key);
            if (id == null) {
                return -1;
            }
            double angle = digit * rotation;
            out[0] = (float) Math.cos(angle);
            out[1] = (float) Math.sin(angle);
            out[2] = Math.min(1f, level / FADE_LEVELS);
            return id;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The scuff stamps' indices, scuff_0 first. */
    private static int[] scuffStamps = new int[0];

    /**
     * Arrays sized to the placement count, since each print yields at most one scuff; only the
     * first count entries are filled.
     */
    private static final class Scuffs {
        float[] dents;
        int[] stampOf;
        float[] along;
        int count;
    }

    /** The foot digit of a print stamp, or -1 - only print_ and bare_ stamps have one. */
    private static int footOf(Stamp s) {
        if (!s.key.startsWith("print_") && !s.key.startsWith("bare_")) {
            return -1;
        }
        return s.key.charAt(s.key.indexOf('_') + 1) - '0';
    }

    /**
     * For each print, the nearest print of the same foot that lies behind it
     * between LINK_NEAR and LINK_REACH, or -1; one entry per stamp, in the
     * caller's order.
     */
    static int[] links(float[] dents, int[] stampOf, int count) {
        // Only prints go into the grid, keyed by cell, with cells LINK_REACH wide.
        int[] out = new int[count];
        Arrays.fill(out, -1);
        float reach = LINK_REACH;
        int[] foot = new int[count];
        HashMap<Long, ArrayList<Integer>> grid = new HashMap<>();
        for (int i = 0; i < count; i++) {
            foot[i] = footOf(stamps.get(stampOf[i]));
            if (foot[i] < 0) {
                continue;
            }
            grid.computeIfAbsent(cell(dents[i * FLOATS], dents[i * FLOATS + 1]),
                    c -> new ArrayList<>()).add(i);
        }
        for (int i = 0; i < count; i++) {
            if (foot[i] < 0) {
                continue;
            }
            float x = dents[i * FLOATS], y = dents[i * FLOATS + 1];
            float dx = dents[i * FLOATS + 2], dy = dents[i * FLOATS + 3];
            float best = Float.MAX_VALUE;
            // Because the cell side equals the reach, any print within reach lies in one of the 3
            // x 3 cells around this one.
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    ArrayList<Integer> cand = grid.get(
                            cell(x + ox * reach, y + oy * reach));
                    if (cand == null) {
                        continue;
                    }
                    for (int j : cand) {
                        if (j == i || foot[j] != foot[i]) {
                            continue;
                        }
                        // e points from candidate j to print i, so the gap is their distance.
                        float ex = x - dents[j * FLOATS], ey = y - dents[j * FLOATS + 1];
                        float gap = (float) Math.sqrt(ex * ex + ey * ey);
                        // Keeps the nearest candidate; on an exact tie the first one found stays.
                        // Links are not exclusive: several prints may link to the same j.
                        if (gap < LINK_NEAR || gap > reach || gap >= best) {
                            continue;
                        }
                        // Both prints must face away from the other, within 60 degrees.
                        if (ex * dx + ey * dy < 0.5f * gap
                                || ex * dents[j * FLOATS + 2] + ey * dents[j * FLOATS + 3]
                                < 0.5f * gap) {
                            continue;
                        }
                        best = gap;
                        out[i] = j;
                    }
                }
            }
        }
        return out;
    }

    /**
     * One scuff for each linked print, from its link's toe to just over its
     * own heel.
     */
    private static Scuffs scuffs(float[] dents, int[] stampOf, int count,
            int[] links, float share) {
        Scuffs s = new Scuffs();
        s.dents = new float[count * FLOATS];
        s.stampOf = new int[count];
        s.along = new float[count];
        for (int i = 0; i < count; i++) {
            int j = links[i];
            if (j < 0) {
                continue;
            }
            float x = dents[i * FLOATS], y = dents[i * FLOATS + 1];
            float dx = dents[i * FLOATS + 2], dy = dents[i * FLOATS + 3];
            // Compares squared distances against SCUFF_REACH² so no root is needed for rejected
            // links.
            if ((x - dents[j * FLOATS]) * (x - dents[j * FLOATS])
                    + (y - dents[j * FLOATS + 1]) * (y - dents[j * FLOATS + 1])
                    > SCUFF_REACH * SCUFF_REACH) {
                continue;
            }
            // Example with j at (0, 0), i at (1, 0), both facing (1, 0): toe (0.13, 0), heel at 1
            // − 0.077 = (0.923, 0), length 0.793, centre (0.5265, 0), half-length 0.3965.
            float toeX = dents[j * FLOATS] + dents[j * FLOATS + 2] * TOE;
            float toeY = dents[j * FLOATS + 1] + dents[j * FLOATS + 3] * TOE;
            float heelX = x - dx * (HEEL - SCUFF_OVERLAP);
            float heelY = y - dy * (HEEL - SCUFF_OVERLAP);
            float mx = heelX - toeX, my = heelY - toeY;
            float len = (float) Math.sqrt(mx * mx + my * my);
            if (len < SCUFF_SHORTEST) {
                continue;
            }
            int d = s.count++;
            s.dents[d * FLOATS] = (toeX + heelX) / 2f;
            s.dents[d * FLOATS + 1] = (toeY + heelY) / 2f;
            s.dents[d * FLOATS + 2] = mx / len;
            s.dents[d * FLOATS + 3] = my / len;
            // The scuff is as deep as the shallower of the two prints, times the scuff share.
            s.dents[d * FLOATS + 4] = Math.min(dents[i * FLOATS + 4], dents[j * FLOATS + 4]) * share;
            // Picked from the position, so a scuff keeps its stamp between frames.
            s.stampOf[d] = scuffStamps[Math.floorMod(((int) Math.floor(x * 7) * 31
                    + (int) Math.floor(y * 7)), scuffStamps.length)];
            // Half the length: the quad's half-extent along the scuff.
            s.along[d] = len / 2f;
        }
        return s;
    }

    /**
     * Cell x goes in the high 32 bits and cell y in the low 32; the mask stops a negative y from
     * sign-extending over the x half.
     */
    private static long cell(float x, float y) {
        return ((long) Math.floor(x / LINK_REACH) << 32)
                ^ ((long) Math.floor(y / LINK_REACH) & 0xffffffffL);
    }

    /**
     * Draws a rounded quad from each print to its link, or around the print
     * alone, into the buffer with MAX blending.
     */
    static void trench(float[] dents, int[] stampOf, int count,
            int[] links, double originX, double originY, int window) {
        // Placements whose stamp is not a print are skipped; when none are left, nothing is drawn
        // and the GL state is not touched.
        if (broken || count == 0) {
            return;
        }
        if (!ready) {
            init();
        }
        // Sized for every placement, but only prints are written, and quadsOut counts how many.
        FloatBuffer quads = BufferUtils.createFloatBuffer(count * 6 * TRENCH_FLOATS);
        final int VERTS = 6;
        int quadsOut = 0;
        float radius = TRENCH_RADIUS;
        for (int i = 0; i < count; i++) {
            if (footOf(stamps.get(stampOf[i])) < 0) {
                continue;
            }
            // The origin is subtracted in double before the cast, keeping precision for large
            // world coordinates.
            float x = (float) (dents[i * FLOATS] - originX);
            float y = (float) (dents[i * FLOATS + 1] - originY);
            float tail = dents[i * FLOATS + 4];
            // The quad is anchored at the link, or at the print itself when there is none, which
            // gives gap 0.
            float ax = x, ay = y;
            int j = links[i];
            if (j >= 0) {
                ax = (float) (dents[j * FLOATS] - originX);
                ay = (float) (dents[j * FLOATS + 1] - originY);
                tail = Math.min(tail, dents[j * FLOATS + 4]);
            }
            float gap = (float) Math.hypot(x - ax, y - ay);
            // A zero gap has no direction, so (1, 0) is used and an unlinked print gets a square 2
            // * radius wide.
            float ux = gap > 1e-4f ? (x - ax) / gap : 1f;
            float uy = gap > 1e-4f ? (y - ay) / gap : 0f;
            // Corners in the anchor's frame: along runs from -radius to gap + radius and across
            // spans ±radius, as two triangles. Gap 1 and radius 0.15 give a 1.3 by 0.3 rectangle.
            float[][] corners = {{-radius, -radius}, {gap + radius, -radius},
                    {gap + radius, radius}, {-radius, -radius},
                    {gap + radius, radius}, {-radius, radius}};
            for (float[] c : corners) {
                // Rotates each corner by the unit direction and adds the anchor.
                quads.put(ax + c[0] * ux - c[1] * uy).put(ay + c[0] * uy + c[1] * ux);
                // Corner offsets and gap go to the shader alongside uRadius, with tail taken as
                // the shallower of the two prints' depths.
                quads.put(c[0]).put(c[1]).put(gap).put(tail);
            }
            quadsOut++;
        }
        if (quadsOut == 0) {
            return;
        }
        quads.flip();
        BlendState s = saved;
        s.equationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        s.equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        s.srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        s.dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        s.srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        s.dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        try {
            GL11.glEnable(GL11.GL_BLEND);
            // MAX keeps the deepest trench where quads overlap instead of summing them.
            GL14.glBlendEquation(GL14.GL_MAX);
            GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
            GL20.glUseProgram(trenchProgram);
            GL20.glUniform1f(uTrenchWindow, window);
            GL20.glUniform1f(uTrenchRadius, radius);
            GL30.glBindVertexArray(trenchVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, trenchVbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, quads, GL15.GL_STREAM_DRAW);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, quadsOut * VERTS);
        } finally {
            GL30.glBindVertexArray(0);
            GL20.glBlendEquationSeparate(s.equationRgb, s.equationAlpha);
            GL14.glBlendFuncSeparate(s.srcRgb, s.dstRgb, s.srcA, s.dstA);
        }
    }

    /**
     * Draws the placed stamps, plus scuffs between linked prints, into the
     * buffer with additive blending.
     */
    static void draw(float[] dents, int[] stampOf, int count, int[] links,
            double originX, double originY, int window) {
        if (broken || count == 0) {
            return;
        }
        if (!ready) {
            init();
        }
        // spread stays null unless scuffs are added. Scuffs are appended after the caller's
        // placements, so indices below the original count keep their meaning and links still fits
        // them.
        float[] spread = null;
        float share = scuff;
        if (share > 0f && scuffStamps.length > 0) {
            Scuffs s = scuffs(dents, stampOf, count, links, share);
            if (s.count > 0) {
                // Copies are made, so the caller's arrays are not changed.
                dents = Arrays.copyOf(dents, (count + s.count) * FLOATS);
                System.arraycopy(s.dents, 0, dents, count * FLOATS, s.count * FLOATS);
                stampOf = Arrays.copyOf(stampOf, count + s.count);
                System.arraycopy(s.stampOf, 0, stampOf, count, s.count);
                spread = new float[count + s.count];
                System.arraycopy(s.along, 0, spread, count, s.count);
                count += s.count;
            }
        }
        // Sort the placements by stamp so each stamp is one draw call.
        int[] offset = new int[stamps.size() + 1];
        for (int i = 0; i < count; i++) {
            offset[stampOf[i] + 1]++;
        }
        for (int s = 0; s < stamps.size(); s++) {
            offset[s + 1] += offset[s];
        }
        int[] cursor = offset.clone();
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[cursor[stampOf[i]]++] = i;
        }
        // Six vertices per placement, each x, y, u, v and tail, which happens to be FLOATS floats.
        FloatBuffer quads = BufferUtils.createFloatBuffer(count * 6 * FLOATS);
        final float[][] UNIT = {{-1, -1}, {1, -1}, {1, 1}, {-1, -1}, {1, 1}, {-1, 1}};
        for (int p = 0; p < count; p++) {
            int i = order[p];
            Stamp stamp = stamps.get(stampOf[i]);
            // Only the appended scuffs have a positive spread; the caller's placements read 0 from
            // the fresh array and use the stamp's half.
            float half = spread != null && spread[i] > 0f ? spread[i] : stamp.half;
            float x = (float) (dents[i * FLOATS] - originX);
            float y = (float) (dents[i * FLOATS + 1] - originY);
            float dx = dents[i * FLOATS + 2], dy = dents[i * FLOATS + 3];
            float tail = dents[i * FLOATS + 4];
            for (float[] c : UNIT) {
                // Scuffs stretch along their direction; the width stays the stamp's.
                float u = c[0] * half, v = c[1] * stamp.half;
                quads.put(x + u * dx - v * dy).put(y + u * dy + v * dx);
                // Maps corners from -1..1 to texture coordinates 0..1, so the map's u axis runs
                // along the direction.
                quads.put((c[0] + 1f) / 2f).put((c[1] + 1f) / 2f).put(tail);
            }
        }
        quads.flip();

        BlendState s = saved;
        s.equationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        s.equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        s.srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        s.dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        s.srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        s.dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        try {
            GL11.glEnable(GL11.GL_BLEND);
            // Additive blending sums the depths where stamps overlap.
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
            GL20.glUseProgram(program);
            GL20.glUniform1f(uWindow, window);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, quads, GL15.GL_STREAM_DRAW);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // Unbinds any sampler on unit 0 so the texture's own filter and wrap settings apply.
            GL33.glBindSampler(0, 0);
            // Each stamp with placements is one draw over its sorted range, starting at vertex
            // offset[st] * 6.
            for (int st = 0; st < stamps.size(); st++) {
                int n = offset[st + 1] - offset[st];
                if (n == 0) {
                    continue;
                }
                Stamp stamp = stamps.get(st);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, stamp.texture);
                GL20.glUniform1f(uDentScale, stamp.dentScale);
                GL20.glUniform1f(uBankScale, stamp.bankScale);
                // Track and drag stamps get 1; all others get the current printGeometry.
                GL20.glUniform1f(uGeometry, stamp.geometry ? 1f : printGeometry);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, offset[st] * 6, n * 6);
            }
        } finally {
            GL30.glBindVertexArray(0);
            GL20.glBlendEquationSeparate(s.equationRgb, s.equationAlpha);
            GL14.glBlendFuncSeparate(s.srcRgb, s.dstRgb, s.srcA, s.dstA);
        }
    }

    private static final BlendState saved = new BlendState();

    /*
     * Builds both programs and their vertex layouts, and uploads every stamp
     * as a mipmapped texture.
     */
    private static void init() {
        // The uStamp sampler is set to unit 0, the unit draw activates before binding each
        // texture.
        program = GlTools.program("dents", "dent.vert", "dent.frag");
        GL20.glUseProgram(program);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "uStamp"), 0);
        uDentScale = GL20.glGetUniformLocation(program, "uDentScale");
        uBankScale = GL20.glGetUniformLocation(program, "uBankScale");
        uWindow = GL20.glGetUniformLocation(program, "uWindow");
        uGeometry = GL20.glGetUniformLocation(program, "uGeometry");

        trenchProgram = GlTools.program("trench", "trench.vert", "trench.frag");
        uTrenchWindow = GL20.glGetUniformLocation(trenchProgram, "uWindow");
        uTrenchRadius = GL20.glGetUniformLocation(trenchProgram, "uRadius");
        trenchVao = GL30.glGenVertexArrays();
        trenchVbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(trenchVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, trenchVbo);
        // Trench layout, stride 24 bytes: position at 0, corner at 8, gap and tail at 16.
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, TRENCH_FLOATS * 4, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, TRENCH_FLOATS * 4, 2L * 4);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, TRENCH_FLOATS * 4, 4L * 4);
        GL20.glEnableVertexAttribArray(2);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(program);

        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // Stamp layout, stride 20 bytes: position at 0, texture coordinates at 8, tail at 16.
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, FLOATS * 4, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, FLOATS * 4, 2L * 4);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 1, GL11.GL_FLOAT, false, FLOATS * 4, 4L * 4);
        GL20.glEnableVertexAttribArray(2);
        GL30.glBindVertexArray(0);

        // The caller's unpack alignment is saved here and restored after all uploads.
        int align = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        for (Stamp stamp : stamps) {
            stamp.texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, stamp.texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            ByteBuffer pixels = BufferUtils.createByteBuffer(stamp.data.length);
            pixels.put(stamp.data).flip();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB8, SIZE, SIZE,
                    0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixels);
            // The min filter samples mipmaps, so without these levels the textures would be
            // incomplete.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        }
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, align);
        // Set last, after every stamp has its texture.
        ready = true;
    }

    private DentStamps() {}
}
