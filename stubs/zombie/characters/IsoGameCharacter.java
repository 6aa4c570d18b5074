package zombie.characters;

import zombie.iso.Placed;

/** Stand-in for a game character: where it stands and whether it lies or sits on the ground. */
public class IsoGameCharacter extends Placed {
    public boolean onFloor;
    public boolean knockedDown;
    public boolean sitOnGround;

    public IsoGameCharacter(float x, float y, float z) {
        super(x, y, z);
    }

    public boolean isOnFloor() {
        return onFloor;
    }

    public boolean isKnockedDown() {
        return knockedDown;
    }

    public boolean isSitOnGround() {
        return sitOnGround;
    }
}
