package zombie.inventory;

import zombie.iso.objects.IsoWorldInventoryObject;

/** Stand-in for an item: the object it lies as on the ground, if it does. */
public class InventoryItem {
    public IsoWorldInventoryObject worldItem;

    public IsoWorldInventoryObject getWorldItem() {
        return worldItem;
    }
}
