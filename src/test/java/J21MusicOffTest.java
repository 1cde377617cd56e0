import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1's 否 and J21: with music off no track plays on the menu or the map. */
public class J21MusicOffTest {

    @Test
    public void noTrackAfterNo() {
        GameCanvas g = TestGame.toMainMenu(false);
        assertFalse(g.musicOn);
        TestGame.sleep(1000);
        assertEquals(-1, TestGame.intField(GameCanvas.class, "currentMusic"));
        TestGame.press(TestGame.FIRE);
        assertTrue(TestGame.waitState(8, -2, 10000));
        TestGame.sleep(1000);
        assertEquals(-1, TestGame.intField(GameCanvas.class, "currentMusic"));
        assertNull(TestGame.field(GameCanvas.class, "musicPlayer"));
    }
}
