/**
 * A skill: row id of GameData.skillStats with its name from GameData.moveNames. Rows 0..23 are the
 * heroes' skills (HeroEquipment.skillIds), rows 24..31 the enemies'. level is the learned level
 * (-1 for a locked entry); HeroEquipment keeps it, and the values are the row's at every level.
 */
public final class Item {
    String name;
    String description;
    /** The price line of the skill menu: the cost and the gauge it is paid from. */
    String costText;
    /** 0 enemies, 1 heal standing heroes, 2 attack bonus, 3 nothing, 4 heal or revive, 5 cure. */
    int targetType;
    /** 0 pays cost from 真气, 1 from the 0..100 怒气 gauge (the ultimates, icon 10). */
    int costType;
    /** 0 none, 1 stun, 2 poison, 3 confuse, 4 cuts defense by statusValue percent. */
    int statusType;
    /** 1..5; 5 bursts over the whole enemy side. */
    int targetCount;
    /** Percent of the normal damage, or percent healed. */
    int power;
    int statusValue;
    int cost;
    int element;
    int unlockLevel;
    int maxLevel;
    int levelStep;
    int effectId;
    int effectAction;

    Item(int id, int level) {
        int[] row = GameData.skillStats[id];
        this.name = GameData.moveNames[id];
        this.targetType = row[0];
        this.costType = row[1];
        this.statusType = row[2];
        this.targetCount = row[3];
        this.power = row[4];
        this.statusValue = row[5];
        this.cost = row[7];
        this.element = row[8];
        this.unlockLevel = row[10];
        this.maxLevel = row[11];
        this.levelStep = row[12];
        this.effectId = row[13];
        this.effectAction = row[14];
        this.costText = (this.costType == 0 ? "真气 " : "怒气 ") + this.cost;
        this.description = describe();
    }

    /** The skill's own values in words, as the menus show them. */
    private String describe() {
        StringBuffer sb = new StringBuffer();
        switch (this.targetType) {
            case 0:
                sb.append(this.targetCount >= 5 ? "攻击全体敌人" : (this.targetCount == 1 ? "攻击一个敌人" : "攻击" + this.targetCount + "个敌人"));
                sb.append("，威力").append(this.power).append("%");
                break;
            case 1:
                sb.append("恢复我方生命").append(this.power).append("%");
                break;
            case 2:
                sb.append("提升我方攻击").append(this.power).append("%");
                break;
            case 4:
                sb.append("复活并恢复生命").append(this.power).append("%");
                break;
            case 5:
                sb.append("解除我方异常状态");
                break;
            default:
                break;
        }
        switch (this.statusType) {
            case 1:
                sb.append("，定身").append(this.statusValue).append("回合");
                break;
            case 2:
                sb.append("，中毒").append(this.statusValue).append("回合");
                break;
            case 3:
                sb.append("，混乱").append(this.statusValue).append("回合");
                break;
            case 4:
                sb.append("，无视").append(this.statusValue).append("%防御");
                break;
            default:
                break;
        }
        return sb.toString();
    }
}
