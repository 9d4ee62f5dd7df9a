/*
 * Draws animation frames that are stored as streams of short-valued drawing commands, and answers
 * geometry queries about them. Each frame's stream in cellFlags is split into cells: cellTiles
 * gives where each cell starts and getSegmentEnd gives where it stops. The drawing and query
 * methods all walk a cell the same way, stepping by the per-type length in buttonOrder. Tile
 * commands look up a source rectangle in frameCommandsAlt and a TileSet in the bank chosen by
 * setActiveBank, so that bank must be selected before drawing. Cursor, flag and overlay routines,
 * plus small array search and fill helpers, share the same static state.
 */
package unnamed;

public final class GameGraphics {
    // Bit 0x4000 of a frame index marks a horizontally mirrored frame.
    public static final void drawFrame(int frameIndex, int cellIndex, int dx, int dy) {
        if (frameIndex < 0) {
            return;
        }
        boolean flipped = false;
        if ((frameIndex & 0x4000) != 0) {
            frameIndex &= ~0x4000;
            flipped = true;
        }
        // Reads whichever bank setActiveBank last chose; tile commands index it with the low 16
        // bits of frameCommandsAlt row 0.
        TileSet[] tileSet = banks[activeBank];
        short[][] tileDefs = frameCommandsAlt;
        short[] commands = cellFlags[frameIndex];
        int cmdIndex = cellTiles[frameIndex][cellIndex];
        int cellEnd = getSegmentEnd(frameIndex, cellIndex);
        // Each pass reads one command and then skips its whole record, so the stream must hold
        // whole records up to cellEnd.
        while (cmdIndex < cellEnd) {
            short command = commands[cmdIndex];
            if (command == 0 || command == 11) {
                int tile = commands[cmdIndex + 3];
                int ref = tileDefs[0][tile];
                short refX = tileDefs[1][tile];
                short refY = tileDefs[2][tile];
                short refW = tileDefs[3][tile];
                short refH = tileDefs[4][tile];
                // A null TileSet skips only the picture; the loop still advances past the record.
                TileSet refSet = tileSet[ref & 0xFFFF];
                if (refSet != null) {
                    // Mirroring negates the x offset and then subtracts the width so the tile
                    // keeps its left-to-right extent. For example, dx 100, offset 10 and width 16
                    // place the tile at 74..90, the mirror image of 110..126 about x 100.
                    int drawX = dx + (flipped ? -1 : 1) * commands[cmdIndex + 1];
                    int drawY = dy + commands[cmdIndex + 2];
                    if (flipped) {
                        drawX -= refW;
                    }
                    int flip = 0;
                    // Works as an exclusive or: a type 11 record in a normal frame, or a type 0
                    // record in a mirrored frame, is drawn with flip 2; two mirrorings cancel out.
                    if (flipped == false && command == 11 || (flipped == true && command == 0)) {
                        flip = 2;
                    }
                    drawScaled(refSet, refX, refY, refW, refH, flip, drawX, drawY);
                }
            } else if (command != 2 && command != 7) {
                // Types 2 and 7 hold anchor and marker data, not pictures, so they are skipped
                // here.
                drawCommand(dx, dy, commands, cmdIndex, flipped ? -1 : 1);
            }
            cmdIndex += buttonOrder[command];
        }
    }

    /**
     * Draws a cell like drawFrame. For each tile record it also looks in prevFrame for the cell
     * whose first record uses the same tile, and draws a second tile taken from that cell. The
     * result is true only when outBounds is given and such a cell was found.
     */
    public static final boolean drawFrameWithHit(int frameIndex, int cellIndex, int dx, int dy, int prevFrame, int hashCode, int[] outBounds) {
        if (frameIndex < 0) {
            return false;
        }
        boolean isFlipped = false;
        if ((frameIndex & 0x4000) != 0) {
            frameIndex &= ~0x4000;
            isFlipped = true;
        }
        TileSet[] tileSet = banks[activeBank];
        short[][] tileDefs = frameCommandsAlt;
        boolean hitFound = false;
        short[] commands = cellFlags[frameIndex];
        int cmdIndex = cellTiles[frameIndex][cellIndex];
        int cellEnd = getSegmentEnd(frameIndex, cellIndex);
        // A negative prevFrame turns off the second lookup, and the method then only draws.
        short[] prevCommands = (prevFrame < 0) ? null : cellFlags[prevFrame];
        while (cmdIndex < cellEnd) {
            short command = commands[cmdIndex];
            if (command == 0 || command == 11) {
                int tile = commands[cmdIndex + 3];
                int ref = tileDefs[0][tile];
                short refX = tileDefs[1][tile];
                short refY = tileDefs[2][tile];
                short refW = tileDefs[3][tile];
                short refH = tileDefs[4][tile];
                int drawX = dx + (isFlipped ? -1 : 1) * commands[cmdIndex + 1];
                int drawY = dy + commands[cmdIndex + 2];
                if (isFlipped) {
                    drawX -= refW;
                }
                TileSet refSet = tileSet[ref & 0xFFFF];
                if (refSet != null) {
                    int flip = 0;
                    if (isFlipped == false && command == 11 || (isFlipped == true && command == 0)) {
                        flip = 2;
                    }
                    drawScaled(refSet, refX, refY, refW, refH, flip, drawX, drawY);
                }
                if (prevCommands != null) {
                    // The count of cells to search comes from getFrameLength, that is, the length
                    // of the prevFrame entry in frameData.
                    int refCount = getFrameLength(prevFrame);
                    for (int ri = 0; ri < refCount; ri++) {
                        int refCmdIndex = cellTiles[prevFrame][ri];
                        // Find the cell of the other frame that starts with the same tile.
                        if (tile == (prevCommands[refCmdIndex + 3] & 0xFFFF)) {
                            int refCellEnd = getSegmentEnd(prevFrame, ri);
                            // The first record of the matching cell is the anchor; later positions
                            // are taken relative to it, so they move with this frame's tile.
                            int anchorX = prevCommands[refCmdIndex + 1];
                            int anchorY = prevCommands[refCmdIndex + 2];
                            int matchIndex = 0;
                            // The do-while always moves at least one record, so hashCode 0 or 1
                            // both stop at the first type 0 record after the anchor. For example,
                            // hashCode 2 stops at the second one. Running past refCellEnd means no
                            // match.
                            do {
                                refCmdIndex += buttonOrder[prevCommands[refCmdIndex]];
                                if (refCmdIndex < refCellEnd && prevCommands[refCmdIndex] == 0) {
                                    matchIndex++;
                                }
                            } while (matchIndex < hashCode && refCmdIndex < refCellEnd);
                            if (outBounds != null) {
                                hitFound = true;
                                // Reads the record that occupies the final buttonOrder[7] (3)
                                // shorts of the cell, and reports its offset from the anchor moved
                                // to this tile's screen position.
                                int nextIndex = refCellEnd - buttonOrder[7];
                                outBounds[0] = drawX + prevCommands[nextIndex + 1] - anchorX;
                                outBounds[1] = drawY + prevCommands[nextIndex + 2] - anchorY;
                            }
                            if (refCmdIndex < refCellEnd) {
                                int x = prevCommands[refCmdIndex + 1] - anchorX;
                                int y = prevCommands[refCmdIndex + 2] - anchorY;
                                int refTile = prevCommands[refCmdIndex + 3];
                                int refIndex = tileDefs[0][refTile];
                                short refRefX = tileDefs[1][refTile];
                                short refRefY = tileDefs[2][refTile];
                                short refRefW = tileDefs[3][refTile];
                                short refRefH = tileDefs[4][refTile];
                                TileSet refTileSet = tileSet[refIndex & 0xFFFF];
                                int refFlip = 0;
                                if (refSet != null) {
                                    if (isFlipped == false && command == 11 || (isFlipped == true && command == 0)) {
                                        refFlip = 2;
                                        // The offset is mirrored about the tile widths. For
                                        // example, x 10, refRefW 8 and refW 16 give -10 - (8 - 16)
                                        // = -2.
                                        x = -x - (refRefW - refW);
                                    }
                                    drawScaled(refTileSet, refRefX, refRefY, refRefW, refRefH, refFlip, x + drawX, y + drawY);
                                }
                            }
                            // Only the first cell whose tile matches is used.
                            break;
                        }
                    }
                }
            } else {
                // Unlike drawFrame, types 2 and 7 get here too; drawCommand's default branch draws
                // nothing for them.
                drawCommand(dx, dy, commands, cmdIndex, isFlipped ? -1 : 1);
            }
            cmdIndex += buttonOrder[command];
        }
        return hitFound;
    }

    // direction is 1 for normal drawing and -1 for mirrored drawing.
    private static void drawCommand(int dx, int dy, short[] commands, int index, int direction) {
        short command = commands[index];
        switch (command) {
            case 3, 4, 5, 6 -> {
                short w = commands[index + 3];
                short h = commands[index + 4];
                int x = dx + direction * commands[index + 1];
                int y = dy + commands[index + 2];
                if (direction < 0) {
                    x -= w;
                }
                switch (command) {
                    case 3 -> fillRegion(x, y, w, h);
                    case 4 -> drawRegion(x, y, w, h);
                    case 5 -> clipRegion.fillArc(x, y, w, h, 0, 360);
                    case 6 -> clipRegion.drawArc(x, y, w, h, 0, 360);
                }
            }
            case 8 -> {
                // Lines mirror each end point separately and need no width correction.
                int x1 = dx + direction * commands[index + 1];
                int y1 = dy + commands[index + 2];
                int x2 = dx + direction * commands[index + 3];
                int y2 = dy + commands[index + 4];
                clipRegion.drawLine(x1, y1, x2, y2);
            }
            // Type 10 keeps a palette entry in its first field rather than a coordinate.
            case 10 -> applyPaletteColor((int) commands[index + 1]);
            default -> {
            }
        }
    }

    public static final int getFrameLength(int frameIndex) {
        // The mirror bit is masked off, so a mirrored index reads the same data as the plain
        // frame.
        return frameData[frameIndex & ~0x4000].length;
    }

    public static final short getFrameValue(int frameIndex, int frameOffset) {
        return frameData[frameIndex & ~0x4000][frameOffset];
    }

    /**
     * Measures a cell's horizontal extent as the span from the smallest left edge to the largest
     * right edge over its records. For example, a tile at x -8 with width 16 and a line from 4 to
     * 20 give -8..20, a width of 28.
     */
    public static final int getFrameWidth(int frameIndex, int cellIndex) {
        frameIndex &= ~0x4000;
        int width_l = Integer.MAX_VALUE;
        int width_h = Integer.MIN_VALUE;
        short[] commands = cellFlags[frameIndex];
        int cmdIndex = cellTiles[frameIndex][cellIndex];
        int cellEnd = getSegmentEnd(frameIndex, cellIndex);
        // An empty cell must return here: with no records the bounds stay at their start values,
        // and MIN_VALUE - MAX_VALUE wraps to 1.
        if (cmdIndex == cellEnd) {
            return 0;
        }
        for (; cmdIndex < cellEnd; cmdIndex += buttonOrder[commands[cmdIndex]]) {
            short command = commands[cmdIndex];
            // Palette records have no position and are left out of the bounds.
            if (command != 10) {
                int edge1 = (switch (commands[cmdIndex]) {
                    case 0, 1, 2, 3, 4, 5, 6, 7, 9, 11 -> commands[cmdIndex + 1];
                    case 8 -> {
                        int p1 = commands[cmdIndex + 1];
                        int p2 = commands[cmdIndex + 3];
                        // A line may run either way, so its left edge is the smaller x and its
                        // extent is the absolute difference.
                        yield p1 < p2 ? p1 : p2;
                    }
                    default -> 0;
                });
                int diff = (switch (commands[cmdIndex]) {
                    case 0, 11 -> {
                        int ref = commands[cmdIndex + 3] & 0xFFFF;
                        // Tile records take their width from frameCommandsAlt row 3 and not from
                        // the record itself.
                        yield frameCommandsAlt[3][ref];
                    }
                    // Anchor records (type 2) add their third field as a width, like rectangles
                    // and arcs do.
                    case 1, 2, 3, 4, 5, 6 -> commands[cmdIndex + 3];
                    case 8 -> Math.abs(commands[cmdIndex + 1] - commands[cmdIndex + 3]);
                    // Types 7 and 9 only add a point at their x, with no width.
                    case 9 -> 0;
                    default -> 0;
                });
                int edge2 = edge1 + diff;
                width_l = Math.min(width_l, edge1);
                width_h = Math.max(width_h, edge2);
            }
        }
        return width_h - width_l;
    }

    /**
     * Works the same as getFrameWidth on the y axis, using fields 2 and 4, and tile heights from
     * frameCommandsAlt row 4. The empty-cell guard avoids the same overflow.
     */
    public static final int getFrameHeight(int frameIndex, int cellIndex) {
        frameIndex &= ~0x4000;
        int height_b = Integer.MAX_VALUE;
        int height_t = Integer.MIN_VALUE;
        short[] commands = cellFlags[frameIndex];
        int cmdIndex = cellTiles[frameIndex][cellIndex];
        int cellEnd = getSegmentEnd(frameIndex, cellIndex);
        if (cmdIndex == cellEnd) {
            return 0;
        }
        for (; cmdIndex < cellEnd; cmdIndex += buttonOrder[commands[cmdIndex]]) {
            short command = commands[cmdIndex];
            if (command != 10) {
                int edge0 = (switch (commands[cmdIndex]) {
                    case 0, 1, 2, 3, 4, 5, 6, 7, 9, 11 -> commands[cmdIndex + 2];
                    case 8 -> {
                        int p1 = commands[cmdIndex + 2];
                        int p2 = commands[cmdIndex + 4];
                        yield p1 < p2 ? p1 : p2;
                    }
                    default -> 0;
                });
                int diff = (switch (commands[cmdIndex]) {
                    case 0, 11 -> {
                        int ref = commands[cmdIndex + 3] & 0xFFFF;
                        yield frameCommandsAlt[4][ref];
                    }
                    case 1, 2, 3, 4, 5, 6 -> commands[cmdIndex + 4];
                    case 8 -> Math.abs(commands[cmdIndex + 2] - commands[cmdIndex + 4]);
                    case 9 -> 0;
                    default -> 0;
                });
                int edge1 = edge0 + diff;
                height_b = Math.min(height_b, edge0);
                height_t = Math.max(height_t, edge1);
            }
        }
        return height_t - height_b;
    }

    /**
     * Counts the type 7 marker records in one cell, which gives the highest markerIndex plus one
     * for getMarker.
     */
    public static final int countMarkers(int frameIndex, int cellIndex) {
        frameIndex &= ~0x4000;
        int width_l = 0;
        int cellEnd;
        short[] commands = cellFlags[frameIndex];
        int cmdIndex = cellTiles[frameIndex][cellIndex];
        for (cellEnd = getSegmentEnd(frameIndex, cellIndex); cmdIndex < cellEnd; cmdIndex += buttonOrder[commands[cmdIndex]]) {
            width_l += (commands[cmdIndex] == 7) ? 1 : 0;
        }
        return width_l;
    }

    /**
     * Finds the markerIndex-th (zero-based) type 7 record in the cell and writes its x and y into
     * results. In a mirrored frame x is negated but no width is subtracted, because a marker is a
     * point. On a miss both values are set to 0 and false is returned.
     */
    public static final boolean getMarker(int[] results, int frameIndex, int cellIndex, int markerIndex) {
        boolean flipped = false;
        if ((frameIndex & 0x4000) != 0) {
            frameIndex &= ~0x4000;
            flipped = true;
        }
        int markerCount = 0;
        int cellEnd;
        short[] commands = cellFlags[frameIndex];
        int cmdIndex = cellTiles[frameIndex][cellIndex];
        for (cellEnd = getSegmentEnd(frameIndex, cellIndex); cmdIndex < cellEnd; cmdIndex += buttonOrder[commands[cmdIndex]]) {
            if (commands[cmdIndex] == 7) {
                if (markerCount == markerIndex) {
                    results[0] = commands[cmdIndex + 1];
                    results[1] = commands[cmdIndex + 2];
                    if (flipped) {
                        results[0] = -results[0];
                    }
                    return true;
                }
                markerCount++;
            }
        }
        results[0] = 0;
        results[1] = 0;
        return false;
    }

    // Anchors are always read from the first cell of the frame.
    public static final boolean getAnchor(int[] results, int frameIndex, int cellIndex, int anchorIndex) {
        if ((frameIndex & 0x4000) != 0) {
            frameIndex &= ~0x4000;
        }
        int anchorCount = 0;
        int cellEnd;
        short[] commands = cellFlags[frameIndex];
        int cmdIndex = cellTiles[frameIndex][0];
        for (cellEnd = getSegmentEnd(frameIndex, 0); cmdIndex < cellEnd; cmdIndex += buttonOrder[commands[cmdIndex]]) {
            if (commands[cmdIndex] == 2) {
                if (anchorCount == anchorIndex) {
                    results[0] = commands[cmdIndex + 1];
                    results[1] = commands[cmdIndex + 2];
                    results[2] = commands[cmdIndex + 3];
                    results[3] = commands[cmdIndex + 4];
                    return true;
                }
                anchorCount++;
            }
        }
        results[0] = 0;
        results[1] = 0;
        results[2] = 0;
        results[3] = 0;
        return false;
    }

    public static final void drawViewport(Animation animation, int x, int y) {
        // The mirror bit in the animation's frameIndex passes through, so mirrored animations draw
        // mirrored.
        drawFrame(animation.frameIndex, animation.cellIndex, x, y);
    }

    public static final void setActiveBank(int bank) {
        // Matches the three banks allocated in banks; an index outside 0..2 is ignored and keeps
        // the current bank.
        if (bank >= 0 && bank < 3) {
            activeBank = bank;
        }
    }

    private static void clearObjects(Drawable[] array, Drawable sample) {
        for (int i = 0; i < array.length; i++) {
            array[i] = null;
        }
    }

    public static final void clearRefs(Callback[] array, Callback sample) {
        for (int i = 0; i < array.length; i++) {
            array[i] = null;
        }
    }

    public static final void fillBytes(byte[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            // The cast keeps only the low 8 bits; for example, 300 is stored as 44.
            array[i] = (byte) value;
        }
    }

    public static final void fillShorts(short[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = (short) -1;
        }
    }

    public static final void fillInts(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    public static final int indexOfInt(int target, int[] values) {
        for (int i = 0; i < values.length; i++) {
            // Compares by value, so an index is returned only for an exact int match; -1 means not
            // found.
            if (values[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfShort(int target, short[] values) {
        // Short values are sign-extended before comparison, so target -1 matches a stored 0xFFFF,
        // while target 65535 never matches.
        return indexOfShortFrom(target, values, 0);
    }

    public static final int indexOfByte(int target, byte[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfObject(Callback target, Callback[] values) {
        for (int i = 0; i < values.length; i++) {
            // Null slots are skipped, and equality is decided by the stored element's equals.
            if (values[i] != null && values[i].equals(target)) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfShortFrom(int target, short[] values, int startIndex) {
        for (int i = startIndex; i < values.length; i++) {
            if (values[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfNextType2(int unused, short[] values, int startIndex) {
        // Scans circularly from startIndex. For example, with length 5 and start 3 it checks 3, 4,
        // 0, 1, 2. It returns the first slot holding exactly 2, and -1 for an empty array.
        for (int i = startIndex; i < values.length + startIndex; i++) {
            int index = i % values.length;
            if (values[index] == 2) {
                return index;
            }
        }
        return -1;
    }

    public static final int indexOfFlag2(int unused, short[] values) {
        for (int i = 0; i < values.length; i++) {
            // Tests bit 1 of each value, unlike indexOfNextType2, which needs the whole value to
            // equal 2.
            if ((values[i] & 2) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static final int nthNonZeroByte(int n, byte[] values, int unusedFlags) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            // The post-increment compares the count before adding one, so n 0 gives the first
            // non-zero byte. Short-circuiting means only non-zero bytes are counted, and a
            // negative n always gives -1.
            if (values[i] != 0 && count++ == n) {
                return i;
            }
        }
        return -1;
    }

    public static final int nthMaskedShort(int n, short[] values, int mask) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            // Counts only elements that share a bit with mask, in the same way as nthNonZeroByte;
            // a mask of 0 never matches.
            if ((values[i] & mask) != 0 && count++ == n) {
                return i;
            }
        }
        return -1;
    }

    public static final int nthMaskedInt(int n, int[] values, int mask) {
        int gtMask = mask;
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (((values[i] & gtMask)) != 0 && count++ == n) {
                return i;
            }
        }
        return -1;
    }

    public static final int countByte(int target, byte[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == target) {
                count++;
            }
        }
        return count;
    }

    public static final int countMaskedInt(int mask, int[] values) {
        int gtFlags = mask;
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            // Counts elements sharing at least one bit with mask, not elements equal to it.
            if ((values[i] & gtFlags) != 0) {
                count++;
            }
        }
        return count;
    }

    public static final int countMaskedShort(int mask, short[] values) {
        int gtFlags = mask;
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if ((values[i] & gtFlags) != 0) {
                count++;
            }
        }
        return count;
    }

    public static byte[][] passThroughBytes2D(byte[][] array) {
        // Returns the same array reference; no copy is made, so changes show in both.
        return array;
    }

    public static short[][] passThroughShorts2D(short[][] array) {
        return array;
    }

    public static int[][] passThroughInts2D(int[][] array) {
        return array;
    }

    public static byte[][][] passThroughBytes3D(byte[][][] array) {
        return array;
    }

    private static byte[] bitmapMetrics;
    public static Painter clipRegion;
    private static int[] slotIds = new int[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    public static Animation cursorSprite;
    public static int cursorX2;
    public static int cursorX3;
    public static int goldCount;
    public static Callback activeScreen;
    private static int cursorX = 0;
    public static int targetX;
    public static int targetY;
    private static boolean paused;
    private static int idleTicks2;
    public static Animation currentMenu;
    private static int exitCode = 0;
    private static int fadeLevel;
    public static boolean musicEnabled;
    public static boolean flagTwo;
    public static boolean downHeld;
    public static boolean dirty;
    private static short frameCounter = 0;
    private static byte[] buffer;
    private static short bitMask = 0;
    private static int[] shapeCounts = {6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6};
    // Number of shorts each command type occupies in a frame's command list.
    private static int[] buttonOrder = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    private static int activeBank;
    /**
     * Three banks of 47 tile sets each, indexed by the low 16 bits of frameCommandsAlt row 0.
     */
    private static TileSet[][] banks = new TileSet[3][47];
    private static short[][] frameData;
    /**
     * Five parallel rows indexed by tile id: TileSet index, source x, source y, width and height.
     */
    private static short[][] frameCommandsAlt;
    /**
     * Per frame, the start offset of each cell within that frame's stream in cellFlags.
     */
    private static short[][] cellTiles;
    /**
     * Per frame, the command stream that all the cell walkers read.
     */
    private static short[][] cellFlags;

    public static void clearFlags() {
        // The chained assignment sets all four flags to false in one statement.
        musicEnabled = flagTwo = dirty = downHeld = false;
    }

    public static void loadFlags() {
        musicEnabled = isHeld(648);
        flagTwo = isHeld(1296);
        dirty = isHeld(416);
        downHeld = isHeld(1600);
        // The four codes are queried again rather than reusing the flags just read; focus is
        // cleared if any one reports held.
        boolean anyButton = isHeld(648) || isHeld(1296) || isHeld(416) || isHeld(1600);
        if (anyButton) {
            Game.clearFocus();
        }
    }

    public static void updateCursor() {
        // Focus is cleared on every call, before either branch is chosen.
        Game.clearFocus();
        Callback selected;
        if ((selected = activeScreen) != null && paused) {
            // Choosing the active character again refreshes its options; choosing any other screen
            // object starts placement with it.
            if (selected != null && selected.equals(Game.activeCharacter)) {
                Game.refreshOptions();
            } else {
                Game.beginPlacement(selected);
            }
        } else if (Game.screenMode == 5 && paused) {
            // In screen mode 5 the cursor position is converted to a tile, and action 76 is queued
            // only for walkable tiles.
            int tx = World.camera.screenToTileX(cursorX2, cursorX3);
            int ty = World.camera.screenToTileY(cursorX2, cursorX3);
            if (World.camera.isWalkable(tx, ty)) {
                Game.enqueueAction(76, null, tx, ty);
            }
        }
    }

    public static void drawOverlay() {
        // A goldCount of 1 turns off the whole overlay.
        if (goldCount == 1) {
            return;
        }
        // exitCode and fadeLevel serve here as the overlay's screen x and y.
        exitCode = cursorX2;
        fadeLevel = cursorX3;
        // While scrolling with an active screen object, the target point is used instead of the
        // cursor.
        if (Game.isScrolling && activeScreen != null) {
            exitCode = targetX;
            fadeLevel = targetY;
        }
        // Positions are kept in 16.16 fixed point.
        exitCode = (exitCode >> 16) + World.camera.offsetX();
        // For example, a cursor x of 80 << 16 becomes 80 plus the camera's x offset.
        fadeLevel = (fadeLevel >> 16) + World.camera.offsetY();
        if (Game.isScrolling) {
            Game.drawLabelAt(exitCode, fadeLevel);
        } else {
            drawViewport(currentMenu, exitCode, fadeLevel);
            // The label box appears only while paused, with an active object, and while idleTicks2
            // is below 1000.
            if (paused && activeScreen != null && idleTicks2 < 1000) {
                int t_kind = activeScreen.getKind();
                if (t_kind != 4) {
                    int t_width = textWidthById(t_kind, 1);
                    int t_hbuff = t_width;
                    int t_vbuff = bitmapMetrics[1] - 2;
                    // Adds 3 pixels of padding on each side horizontally and 2 vertically around
                    // the text.
                    t_hbuff += 3 + 3;
                    t_vbuff += 2 + 2;
                    // The box sits 5 pixels up and left of the point, and only its left edge is
                    // clamped to 0. For example, text width 40 at x 30 gives a box width of 46 and
                    // a left of 30 - 5 - 46 = -21, which is raised to 0.
                    int t_hoffs = Math.max(0, exitCode - 5 - t_hbuff);
                    int t_voffs = fadeLevel - 5 - t_vbuff;
                    applyPaletteColor(77);
                    // The fill is drawn first so the outline, inset by one pixel, stays visible on
                    // top of it.
                    fillRegion(t_hoffs, t_voffs, t_hbuff, t_vbuff);
                    applyPaletteColor(76);
                    drawRegion(t_hoffs + 1, t_voffs + 1, t_hbuff - 1, t_vbuff - 1);
                    // The text is placed at the box's centre, found as its left padding plus half
                    // the text width.
                    drawTextById(t_kind, 1, t_hoffs + 3 + (t_width >> 1), t_voffs + 2, 17);
                }
            }
        }
    }
}
