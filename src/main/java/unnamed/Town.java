/*
 * Holds the loaded scene and the static tables behind it. Type, item, shop and collection tables
 * are read once from resource 67 on first use, and character colour banks once from resource 63.
 * loadHouse, loadChallenge and loadWorldMap all go through loadScene, which finds the scene record
 * in resource 65, copies its tile map and hands each entity record to TownController's static
 * creators. draw clips to the viewport from setViewport, fills the visible tiles with their kind's
 * palette colour, then draws TownController's entities in y order, shifted so the 16.16 scroll
 * point sits at the viewport centre.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** The loaded place: map, view and scroll, entity-type/item/shop tables, scene loading and character colours. */
public class Town {
    /**
     * Attribute id read for each of the eight colour banks; entry b pairs with banks[b] in
     * getCharacterColours.
     */
    private static final int[] BANK_ATTRIBUTES = {1, 3, 4, 5, 6, 7, 8, 9};

    /**
     * Set by loadHouse, cleared by loadChallenge and loadWorldMap.
     */
    public boolean introPending;
    public boolean loaded;
    public int[] residents = new int[0];
    /**
     * A random visitor id after a house scene whose visitor flag is nonzero, otherwise -1.
     */
    public int visitorId = -1;

    /**
     * scrollX and scrollY are 16.16 fixed-point map pixels; offsetX and offsetY use only their
     * integer part.
     */
    private int viewX, viewY, viewWidth, viewHeight, scrollX, scrollY, locationId;
    /**
     * Cleared by setVisible(false) for one blank draw; draw sets it back to true at its end.
     */
    private boolean visible = true;
    private MapInfo map = new MapInfo();
    /**
     * One kind byte per tile, row-major, columns*rows long; while it is empty, draw skips both map
     * and entities.
     */
    private byte[] tiles = new byte[0];
    /**
     * Reused buffer for the y-sorted entities, reallocated only when the entity count changes.
     */
    private Entity[] order = new Entity[0];

    /**
     * Indexed by tile kind: the palette index draw uses, and nonzero for walkable in isWalkable.
     */
    private byte[] kindPalette, kindWalkable;
    /**
     * typeFlags doubles as the marker for tables(): it stays null until resource 67 has been read.
     */
    private int[] typeFlags, typeInteractions, typeColour;
    private short[] typeName, typeTitle, typeLabel, typeIcon, typeFrame;
    private byte[] typeDest, typeKind;
    private short[] locationFee;
    private short[] itemName, itemIcon, itemBuy, itemSell, itemUse;
    private byte[] itemFlags, itemMax, itemMotive, itemAmount;
    /**
     * Rows built by lists(): element 0 is the key, the rest are the members.
     */
    private byte[][] shops, collections;
    private int townCount;
    private int[][] colourEntries, overviewColours;
    private byte[] bankSource;
    /**
     * banks doubles as the marker for colours(): it is only set once the whole of resource 63 has
     * been read.
     */
    private byte[][] banks;

    /**
     * Publishes this instance in TownController's static view field, so the most recently
     * constructed Town is the one stored there.
     */
    public Town() {
        TownController.view = this;
    }

    /**
     * The whole resource is held in memory; DataInputStream reads its multi-byte values
     * big-endian.
     */
    private static DataInputStream open(int n) {
        return new DataInputStream(new ByteArrayInputStream(GameGraphics.loadResource(GameGraphics.resourceNames[n])));
    }

    /**
     * readFully either fills all n bytes or throws EOFException, which the callers' catch blocks
     * absorb.
     */
    private static byte[] bytes(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /**
     * Reads resource 67 in a fixed order: tile kinds (2 bytes each), entity types (24 bytes each),
     * location fees, items (14 bytes each), shop lists, collection lists, then the town count.
     * Each section starts with an unsigned count byte, so it holds at most 255 entries.
     */
    private void tables() {
        // Makes the read happen once per Town; every getter calls this first.
        if (typeFlags != null) {
            return;
        }
        try {
            DataInputStream in = open(67);
            int n = in.readUnsignedByte();
            kindPalette = new byte[n];
            kindWalkable = new byte[n];
            for (int i = 0; i < n; i++) {
                kindPalette[i] = in.readByte();
                kindWalkable[i] = in.readByte();
            }
            n = in.readUnsignedByte();
            typeFlags = new int[n];
            typeInteractions = new int[n];
            typeName = new short[n];
            typeTitle = new short[n];
            typeLabel = new short[n];
            typeIcon = new short[n];
            typeFrame = new short[n];
            typeDest = new byte[n];
            typeKind = new byte[n];
            typeColour = new int[n];
            for (int i = 0; i < n; i++) {
                typeFlags[i] = in.readInt();
                typeInteractions[i] = in.readInt();
                typeName[i] = in.readShort();
                typeTitle[i] = in.readShort();
                typeLabel[i] = in.readShort();
                typeIcon[i] = in.readShort();
                // The destination and kind bytes come before the frame short in the resource,
                // unlike the field order in the declarations.
                typeDest[i] = in.readByte();
                typeKind[i] = in.readByte();
                typeFrame[i] = in.readShort();
                typeColour[i] = in.readInt();
            }
            n = in.readUnsignedByte();
            locationFee = new short[n];
            for (int i = 0; i < n; i++) {
                locationFee[i] = in.readShort();
            }
            n = in.readUnsignedByte();
            itemName = new short[n];
            itemIcon = new short[n];
            itemFlags = new byte[n];
            itemBuy = new short[n];
            itemSell = new short[n];
            itemMax = new byte[n];
            itemUse = new short[n];
            itemMotive = new byte[n];
            itemAmount = new byte[n];
            for (int i = 0; i < n; i++) {
                itemName[i] = in.readShort();
                itemIcon[i] = in.readShort();
                itemFlags[i] = in.readByte();
                itemBuy[i] = in.readShort();
                itemSell[i] = in.readShort();
                itemMax[i] = in.readByte();
                itemUse[i] = in.readShort();
                itemMotive[i] = in.readByte();
                itemAmount[i] = in.readByte();
            }
            shops = lists(in);
            collections = lists(in);
            townCount = in.readUnsignedByte();
        } catch (IOException e) {
        }
    }

    /** Rows of u8 key, u8 n, n u8 values; row[0] is the key. */
    private static byte[][] lists(DataInputStream in) throws IOException {
        // Each row gets one extra slot so that the key sits at index 0 and the values at 1..n; for
        // example, key 7 with three values gives {7, a, b, c}.
        byte[][] rows = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < rows.length; i++) {
            byte key = in.readByte();
            rows[i] = new byte[in.readUnsignedByte() + 1];
            rows[i][0] = key;
            in.readFully(rows[i], 1, rows[i].length - 1);
        }
        return rows;
    }

    /**
     * Reads resource 63: colour entry rows, then for each bank a source entry byte and its list of
     * choices, then the world-map colour rows.
     */
    private void colours() {
        if (banks != null) {
            return;
        }
        try {
            DataInputStream in = open(63);
            colourEntries = rgbRows(in);
            int n = in.readUnsignedByte();
            bankSource = new byte[n];
            byte[][] b = new byte[n][];
            for (int i = 0; i < n; i++) {
                bankSource[i] = in.readByte();
                b[i] = bytes(in, in.readUnsignedByte());
            }
            overviewColours = rgbRows(in);
            // Assigned only after everything has been read, so a failed read leaves banks null and
            // the next call tries again.
            banks = b;
        } catch (IOException e) {
        }
    }

    /**
     * A count byte of rows, each with its own length byte followed by that many ints.
     */
    private static int[][] rgbRows(DataInputStream in) throws IOException {
        int[][] rows = new int[in.readUnsignedByte()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new int[in.readUnsignedByte()];
            for (int k = 0; k < rows[i].length; k++) {
                rows[i][k] = in.readInt();
            }
        }
        return rows;
    }

    // ---- scenes ----

    public void loadHouse(int house) {
        // loadScene returns the scene's visitor flag, and 0 when no record matches, so an unknown
        // house also ends with no visitor.
        visitorId = loadScene(house) != 0 ? Game.data.getRandomVisitor() : -1;
        introPending = true;
    }

    public void loadChallenge(int challengeId) {
        loadScene(challengeId);
        // a visit from the world map (TownController.interactWith): the person visited is at home
        if (Game.visitor != null) {
            // Places an entity of type 1 with Game.visitor's character id at the type-4 entity
            // found by TownController; loadScene must already have filled TownController.
            TownController.createEntityAt(1, TownController.findEntityByType(4), Game.visitor.getCharacterId());
        }
        visitorId = -1;
        introPending = false;
    }

    /** The world map (TownController then puts the player at its start through Character.placeAtStart). */
    public void loadWorldMap(boolean resume) {
        // Scene id 99 is the world map record in resource 65.
        loadScene(99);
        visitorId = -1;
        introPending = false;
    }

    /** Loads scene id of resource 65 and fills TownController with its entities; returns its visitor flag. */
    private int loadScene(int id) {
        // Reading the tables here matters because isWalkable and draw index kindWalkable and
        // kindPalette without calling tables() themselves.
        tables();
        try {
            DataInputStream in = open(65);
            // Every record's id list and 8-byte entity block is read even when the record is
            // skipped, which keeps the stream aligned with the next record.
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                int sceneId = in.readUnsignedByte();
                int location = in.readUnsignedByte();
                int mapRes = in.readUnsignedByte();
                int mapIndex = in.readUnsignedByte();
                int visitor = in.readUnsignedByte();
                byte[] ids = bytes(in, in.readUnsignedByte());
                byte[] ents = bytes(in, in.readUnsignedByte() * 8);
                if (sceneId != id) {
                    continue;
                }
                locationId = location;
                // The ids are copied as signed bytes, so a value from 128 to 255 arrives negative.
                residents = new int[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    residents[i] = ids[i];
                }
                // The new tiles replace the old ones before any entity is placed.
                loadMap(mapRes, mapIndex);
                for (int i = 0; i < ents.length; i += 8) {
                    int type = ents[i], tx = ents[i + 1], ty = ents[i + 2], h = ents[i + 3];
                    // Big-endian signed 16 bits: for example, bytes 0xFF 0xFE give -2, and 0x01
                    // 0x00 give 256.
                    int arg = (short) ((ents[i + 4] & 255) << 8 | ents[i + 5] & 255);
                    int arg2 = (short) ((ents[i + 6] & 255) << 8 | ents[i + 7] & 255);
                    // Records of type 5 become sprites and type 6 items, both at the tile centre;
                    // every other type goes to createEntityAtTile with tile coordinates and
                    // height.
                    if (type == 5) {
                        TownController.addSprite(MathUtil.tileCenterX(tx), MathUtil.tileCenterY(ty), arg, arg2);
                    } else if (type == 6) {
                        TownController.addItem(MathUtil.tileCenterX(tx), MathUtil.tileCenterY(ty), arg);
                    } else {
                        TownController.createEntityAtTile(type, tx, ty, h, arg);
                    }
                }
                visible = true;
                // Returns at the first record with a matching id, so later duplicates are never
                // reached.
                return visitor;
            }
        } catch (IOException e) {
        }
        return 0;
    }

    /**
     * The map resource holds one leading byte, then maps of columns byte, rows byte and
     * columns*rows tile bytes. For example, if map 0 is 20x30 it starts at 1, and map 1 starts at
     * 1+2+600=603.
     */
    private void loadMap(int res, int index) {
        byte[] data = GameGraphics.loadResource(GameGraphics.resourceNames[res]);
        int pos = 1;
        for (int i = 0; i < index; i++) {
            pos += 2 + (data[pos] & 255) * (data[pos + 1] & 255);
        }
        MapInfo info = new MapInfo();
        info.columns = data[pos] & 255;
        info.rows = data[pos + 1] & 255;
        tiles = new byte[info.columns * info.rows];
        System.arraycopy(data, pos + 2, tiles, 0, tiles.length);
        // map is swapped only after tiles has been filled to match it.
        map = info;
    }

    public MapInfo getMapInfo() {
        return map;
    }

    /** World coordinates (16 units per tile); false outside the map. */
    public boolean isWalkable(int x, int y) {
        int tx = MathUtil.toTileX(x);
        int ty = MathUtil.toTileY(y);
        // Coordinates are checked against the tile grid before the lookup, so points off the map
        // are never walkable.
        if (tx < 0 || ty < 0 || tx >= map.columns || ty >= map.rows) {
            return false;
        }
        return kindWalkable[tiles[ty * map.columns + tx]] != 0;
    }

    public int getLocationId() {
        return locationId;
    }

    /**
     * Returns the same value as getLocationId.
     */
    public int getId() {
        return locationId;
    }

    // ---- view ----

    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    public int getX() {
        return viewX;
    }

    public int getY() {
        return viewY;
    }

    public int getWidth() {
        return viewWidth;
    }

    public int getHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setScrollX(int x16) {
        scrollX = x16;
    }

    public void setScrollY(int y16) {
        scrollY = y16;
    }

    /** Map pixel x to screen x. */
    public int offsetX() {
        // Places the scroll point at the viewport centre. For example, with viewX 0, width 176 and
        // scrollX 100<<16, the offset is 88-100 = -12, so map pixel 100 lands at screen x 88.
        return viewX + (viewWidth >> 1) - (scrollX >> 16);
    }

    public int offsetY() {
        return viewY + (viewHeight >> 1) - (scrollY >> 16);
    }

    /** World coordinates to 16.16 map pixels (a tile is 16x8 map pixels). */
    public int toScreenX(int x, int y) {
        // World x maps to map pixels one to one, while y is halved because a tile is 16 pixels
        // wide but only 8 pixels high.
        return x << 16;
    }

    public int toScreenY(int x, int y) {
        // For example, world y 24 becomes 12<<16, which is map pixel 12 and so row 1 of the
        // 8-pixel rows.
        return (y << 16) / 2;
    }

    /** 16.16 map pixels to tile column / row. */
    public int screenToTileX(int x16, int y16) {
        return MathUtil.toTileX(x16 >> 16);
    }

    public int screenToTileY(int x16, int y16) {
        // Doubles the map y back to world units before the tile conversion, undoing toScreenY.
        return MathUtil.toTileY((y16 >> 16) * 2);
    }

    /** Hidden while an encounter is torn down: one frame is drawn blank, the next shows the scene again. */
    public void setVisible(boolean shown) {
        visible = shown;
    }

    public void update(int ms) {
    }

    public void refreshView() {
        visible = true;
    }

    public void draw() {
        // The caller's clip is saved here and restored at the end, so drawing the town leaves the
        // clip unchanged.
        int clipX = GameGraphics.getClipX(), clipY = GameGraphics.getClipY();
        int clipW = GameGraphics.getClipWidth(), clipH = GameGraphics.getClipHeight();
        GameGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
        GameGraphics.setColor(0);
        // Clearing the viewport on every call is what makes a hidden frame come out blank.
        GameGraphics.fillRect(viewX, viewY, viewWidth, viewHeight);
        if (visible && tiles.length > 0) {
            int ox = offsetX(), oy = offsetY();
            // Draws only the tiles that overlap the viewport, clamped to the map. For example,
            // with ox -12 and a 176-wide view at 0, the columns run from 12>>4=0 to 188>>4=11.
            int c0 = Math.max(0, (viewX - ox) >> 4), c1 = Math.min(map.columns - 1, (viewX + viewWidth - ox) >> 4);
            int r0 = Math.max(0, (viewY - oy) >> 3), r1 = Math.min(map.rows - 1, (viewY + viewHeight - oy) >> 3);
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    // The & 255 keeps the palette index in 0..255.
                    GameGraphics.applyPaletteColor(kindPalette[tiles[r * map.columns + c]] & 255);
                    GameGraphics.fillRect(ox + (c << 4), oy + (r << 3), 16, 8);
                }
            }
            Entity[] all = TownController.getEntities();
            if (order.length != all.length) {
                order = new Entity[all.length];
            }
            // Insertion sort by y in ascending order, so entities lower on the map are drawn
            // later, on top. The strict > keeps entities with equal y in TownController's order.
            for (int i = 0; i < all.length; i++) {
                Entity e = all[i];
                int k = i;
                for (; k > 0 && order[k - 1].getY() > e.getY(); k--) {
                    order[k] = order[k - 1];
                }
                order[k] = e;
            }
            for (int i = 0; i < order.length; i++) {
                Entity e = order[i];
                int x = e.getX(), y = e.getY();
                // World position goes to 16.16 map pixels, then to integer pixels, then to screen
                // through the offsets.
                e.draw(ox + (toScreenX(x, y) >> 16), oy + (toScreenY(x, y) >> 16));
            }
        }
        // Resetting visible here limits a setVisible(false) to one blank draw.
        visible = true;
        GameGraphics.setClip(clipX, clipY, clipW, clipH);
    }

    // ---- entity types ----

    private int typeIndex(int type) {
        tables();
        return type >= 0 && type < typeFlags.length ? type : -1;
    }

    public int getTypeFlags(int type) {
        return (type = typeIndex(type)) < 0 ? 0 : typeFlags[type];
    }

    public int getInteractionFlags(int type) {
        return (type = typeIndex(type)) < 0 ? 0 : typeInteractions[type];
    }

    public int getNameId(int type) {
        return (type = typeIndex(type)) < 0 ? -1 : typeName[type];
    }

    public int getTitleId(int type) {
        return (type = typeIndex(type)) < 0 ? -1 : typeTitle[type];
    }

    public int getLabelId(int type) {
        return (type = typeIndex(type)) < 0 ? -1 : typeLabel[type];
    }

    public int getIconFor(int type) {
        return (type = typeIndex(type)) < 0 ? 87 : typeIcon[type];
    }

    public int getKind(int type) {
        return (type = typeIndex(type)) < 0 ? 0 : typeKind[type];
    }

    /** Animation frame of the type (-1 none). */
    public int getFrame(int type) {
        return (type = typeIndex(type)) < 0 ? -1 : typeFrame[type];
    }

    /** RGB the type is drawn in when it has no frame (0 none). */
    public int getColour(int type) {
        return (type = typeIndex(type)) < 0 ? 0 : typeColour[type];
    }

    public int getDestinationFor(int type) {
        return (type = typeIndex(type)) < 0 ? -1 : typeDest[type];
    }

    /** The building type whose destination is the location (-1 none). */
    public int getEntranceType(int location) {
        // Returns the first type whose destination matches; a negative location never matches, so
        // it yields -1.
        tables();
        for (int t = 0; t < typeDest.length; t++) {
            if (location >= 0 && typeDest[t] == location) {
                return t;
            }
        }
        return -1;
    }

    public int getTownCount() {
        tables();
        return townCount;
    }

    public int getShopFee() {
        tables();
        // The fee for the current location; a location beyond the fee table costs 0.
        return locationId < locationFee.length ? locationFee[locationId] : 0;
    }

    // ---- items, shops, collections ----

    public int getItemNameId(int item) {
        // Unlike the type getters, the item getters do no range check, so an unknown item id
        // throws ArrayIndexOutOfBoundsException.
        tables();
        return itemName[item];
    }

    public int getItemIconId(int item) {
        tables();
        return itemIcon[item];
    }

    public int getItemFlags(int item) {
        tables();
        // Masked so the flags read as 0..255 instead of a signed byte.
        return itemFlags[item] & 255;
    }

    public int getBuyPrice(int item) {
        tables();
        return itemBuy[item];
    }

    public int getSellPrice(int item) {
        tables();
        return itemSell[item];
    }

    public int getMaxStock(int item) {
        tables();
        return itemMax[item] & 255;
    }

    /** Item of an action-menu entry with code 99 (its use text, or its name in the gift list), or -1. */
    public int getActionForItem(int entry) {
        tables();
        // Items are searched in table order, checking the use id before the name id of each, and
        // the first match wins.
        for (int i = 0; i < itemUse.length; i++) {
            if (itemUse[i] == entry || itemName[i] == entry) {
                return i;
            }
        }
        return -1;
    }

    /** Motive that using the item raises, and by how many percent. */
    public int getUseMotive(int item) {
        tables();
        return itemMotive[item];
    }

    public int getUseAmount(int item) {
        tables();
        return itemAmount[item];
    }

    private byte[] shop(int shopType) {
        tables();
        for (int i = 0; i < shops.length; i++) {
            if (shops[i][0] == shopType) {
                return shops[i];
            }
        }
        // An unknown shop gets a one-byte row, so its item count is 0.
        return new byte[1];
    }

    public int getShopItemCount(int shopType) {
        return shop(shopType).length - 1;
    }

    public int getShopItem(int shopType, int i) {
        // i is zero-based and skips the key slot; the item comes back as a signed byte.
        return shop(shopType)[i + 1];
    }

    /**
     * Finds a collection by its root key; the index it returns is what the other collection
     * getters take.
     */
    public int getCollectionIndex(int item) {
        tables();
        for (int i = 0; i < collections.length; i++) {
            if (collections[i][0] == item) {
                return i;
            }
        }
        return -1;
    }

    public int getCollectionSize(int col) {
        tables();
        return collections[col].length - 1;
    }

    public int getCollectionMember(int col, int i) {
        tables();
        return collections[col][i + 1];
    }

    public int getCollectionRoot(int col) {
        tables();
        return collections[col][0];
    }

    // ---- character colours ----

    public byte[] getBank(int bank) {
        colours();
        return banks[bank];
    }

    public int[] getColourEntry(int entry) {
        colours();
        return colourEntries[entry];
    }

    /** Fills src with the art's colours and dst with the character's (32 each; 0xFF00FF = unused). */
    public void getCharacterColours(int charId, int[] src, int[] dst) {
        colours();
        // Eight banks of four colours fill the 32 slots of src and dst.
        for (int b = 0; b < 8; b++) {
            int choice = Game.data.getCharacterAttribute(charId, BANK_ATTRIBUTES[b]);
            byte[] bank = banks[b];
            // bankSource names the colour entry holding the art's own colours for this bank.
            int[] from = colourEntries[bankSource[b]];
            // A choice outside the bank, or choice 0 in banks 4 and 6, marks all four slots of the
            // bank 0xFF00FF. Otherwise the choice picks an entry; for example, choice 2 in bank 1
            // uses colourEntries[banks[1][2]].
            int[] to = choice < 0 || choice >= bank.length || choice == 0 && (b == 4 || b == 6) ? null : colourEntries[bank[choice]];
            for (int k = 0; k < 4; k++) {
                src[b * 4 + k] = to == null ? 0xFF00FF : from[k];
                dst[b * 4 + k] = to == null ? 0xFF00FF : to[k];
            }
        }
    }

    /** World-map figure/car colours: 0 = the art's, 1-3 = sprite banks 0-2. */
    public int[] getOverviewColours(int set) {
        colours();
        return overviewColours[set];
    }
}
