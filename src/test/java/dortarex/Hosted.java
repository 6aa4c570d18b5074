package dortarex;

import host.Host;

/** The hidden GL context and the example's world, made once in a test JVM. */
final class Hosted {
    private static boolean up;

    static void up() {
        if (!up) {
            Host.open();
            Host.world();
            up = true;
        }
    }

    private Hosted() {
    }
}
