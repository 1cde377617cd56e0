/**
 * A piece of equipment: count pieces of item itemId forged to grade, with the values of its row in
 * TABLE. Channel(-1, -1, 0) is an empty equipment slot. The rows cover the equipment that the
 * shipped chest and shops hand out (ids 1..4, one for each slot).
 *
 * The stat methods give what the piece adds to each HeroEquipment sum, grade included:
 * maxHp() to the maximum 生命 (calcMaxHp), maxMana() to the maximum 真气 (calcMaxMana), minDamage() and
 * maxDamage() to the least and greatest damage (calcMinDamage, calcMaxDamage), defense() to 防御 (calcDefense);
 * HeroEquipment adds baseCrit + grade * critGrowth to 暴击 (calcCrit), baseDodge + grade *
 * dodgeGrowth to 闪避 (calcDodge), and baseStats[t] + grade * statGrowth[t] to resistance t.
 */
public final class Channel {
    /**
     * One row per equipment id: id, slot (0 weapon, 1 clothes, 2 wrist, 3 shoes), weaponType (the
     * hero class a weapon needs, 3 on the other slots), requiredLevel, price, then base and per
     * grade values: 生命, 生命+, 真气, 真气+, least damage, greatest damage, damage+, 防御, 防御+,
     * 暴击, 暴击+, 闪避, 闪避+.
     */
    private static final int[][] TABLE = {
            {1, 0, 0, 0, 200, 0, 0, 0, 0, 20, 25, 8, 0, 0, 0, 0, 0, 0},
            {2, 1, 3, 0, 150, 40, 15, 0, 0, 0, 0, 0, 3, 1, 0, 0, 0, 0},
            {3, 2, 3, 0, 120, 0, 0, 20, 8, 0, 0, 0, 0, 0, 2, 1, 0, 0},
            {4, 3, 3, 0, 100, 20, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1}
    };
    private static final String[] NAMES = {"铁剑", "布衣", "护腕", "草鞋"};
    private static final String[] DESCRIPTIONS = {
            "普通的铁剑，增加攻击",
            "粗布做的衣服，增加生命和防御",
            "皮制护腕，增加真气和暴击",
            "草编的鞋子，增加生命和闪避"
    };

    int itemId;
    int grade;
    int count;
    String name;
    String description;
    int slot;
    int weaponType;
    int requiredLevel;
    int price;
    int baseCrit;
    int critGrowth;
    int baseDodge;
    int dodgeGrowth;
    int[] baseStats;
    int[] statGrowth;
    private int[] row;

    Channel(int itemId, int grade, int count) {
        this.itemId = itemId;
        this.grade = grade;
        this.count = count;
        if (itemId < 0) {
            this.name = "无";
            return;
        }
        int r = 0;
        while (TABLE[r][0] != itemId) {
            r++;
        }
        this.row = TABLE[r];
        this.name = NAMES[r];
        this.description = DESCRIPTIONS[r];
        this.slot = this.row[1];
        this.weaponType = this.row[2];
        this.requiredLevel = this.row[3];
        this.price = this.row[4];
        this.baseCrit = this.row[14];
        this.critGrowth = this.row[15];
        this.baseDodge = this.row[16];
        this.dodgeGrowth = this.row[17];
        this.baseStats = new int[4];
        this.statGrowth = new int[4];
    }

    int maxHp() {
        return this.row[5] + this.grade * this.row[6];
    }

    int maxMana() {
        return this.row[7] + this.grade * this.row[8];
    }

    int minDamage() {
        return this.row[9] + this.grade * this.row[11];
    }

    int maxDamage() {
        return this.row[10] + this.grade * this.row[11];
    }

    int defense() {
        return this.row[12] + this.grade * this.row[13];
    }
}
