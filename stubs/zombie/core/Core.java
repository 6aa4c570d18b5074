package zombie.core;

/** Stand-in for the game's core: the tile scale of the sprites (2 for the high-resolution tiles). */
public final class Core {
    public static int tileScale = 2;

    private Core() {
    }
}
