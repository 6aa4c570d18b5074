package viewpoint.input;

/** Stand-in for Viewpoint's mouse look angles, in radians. */
public final class Look {
    public static float yaw;
    public static float pitch;

    private Look() {
    }
}
