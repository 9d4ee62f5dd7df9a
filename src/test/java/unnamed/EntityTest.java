/*
 * Drives entities and characters the way the game does. Fixture.boot runs once per class and
 * Fixture.freshGame before each test; each test then enters a scene, queues actions through
 * TownController, and advances play with TownTest.run or Fixture.frame key presses. Results are
 * read from the game data, from GameGraphics and TownController statics, and through queue() from
 * TownController's private fields.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Entities and characters on the packed scenes, driven through TownController as the game does. */
public class EntityTest {
    @BeforeClass
    public static void boot() throws Exception {
        Fixture.boot();
    }

    @Before
    public void fresh() {
        Fixture.freshGame();
    }

    /**
     * Reads a private static field of TownController by reflection.
     */
    static Object queue(String name) throws Exception {
        Field f = TownController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Runs the entities until the player carries its action out (phase 2) or is idle. */
    static void arrive(Character p) {
        // Runs in steps of 100 ms, at most 30000 ms in all; it also returns if phase 1 never ends,
        // leaving the caller's assertion to report it.
        for (int t = 0; t < 30000 && p.phase == 1; t += 100) {
            TownTest.run(100);
        }
    }

    @Test
    public void chosenActionWalksToItsTargetAndChangesMotives() {
        Game.setLocation(0);
        TownTest.enter(-1);
        Character player = TownController.activeCharacter;
        Entity fridge = TownController.findEntityByType(14);
        TownController.enqueueAction(30, fridge, 0, 0);
        assertEquals(30, player.currentAction);
        arrive(player);
        assertEquals(2, player.phase);
        // The Manhattan distance in tiles is 1, so the player stops on a tile beside the target,
        // not on it.
        assertEquals(1, Math.abs(MathUtil.toTileX(player.getX()) - MathUtil.toTileX(fridge.getX()))
                + Math.abs(MathUtil.toTileY(player.getY()) - MathUtil.toTileY(fridge.getY())));
        int hunger = Game.data.getMotiveValue(0);
        // Ten seconds of game time while the action runs must raise motive 0.
        Game.data.advanceTime(10 * 1000);
        assertTrue(Game.data.getMotiveValue(0) > hunger);
        TownTest.run(20000);
        assertTrue(player.isIdle());
    }

    @Test
    public void interactionChangesTheRelationship() {
        Game.setLocation(0);
        TownTest.enter(-1);
        Character ben = (Character) TownController.createEntityAt(1, TownController.findEntityByType(4), 2);
        // Character 2 starts with no relationship (-1).
        assertEquals(-1, Game.data.getRelationshipType(2));
        TownController.enqueueAction(140, ben, 0, 0);
        arrive(TownController.activeCharacter);
        Game.data.advanceTime(15 * 1000);
        int[] rel = new int[4];
        Game.data.getRelationshipDetails(2, rel);
        // rel[1] is in 16.16 form: 45*65536/100 = 29491, which means above 45 percent.
        assertTrue(rel[1] > 45 * 65536 / 100);
        assertEquals(1, Game.data.getRelationshipCount());
    }

    @Test
    public void queueHoldsThreeActionsAndTheMenuCancelsTheLast() throws Exception {
        Game.setLocation(0);
        TownTest.enter(-1);
        Character player = TownController.activeCharacter;
        TownController.enqueueAction(31, TownController.findEntityByType(19), 0, 0);
        TownController.enqueueAction(30, TownController.findEntityByType(14), 0, 0);
        TownController.enqueueAction(33, TownController.findEntityByType(15), 0, 0);
        // The first action, 31, becomes current and 30, 33 and 38 fill the three queue slots.
        TownController.enqueueAction(38, TownController.findEntityByType(13), 0, 0);
        assertEquals(Integer.valueOf(3), queue("queuedCount"));
        assertEquals(38, ((int[]) queue("queuedActions"))[2]);
        // options (right soft key), first row: cancel the last queued action
        Fixture.frame(TownTest.SELECT);
        Fixture.frame(TownTest.FIRE);
        assertEquals(Integer.valueOf(2), queue("queuedCount"));
        // Cancelling the last queued action leaves the current one running.
        assertEquals(31, player.currentAction);
    }

    @Test
    public void paidEncounterChargesItsCostAndShowsItsResult() {
        Game.setDestination(60);
        TownTest.enter(100);
        Entity musician = TownController.findEntityByType(9);
        TownController.enqueueAction(39, musician, 0, 0);
        // Waits up to 100 rounds of 100 ms plus one frame without a key for screen mode 16.
        for (int i = 0; i < 100 && TownController.screenMode != 16; i++) {
            TownTest.run(100);
            Fixture.frame(0);
        }
        assertEquals(16, TownController.screenMode);
        // The expected cost comes from Tables for area 4 and type 9, the same lookup the game
        // makes.
        int cost = Tables.encounterCosts[Game.areaRow(4)][Game.typeColumn(9)];
        assertEquals(cost, GameGraphics.encounterCost);
        int money = Game.data.getMoney();
        Fixture.frame(TownTest.SELECT);
        // The first SELECT charges the cost and moves the scene on to step 5, counting one
        // encounter.
        assertEquals(money - cost, Game.data.getMoney());
        assertEquals(5, GameGraphics.sceneStep);
        assertEquals(1, Game.data.encounterCount);
        // the result sends the player to the musician's place, the market
        Fixture.frame(TownTest.SELECT);
        // The second SELECT moves the player to house 4.
        assertEquals(4, Game.getHouseId());
    }

    @Test
    public void unlockBonusFromTheCheatMenuHalvesTheEncounterCost() throws Exception {
        Game.setDestination(60);
        TownTest.enter(100);
        // Cheats are enabled only while the menu opens; choosing popup item 109 and then nine
        // downs reaches the entry that FIRE selects.
        GameGraphics.cheatsEnabled = true;
        Fixture.frame(TownTest.SELECT);
        TownScreenTest.choose("popupItems", 109);
        GameGraphics.cheatsEnabled = false;
        TownTest.frames(9, TownScreenTest.DOWN);
        Fixture.frame(TownTest.FIRE); // "Unlock bonus"
        assertFalse(TownController.menuOpen);
        TownController.enqueueAction(39, TownController.findEntityByType(9), 0, 0);
        TownScreenTest.runUntil(16);
        // The cost is halved with integer division.
        assertEquals(Tables.encounterCosts[Game.areaRow(4)][Game.typeColumn(9)] / 2, GameGraphics.encounterCost);
    }

    @Test
    public void paidFunAsksItsFeeAsMoneyAndChargesIt() throws Exception {
        Game.setDestination(60);
        TownTest.enter(100);
        TownController.enqueueAction(32, TownController.findEntityByType(13), 0, 0);
        TownScreenTest.runUntil(21);
        // The shown text is passed as the assertion message, so a failure prints what was on
        // screen.
        assertTrue(TownScreenTest.shown(), TownScreenTest.shown().contains(" $15."));
        int money = Game.data.getMoney();
        Fixture.frame(TownTest.SELECT);
        // SELECT charges the same 15 that the text asked for.
        assertEquals(money - 15, Game.data.getMoney());
    }

    @Test
    public void pathsGoAroundWallsAndFailWhenBlocked() {
        Game.setLocation(0);
        TownTest.enter(-1);
        // from (3,17) to beside (3,15): round the wall end of row 16 at column 6
        Entity spot = TownController.createEntityAtTile(7, 3, 15, 0, -1);
        // The path found has length 7.
        assertEquals(7, spot.findPath(MathUtil.tileCenterX(3), MathUtil.tileCenterY(17), false, null));
        // a spot in the middle of the park's pond cannot be reached
        Game.town.loadHouse(1);
        Entity pond = TownController.createEntityAtTile(7, 5, 11, 0, -1);
        assertEquals(-1, pond.findPath(MathUtil.tileCenterX(10), MathUtil.tileCenterY(26), false, null));
    }

    @Test
    public void aTakenRestSpotIsNotGivenTwice() {
        Game.setLocation(8);
        Game.data.houseEventSeen = true;
        TownTest.enter(-1);
        Character player = TownController.activeCharacter;
        Character mia = (Character) TownController.createEntityAt(1, TownController.findEntityByType(4), 1);
        // The player is placed on the kind-4 entity and put to sleep, which makes that spot taken.
        TownController.assignRestSpot(player);
        Entity bed = TownController.findEntityByKind(4);
        assertEquals(bed.getX(), player.getX());
        assertTrue(player.isAsleep());
        // Reserving a taken spot fails, so mia is sent to the type-13 entity, whose kind is 6.
        assertFalse(mia.reserve(bed));
        TownController.assignRestSpot(mia);
        assertEquals(6, TownController.findEntityByType(13).getKind());
        assertEquals(TownController.findEntityByType(13).getX(), mia.getX());
    }
}
