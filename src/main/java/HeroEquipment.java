/**
 * Two indexing schemes coexist. statBase, names, skillLevels and heroSkills are indexed by hero id
 * (0..3, given their sizes). slotState and equippedPieces are indexed by the row that indexOf finds for
 * that id. For hero 0 both are 0, so mixing them up only shows with later heroes.
 */
public final class HeroEquipment {
    int[][] statBase = null;
    public static final byte[][] skillIds;
    public int[][] skillLevels;
    String[] names = null;
    // One row per hero: id, level, current values, counters, then four (item, level) pairs in columns 6..13
    int[][] slotState = null;
    public Channel[][] equippedPieces = null;
    public Channel[] candidates = null;
    public int[][] candidatePairs = null;
    public static final String[] descriptions = {
            "华山剑宗弟子，剑宗掌门段子羽的爱徒。善于用剑，最终凭独孤九剑独步江湖。为人侠义。",
            "华山剑宗大弟子，剑法精深，外表英俊潇洒，风度翩翩。",
            "华山气宗弟子，掌门陈若雨的独生女，虽为女子却在气宗中剑法超群，一般男儿都难以近身。",
            "铁剑帮帮主韩岳峰之女，善于用鞭，身法敏捷，武功自有独到之处。",
            "残剑养女，深得残剑武功精髓，武艺高强，剑法犀利。"
    };
    public ChannelTable table = null;
    int money = 0;
    int crystalCount = 10;
    int bonusMaxHp = 0;
    int bonusMaxMana = 0;
    int bonusDefense = 0;
    int bonusCrit = 0;
    int[] fighterIds;
    int[] activeIds;
    public Item[][] heroSkills;
    public static final int[][] rewardTable;
    public static int[] playerPosition;

    HeroEquipment() {
        // Three positions, with -1 marking a free one; hero 0 starts in the first.
        fighterIds = new int[]{
                0,
                -1,
                -1
        };
        activeIds = null;
        heroSkills = null;
        initState();
    }

    private void initState() {
        this.statBase = new int[4][25];
        this.names = new String[4];
        this.slotState = new int[1][14];
        this.heroSkills = new Item[4][1];
        // Only hero 0's stats and name are loaded here; other statBase rows stay zero until
        // addHero loads them.
        loadTables(0);
        this.skillLevels = new int[skillIds.length][];
        for (int i = 0; i < skillIds.length; i++) {
            this.skillLevels[i] = new int[skillIds[i].length];
        }
        int i;
        for (i = 0; i < skillIds.length; i++) {
            for (int j = 0; j < skillIds[i].length; j++) {
                // Entry 0 of every hero starts unlocked at level 0; -1 marks a locked entry, which
                // refreshSkills leaves out.
                if (j == 0) {
                    this.skillLevels[i][j] = 0;
                } else {
                    this.skillLevels[i][j] = -1;
                }
            }
        }
        for (i = 0; i < skillIds.length; i++) {
            refreshSkills(i);
        }
        this.fighterIds[0] = 0;
        this.equippedPieces = new Channel[1][4];
        for (i = 0; i < this.equippedPieces[0].length; i++) {
            this.equippedPieces[0][i] = new Channel(-1, -1, 0);
        }
        this.slotState[0][0] = 0;
        this.slotState[0][1] = 0;
        // equippedPieces must exist before this call, because calcMaxHp goes through findSlot, which
        // reads equippedPieces[0]. Columns 6..13 are still 0 at this point and are set to -1 just after.
        this.slotState[0][2] = calcMaxHp(0);
        this.slotState[0][3] = calcMaxMana(0);
        this.slotState[0][4] = 0;
        this.slotState[0][5] = 0;
        this.slotState[0][6] = -1;
        this.slotState[0][7] = -1;
        this.slotState[0][8] = -1;
        this.slotState[0][9] = -1;
        this.slotState[0][10] = -1;
        this.slotState[0][11] = -1;
        this.slotState[0][12] = -1;
        this.slotState[0][13] = -1;
        this.activeIds = new int[1];
        this.activeIds[0] = 0;
        this.table = new ChannelTable();
    }


    /**
     * The stored level changes first because calcMaxHp and calcMaxMana read it. Columns 2 and 3
     * are reset to the new full values, and the unlock result is discarded.
     */
    public final void upgrade(int heroId, int level) {
        int index = indexOf(heroId);
        this.slotState[index][1] = level;
        setHp(heroId, calcMaxHp(heroId));
        setMana(heroId, calcMaxMana(heroId));
        checkUnlock(this.slotState[index][0]);
    }

    /**
     * heroId indexes skillLevels and skillIds and is
     * passed to getLevel. An entry unlocks at level 0 when the hero reaches its unlockLevel, then
     * gains one level per levelStep, capped at maxLevel. Returns {flag, index} for the last entry
     * that was unlocked (flag 0) or landed exactly on a step (flag 1), or {-1, -1} when neither
     * happened.
     */
    public final int[] checkUnlock(int heroId) {
        int flag = -1;
        int idx = -1;
        int currentLevel = getLevel(heroId);
        for (int i = 0; i < this.skillLevels[heroId].length; i++) {
            Item entry = new Item(skillIds[heroId][i], this.skillLevels[heroId][i]);
            if (currentLevel == entry.unlockLevel) {
                if (this.skillLevels[heroId][i] == -1) {
                    idx = i;
                    flag = 0;
                    this.skillLevels[heroId][i] = 0;
                }
            } else if (currentLevel > entry.unlockLevel) {
                if (this.skillLevels[heroId][i] == -1) {
                    idx = i;
                    flag = 0;
                    this.skillLevels[heroId][i] = 0;
                }
                // This is tested against the stored level before it is recomputed below. Example:
                // unlockLevel 5, levelStep 3, stored level 1. At hero level 11 = 5 + 2*3 the flag
                // becomes 1 and the level becomes (11-5)/3 = 2. Passing a threshold without
                // landing on it raises the level but sets no flag.
                if (currentLevel == entry.unlockLevel + (this.skillLevels[heroId][i] + 1) * entry.levelStep) {
                    idx = i;
                    flag = 1;
                }
                // levelStep must be nonzero for any entry the hero has passed, or this division
                // throws ArithmeticException.
                this.skillLevels[heroId][i] = (currentLevel - entry.unlockLevel) / entry.levelStep;
                if (this.skillLevels[heroId][i] > entry.maxLevel) {
                    this.skillLevels[heroId][i] = entry.maxLevel;
                }
            }
            refreshSkills(heroId);
        }
        int[] result = new int[2];
        result[0] = flag;
        result[1] = idx;
        return result;
    }

    /**
     * Removes the hero from activeIds and fighterIds, then fills free fighterIds positions with
     * active heroes not yet there, in activeIds order, up to three. Does nothing when activeIds is
     * null, and the hero's slotState row is kept.
     */
    public final void removeHero(int heroId) {
        if (this.activeIds != null) {
            int activeIndex = 0;
            boolean found = false;
            for (int m = 0; m < this.activeIds.length; m++) {
                if (this.activeIds[m] == heroId) {
                    activeIndex = m;
                    found = true;
                    break;
                }
            }
            if (found) {
                int[] newActive = new int[this.activeIds.length - 1];
                for (int p = 0; p < newActive.length; p++) {
                    if (p < activeIndex) {
                        newActive[p] = this.activeIds[p];
                    } else {
                        newActive[p] = this.activeIds[p + 1];
                    }
                }
                this.activeIds = null;
                this.activeIds = new int[newActive.length];
                for (int p = 0; p < newActive.length; p++) {
                    this.activeIds[p] = newActive[p];
                }
            }
            for (int q = 0; q < this.fighterIds.length; q++) {
                if (this.fighterIds[q] == heroId) {
                    this.fighterIds[q] = -1;
                    break;
                }
            }
            for (int r = 0; r < this.activeIds.length; r++) {
                // Counts occupied positions (>= 0); the limit of 3 matches the length of
                // fighterIds.
                int takenCount = 0;
                int current = this.activeIds[r];
                int equippedPos = -1;
                for (int t = 0; t < this.fighterIds.length; t++) {
                    if (this.fighterIds[t] == current) {
                        equippedPos = t;
                        break;
                    }
                }
                for (int u = 0; u < this.fighterIds.length; u++) {
                    if (this.fighterIds[u] >= 0) {
                        takenCount++;
                    }
                }
                if (equippedPos == -1 && takenCount < 3) {
                    for (int v = 0; v < this.fighterIds.length; v++) {
                        if (this.fighterIds[v] < 0) {
                            this.fighterIds[v] = this.activeIds[r];
                            break;
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Adds a hero, not an item. It appends a slotState row and a equippedPieces row, loads the hero's
     * tables, marks the hero active and puts it into the first free fighterIds position. The row
     * is appended even when id already has one, and indexOf keeps returning the earlier row. Only
     * activeIds and fighterIds are checked for duplicates.
     */
    public final void addHero(int id) {
        int[][] oldState = new int[this.slotState.length][this.slotState[0].length];
        for (int i = 0; i < oldState.length; i++) {
            for (int j = 0; j < oldState[0].length; j++) {
                oldState[i][j] = this.slotState[i][j];
            }
        }
        this.slotState = null;
        this.slotState = new int[oldState.length + 1][oldState[0].length];
        for (int i = 0; i < oldState.length; i++) {
            for (int j = 0; j < oldState[0].length; j++) {
                this.slotState[i][j] = oldState[i][j];
            }
        }
        Channel[][] oldMods = new Channel[this.equippedPieces.length][this.equippedPieces[0].length];
        for (int k = 0; k < oldMods.length; k++) {
            for (int j = 0; j < oldMods[0].length; j++) {
                oldMods[k][j] = this.equippedPieces[k][j];
            }
        }
        this.equippedPieces = null;
        this.equippedPieces = new Channel[oldMods.length + 1][oldMods[0].length];
        for (int k = 0; k < oldMods.length; k++) {
            for (int j = 0; j < oldMods[0].length; j++) {
                this.equippedPieces[k][j] = oldMods[k][j];
            }
        }
        for (int k = 0; k < this.equippedPieces[0].length; k++) {
            this.equippedPieces[oldMods.length][k] = new Channel(-1, -1, 0);
        }
        // Must run before calcMaxHp below, which reads statBase[id]. Column 0 must also hold id
        // before those calls so indexOf finds the new row.
        loadTables(id);
        this.slotState[oldState.length][0] = id;
        this.slotState[oldState.length][1] = 0;
        this.slotState[oldState.length][2] = calcMaxHp(id);
        this.slotState[oldState.length][3] = calcMaxMana(id);
        this.slotState[oldState.length][4] = 0;
        this.slotState[oldState.length][5] = 0;
        this.slotState[oldState.length][6] = -1;
        this.slotState[oldState.length][7] = -1;
        this.slotState[oldState.length][8] = -1;
        this.slotState[oldState.length][9] = -1;
        this.slotState[oldState.length][10] = -1;
        this.slotState[oldState.length][11] = -1;
        this.slotState[oldState.length][12] = -1;
        this.slotState[oldState.length][13] = -1;
        if (this.activeIds != null) {
            boolean alreadyActive = false;
            for (int k = 0; k < this.activeIds.length; k++) {
                if (this.activeIds[k] == id) {
                    alreadyActive = true;
                    break;
                }
            }
            if (alreadyActive) {
                System.gc();
                return;
            }
            int[] oldActive = new int[this.activeIds.length];
            for (int k = 0; k < this.activeIds.length; k++) {
                oldActive[k] = this.activeIds[k];
            }
            this.activeIds = null;
            this.activeIds = new int[oldActive.length + 1];
            for (int k = 0; k < oldActive.length; k++) {
                this.activeIds[k] = oldActive[k];
            }
            this.activeIds[oldActive.length] = id;
        } else {
            this.activeIds = new int[1];
            this.activeIds[0] = id;
        }
        // Stops at the first position that already holds id or is free (-1). With all three
        // positions taken, the hero stays in activeIds only.
        for (int i = 0; i < this.fighterIds.length; i++) {
            if (this.fighterIds[i] == id) {
                break;
            }
            if (this.fighterIds[i] == -1) {
                this.fighterIds[i] = id;
                break;
            }
        }
        System.gc();
    }

    /**
     * Rebuilds equippedPieces from columns 6..13 so equippedPieces[i][j] matches slot j of row i; every
     * previous Channel is replaced.
     */
    public final void rebuildSlots() {
        this.equippedPieces = null;
        this.equippedPieces = new Channel[this.slotState.length][4];
        for (int i = 0; i < this.equippedPieces.length; i++) {
            for (int j = 0; j < 4; j++) {
                this.equippedPieces[i][j] = new Channel(this.slotState[i][6 + j * 2], this.slotState[i][7 + j * 2], 0);
            }
        }
    }

    /**
     * slot is the slot number 0..3, and itemId and grade are those of the equipment
     * to put there. One of the new item is taken from table, and the old item, if any, is given back.
     * Negative values just empty the slot. Attack and defense columns are not recomputed. An
     * exception, such as from an id with no row (index -1), is printed and keeps any changes
     * already made.
     */
    public final void equip(int id, int slot, int itemId, int grade) {
        try {
            int index = indexOf(id);
            if (itemId >= 0 && grade >= 0) {
                this.table.removeEquipment(this.table.indexOf(itemId, grade), 1);
            }
            if (this.slotState[index][6 + slot * 2] >= 0 && this.slotState[index][7 + slot * 2] >= 0) {
                this.table.addItem(this.slotState[index][6 + slot * 2], this.slotState[index][7 + slot * 2], 1);
            }
            this.slotState[index][6 + slot * 2] = itemId;
            this.slotState[index][7 + slot * 2] = grade;
            this.equippedPieces[index][slot] = null;
            this.equippedPieces[index][slot] = new Channel(this.slotState[index][6 + slot * 2], this.slotState[index][7 + slot * 2], 0);
        } catch (Exception e) {
            System.out.println("主角类换装备函数出错" + e);
        }
    }

    /**
     * Rebuilds the hero's list from unlocked entries only (level >= 0), in skillIds order. With
     * none unlocked the array is empty, not null.
     */
    public final void refreshSkills(int id) {
        int validCount = 0;
        for (int i = 0; i < this.skillLevels[id].length; i++) {
            if (this.skillLevels[id][i] >= 0) validCount++;
        }
        int idx = 0;
        this.heroSkills[id] = null;
        this.heroSkills[id] = new Item[validCount];
        for (int j = 0; j < this.skillLevels[id].length; j++) {
            if (this.skillLevels[id][j] >= 0) {
                this.heroSkills[id][idx++] = new Item(skillIds[id][j], this.skillLevels[id][j]);
            }
        }
    }

    /**
     * Lists items in table.equipment that the hero could put in slot slotType (used as slot number
     * 0..3). Each needs requiredLevel at most the hero's level and must not be the exact pair
     * already in that slot; slot 0 also needs weaponType equal to statBase[id][8]. Distinct
     * pairs go into candidates, which is null when none qualify.
     */
    public final void listCandidates(int slotType, int id) {
        this.candidatePairs = null;
        int index = indexOf(id);
        if (this.table.equipment != null) {
            for (int k = 0; k < this.table.equipment.length; k++) {
                if (slotType == 0) {
                    if (this.table.equipment[k].slot == slotType && this.table.equipment[k].weaponType == getWeaponType(id) && this.table.equipment[k].requiredLevel <= this.slotState[index][1] && (this.table.equipment[k].itemId != this.slotState[index][6 + slotType * 2] || this.table.equipment[k].grade != this.slotState[index][7 + slotType * 2])) {
                        addEntry(this.table.equipment[k].itemId, this.table.equipment[k].grade);
                    }
                } else if (this.table.equipment[k].slot == slotType && this.table.equipment[k].requiredLevel <= this.slotState[index][1] && (this.table.equipment[k].itemId != this.slotState[index][6 + slotType * 2] || this.table.equipment[k].grade != this.slotState[index][7 + slotType * 2])) {
                    addEntry(this.table.equipment[k].itemId, this.table.equipment[k].grade);
                }
            }
        }
        if (this.candidatePairs != null) {
            this.candidates = null;
            this.candidates = new Channel[this.candidatePairs.length];
            for (int k = 0; k < this.candidatePairs.length; k++) {
                this.candidates[k] = new Channel(this.candidatePairs[k][0], this.candidatePairs[k][1], 0);
            }
        } else {
            this.candidates = null;
        }
    }

    public final int getWeaponType(int id) {
        return this.statBase[id][8];
    }

    /**
     * Applies items[rowIndex + scrollOffset] to the hero at activeIds[activeIndex]. Category 0 with both values
     * at 100 resets columns 2 and 3 to their full values and speed to 100. With both values above
     * 0 it adds a share of each full value plus a flat bonus. Example: full 200, current 50,
     * primaryValue 30, primaryBonus 10 gives 50 + 60 + 10 = 120, capped at 200. A single-stat
     * effect applies only while column 2 is above 0. Category 1 adds primaryValue to speed, capped
     * at 100; other categories do nothing.
     */
    public final void applyItemEffect(int activeIndex, int rowIndex, int scrollOffset) {
        if (this.table.items[rowIndex + scrollOffset].category == 0) {
            if (this.table.items[rowIndex + scrollOffset].primaryValue > 0 && this.table.items[rowIndex + scrollOffset].secondaryValue > 0) {
                if (this.table.items[rowIndex + scrollOffset].primaryValue == 100 && this.table.items[rowIndex + scrollOffset].secondaryValue == 100) {
                    setHp(this.activeIds[activeIndex], calcMaxHp(this.activeIds[activeIndex]));
                    setMana(this.activeIds[activeIndex], calcMaxMana(this.activeIds[activeIndex]));
                    setRage(this.activeIds[activeIndex], 100);
                } else {
                    setHp(this.activeIds[activeIndex], clampAdd(getHp(this.activeIds[activeIndex]), calcMaxHp(this.activeIds[activeIndex]) * this.table.items[rowIndex + scrollOffset].primaryValue / 100 + this.table.items[rowIndex + scrollOffset].primaryBonus, calcMaxHp(this.activeIds[activeIndex])));
                    setMana(this.activeIds[activeIndex], clampAdd(getMana(this.activeIds[activeIndex]), calcMaxMana(this.activeIds[activeIndex]) * this.table.items[rowIndex + scrollOffset].secondaryValue / 100 + this.table.items[rowIndex + scrollOffset].secondaryBonus, calcMaxMana(this.activeIds[activeIndex])));
                }
            } else if (getHp(this.activeIds[activeIndex]) > 0) {
                if (this.table.items[rowIndex + scrollOffset].primaryValue > 0 && this.table.items[rowIndex + scrollOffset].secondaryValue == 0) {
                    setHp(this.activeIds[activeIndex], clampAdd(getHp(this.activeIds[activeIndex]), calcMaxHp(this.activeIds[activeIndex]) * this.table.items[rowIndex + scrollOffset].primaryValue / 100 + this.table.items[rowIndex + scrollOffset].primaryBonus, calcMaxHp(this.activeIds[activeIndex])));
                } else if (this.table.items[rowIndex + scrollOffset].primaryValue == 0 && this.table.items[rowIndex + scrollOffset].secondaryValue > 0) {
                    setMana(this.activeIds[activeIndex], clampAdd(getMana(this.activeIds[activeIndex]), calcMaxMana(this.activeIds[activeIndex]) * this.table.items[rowIndex + scrollOffset].secondaryValue / 100 + this.table.items[rowIndex + scrollOffset].secondaryBonus, calcMaxMana(this.activeIds[activeIndex])));
                }
            }
        } else if (this.table.items[rowIndex + scrollOffset].category == 1) {
            setRage(this.activeIds[activeIndex], clampAdd(getRage(this.activeIds[activeIndex]), this.table.items[rowIndex + scrollOffset].primaryValue, 100));
        }
    }

    /**
     * Caps only from above; a negative inc can take the result below zero.
     */
    private static int clampAdd(int value, int inc, int max) {
        return (value + inc >= max) ? max : (value + inc);
    }

    /**
     * Appends the pair (itemId, grade) unless the same pair is already there; null means the list is empty.
     */
    private void addEntry(int itemId, int grade) {
        boolean duplicate = false;
        if (this.candidatePairs == null) {
            this.candidatePairs = new int[1][2];
            this.candidatePairs[0][0] = itemId;
            this.candidatePairs[0][1] = grade;
        } else {
            for (int k = 0; k < this.candidatePairs.length; k++) {
                if (this.candidatePairs[k][0] == itemId && this.candidatePairs[k][1] == grade) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                int[][] copy = new int[this.candidatePairs.length][this.candidatePairs[0].length];
                int k;
                for (k = 0; k < copy.length; k++) {
                    for (int m = 0; m < copy[0].length; m++) {
                        copy[k][m] = this.candidatePairs[k][m];
                    }
                }
                this.candidatePairs = null;
                this.candidatePairs = new int[copy.length + 1][copy[0].length];
                for (k = 0; k < copy.length; k++) {
                    for (int m = 0; m < copy[0].length; m++) {
                        this.candidatePairs[k][m] = copy[k][m];
                    }
                }
                this.candidatePairs[copy.length][0] = itemId;
                this.candidatePairs[copy.length][1] = grade;
            }
        }
    }

    /**
     * row is a row index, not a hero id. Returns the first slot whose Channel matches (itemId, grade), or -1
     * when itemId or grade is negative or equippedPieces is null. Two slots holding the same pair both resolve to
     * that first Channel, so the calc methods still count it once per slot.
     */
    private int findSlot(int row, int itemId, int grade) {
        int slot = -1;
        if (this.equippedPieces != null && itemId >= 0 && grade >= 0) {
            for (int m = 0; m < this.equippedPieces[row].length; m++) {
                if (this.equippedPieces[row][m].itemId == itemId && this.equippedPieces[row][m].grade == grade) {
                    slot = m;
                    break;
                }
            }
            return slot;
        }
        return -1;
    }

    /**
     * Returns -1 when no row has this id; the accessors below then throw
     * ArrayIndexOutOfBoundsException.
     */
    public final int indexOf(int id) {
        for (int i = 0; i < this.slotState.length; i++) {
            if (this.slotState[i][0] == id)
                return i;
        }
        return -1;
    }

    public final int getLevel(int id) {
        int index = indexOf(id);
        return this.slotState[index][1];
    }

    public final void setLevel(int id, int level) {
        int index = indexOf(id);
        this.slotState[index][1] = level;
    }

    public final int getHp(int id) {
        int index = indexOf(id);
        return this.slotState[index][2];
    }

    public final void setHp(int id, int val) {
        int index = indexOf(id);
        this.slotState[index][2] = val;
    }

    public final int getMana(int id) {
        int index = indexOf(id);
        return this.slotState[index][3];
    }

    public final void setMana(int id, int val) {
        int index = indexOf(id);
        this.slotState[index][3] = val;
    }

    public final int getRage(int id) {
        int index = indexOf(id);
        return this.slotState[index][4];
    }

    public final void setRage(int id, int val) {
        int index = indexOf(id);
        this.slotState[index][4] = val;
    }

    public final int getExp(int id) {
        int index = indexOf(id);
        return this.slotState[index][5];
    }

    public final void setExp(int id, int val) {
        int index = indexOf(id);
        this.slotState[index][5] = val;
    }

    /**
     * Grows with the square of level + 1: level 0 needs 4, level 2 needs 36, level 9 needs 400.
     */
    public final int getExpNeeded(int id) {
        int index = indexOf(id);
        return 4 * (this.slotState[index][1] + 1) * (this.slotState[index][1] + 1);
    }

    /**
     * The maximum 生命 is statBase column 4, plus level times column 15, plus each equipped
     * slot's Channel, plus bonusMaxHp. Example: base 20, growth 3, level 5 gives 35 before
     * equipment.
     */
    public final int calcMaxHp(int id) {
        int index = indexOf(id);
        int total = this.statBase[id][4] + this.slotState[index][1] * this.statBase[id][15];
        for (int i = 0; i < 4; i++) {
            int slot = findSlot(index, this.slotState[index][6 + i * 2], this.slotState[index][7 + i * 2]);
            if (slot >= 0) {
                total += this.equippedPieces[index][slot].maxHp();
            }
        }
        return total + this.bonusMaxHp;
    }

    public final int calcMaxMana(int id) {
        int index = indexOf(id);
        int total = this.statBase[id][5] + this.slotState[index][1] * this.statBase[id][16];
        for (int i = 0; i < 4; i++) {
            int slot = findSlot(index, this.slotState[index][6 + i * 2], this.slotState[index][7 + i * 2]);
            if (slot >= 0) {
                total += this.equippedPieces[index][slot].maxMana();
            }
        }
        return total + this.bonusMaxMana;
    }

    public final int calcMinDamage(int id) {
        int index = indexOf(id);
        int total = this.statBase[id][1] + this.slotState[index][1] * this.statBase[id][13];
        for (int i = 0; i < 4; i++) {
            int slot = findSlot(index, this.slotState[index][6 + i * 2], this.slotState[index][7 + i * 2]);
            if (slot >= 0) {
                total += this.equippedPieces[index][slot].minDamage();
            }
        }
        return total;
    }

    public final int calcMaxDamage(int id) {
        int index = indexOf(id);
        int total = this.statBase[id][2] + this.slotState[index][1] * this.statBase[id][13];
        for (int i = 0; i < 4; i++) {
            int slot = findSlot(index, this.slotState[index][6 + i * 2], this.slotState[index][7 + i * 2]);
            if (slot >= 0) {
                total += this.equippedPieces[index][slot].maxDamage();
            }
        }
        return total;
    }

    public final int calcDefense(int id) {
        int index = indexOf(id);
        int total = this.statBase[id][3] + this.slotState[index][1] * this.statBase[id][14];
        for (int i = 0; i < 4; i++) {
            int slot = findSlot(index, this.slotState[index][6 + i * 2], this.slotState[index][7 + i * 2]);
            if (slot >= 0) {
                total += this.equippedPieces[index][slot].defense();
            }
        }
        return total + this.bonusDefense;
    }

    /**
     * Each equipped Channel adds baseCrit plus its grade times critGrowth.
     */
    public final int calcCrit(int id) {
        int index = indexOf(id);
        int total = this.statBase[id][6] + this.slotState[index][1] * this.statBase[id][17];
        for (int i = 0; i < 4; i++) {
            int slot = findSlot(index, this.slotState[index][6 + i * 2], this.slotState[index][7 + i * 2]);
            if (slot >= 0) {
                total += this.equippedPieces[index][slot].baseCrit + this.equippedPieces[index][slot].grade * this.equippedPieces[index][slot].critGrowth;
            }
        }
        return total + this.bonusCrit;
    }

    public final int calcDodge(int id) {
        int index = indexOf(id);
        int total = this.statBase[id][7] + this.slotState[index][1] * this.statBase[id][18];
        for (int i = 0; i < 4; i++) {
            int slot = findSlot(index, this.slotState[index][6 + i * 2], this.slotState[index][7 + i * 2]);
            if (slot >= 0) {
                total += this.equippedPieces[index][slot].baseDodge + this.equippedPieces[index][slot].grade * this.equippedPieces[index][slot].dodgeGrowth;
            }
        }
        return total;
    }

    /**
     * Same sum as calcMaxHp, but slot skipSlot is left out (-1 leaves none out) and a candidate
     * Channel(itemId, grade, 1) is added when itemId >= 0. Unlike calcMaxHp, bonusMaxHp is not added.
     */
    public final int previewMaxHp(int id, int skipSlot, int itemId, int grade) {
        int index = indexOf(id);
        int total = this.statBase[id][4] + this.slotState[index][1] * this.statBase[id][15];
        for (int k = 0; k < 4; k++) {
            int slot = findSlot(index, this.slotState[index][6 + k * 2], this.slotState[index][7 + k * 2]);
            if (slot >= 0 && k != skipSlot) {
                total += this.equippedPieces[index][slot].maxHp();
            }
        }
        if (itemId >= 0) {
            Channel candidate = new Channel(itemId, grade, 1);
            total += candidate.maxHp();
        }
        return total;
    }

    public final int previewMaxMana(int id, int skipSlot, int itemId, int grade) {
        int index = indexOf(id);
        int total = this.statBase[id][5] + this.slotState[index][1] * this.statBase[id][16];
        for (int k = 0; k < 4; k++) {
            int slot = findSlot(index, this.slotState[index][6 + k * 2], this.slotState[index][7 + k * 2]);
            if (slot >= 0 && k != skipSlot) {
                total += this.equippedPieces[index][slot].maxMana();
            }
        }
        if (itemId >= 0) {
            Channel candidate = new Channel(itemId, grade, 1);
            total += candidate.maxMana();
        }
        return total;
    }

    public final int previewMinDamage(int id, int skipSlot, int itemId, int grade) {
        int index = indexOf(id);
        int total = this.statBase[id][1] + this.slotState[index][1] * this.statBase[id][13];
        for (int k = 0; k < 4; k++) {
            int slot = findSlot(index, this.slotState[index][6 + k * 2], this.slotState[index][7 + k * 2]);
            if (slot >= 0 && k != skipSlot) {
                total += this.equippedPieces[index][slot].minDamage();
            }
        }
        if (itemId >= 0) {
            Channel candidate = new Channel(itemId, grade, 1);
            total += candidate.minDamage();
        }
        return total;
    }

    public final int previewMaxDamage(int id, int skipSlot, int itemId, int grade) {
        int index = indexOf(id);
        int total = this.statBase[id][2] + this.slotState[index][1] * this.statBase[id][13];
        for (int k = 0; k < 4; k++) {
            int slot = findSlot(index, this.slotState[index][6 + k * 2], this.slotState[index][7 + k * 2]);
            if (slot >= 0 && k != skipSlot) {
                total += this.equippedPieces[index][slot].maxDamage();
            }
        }
        if (itemId >= 0) {
            Channel candidate = new Channel(itemId, grade, 1);
            total += candidate.maxDamage();
        }
        return total;
    }

    public final int previewDefense(int id, int skipSlot, int itemId, int grade) {
        int index = indexOf(id);
        int total = this.statBase[id][3] + this.slotState[index][1] * this.statBase[id][14];
        for (int k = 0; k < 4; k++) {
            int slot = findSlot(index, this.slotState[index][6 + k * 2], this.slotState[index][7 + k * 2]);
            if (slot >= 0 && k != skipSlot) {
                total += this.equippedPieces[index][slot].defense();
            }
        }
        if (itemId >= 0) {
            Channel candidate = new Channel(itemId, grade, 1);
            total += candidate.defense();
        }
        return total;
    }

    public final int previewCrit(int id, int skipSlot, int itemId, int grade) {
        int index = indexOf(id);
        int total = this.statBase[id][6] + this.slotState[index][1] * this.statBase[id][17];
        for (int k = 0; k < 4; k++) {
            int slot = findSlot(index, this.slotState[index][6 + k * 2], this.slotState[index][7 + k * 2]);
            if (slot >= 0 && k != skipSlot) {
                total += this.equippedPieces[index][slot].baseCrit + this.equippedPieces[index][slot].grade * this.equippedPieces[index][slot].critGrowth;
            }
        }
        if (itemId >= 0) {
            Channel candidate = new Channel(itemId, grade, 1);
            total += candidate.baseCrit + candidate.grade * candidate.critGrowth;
        }
        return total;
    }

    public final int previewDodge(int id, int skipSlot, int itemId, int grade) {
        int index = indexOf(id);
        int total = this.statBase[id][7] + this.slotState[index][1] * this.statBase[id][18];
        for (int k = 0; k < 4; k++) {
            int slot = findSlot(index, this.slotState[index][6 + k * 2], this.slotState[index][7 + k * 2]);
            if (slot >= 0 && k != skipSlot) {
                total += this.equippedPieces[index][slot].baseDodge + this.equippedPieces[index][slot].grade * this.equippedPieces[index][slot].dodgeGrowth;
            }
        }
        if (itemId >= 0) {
            Channel candidate = new Channel(itemId, grade, 1);
            total += candidate.baseDodge + candidate.grade * candidate.dodgeGrowth;
        }
        return total;
    }

    /**
     * The base comes from statBase column 9 + type and the growth from column 20 + type. Example:
     * type 2 reads columns 11 and 22, plus each Channel's baseStats[2] and statGrowth[2].
     */
    public final int calcResistance(int id, int type) {
        int index = indexOf(id);
        int total = this.statBase[id][9 + type] + this.slotState[index][1] * this.statBase[id][20 + type];
        for (int i = 0; i < 4; i++) {
            int slot = findSlot(index, this.slotState[index][6 + i * 2], this.slotState[index][7 + i * 2]);
            if (slot >= 0) {
                total += this.equippedPieces[index][slot].baseStats[0 + type] + this.equippedPieces[index][slot].grade * this.equippedPieces[index][slot].statGrowth[0 + type];
            }
        }
        return total;
    }

    /**
     * The hero's statBase row becomes the GameData array itself, not a copy, so writes through
     * statBase also change GameData.levelStats.
     */
    public final void loadTables(int id) {
        this.names[id] = GameData.personNames[id];
        this.statBase[id] = GameData.levelStats[id];
    }

    static {
        // One row per hero, matching skillLevels entry for entry. Each value is the id passed to Item
        // together with that entry's level.
        skillIds = new byte[][]{
                {0, 1, 2, 3, 4, 5},
                {6, 7, 8, 9, 10, 11},
                {12, 13, 14, 15, 16, 17},
                {18, 19, 20, 21, 22, 23}
        };
        rewardTable = new int[][]{
                {0, 0}, {0, 1}, {0, 2}, {1, 15}, {1, 0}, {1, 1}, {1, 5}, {1, 7}, {1, 2},
                {1, 6}, {1, 10}, {1, 16}, {1, 17}, {1, 18}, {1, 3}, {1, 8}, {1, 11},
                {1, 4}, {1, 19}, {1, 9}, {2, 40}, {2, 43}, {2, 52}, {2, 61}, {2, 63},
                {2, 66}, {2, 71}, {2, 72}, {2, 73}, {2, 75}, {2, 1}, {2, 2}, {2, 3},
                {2, 4}, {2, 5}, {2, 6}, {2, 7}, {2, 8}, {2, 9}, {2, 11}, {2, 12}, {2, 13},
                {2, 14}, {2, 15}, {2, 16}, {2, 17}, {2, 18}, {2, 19}, {2, 20}, {2, 21},
                {2, 22}, {2, 24}, {2, 25}, {2, 26}, {2, 27}, {2, 28}, {2, 29}, {2, 30},
                {2, 31}, {2, 32}, {2, 33}, {2, 34}, {2, 35}
        };
        playerPosition = new int[]{0, 0, 1};
    }
}
