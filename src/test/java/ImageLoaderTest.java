/*
 * Checks ImageLoader's line wrapping, its reading of numbered lines from a resource file, and its
 * random helpers. A test device is started once before them all. The font is set on GameCanvas
 * because every width check here measures with GameCanvas.font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageLoaderTest {
    @BeforeClass
    public static void device() {
        // The device has to run before Font.getFont can return a font, so it starts first.
        TestDevice.start();
        GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    @Test
    public void wrapKeepsLinesWithinTheWidthAndBreaksAtNewlines() {
        // One CJK character's width is the unit. The 22 characters at a limit of five cells give
        // lines of 5, 5, 5, 5 and 2, so there are 5 lines and none is cut short.
        int cell = GameCanvas.font.charWidth('字');
        String text = "天下大乱妖魔四起少年提剑出门从此踏上降魔之路";
        String[] lines = ImageLoader.wrapText(text, cell * 5);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(GameCanvas.font.stringWidth(lines[i]) <= cell * 5);
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
        assertEquals(5, lines.length);

        // At width 200 both halves would fit on one line, so the break can only come from the
        // newline, and the newline itself appears in neither line.
        lines = ImageLoader.wrapText("天下\n大乱", 200);
        assertEquals(2, lines.length);
        assertEquals("天下", lines[0]);
        assertEquals("大乱", lines[1]);
    }

    @Test
    public void colourMarkTakesNoWidthAndStaysWithItsCharacter() {
        int cell = GameCanvas.font.charWidth('字');
        // Four characters fit in three cells here only because '@' adds no width.
        String[] lines = ImageLoader.wrapText("天@下大", cell * 3);
        assertEquals(1, lines.length);
        // At two cells the break falls before 大, and the '@' moves down with it instead of ending
        // the first line.
        lines = ImageLoader.wrapText("天下@大", cell * 2);
        assertEquals("天下", lines[0]);
        assertEquals("@大", lines[1]);
    }

    @Test
    public void textEntriesAreLinesAndMissingOnesAreEmpty() throws Exception {
        // The file is written at the root of the test classpath so that the resource path
        // "/entries.say" finds it. Its lines are split on both "\r\n" and "\n".
        File dir = new File(ImageLoaderTest.class.getResource("/").getPath());
        FileOutputStream out = new FileOutputStream(new File(dir, "entries.say"));
        out.write("第一条\r\n第二条\n第三条".getBytes("UTF-8"));
        out.close();
        assertEquals("第一条", ImageLoader.loadText("/entries.say", 0));
        assertEquals("第三条", ImageLoader.loadText("/entries.say", 2));
        // Index 3 is past the last line, and "/none.say" does not exist; both give "" rather than
        // an exception.
        assertEquals("", ImageLoader.loadText("/entries.say", 3));
        assertEquals("", ImageLoader.loadText("/none.say", 0));
    }

    @Test
    public void randomRangeIncludesBothEnds() {
        boolean low = false;
        boolean high = false;
        // A thousand draws make seeing both 4 and 5 all but certain, so the upper bound of
        // randomRange is shown to be inclusive, while randomBelow(3) stays in 0..2.
        for (int i = 0; i < 1000; i++) {
            int r = ImageLoader.randomRange(4, 5);
            assertTrue(r == 4 || r == 5);
            low |= r == 4;
            high |= r == 5;
            int b = ImageLoader.randomBelow(3);
            assertTrue(b >= 0 && b < 3);
        }
        assertTrue(low && high);
        assertEquals(7, ImageLoader.randomRange(7, 7));
    }
}
