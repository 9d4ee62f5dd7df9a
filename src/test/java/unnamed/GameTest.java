/*
 * Drives the front end with Fixture.frame, which presses a key, runs one state-machine pass and
 * releases the key. The soft-key labels in Game.leftKey and Game.rightKey show which screen is up.
 * Fixture.boot runs before every test and gives each one an empty record store, so loadSettings
 * and hasSavedGame start from nothing. Tests that call handleMenuInput directly first press a key
 * and step limitFrameRate once, as Fixture.frame does before its pass.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;

/** The hub through the front end's own state machine: first start, menus, options, reset, help, new game, continue. */
public class GameTest {
    /**
     * Key bits passed to pressKey and releaseKey; each is a single power of two, so keys can be
     * told apart by bit.
     */
    static final int FIRE = 16, BK = 524288, LEFT = 4, RIGHT = 8, UP = 1, DOWN = 2, SELECT = 32, BACK = 64;
    @Before
    public void boot() throws Exception {
        Fixture.boot();
        Game.loadSettings();
    }

    static void frame(int key) {
        Fixture.frame(key);
    }

    static void keys(int... k) {
        for (int i = 0; i < k.length; i++) {
            frame(k[i]);
        }
    }

    static void assertKeys(int back, int select) {
        assertEquals(back, Game.leftKey);
        assertEquals(select, Game.rightKey);
    }

    /**
     * setState(1, -1) enters the front end, and eight empty frames let it settle on the main menu,
     * whose soft keys are 0 and 16.
     */
    static void toMainMenu() {
        GameGraphics.setState(1, -1);
        for (int i = 0; i < 8; i++) {
            frame(0);
        }
        assertKeys(0, 16);
    }

    /**
     * resetPlayer clears the previous game first, so the save holds only this name and house.
     */
    static void saveGame(String name, int house) {
        Game.resetPlayer();
        Game.names[0] = new Drawable(name);
        Game.setLocation(house);
        Game.save();
    }

    @Test
    public void firstStartAsksLanguageAndSoundAndRemembersThem() {
        // -1 shows that no text set is stored yet, and screen 4 of state 1 is entered directly.
        // FIRE picks the first language and moves on to the prompt whose soft keys are 512 and
        // 256. BACK then answers no to sound.
        assertEquals(-1, Game.getTextSet());
        GameGraphics.setState(1, 4);
        frame(0);
        assertKeys(0, 16384);
        keys(FIRE, 0);
        assertKeys(512, 256);
        int[] px = new int[1];
        ((GameCanvas) GameGraphics.canvas).buffer.getRGB(px, 0, 1, 4, 100, 1, 1);
        assertEquals("the prompt's panel (layout row 1)", 0xfff4f0e2, px[0]);
        keys(BACK, 0);
        // enabled is set true just before loadSettings, so only the stored setting can turn it off
        // again.
        SoundManager.enabled = true;
        Game.loadSettings();
        assertEquals(0, Game.getTextSet());
        assertFalse(SoundManager.enabled);
    }

    @Test
    public void mainMenuOffersContinueOnlyWithASave() {
        toMainMenu();
        // Without a save the second row is not Continue, so DOWN, FIRE requests state 2. After
        // saveGame the same keys request state 0, the state a new game also requests.
        keys(DOWN, FIRE);
        assertEquals(2, GameGraphics.requestedGameState);
        saveGame("ANA", 0);
        toMainMenu();
        keys(DOWN, FIRE);
        assertEquals(0, GameGraphics.requestedGameState);
    }

    @Test
    public void continueLoadsTheSavedGame() {
        saveGame("ZED", 4);
        Game.resetPlayer();
        toMainMenu();
        keys(DOWN, FIRE);
        assertEquals("ZED", Game.getPlayerName().toString());
        assertEquals(4, Game.getHouseId());
    }

    @Test
    public void optionToggleShowsItsStateAndIsKept() {
        // One FIRE handled by handleMenuInput toggles the third row of menu 0. Text 70 is then the
        // state shown for option 63, and the change is read back from the store as tips off.
        toMainMenu();
        GameGraphics.selectMenu(0);
        keys(DOWN, DOWN);
        GameGraphics.pressKey(FIRE);
        GameGraphics.limitFrameRate();
        GameGraphics.handleMenuInput();
        assertEquals(70, Game.getOptionStateTextId(63));
        Game.loadSettings();
        assertFalse(Game.tipsEnabled());
    }

    @Test
    public void resetErasesTheSaveAndProgress() {
        toMainMenu();
        saveGame("ANA", 0);
        // selectMenu(2) opens a confirmation with soft keys 512 and 256. SELECT erases both the
        // save and the tip flags that markTipShown wrote.
        Game.markTipShown(2);
        GameGraphics.selectMenu(2);
        assertKeys(512, 256);
        GameGraphics.pressKey(SELECT);
        GameGraphics.limitFrameRate();
        GameGraphics.handleMenuInput();
        assertFalse(Game.hasSavedGame());
        Game.loadSettings();
        assertFalse(Game.wasTipShown(2));
    }

    @Test
    public void helpOpensAPageAndBackReturnsToTheList() {
        toMainMenu();
        GameGraphics.selectMenu(3);
        GameGraphics.pressKey(FIRE);
        GameGraphics.limitFrameRate();
        GameGraphics.handleMenuInput();
        assertKeys(4, 0);
        GameGraphics.pressKey(BACK);
        GameGraphics.limitFrameRate();
        GameGraphics.handleMenuInput();
        assertKeys(4, 16);
    }

    @Test
    public void newGameCreatesTheCharacterAndStartsTownPlay() {
        toMainMenu();
        // FIRE on the first row opens character creation. The following keys walk its pages and
        // leave the name "B" on the letter page; SELECT and FIRE then create the save and request
        // state 0.
        frame(FIRE);
        assertKeys(4, 2);
        keys(SELECT, 0, FIRE, SELECT, 0);
        assertKeys(4, 0);
        keys(FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
        assertKeys(4, 2);
        keys(SELECT, DOWN, SELECT);
        assertKeys(4, 0);
        keys(UP, UP, RIGHT, UP, UP, BK);
        assertEquals("B", GameGraphics.nameText.toString());
        assertKeys(4, 2);
        keys(SELECT, FIRE);
        assertEquals(0, GameGraphics.requestedGameState);
        assertEquals("B", Game.names[0].toString());
        assertTrue(Game.hasSavedGame());
    }

    @Test
    public void bottomToggleDressesAndUndressesTheFigure() throws Exception {
        toMainMenu();
        frame(FIRE);
        Field rows = GameGraphics.class.getDeclaredField("pickerRowIds"), row = GameGraphics.class.getDeclaredField("cursorIndex");
        rows.setAccessible(true);
        row.setAccessible(true);
        // Steps down at most 13 rows until the cursor is on row id 632, so the row is found even
        // if the order changes.
        for (int i = 0; i < 13 && ((short[]) rows.get(null))[row.getInt(null)] != 632; i++) {
            frame(DOWN);
        }
        assertEquals(632, ((short[]) rows.get(null))[row.getInt(null)]);
        assertTrue(Game.data.getCharacterAttribute(0, 8) != 0);
        assertTrue(bottomPixels() > 0);
        // RIGHT on that row sets attribute 8 to 0. The next frame redraws the figure with no
        // pixels of colour 0xC83C3C.
        keys(RIGHT, 0);
        assertEquals(0, Game.data.getCharacterAttribute(0, 8));
        assertEquals(0, bottomPixels());
    }

    // pixels of the bottom's colour (palette 61) where the creation screen stands the figure
    static int bottomPixels() {
        int[] px = new int[60 * 100];
        ((GameCanvas) GameGraphics.canvas).buffer.getRGB(px, 0, 60, 88, 110, 60, 100);
        int n = 0;
        for (int p : px) {
            n += (p & 0xffffff) == 0xC83C3C ? 1 : 0;
        }
        return n;
    }

    @Test
    public void awardsCountTheReachedGoalsAndBackReturns() {
        Game.resetPlayer();
        // One marked goal out of 42 must appear in text slot -9 as "Score: 1/42".
        Game.markGoal(3);
        toMainMenu();
        keys(DOWN, DOWN, FIRE, 0);
        assertKeys(4, 0);
        assertEquals("Score: 1/42", GameGraphics.getTextSlot(-9).toString());
        keys(BACK, 0);
        assertKeys(0, 16);
    }

    @Test
    public void menuSelectionWrapsAtBothEnds() {
        short[] m = new short[8];
        // m[2] is the selected index among three items. UP from 0 wraps to 2, with m[3] then 1,
        // and DOWN from 2 wraps to 0. The final release and two limitFrameRate calls leave no key
        // held for the next test.
        Game.initMenu(m, 31, 2);
        Game.addMenuItem(m, 33);
        Game.addMenuItem(m, 34);
        Game.addMenuItem(m, 23);
        GameGraphics.pressKey(UP);
        GameGraphics.limitFrameRate();
        Game.scrollMenu(m);
        assertEquals(2, m[2]);
        assertEquals(1, m[3]);
        GameGraphics.releaseKey(UP);
        GameGraphics.pressKey(DOWN);
        GameGraphics.limitFrameRate();
        Game.scrollMenu(m);
        assertEquals(0, m[2]);
        GameGraphics.releaseKey(DOWN);
        GameGraphics.limitFrameRate();
        GameGraphics.limitFrameRate();
    }

    @Test
    public void blankNameIsRefused() {
        GameGraphics.nameText = new Drawable("A");
        // Letter -1 at position 0 blanks the name, so its trimmed length is 0. 27 + 25 at position
        // 1 reads back as 25, so letter values wrap at 27, and the trimmed length becomes 2.
        Game.setLetter(0, -1);
        assertEquals(0, Game.trimmedNameLength());
        Game.setLetter(1, 27 + 25);
        assertEquals(2, Game.trimmedNameLength());
        assertEquals(25, Game.letterAt(1));
    }

    @Test
    public void layoutRowsOutsideTheTableAreEmpty() {
        // A row id past the table gives an empty row rather than an exception.
        assertEquals(0, Game.getLayoutRow(500).length);
    }
}
