import java.util.Vector;

/** The inventory. */
public class Board {

    /**
     * One bag entry: an item type and its stack count, both kept as bytes.
     */
    public static class InventoryItem {
        byte type;
        /** the stack count */
        byte level;

        InventoryItem(byte type, byte level) {
            this.type = type;
            this.level = level;
        }
    }

    Vector items = new Vector();
    int capacity = 8;
    String[] names = {
        "Apple", "Bread", "Potion", "Herb", "Elixir", "Bomb", "Key", "Map",
        "Ring", "Amulet", "Sword", "Shield", "Boots", "Helmet", "Gem", "Coin",
        "Scroll", "Feather", "Lamp", "Rope", "Star", "Moon", "Sun"
    };

    /**
     * Stacks onto an entry by the rule of Pickup.inventoryHasType: types below 6 onto the same
     * type, type 10 onto a type-10 entry below level 5, type 11 onto one below level 10.
     * Otherwise the item gets a new entry.
     */
    public void addItem(short type, int count) {
        // The first entry that matches takes the whole count. The capacity field is not checked
        // here, so a new entry is added even when 8 are already held.
        for (int index = 0; index < items.size(); ++index) {
            InventoryItem item = (InventoryItem) items.elementAt(index);
            if (item.type == type && (type < 6 || type == 10 && item.level < 5
                    || type == 11 && item.level < 10)) {
                // Compound assignment narrows to byte, so a stack that passes 127 wraps negative.
                item.level += count;
                return;
            }
        }
        items.addElement(new InventoryItem((byte) type, (byte) count));
    }
}
