/*
 * Drives the game from its first frame through the intro prompt, the main menu, the help and about
 * pages and the settings. All checks go through reflected fields and the screen's pixels. The
 * tests run in name order against a single GameCanvas started once. Each test therefore begins
 * where the previous one left off, back in main menu scene 4 with a known mainMenuIndex. The menu
 * positions used here are 2 for help, 3 for about and 5 for settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 start, J2 main menu, J3 help and about, J4 settings; chained from one start with music on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J01StartMenuTest {

    /**
     * Started when the class loads, so every test shares this one running game.
     */
    static GameCanvas g = TestGame.start();

    /**
     * currentMusic is static on GameCanvas. The tests use -1 to mean that no track plays.
     */
    static int music() {
        return TestGame.intField(GameCanvas.class, "currentMusic");
    }

    /**
     * Changing the music is checked by polling for up to 5 s rather than right after the key
     * press.
     */
    static boolean musicIs(final int track) {
        return TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return music() == track;
            }
        }, 5000);
    }

    @Test
    public void j1_introPromptYesLoadsMenu() {
        assertEquals(0, GameCanvas.sceneId);
        assertTrue(TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                // Waits until the intro backdrop reaches its third page or later. The game then
                // moves to the music prompt, state 1 with scene -2.
                return GameCanvas.sceneId == 0 && TestGame.intField(TestGame.field(g, "introBackdrop"), "page") >= 2;
            }
        }, 10000));
        assertTrue(TestGame.waitState(1, -2, 15000));
        assertFalse(g.musicOn);
        // The music stays off until the left soft key answers the prompt. After that the main
        // menu, state 3 with scene 4, plays track 0.
        TestGame.press(TestGame.SOFT_LEFT);
        assertTrue(g.musicOn);
        assertTrue(TestGame.waitState(3, 4, 20000));
        assertTrue(musicIs(0));
    }

    @Test
    public void j2_browseSevenLabelledEntries() {
        HashSet labels = new HashSet();
        for (int i = 1; i <= 7; i++) {
            // Seven presses walk the index through 1..6 and wrap to 0. Screen rows 286 to 309 then
            // differ for each entry, giving seven distinct labels.
            TestGame.press(TestGame.RIGHT);
            assertEquals(i % 7, TestGame.intField(g, "mainMenuIndex"));
            int[] px = TestGame.screen();
            labels.add(Arrays.toString(Arrays.copyOfRange(px, 286 * 240, 310 * 240)));
        }
        assertEquals(7, labels.size());
        // From 0, LEFT wraps to 6. The last RIGHT brings the index back to 0 for the next test.
        TestGame.press(TestGame.LEFT);
        assertEquals(6, TestGame.intField(g, "mainMenuIndex"));
        TestGame.press(TestGame.RIGHT);
    }

    @Test
    public void j3_helpPagesAndAboutBack() throws Exception {
        TestGame.press(TestGame.RIGHT);
        TestGame.press(TestGame.RIGHT);
        String[] help = (String[]) TestGame.field(g, "helpLines");
        // Twenty-five copies of a help line force the help screen to span three pages, so that
        // paging can wrap: 1, 2, then 0.
        String[] longer = new String[25];
        Arrays.fill(longer, help[0]);
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("helpLines");
        f.setAccessible(true);
        f.set(g, longer);
        TestGame.press(TestGame.FIRE);
        assertEquals(1, GameCanvas.currentScene);
        assertTrue(TestGame.count(0xF5A41E) > 20000);
        for (int page = 1; page <= 3; page++) {
            TestGame.press(TestGame.SOFT_LEFT);
            assertEquals(page % 3, TestGame.intField(g, "helpPage"));
        }
        // The real help text is put back before leaving, so later screens see the original lines.
        f.set(g, help);
        TestGame.press(TestGame.SOFT_RIGHT);
        assertEquals(4, GameCanvas.currentScene);
        TestGame.press(TestGame.RIGHT);
        TestGame.press(TestGame.FIRE);
        assertEquals(2, GameCanvas.currentScene);
        // About has one page, so paging it stays at 0.
        TestGame.press(TestGame.SOFT_LEFT);
        assertEquals(0, TestGame.intField(g, "aboutPage"));
        TestGame.press(TestGame.SOFT_RIGHT);
        assertEquals(4, GameCanvas.currentScene);
    }

    @Test
    public void j4_settingsMusicSwitchAndVolumeBounds() {
        TestGame.press(TestGame.RIGHT);
        TestGame.press(TestGame.RIGHT);
        TestGame.press(TestGame.FIRE);
        assertEquals(3, GameCanvas.currentScene);
        // the soft key images show over the volume bar's clip
        javax.microedition.lcdui.Image k = (javax.microedition.lcdui.Image) TestGame.field(g, "leftKeyIcon");
        int[] px = new int[1];
        k.getRGB(px, 0, 1, 1, 1, 1, 1);
        // Pixel (1, 1) of the icon has to appear at screen (5, 320 − height − 3), which puts the
        // icon at (4, 320 − height − 4), drawn over the volume bar.
        assertEquals(px[0] & 0xFFFFFF, TestGame.screen()[(320 - k.getHeight() - 3) * 240 + 5]);
        TestGame.press(TestGame.FIRE);
        assertFalse(g.musicOn);
        assertTrue(musicIs(-1));
        // With music off, the current track is -1 and the player object is released to null.
        assertEquals(null, TestGame.field(GameCanvas.class, "musicPlayer"));
        TestGame.press(TestGame.FIRE);
        assertTrue(g.musicOn);
        assertTrue(musicIs(0));

        // The volume bar is 78 × 18 red pixels when full. RIGHT gives 100 and each LEFT takes away
        // 5, so 95 presses clamp at 0, where no red is left.
        assertEquals(78 * 18, TestGame.count(0xFF0000));
        TestGame.press(TestGame.RIGHT);
        assertEquals(100, TestGame.intField(g, "volume"));
        TestGame.press(TestGame.LEFT);
        assertEquals(95, TestGame.intField(g, "volume"));
        for (int i = 0; i < 20; i++) {
            TestGame.press(TestGame.LEFT);
        }
        assertEquals(0, TestGame.intField(g, "volume"));
        assertEquals(0, TestGame.count(0xFF0000));
        TestGame.press(TestGame.RIGHT);
        assertEquals(5, TestGame.intField(g, "volume"));
        TestGame.press(TestGame.SOFT_RIGHT);
        assertEquals(4, GameCanvas.currentScene);
    }
}
