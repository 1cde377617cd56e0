/**
 * The loot of a treasure chest: rewards[k] = {row of HeroEquipment.rewardTable, amount}, taken one
 * at a time, and messages[k] the line shown for it. Chest 0 is the one the shipped maps place.
 */
public final class BattleState {
    /** One entry per chest id: its reward rows. */
    private static final int[][][] CHESTS = {
            {{0, 2}, {4, 2}, {30, 1}, {31, 1}}
    };

    int[][] rewards;
    String[] messages;

    BattleState(int chestId) {
        this.rewards = CHESTS[chestId];
        this.messages = new String[this.rewards.length];
        for (int k = 0; k < this.rewards.length; k++) {
            int kind = HeroEquipment.rewardTable[this.rewards[k][0]][0];
            int sub = HeroEquipment.rewardTable[this.rewards[k][0]][1];
            int amount = this.rewards[k][1];
            if (kind == 0) {
                // Money subtypes 0, 1 and 2 pay 50, 150 and 200 a unit, as the chest screen grants.
                int unit = sub == 0 ? 50 : (sub == 1 ? 150 : 200);
                this.messages[k] = "得到" + amount * unit + "两";
            } else if (kind == 1) {
                this.messages[k] = "得到" + new ItemDrop(sub, amount).name + "x" + amount;
            } else {
                this.messages[k] = "得到" + new Channel(sub, 0, amount).name + "x" + amount;
            }
        }
    }
}
