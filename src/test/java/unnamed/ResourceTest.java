package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packed archive read back through GameGraphics' own readers, as the boot reads it. */
public class ResourceTest {
    @BeforeClass
    public static void boot() throws Exception {
        Fixture.boot();
    }

    @Test
    public void archiveEntriesReadBackThroughTheGamesReaders() {
        byte[] hdr = GameGraphics.loadResource("hdr");
        assertNotNull(hdr);
        assertEquals(1, Font.readHeader(hdr));
        byte[] palette = GameGraphics.loadResource(GameGraphics.resourceNames[55]);
        assertTrue(palette.length >= 3 * 114);
        assertEquals(13, GameGraphics.getFrameLength(319));
        assertEquals("English", Font.load(0, 0, null).toString());
        assertTrue(Game.getLayoutRow(1).length > 0);
    }

    // a plain classpath file read between two entries (hdr lies before the palette in 0.bfc) leaves the archive readable
    @Test
    public void plainFileReadBetweenTwoEntriesLeavesTheArchiveReadable() {
        byte[] palette = GameGraphics.loadResource(GameGraphics.resourceNames[55]);
        GameGraphics.loadResource("hdr");
        assertTrue(GameGraphics.loadResource("head.bfc").length > 0);
        assertArrayEquals(palette, GameGraphics.loadResource(GameGraphics.resourceNames[55]));
    }
}
