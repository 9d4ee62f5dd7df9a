/*
 * Turns sound off through the options menu and checks the music slot. playMusic(1) followed by
 * update puts track 1 in SoundManager.tracks[0]. FIRE on the first options row switches sound off,
 * update then clears the slot to -1, and a later playMusic leaves it at -1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sound option in the front end's options menu stops the music. */
public class SoundTest {
    @BeforeClass
    public static void boot() throws Exception {
        Fixture.boot();
    }

    static int musicTrack() throws Exception {
        // tracks is private, so it is read by reflection, and slot 0 is taken as the music track.
        Field f = SoundManager.class.getDeclaredField("tracks");
        f.setAccessible(true);
        return ((int[]) f.get(null))[0];
    }

    @Test
    public void switchingSoundOffInOptionsStopsTheMusic() throws Exception {
        SoundManager.enabled = true;
        Game.playMusic(1);
        SoundManager.update();
        assertEquals(1, musicTrack());
        GameGraphics.selectMenu(0);
        GameGraphics.pressKey(16);
        GameGraphics.limitFrameRate();
        GameGraphics.handleMenuInput();
        SoundManager.update();
        assertFalse(SoundManager.enabled);
        assertEquals(-1, musicTrack());
        Game.playMusic(1);
        assertEquals(-1, musicTrack());
    }
}
