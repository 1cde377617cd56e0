/**
 * texts: the story pages of state 44 (0 the prologue of a new game, 1 after chapter 16, 2 after
 * chapter 52), wrapped at 208 px.
 *
 * stages: per quest (Actor2.taskId 0..5), per stage, the cue script run when the player talks to
 * the quest's NPC, rows [type, a, b, c] as in the chapter scripts. Dialog rows [0, npc, entry, 0]
 * read /say/<npc>.say, whose entry 0 is the NPC's plain talk, so the quest lines are entries 1 on.
 * A quest's stage is its counter: 0 offered ([10, 4, q, 0] takes it), 1 goal unmet (a reminder),
 * 2 goal met ([6, -2, q, r] gives reward r, [10, 4, q, 2] ends the quest). [12, 4] and [12, 9] open
 * and close the letterbox, which covers a script on map 0 until it opens. Quests 1, 2 and 4 (find a
 * person) have two stages: 0 at the person, who is then found, and 1 the return to its giver.
 * Quest 5's hand-in asks with choice menu 1 ([13, 1]): 是 gives one of its item and skips the next
 * row, 否 steps the quest back to 1 and runs the next row, [10, 0], which ends the script.
 */
public final class MenuData {
    static String[] texts = {
            "天下大乱，妖魔四起。少年自幼随师父习武，这一天村外传来异响，他提剑出门，从此踏上了降魔之路。",
            "一段旅程走到了尽头。伙伴们在篝火旁休整，远方山岭上乌云翻滚，更强大的敌人正在前方等待。",
            "最后的魔头倒下，阴云散尽，百姓重回家园。伙伴们各自踏上归途，江湖中从此流传着他们的故事。"
    };

    static int[][][][] stages = {
            {
                    {{12, 4, 0, 0}, {0, 26, 1, 0}, {12, 9, 0, 0}, {10, 4, 0, 0}},
                    {{12, 4, 0, 0}, {0, 26, 2, 0}, {12, 9, 0, 0}, {10, 0, 0, 0}},
                    {{12, 4, 0, 0}, {0, 26, 3, 0}, {6, -2, 0, 0}, {6, -2, 0, 1}, {6, -2, 0, 2}, {12, 9, 0, 0}, {10, 4, 0, 2}}
            },
            {
                    {{12, 4, 0, 0}, {0, 13, 2, 0}, {6, -2, 1, 0}, {12, 9, 0, 0}, {10, 4, 1, 0}},
                    {{12, 4, 0, 0}, {0, 39, 3, 0}, {6, -2, 1, 1}, {12, 9, 0, 0}, {10, 4, 1, 2}}
            },
            {
                    {{12, 4, 0, 0}, {0, 25, 1, 0}, {6, -2, 2, 0}, {12, 9, 0, 0}, {10, 4, 2, 0}},
                    {{12, 4, 0, 0}, {0, 40, 3, 0}, {6, -2, 2, 1}, {12, 9, 0, 0}, {10, 4, 2, 2}}
            },
            {
                    {{12, 4, 0, 0}, {0, 20, 1, 0}, {12, 9, 0, 0}, {10, 4, 3, 0}},
                    {{12, 4, 0, 0}, {0, 20, 2, 0}, {12, 9, 0, 0}, {10, 0, 0, 0}},
                    {{12, 4, 0, 0}, {0, 20, 3, 0}, {6, -2, 3, 0}, {12, 9, 0, 0}, {10, 4, 3, 2}}
            },
            {
                    {{12, 4, 0, 0}, {0, 20, 6, 0}, {6, -2, 4, 0}, {12, 9, 0, 0}, {10, 4, 4, 0}},
                    {{12, 4, 0, 0}, {0, 38, 3, 0}, {6, -2, 4, 1}, {12, 9, 0, 0}, {10, 4, 4, 2}}
            },
            {
                    {{12, 4, 0, 0}, {0, 17, 1, 0}, {12, 9, 0, 0}, {10, 4, 5, 0}},
                    {{12, 4, 0, 0}, {0, 17, 2, 0}, {12, 9, 0, 0}, {10, 0, 0, 0}},
                    {{12, 4, 0, 0}, {0, 17, 4, 0}, {13, 1, 0, 0}, {10, 0, 0, 0}, {0, 17, 3, 0}, {6, -2, 5, 0}, {12, 9, 0, 0}, {10, 4, 5, 2}}
            }
    };
}
