package dortarex;

import zombie.gameStates.ChooseGameInfo;

/**
 * What the bridge knows about Viewpoint: whether it is loaded, whether its version is one the bridge was
 * made for, and whether its 3D view is switched on.
 */
final class VP
{
    /** The Viewpoint versions this bridge was made for. */
    static final String[] KNOWN = { "0.1.6", "0.1.6.1" };

    /** Sticky once found; until then looked for again at most every two seconds. */
    private static volatile boolean found;
    /**
     * A wall-clock time in milliseconds; the fields are volatile, but two threads may still both
     * look at once, which only repeats the search.
     */
    private static volatile long nextLook;
    /** 0 not checked yet, 1 supported, -1 not supported. */
    private static volatile int support;

    /** Skips the version check. */
    static volatile boolean trusted;
    static volatile String version = "?";

    /** Viewpoint is loaded and its version is supported or trusted. */
    static boolean present()
    {
        return found() && supported();
    }

    /** Whether Viewpoint's classes can be seen. */
    private static boolean found()
    {
        if (found)
            return true;

        var now = System.currentTimeMillis();
        if (now < nextLook)
            return false;
        // Set before the lookup so a failed search waits two seconds before the next one.
        nextLook = now + 2000;

        try
        {
            // Looked up without initialising it, through this class's loader
            Class.forName("viewpoint.core.View", false, VP.class.getClassLoader());
            found = true;
        }
        catch (Throwable ignore) {}
        return found;
    }

    /** False on a version it was not made for, unless trusted. Checked once. */
    static boolean supported()
    {
        if (trusted)
            return true;

        // Racing callers may both check, but they reach the same result, so only the log line
        // repeats.
        if (support == 0)
            support = check() ? 1 : -1;
        return support > 0;
    }

    /** Compares the installed Viewpoint version with {@link #KNOWN}, logging when it is not listed. */
    private static boolean check()
    {
        try
        {
            var info = ChooseGameInfo.getModDetails("Viewpoint");
            // Set for the panel even when the check fails; exact string equality decides support,
            // so "0.1.6 " does not match.
            version = info == null ? "unknown" : String.valueOf(info.getModVersion());
        }
        catch (Throwable ex)
        {
            version = "unknown (" + ex + ")";
        }

        for (var known : KNOWN)
            if (known.equals(version))
                return true;

        Log.info("Viewpoint " + version + " is not a version this bridge was made for ("
                + String.join(", ", KNOWN) + "): its 3D view gets Immersive Snow's fallback (the snow"
                + " taken off); DortaRex.trust(true) to try it anyway");
        return false;
    }

    /** Present and switched on in Viewpoint. */
    static boolean active()
    {
        if (!present())
            return false;
        try
        {
            // Any failure reading the switch counts as off.
            return VpRefs.enabled();
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    private VP() {}
}
