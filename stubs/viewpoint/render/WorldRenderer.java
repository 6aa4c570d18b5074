package viewpoint.render;

/** Stand-in for Viewpoint's world renderer: which of its debug views it shows, 0 for none. */
public final class WorldRenderer {
    public static int debugView;

    private WorldRenderer() {
    }
}
