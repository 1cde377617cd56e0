import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J6 new game through chapter 1 (and the cues of chapters 2 and 3) to the player's control on
 * map 1, then, from there, J7 walking, J8 talking, J9 doors and J10 the world map. Chained in order
 * from one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J06MapJobsTest {

    private static final TestGame.Condition NO_BOX = new TestGame.Condition() {
        public boolean holds() {
            return GameCanvas.currentScene == 11;
        }
    };

    @Test
    public void j06NewGameRunsTheChainToControl() {
        Chain.g = TestGame.toMainMenu(false);
        TestGame.press(TestGame.FIRE); // 新游戏
        assertTrue(TestGame.waitState(8, 11, 15000));
        assertEquals(1, Chain.i("chapter"));
        assertTrue(Chain.play(150000));
        // chapter 1: letterbox, a CG, dialogs and 学生甲 (at x 232) walking 32 px right and back
        assertTrue(Chain.sawLetterbox && Chain.sawCg && Chain.sawDialog && Chain.sawMessage);
        assertFalse(Chain.sawBlank);
        assertEquals(264, Chain.movedX);
        // chapter 2's choice menu and scripted battle, then chapter 3 hands control over on map 1
        assertTrue(Chain.sawChoice && Chain.sawBattle);
        assertEquals(5, Chain.i("chapter"));
        assertEquals(1, Chain.i("currentMap"));
    }

    @Test
    public void j07WalkCollideScroll() throws Exception {
        Actor p = Chain.player();
        TestGame.hold(TestGame.LEFT, 2500);
        assertEquals(2, p.direction);
        assertEquals(24, p.x); // the wall column ends at x 16
        TestGame.hold(TestGame.UP, 1200);
        TestGame.hold(TestGame.RIGHT, 1200);
        assertTrue("x " + p.x, p.x > 40 && p.x < 64); // the prop at (72, 24) stops the hero
        // the trail keeps the hero's last steps down, newest first
        Chain.set("historyCount", new Integer(0));
        assertTrue(Chain.holdUntil(TestGame.DOWN, new TestGame.Condition() {
            public boolean holds() {
                return Chain.i("historyCount") >= 4;
            }
        }, 3000));
        for (int i = Chain.i("historyCount") - 1; i > 0; i--) {
            assertTrue(p.trailY[i - 1] > p.trailY[i]);
        }
        int camY = Chain.i("camY");
        TestGame.hold(TestGame.DOWN, 3500);
        assertTrue("y " + p.y + " camY " + camY + " " + Chain.i("camY"), p.y > 260 && Chain.i("camY") < camY - 60);
        // the location name sits in white at the top left (the map has no light pixels)
        int[] s = TestGame.screen();
        int white = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 40; x++) {
                int c = s[y * 240 + x];
                white += (c >> 16) > 0xA0 && (c >> 8 & 0xFF) > 0xA0 && (c & 0xFF) > 0xA0 ? 1 : 0;
            }
        }
        assertTrue("white " + white, white > 20);
    }

    @Test
    public void j08TalkToAnNpc() {
        Actor p = Chain.player();
        Chain.walkTo(360, 168); // 马面 stands at (392, 168)
        for (int n = 0; n < 20 && p.touchedId != 6; n++) { // face him, whichever side
            TestGame.hold(p.x < 392 ? TestGame.RIGHT : TestGame.LEFT, 150);
        }
        TestGame.press(TestGame.FIRE);
        assertTrue("x " + p.x + " y " + p.y, TestGame.waitState(8, 10, 2000));
        assertNotNull(Chain.get("headImages")); // his portrait
        assertTrue(((String[]) Chain.get("speechLines")).length > 2);
        boolean paged = false;
        for (int n = 0; n < 6 && GameCanvas.currentScene == 10; n++) {
            TestGame.sleep(1500);
            paged |= Chain.i("speechLine") == 2; // the second page shows the third line
            TestGame.press(TestGame.FIRE);
        }
        assertTrue(paged);
        assertEquals(11, GameCanvas.currentScene);
    }

    @Test
    public void j09Doors() throws Exception {
        Chain.walkTo(264, 60);
        TestGame.hold(TestGame.UP, 800);
        assertTrue(Chain.onMap(0));
        Chain.walkTo(264, 400);
        TestGame.hold(TestGame.DOWN, 1200);
        assertTrue(Chain.onMap(1));
        // the door at (24, 264) opens in chapter 7: now it says why and steps back
        Chain.walkTo(24, 200);
        TestGame.hold(TestGame.DOWN, 1200);
        assertTrue(TestGame.waitState(8, 27, 2000));
        Actor p = Chain.player();
        int y = p.y;
        assertEquals("还有任务未完成！", ((String[]) Chain.get("textLines"))[0]);
        assertTrue(TestGame.waitFor(NO_BOX, 4000));
        TestGame.sleep(500);
        assertEquals(y - 16, p.y);
        Chain.set("chapter", new Integer(7));
        TestGame.hold(TestGame.DOWN, 800);
        assertTrue(Chain.onMap(3));
        Chain.set("chapter", new Integer(5));
    }

    @Test
    public void j10WorldMap() {
        Chain.walkTo(264, 440);
        assertTrue(Chain.holdUntil(TestGame.DOWN, new TestGame.Condition() {
            public boolean holds() {
                return Chain.i("currentMap") == 70;
            }
        }, 4000));
        assertTrue(Chain.onMap(70));
        final Effect world = ((Effect[]) Chain.get("effects"))[0];
        assertTrue(Chain.holdUntil(TestGame.UP, new TestGame.Condition() {
            public boolean holds() {
                return world.sprite.action == 7;
            }
        }, 3000));
        TestGame.press(TestGame.FIRE);
        assertTrue(TestGame.waitState(8, 27, 2000));
        assertEquals("现在不是进去的时候", ((String[]) Chain.get("textLines"))[0]);
        assertTrue(TestGame.waitFor(NO_BOX, 4000));
        Chain.walkTo(160, 160); // entrance 0
        TestGame.press(TestGame.FIRE);
        assertTrue(Chain.onMap(3));
    }
}
