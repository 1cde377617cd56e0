/**
 * A consumable: a stack of count pieces of item itemId, with the values of its row in TABLE. The
 * rows cover the items the shipped battles drop (ids 0, 1, 3, 4 and 5, the drop row of enemies
 * below level 30), which are also the goods of the battle shop, the chest and the quest rewards.
 */
public final class ItemDrop {
    /**
     * One row per item id: id, price, category, primaryValue, secondaryValue, primaryBonus,
     * secondaryBonus, targetAll, freeAction.
     * Category 0 restores: primaryValue percent of the maximum 生命 plus primaryBonus, the same for
     * 真气 with the secondary values; both at 100 is a full restore that also fills 怒气, and only
     * an item with both values can raise a fallen hero. Category 1 adds primaryValue to 怒气.
     * Category 2 cures: primaryValue 1 stun, 2 poison, 3 confusion, 4 all.
     */
    private static final int[][] TABLE = {
            {0, 50, 0, 30, 0, 20, 0, 0, 0},
            {1, 60, 0, 0, 30, 0, 10, 0, 0},
            {3, 300, 0, 100, 100, 0, 0, 0, 0},
            {4, 80, 1, 30, 0, 0, 0, 0, 0},
            {5, 40, 2, 4, 0, 0, 0, 0, 0}
    };
    private static final String[] NAMES = {"金创药", "回气散", "还魂丹", "怒气丹", "解毒散"};
    private static final String[] DESCRIPTIONS = {
            "恢复一人30%的生命",
            "恢复一人30%的真气",
            "完全恢复一人的生命、真气和怒气，可以救起倒下的同伴",
            "增加一人30点怒气",
            "解除一人所有的异常状态"
    };

    int itemId;
    int count;
    String name;
    String description;
    int price;
    int category;
    int primaryValue;
    int secondaryValue;
    int primaryBonus;
    int secondaryBonus;
    int targetAll;
    int freeAction;

    ItemDrop(int itemId, int count) {
        int r = 0;
        while (TABLE[r][0] != itemId) {
            r++;
        }
        int[] row = TABLE[r];
        this.itemId = itemId;
        this.count = count;
        this.name = NAMES[r];
        this.description = DESCRIPTIONS[r];
        this.price = row[1];
        this.category = row[2];
        this.primaryValue = row[3];
        this.secondaryValue = row[4];
        this.primaryBonus = row[5];
        this.secondaryBonus = row[6];
        this.targetAll = row[7];
        this.freeAction = row[8];
    }
}
