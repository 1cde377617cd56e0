import javax.microedition.lcdui.Graphics;

/**
 * The panel transition of the cue scripts (paintTransition 17 and 18). The caller draws it once
 * per frame with the same arguments until it returns false.
 */
public final class PanelPainter {
    // Frames drawn so far of the running transition; back to 0 when it ends.
    private static int frame = 0;

    /**
     * Venetian blinds over (x, y, w, h) in color: the rectangle is cut into horizontal bands of
     * step * steps px, and each band is covered by step px more per frame (closing true) or
     * uncovered by step px per frame (closing false). Frame 0 shows the start and frame steps the
     * end, so a closing run covers the rectangle on its last frame. Returns true while frames
     * remain, false on the last one. Only one kind is drawn: shown and kind are not read.
     */
    static boolean drawPanel(Graphics g, boolean shown, boolean closing, int kind, int x, int y, int w, int h,
            int color, int step, int steps) {
        int covered = (closing ? frame : steps - frame) * step;
        g.setColor(color);
        for (int bandY = y; bandY < y + h; bandY += step * steps) {
            g.fillRect(x, bandY, w, covered);
        }
        if (frame >= steps) {
            frame = 0;
            return false;
        }
        frame++;
        return true;
    }
}
