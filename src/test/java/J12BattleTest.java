import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J12 from a new game: chapter 2's scripted battle is fought with attack, skill and the shop and
 * won (rewards, back to the map); then the chaser's battle on map 1 checks poison, an enemy hit
 * against defence and defend, and is lost (back to the main menu).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J12BattleTest {
    static GameCanvas g;

    static Object b() {
        return TestGame.field(g, "battle");
    }

    static int bs(String name) {
        Object b = b();
        return b == null ? -1 : ((Number) TestGame.field(b, name)).intValue();
    }

    static Object at(String array, int i) {
        return ((Object[]) TestGame.field(b(), array))[i];
    }

    static boolean waitBs(final int state, int ms) {
        return TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return GameCanvas.sceneId == 46 && bs("state") == state;
            }
        }, ms);
    }

    static boolean until(final String name, final int value) {
        return TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return bs(name) == value;
            }
        }, 3000);
    }

    /** From state 0: opens the command ring, turns it right n steps and confirms command state. */
    static void command(int n, int state) {
        TestGame.press(TestGame.FIRE);
        until("state", 1);
        TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return !TestGame.boolField(b(), "enterAnim");
            }
        }, 3000);
        for (int i = 0; i < n; i++) {
            TestGame.press(TestGame.RIGHT);
        }
        TestGame.press(TestGame.FIRE);
        until("state", state);
    }

    static int enemyHp() {
        int hp = 0;
        for (int i = 0; i < bs("enemyCount"); i++) {
            hp += ((Enemy) at("enemies", i)).hp;
        }
        return hp;
    }

    @Test
    public void a_chapter2BattleIsWon() {
        g = TestGame.toMainMenu(false);
        TestGame.press(TestGame.FIRE);
        TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return TestGame.boolField(g, "cutsceneActive");
            }
        }, 40000);
        TestGame.press(TestGame.SOFT_RIGHT);
        for (int i = 0; i < 150 && GameCanvas.sceneId != 46; i++) {
            TestGame.press(TestGame.FIRE);
            TestGame.sleep(100);
        }
        // a press still held as the battle opens may have opened the command ring: back out of it
        TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return bs("state") == 0 || bs("state") == 1;
            }
        }, 10000);
        if (bs("state") == 1) {
            TestGame.press(TestGame.SOFT_RIGHT);
        }
        assertTrue(waitBs(0, 10000));
        HeroEquipment h = g.gameData;
        // attack: two strikes, each at most the hero's top damage less the defence, doubled
        int hp = enemyHp();
        command(0, 2);
        TestGame.press(TestGame.FIRE);
        assertTrue(waitBs(0, 15000));
        int top = Math.max(h.calcMinDamage(0), h.calcMaxDamage(0)) - ((Enemy) at("enemies", 0)).defense;
        assertTrue(enemyHp() < hp && hp - enemyHp() <= 4 * top);
        // skill: paid from 真气, hurts an enemy
        int mana = h.getMana(0);
        hp = enemyHp();
        command(1, 3);
        TestGame.press(TestGame.FIRE);
        until("subMode", 1);
        TestGame.press(TestGame.FIRE);
        assertTrue(waitBs(0, 15000) || waitBs(11, 1000));
        assertEquals(mana - 10, h.getMana(0));
        assertTrue(enemyHp() < hp);
        // the battle shop refuses a purchase without money
        if (bs("state") == 0) {
            command(3, 4);
            TestGame.press(TestGame.FIRE);
            until("subMode", 1);
            TestGame.press(TestGame.FIRE);
            assertTrue(until("subMode", 2));
            assertEquals(1, bs("purchaseResult"));
            TestGame.press(TestGame.FIRE);
            TestGame.press(TestGame.SOFT_RIGHT);
            TestGame.press(TestGame.SOFT_RIGHT);
        }
        for (int i = 0; i < 8 && bs("state") != 11; i++) {
            waitBs(0, 15000);
            command(0, 2);
            TestGame.press(TestGame.FIRE);
            TestGame.waitFor(new TestGame.Condition() {
                public boolean holds() {
                    return bs("state") == 0 || bs("state") == 11;
                }
            }, 15000);
        }
        assertEquals(11, bs("state"));
        int gold = 0;
        for (int i = 0; i < bs("enemyCount"); i++) {
            gold += ((Enemy) at("enemies", i)).gold;
        }
        // victory, drops and level-up panels, then the map with the rewards
        for (int i = 0; i < 30 && GameCanvas.sceneId == 46; i++) {
            TestGame.waitFor(new TestGame.Condition() {
                public boolean holds() {
                    return GameCanvas.sceneId != 46 || TestGame.boolField(b(), "victoryReady");
                }
            }, 3000);
            TestGame.press(TestGame.FIRE);
        }
        assertTrue(TestGame.waitState(8, -2, 10000));
        assertEquals(3, g.chapter);
        assertEquals(gold, h.money);
        assertEquals(1, h.getLevel(0));
    }

    @Test
    public void b_chaserBattleStatusDamageAndDefeat() throws Exception {
        // chapter 3's message and chapter 5's text, then walk to the chaser
        for (int i = 0; i < 40 && (g.chapter != 5 || GameCanvas.currentScene != 11); i++) {
            TestGame.press(TestGame.FIRE);
            TestGame.sleep(200);
        }
        for (int i = 0; i < 12 && GameCanvas.sceneId != 46; i++) {
            TestGame.hold(i % 2 == 0 ? TestGame.RIGHT : TestGame.DOWN, 900);
        }
        assertTrue(waitBs(0, 10000));
        HeroEquipment h = g.gameData;
        // poison hits the hero after its turn and decays to two thirds
        Actor hero = (Actor) at("heroActors", 0);
        hero.poisonTurns = 2;
        hero.poisonDamage = 9;
        int hp = h.getHp(0);
        command(2, 8); // defend
        assertTrue(waitBs(8, 5000));
        assertEquals(hp - 9, h.getHp(0));
        assertEquals(1, hero.poisonTurns);
        assertEquals(6, hero.poisonDamage);
        // a plain enemy hit: attack less the hero's defence and defend bonus; 0 on a miss, doubled
        // on a crit
        int damage = -1;
        for (int r = 0; r < 3 && damage < 0 && GameCanvas.sceneId == 46; r++) {
            if (r > 0 && waitBs(0, 15000)) {
                command(2, 8);
            }
            for (int i = 0; i < 400 && damage < 0 && GameCanvas.sceneId == 46 && bs("state") != 0 && bs("state") != 10; i++) {
                if (bs("state") == 8 && bs("enemyStep") == 2 && bs("enemyAttackStep") == 3) {
                    int base = ((Enemy) at("enemies", bs("actingEnemy"))).attack - h.calcDefense(0) - hero.defenseBonus;
                    damage = hero.damage;
                    assertTrue(hero.defenseBonus > 0);
                    assertTrue(damage == 0 || damage == base || damage == 2 * base);
                }
                TestGame.sleep(20);
            }
        }
        assertTrue(damage >= 0);
        // an enemy's poisoning skill: each tick takes 30% of this hit, before its miss or crit
        // roll. Every roll comes out 0: the enemy uses its skill and the hero does not resist.
        // The hero, the only one, is still stunned when the enemies act: they must still find it.
        assertTrue(waitBs(0, 30000));
        hero.stunTurns = 2;
        for (int i = 0; i < bs("enemyCount"); i++) {
            ((Enemy) at("enemies", i)).skills[0] = 26; // power 140, poisons for 2 rounds
        }
        h.statBase[0][10] = 0;
        h.statBase[0][21] = 0;
        h.setHp(0, h.calcMaxHp(0));
        Field random = ImageLoader.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random() {
            public int nextInt() {
                return 0;
            }
        });
        command(2, 8);
        boolean hit = TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return bs("enemyStep") == 4 && bs("phaseStep") >= 3;
            }
        }, 15000);
        Enemy e = (Enemy) at("enemies", bs("actingEnemy"));
        int bonus = ((Actor) at("enemyActors", bs("actingEnemy"))).attackBonus;
        int poison = Math.max(0, e.attack * (100 + bonus) * 140 / 100 / 100 - h.calcDefense(0) - hero.defenseBonus) * 30 / 100;
        random.set(null, new Random());
        assertTrue(hit);
        assertEquals(2, hero.poisonTurns);
        assertEquals(poison, hero.poisonDamage);
        // defeat: the hero falls and the game returns to the main menu
        h.setHp(0, 1);
        for (int i = 0; i < 10 && GameCanvas.sceneId == 46 && bs("state") != 10; i++) {
            if (waitBs(0, 8000)) {
                command(2, 8);
            }
        }
        assertTrue(TestGame.waitState(3, -2, 20000));
    }
}
