package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text engine as the front end uses it: template fill, line breaking, records. */
public class FontTest {
    @BeforeClass
    public static void boot() throws Exception {
        Fixture.boot();
    }

    static Object get(String name) throws Exception {
        Field f = GameGraphics.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static String line(Drawable t, short[] lines, int l) {
        return t.toString().substring(lines[2 * l - 1], lines[2 * l]);
    }

    // About: text 71 gets the MIDlet-Version in %0 and breaks at '|'
    @Test
    public void aboutTextCarriesTheVersionOnItsOwnLine() throws Exception {
        assertEquals(2, GameGraphics.layoutMenuText(71, 1, 126));
        Drawable t = (Drawable) get("menuText");
        short[] lines = (short[]) get("menuTextLines");
        assertEquals("TOWN LIFE", line(t, lines, 1));
        assertEquals("Version 1.0.0", line(t, lines, 2));
    }

    // a long help page breaks between words, each line as full as the width allows
    @Test
    public void longTextBreaksBetweenWordsWithinTheWidth() throws Exception {
        int n = GameGraphics.layoutMenuText(60, 1, 60);
        Drawable t = (Drawable) get("menuText");
        short[] lines = (short[]) get("menuTextLines");
        assertTrue(n > 1);
        for (int l = 1; l <= n; l++) {
            String s = line(t, lines, l);
            assertTrue(s, Font.measureRange(t, lines[2 * l - 1], s.length()) <= 60 && !s.startsWith(" ") && !s.endsWith(" "));
            if (l < n) {
                int next = t.toString().indexOf(' ', lines[2 * l + 1]);
                int end = next < 0 ? t.length() : next;
                assertTrue(s, Font.measureRange(t, lines[2 * l - 1], end - lines[2 * l - 1]) > 60);
            }
        }
    }

    @Test
    public void recordReadsBackAfterBeingRewritten() {
        GameGraphics.storeResource(new byte[] {1, 2, 3}, "t");
        GameGraphics.storeResource(new byte[] {4, 5}, "t");
        assertArrayEquals(new byte[] {4, 5}, GameGraphics.loadRaw("t"));
    }

    // a centred block drawn again from its cache is placed by its own font's line height, whatever font was set last
    @Test
    public void cachedCentredBlockKeepsItsPlaceAfterAnotherFont() {
        // another width first: the first block at 120 is laid out anew, the second comes from the cache
        GameGraphics.drawCachedText(0, 60, 0, 119, 88, 110, 3);
        int[] laidOut = cachedBlock();
        assertArrayEquals(laidOut, cachedBlock());
    }

    static int[] cachedBlock() {
        Graphics g = Fixture.screen();
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        GameGraphics.textWidthById(60, 1);
        GameGraphics.drawCachedText(0, 60, 0, 120, 88, 110, 3);
        int[] px = new int[176 * 220];
        ((GameCanvas) GameGraphics.canvas).buffer.getRGB(px, 0, 176, 0, 0, 176, 220);
        return px;
    }
}
