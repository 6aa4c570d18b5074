package dortarex;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

import viewpoint.render.FarRelief;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.objects.IsoWorldInventoryObject;

/**
 * Snow with a depth in the 3D view: a window of W squares around the player is read off the
 * world, baked into a height field and drawn as a mesh, with faces where the snow meets ground
 * that carries none.
 */
final class SnowVolume
{
  // all in game units: a storey, and a metre
  static final float STOREY = 2.4494896f;
  static final float METRE = 0.81649655f;

  static final int W = 112;         // game squares a side
  static final int BED_RES = 4;     // bed texels a game square
  static final int FINE_QUADS = 8;  // quads a square in the fine part of the mesh
  static final int FINE = 32;       // squares a side of the fine part, around the centre
  static final int MID_QUADS = 4;   // quads a square in the middle part
  static final int MID = 64;        // squares a side of the middle part
  static final int QUADS = 2;       // quads a square beyond
  static final int PAINT_RES = 16;  // paint texels a game square
  static final int BAKE_RES = 8;    // height texels a game square
  static final int DENT_RES = 40;   // dent texels a game square
  static final int DENT_SPAN = 48;  // squares a side the dents cover, around the centre
  static final int SNAP = BED_RES;  // the window's origin snaps to this many squares
  static final float DEFAULT_DEPTH = 0.1714643f;

  // depths in metres over which the snow turns from shallow to deep
  static final float DEEP_FROM = 0.15f;
  static final float DEEP_TO = 0.40f;

  // the share of the depth a print sinks, shallow and deep, and the press when deep
  static final float SINK = 0.35f;
  static final float SINK_DEEP = 0.70f;
  static final float PRESS_DEEP = 1.80f;

  static final int TRENCH_RES = 16;           // trench texels a game square

  static final float PRINT_MESH = 1.0f;

  // depths in metres over which dents go from scuffs to full prints
  static final float SCUFF_FROM = 0.05f;
  static final float SCUFF_FULL = 0.20f;
  static final float GAP = 0.04f;             // game squares between the snow and a facing it meets

  // squares from a built square over which the snow banks up, and the bank at each distance
  static final int BANK_REACH = 3;
  static final float[] BANK_AT = {1.0f, 0.50f, 0.18f, 0.04f};

  static final float BERM = 0.35f;            // bank on snow next to a cleared square
  static final float WIND = (float) Math.toRadians(30);

  // the interior scan: how often, and how many rows a slice of it reads
  static final long SCAN_NS = 500_000_000L;
  static final int SCAN_ROWS = 14;

  // a body presses a capsule of this half length and radius into the bed
  static final float BODY_HALF = 0.65f;
  static final float BODY_RADIUS = 0.34f;
  static final float ITEM_RADIUS = 0.20f;     // an item is a point of this radius

  // chunks are rebuilt when the lift moves by this step
  static final float LIFT_STEP = 0.015f;

  static final int FACE_FLOATS = 5;           // x,y, outward nx,ny, corner t

  static volatile boolean enabled = true;
  private static volatile float maxDepth = DEFAULT_DEPTH;

  static final class Volume
  {
    int x0;                // world square at index (0,0)
    int y0;
    float depth;           // snow depth, in game units
    float deep;            // 0 for shallow snow, 1 for deep
    float sink;            // share of the depth a print sinks
    byte[] snow;           // per square: 1 under snow
    byte[] face;           // per square: 1 where the snow stops at a face - built, water or cleared
    byte[] squares;        // per square RGBA: snow, face, bank - what the shader reads
    byte[] bed;            // prints of bodies and items, BED_RES texels a square
    float[] faces;         // FACE_FLOATS a vertex, six vertices a face
    int faceCount;
    int stamp;
  }

  private static final HashSet<Long> cleared = new HashSet<>();   // published squares
  private static HashSet<Long> clearing;                          // the next, while it lays
  private static long lastScan;
  private static Scan scanning;                                   // the scan under way, if any

  static volatile Volume published;
  /**
   * MIN_VALUE forces a chunk rebuild on the first publish after nothing was published.
   */
  private static int publishedStep = Integer.MIN_VALUE;
  static volatile boolean rebuildChunks;
  static int bodies;
  static int items;
  static int faceCount;
  static long scanNanos;               // what the last finished scan cost
  static long sliceNanos;              // the longest slice of the current scan
  static int changes;

  // GL
  private static boolean ready;
  private static boolean broken;
  private static int program;
  private static int bakeProgram;
  private static int bakeVao;
  private static int skirtProgram;
  private static int skirtVao;
  private static int skirtVbo;
  private static int skirtVertices;
  private static int heightTex;
  private static int heightFbo;
  private static int dentTex;
  private static int dentFbo;
  private static int trenchTex;
  private static int trenchFbo;
  private static int vao;
  private static int vbo;
  private static int ibo;
  private static int indices;

  private static int snowTex;
  private static int bedTex;
  private static int reliefTex;
  private static int paintTex;
  private static int paintFbo;

  // The per-frame uniform locations of one program: the surface and the skirt each have
  // their own. Filled once at init.
  private static final class Uniforms
  {
    int viewProjection;
    int offset;
    int noiseBase;
    int centre;
    int radius;
    int press;
    int deep;
    int eye;

    /**
     * A uniform a program lacks gets location −1, and GL ignores values set there.
     */
    void find(int program)
    {
      viewProjection = GL20.glGetUniformLocation(program, "uViewProjection");
      offset = GL20.glGetUniformLocation(program, "uOffset");
      noiseBase = GL20.glGetUniformLocation(program, "uNoiseBase");
      centre = GL20.glGetUniformLocation(program, "uCentre");
      radius = GL20.glGetUniformLocation(program, "uRadius");
      press = GL20.glGetUniformLocation(program, "uPress");
      deep = GL20.glGetUniformLocation(program, "uDeep");
      eye = GL20.glGetUniformLocation(program, "uEye");
    }
  }

  private static final Uniforms surfaceUniforms = new Uniforms();
  private static final Uniforms skirtUniforms = new Uniforms();
  private static Volume uploaded;
  private static Object reliefGrid;                // the relief last uploaded
  private static float reliefLevels = -1;
  private static int reliefX0 = Integer.MIN_VALUE;
  private static int reliefY0 = Integer.MIN_VALUE;
  private static Object paintedBatch;       // what the paint target carries
  private static int paintedX0 = Integer.MIN_VALUE;
  private static int paintedY0 = Integer.MIN_VALUE;
  private static float paintedDeep = -1;

  private static final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
  private static final Matrix4f inverse = new Matrix4f();
  private static final Vector4f eye = new Vector4f();
  private static final IntBuffer drawBuffers = BufferUtils.createIntBuffer(4);
  private static final IntBuffer ourBuffers = BufferUtils.createIntBuffer(4);
  private static final ByteBuffer colorMask0 = BufferUtils.createByteBuffer(4 * 4);
  private static final ByteBuffer colorMask1 = BufferUtils.createByteBuffer(4 * 4);

  // The texture units used, and what was bound there, restored after drawing.
  private static final int[] units = {1, 2, 3, 4, 5, 6, 7};
  private static final int[] savedTextures = new int[units.length];
  private static final int[] savedSamplers = new int[units.length];
  private static final GlTools.State state = new GlTools.State();

  static long drawnFrames;

  /**
   * The depth at full cover, in metres. Values outside (0, 5) are ignored.
   */
  static void maxDepth(float metres)
  {
    // NaN fails both tests and is ignored too.
    if (metres > 0 && metres < 5) maxDepth = metres;
  }

  /** Starts collecting the cleared squares of a pass; the previous set holds until the next update. */
  static void clearedBegin()
  {
    clearing = new HashSet<>();
  }

  /**
   * Remember a square that has just been bared, for the pass under way.
   */
  static void clear(int x, int y)
  {
    // Calls before clearedBegin, or after update has taken the pass, are dropped.
    if (clearing != null) clearing.add(key(x, y));
  }

  private static long key(int x, int y)
  {
    // x fills the high 32 bits and y the low 32. The mask stops a negative y from sign-extending
    // over x, so each (x, y) pair gets its own key.
    return ((long) x << 32) ^ (y & 0xffffffffL);
  }

  /**
   * Takes the snow cover, 0 to 1, and republishes or rescans the window around the player.
   */
  static void update(double weather)
  {
    // The cleared set becomes the clears of the pass that just finished.
    if (clearing != null)
    {
      cleared.clear();
      cleared.addAll(clearing);
      clearing = null;
    }

    // The cover is clamped to [0, 1]. For example, full cover at 0.1714643 m is 0.14 game units.
    float metres = enabled ? (float) Math.max(0, Math.min(1, weather)) * maxDepth : 0;
    float depth = metres * METRE;
    IsoPlayer player = IsoPlayer.players[0];
    IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
    if (depth <= 0.002f || player == null || cell == null || cell.getSnowTarget() <= 0)
    {
      // No snow to draw: drop what was published.
      if (published != null)
      {
        published = null;
        publishedStep = Integer.MIN_VALUE;
        rebuildChunks = true;
      }
      return;
    }

    // floorDiv rounds negative coordinates down, not toward zero. For example, a player at x 1.5
    // gives 1 − 56 = −55, which snaps to −56, not −52.
    int x0 = Math.floorDiv((int) Math.floor(player.getX()) - W / 2, SNAP) * SNAP;
    int y0 = Math.floorDiv((int) Math.floor(player.getY()) - W / 2, SNAP) * SNAP;
    Volume current = published;
    long now = System.nanoTime();
    // The window is replaced only once the player is more than 2 × SNAP = 8 squares from its
    // centre on either axis. Small moves keep the old window.
    boolean moved = current == null
        || Math.abs(current.x0 + W / 2f - player.getX()) > SNAP * 2f
        || Math.abs(current.y0 + W / 2f - player.getY()) > SNAP * 2f;
    boolean depthChanged = current != null && Math.abs(current.depth - depth) >= 1e-4f;
    // Nothing changed and the scan period has not run out, so there is nothing to do this call.
    if (!moved && !depthChanged && now - lastScan < SCAN_NS) return;

    float deep = (float) smoothstep(DEEP_FROM, DEEP_TO, metres);
    if (!moved)
    {
      // Same window: a new depth is published over the squares already read.
      if (depthChanged) publish(withDepth(current, depth, deep));

      // The window is read again every SCAN_NS, a slice a frame.
      if (now - lastScan >= SCAN_NS && scanning == null)
      {
        lastScan = now;
        scanning = new Scan(cell, current.x0, current.y0, depth, deep);
        sliceNanos = 0;
      }
      return;
    }

    lastScan = now;

    // On foot the new window is read in slices while the old one is still drawn.
    if (current != null && player.getVehicle() == null)
    {
      // A moving scan replaces the published window when it finishes, so scanStep keeps it even
      // though its origin differs from the published one. One already under way to this window
      // goes on, so calls each frame do not start it over.
      if (scanning == null || !scanning.moving || scanning.volume.x0 != x0 || scanning.volume.y0 != y0)
      {
        scanning = new Scan(cell, x0, y0, depth, deep);
        scanning.moving = true;
        sliceNanos = 0;
      }
      return;
    }

    // With nothing published yet, or in a vehicle, the whole window is read in this call. Any scan
    // under way is dropped first so it cannot publish a stale window over this one.
    scanning = null;
    Scan scan = new Scan(cell, x0, y0, depth, deep);
    scan.rows(W);
    publish(scan.finish());
    // This timing covers the full scan, the publish, and the face build.
    scanNanos = System.nanoTime() - now;
  }

  private static Volume withDepth(Volume volume, float depth, float deep)
  {
    Volume next = new Volume();
    next.x0 = volume.x0;
    next.y0 = volume.y0;
    next.depth = depth;
    next.deep = deep;
    next.sink = SINK + (SINK_DEEP - SINK) * deep;
    // The arrays are shared with the volume this one replaces, not copied. Arrays are therefore
    // never written once a volume has been published.
    next.snow = volume.snow;
    next.face = volume.face;
    next.squares = volume.squares;
    next.bed = volume.bed;
    next.faces = volume.faces;
    next.faceCount = volume.faceCount;
    next.stamp = ++stamps;
    return next;
  }

  private static void publish(Volume volume)
  {
    Volume current = published;
    // squares holds snow and face in its R and G bytes, and faces and banks are derived from
    // those. So equal squares and bed mean the new volume draws the same, and the old object is
    // kept. Keeping it means render does not upload it again.
    if (current == null || current.x0 != volume.x0 || current.y0 != volume.y0
        || current.depth != volume.depth || !Arrays.equals(current.squares, volume.squares)
        || !Arrays.equals(current.bed, volume.bed))
    {
      published = volume;
      changes++;
    }
    // The chunks are rebuilt only when the peak lift, depth × (1 − sink), moves by a whole
    // LIFT_STEP. For example, depth 0.14 and sink 0.35 give 0.091 / 0.015 = 6.07, so step 6. Small
    // depth changes that stay in the same step rebuild nothing.
    int step = Math.round(volume.depth * (1 - volume.sink) / LIFT_STEP);
    if (step != publishedStep)
    {
      publishedStep = step;
      rebuildChunks = true;
    }
  }

  // One slice of the scan under way; a scan whose window or cell went away is dropped.
  private static void scanStep()
  {
    Scan scan = scanning;
    if (scan == null) return;
    Volume current = published;
    IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
    // The scan is dropped if nothing is published any more or the cell changed. A rescan (not
    // moving) is also dropped once the window has moved away from it.
    if (current == null || cell != scan.cell
        || !scan.moving && (current.x0 != scan.volume.x0 || current.y0 != scan.volume.y0))
    {
      scanning = null;
      return;
    }

    // A rescan takes the depth published since it began, so finishing it cannot put back an older
    // depth.
    if (!scan.moving)
    {
      scan.volume.depth = current.depth;
      scan.volume.deep = current.deep;
      scan.volume.sink = current.sink;
    }
    long start = System.nanoTime();
    scan.rows(SCAN_ROWS);
    if (scan.row >= W)
    {
      scanning = null;
      publish(scan.finish());
    }
    long spent = System.nanoTime() - start;
    scan.nanos += spent;
    sliceNanos = Math.max(sliceNanos, spent);
    if (scanning == null) scanNanos = scan.nanos;
  }

  // What a window needs read off the world, row by row, so it can be spread over frames.
  private static final class Scan
  {
    final IsoCell cell;
    final Volume volume;
    final byte[] builtGrid = new byte[W * W];
    final byte[] clearedGrid = new byte[W * W];
    /**
     * Cleared squares are consulted only if the published set was non-empty when this scan began.
     * Clears that arrive mid-scan wait for the next scan.
     */
    final boolean anyCleared = !cleared.isEmpty();
    boolean moving;
    int row;
    int nBodies, nItems;
    long nanos;

    Scan(IsoCell cell, int x0, int y0, float depth, float deep)
    {
      this.cell = cell;
      volume = start(x0, y0, depth, deep);
    }

    void rows(int budget)
    {
      // Reads at most budget rows and never goes past row W. Calling it again after the last row
      // does nothing.
      int end = Math.min(W, row + budget);
      for (; row < end; row++) scanRow(this, row);
    }

    Volume finish()
    {
      bodies = nBodies;
      items = nItems;
      volume.squares = squares(volume, builtGrid, clearedGrid);
      faces(volume);
      faceCount = volume.faceCount;
      volume.stamp = ++stamps;
      return volume;
    }
  }

  private static int stamps;

  private static Volume start(int x0, int y0, float depth, float deep)
  {
    Volume volume = new Volume();
    volume.x0 = x0;
    volume.y0 = y0;
    volume.depth = depth;
    volume.deep = deep;
    volume.sink = SINK + (SINK_DEEP - SINK) * deep;
    volume.snow = new byte[W * W];
    volume.face = new byte[W * W];
    int size = W * BED_RES;
    volume.bed = new byte[size * size];
    return volume;
  }

  // Reads one row of the window: which squares carry snow, which are built, water or
  // cleared, and the prints of the bodies and items lying there.
  private static void scanRow(Scan scan, int y)
  {
    IsoCell cell = scan.cell;
    Volume volume = scan.volume;
    byte[] built = scan.builtGrid;
    // This local hides the static cleared set, which is why the live set is reached as
    // SnowVolume.cleared below.
    byte[] cleared = scan.clearedGrid;
    boolean anyCleared = scan.anyCleared;
    int x0 = volume.x0, y0 = volume.y0;
    for (int i = 0; i < W; i ++)
    {
      int x = x0 + i;
      int gy = y0 + y;
      IsoGridSquare square = cell.getGridSquare(x, gy, 0);
      // A square the cell does not have stays 0 in every grid, so it carries neither snow nor a
      // face.
      if (square == null) continue;

      int index = y * W + i;
      boolean voided = anyCleared && SnowVolume.cleared.contains(key(x, gy));
      // A square that is outdoor floor but that the cell reports as bare gets no snow and no face
      // unless it was cleared.
      boolean covered = snowFloor(square) && !voided && cell.gridSquareIsSnow(x, gy, 0);
      if (covered)
      {
        volume.snow[index] = 1;
      }
      else
      {
        // Rooms and indoor floors are built; built, water and cleared squares stop the snow at a face.
        boolean overSpace = square.getRoom() != null || square.isInARoom();
        boolean blocked = !square.getProperties().has(IsoFlagType.exterior)
            && square.getProperties().has(IsoFlagType.solidfloor);
        boolean water = square.getProperties().has(IsoFlagType.water)
            || square.getWater() != null && square.getWater().isValid();

        if (overSpace || blocked) built[index] = 1;
        if (voided) cleared[index] = 1;
        if (overSpace || blocked || water || voided) volume.face[index] = 1;
      }

      // Prints are stamped whether or not the square carries snow. A print can reach into
      // neighbouring rows, and stamp keeps the maximum, so row order does not matter.
      List dead = square.getDeadBodys();
      if (dead != null)
      {
        for (int j = 0, n = dead.size(); j < n; j++)
        {
          IsoDeadBody body = (IsoDeadBody) dead.get(j);
          double angle = body.getAngle();
          // The capsule runs BODY_HALF either side of the body's position along its angle, so it
          // is 1.3 squares long.
          double dx = Math.cos(angle) * BODY_HALF, dy = Math.sin(angle) * BODY_HALF;
          stamp(volume, body.getX() - dx, body.getY() - dy, body.getX() + dx, body.getY() + dy,
              BODY_RADIUS);
          scan.nBodies++;
        }
      }

      ArrayList<IsoWorldInventoryObject> items = square.getWorldObjects();
      if (items != null)
        for (int j = 0, n = items.size(); j < n; j++)
        {
          IsoWorldInventoryObject item = items.get(j);
          double px = item.getX() + item.xoff, py = item.getY() + item.yoff;
          stamp(volume, px, py, px, py, ITEM_RADIUS);
          scan.nItems++;
        }
    }
  }

  /**
   * Whether any of the eight squares around this one was cleared.
   */
  private static boolean touchesCleared(byte[] cleared, int x, int y)
  {
    for (int dy = -1; dy <= 1; dy++)
      for (int dx = -1; dx <= 1; dx++)
        if ((dx != 0 || dy != 0) && at(cleared, x + dx, y + dy)) return true;
    return false;
  }

  private static boolean at(byte[] grid, int x, int y)
  {
    return x >= 0 && y >= 0 && x < W && y < W && grid[y * W + x] != 0;
  }

  private static byte[] squares(Volume volume, byte[] built, byte[] cleared)
  {
    byte[] pixels = new byte[W * W * 4];
    // A distance of reach means BANK_REACH or farther. BANK_AT has BANK_REACH + 1 entries, so d is
    // only used as an index when it is at most BANK_REACH.
    int reach = BANK_REACH + 1;
    int[] distance = new int[W * W];

    // Distance in squares to the nearest built square, capped at reach: a forward and a
    // backward pass over the eight neighbours.
    for (int y = 0; y < W; y++)
      for (int x = 0; x < W; x++)
      {
        int index = y * W + x;
        int d = built[index] != 0 ? 0 : reach;
        if (x > 0) d = Math.min(d, distance[index - 1] + 1);
        if (y > 0)
        {
          d = Math.min(d, distance[index - W] + 1);
          if (x > 0) d = Math.min(d, distance[index - W - 1] + 1);
          if (x < W - 1) d = Math.min(d, distance[index - W + 1] + 1);
        }
        distance[index] = d;
      }
    // Diagonal steps cost 1, so the two passes give the 8-neighbour (chessboard) distance. For
    // example, a square two across and one down from a built square gets 2.
    for (int y = W - 1; y >= 0; y--)
      for (int x = W - 1; x >= 0; x--)
      {
        int index = y * W + x;
        int d = distance[index];
        if (x < W - 1) d = Math.min(d, distance[index + 1] + 1);
        if (y < W - 1)
        {
          d = Math.min(d, distance[index + W] + 1);
          if (x < W - 1) d = Math.min(d, distance[index + W + 1] + 1);
          if (x > 0) d = Math.min(d, distance[index + W - 1] + 1);
        }
        distance[index] = d;
      }

    for (int y = 0; y < W; y++)
      for (int x = 0; x < W; x++)
      {
        int index = y * W + x;

        // Built squares always carry the full bank. Snow squares get BANK_AT[d], raised to BERM
        // beside a cleared square.
        float bank = built[index] != 0 ? BANK_AT[0] : 0;
        if (volume.snow[index] != 0)
        {
          int d = distance[index];
          if (d >= 1 && d <= BANK_REACH) bank = Math.max(bank, BANK_AT[d]);

          // snow next to a cleared square gets a berm
          if (BERM > bank && touchesCleared(cleared, x, y)) bank = BERM;
        }

        // (byte) −1 is 0xff, so each channel reads 1.0 in the shader.
        pixels[index * 4] = (byte) (volume.snow[index] != 0 ? -1 : 0);
        pixels[index * 4 + 1] = (byte) (volume.face[index] != 0 ? -1 : 0);
        // The bank is stored as a byte. For example, 0.18 × 255 rounds to 46. Alpha is left 0.
        pixels[index * 4 + 2] = (byte) Math.round(bank * 255);
      }
    return pixels;
  }

  private static void faces(Volume volume)
  {
    float[] floats = new float[1024];
    int count = 0;
    int[][] outward = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    for (int y = 0; y < W; y++)
      for (int x = 0; x < W; x++)
      {
        if (volume.snow[y * W + x] == 0) continue;
        for (int[] side : outward)
        {
          int ox = x + side[0], oy = y + side[1];
          // A face is emitted only on a side whose neighbour is a face square. The window edge and
          // missing squares give none.
          if (!at(volume.face, ox, oy)) continue;
          // The edge, pulled GAP back from the face; each end moves in or out by GAP where it
          // meets another face or snow beyond
          int px = side[1] != 0 ? 1 : 0, py = side[0] != 0 ? 1 : 0;
          // The face lies on the edge shared with the face square. For example, side +x of square
          // (5, 7) sits at x 6, pulled back to 5.96, and runs from y 7 + lo to 8 + hi.
          float ex = x + (side[0] > 0 ? 1 : 0), ey = y + (side[1] > 0 ? 1 : 0);
          // Where a face also lies beside this square, that end moves in by GAP to meet the
          // pulled-back face there. Where snow lies diagonally beyond, the end reaches out by GAP.
          float lo = GAP * (at(volume.face, x - px, y - py) ? 1 : (at(volume.snow, ox - px, oy - py) ? -1 : 0));
          float hi = GAP * (at(volume.face, x + px, y + py) ? -1 : (at(volume.snow, ox + px, oy + py) ? 1 : 0));

          float x0 = ex - GAP * side[0] + px * lo, y0 = ey - GAP * side[1] + py * lo;
          float x1 = ex - GAP * side[0] + px * (1 + hi), y1 = ey - GAP * side[1] + py * (1 + hi);

          // The array doubles whenever the next face's 30 floats would not fit, so it can be
          // longer than used. faceCount gives the filled part.
          if (count + FACE_FLOATS * 6 > floats.length)
            floats = Arrays.copyOf(floats, floats.length * 2);

          // two triangles; t is 0 along the bottom edge and 1 along the top
          float[][] corner = {{x0, y0, 0}, {x1, y1, 0}, {x1, y1, 1}, {x0, y0, 0}, {x1, y1, 1}, {x0, y0, 1}};
          for (float[] v : corner)
          {
            floats[count++] = v[0];
            floats[count++] = v[1];
            floats[count++] = side[0];
            floats[count++] = side[1];
            floats[count++] = v[2];
          }
          // faceCount starts at 0 because every volume comes fresh from start().
          volume.faceCount++;
        }
      }
    volume.faces = floats;
  }

  // Presses a capsule from (ax, ay) to (bx, by) into the bed texture, keeping the deepest
  // print in each texel.
  private static void stamp(Volume volume, double ax, double ay, double bx, double by, double radius)
  {
    int size = W * BED_RES;
    // The print is full out to 0.55 × radius and gone at 1.3 × radius. For an item that is 0.11
    // and 0.26 squares, about one bed texel at BED_RES 4.
    double outer = radius * 1.3;
    // Clamped to the bed, so a print partly outside is cut off. A print wholly outside leaves x1 >
    // x2 (or y1 > y2) and stamps nothing.
    int x1 = Math.max(0, (int) Math.floor((Math.min(ax, bx) - outer - volume.x0) * BED_RES));
    int x2 = Math.min(size - 1, (int) Math.ceil((Math.max(ax, bx) + outer - volume.x0) * BED_RES));
    int y1 = Math.max(0, (int) Math.floor((Math.min(ay, by) - outer - volume.y0) * BED_RES));
    int y2 = Math.min(size - 1, (int) Math.ceil((Math.max(ay, by) + outer - volume.y0) * BED_RES));

    double dx = bx - ax, dy = by - ay;
    double length = dx * dx + dy * dy;

    for (int y = y1; y <= y2; y++)
    {
      double sy = volume.y0 + (y + 0.5) / BED_RES;
      for (int x = x1; x <= x2; x++)
      {
        double sx = volume.x0 + (x + 0.5) / BED_RES;
        // t is the texel centre projected onto the segment, clamped to its ends. A zero-length
        // segment (an item) is treated as a point.
        double t = length <= 1e-9 ? 0
            : Math.max(0, Math.min(1, ((sx - ax) * dx + (sy - ay) * dy) / length));
        double px = sx - (ax + t * dx), py = sy - (ay + t * dy);
        double tone = 1 - smoothstep(radius * 0.55, outer, Math.sqrt(px * px + py * py));
        int printed = (int) Math.round(tone * 255);
        int index = y * size + x;
        // The byte is compared unsigned, and only a deeper print overwrites. Overlapping prints
        // take the deepest; they do not add.
        if (printed > (volume.bed[index] & 0xff)) volume.bed[index] = (byte) printed;
      }
    }
  }

  private static double smoothstep(double a, double b, double x)
  {
    // a must differ from b, or the division gives NaN.
    double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
    return t * t * (3 - 2 * t);
  }

  // Where snow lies: outdoor solid floor, in no room, and not water
  private static boolean snowFloor(IsoGridSquare square)
  {
    return square.getProperties().has(IsoFlagType.solidfloor)
        && square.getProperties().has(IsoFlagType.exterior)
        && square.getRoom() == null && !square.isInARoom()
        && !square.getProperties().has(IsoFlagType.water)
        && (square.getWater() == null || !square.getWater().isValid());
  }

  // -- reading -------------------------------------------------------------------------------

  /** How much snow lies on the ground floor under a world point right now, in game units. */
  static float lift(double x, double y, double z)
  {
    return lift(x, y, z, -1);
  }

  /** With the given sink instead of the published one; a negative sink uses the published. */
  static float lift(double x, double y, double z, float sink)
  {
    Volume volume = published;
    // Only the ground floor carries snow: z must lie in [−0.01, 0.99].
    if (volume == null || z < -0.01 || z > 0.99) return 0;
    // The 0.5 shift makes the samples fall on square centres. The point is then blended from the
    // four squares whose centres surround it.
    double u = x - volume.x0 - 0.5, v = y - volume.y0 - 0.5;
    int tx = (int) Math.floor(u), ty = (int) Math.floor(v);
    // The outer half square on each side has no four neighbours and gets no lift.
    if (tx < 0 || ty < 0 || tx + 1 >= W || ty + 1 >= W) return 0;

    // A point over a face square carries no snow.
    int window = (int) Math.floor(x) - volume.x0 + ((int) Math.floor(y) - volume.y0) * W;
    if (window >= 0 && window < W * W && volume.face[window] != 0) return 0;

    double fx = u - tx, fy = v - ty;
    double cover = 0, covered = 0;
    for (int cell = 0; cell < 4; cell++)
    {
      int gx = tx + (cell & 1), gy = ty + (cell >> 1);
      double w = ((cell & 1) != 0 ? fx : 1 - fx) * ((cell >> 1) != 0 ? fy : 1 - fy);
      // Face squares are left out of the blend.
      if (volume.face[gy * W + gx] != 0) continue;
      // Cover is renormalised by the weight of the non-face squares. If all four are faces, cover
      // stays 0.
      cover += w * volume.snow[gy * W + gx];
      covered += w;
    }
    // The blended cover of the squares around, eased; deep snow widens the ease.
    double coverage = smoothstep(0.30 - 0.2 * volume.deep, 0.70 + 0.2 * volume.deep,
        covered > 1e-4 ? cover / covered : 0);

    // The fade is measured from the window centre, not the player: full to 38 squares, 0 from 46.
    // For example, deep 1 and blended cover 0.75 ease to 0.91; shallow snow reaches 1.
    double dx = x - volume.x0 - W / 2.0, dy = y - volume.y0 - W / 2.0;
    double fade = 1 - smoothstep(radius() - 8, radius(), Math.sqrt(dx * dx + dy * dy));
    // The lift is the depth less what a print sinks. For example, depth 0.14 with sink 0.35 gives
    // 0.091 at full cover.
    return (float) (volume.depth * coverage * fade * (1 - (sink < 0 ? volume.sink : sink)));
  }

  private static float radius()
  {
    // The same value is passed to the shaders as uRadius, so the lift and the drawn fade agree.
    return 46f;
  }

  // -- GL ------------------------------------------------------------------------------------

  /**
   * Called at each capture: advances the scan, and has the chunks rebuilt when the lift changed.
   */
  static void onCapture()
  {
    scanStep();
    if (rebuildChunks)
    {
      rebuildChunks = false;
      VpRefs.rebuildChunks();
    }
  }

  // The eye is read off the inverse of the view-projection matrix
  static void render(Matrix4f viewProjection, double cameraX, double cameraY, double cameraZ,
      FarRelief.Lift relief)
  {
    Volume volume = published;
    // broken is only ever set, never cleared, so a single failure keeps the layer off from then
    // on.
    if (broken || !enabled || volume == null) return;

    state.save();

    // the draw buffers, read before they are changed
    drawBuffers.clear();
    // Everything changed below is read first, so the finally block can put it back even when
    // drawing fails part way.
    for (int i = 0; i < 4; i++) drawBuffers.put(GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i));
    drawBuffers.flip();

    // the write masks of the first two draw buffers
    colorMask0.clear();
    GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, 0, colorMask0);
    colorMask1.clear();
    GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, 1, colorMask1);

    int depthFn = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);

    // the units this layer binds, with the texture and sampler left under each
    int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    for (int i = 0; i < units.length; i++)
    {
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[i]);
      savedTextures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
      savedSamplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
    }
    int unpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT), unpackRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
    int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);

    try
    {
      if (!ready) init();
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[0]);

      // uploads read tightly packed rows from client memory
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
      GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
      GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);

      // A depth change publishes a new Volume object, so it also uploads and bakes again.
      if (uploaded != volume)
      {
        upload(volume);
        bake(volume);
        uploaded = volume;
        // The offscreen passes leave their framebuffer, viewport and program bound. The state
        // saved above is put back before drawing into the scene.
        state.restore();
      }

      // the relief under the window, uploaded again when it changes
      FarRelief.Field field = relief == null || relief.levels() <= 0 ? null : relief.grid();
      float levels = field == null ? 0 : relief.levels();
      // The relief is compared by reference, so only a new grid object, new levels or a moved
      // window uploads it again.
      if (field != reliefGrid || levels != reliefLevels
          || volume.x0 != reliefX0 || volume.y0 != reliefY0)
      {
        uploadRelief(volume, field, levels);
        reliefGrid = field;
        reliefLevels = levels;
        reliefX0 = volume.x0;
        reliefY0 = volume.y0;
      }

      // ground decals and dents, drawn again when the batch, the window or the depth changes
      GroundDecals.Batch paint = GroundDecals.published;
      // The depth is part of the test because dents draw their scuffs from it.
      if (paint != paintedBatch || volume.x0 != paintedX0 || volume.y0 != paintedY0
          || volume.depth != paintedDeep)
      {
        paint(volume, paint);
        dents(volume, paint);
        paintedBatch = paint;
        paintedX0 = volume.x0;
        paintedY0 = volume.y0;
        paintedDeep = volume.depth;
        state.restore();
      }

      // how far the relief lifts the ground
      float relief0 = field == null ? 0 : relief.ground() * levels * STOREY;

      ourBuffers.clear();
      // Only the caller's first two draw buffers are written. Buffer 1 keeps its alpha, set by the
      // mask below.
      ourBuffers.put(drawBuffers.get(0)).put(drawBuffers.get(1)).put(GL11.GL_NONE).put(GL11.GL_NONE);
      ourBuffers.flip();
      GL20.glDrawBuffers(ourBuffers);
      GL30.glColorMaski(0, true, true, true, true);
      GL30.glColorMaski(1, true, true, true, false);

      GL11.glDisable(GL11.GL_BLEND);
      GL11.glEnable(GL11.GL_DEPTH_TEST);
      GL11.glDepthFunc(GL11.GL_LESS);
      GL11.glDepthMask(true);

      // both sides of the surface and the faces are drawn
      GL11.glDisable(GL11.GL_CULL_FACE);
      GL11.glDisable(GL11.GL_STENCIL_TEST);

      matrixBuffer.clear();
      viewProjection.get(matrixBuffer);

      eye.set(0, 0, 1, 0);
      inverse.set(viewProjection).invert().transform(eye);
      if (Math.abs(eye.w) > 1e-9f) eye.set(eye.x / eye.w, eye.y / eye.w, eye.z / eye.w, 1);
      else eye.w = 0; // an orthographic projection: the eye is a direction

      IsoPlayer player = IsoPlayer.players[0];
      float centreX = player == null ? W / 2f : player.getX() - volume.x0;
      float centreY = player == null ? W / 2f : player.getY() - volume.y0;
      // The relief's lift at the ground is taken off the camera height, so the surface rides on
      // the relief.
      float height = (float) -cameraY - relief0;

      bind(0, snowTex);
      bind(1, bedTex);
      bind(2, reliefTex);
      bind(3, paintTex);
      bind(4, heightTex);
      bind(5, dentTex);
      bind(6, trenchTex);

      GL20.glUseProgram(program);
      frameUniforms(surfaceUniforms, volume, cameraX, height, cameraZ, centreX, centreY);

      GL30.glBindVertexArray(vao);
      GL11.glDrawElements(GL11.GL_TRIANGLES, indices, GL11.GL_UNSIGNED_INT, 0L);

      if (skirtVertices > 0)
      {
        GL20.glUseProgram(skirtProgram);
        frameUniforms(skirtUniforms, volume, cameraX, height, cameraZ, centreX, centreY);

        GL30.glBindVertexArray(skirtVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, skirtVertices);
      }

      drawnFrames++;
    }
    catch (Throwable t)
    {
      // A GL failure switches the feature off instead of crashing the game.
      broken = true;
      Log.error("snow with a depth in the 3D view switched off", t);
    }
    finally
    {
      GL30.glBindVertexArray(0);
      for (int i = 0; i < units.length; i++)
      {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[i]);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, savedTextures[i]);
        GL33.glBindSampler(units[i], savedSamplers[i]);
      }
      GL13.glActiveTexture(activeUnit);
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
      GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, unpackAlignment);
      GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, unpackRowLength);
      GL20.glDrawBuffers(drawBuffers);
      GL11.glDepthFunc(depthFn);
      GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);

      state.restore();

      // The masks are set after state.restore, so the values read at the start win.
      GL30.glColorMaski(0, colorMask0.get(0) != 0, colorMask0.get(1) != 0, colorMask0.get(2) != 0,
          colorMask0.get(3) != 0);
      GL30.glColorMaski(1, colorMask1.get(0) != 0, colorMask1.get(1) != 0, colorMask1.get(2) != 0,
          colorMask1.get(3) != 0);
    }
  }

  private static void frameUniforms(Uniforms uniforms, Volume volume, double cameraX,
      float height, double cameraZ, float centreX, float centreY)
  {
    GL20.glUniformMatrix4fv(uniforms.viewProjection, false, matrixBuffer);
    // Game y goes to the third component. The mesh is laid in window squares, and this offset
    // places them relative to the camera.
    GL20.glUniform3f(uniforms.offset, (float) (-cameraX - volume.x0), height,
        (float) (-cameraZ - volume.y0));
    // the window's origin for the noise, wrapped at 4096 squares
    GL20.glUniform2f(uniforms.noiseBase, Math.floorMod(volume.x0, 1 << 12), Math.floorMod(volume.y0, 1 << 12));
    GL20.glUniform2f(uniforms.centre, centreX, centreY);
    GL20.glUniform1f(uniforms.radius, radius());
    // press runs from 1 for shallow snow to PRESS_DEEP, 1.8, for deep.
    GL20.glUniform1f(uniforms.press, 1 + (PRESS_DEEP - 1) * volume.deep);
    GL20.glUniform1f(uniforms.deep, volume.deep);
    GL20.glUniform4f(uniforms.eye, eye.x, eye.y, eye.z, eye.w);
  }

  private static void bind(int slot, int texture)
  {
    // Slot n goes to unit n + 1, so unit 0 is never touched.
    GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[slot]);
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    // no sampler object, so the texture's own parameters apply
    GL33.glBindSampler(units[slot], 0);
  }

  private static void upload(Volume volume)
  {
    bind(0, snowTex);
    ByteBuffer pixels = BufferUtils.createByteBuffer(volume.squares.length);
    pixels.put(volume.squares).flip();
    GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, W, W, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);

    int size = W * BED_RES;
    bind(1, bedTex);
    ByteBuffer bed = BufferUtils.createByteBuffer(volume.bed.length);
    bed.put(volume.bed).flip();
    // The mipmaps below are generated for bedTex, because it is the texture bound at that point.
    // They must follow its upload.
    GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, size, size, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, bed);

    // the bed is sampled with mipmaps
    GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);

    skirtVertices = volume.faceCount * 6;
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, skirtVbo);
    // With no faces the old buffer is left as it is, but skirtVertices 0 skips the draw.
    if (skirtVertices > 0)
    {
      FloatBuffer faces = BufferUtils.createFloatBuffer(skirtVertices * FACE_FLOATS);
      faces.put(volume.faces, 0, skirtVertices * FACE_FLOATS).flip();
      GL15.glBufferData(GL15.GL_ARRAY_BUFFER, faces, GL15.GL_DYNAMIC_DRAW);
    }
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
  }

  // Bakes the snow height into the height target, BAKE_RES texels a square, with one
  // full-screen triangle
  private static void bake(Volume volume)
  {
    // The bake runs only when a new volume is uploaded. At W 112 the target is 896 texels a side.
    int reach = W * BAKE_RES;

    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, heightFbo);
    ourBuffers.clear();
    ourBuffers.put(GL30.GL_COLOR_ATTACHMENT0).put(GL11.GL_NONE).put(GL11.GL_NONE).put(GL11.GL_NONE);
    ourBuffers.flip();
    GL20.glDrawBuffers(ourBuffers);
    GL11.glViewport(0, 0, reach, reach);

    GL11.glDisable(GL11.GL_SCISSOR_TEST);
    GL11.glDisable(GL11.GL_DEPTH_TEST);
    GL11.glDisable(GL11.GL_STENCIL_TEST);
    GL11.glDisable(GL11.GL_CULL_FACE);
    GL11.glDisable(GL11.GL_BLEND);
    GL30.glColorMaski(0, true, true, true, true);

    GL20.glUseProgram(bakeProgram);
    // The locations are looked up at each bake, not cached.
    GL20.glUniform1f(GL20.glGetUniformLocation(bakeProgram, "uDepth"), volume.depth);
    GL20.glUniform1f(GL20.glGetUniformLocation(bakeProgram, "uSink"), volume.sink);
    GL20.glUniform1f(GL20.glGetUniformLocation(bakeProgram, "uDeep"), volume.deep);
    GL20.glUniform2f(GL20.glGetUniformLocation(bakeProgram, "uNoiseBase"),
        Math.floorMod(volume.x0, 1 << 12), Math.floorMod(volume.y0, 1 << 12));

    bind(0, snowTex);
    bind(1, bedTex);

    GL30.glBindVertexArray(bakeVao);
    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    GL30.glBindVertexArray(0);
  }

  // The relief height at each square corner of the window, in game units
  private static void uploadRelief(Volume volume, FarRelief.Field field, float levels)
  {
    int size = W + 1;
    FloatBuffer values = BufferUtils.createFloatBuffer(size * size);
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++)
        values.put(field == null ? 0
            : field.metresAt(volume.x0 + x, volume.y0 + y) * levels * STOREY);
    values.flip();

    bind(2, reliefTex);
    GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, size, size, GL11.GL_RED,
        GL11.GL_FLOAT, values);
  }

  // Draws the ground decals of the batch into the paint target, white where there are none
  private static void paint(Volume volume, GroundDecals.Batch batch)
  {
    int reach = W * PAINT_RES;
    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, paintFbo);
    ourBuffers.clear();
    ourBuffers.put(GL30.GL_COLOR_ATTACHMENT0).put(GL11.GL_NONE).put(GL11.GL_NONE).put(GL11.GL_NONE);
    ourBuffers.flip();
    GL20.glDrawBuffers(ourBuffers);
    GL11.glViewport(0, 0, reach, reach);

    GL11.glDisable(GL11.GL_SCISSOR_TEST);
    GL11.glDisable(GL11.GL_DEPTH_TEST);
    GL11.glDisable(GL11.GL_STENCIL_TEST);
    GL11.glDisable(GL11.GL_CULL_FACE);
    GL30.glColorMaski(0, true, true, true, true);

    GL11.glClearColor(1, 1, 1, 1);
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

    // The target is cleared even with no decals, so an old batch never shows through.
    if (batch == null || batch.runs <= 0) return;

    // From the batch's coordinates onto the window, seen from above
    Matrix4f paintClip = new Matrix4f().zero();
    // The batch's x and z land on clip x and y, each scaled by 2 / W (0.0179 at W 112) with the
    // sign flipped. Its y goes to depth at 5/6.
    float inv = 2f / W;
    paintClip.m00(-inv);
    paintClip.m30((float) (inv * (batch.ox - volume.x0) - 1));
    paintClip.m21(-inv);
    paintClip.m31((float) (inv * (batch.oy - volume.y0) - 1));
    paintClip.m12(5f / 6f);
    paintClip.m33(1);
    GroundDecals.paint(batch, paintClip);
  }

  // Draws the dents of the batch over the centre DENT_SPAN squares of the window, and the
  // trenches they leave in deep snow
  private static void dents(Volume volume, GroundDecals.Batch batch)
  {
    int reach = DENT_SPAN * DENT_RES;
    // (112 − 48) / 2 = 32 squares in from each edge, so the dents cover 1920 texels a side.
    int origin = (W - DENT_SPAN) / 2;

    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, dentFbo);
    ourBuffers.clear();
    ourBuffers.put(GL30.GL_COLOR_ATTACHMENT0).put(GL11.GL_NONE).put(GL11.GL_NONE).put(GL11.GL_NONE);
    ourBuffers.flip();
    GL20.glDrawBuffers(ourBuffers);
    GL11.glViewport(0, 0, reach, reach);

    GL11.glDisable(GL11.GL_SCISSOR_TEST);
    GL11.glDisable(GL11.GL_DEPTH_TEST);
    GL11.glDisable(GL11.GL_STENCIL_TEST);
    GL11.glDisable(GL11.GL_CULL_FACE);
    GL30.glColorMaski(0, true, true, true, true);

    GL11.glClearColor(0, 0, 0, 0);
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

    int[] links = null;
    if (batch != null && batch.dentCount > 0)
    {
      DentStamps.printGeometry = Math.max(1f, volume.deep);
      // Depth is turned back into metres. For example, 0.10 m eases to scuffs at 0.26.
      DentStamps.scuff = (float) smoothstep(SCUFF_FROM, SCUFF_FULL, volume.depth / METRE);

      // the links are worked out once and used by both the dents and the trenches
      links = DentStamps.links(batch.dents, batch.dentStamp, batch.dentCount);
      DentStamps.draw(batch.dents, batch.dentStamp, batch.dentCount, links,
          volume.x0 + origin, volume.y0 + origin, DENT_SPAN);
    }

    bind(5, dentTex);
    // The dent texture is bound in the active unit, so this mipmaps the dents just drawn.
    GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);

    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, trenchFbo);
    GL11.glViewport(0, 0, TRENCH_RES * DENT_SPAN, TRENCH_RES * DENT_SPAN);
    // The clear reuses the clear colour 0 set above. The trench target writes its only attachment
    // by default.
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

    // Trenches are drawn only in snow with some depth that has dents.
    if (links != null && volume.deep > 0)
      DentStamps.trench(batch.dents, batch.dentStamp, batch.dentCount, links,
          volume.x0 + origin, volume.y0 + origin, DENT_SPAN);
  }

  // -- build ---------------------------------------------------------------------------------

  private static void init()
  {
    bakeProgram = GlTools.program("snow bake", "screen.vert", "snow_bake.frag", "snow_height.glsl");
    GL20.glUseProgram(bakeProgram);
    GL20.glUniform1i(GL20.glGetUniformLocation(bakeProgram, "uSnow"), units[0]);
    GL20.glUniform1i(GL20.glGetUniformLocation(bakeProgram, "uBed"), units[1]);
    GL20.glUniform1f(GL20.glGetUniformLocation(bakeProgram, "uSize"), W);
    GL20.glUniform1f(GL20.glGetUniformLocation(bakeProgram, "uBakeRes"), BAKE_RES);
    // The wind direction at 30°: (0.866, 0.5).
    GL20.glUniform2f(GL20.glGetUniformLocation(bakeProgram, "uWind"),
        (float) Math.cos(WIND), (float) Math.sin(WIND));
    bakeVao = GL30.glGenVertexArrays();

    program = GlTools.program("snow volume", "snow_volume.vert", "snow_volume.frag", "snow_height.glsl");
    constantUniforms(program);
    surfaceUniforms.find(program);

    skirtProgram = GlTools.program("snow faces", "snow_skirt.vert", "snow_volume.frag", "snow_height.glsl");
    constantUniforms(skirtProgram);
    skirtUniforms.find(skirtProgram);

    mesh();

    skirtVao = GL30.glGenVertexArrays();
    GL30.glBindVertexArray(skirtVao);
    skirtVbo = GL15.glGenBuffers();
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, skirtVbo);
    int stride = FACE_FLOATS * 4;
    GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, stride, 0);
    GL20.glEnableVertexAttribArray(0);
    GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, 8);
    GL20.glEnableVertexAttribArray(1);
    GL20.glVertexAttribPointer(2, 1, GL11.GL_FLOAT, false, stride, 16);
    GL20.glEnableVertexAttribArray(2);
    GL30.glBindVertexArray(0);
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

    GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[0]);
    snowTex = texture(GL11.GL_RGBA8, W, W, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, false);
    bedTex = texture(GL30.GL_R8, W * BED_RES, W * BED_RES, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, true);
    reliefTex = texture(GL30.GL_R32F, W + 1, W + 1, GL11.GL_RED, GL11.GL_FLOAT, false);
    paintTex = texture(GL11.GL_RGBA8, W * PAINT_RES, W * PAINT_RES, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, false);
    heightTex = texture(GL30.GL_RG16F, W * BAKE_RES, W * BAKE_RES, GL30.GL_RG, GL11.GL_FLOAT, false);
    dentTex = texture(GL30.GL_RGBA16F, DENT_SPAN * DENT_RES, DENT_SPAN * DENT_RES, GL11.GL_RGBA, GL11.GL_FLOAT, true);
    // These apply to dentTex, still bound from texture(), and replace its edge clamp. Samples
    // outside then read the default border, 0.
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
    paintFbo = target(paintTex, "paint");
    heightFbo = target(heightTex, "height");
    dentFbo = target(dentTex, "dent");

    trenchTex = texture(GL30.GL_R16F, TRENCH_RES * DENT_SPAN, TRENCH_RES * DENT_SPAN, GL11.GL_RED, GL11.GL_FLOAT, false);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
    trenchFbo = target(trenchTex, "trench");

    // target() left a framebuffer bound, and the state is put back.
    state.restore();

    ready = true;
  }

  private static void constantUniforms(int program)
  {
    GL20.glUseProgram(program);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "uSnow"), units[0]);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "uRelief"), units[2]);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "uPaint"), units[3]);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "uHeight"), units[4]);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "uDent"), units[5]);
    GL20.glUniform1i(GL20.glGetUniformLocation(program, "uTrench"), units[6]);
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "uDentRes"), DENT_RES);
    GL20.glUniform2f(GL20.glGetUniformLocation(program, "uDentOrigin"),
        (W - DENT_SPAN) / 2f, (W - DENT_SPAN) / 2f);
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "uDentSize"), DENT_SPAN);
    // The fine part spans squares 40 to 72 of the window on each axis.
    GL20.glUniform4f(GL20.glGetUniformLocation(program, "uFine"),
        (W - FINE) / 2f, (W - FINE) / 2f, (W + FINE) / 2f, (W + FINE) / 2f);
    // These are log2 of the resolution ratios, e.g. log2(40 / 8) = 2.32 and log2(40 / 4) = 3.32.
    GL20.glUniform2f(GL20.glGetUniformLocation(program, "uDentLod"),
        (float) (Math.log(DENT_RES / (double) BAKE_RES) / Math.log(2)),
        (float) (Math.log(DENT_RES / (double) BED_RES) / Math.log(2)));
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "uSize"), W);
    GL20.glUniform1f(GL20.glGetUniformLocation(program, "uBakeRes"), BAKE_RES);
  }

  // The surface mesh: a vertex grid of BAKE_RES a square, laid in blocks of half a square,
  // each block split into quads at the step its place in the window asks for. Vertices that
  // quads share are merged.
  private static void mesh()
  {
    // 897 vertices a side. A block is 4 grid steps, or half a square. Quad steps 1, 2 and 4 give
    // the 8, 4 and 2 quads a square of FINE_QUADS, MID_QUADS and QUADS.
    int vertices = W * BAKE_RES + 1;
    int block = BAKE_RES / QUADS;

    // grid position -> vertex id, and the grid position of each vertex in order
    HashMap<Integer, Integer> laid = new HashMap<>();
    ArrayList<Integer> order = new ArrayList<>();

    ArrayList<int[]> index = new ArrayList<>();
    for (int y = 0; y < vertices - 1; y += block)
      for (int x = 0; x < vertices - 1; x += block)
      {
        int quads = step(x, y);

        for (int sy = y; sy < y + block; sy += quads)
          for (int sx = x; sx < x + block; sx += quads)
          {
            // Corners in order: (sx, sy), (sx + q, sy), (sx, sy + q), (sx + q, sy + q). Grid
            // indices reach 897² and fit an int.
            int[] c = {sy * vertices + sx, sy * vertices + sx + quads,
                (sy + quads) * vertices + sx, (sy + quads) * vertices + sx + quads};

            for (int i = 0; i < 4; i++)
            {
              // Only grid points some quad uses get an id, and ids are dense in the order first
              // met.
              Integer id = laid.get(c[i]);
              if (id == null)
              {
                id = order.size();
                laid.put(c[i], id);
                order.add(c[i]);
              }
              c[i] = id;
            }

            index.add(c);
          }
      }

    FloatBuffer vertexData = BufferUtils.createFloatBuffer(order.size() * 4);
    for (int id : order)
    {
      int i = id % vertices, j = id / vertices;

      // the coarsest step among the blocks around this vertex
      int lod = 0;
      for (int d = 0; d < 4; d++)
      {
        // The four blocks touching the vertex, clamped to the grid at its edges and snapped to
        // their block origins.
        int gx = Math.min(Math.max(i - (d & 1), 0), vertices - 2), gy = Math.min(Math.max(j - (d >> 1), 0), vertices - 2);
        lod = Math.max(lod, step(gx - gx % block, gy - gy % block));
      }

      // a vertex off that coarser grid carries half its step, in squares
      float s = i % lod != 0 ? (lod / 2f) / BAKE_RES : 0;
      float t = j % lod != 0 ? (lod / 2f) / BAKE_RES : 0;

      // For example, a fine vertex at i 321 beside a middle block (step 2) gets s = 1 / 8 = 0.125
      // squares. step() returns at least 1, so the modulo never sees 0.
      vertexData.put(i / (float) BAKE_RES).put(j / (float) BAKE_RES).put(s).put(t);
    }
    vertexData.flip();

    indices = index.size() * 6;
    IntBuffer indexData = BufferUtils.createIntBuffer(indices);
    for (int[] tile : index)
    {
      // Two triangles a quad: (0, 2, 1) and (1, 2, 3).
      indexData.put(tile[0]).put(tile[2]).put(tile[1]);
      indexData.put(tile[1]).put(tile[2]).put(tile[3]);
    }
    indexData.flip();

    vao = GL30.glGenVertexArrays();
    GL30.glBindVertexArray(vao);

    vbo = GL15.glGenBuffers();
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexData, GL15.GL_STATIC_DRAW);
    GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 16, 0);
    GL20.glEnableVertexAttribArray(0);
    GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 16, 8);
    GL20.glEnableVertexAttribArray(1);

    ibo = GL15.glGenBuffers();
    GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
    GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indexData, GL15.GL_STATIC_DRAW);

    GL30.glBindVertexArray(0);
  }

  // the quad step, in grid vertices, of the block at this grid position
  private static int step(int x, int y)
  {
    float u = x / (float) BAKE_RES, v = y / (float) BAKE_RES;
    if (inside(u, v, FINE)) return 1;
    if (inside(u, v, MID)) return 2;
    return BAKE_RES / QUADS;
  }

  // Whether the block at (u, v), in squares, lies wholly inside the centred square of this size
  private static boolean inside(float u, float v, int size)
  {
    // For example, u 39.5 lies outside the fine part, which starts at square 40.
    float lo = (W - size) / 2f, hi = (W + size) / 2f;
    float blockSize = 0.5f; // a block is half a square wide
    return u >= lo && v >= lo && u + blockSize <= hi && v + blockSize <= hi;
  }

  private static int target(int texture, String name)
  {
    int fbo = GL30.glGenFramebuffers();
    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
    GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
    int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
    // This throws into render's catch, which switches the layer off.
    if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException(name + " target incomplete: " + status);
    return fbo;
  }

  /**
   * Allocates an empty texture, linear and clamped to its edge, with mipmaps when asked.
   */
  private static int texture(int internalFormat, int width, int height, int format, int type, boolean pyramid)
  {
    int id = GL11.glGenTextures();
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, pyramid ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    // Allocated with no data. The mip levels below are generated from this empty level.
    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
    // allocate the mip levels
    if (pyramid) GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
    return id;
  }

  // -- diagnostics ---------------------------------------------------------------------------

  static String describe()
  {
    Volume volume = published;
    return String.format("snow with a depth: %s%s, depth %.2f m (%.2f m at full cover), deep %.2f, window %s, "
        + "faces %d, bodies %d, items %d, scan %.2f ms (%.2f ms a frame spread), changes %d, cleared %d, drawn %d frames",
        broken ? "broken" : enabled ? "on" : "off",
        volume == null ? " (nothing published)" : "",
        volume == null ? 0 : volume.depth / METRE, maxDepth,
        volume == null ? 0 : volume.deep,
        volume == null ? "-" : volume.x0 + "," + volume.y0,
        faceCount, bodies, items, scanNanos / 1e6, sliceNanos / 1e6,
        changes, cleared.size(), drawnFrames);
  }

  private SnowVolume()
  {
  }
}
