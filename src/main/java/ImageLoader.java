import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for resources, text, random numbers and drawing. The screen is 240x320.
 */
public final class ImageLoader {
    private static Random random = new Random();

    /**
     * The image at a resource path. A missing or unreadable file prints its path and gives null:
     * callers that can do without an image test for null, the others fail where they draw it.
     */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("missing image " + path);
            return null;
        }
    }

    /**
     * Entry index (0-based) of a text resource such as /say/17.say. The file is UTF-8 text with
     * one entry a line ('\n', an ending '\r' is dropped); a '@' before a character marks it red in
     * dialogs. A missing file or entry gives "".
     */
    static String loadText(String path, int index) {
        InputStream in = ImageLoader.class.getResourceAsStream(path);
        if (in == null) {
            return "";
        }
        String text;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return "";
        }
        int start = 0;
        for (int i = 0; i < index; i++) {
            start = text.indexOf('\n', start) + 1;
            if (start == 0) {
                return "";
            }
        }
        int end = text.indexOf('\n', start);
        if (end < 0) {
            end = text.length();
        }
        if (end > start && text.charAt(end - 1) == '\r') {
            end--;
        }
        return text.substring(start, end);
    }

    /**
     * Breaks s into lines no wider than width px in GameCanvas.font, and at every '\n' (which is
     * dropped). A '@' colour mark takes no width and stays with the character it marks. Gives at
     * least one line ("" for empty text).
     */
    static String[] wrapText(String s, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
                continue;
            }
            int w = c == '@' ? 0 : GameCanvas.font.charWidth(c);
            if (lineWidth + w > width && line.length() > 0) {
                boolean marked = line.charAt(line.length() - 1) == '@';
                if (marked) {
                    line.setLength(line.length() - 1);
                }
                lines.addElement(line.toString());
                line = new StringBuffer();
                if (marked) {
                    line.append('@');
                }
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Uniform in [lo, hi], both ends included. */
    static int randomRange(int lo, int hi) {
        return lo + randomBelow(hi - lo + 1);
    }

    /** Uniform in [0, n). */
    static int randomBelow(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /** True with probability p / outOf. */
    static boolean chance(int p, int outOf) {
        return randomBelow(outOf) < p;
    }

    /** Clip back to the whole screen. */
    static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The whole image at (x, y) top-left with a MIDP Sprite transform: 1 flips it vertically
     * (TRANS_MIRROR_ROT180), 2 mirrors it (TRANS_MIRROR), 3 turns it half round (TRANS_ROT180).
     */
    static void drawTransformed(Graphics g, Image img, byte transform, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The w x h cut at (sx, sy) of img, untransformed, at (x, y) with a Graphics anchor. Nothing is
     * drawn for an empty cut (bars pass a width of 0 when their value is 0).
     */
    static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
    }

    /**
     * A flat box: (x, y, w, h) filled with fill, then 1 px rings in outerColor (outside), middleColor
     * and innerColor (inset 2).
     */
    static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int innerColor, int middleColor, int outerColor) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(outerColor);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(middleColor);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(innerColor);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /**
     * s in textColor at (x, y) with a drawString anchor, over a 1 px outline in outlineColor.
     */
    static void drawOutlinedText(Graphics g, String s, int x, int y, int outlineColor, int textColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * A window: (x + 2, y + 2, w - 4, h - 4) filled with fill, then the frame of drawFrame.
     */
    static void drawTiledPanel(Graphics g, Image[] parts, int fill, int x, int y, int w, int h) {
        g.setColor(fill);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        drawFrame(g, parts, x, y, w, h);
    }

    /**
     * The border of a window from three 16x16 parts: parts[0] the top-left corner, parts[1] the
     * top edge, parts[2] the left edge. Edges are tiled every 16 px and flipped for the bottom (1)
     * and mirrored for the right (2); the corners go on last (2 top-right, 1 bottom-left, 3
     * bottom-right). w is taken as 32..240 and h as 32..320. The inside is not drawn.
     */
    static void drawFrame(Graphics g, Image[] parts, int x, int y, int w, int h) {
        int width = w < 32 ? 32 : (w > 240 ? 240 : w);
        int height = h < 32 ? 32 : (h > 320 ? 320 : h);
        for (int i = 1; i < width / 16; i++) {
            g.drawImage(parts[1], x + i * 16, y, Graphics.TOP | Graphics.LEFT);
            drawTransformed(g, parts[1], (byte) 1, x + i * 16, y + height - 16);
        }
        for (int i = 1; i < height / 16; i++) {
            g.drawImage(parts[2], x, y + i * 16, Graphics.TOP | Graphics.LEFT);
            drawTransformed(g, parts[2], (byte) 2, x + width - 16, y + i * 16);
        }
        g.drawImage(parts[0], x, y, Graphics.TOP | Graphics.LEFT);
        drawTransformed(g, parts[0], (byte) 2, x + width - 16, y);
        drawTransformed(g, parts[0], (byte) 1, x, y + height - 16);
        drawTransformed(g, parts[0], (byte) 3, x + width - 16, y + height - 16);
    }

    /**
     * s in bitmap glyphs from a digit strip: one row of 13 equal cells "0123456789/+-" across the
     * whole image. Characters outside the strip are skipped. The anchor places the run: RIGHT
     * ends it at x, otherwise it starts at x; its top is at y.
     */
    static void drawNumber(Graphics g, String s, Image digits, int x, int y, int anchor) {
        String glyphs = "0123456789/+-";
        int cell = digits.getWidth() / glyphs.length();
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= s.length() * cell;
        }
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyphs.indexOf(s.charAt(i));
            if (glyph >= 0) {
                g.drawRegion(digits, glyph * cell, 0, cell, digits.getHeight(), 0, x + i * cell, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
