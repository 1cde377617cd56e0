import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J11 story scripts and the chapter steps of runStepAction that the shipped chain takes, and J22
 * the story text after chapter 16. Playing the chain with keys up to chapter 16 takes minutes (six
 * maps, six scripted battles), so each test loads its chapter's script as its door or step does
 * (Chain.jump) and plays it from there with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J11StoryStepsTest {

    @Test
    public void a_chapter6StepLeadsToMap3AndChapter9() throws Exception {
        Chain.g = TestGame.toMainMenu(false);
        TestGame.press(TestGame.FIRE);
        assertTrue(TestGame.waitState(8, 11, 15000));
        Chain.jump(6);
        assertTrue(Chain.trace.toString(), Chain.play(120000));
        // 6 -> 7: party member 1 joins, map 3; 7: story scroll and battle; 8 -> 9: control
        assertTrue(Chain.sawScroll && Chain.sawBattle && Chain.sawDialog);
        assertFalse(Chain.sawBlank);
        assertEquals(9, Chain.i("chapter"));
        assertEquals(3, Chain.i("currentMap"));
        assertTrue(Chain.g.gameData.indexOf(1) >= 0);
        // the two heroes' victory panel shows what each gained
        assertTrue(Chain.expGained > 0);
        assertEquals(Chain.expGained, Chain.expShown);
    }

    @Test
    public void b_chapter12StepGivesMember3() throws Exception {
        Chain.sawMessage = false;
        Chain.jump(12);
        assertTrue(Chain.play(30000));
        assertTrue(Chain.sawMessage);
        assertEquals(Chain.trace.toString(), 13, Chain.i("chapter"));
        assertTrue(Chain.g.gameData.indexOf(3) >= 0);
    }

    @Test
    public void c_chapter14StepReloadsTheMapWhereTheHeroStood() throws Exception {
        Actor p = Chain.player();
        int x = p.x, y = p.y;
        Chain.jump(14);
        assertTrue(Chain.play(30000));
        assertEquals(Chain.trace.toString(), 15, Chain.i("chapter"));
        assertEquals(Chain.trace.toString(), 3, Chain.i("currentMap"));
        assertTrue(Chain.player() != p);
        assertEquals(x / 16, Chain.player().x / 16); // on the tile where it stood
        assertEquals(y / 16, Chain.player().y / 16);
    }

    @Test
    public void d_j22StoryTextAfterChapter16() throws Exception {
        Chain.jump(16);
        assertTrue(Chain.play(30000));
        assertEquals(44, GameCanvas.sceneId);
        assertEquals(17, Chain.i("chapter"));
        int top1 = topWhiteRow();
        TestGame.sleep(1000);
        int top2 = topWhiteRow();
        assertTrue(top1 < 290 && top2 < top1); // the text scrolls up
        TestGame.press('0');
        assertTrue(TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return GameCanvas.sceneId == 8;
            }
        }, 3000));
        assertEquals(18, Chain.i("chapter"));
        assertEquals(8, Chain.i("currentMap"));
        assertTrue(Chain.play(30000)); // chapter 18 ends its script: control on map 8
    }

    /** The first screen row (from y 30) holding a white text pixel; 320 if none. */
    private static int topWhiteRow() {
        int[] s = TestGame.screen();
        for (int y = 30; y < 290; y++) {
            for (int x = 0; x < 240; x++) {
                if (s[y * 240 + x] == 0xFFFFFF) {
                    return y;
                }
            }
        }
        return 320;
    }
}
