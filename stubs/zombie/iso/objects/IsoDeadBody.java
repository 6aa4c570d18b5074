package zombie.iso.objects;

/** Stand-in for a corpse on the ground: where it lies, and its heading in radians. */
public class IsoDeadBody {
    public float x;
    public float y;
    public float z;
    public float angle;

    public IsoDeadBody(float x, float y, float z, float angle) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.angle = angle;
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

    public float getAngle() {
        return angle;
    }
}
