package zombie.iso.objects;

/** Stand-in for an item lying on a square: the square's corner and the offset within it. */
public class IsoWorldInventoryObject {
    public float x;
    public float y;
    public float z;
    public float xoff;
    public float yoff;

    public IsoWorldInventoryObject(float x, float y, float z, float xoff, float yoff) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xoff = xoff;
        this.yoff = yoff;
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
}
