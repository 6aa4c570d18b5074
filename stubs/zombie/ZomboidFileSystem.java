package zombie;

import java.io.File;

/** Stand-in for the game's file system: paths resolve under the working directory. */
public final class ZomboidFileSystem {
    public static final ZomboidFileSystem instance = new ZomboidFileSystem();

    /** The absolute path of a game-relative path. */
    public String getString(String path) {
        return new File(path).getAbsolutePath();
    }
}
