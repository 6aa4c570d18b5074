package dortarex;

/**
 * The bridge mod's entry class; it only reports that the bridge was loaded.
 */
public final class Main {

    public static void main(String[] args) {
        // keep in step with DortaRex.VERSION.
        System.out.println("[ImmersiveSnow] Viewpoint bridge 1.3 loaded");
    }

    private Main() {
    }
}
