package unnamed;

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
}
