package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Game.town as TownController and GameGraphics use it, on the data built by tools/MakeTown.java. */
public class TownTest {
    static int money, owned;

    @BeforeClass
    public static void build() throws Exception {
        File out = new File("target/town-test");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "tools/MakeTown.java", ".", out.getPath())
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        for (int n = 57; n <= 67; n++) {
            File f = new File(out, "res" + n);
            if (f.exists()) {
                Town.files[n] = Files.readAllBytes(f.toPath());
            }
        }
    }

    @Before
    public void fresh() throws Exception {
        Game.data = new GameData() {
            public int getMoney() { return money; }
            public int getItemCount(int item) { return owned; }
        };
        Game.town = new Town();
        Game.town.setViewport(0, 0, 176, 160);
        set("entityStack", new Stack());
        set("entityListDirty", Boolean.TRUE);
        TownController.activeCharacter = null;
        TownController.playMode = TownController.MODE_LIFE;
    }

    static void set(String name, Object value) throws Exception {
        Field f = TownController.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, int arg) throws Exception {
        Method m = TownController.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(null, arg);
        Field f = TownController.class.getDeclaredField("actionDelta");
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void houseLoadsMapAndEntitiesThroughController() {
        Game.town.loadHouse(0);
        assertNotNull(TownController.activeCharacter);
        assertEquals(10, TownController.getEntities().length);
        assertEquals(0, Game.town.getLocationId());
        assertEquals(16, Game.town.getMapInfo().columns);
        assertEquals(28, Game.town.getMapInfo().rows);
        assertTrue(Game.town.introPending);
        // the front door tile is walkable, the wall beside it is not
        assertTrue(Game.town.isWalkable(MathUtil.tileCenterX(7), MathUtil.tileCenterY(22)));
        assertFalse(Game.town.isWalkable(MathUtil.tileCenterX(6), MathUtil.tileCenterY(22)));
    }

    @Test
    public void everySceneLoadsWithAPlayer() {
        int[] scenes = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        for (int i = 0; i < scenes.length; i++) {
            TownController.activeCharacter = null;
            Game.town.loadHouse(scenes[i]);
            assertNotNull("scene " + scenes[i], TownController.activeCharacter);
            assertEquals(scenes[i], Game.town.getLocationId());
        }
        int[] challenges = {57, 58, 60, 61, 62};
        for (int i = 0; i < challenges.length; i++) {
            TownController.activeCharacter = null;
            Game.town.loadChallenge(challenges[i]);
            assertNotNull("challenge " + challenges[i], TownController.activeCharacter);
            assertTrue(Game.town.residents.length > 0);
        }
    }

    @Test
    public void walkabilityStopsAtMapEdges() {
        Game.town.loadHouse(0);
        int w = 16 << 4, h = 28 << 4;
        assertTrue(Game.town.isWalkable(w - 1, 20));
        assertFalse(Game.town.isWalkable(w, 20));
        assertFalse(Game.town.isWalkable(20, -1));
        assertFalse(Game.town.isWalkable(-1, 20));
        assertFalse(Game.town.isWalkable(20, h));
        // GG's cursor tile (16.16 map pixels, 16x8 per tile) round-trips to the same tile
        int x16 = Game.town.toScreenX(MathUtil.tileCenterX(9), MathUtil.tileCenterY(13));
        int y16 = Game.town.toScreenY(MathUtil.tileCenterX(9), MathUtil.tileCenterY(13));
        assertEquals(9, Game.town.screenToTileX(x16, y16));
        assertEquals(13, Game.town.screenToTileY(x16, y16));
    }

    @Test
    public void cameraScrollIsClampedToTheMap() {
        Game.town.loadHouse(0);
        GameGraphics.targetX = 5000 << 16;
        GameGraphics.targetY = -5000 << 16;
        for (int i = 0; i < 50 && !TownController.cameraSettled; i++) {
            TownController.stepCamera(100);
        }
        assertEquals((16 * 16 - 88 - 1) << 16, Game.town.getScrollX());
        assertEquals(80 << 16, Game.town.getScrollY());
        // the map's right edge stays at or beyond the view's right edge, its top at the view's top
        assertTrue(Game.town.offsetX() + 16 * 16 > 176);
        assertEquals(0, Game.town.offsetY());
    }

    @Test
    public void shopLimitsTradesByStockMoneyAndPrices() throws Exception {
        Game.town.loadHouse(3);
        TownController.openShop(new Entity() {
            public int getType() { return 19; }
        });
        assertEquals(8, GameGraphics.getVisibleRows()); // the shop list has the shop's rows
        money = 100;
        owned = 2;
        GameGraphics.initMenu(8, 18, 0); // apple: buy 5, sell 2, max 9
        assertEquals(7, call("evaluateSlot", 50));
        assertEquals(-2, call("evaluateSlot", -50));
        money = 12;
        assertEquals(2, call("evaluateSlot", 50));
        GameGraphics.initMenu(8, 18, 5); // flower seeds: sell price 0, cannot be sold
        assertEquals(6, Game.town.getShopItem(19, 5));
        assertEquals(0, call("evaluateSlot", -1));
        GameGraphics.initMenu(8, 18, 6); // stamp album: a collection of three stamps
        int album = Game.town.getShopItem(19, 6);
        assertTrue((Game.town.getItemFlags(album) & 0x80) != 0);
        int col = Game.town.getDialogIndex(album);
        assertEquals(album, Game.town.getDialogRoot(col));
        assertEquals(3, Game.town.getDialogCount(col));
        assertEquals(0, Game.town.getShopItemCount(4));
    }

    @Test
    public void worldMapListsPlacesAndTravelLoadsThem() {
        TownController.playMode = TownController.MODE_IDENTITY;
        Game.town.loadExpert(false);
        assertEquals(10, TownController.getEntities().length);
        assertNotNull(TownController.activeCharacter);
        int places = 0;
        for (int type = 0; type < Game.town.getTownCount(); type++) {
            int dest = Game.town.getDestinationFor(type);
            if (dest >= 0) {
                places++;
                assertEquals(type, Game.town.getEntranceType(dest));
                assertTrue(Game.town.getNameId(type) >= 2000);
            }
        }
        assertEquals(9, places);
        TownController.playMode = TownController.MODE_LIFE;
        Game.town.loadHouse(Game.town.getDestinationFor(11));
        assertEquals(4, Game.town.getLocationId());
        assertEquals(14, Game.town.getMapInfo().columns);
    }

    @Test
    public void characterColoursPairArtWithChoices() {
        int[] src = new int[32], dst = new int[32];
        Game.town.getBedCells(0, src, dst);
        assertEquals(Game.town.getEntry(0)[1], src[1]);
        assertEquals(Game.town.getEntry(Game.town.getBank(0)[0])[1], dst[1]);
        // hat and glasses (banks 4 and 6) at choice 0 are off: skipped by the recolouring
        assertEquals(0xFF00FF, src[16]);
        assertEquals(0xFF00FF, src[24]);
        assertEquals(4, Game.town.getPathPoints(3).length);
    }

    static StringBuilder drawn = new StringBuilder();

    static class Marker extends Entity {
        int x, y;
        Marker(int x, int y) { this.x = x; this.y = y; }
        public int getX() { return x; }
        public int getY() { return y; }
        public void draw(int sx, int sy) { drawn.append(sx).append(',').append(sy).append(' '); }
    }

    static class Recorder extends Graphics {
        int rects, cx, cy, cw = 176, ch = 220;
        public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
        public int getClipX() { return cx; }
        public int getClipY() { return cy; }
        public int getClipWidth() { return cw; }
        public int getClipHeight() { return ch; }
        public void setColor(int rgb) { }
        public void fillRect(int x, int y, int w, int h) { rects++; }
    }

    @Test
    public void drawFillsTheVisibleTilesThenEntitiesInDepthOrder() throws Exception {
        Game.town.loadHouse(0);
        Stack stack = new Stack();
        stack.addElement(new Marker(40, 100));
        stack.addElement(new Marker(60, 50));
        set("entityStack", stack);
        set("entityListDirty", Boolean.TRUE);
        Recorder g = new Recorder();
        GameGraphics.clipRegion = g;
        Game.town.setScrollX(88 << 16);
        Game.town.setScrollY(80 << 16);
        drawn.setLength(0);
        Game.town.draw();
        // background + 12 columns x 21 rows of 16x8 tiles inside the 176x160 view
        assertEquals(1 + 12 * 21, g.rects);
        assertEquals("60,25 40,50 ", drawn.toString());
        assertEquals(220, g.ch);
    }
}
