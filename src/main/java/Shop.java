/**
 * The goods of a shop. Only the battle shop (number 3) is opened; it sells consumables, and its
 * screen reads goods[0], at least three of them.
 */
public final class Shop {
    /** One row per shop: the shop number, then the item ids it sells. */
    private static final int[][] TABLE = {
            {3, 0, 1, 4, 5}
    };

    ItemDrop[][] goods;

    Shop(int shopNumber) {
        int r = 0;
        while (TABLE[r][0] != shopNumber) {
            r++;
        }
        this.goods = new ItemDrop[1][TABLE[r].length - 1];
        for (int i = 0; i < this.goods[0].length; i++) {
            this.goods[0][i] = new ItemDrop(TABLE[r][i + 1], 1);
        }
    }
}
