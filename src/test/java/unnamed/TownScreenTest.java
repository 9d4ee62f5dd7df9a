/*
 * Plays town screens frame by frame. fresh starts a new game at location 0 with the intro seen and
 * enters the town. Tests move through TownController's menus with choose, advance the entities
 * with TownTest.run and the screen with Fixture.frame. They then check pixels from the canvas
 * buffer, the text laid out last and screenMode. Options changed through menus are static, so a
 * test that switches one off switches it back on at the end.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Town-play screens drawn from the layout rows, animation rows and texts, through TownController's own input. */
public class TownScreenTest {
    static final int UP = 1, DOWN = 2, FIRE = 16, SELECT = 32, BACK = 64;

    @BeforeClass
    public static void boot() throws Exception {
        Fixture.boot();
    }

    @Before
    public void fresh() {
        Fixture.freshGame();
        Game.setLocation(0);
        Game.data.introSeen = true;
        TownTest.enter(-1);
    }

    /**
     * Reads one pixel from the canvas back buffer and drops alpha, so asserts compare plain RGB.
     */
    static int pixel(int x, int y) {
        int[] px = new int[1];
        ((GameCanvas) GameGraphics.canvas).buffer.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }

    /** Moves the selection of TownController's menu array name to code, then presses FIRE. */
    static void choose(String name, int code) throws Exception {
        // Menu arrays share one layout: items[0] is the entry count, items[2] the selected index,
        // and entries begin at items[5]. At most items[0] DOWN presses are made, then FIRE and an
        // empty frame apply the choice.
        Field f = TownController.class.getDeclaredField(name);
        f.setAccessible(true);
        short[] items = (short[]) f.get(null);
        for (int i = 0; i < items[0] && items[5 + items[2]] != code; i++) {
            Fixture.frame(DOWN);
        }
        assertEquals(code, items[5 + items[2]]);
        Fixture.frame(FIRE);
        Fixture.frame(0);
    }

    /** The text laid out last for a dialog or a screen's footer. */
    static String shown() throws Exception {
        Field f = GameGraphics.class.getDeclaredField("menuText");
        f.setAccessible(true);
        return f.get(null).toString();
    }

    static String text(int id) {
        return GameGraphics.getTextSlot(id).toString();
    }

    /** Play frames (the entities moving) until TownController's screen is mode. */
    static void runUntil(int mode) {
        // Each round runs TownTest.run(100) for the entities and one frame for the screen. The
        // 300-round bound makes a mode that is never reached fail the assert instead of hanging.
        for (int i = 0; i < 300 && TownController.screenMode != mode; i++) {
            TownTest.run(100);
            Fixture.frame(0);
        }
        assertEquals(mode, TownController.screenMode);
    }

    static boolean listed(String name, int code) throws Exception {
        Field f = TownController.class.getDeclaredField(name);
        f.setAccessible(true);
        short[] items = (short[]) f.get(null);
        // Looks only at the items[0] live entries, from index 5 on.
        for (int i = 0; i < items[0]; i++) {
            if (items[5 + i] == code) {
                return true;
            }
        }
        return false;
    }

    /** A workplace entered without its intro message. */
    static void atWork(int location) {
        Game.setLocation(location);
        TownTest.enter(-1);
        // introPending is cleared so the workplace's intro message does not take the screen before
        // the test's actions.
        Game.town.introPending = false;
    }

    @Test
    public void everyInfoTabCoversThePlayScreen() throws Exception {
        // Info tab codes in popup order. Each tab must fill mode 8 with the edge bar at (174,120)
        // and a button at (12,24), and BACK returns to the popup for the next tab.
        int[] tabs = {102, 101, 103, 104, 105, 106, 108};
        Fixture.frame(SELECT);
        for (int i = 0; i < tabs.length; i++) {
            choose("popupItems", tabs[i]);
            assertEquals(8, TownController.screenMode);
            assertEquals("tab " + tabs[i] + " edge bar", 0x1C2A4A, pixel(174, 120));
            assertEquals("tab " + tabs[i] + " button fill", 0xE6ECF6, pixel(12, 24));
            Fixture.frame(BACK); // back to the options popup
            Fixture.frame(0);
        }
    }

    @Test
    public void needsTabShowsALowNeedInItsLowValueBar() throws Exception {
        // Changes hunger by its difference from 10 << 16, which leaves it at exactly 10 percent.
        Game.data.changeMotive(0, (10 << 16) - Game.data.getMotiveValue(0));
        Fixture.frame(SELECT);
        choose("popupItems", 105);
        assertEquals(0xC83C3C, pixel(76, 91)); // hunger at 10: the red low-value fill
        assertEquals(0x3C78D8, pixel(76, 108)); // energy: the usual fill
    }

    @Test
    public void friendsRelationshipDetailShowsItsFillAndCyclesWithLeftRight() throws Exception {
        Game.data.cheat(12); // everyone a good friend
        Fixture.frame(SELECT);
        choose("popupItems", 102);
        Fixture.frame(FIRE);
        Fixture.frame(0);
        // With cheat 12, FIRE on the friends tab opens the first friend's detail. RIGHT must then
        // select another character, and LEFT the first one again.
        int first = TownController.selectedCharacterId();
        assertEquals(0x48A848, pixel(10, 109)); // the friendly fill of the friendship bar
        Fixture.frame(TownTest.RIGHT);
        assertNotEquals(first, TownController.selectedCharacterId());
        Fixture.frame(TownTest.LEFT);
        assertEquals(first, TownController.selectedCharacterId());
    }

    @Test
    public void fireOnThePlayerAtHomeOpensItsMenuAndInvitesAFriendToABed() throws Exception {
        Game.data.cheat(12);
        // The friend picked from cheat 12 must not be in the house yet. After 20 frames following
        // the player, FIRE must open the placement menu without the places list, and choosing the
        // friend leads to a message, mode 9.
        int friend = Game.data.getRelationshipCharacter(0);
        assertNull(TownController.findCharacterById(friend));
        GameGraphics.setTarget(TownController.activeCharacter);
        TownTest.frames(20, 0);
        Fixture.frame(FIRE);
        assertTrue(TownController.placementActive);
        assertFalse(TownController.placesListOpen);
        choose("actionMenuItems", 273); // Invite: the friends to ask
        choose("actionMenuItems", Game.data.getNameId(friend));
        runUntil(9);
        assertNotNull(TownController.findCharacterById(friend)); // at the door, "on the way"
        Fixture.frame(FIRE);
        TownTest.frames(10, 0); // state 6 gives it a sprite bank
        assertTrue(TownController.findCharacterById(friend).spriteBank != -1);
    }

    @Test
    public void dialogLaysOutItsMessageLines() {
        // showMessage puts up mode 9. The laid-out line count and the panel colour at the screen
        // centre confirm the dialog is drawn, and FIRE returns to mode 5.
        TownController.showMessage(540, 539, 2);
        Fixture.frame(0);
        assertEquals(9, TownController.screenMode);
        int lines = GameGraphics.layoutMenuText(540, 1, GameGraphics.messageWidth);
        assertTrue(lines >= 1);
        // the message box (row 1) is drawn over the scene with its panel fill
        assertEquals(0xF4F0E2, pixel(88, 100));
        Fixture.frame(FIRE);
        assertEquals(5, TownController.screenMode);
    }

    @Test
    public void townMenuSaveWritesARecordAndCloses() throws Exception {
        assertFalse(Game.hasSavedGame());
        // BACK opens the town menu. Choosing 52 keeps it open on a confirm page, and FIRE there
        // writes the save and closes the menu.
        Fixture.frame(BACK);
        assertTrue(TownController.menuOpen);
        choose("mainMenuItems", 52);
        assertTrue(TownController.menuOpen); // the confirm page
        Fixture.frame(FIRE);
        assertFalse(TownController.menuOpen);
        assertTrue(Game.hasSavedGame());
    }

    @Test
    public void wishOffersDoNotComeWhileTheClockJumps() {
        // A three-day jump in one call must bring no offer. The loop then advances one minute at a
        // time, up to five days, until an offer arrives.
        Game.data.advanceTime(3 * 24 * 60 * 1000);
        assertEquals(-1, Game.data.getOffer());
        for (int m = 0; m < 5 * 24 * 60 && Game.data.getOffer() == -1; m++) {
            Game.data.advanceTime(1000);
        }
        assertTrue(Game.data.getOffer() != -1);
    }

    @Test
    public void holdingADirectionStopsOnTheObjectBehindThePlayer() {
        Character player = TownController.activeCharacter;
        Entity fridge = TownController.findEntityByType(14);
        // Action 76 walks the player to the tile just below the type-14 entity, and the loop waits
        // until the player is idle. Holding UP for four state-machine passes must then leave the
        // target on that entity.
        TownController.enqueueAction(76, null, MathUtil.toTileX(fridge.getX()), MathUtil.toTileY(fridge.getY()) + 1);
        for (int i = 0; i < 100 && !player.isIdle(); i++) {
            TownTest.run(100);
        }
        TownController.enterState(5);
        GameGraphics.setTarget(player);
        TownTest.frames(20, 0);
        GameGraphics.pressKey(UP);
        for (int i = 0; i < 4; i++) {
            GameGraphics.limitFrameRate();
            GameGraphics.updateStateMachine();
        }
        GameGraphics.releaseKey(UP);
        assertSame(fridge, GameGraphics.targetEntity);
    }

    @Test
    public void hudClockSitsInsideTheScreenAndVibrationIsSafeWithoutTheMidlet() {
        int[] m = new int[4];
        for (int k = 0; k < 5; k++) {
            // Marker 262's five points, once panelWidth is added, must fall between x 88 and 176,
            // the right half of the 176-pixel screen.
            assertTrue(GameGraphics.getMarker(m, 262, 0, k));
            assertTrue(TownController.panelWidth + m[0] > 88 && TownController.panelWidth + m[0] < 176);
        }
        GameGraphics.vibrationEnabled = true;
        // With vibration on, open(7, -1, -1) must still reach mode 19, although Fixture's MIDlet
        // instance was made without running its constructor.
        GameGraphics.open(7, -1, -1);
        Fixture.frame(0);
        assertEquals(19, TownController.screenMode);
    }

    /** The name box of drawSelection (panel fill) somewhere below the action queue, at the left edge. */
    static boolean nameBoxShows() {
        // Scans column 5 from y 40 to 199 for the panel fill.
        for (int y = 40; y < 200; y++) {
            if (pixel(5, y) == 0xE6ECF6) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chattingShowsThePersonsBarsAndTheirCheatRowsAct() throws Exception {
        // A character with id 1 is created at the type-4 entity. At least two frames run, and more
        // until mode 5 returns, so it gets its sprite bank. Its name box must appear only once the
        // chat action 140 reaches phase 2.
        Character friend = (Character) TownController.createEntityAt(1, TownController.findEntityByType(4), 2);
        for (int i = 0; i < 300 && (i < 2 || TownController.screenMode != 5); i++) {
            Fixture.frame(0); // a new character's sprite bank (state 6)
        }
        assertFalse(nameBoxShows());
        TownController.enqueueAction(140, friend, 0, 0); // chat
        for (int i = 0; i < 100 && TownController.activeCharacter.phase != 2; i++) {
            TownTest.run(100);
        }
        Fixture.frame(0);
        assertTrue(nameBoxShows());
        // the cheat menu's rows for that person: "<name>: Enemies" (code 7) sets relation 4
        GameGraphics.cheatsEnabled = true;
        Fixture.frame(SELECT);
        choose("popupItems", 109);
        choose("mMenuCodes", 7);
        // Cheats are switched back off straight after use because the flag is static. The code-7
        // row is expected to leave relationship type 4 on character 2.
        GameGraphics.cheatsEnabled = false;
        assertEquals(4, Game.data.getRelationshipType(2));
    }

    /** Pixels of the HUD clock's time line (top right) that differ from its panel. */
    static int clockInk() {
        // Counts pixels in x 130..173, y 1..12 that differ from the panel colour at (172,13), so a
        // hidden clock gives 0.
        int ink = 0;
        for (int y = 1; y < 13; y++) {
            for (int x = 130; x < 174; x++) {
                ink += pixel(x, y) != pixel(172, 13) ? 1 : 0;
            }
        }
        return ink;
    }

    @Test
    public void clockOptionShowsAndHidesTheHudTime() throws Exception {
        Fixture.frame(0);
        assertTrue(clockInk() > 0);
        Fixture.frame(BACK); // town menu, its options: Sound, Vibration, Tips, Clock
        choose("mainMenuItems", 41);
        // Three DOWNs reach the fourth option, FIRE toggles it, and two BACKs close the options
        // and the town menu.
        TownTest.frames(3, DOWN);
        Fixture.frame(FIRE);
        Fixture.frame(BACK);
        Fixture.frame(BACK);
        Fixture.frame(0);
        assertEquals(0, clockInk());
        // showClock is restored because it is static and freshGame does not reset it.
        Game.showClock = true;
    }

    @Test
    public void animationsOptionHoldsTheCursorAnimation() throws Exception {
        boolean plays = false;
        for (int i = 0; i < 10; i++) {
            Fixture.frame(0);
            // cellIndex leaving 0 in any of ten frames shows that the cursor animates. After the
            // fifth option is toggled, cellIndex must stay at 0 for ten frames.
            plays |= GameGraphics.cursorAnimation.cellIndex != 0;
        }
        assertTrue(plays);
        Fixture.frame(BACK); // town menu, its options: Sound, Vibration, Tips, Clock, Animations
        choose("mainMenuItems", 41);
        TownTest.frames(4, DOWN);
        Fixture.frame(FIRE);
        Fixture.frame(BACK);
        Fixture.frame(BACK);
        for (int i = 0; i < 10; i++) {
            Fixture.frame(0);
            assertEquals(0, GameGraphics.cursorAnimation.cellIndex);
        }
        Game.showAnimations = true;
    }

    @Test
    public void dailyReportShowsTheNeedsInPercent() throws Exception {
        Game.data.advanceTime((22 * 60 - 1) * 1000); // 05:59 the next day
        // The stats are set in the last minute before 06:00 so the report made at 06:00 carries
        // them. The needs page must then show the whole numbers 40 and 75.
        Game.data.setStat(0, 40);
        Game.data.setStat(1, 75);
        Game.data.changeMotive(0, 32768); // 40.5 and 75.5 percent, less a minute's decay
        Game.data.changeMotive(1, 32768);
        Game.data.advanceTime(1000);
        for (int i = 0; i < 20 && TownController.screenMode != 9; i++) {
            Fixture.frame(0);
        }
        Fixture.frame(FIRE); // the new-day notice leads to the report
        TownTest.frames(10, 0);
        Fixture.frame(FIRE); // its needs page
        Fixture.frame(0);
        Field page = GameGraphics.class.getDeclaredField("pageText");
        page.setAccessible(true);
        assertTrue(page.get(null).toString(), page.get(null).toString().startsWith("Hunger 40|Energy 75|Fun "));
    }

    @Test
    public void reportSkillsPageNamesTheSkills() {
        // Text 966 must contain each of the four skill names.
        String page = GameGraphics.getTextSlot(966).toString();
        for (int s = 0; s < 4; s++) {
            assertTrue(page.contains(GameGraphics.getTextSlot(Game.data.getSkillNameId(s)).toString()));
        }
    }

    @Test
    public void twoGoalsReachedAtOnceAreBothAnnounced() {
        // Goals are completed as 29, then 14, but pending goals are expected as 14, then 29. Each
        // shows in mode 19 until FIRE clears it, and none may be left after both.
        Game.data.completeGoal(29);
        Game.data.completeGoal(14);
        for (int g : new int[] {14, 29}) {
            for (int i = 0; i < 300 && TownController.screenMode != 19; i++) {
                Fixture.frame(0);
            }
            assertEquals(g, Game.data.getPendingGoal());
            for (int i = 0; i < 300 && TownController.screenMode == 19; i++) {
                Fixture.frame(FIRE);
            }
        }
        assertFalse(Game.data.hasPendingGoal());
    }

    @Test
    public void requirementsScreenShowsForAJobThatNeedsMore() throws Exception {
        // the promotion after a third worked shift: the next level needs Foodmaking 1
        Game.data.setJob(0, 0);
        // With performance 2, this finishShift brings the promotion. State 11 and FIRE lead to
        // mode 12 showing job 0's requirement text, and FIRE returns to mode 5.
        Game.data.performance = 2;
        Game.data.finishShift();
        TownController.enterState(11);
        Fixture.frame(FIRE);
        assertEquals(12, TownController.screenMode);
        assertEquals(text(Game.data.getJobRequirementText(0)), shown());
        Fixture.frame(FIRE);
        assertEquals(5, TownController.screenMode);
        // another workplace's board offers its job at the player's level, which needs Bartering 1
        Game.data.setJob(0, 1);
        // With job 0 at level 1, action 131 on the type-20 entity at location 4 must reach mode 12
        // with job 2's requirement text.
        atWork(4);
        TownController.enqueueAction(131, TownController.findEntityByType(20), 0, 0);
        runUntil(12);
        assertEquals(text(Game.data.getJobRequirementText(2)), shown());
    }

    @Test
    public void anAcceptedJobOfferShowsAsTaken() throws Exception {
        atWork(4);
        // Action 131 at location 4 offers job 2 with text 530. FIRE accepts it, and text 532
        // follows with soft keys 0 and 8 until FIRE returns to mode 5.
        TownController.enqueueAction(131, TownController.findEntityByType(20), 0, 0);
        runUntil(10);
        assertEquals(text(530), shown());
        Fixture.frame(FIRE); // Yes
        assertEquals(2, Game.data.getJobId(0));
        assertEquals(10, TownController.screenMode);
        assertEquals(text(532), shown());
        assertEquals(0, Game.leftKey);
        assertEquals(8, Game.rightKey);
        Fixture.frame(FIRE); // OK
        assertEquals(5, TownController.screenMode);
    }

    @Test
    public void goToWorkIsListedOnlyWithAJob() throws Exception {
        // The popup is opened first without a job and again after setJob, and code 290 must be
        // listed only the second time.
        Fixture.frame(SELECT);
        assertFalse(listed("popupItems", 290));
        Fixture.frame(BACK);
        Fixture.frame(0);
        Game.data.setJob(0, 0);
        Fixture.frame(SELECT);
        assertTrue(listed("popupItems", 290));
    }

    @Test
    public void practiceAtTheMarketStallRunsToItsScore() throws Exception {
        atWork(4);
        // Action 37 on the type-17 entity runs to a mode-9 message with text 659. It leaves skill
        // 2 at 16384 and goals 14 and 29 done.
        TownController.enqueueAction(37, TownController.findEntityByType(17), 0, 0);
        runUntil(9);
        assertEquals(16384, Game.data.getSkillProgress(2)); // a quarter Bartering level
        assertEquals(text(659), shown());
        assertTrue(Game.data.isGoalDone(14) && Game.data.isGoalDone(29));
    }

    @Test
    public void duringTheDigEventTheStreetArtistInsistsAndPayingHimCompletesGoal23() throws Exception {
        // setDestination(58) followed by TownTest.enter(100) must start an event. Action 39 on the
        // type-8 entity reaches mode 16 with a cost of 150 * 14 / 10 = 210, and FIRE pays it.
        // Frames then run until goal 23 is done, with the town back in MODE_LIFE at location 6.
        Game.setDestination(58);
        TownTest.enter(100);
        assertTrue(Game.data.eventStartTime > 0);
        TownController.enqueueAction(39, TownController.findEntityByType(8), 0, 0);
        runUntil(16);
        assertEquals(150 * 14 / 10, GameGraphics.encounterCost);
        assertEquals("The Street Artist insists on $210. Pay?", shown());
        int money = Game.data.getMoney();
        Fixture.frame(FIRE);
        assertEquals(money - 210, Game.data.getMoney());
        // the town reloads at the dig site, where the paid strong encounter completes goal 23
        for (int i = 0; i < 300 && !Game.data.isGoalDone(23); i++) {
            Fixture.frame(0);
        }
        assertEquals(TownController.MODE_LIFE, TownController.playMode);
        assertEquals(6, Game.town.getLocationId());
        assertTrue(Game.data.isGoalDone(23));
    }
}
