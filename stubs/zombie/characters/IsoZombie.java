package zombie.characters;

/** Stand-in for a zombie: whether it crawls or lies shamming. */
public class IsoZombie extends IsoGameCharacter {
    public boolean crawling;
    public boolean fakeDead;

    public IsoZombie(float x, float y, float z) {
        super(x, y, z);
    }

    public boolean isCrawling() {
        return crawling;
    }

    public boolean isFakeDead() {
        return fakeDead;
    }
}
