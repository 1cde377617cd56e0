import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J16-J19 on map 1 from a new game, in chapter 5: a shop refuses a purchase the gold can't pay
 * (J16), the chest gives each reward (J18), quest 0 is taken from 王大妈 on map 0, counted over
 * three fights with the chaser, listed on the status screen and handed in (J19), the three shops
 * sell (J16), the forge raises grades until the gold runs short (J17), and on map 0 quest 1 ends
 * at its giver once its person is found and quest 5's hand-in takes the 金创药 only when 是 is chosen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J16TownTest {
    static GameCanvas g;

    static int gold() {
        return g.gameData.money;
    }

    static int items(int id) {
        ChannelTable t = g.gameData.table;
        int i = t.indexOf(id);
        return i < 0 ? 0 : t.items[i].count;
    }

    static int pieces(int id, int grade) {
        ChannelTable t = g.gameData.table;
        int i = t.indexOf(id, grade);
        return i < 0 ? 0 : t.equipment[i].count;
    }

    static Actor2 quest(int id) {
        return ((Actor2[]) Chain.get("quests"))[id];
    }

    /** Holds a key until the hero touches an actor of this type. */
    static void touch(int key, final int type) {
        TestGame.Condition touched = new TestGame.Condition() {
            public boolean holds() {
                return GameCanvas.sceneId == 8 && Chain.player() != null && Chain.player().touchedId == type;
            }
        };
        for (int n = 0; n < 3 && !touched.holds(); n++) {
            Chain.holdUntil(key, new TestGame.Condition() {
                public boolean holds() {
                    return GameCanvas.sceneId != 8 || Chain.player() != null && Chain.player().touchedId == type;
                }
            }, 8000);
            until(11); // a battle the chaser started on the way
        }
        assertTrue(where(), touched.holds());
    }

    static String where() {
        Actor p = Chain.player();
        return GameCanvas.sceneId + "/" + GameCanvas.currentScene + " map " + Chain.i("currentMap") + (p == null ? "" : " at " + p.x + "," + p.y + " touched " + p.touchedId);
    }

    /** Presses 5 on dialogs and battles until the map (or sub-state sub) is back; on the map it
     *  waits for a running script (the letterbox of a quest script) to end. */
    static void until(int sub) {
        for (int n = 0; n < 120 && GameCanvas.sceneId != 3; n++) {
            boolean script = GameCanvas.sceneId == 8 && GameCanvas.currentScene == 11 && Chain.b("scriptRunning");
            if (GameCanvas.sceneId == 8 && GameCanvas.currentScene == sub && !(sub == 11 && script)) {
                return;
            }
            if (script) {
                TestGame.sleep(100);
            } else {
                TestGame.press(TestGame.FIRE);
            }
        }
    }

    /** Walks along one axis toward target, fighting any battle the chaser starts on the way. */
    static void go(boolean alongX, int target) {
        for (int n = 0, still = 0; n < 40 && still < 3; n++) {
            if (GameCanvas.sceneId != 8 || GameCanvas.currentScene != 11) {
                until(11); // a battle the chaser started
            }
            Actor p = Chain.player();
            if (p == null || GameCanvas.sceneId != 8) {
                continue; // a battle began just now
            }
            int pos = alongX ? p.x : p.y;
            int d = target - pos;
            if (Math.abs(d) < 4) {
                return;
            }
            TestGame.hold(alongX ? (d > 0 ? TestGame.RIGHT : TestGame.LEFT) : (d > 0 ? TestGame.DOWN : TestGame.UP),
                    Math.min(1500, Math.max(60, Math.abs(d) * 10)));
            still = pos == (alongX ? p.x : p.y) ? still + 1 : 0;
        }
    }

    /** From above a seller (or the forge master) of this type: touches it and opens its screen. */
    static Object open(final int type, int x, int sub) {
        go(false, 172);
        go(true, x);
        touch(TestGame.DOWN, type);
        until(sub);
        return Chain.get(sub == 30 ? "shopScreen" : "forgeScreen");
    }

    /** Presses 5 on a shop or forge screen until it shows a result; returns the result. */
    static String act(final Object screen) {
        for (int n = 0; n < 4 && TestGame.field(screen, "message") == null; n++) {
            TestGame.press(TestGame.FIRE);
            TestGame.waitFor(new TestGame.Condition() {
                public boolean holds() {
                    return TestGame.field(screen, "message") != null;
                }
            }, 1000);
        }
        return (String) TestGame.field(screen, "message");
    }

    /** Presses the back key (which first dismisses a shown result) until the map is back. */
    static void close() {
        for (int n = 0; n < 6 && GameCanvas.currentScene != 11; n++) {
            TestGame.press(TestGame.SOFT_RIGHT);
        }
        assertTrue(TestGame.waitState(8, 11, 3000));
    }

    static void toMap(int key, final int map) {
        assertTrue(where(), Chain.holdUntil(key, new TestGame.Condition() {
            public boolean holds() {
                return Chain.i("currentMap") == map;
            }
        }, 8000));
        assertTrue(Chain.onMap(map));
    }

    @Test(timeout = 240000)
    public void t1ShopRefusesShortGold() {
        g = Chain.g = TestGame.toMainMenu(false);
        TestGame.press(TestGame.FIRE); // 新游戏
        assertTrue(TestGame.waitState(8, 11, 15000));
        while (Chain.i("chapter") < 5) {
            assertTrue(Chain.play(150000));
        }
        Object shop = open(35, 140, 30); // 武器老板: 铁剑 for 200
        assertEquals(2, TestGame.intField(shop, "shop"));
        assertEquals(70, gold());
        assertEquals("金钱不足", act(shop));
        assertEquals(70, gold());
        assertEquals(0, pieces(1, 0));
        close();
    }

    @Test(timeout = 180000)
    public void t2ChestGivesEachReward() {
        go(false, 96);
        touch(TestGame.RIGHT, 65);
        int gold = gold(), potions = items(0);
        for (int n = 0; n < 4 && GameCanvas.currentScene != 28; n++) {
            TestGame.press(TestGame.FIRE);
        }
        until(11); // one press a reward
        assertEquals(gold + 100, gold());
        assertEquals(potions + 2, items(0));
        assertEquals(1, pieces(1, 0)); // 铁剑
        assertEquals(1, pieces(2, 0)); // 布衣
        TestGame.press(TestGame.FIRE); // an opened chest does not open again
        TestGame.sleep(300);
        assertEquals(11, GameCanvas.currentScene);
    }

    @Test(timeout = 360000) // a fight meets zero to two of the quest's enemies
    public void t3QuestTakenCountedListedHandedIn() {
        go(true, 264);
        toMap(TestGame.UP, 0);
        go(false, 240);
        touch(TestGame.RIGHT, 26); // 王大妈
        until(10);
        until(11);
        assertEquals(1, quest(0).stage);
        assertEquals(0, quest(0).progress);

        go(true, 264);
        toMap(TestGame.DOWN, 1);
        go(false, 388);
        // walk into the chaser and fight; a beaten chaser comes back when its count passes 300
        // frames, which the test brings near so that it does not wait them out
        for (int n = 0; n < 150 && quest(0).progress < 3; n++) {
            Actor[] a = (Actor[]) Chain.get("actors");
            for (int i = 0; i < a.length; i++) {
                if (a[i] != null && a[i].type == 63 && !a[i].visible && a[i].waitTicks < 290) {
                    a[i].waitTicks = 290;
                }
                if (a[i] != null && a[i].type == 63 && a[i].visible && GameCanvas.currentScene == 11) {
                    go(false, a[i].y);
                    go(true, a[i].x);
                }
            }
            TestGame.sleep(500);
            until(11);
            HeroEquipment party = g.gameData; // healed between fights: the quest counts, not how long the party lasts
            for (int i = 0; i < party.fighterIds.length; i++) {
                if (party.fighterIds[i] >= 0 && GameCanvas.sceneId == 8) {
                    party.setHp(party.fighterIds[i], party.calcMaxHp(party.fighterIds[i]));
                }
            }
        }
        until(11);
        assertEquals(where(), 3, quest(0).progress);

        TestGame.press(TestGame.SOFT_RIGHT); // status screen, quests tab, the first quest
        assertTrue(TestGame.waitState(8, 12, 3000));
        final Object status = Chain.get("statusScreen");
        TestGame.press(TestGame.LEFT); // the quests tab
        assertTrue(TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return TestGame.intField(status, "state") == 3;
            }
        }, 2000));
        TestGame.press(TestGame.DOWN); // its first quest, 除掉僵尸
        TestGame.press(TestGame.FIRE);
        assertTrue(TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return TestGame.intField(status, "questPage") == 1;
            }
        }, 2000));
        String[] lines = (String[]) TestGame.field(status, "scrollText");
        assertEquals("已杀3个", lines[lines.length - 1]);
        close();

        go(false, 152);
        go(true, 268);
        toMap(TestGame.UP, 0);
        go(false, 240);
        touch(TestGame.RIGHT, 26);
        int gold = gold(), potions = items(0);
        for (int n = 0; n < 30 && !quest(0).done; n++) {
            TestGame.press(TestGame.FIRE);
        }
        until(11);
        assertEquals(gold + 200, gold());
        assertEquals(potions + 2, items(0));
    }

    @Test(timeout = 180000)
    public void t4ShopsSell() {
        go(true, 264);
        toMap(TestGame.DOWN, 1);
        int gold = gold();
        Object shop = open(35, 140, 30);
        assertEquals("购买成功", act(shop));
        assertEquals(2, pieces(1, 0)); // a second 铁剑
        close();
        shop = open(34, 108, 30);
        for (int n = 0; n < 6 && TestGame.intField(shop, "cursor") != 2; n++) {
            TestGame.press(TestGame.DOWN);
        }
        assertEquals("购买成功", act(shop));
        assertEquals(1, pieces(4, 0)); // 草鞋 for 100
        close();
        int potions = items(0);
        shop = open(33, 76, 30);
        assertEquals("购买成功", act(shop));
        assertEquals(potions + 1, items(0)); // 金创药 for 50
        close();
        assertEquals(gold - 350, gold());
    }

    @Test(timeout = 180000)
    public void t5ForgeRaisesGradesUntilTheGoldIsShort() {
        Object forge = open(32, 168, 42);
        g.gameData.money = g.gameData.table.equipment[0].price; // one forge, then short
        boolean forged = false, refused = false;
        for (int n = 0; n < 8 && !refused; n++) {
            Channel piece = g.gameData.table.equipment[0];
            int id = piece.itemId, grade = piece.grade, gold = gold();
            int from = pieces(id, grade), to = pieces(id, grade + 1);
            refused = gold < piece.price;
            assertEquals(refused ? "金钱不足" : "锻造成功", act(forge));
            assertEquals(refused ? gold : gold - piece.price, gold());
            assertEquals(refused ? from : from - 1, pieces(id, grade));
            assertEquals(refused ? to : to + 1, pieces(id, grade + 1));
            forged |= !refused;
            for (int k = 0; k < 4 && !refused && TestGame.field(forge, "message") != null; k++) {
                TestGame.press(TestGame.FIRE); // dismisses the result
            }
        }
        assertTrue(forged && refused);
        close();
    }

    @Test(timeout = 180000)
    public void t6QuestsEndAtTheirGivers() {
        go(true, 264);
        toMap(TestGame.UP, 0);
        go(false, 200);
        go(true, 232);
        touch(TestGame.UP, 13); // 学生甲, whom 王大叔 looks for
        until(10);
        until(11);
        assertEquals(1, quest(1).stage);
        go(true, 138);
        touch(TestGame.UP, 39); // 王大叔
        int pieces = pieces(3, 0);
        until(10);
        until(11);
        assertTrue(quest(1).done);
        assertEquals(pieces + 1, pieces(3, 0)); // 护腕

        go(false, 140);
        go(true, 360);
        touch(TestGame.LEFT, 17); // 老者 asks for a 金创药
        until(10);
        until(11);
        assertEquals(1, quest(5).stage);
        int gold = gold(), potions = items(0);
        until(40);
        TestGame.press(TestGame.DOWN); // 否: the quest stays open and the 金创药 stays
        TestGame.press(TestGame.FIRE);
        until(11);
        assertEquals(1, ((int[][]) Chain.get("questStates"))[5][0]);
        assertEquals(potions, items(0));
        until(40);
        TestGame.press(TestGame.FIRE); // 是
        until(11);
        assertTrue(quest(5).done);
        assertEquals(potions - 1, items(0));
        assertEquals(gold + 100, gold());
    }
}
