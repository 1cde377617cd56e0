import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J13 system menu, J15 status screen and J14 save and load, chained from one new game played to
 * chapter 5 on map 1, where the player first has control.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J13SystemMenuTest extends TestGame {

    static GameCanvas g;

    static int i(String name) {
        return intField(g, name);
    }

    static HeroEquipment hero() {
        return g.gameData;
    }

    /** Presses key and waits for the condition; presses again only if the screen did not answer. */
    static boolean until(int key, Condition c) {
        for (int n = 0; n < 3 && !c.holds(); n++) {
            press(key);
            waitFor(c, 4000);
        }
        return c.holds();
    }

    /** Presses key until the game field (or, with "ui.", the status screen's field) has value. */
    static void to(int key, final String name, final int value) {
        assertTrue(name + "=" + value, until(key, new Condition() {
            public boolean holds() {
                return name.startsWith("ui.") ? intField(field(g, "statusScreen"), name.substring(3)) == value : i(name) == value;
            }
        }));
    }

    static void menuEntry(int index, int mode) {
        for (int n = 0; n < 10 && i("menuIndex") != index; n++) {
            press(DOWN);
        }
        to(FIRE, "menuMode", mode);
    }

    /** 返回游戏, the menu's entry 0. */
    static void backToMap() {
        menuEntry(0, 0);
        assertTrue(until(FIRE, new Condition() {
            public boolean holds() {
                return GameCanvas.currentScene == 11;
            }
        }));
    }

    static void openMenu() {
        assertTrue(until(SOFT_LEFT, new Condition() {
            public boolean holds() {
                return GameCanvas.currentScene == 14;
            }
        }));
    }

    @Test
    public void a_newGameToChapter5() {
        g = toMainMenu(false);
        press(FIRE);
        for (int n = 0; n < 400 && !(g.chapter == 5 && GameCanvas.sceneId == 8 && GameCanvas.currentScene == 11); n++) {
            int s = GameCanvas.currentScene;
            if (GameCanvas.sceneId == 46 || s == 10 || s == 27 || s == 40) {
                press(FIRE);
            } else if (GameCanvas.sceneId == 44 || boolField(g, "cutsceneActive")) {
                press(SOFT_RIGHT);
            } else {
                sleep(100);
            }
        }
        assertEquals(5, g.chapter);
        assertEquals(1, g.currentMap);
        sleep(500);
    }

    @Test
    public void b_systemMenu() {
        openMenu();
        menuEntry(3, 1); // 音乐开关
        assertTrue(boolField(g, "musicOn"));
        // with music on and no sound device each frame is slow: until() repeats a lost press
        to(FIRE, "menuMode", 0);
        menuEntry(3, 1);
        assertFalse(boolField(g, "musicOn"));
        to(FIRE, "menuMode", 0);
        menuEntry(4, 5); // 游戏帮助
        to(SOFT_RIGHT, "menuMode", 0);
        menuEntry(5, 4); // 队伍调节: the hero cannot leave the party
        to(FIRE, "partyNotice", 2);
        assertEquals(0, hero().fighterIds[0]);
        to(FIRE, "partyNotice", 0);
        to(SOFT_RIGHT, "menuMode", 0);
        backToMap();
    }

    @Test
    public void c_statusEquipAndSell() {
        ChannelTable t = hero().table;
        t.addItem(1, 0, 1); // 铁剑
        t.addItem(2, 0, 2); // 布衣, price 150
        assertTrue(until(SOFT_RIGHT, new Condition() {
            public boolean holds() {
                return GameCanvas.currentScene == 12;
            }
        }));
        int hit = hero().calcMinDamage(0), dodge = hero().calcMaxDamage(0);
        to(RIGHT, "ui.state", 1); // equipment tab
        to(FIRE, "ui.subMode", 1);
        to(FIRE, "ui.subMode", 2); // 装备使用
        to(FIRE, "ui.subMode", 4); // on the hero
        assertEquals(1, hero().slotState[0][6]);
        assertEquals(hit + 20, hero().calcMinDamage(0));
        assertEquals(dodge + 25, hero().calcMaxDamage(0));
        assertEquals(1, t.equipment.length);
        to(FIRE, "ui.subMode", 0);
        int gold = hero().money;
        to(FIRE, "ui.subMode", 1);
        to(DOWN, "ui.cursor", 1);
        to(FIRE, "ui.subMode", 3); // 淘汰出售, one piece for half its price
        to(FIRE, "ui.subMode", 0);
        assertEquals(gold + 75, hero().money);
        assertEquals(1, t.equipment[0].count);
    }

    @Test
    public void d_statusUseItem() {
        ChannelTable t = hero().table;
        t.items = null; // the battles' random drops are put away: 金创药 will be the first row
        to(RIGHT, "ui.state", 2); // items tab, empty: no description ticks
        sleep(3000);
        assertEquals(0, intField(field(g, "statusScreen"), "textIndex"));
        to(LEFT, "ui.state", 1);
        t.addItem(0, 2); // 金创药: 30% of the greatest 生命 + 20
        int max = hero().calcMaxHp(0);
        hero().setHp(0, 10);
        to(RIGHT, "ui.state", 2); // items tab
        to(FIRE, "ui.subMode", 1);
        to(FIRE, "ui.subMode", 2); // 装备使用
        to(FIRE, "ui.subMode", 4); // on the hero
        to(FIRE, "ui.confirmPhase", 1);
        assertEquals(Math.min(max, 10 + max * 30 / 100 + 20), hero().getHp(0));
        assertEquals(1, t.items[0].count);
        to(FIRE, "ui.subMode", 0);
        hero().setHp(0, 0); // a fallen hero: 金创药 cannot raise it
        to(FIRE, "ui.subMode", 1);
        to(FIRE, "ui.subMode", 2);
        to(FIRE, "ui.subMode", 4);
        to(FIRE, "ui.confirmPhase", 2);
        assertEquals(0, hero().getHp(0));
        assertEquals(1, t.items[0].count);
        hero().setHp(0, max);
        to(FIRE, "ui.confirmPhase", 0);
        to(SOFT_RIGHT, "ui.subMode", 2);
        to(SOFT_RIGHT, "ui.subMode", 0);
        to(RIGHT, "ui.state", 3); // quests tab
        assertTrue(until(SOFT_RIGHT, new Condition() {
            public boolean holds() {
                return GameCanvas.currentScene == 11;
            }
        }));
    }

    @Test
    public void e_saveAndLoad() {
        Actor[] actors = (Actor[]) field(g, "actors");
        int x = actors[0].x, y = actors[0].y, gold = hero().money;
        openMenu();
        menuEntry(1, 2); // 保存进度
        to(FIRE, "menuMode", 10);
        assertTrue(boolField(g, "hasSave"));
        to(FIRE, "menuMode", 0);
        backToMap();
        hold(DOWN, 600);
        hold(LEFT, 600);
        assertTrue(actors[0].x != x || actors[0].y != y);
        hero().money = 1;
        hero().table.removeItem(0, 1);
        hero().table.removeEquipment(0, 1);
        hero().slotState[0][6] = -1;

        openMenu();
        menuEntry(2, 3); // 读取进度
        assertTrue(until(FIRE, new Condition() {
            public boolean holds() {
                return GameCanvas.currentScene != 14 || GameCanvas.sceneId != 8;
            }
        }));
        assertTrue(waitState(8, 11, 5000));
        checkLoaded(x, y, gold);

        openMenu();
        menuEntry(6, 6); // 退出游戏, then 读取游戏 on the main menu
        assertTrue(until(SOFT_LEFT, new Condition() {
            public boolean holds() {
                return GameCanvas.sceneId != 8;
            }
        }));
        assertTrue(waitState(3, 4, 5000));
        g.chapter = 0;
        to(RIGHT, "mainMenuIndex", 1);
        assertTrue(until(FIRE, new Condition() {
            public boolean holds() {
                return GameCanvas.sceneId != 3;
            }
        }));
        assertTrue(waitState(8, 11, 5000));
        checkLoaded(x, y, gold);
    }

    static void checkLoaded(int x, int y, int gold) {
        sleep(300);
        Actor hero = ((Actor[]) field(g, "actors"))[0];
        assertEquals(5, g.chapter);
        assertEquals(1, g.currentMap);
        assertEquals(x / 16, hero.x / 16); // the hero stands on the saved tile
        assertEquals(y / 16, hero.y / 16);
        assertEquals(gold, hero().money);
        assertEquals(0, hero().table.items[0].itemId);
        assertEquals(1, hero().table.items[0].count);
        assertEquals(1, hero().slotState[0][6]);
        assertEquals(2, hero().table.equipment[0].itemId);
    }
}
