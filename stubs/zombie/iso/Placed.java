package zombie.iso;

/** Stand-in for what the game places in its world: where it is, in squares and storeys. */
public class Placed {
    public float x;
    public float y;
    public float z;

    public Placed(float x, float y, float z) {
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
}
