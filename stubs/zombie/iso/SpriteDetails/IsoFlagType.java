package zombie.iso.SpriteDetails;

/** Stand-in for the game's square flags, the ones the bridge reads. */
public enum IsoFlagType {
    exterior, solidfloor, water
}
