/*
 * Keeps a square's coordinates, the flags given to its constructor, its room and water, and the
 * lists of bodies and items on it; flags can only be set through the constructor.
 */
package zombie.iso;

import java.util.ArrayList;
import java.util.EnumSet;

import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.objects.IsoWorldInventoryObject;

/** Stand-in for one square of the map: its flags, room, water and what lies on it. */
public class IsoGridSquare {
    private final int x;
    private final int y;
    private final int z;
    private final Properties properties = new Properties();
    private final ArrayList<IsoDeadBody> deadBodies = new ArrayList<>();
    private final ArrayList<IsoWorldInventoryObject> worldObjects = new ArrayList<>();
    /** The room the square belongs to, or null outdoors. */
    public Object room;
    /** The water on the square, or null. */
    public Water water;

    public IsoGridSquare(int x, int y, int z, IsoFlagType... flags) {
        this.x = x;
        this.y = y;
        this.z = z;
        for (IsoFlagType flag : flags) {
            properties.flags.add(flag);
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Object getRoom() {
        return room;
    }

    public boolean isInARoom() {
        return room != null;
    }

    public Properties getProperties() {
        return properties;
    }

    public Water getWater() {
        return water;
    }

    public ArrayList<IsoDeadBody> getDeadBodys() {
        return deadBodies;
    }

    public ArrayList<IsoWorldInventoryObject> getWorldObjects() {
        return worldObjects;
    }

    public static final class Properties {
        private final EnumSet<IsoFlagType> flags = EnumSet.noneOf(IsoFlagType.class);

        public boolean has(IsoFlagType flag) {
            return flags.contains(flag);
        }
    }

    public static final class Water {
        public boolean valid = true;

        public boolean isValid() {
            return valid;
        }
    }
}
