package viewpoint.camera;

import viewpoint.core.View;

/** Stand-in for Viewpoint's third person camera switch. */
public final class ThirdPerson {
    /** Toggles between first and third person. */
    public static void flip() {
        View.thirdPerson = !View.thirdPerson;
    }

    private ThirdPerson() {
    }
}
