package zombie.characters;

import zombie.vehicles.BaseVehicle;

/** Stand-in for a local player; {@link #players} holds the local players, the first one first. */
public class IsoPlayer extends IsoGameCharacter {
    public static final IsoPlayer[] players = new IsoPlayer[4];

    public BaseVehicle vehicle;

    public IsoPlayer(float x, float y, float z) {
        super(x, y, z);
    }

    public BaseVehicle getVehicle() {
        return vehicle;
    }
}
