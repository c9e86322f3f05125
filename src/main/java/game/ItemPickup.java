package game;

/**
 * A map item (from Screen.items), drawn from cached sprite data 1 ("/i/item"); an unlocked type-3
 * item stays in state 26. Only the members its callers use; its play is written with the items.
 */
final class ItemPickup extends Entity {
    private int type;
    /** The item's index in the map's item list, which is also its unlockedFlags bit. */
    private int index;

    public ItemPickup(int type, int x, int y, int index) {
        super(x, y);
        this.type = type;
        this.index = index;
    }
}
