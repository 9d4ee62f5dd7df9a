/*
 * Runs the whole MIDlet through Emulator, reading gameState and currentScreen by name and polling
 * them with waitFor. mainMenu walks the cold start with real key taps; the other tests switch
 * states with setState and wait for state 1, screen 7 to come back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/* Boots the MIDlet headless, walks the cold start to the main menu with keys, runs states 2 and 3. */
public class StartTest {
    private static boolean tried;

    private static boolean reach(int state, int screen, long ms) {
        return Emulator.waitFor(() -> Emulator.get("gameState") == state && Emulator.get("currentScreen") == screen, ms);
    }

    // language list -> confirm -> sound prompt -> yes -> loading -> splash/title -> main menu
    private static void mainMenu() {
        Emulator.start();
        // A 0 ms wait is a single check of whether an earlier test already left the emulator at
        // the main menu.
        if (reach(1, 7, 0)) {
            return;
        }
        // tried makes a walk after an earlier failed one fail at once, instead of waiting out
        // every timeout again.
        assertFalse("the walk to the main menu failed before", tried);
        tried = true;
        assertTrue("front end: language list (4) or sound prompt (5), at state " + Emulator.get("gameState")
                + " screen " + Emulator.get("currentScreen"), Emulator.waitFor(() -> Emulator.get("gameState") == 1
                && (Emulator.get("currentScreen") == 4 || Emulator.get("currentScreen") == 5), 20000));
        // Screen 4, the language list, comes up only while no language is stored; otherwise the
        // sound prompt is already showing.
        if (Emulator.get("currentScreen") == 4) {
            Emulator.tapAction(Canvas.FIRE);
            assertTrue("sound prompt after the language", reach(1, 5, 5000));
        }
        Emulator.tap(GameCanvas.SOFT_RIGHT);
        assertTrue("splash/title after loading, at screen " + Emulator.get("currentScreen"), reach(1, 6, 20000));
        assertTrue("main menu after the title", Emulator.waitFor(() -> {
            // Key 5 is tapped on each poll until the title gives way to screen 7.
            Emulator.tap(Canvas.KEY_NUM5);
            return Emulator.get("currentScreen") == 7;
        }, 10000));
    }

    @Test
    public void coldStartReachesMainMenuByKeys() {
        mainMenu();
        assertEquals(1, Emulator.get("gameState"));
    }

    @Test
    public void moreGamesShowsItsScreenAndAnyKeyReturnsToMainMenu() {
        mainMenu();
        GameGraphics.setState(2, 0);
        assertTrue(Emulator.waitFor(() -> Emulator.get("gameState") == 2, 5000));
        Emulator.frames(2);
        assertEquals(0xff203040, Emulator.screen()[0]);
        Emulator.tap(Canvas.KEY_NUM1);
        assertTrue("back in the main menu", reach(1, 7, 10000));
    }

    @Test
    public void configLeavesForTheFrontEndWhenPointerXIs1() {
        mainMenu();
        // exitTarget 1 with exitParam -1 sends Config back to the front end, which is reached
        // through loading at screen 7.
        TownController.exitTarget = 1;
        TownController.exitParam = -1;
        GameGraphics.setState(3, 1);
        assertTrue(Emulator.waitFor(() -> Emulator.get("gameState") == 3, 5000));
        assertTrue(Config.active);
        assertTrue("main menu through loading", reach(1, 7, 10000));
        assertFalse(Config.active);
    }
}
