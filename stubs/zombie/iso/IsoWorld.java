package zombie.iso;

/** Stand-in for the game world: the cell loaded around the player. */
public class IsoWorld {
    public static IsoWorld instance = new IsoWorld();

    public IsoCell currentCell;
}
