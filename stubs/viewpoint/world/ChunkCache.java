package viewpoint.world;

/** Stand-in for Viewpoint's chunk cache; it holds no chunks, so it counts the rebuilds asked of it. */
public final class ChunkCache {
    public static int rebuilds;

    /** Marks every chunk for a rebuild. */
    public static void markAll(int reason) {
        rebuilds++;
    }

    private ChunkCache() {
    }
}
