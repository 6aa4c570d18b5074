package viewpoint.core;

/** Stand-in for the Viewpoint mod's view switches: the 3D view on, and its camera in third person. */
public final class View {
    public static boolean enabled;
    public static boolean thirdPerson;

    private View() {
    }
}
