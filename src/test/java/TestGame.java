import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the real MIDlet iApp as MicroEmulator does (once per JVM: surefire forks a JVM per test
 * class), presses keys through the display like a user, and reads the game's state and screen.
 */
public class TestGame {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static GameCanvas game;

    /** Starts the game and waits for the intro to show; returns the one GameCanvas. */
    public static synchronized GameCanvas start() {
        if (game == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "iApp"});
            for (int i = 0; i < 200 && game == null; i++) {
                sleep(50);
                DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
                if (access != null && access.getCurrent() instanceof GameCanvas) {
                    game = (GameCanvas) access.getCurrent();
                }
            }
        }
        return game;
    }

    /** Presses and releases a key, then gives the game a few frames to act on it. */
    public static void press(int code) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(code);
        sleep(120);
        // A slow frame must not lose the press: hold the key until the game has taken its latch.
        final String latch = latch(code);
        if (latch != null) {
            waitFor(new Condition() {
                public boolean holds() {
                    return !boolField(GameCanvas.class, latch);
                }
            }, 800);
        }
        access.keyReleased(code);
        sleep(150);
    }

    private static String latch(int code) {
        switch (code) {
            case UP: case 50: return "keyUp";
            case DOWN: case 56: return "keyDown";
            case LEFT: case 52: return "keyLeft";
            case RIGHT: case 54: return "keyRight";
            case FIRE: case 53: return "keySelect";
            case SOFT_LEFT: return "keyAction";
            case SOFT_RIGHT: return "keyBack";
            case 48: return "keyZero";
            default: return null;
        }
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(int code, int ms) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(code);
        sleep(ms);
        access.keyReleased(code);
        sleep(100);
    }

    /** Waits up to ms milliseconds for the condition; returns whether it came true. */
    public static boolean waitFor(Condition c, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            sleep(50);
        }
        return c.holds();
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits for sceneId == state (and currentScene == sub, unless sub is -2). */
    public static boolean waitState(final int state, final int sub, int ms) {
        return waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.sceneId == state && (sub == -2 || GameCanvas.currentScene == sub);
            }
        }, ms);
    }

    /** From the start: intro, music prompt (left soft = 是 when musicOn), loading, main menu. */
    public static GameCanvas toMainMenu(boolean musicOn) {
        GameCanvas g = start();
        waitState(1, -2, 20000);
        press(musicOn ? SOFT_LEFT : SOFT_RIGHT);
        waitState(3, 4, 20000);
        return g;
    }

    /** Reads a field of the game (any access) by reflection. */
    public static Object field(Object owner, String name) {
        try {
            Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int intField(Object owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }

    public static boolean boolField(Object owner, String name) {
        return ((Boolean) field(owner, name)).booleanValue();
    }

    /** The 240x320 screen as the emulator shows it, as 0xRRGGBB pixels row by row. */
    public static int[] screen() {
        int[] pixels = new int[240 * 320];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /** How many pixels of the screen have this colour. */
    public static int count(int rgb) {
        int[] pixels = screen();
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == rgb) {
                n++;
            }
        }
        return n;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
