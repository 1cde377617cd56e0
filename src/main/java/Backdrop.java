import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The intro of state 0. GameCanvas.paint draws page (0..6) of it from images in the
 * layout (0 for a 240-px wide screen, 1 for a narrower one), using frame, the tick within the page.
 * update() runs every frame; after the last page it hands over to the music question, setScene(1),
 * which nothing else calls.
 */
public class Backdrop {
    /** Ticks each page is shown. Page 2 lowers its figures from tick 14 (layout 0) or 9 (layout 1). */
    private static final int PAGE_TICKS = 24;
    private static final int LAST_PAGE = 6;

    private GameCanvas game;
    int width;
    int height;
    int layout;
    int page;
    int frame;
    /** /intro/<i>.png; slot 11 is never drawn and stays empty. */
    Image[] images = new Image[14];

    Backdrop(GameCanvas game, int id) {
        this.game = game;
        width = game.getWidth();
        height = game.getHeight();
        layout = width >= 240 ? 0 : 1;
        for (int i = 0; i < images.length; i++) {
            if (i != 11) {
                try {
                    images[i] = Image.createImage("/intro/" + i + ".png");
                } catch (IOException e) {
                    System.out.println("Backdrop: /intro/" + i + ".png " + e);
                }
            }
        }
    }

    /** Advances one tick; turns the page when it has run its time, and ends after the last one. */
    void update() {
        frame++;
        if (frame >= PAGE_TICKS) {
            if (page == LAST_PAGE) {
                game.setScene(1);
                return;
            }
            page++;
            frame = 0;
        }
    }
}
