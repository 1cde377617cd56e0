/**
 * A quest record, rebuilt from its saved counters: quests[id] = new Actor2(id, stage, progress).
 * stage 0 is the offer, 1 taken with the goal unmet, 2 the goal met; maxCount ends the quest.
 * The script of the current stage is MenuData.stages[taskId][stage].
 */
public final class Actor2 {
    /**
     * One row per quest: type (0 money, 1 kill, 2 items, 3 equipment, 5 find a person), giver map,
     * giver NPC type, target (enemy, item or equipment id, or for type 5 the person's map),
     * targetSlot (the amount to reach, or for type 5 the person's NPC type), maxCount.
     */
    private static final int[][] TABLE = {
            {1, 0, 26, 0, 3, 3},
            {5, 0, 39, 0, 13, 3},
            {5, 0, 40, 3, 25, 3},
            {2, 3, 20, 5, 3, 3},
            {5, 3, 38, 4, 20, 3},
            {2, 0, 17, 0, 1, 3}
    };
    /** Per quest, its rewards {kind, id, amount}: kind 0 money, 1 experience, 2 item, 3 equipment, 5 a person found. */
    private static final int[][][] REWARDS = {
            {{0, 0, 200}, {2, 0, 2}, {1, 0, 50}},
            {{5, 0, 13}, {3, 3, 1}},
            {{5, 0, 25}, {0, 0, 100}},
            {{0, 0, 300}},
            {{5, 0, 20}, {3, 2, 1}},
            {{0, 0, 100}}
    };
    private static final String[] TITLES = {"除掉僵尸", "王家小子", "寻找小虎子", "收集解毒散", "进城的儿子", "金创药"};
    private static final String[] DESCRIPTIONS = {
            "王大妈说村外有僵尸出没，去打倒三只僵尸。",
            "王大叔家的小子放学没回家，去找到他。",
            "宁采臣托你去找走失的小虎子。",
            "村民需要三包解毒散。",
            "老太太的儿子进了沛县还没回来，去找到他。",
            "酒鬼喝醉摔伤了，老者要一瓶金创药救他。"
    };

    int taskId;
    int stage;
    int progress;
    boolean done;
    boolean found;
    boolean active;
    int type;
    int giver;
    int giverType;
    int target;
    int targetSlot;
    int maxCount;
    int[][] steps;
    int[][] rewards;
    String title;
    String description;

    Actor2(int id, int stage, int progress) {
        this.taskId = id;
        this.stage = stage;
        this.progress = progress;
        this.type = TABLE[id][0];
        this.giver = TABLE[id][1];
        this.giverType = TABLE[id][2];
        this.target = TABLE[id][3];
        this.targetSlot = TABLE[id][4];
        this.maxCount = TABLE[id][5];
        this.rewards = REWARDS[id];
        this.title = TITLES[id];
        this.description = DESCRIPTIONS[id];
        this.done = stage >= this.maxCount;
        // After its first stage a quest to find someone is met at its giver, no longer at the person.
        this.found = stage >= 1;
        this.active = stage >= 1;
        if (stage < MenuData.stages[id].length) {
            this.steps = MenuData.stages[id][stage];
        }
    }
}
