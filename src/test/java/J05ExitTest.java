/*
 * Swaps the emulator's host for Host. The game's platformRequest and notifyDestroyed calls are
 * then recorded instead of carried out, and the game keeps running. The test drives main menu
 * entry 4 and the exit entry at 6 with its confirmation steps. After each key, expect compares
 * what was recorded and clears it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/** J5: "more games" hands its URL to the host and exits; exit asks first (否 stays, 是 offers the URL or quits). */
public class J05ExitTest {

    /**
     * Written by Host when the game asks something of it, and read and reset by expect.
     */
    static String url;
    static boolean destroyed;
    static MIDletContext context;

    /** The host, recording what the MIDlet asks of it instead of ending the test's JVM. */
    static class Host implements MicroEmulator {
        /**
         * Captured when Host is built, before setMicroEmulator replaces the host, so the
         * delegating methods reach the original emulator.
         */
        final MicroEmulator real = MIDletBridge.getMicroEmulator();

        public RecordStoreManager getRecordStoreManager() {
            return real.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return real.getLauncher();
        }

        public String getAppProperty(String key) {
            return real.getAppProperty(key);
        }

        public InputStream getResourceAsStream(String name) {
            return real.getResourceAsStream(name);
        }

        /**
         * Records the call instead of ending the emulator and the test's JVM. The context is kept
         * so that expect can register it again.
         */
        public void notifyDestroyed(MIDletContext c) {
            destroyed = true;
            context = c;
        }

        public void destroyMIDletContext(MIDletContext c) {
        }

        public int checkPermission(String p) {
            return real.checkPermission(p);
        }

        public boolean platformRequest(String u) {
            url = u;
            // Returning false tells the MIDlet, as the MIDP platformRequest contract defines, that
            // it need not exit for the request to be served.
            return false;
        }
    }

    /**
     * Asserts the URL and destroy flag recorded since the last call, then resets them, so each
     * check sees only the effect of the keys just pressed.
     */
    static void expect(String u, boolean d) {
        assertEquals(u, url);
        assertEquals(d, destroyed);
        url = null;
        destroyed = false;
        if (d) {
            // the game runs on: give it its context back for the next keys
            MIDletBridge.registerMIDletContext(context);
        }
    }

    @Test
    public void moreGamesAndExitConfirmation() {
        GameCanvas g = TestGame.toMainMenu(false);
        MIDletBridge.setMicroEmulator(new Host());
        // Four RIGHT presses reach entry 4. FIRE there hands over the URL and ends the MIDlet.
        for (int i = 0; i < 4; i++) {
            TestGame.press(TestGame.RIGHT);
        }
        TestGame.press(TestGame.FIRE);
        expect("http://portal.example/go/more", true);

        TestGame.press(TestGame.RIGHT);
        TestGame.press(TestGame.RIGHT);
        TestGame.press(TestGame.FIRE);
        assertEquals(1, TestGame.intField(g, "exitPromptStep"));
        // Prompt step 1 covers nearly the whole 240 × 320 screen in black, more than 70000 of its
        // 76800 pixels.
        assertTrue(TestGame.count(0) > 70000);
        TestGame.press(TestGame.SOFT_LEFT);
        // Answering the first step with the left soft key cancels the prompt. LEFT then shows 5,
        // proving the menu still stood on entry 6.
        assertEquals(0, TestGame.intField(g, "exitPromptStep"));
        TestGame.press(TestGame.LEFT);
        assertEquals(5, TestGame.intField(g, "mainMenuIndex"));
        TestGame.press(TestGame.RIGHT);
        TestGame.press(TestGame.FIRE);
        TestGame.press(TestGame.SOFT_RIGHT);
        // Step 2 has made no request yet. Its right soft key ends the MIDlet without a URL, and
        // its left soft key hands over the URL and ends it.
        assertEquals(2, TestGame.intField(g, "exitPromptStep"));
        expect(null, false);
        TestGame.press(TestGame.SOFT_RIGHT);
        expect(null, true);
        TestGame.press(TestGame.SOFT_LEFT);
        expect("http://portal.example/go/more", true);
    }
}
