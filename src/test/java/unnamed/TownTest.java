/*
 * Checks the town scenes loaded from the packed resources by driving the game the way the front
 * end does. Fixture boots the game once per class and starts a fresh game before each test. Most
 * tests then enter play through the state machine with enter, feed key frames through
 * Fixture.frame and advance entities with run. The tests read and change static state shared by
 * Game.town, TownController and GameGraphics, so each test depends on the fresh game made before
 * it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Game.town on the packed resources, driven through the game's state machine and TownController. */
public class TownTest {
    /**
     * Key bitmasks passed to Fixture.frame as the keys held for one frame; each uses its own bit,
     * and 0 means no key.
     */
    static final int UP = 1, RIGHT = 8, LEFT = 4, FIRE = 16, SELECT = 32, BACK = 64;

    /**
     * Runs once before any test in the class, so the boot cost is paid a single time.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Fixture.boot();
    }

    /**
     * Runs before every test, so money, items, location and save state left by one test do not
     * reach the next.
     */
    @Before
    public void fresh() {
        Fixture.freshGame();
    }

    /** Town play entered as the front end does (state 0 with a mode), run until the play state 5. */
    static void enter(int mode) {
        GameGraphics.setState(0, mode);
        Fixture.frame(0);
        // Allows up to 300 more frames for the switch to finish: no pending state request, screen
        // mode 5 and no transition running; if that limit is hit, the assert below fails.
        for (int i = 0; i < 300 && !(GameGraphics.requestedGameState == 0 && TownController.screenMode == 5 && !TownController.inTransition()); i++) {
            Fixture.frame(0);
        }
        assertEquals(5, TownController.screenMode);
    }

    static void frames(int n, int key) {
        for (int i = 0; i < n; i++) {
            Fixture.frame(key);
        }
    }

    /** What TownController does each play frame for the entities: update them by ms. */
    static void run(int ms) {
        // Advances in 100 ms steps, so an ms that is not a multiple of 100 rounds up: run(150)
        // makes two steps. The entity list is read again on every step, so entities added or
        // removed during an update are seen by the next step.
        for (int t = 0; t < ms; t += 100) {
            Entity[] all = TownController.getEntities();
            for (int i = 0; i < all.length; i++) {
                all[i].update(100);
            }
        }
    }

    /**
     * Tests the entity's exact position rather than its tile centre.
     */
    static boolean walkable(Entity e) {
        return Game.town.isWalkable(e.getX(), e.getY());
    }

    @Test
    public void townPlayShowsTheHouseWithItsMapAndEntities() {
        Game.setLocation(0);
        enter(-1);
        assertEquals(0, Game.town.getLocationId());
        assertEquals(16, Game.town.getMapInfo().columns);
        assertEquals(28, Game.town.getMapInfo().rows);
        assertEquals(11, TownController.getEntities().length);
        Character player = TownController.activeCharacter;
        assertEquals(7, MathUtil.toTileX(player.getX()));
        assertEquals(19, MathUtil.toTileY(player.getY()));
        Entity bed = TownController.findEntityByKind(4);
        assertEquals(2016, bed.getLabelId());
        assertEquals(Game.town.getColour(bed.getType()), 0x4A8AD0);
    }

    @Test
    public void theViewFollowsTheCursorButStaysOnTheMap() {
        Game.setLocation(0);
        enter(-1);
        // Targets far outside the map in 16.16 fixed point, so the camera must clamp. One hundred
        // 100 ms steps leave it time to reach the clamp.
        GameGraphics.targetX = 5000 << 16;
        GameGraphics.targetY = -5000 << 16;
        for (int i = 0; i < 100; i++) {
            TownController.stepCamera(100);
        }
        int w = Game.town.getViewWidth(), h = Game.town.getViewHeight();
        // The clamp keeps half the view inside the 16 columns of 16-pixel tiles: with a view width
        // of 176 the scroll stops at 256 - 88 - 1 = 167, shifted into 16.16.
        assertEquals((16 * 16 - (w >> 1) - 1) << 16, Game.town.getScrollX());
        assertEquals((h >> 1) << 16, Game.town.getScrollY());
        assertEquals(0, Game.town.offsetY());
        assertTrue(Game.town.offsetX() + 16 * 16 >= w);
        // the cursor's 16.16 map point maps back to the tile it came from
        int x16 = Game.town.toScreenX(MathUtil.tileCenterX(9), MathUtil.tileCenterY(13));
        int y16 = Game.town.toScreenY(MathUtil.tileCenterX(9), MathUtil.tileCenterY(13));
        assertEquals(9, Game.town.screenToTileX(x16, y16));
        assertEquals(13, Game.town.screenToTileY(x16, y16));
    }

    @Test
    public void walkingGoesOnlyOverWalkableTiles() {
        Game.setLocation(0);
        enter(-1);
        Character player = TownController.activeCharacter;
        // into the bedroom behind the wall: round through the gap, never on a wall
        TownController.enqueueAction(76, null, 12, 5);
        for (int t = 0; t < 20000 && !player.isIdle(); t += 100) {
            run(100);
            assertTrue(walkable(player));
        }
        assertEquals(12, MathUtil.toTileX(player.getX()));
        assertEquals(5, MathUtil.toTileY(player.getY()));
        // a wall tile is never reached
        TownController.enqueueAction(76, null, 1, 5);
        run(5000);
        assertEquals(12, MathUtil.toTileX(player.getX()));
        assertFalse(Game.town.isWalkable(MathUtil.tileCenterX(1), MathUtil.tileCenterY(5)));
        // Pixel positions just off the map on either side, x = -1 and x = 256, are not walkable.
        assertFalse(Game.town.isWalkable(-1, 20));
        assertFalse(Game.town.isWalkable(16 << 4, 20));
    }

    @Test
    public void everySceneHasAPlayerKnownResidentsAndEntrances() {
        int[] houses = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        int[] challenges = {57, 58, 60, 61, 62};
        // Covers 15 scenes: 9 houses, then 5 challenges, then the world map. The session argument
        // is -1 for houses, 100 for challenges and 99 for the world map.
        for (int i = 0; i < houses.length + challenges.length + 1; i++) {
            TownController.beginSession(i < houses.length ? -1 : i < houses.length + challenges.length ? 100 : 99);
            if (i < houses.length) {
                Game.town.loadHouse(houses[i]);
                assertEquals(houses[i], Game.town.getLocationId());
            } else if (i < houses.length + challenges.length) {
                Game.town.loadChallenge(challenges[i - houses.length]);
            } else {
                Game.town.loadWorldMap(false);
                // every place and every character's home has its building on the world map
                for (int loc = 0; loc < 9; loc++) {
                    assertNotNull("place " + loc, TownController.findEntityByType(Game.town.getEntranceType(loc)));
                }
                for (int c = 0; c < Game.data.getCharacterCount(); c++) {
                    assertNotNull(TownController.findEntityByType(Game.town.getEntranceType(Game.data.getHomeLocation(c))));
                }
            }
            assertNotNull("scene " + i, TownController.activeCharacter);
            for (int k = 0; k < Game.town.residents.length; k++) {
                // Resident ids must lie strictly between 0 and the character count, so id 0 never
                // appears among residents.
                assertTrue(Game.town.residents[k] > 0 && Game.town.residents[k] < Game.data.getCharacterCount());
            }
            Entity[] all = TownController.getEntities();
            for (int k = 0; k < all.length; k++) {
                assertTrue("scene " + i + " type " + all[k].getType(), walkable(all[k]));
            }
        }
    }

    @Test
    public void worldMapListsThePlacesAndTravellingLoadsOne() {
        Game.setLocation(3);
        // Entering with 98 from location 3 opens the world map; the checks below expect the player
        // to be placed at the building of location 3.
        enter(98);
        assertEquals(TownController.MODE_IDENTITY, TownController.playMode);
        // the player stands in front of the place just left
        Entity store = TownController.findEntityByType(Game.town.getEntranceType(3));
        Character player = TownController.activeCharacter;
        assertEquals(store.getX(), player.getX());
        // The player stands one 16-pixel tile below the building's entity.
        assertEquals(store.getY() + 16, player.getY());
        // the place list (openPlacesList): the entity types that are places' buildings
        int places = 0;
        // Each unlocked town must have a building entity labelled 2000 or above, and exactly 9
        // towns are unlocked in a fresh game.
        for (int i = 0; i < Game.town.getTownCount(); i++) {
            if (Game.data.isTownUnlocked(i)) {
                places++;
                assertTrue(TownController.findEntityByType(i).getLabelId() >= 2000);
            }
        }
        assertEquals(9, places);
        // choosing the player here opens that list
        GameGraphics.setTarget(player);
        frames(20, 0);
        Fixture.frame(FIRE);
        assertTrue(TownController.placesListOpen);
        Fixture.frame(BACK);
        // going in at the cafe: Config (state 3) loads it
        TownController.enqueueAction(76, TownController.findEntityByType(Game.town.getEntranceType(2)), 0, 0);
        for (int i = 0; i < 400 && GameGraphics.requestedGameState == 0 && TownController.screenMode == 5; i++) {
            run(100);
            Fixture.frame(0);
        }
        // config records whether state 3 was requested at any point before play resumes in screen
        // mode 5.
        Fixture.frame(SELECT); // save before travelling
        boolean config = false;
        for (int i = 0; i < 300 && !(GameGraphics.requestedGameState == 0 && TownController.screenMode == 5); i++) {
            config |= GameGraphics.requestedGameState == 3;
            Fixture.frame(0);
        }
        assertTrue(config);
        assertEquals(TownController.MODE_LIFE, TownController.playMode);
        assertEquals(2, Game.town.getLocationId());
        assertTrue(Game.hasSavedGame());
    }

    @Test
    public void visitingAPersonFromTheWorldMapFindsThemAtHome() {
        enter(98);
        int id = 2;
        Entity home = TownController.findEntityByType(Game.town.getEntranceType(Game.data.getHomeLocation(id)));
        // Places character 2 at their home's building on the world map; walking into them should
        // load challenge 62 in puzzle mode with them present.
        Character person = (Character) TownController.createEntityAt(1, home, id);
        TownController.enqueueAction(76, person, 0, 0);
        for (int i = 0; i < 400 && GameGraphics.requestedGameState == 0 && TownController.screenMode == 5; i++) {
            run(100);
            Fixture.frame(0);
        }
        Fixture.frame(SELECT); // save before travelling
        for (int i = 0; i < 300 && !(GameGraphics.requestedGameState == 0 && TownController.screenMode == 5); i++) {
            Fixture.frame(0);
        }
        assertEquals(TownController.MODE_PUZZLE, TownController.playMode);
        assertEquals(62, Game.getChallengeId());
        Character host = TownController.findCharacterById(id);
        assertNotNull(host);
        assertTrue(walkable(host));
    }

    @Test
    public void shopSellsItsItemsAtItsPricesWithinStockAndMoney() {
        Game.setLocation(3);
        enter(-1);
        // Action 39 on the type-16 counter opens the shop, screen mode 17, which lists one row per
        // item that shop sells.
        Entity counter = TownController.findEntityByType(16);
        TownController.enqueueAction(39, counter, 0, 0);
        for (int i = 0; i < 100 && TownController.screenMode != 17; i++) {
            run(100);
            Fixture.frame(0);
        }
        assertEquals(17, TownController.screenMode);
        assertEquals(Game.town.getShopItemCount(16), GameGraphics.getRowCount());
        int apple = Game.town.getShopItem(16, 0);
        // Sets money to exactly 12 by adding the difference from the current amount.
        Game.data.addMoney(12 - Game.data.getMoney(), false);
        // Five RIGHT presses ask for more than money allows: at $5 each, 12 buys two apples and
        // leaves 2. The five LEFT presses below can sell only those two, at $2 each, so money ends
        // at 2 + 4 = 6.
        frames(5, RIGHT);
        Fixture.frame(FIRE);
        assertEquals(2, Game.data.getItemCount(apple)); // $12 buys two at $5
        assertEquals(2, Game.data.getMoney());
        frames(5, LEFT);
        Fixture.frame(FIRE);
        assertEquals(0, Game.data.getItemCount(apple)); // only what is owned can be sold, at $2
        assertEquals(6, Game.data.getMoney());
        // With 1000 more, money is no longer the limit, so twelve RIGHT presses stop at the item's
        // maximum stock.
        Game.data.addMoney(1000, false);
        frames(12, RIGHT);
        Fixture.frame(FIRE);
        assertEquals(Game.town.getMaxStock(apple), Game.data.getItemCount(apple));
        Fixture.frame(BACK);
        assertTrue(TownController.screenMode != 17);
        // a collection item lists its members; an item with no sell price cannot be sold
        int album = Game.town.getShopItem(16, 6);
        int col = Game.town.getCollectionIndex(album);
        assertTrue((Game.town.getItemFlags(album) & 0x80) != 0);
        assertEquals(album, Game.town.getCollectionRoot(col));
        assertEquals(3, Game.town.getCollectionSize(col));
        assertEquals(0, Game.town.getSellPrice(Game.town.getShopItem(16, 5)));
    }
}
