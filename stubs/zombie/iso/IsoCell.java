package zombie.iso;

import java.util.HashMap;

import zombie.iso.SpriteDetails.IsoFlagType;

/** Stand-in for the loaded cell: its squares, and how much snow the weather asks for. */
public class IsoCell {
    private final HashMap<Long, IsoGridSquare> squares = new HashMap<>();
    /** The snow cover the weather aims at, in percent. */
    public int snowTarget;

    public int getSnowTarget() {
        return snowTarget;
    }

    public void setGridSquare(IsoGridSquare square) {
        squares.put(key(square.getX(), square.getY(), square.getZ()), square);
    }

    public IsoGridSquare getGridSquare(int x, int y, int z) {
        return squares.get(key(x, y, z));
    }

    /** Whether snow shows on the square: an outdoor square while the weather brings snow. */
    public boolean gridSquareIsSnow(int x, int y, int z) {
        IsoGridSquare square = getGridSquare(x, y, z);
        return snowTarget > 0 && square != null && square.getProperties().has(IsoFlagType.exterior);
    }

    private static long key(int x, int y, int z) {
        return ((long) z << 48) ^ ((long) (x & 0xffffff) << 24) ^ (y & 0xffffff);
    }
}
