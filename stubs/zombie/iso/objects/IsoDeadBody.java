package zombie.iso.objects;

import zombie.iso.Placed;

/** Stand-in for a corpse on the ground: where it lies, and its heading in radians. */
public class IsoDeadBody extends Placed {
    public float angle;

    public IsoDeadBody(float x, float y, float z, float angle) {
        super(x, y, z);
        this.angle = angle;
    }

    public float getAngle() {
        return angle;
    }
}
