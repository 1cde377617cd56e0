/**
 * The party's inventory: items holds the consumables and equipment the equipment, one entry per
 * itemId (per itemId and grade for equipment), each null while empty. itemRows and
 * equipmentRows are the same contents as rows of ints, {itemId, count} and {itemId, grade, count},
 * kept in step by every change; they are what the save record holds, and buildChannels rebuilds
 * the entries from them after a load.
 */
public final class ChannelTable {
    ItemDrop[] items;
    Channel[] equipment;
    int[][] itemRows;
    int[][] equipmentRows;

    ChannelTable() {
    }

    /** Adds count of a consumable; ids below 0 and counts below 1 (unused drop rows) add nothing. */
    void addItem(int itemId, int count) {
        if (itemId < 0 || count <= 0) {
            return;
        }
        int i = indexOf(itemId);
        if (i >= 0) {
            this.items[i].count += count;
        } else {
            ItemDrop[] grown = new ItemDrop[this.items == null ? 1 : this.items.length + 1];
            if (this.items != null) {
                System.arraycopy(this.items, 0, grown, 0, this.items.length);
            }
            grown[grown.length - 1] = new ItemDrop(itemId, count);
            this.items = grown;
        }
        writeRows();
    }

    /** Adds count pieces of equipment itemId at grade. */
    void addItem(int itemId, int grade, int count) {
        int i = indexOf(itemId, grade);
        if (i >= 0) {
            this.equipment[i].count += count;
        } else {
            Channel[] grown = new Channel[this.equipment == null ? 1 : this.equipment.length + 1];
            if (this.equipment != null) {
                System.arraycopy(this.equipment, 0, grown, 0, this.equipment.length);
            }
            grown[grown.length - 1] = new Channel(itemId, grade, count);
            this.equipment = grown;
        }
        writeRows();
    }

    /**
     * Takes count from items[index]; an entry left with none is removed at once, so the entries
     * after it move up, and items becomes null when the last one goes. Returns false, changing
     * nothing, when index is not an entry.
     */
    boolean removeItem(int index, int count) {
        if (this.items == null || index < 0 || index >= this.items.length) {
            return false;
        }
        this.items[index].count -= count;
        compact();
        return true;
    }

    /** The same as removeItem for equipment[index]. */
    void removeEquipment(int index, int count) {
        if (this.equipment == null || index < 0 || index >= this.equipment.length) {
            return;
        }
        this.equipment[index].count -= count;
        compact();
    }

    /** The entry of consumable itemId in items, or -1. */
    int indexOf(int itemId) {
        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i].itemId == itemId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The entry of equipment itemId at grade in equipment, or -1. */
    int indexOf(int itemId, int grade) {
        if (this.equipment != null) {
            for (int i = 0; i < this.equipment.length; i++) {
                if (this.equipment[i].itemId == itemId && this.equipment[i].grade == grade) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Drops the entries that have none left, and empties an array with no entry left. */
    void compact() {
        int n = 0;
        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i].count > 0) {
                    n++;
                }
            }
            ItemDrop[] kept = n == 0 ? null : new ItemDrop[n];
            n = 0;
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i].count > 0) {
                    kept[n++] = this.items[i];
                }
            }
            this.items = kept;
        }
        n = 0;
        if (this.equipment != null) {
            for (int i = 0; i < this.equipment.length; i++) {
                if (this.equipment[i].count > 0) {
                    n++;
                }
            }
            Channel[] kept = n == 0 ? null : new Channel[n];
            n = 0;
            for (int i = 0; i < this.equipment.length; i++) {
                if (this.equipment[i].count > 0) {
                    kept[n++] = this.equipment[i];
                }
            }
            this.equipment = kept;
        }
        writeRows();
    }

    /** Rebuilds items and equipment from itemRows and equipmentRows, as a load leaves them. */
    void buildChannels() {
        this.items = null;
        if (this.itemRows != null) {
            this.items = new ItemDrop[this.itemRows.length];
            for (int i = 0; i < this.items.length; i++) {
                this.items[i] = new ItemDrop(this.itemRows[i][0], this.itemRows[i][1]);
            }
        }
        this.equipment = null;
        if (this.equipmentRows != null) {
            this.equipment = new Channel[this.equipmentRows.length];
            for (int i = 0; i < this.equipment.length; i++) {
                this.equipment[i] = new Channel(this.equipmentRows[i][0], this.equipmentRows[i][1], this.equipmentRows[i][2]);
            }
        }
    }

    private void writeRows() {
        this.itemRows = null;
        if (this.items != null) {
            this.itemRows = new int[this.items.length][];
            for (int i = 0; i < this.items.length; i++) {
                this.itemRows[i] = new int[]{this.items[i].itemId, this.items[i].count};
            }
        }
        this.equipmentRows = null;
        if (this.equipment != null) {
            this.equipmentRows = new int[this.equipment.length][];
            for (int i = 0; i < this.equipment.length; i++) {
                this.equipmentRows[i] = new int[]{this.equipment[i].itemId, this.equipment[i].grade, this.equipment[i].count};
            }
        }
    }
}
