import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation: frames cut from one PNG, grouped into actions, plus collision boxes.
 *
 * The description file (spritePath) is UTF-8 text, one record a line, numbers separated by spaces:
 * <pre>
 * # comment
 * f x y w h ax ay        a frame: the w*h region at (x,y) of the PNG; its point (ax,ay) sits on the
 *                        sprite's reference point (the actor's centre / foot point)
 * a loop f0 f1 f2 ...    an action, in order 0,1,2...: loop 1 repeats, 0 plays once; frame indices
 * b x y w h              a collision box, in order 0,1,2...: relative to the reference point
 * </pre>
 * The frame data is shared by every copy made with Sprite(Sprite); the animation state (action,
 * frame, finished) belongs to each copy, so actors sharing one loaded Sprite do not mix it.
 */
public class Sprite {
    /** The current action index. */
    public int action;
    /** Index of the current frame inside the current action. */
    public int frame;
    /** True once the current action has played through (after its last frame was shown). */
    public boolean finished;

    /** The largest frame width and height. */
    int width;
    int height;

    private Image image;
    /** Frames as {x, y, w, h, ax, ay}. */
    private int[][] frames;
    /** Actions as lists of frame indices. */
    private int[][] actions;
    private boolean[] loops;
    /** Collision boxes as {x, y, w, h} relative to the reference point. */
    private int[][] boxes;

    public Sprite(String spritePath, String pngPath) {
        Vector frameList = new Vector();
        Vector actionList = new Vector();
        Vector loopList = new Vector();
        Vector boxList = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(spritePath);
            if (in != null) {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    if (c == -1 || c == '\n') {
                        parseLine(line.toString(), frameList, actionList, loopList, boxList);
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                } while (c != -1);
                reader.close();
            }
            image = Image.createImage(pngPath);
        } catch (IOException e) {
            System.out.println("Sprite: " + spritePath + " " + e);
        }
        frames = new int[frameList.size()][];
        frameList.copyInto(frames);
        actions = new int[actionList.size()][];
        actionList.copyInto(actions);
        loops = new boolean[loopList.size()];
        for (int i = 0; i < loops.length; i++) {
            loops[i] = ((Boolean) loopList.elementAt(i)).booleanValue();
        }
        boxes = new int[boxList.size()][];
        boxList.copyInto(boxes);
        for (int i = 0; i < frames.length; i++) {
            width = Math.max(width, frames[i][2]);
            height = Math.max(height, frames[i][3]);
        }
    }

    /** A copy that shares the frame data of a loaded sprite and has its own animation state. */
    Sprite(Sprite shared) {
        image = shared.image;
        frames = shared.frames;
        actions = shared.actions;
        loops = shared.loops;
        boxes = shared.boxes;
        width = shared.width;
        height = shared.height;
        action = shared.action;
    }

    private static void parseLine(String line, Vector frameList, Vector actionList, Vector loopList, Vector boxList) {
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean space = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
            if (space && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        if (words.size() == 0) {
            return;
        }
        String tag = (String) words.elementAt(0);
        int[] values = new int[words.size() - 1];
        if (tag.equals("f") || tag.equals("a") || tag.equals("b")) {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt((String) words.elementAt(i + 1));
            }
        }
        if (tag.equals("f")) {
            frameList.addElement(values);
        } else if (tag.equals("a")) {
            loopList.addElement(values[0] == 1 ? Boolean.TRUE : Boolean.FALSE);
            int[] sequence = new int[values.length - 1];
            System.arraycopy(values, 1, sequence, 0, sequence.length);
            actionList.addElement(sequence);
        } else if (tag.equals("b")) {
            boxList.addElement(values);
        }
    }

    /** Selects action a from its first frame; the action already running is not restarted. */
    public void setAction(int a) {
        if (a == action) {
            return;
        }
        action = a;
        frame = 0;
        finished = false;
    }

    /** Number of frames in the current action. */
    public int frameCount() {
        if (action >= actions.length) {
            return 0;
        }
        return actions[action].length;
    }

    /**
     * Advances one frame. After the last frame a looping action wraps to its first frame and a
     * once action holds its last frame; both set finished.
     */
    public void update() {
        int count = frameCount();
        if (frame < count - 1) {
            frame++;
        } else if (count > 0) {
            finished = true;
            if (loops[action]) {
                frame = 0;
            }
        }
    }

    /** Draws the current frame with its anchor on the screen point (x, y). */
    public void draw(Graphics g, int x, int y) {
        if (image == null || frame >= frameCount()) {
            return;
        }
        int[] f = frames[actions[action][frame]];
        g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
    }

    /** Number of collision boxes. */
    int boxCount() {
        return boxes.length;
    }

    /** Collision box n as {x, y, w, h} relative to the reference point. */
    int[] box(int n) {
        return boxes[n];
    }

    /**
     * True if the rectangle (px, py, w, h) overlaps box n placed at the reference point (refX,
     * refY). A box the sprite does not have never collides.
     */
    boolean collides(int n, int refX, int refY, int px, int py, int w, int h) {
        if (n >= boxes.length) {
            return false;
        }
        int[] b = boxes[n];
        return px < refX + b[0] + b[2] && px + w > refX + b[0]
                && py < refY + b[1] + b[3] && py + h > refY + b[1];
    }
}
