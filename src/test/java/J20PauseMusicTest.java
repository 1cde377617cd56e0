import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J20 pause when the host hides the game, J21 the menu, map and battle tracks with music on. */
public class J20PauseMusicTest {

    static boolean musicIs(final int track, int ms) {
        return TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return TestGame.intField(GameCanvas.class, "currentMusic") == track;
            }
        }, ms);
    }

    @Test
    public void pauseUntilFiveThenMapAndBattleTracks() {
        GameCanvas g = TestGame.toMainMenu(true);
        assertTrue(musicIs(0, 5000));

        g.hideNotify();
        TestGame.sleep(300);
        assertTrue(TestGame.count(0) > 75000);
        assertTrue(musicIs(-1, 2000));
        TestGame.press(TestGame.RIGHT);
        TestGame.press(TestGame.SOFT_LEFT);
        assertEquals(0, TestGame.intField(g, "mainMenuIndex"));
        assertTrue(TestGame.count(0) > 75000);
        TestGame.press(53);
        assertTrue(g.musicOn);
        assertTrue(musicIs(0, 5000));
        assertFalse(TestGame.count(0) > 75000);

        TestGame.press(TestGame.FIRE);
        assertTrue(TestGame.waitState(8, -2, 10000));
        assertTrue(musicIs(1, 5000));
        // play the story on (fire, right soft for the CG) to chapter 2's scripted battle
        for (int i = 0; i < 200 && GameCanvas.sceneId != 46; i++) {
            TestGame.press(i % 3 == 0 ? TestGame.SOFT_RIGHT : TestGame.FIRE);
        }
        assertEquals(46, GameCanvas.sceneId);
        assertTrue(musicIs(2, 5000));
    }
}
