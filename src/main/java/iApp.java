import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas, which runs the game on its own thread.
 */
public class iApp extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /**
     * Also called by GameCanvas when the player quits, so it ends the MIDlet itself.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
