package viewpoint.game;

/** Stand-in for Viewpoint's world text: the screen mapping of its last snapshot. */
public final class WorldText {
    public static WorldToScreen screen = new WorldToScreen();

    private WorldText() {
    }
}
