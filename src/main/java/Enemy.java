/**
 * An enemy of a battle, built from its row in TABLE for the level the battle set-up gives it. The
 * rows cover the enemy ids that the shipped maps and scripted battles produce: random battles on
 * map 1 (ids 0, 1) and map 3 (ids 3, 4), and the scripted battles of chapters 3 (23, 24), 6 (25),
 * 8 (26), 12 (27) and 16 (28).
 */
public final class Enemy {
    /**
     * One row per enemy id: id, hp, hp per level, attack, attack per level, defense, defense per
     * level, crit %, dodge %, exp, exp per level, gold, gold per level, stun / poison / confuse
     * resistance (per mille), then two skill ids (GameData rows 24..31, all aimed at heroes; -1 is
     * an empty slot).
     */
    private static final int[][] TABLE = {
            {0, 150, 25, 40, 6, 5, 1, 5, 3, 3, 1, 10, 3, 100, 100, 100, 25, -1},
            {1, 140, 24, 44, 6, 4, 1, 6, 5, 3, 1, 12, 3, 100, 150, 100, 24, -1},
            {3, 180, 26, 46, 6, 6, 1, 5, 3, 4, 1, 15, 3, 100, 100, 150, 26, -1},
            {4, 190, 27, 48, 6, 7, 1, 6, 4, 4, 1, 16, 3, 150, 100, 100, 27, -1},
            {23, 260, 30, 35, 6, 6, 1, 5, 3, 5, 1, 30, 5, 300, 300, 300, 25, -1},
            {24, 240, 30, 38, 6, 5, 1, 6, 4, 5, 1, 30, 5, 300, 300, 300, 24, -1},
            {25, 300, 10, 30, 1, 8, 1, 8, 4, 10, 2, 100, 10, 500, 500, 500, 27, 28},
            {26, 310, 10, 31, 1, 8, 1, 8, 5, 10, 2, 100, 10, 500, 500, 500, 26, 29},
            {27, 320, 10, 32, 1, 9, 1, 8, 5, 12, 2, 120, 10, 500, 500, 500, 30, 24},
            {28, 330, 10, 33, 1, 10, 1, 9, 5, 12, 2, 150, 10, 500, 500, 500, 31, 30}
    };
    /** Names in the order of TABLE's rows. */
    private static final String[] NAMES = {"僵尸", "游魂", "小混混", "混混头目", "牛头", "马面", "阎王", "小混混", "白蛇", "玄蛇"};

    String name;
    int id;
    int level;
    int hp;
    int maxHp;
    int attack;
    int defense;
    int critRate;
    int dodgeRate;
    int exp;
    int gold;
    int[] resistances;
    int[] skills;

    Enemy(int id, int level) {
        int r = 0;
        while (TABLE[r][0] != id) {
            r++;
        }
        int[] row = TABLE[r];
        this.name = NAMES[r];
        this.id = id;
        this.level = level;
        this.maxHp = row[1] + level * row[2];
        this.hp = this.maxHp;
        this.attack = row[3] + level * row[4];
        this.defense = row[5] + level * row[6];
        this.critRate = row[7];
        this.dodgeRate = row[8];
        this.exp = row[9] + level * row[10];
        this.gold = row[11] + level * row[12];
        this.resistances = new int[]{row[13], row[14], row[15]};
        this.skills = new int[]{row[16], row[17]};
    }
}
