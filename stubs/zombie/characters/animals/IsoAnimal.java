package zombie.characters.animals;

import zombie.characters.IsoGameCharacter;

/** Stand-in for an animal: its kind, the size of its corpse, and whether it sits. */
public class IsoAnimal extends IsoGameCharacter {
    public String animalType;
    public float corpseSize;
    public boolean animalSitting;

    public IsoAnimal(String animalType, float corpseSize, float x, float y, float z) {
        super(x, y, z);
        this.animalType = animalType;
        this.corpseSize = corpseSize;
    }

    public String getAnimalType() {
        return animalType;
    }

    public float getCorpseSize() {
        return corpseSize;
    }

    public boolean isAnimalSitting() {
        return animalSitting;
    }
}
