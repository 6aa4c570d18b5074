package zombie.gameStates;

import java.util.HashMap;

/** Stand-in for the game's mod list: the mods the host registered, by id. */
public final class ChooseGameInfo {
    private static final HashMap<String, Mod> mods = new HashMap<>();

    public static final class Mod {
        private final String version;

        Mod(String version) {
            this.version = version;
        }

        public String getModVersion() {
            return version;
        }
    }

    /** Registers a loaded mod, as the game does when it reads the mod's info. */
    public static void register(String id, String version) {
        mods.put(id, new Mod(version));
    }

    /** The mod with this id, or null when it is not loaded. */
    public static Mod getModDetails(String id) {
        return mods.get(id);
    }

    private ChooseGameInfo() {
    }
}
