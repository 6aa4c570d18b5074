package dortarex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Console output for the bridge.
 */
final class Log {

    /** Each error message is printed only once. */
    private static final Set<String> shown = ConcurrentHashMap.newKeySet();

    /** Not deduplicated: callers decide what is worth saying more than once. */
    static void info(String line) {
        System.out.println("[ImmersiveSnow] Viewpoint bridge: " + line);
    }

    static void error(String what, Throwable cause) {
        // Dedup is keyed on the message only; a new cause with the same message is not shown.
        if (!shown.add(what)) {
            return;
        }
        System.out.println("[ImmersiveSnow] Viewpoint bridge ERROR: " + what
                + (cause == null ? "" : ": " + cause));
        if (cause != null) {
            cause.printStackTrace(System.out);
        }
    }

    private Log() {
    }
}
