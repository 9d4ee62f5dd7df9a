package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Stack;

import org.junit.Before;
import org.junit.Test;

/** Entities and characters driven through TownController as the game does. */
public class EntityTest {
    /** Map 8x4 tiles; blocked tiles are listed as "x,y". */
    static String blocked = "";
    static int money;
    static int charged;

    @Before
    public void setUp() throws Exception {
        blocked = "";
        money = 1000;
        charged = 0;
        Game.town = new Town() {
            public MapInfo getMapInfo() {
                MapInfo m = new MapInfo();
                m.columns = 8;
                m.rows = 4;
                return m;
            }

            public boolean isWalkable(int x, int y) {
                return x >= 0 && y >= 0 && x < 128 && y < 64 && blocked.indexOf(" " + (x >> 4) + "," + (y >> 4) + " ") < 0;
            }

            public int getTypeFlags(int type) {
                return type <= 1 ? 0x4000 : type == 10 ? 0x2000 | 4 : type == 7 ? 0x2000 | 6 : 0x2000;
            }

            public int getDestinationFor(int type) {
                return -1;
            }
        };
        Game.currentArea = Game.town;
        Game.data = new GameData() {
            public int getMoney() {
                return money;
            }

            public void addMoney(int d, boolean b) {
                charged -= d;
                money += d;
            }
        };
        set("entityStack", new Stack());
        set("entityListDirty", Boolean.TRUE);
        set("characterListDirty", Boolean.TRUE);
        set("slotAssignments", new byte[] {-1, -1, -1});
        set("queuedActions", new int[3]);
        set("queuedTargets", new Entity[3]);
        set("queuedArgsA", new int[3]);
        set("queuedArgsB", new int[3]);
        set("queuedCount", Integer.valueOf(0));
        TownController.screenMode = 5;
        Field fonts = GameGraphics.class.getDeclaredField("cacheObjects");
        fonts.setAccessible(true);
        fonts.set(null, new Object[6]);
        Drawable[] cells = new Drawable[10];
        for (int i = 0; i < 10; i++) {
            cells[i] = new Drawable();
        }
        Field f = GameGraphics.class.getDeclaredField("cellObjects");
        f.setAccessible(true);
        f.set(null, cells);
    }

    static void set(String name, Object v) throws Exception {
        Field f = TownController.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    static Object get(String name) throws Exception {
        Field f = TownController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Entity at(int type, int tx, int ty, int h, int id) {
        return TownController.createEntity(type, (tx << 4) + 8, (ty << 4) + 8, h, id);
    }

    static void run(int ms) {
        for (int t = 0; t < ms; t += 100) {
            Entity[] all = TownController.getEntities();
            for (int i = 0; i < all.length; i++) {
                all[i].update(100);
            }
        }
    }

    @Test
    public void queuedActionWalksToTargetAndRuns() {
        Character player = (Character) at(0, 0, 0, 0, 0);
        Entity fridge = at(18, 5, 0, 2, -1);
        fridge.makeDirty();
        TownController.enqueueAction(30, fridge, 0, 0);
        assertEquals(30, player.currentAction);
        assertEquals(fridge, player.getActionTarget());
        run(2000);
        assertEquals(4, player.getX() >> 4);
        assertEquals(30, player.currentAction);
        run(16000);
        assertTrue(player.isIdle());
        assertFalse(fridge.hasState(512));
    }

    @Test
    public void queueHoldsThreeAndCancels() throws Exception {
        Character player = (Character) at(0, 0, 0, 0, 0);
        Entity a = at(18, 7, 3, 2, -1);
        TownController.enqueueAction(30, a, 0, 0);
        for (int i = 31; i <= 34; i++) {
            TownController.enqueueAction(i, a, 0, 0);
        }
        assertEquals(Integer.valueOf(3), get("queuedCount"));
        assertEquals(34, ((int[]) get("queuedActions"))[2]);
        Method m = TownController.class.getDeclaredMethod("handleMenuCode", int.class);
        m.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            assertFalse(player.isIdle());
            m.invoke(null, Integer.valueOf(99));
        }
        assertEquals(Integer.valueOf(0), get("queuedCount"));
        assertTrue(player.isIdle());
    }

    @Test
    public void pathGoesAroundBlockedTiles() {
        blocked = " 2,0 2,1 2,2 ";
        Entity target = at(18, 4, 0, 2, -1);
        assertEquals(9, target.findPath(8, 8, false, null));
        Character walker = (Character) at(1, 0, 0, 0, 3);
        walker.setAction(76, target);
        for (int t = 0; t < 6000 && walker.currentAction == 76 && walker.phase == 1; t += 50) {
            walker.update(50);
            assertTrue(blocked.indexOf(" " + (walker.getX() >> 4) + "," + (walker.getY() >> 4) + " ") < 0);
        }
        assertEquals(2, walker.phase);
        assertEquals(1, Math.abs((walker.getX() >> 4) - 4) + Math.abs(walker.getY() >> 4));
        blocked = " 2,0 2,1 2,2 2,3 ";
        assertEquals(-1, target.findPath(8, 8, false, null));
    }

    @Test
    public void takenRestSpotIsNotReservedTwice() {
        Entity bed = at(10, 6, 2, 1, -1);
        Entity spot = at(7, 1, 3, 0, -1);
        Character first = (Character) at(0, 0, 0, 0, 0);
        Character second = (Character) at(1, 3, 0, 0, 2);
        TownController.assignRestSpot(first);
        assertEquals(bed.getX(), first.getX());
        assertTrue(first.isAsleep());
        assertFalse(second.reserve(bed));
        TownController.assignRestSpot(second);
        assertEquals(spot.getX(), second.getX());
        assertEquals(spot.getY(), second.getY());
    }

    @Test
    public void paidEncounterChargesItsCost() throws Exception {
        at(0, 0, 0, 0, 0);
        Entity artist = at(8, 2, 0, 2, -1);
        TownController.enqueueAction(30, artist, 0, 0);
        run(1000);
        assertEquals(16, TownController.screenMode);
        assertEquals(artist, GameGraphics.currentCanvas);
        int cost = Tables.encounterCosts[Game.areaRow(0)][Game.typeColumn(8)];
        assertEquals(cost, GameGraphics.damageTotal);
        Field f = GameGraphics.class.getDeclaredField("decodeFlag");
        f.setAccessible(true);
        f.set(null, Integer.valueOf(1));
        GameGraphics.updateGameplay();
        assertEquals(cost, charged);
        assertEquals(5, GameGraphics.sceneStep);
    }

    @Test
    public void dayNamesAndRange() {
        assertEquals(7, ItemTable.labels.length);
        assertEquals(ItemTable.labels.length, ItemTable.flagMasks.length);
        assertTrue(ItemTable.inRange(1260, 360, 1260));
        assertFalse(ItemTable.inRange(359, 360, 1260));
    }
}
