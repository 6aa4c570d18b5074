package zombie.characters;

/** Stand-in for a game character: where it stands and whether it lies or sits on the ground. */
public class IsoGameCharacter {
    public float x;
    public float y;
    public float z;
    public boolean onFloor;
    public boolean knockedDown;
    public boolean sitOnGround;

    public IsoGameCharacter(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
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
