import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Plays the story chain and walks the hero with keys, for the map and story tests: answers what
 * the scripts ask and records which screens they showed.
 */
public class Chain {

    static GameCanvas g;
    static boolean sawBlank, sawDialog, sawMessage, sawChoice, sawScroll, sawBattle, sawCg, sawLetterbox;
    /** The right-most x that an actor of type 13 (moved by chapter 1's script) reached. */
    static int movedX;
    /** The last won battle's panel experience, and what its last standing hero gained. */
    static int expShown, expGained;

    /** Presses 5 on dialogs, message boxes, menus, scrolls and battles, and the right soft key on
     *  a CG, until the player has control on a map or state 44 shows; false if ms pass first. */
    static StringBuffer trace = new StringBuffer();

    static boolean play(int ms) {
        trace.setLength(0);
        String last = "";
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            int st = GameCanvas.sceneId, sub = GameCanvas.currentScene;
            if (st == 44) {
                return true;
            }
            boolean counting = b("scriptRunning");
            String now = st + "/" + sub + " c" + i("chapter") + " s" + i("cueStep") + (counting ? "+" : "-");
            if (!now.equals(last)) {
                trace.append(now).append(' ');
                last = now;
            }
            if (st == 8 && sub == 11 && !counting && !b("battleFlash")) {
                return true;
            }
            if (st == 8 && counting) {
                Actor[] a = (Actor[]) get("actors");
                for (int i = 0; i < a.length; i++) {
                    if (a[i] != null && a[i].type == 13) {
                        movedX = Math.max(movedX, a[i].x);
                    }
                }
                sawLetterbox |= i("currentMap") == 0 && i("letterboxHeight") < 160;
            }
            if (st == 8 && sub == 10) { // a dialog over a map: the map shows around it
                int[] s = TestGame.screen();
                boolean black = true;
                for (int x = 0; x < 240; x++) {
                    black &= s[160 * 240 + x] == 0;
                }
                sawBlank |= black;
                sawDialog = true;
            }
            sawMessage |= sub == 27;
            sawChoice |= sub == 40;
            sawScroll |= sub == 29;
            sawBattle |= st == 46;
            Object battle = get("battle");
            if (st == 46 && battle != null && TestGame.boolField(battle, "victoryReady")) {
                expShown = TestGame.intField(battle, "expPerUnit");
                Actor[] heroes = (Actor[]) TestGame.field(battle, "heroActors");
                for (int h = 0; h < heroes.length; h++) {
                    expGained = heroes[h].expGain > 0 ? heroes[h].expGain : expGained;
                }
            }
            if (st == 46 || st == 8 && (sub == 10 || sub == 27 || sub == 29 || sub == 40)) {
                TestGame.press(TestGame.FIRE);
            } else if (st == 8 && b("cutsceneActive")) {
                sawCg = true;
                TestGame.press(TestGame.SOFT_RIGHT);
            }
            TestGame.sleep(150);
        }
        return false;
    }

    static Actor player() {
        return (Actor) get("player");
    }

    /** Walks the hero along x, then along y, toward (x, y); stops where it is blocked. */
    static void walkTo(int x, int y) {
        walk(true, x);
        walk(false, y);
    }

    private static void walk(boolean alongX, int target) {
        int still = 0;
        for (int n = 0; n < 30 && still < 2; n++) {
            int pos = alongX ? player().x : player().y;
            int d = target - pos;
            if (Math.abs(d) < 4) {
                return;
            }
            int key = alongX ? (d > 0 ? TestGame.RIGHT : TestGame.LEFT) : (d > 0 ? TestGame.DOWN : TestGame.UP);
            TestGame.hold(key, Math.max(150, Math.abs(d) * 10));
            still = pos == (alongX ? player().x : player().y) ? still + 1 : 0;
        }
    }

    /** Holds a key until the condition holds (or ms pass); returns whether it came true. */
    static boolean holdUntil(int key, TestGame.Condition c, int ms) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        boolean ok = TestGame.waitFor(c, ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        TestGame.sleep(300);
        return ok;
    }

    /** Loads chapter ch's script as a door or step does (the chain up to it is too long to play). */
    static void jump(int ch) throws Exception {
        set("chapter", new Integer(ch)); // stills chapter 1's opening text, which holds the cues
        TestGame.sleep(300);
        Method m = GameCanvas.class.getDeclaredMethod("loadCartoonData", new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(g, new Object[] {new Integer(ch)});
        set("animStep", new Integer(0));
        set("transitionRunning", Boolean.FALSE);
    }

    static Object get(String name) {
        return TestGame.field(g, name);
    }

    static int i(String name) {
        return TestGame.intField(g, name);
    }

    static boolean b(String name) {
        return TestGame.boolField(g, name);
    }

    static void set(String name, Object v) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(g, v);
    }

    /** Waits for the map's control after a door (state 7 then 8/11). */
    static boolean onMap(final int map) {
        return TestGame.waitFor(new TestGame.Condition() {
            public boolean holds() {
                return GameCanvas.sceneId == 8 && GameCanvas.currentScene == 11 && i("currentMap") == map;
            }
        }, 8000);
    }
}
