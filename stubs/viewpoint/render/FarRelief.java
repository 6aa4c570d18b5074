package viewpoint.render;

/**
 * Stand-in for the types of Viewpoint's far terrain relief. A scene without far terrain has none;
 * Viewpoint hands them in when it has.
 */
public final class FarRelief {
    /** How the relief lifts the ground: in storeys per metre of relief, its grid and the ground's own height. */
    public interface Lift {
        float levels();

        Field grid();

        float ground();
    }

    /** Relief heights over the world. */
    public interface Field {
        float metresAt(double x, double y);
    }

    private FarRelief() {
    }
}
