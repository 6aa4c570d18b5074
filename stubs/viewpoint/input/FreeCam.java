package viewpoint.input;

/** Stand-in for Viewpoint's free camera: where it is, where it looks, and whether it is in use. */
public final class FreeCam {
    /** True until the camera has been placed, when it starts from the player's view. */
    public static boolean starting = true;
    public static float x;
    public static float y;
    public static float z;
    public static float yaw;
    public static float pitch;
    public static boolean active;

    private FreeCam() {
    }
}
