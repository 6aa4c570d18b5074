package zombie.iso.objects;

import zombie.iso.Placed;

/** Stand-in for an item lying on a square: the square's corner and the offset within it. */
public class IsoWorldInventoryObject extends Placed {
    public float xoff;
    public float yoff;

    public IsoWorldInventoryObject(float x, float y, float z, float xoff, float yoff) {
        super(x, y, z);
        this.xoff = xoff;
        this.yoff = yoff;
    }
}
