/*
 * Draws framed panels, buttons, scrollbars and scrollable text lists, and runs a small pause-style
 * menu system over them. Frames come from sprite sheets: corner pieces are drawn first, then edge
 * pieces are drawn while the clip rectangle is narrowed to the span between the corners, and the
 * saved clip is always put back afterwards. Menus are short arrays holding the item count at [0],
 * a title id at [1], the selected index at [2] and item ids from [5] on. loadMenus builds these
 * arrays, selectMenu makes one current, redrawMenu2 paints it and handleInput3 acts on keys each
 * frame. Static fields hold shared state: the key-repeat timer, the list scroll window and a cache
 * for wide row text.
 */
package unnamed;

/**
 * Frame, button, list and menu drawing helpers.
 */
public final class GameGraphics {
    private static byte[] buffer;
    private static short cursorX = 0;
    private static int frameCounter = 0;
    private static short bitMask = 0;
    private static int scrollX = 0;
    private static short[][] cellTiles;
    private static short[][] cellFlags;
    private static int[] buttonOrder = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    public static int cursorX3;
    private static boolean paused;
    public static int selectedIndex;
    public static int goldCount;
    private static int bottomIconId;
    private static Drawable descriptionImage = new Drawable();
    private static Drawable backBuffer = new Drawable();
    private static Drawable[] buttons;
    private static Drawable[] buyList;
    private static Drawable[] labelImages;
    private static int[] layout = new int[6];
    private static int elapsedMillis;
    private static short[] bannerTiles;
    private static final int[] boundsTable = {205525, 205375, 205260, 205163, 205077};
    private static String[] fontFileNames = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png", "fnt4.png", "fnt5.png"};
    private static byte[] glyphAdvance;
    private static byte[] bitmapMetrics;
    public static Drawable[] cellObjects;
    private static Drawable currentString;
    /**
     * Element 0 is the upper bound that scrollByInput uses for caretIndex, once animPhase is
     * subtracted.
     */
    private static short[] iconIds;
    private static short[][] tileRows;
    private static short[] bufferShort;
    /**
     * Text cache slots, indexed 0 or 1; drawMenuItems refreshes slot 1 through setCache for the
     * selected row when that row comes from a Drawable array.
     */
    private static Drawable[] labels = new Drawable[2];
    /**
     * Cached text width for each slot; drawMenuItems compares it with the current width to find
     * stale entries and with the row width to decide whether text fits.
     */
    private static int[] anchorX = new int[2];
    /**
     * Horizontal offset for each slot, subtracted from x when cached text is too wide and is drawn
     * twice inside a clip.
     */
    private static int[] anchorWidth = new int[2];
    /**
     * Filled by getAnchor as x offset, y offset, width and height of the ornament clip used by
     * kind-3 buttons.
     */
    private static int[] frameRect = new int[4];
    /**
     * First visible row of the list drawMenuItems paints; selectMenu resets it to 0 and
     * drawMenuItems moves it so the selected row stays in view.
     */
    private static int animStep;
    private static int animDelay2;
    private static int animPhase;
    public static int listLength;
    /**
     * getIconSprite maps ids -13 through -23 onto these slots, so -13 reads element 0, which
     * queueCommand and the enqueue methods overwrite; a stored 4 means no sprite.
     */
    private static short[] commandQueue = new short[11];
    public static Animation leftArrow;
    public static Animation rightArrow;
    public static Animation cursorSprite;
    /**
     * Used by updateMenu as the number of rows, both as the wrap-around length and as the clamp
     * limit.
     */
    private static int listTop;
    private static int menuCol;
    private static int firstRow;
    /**
     * While this is -1, updateMenu does nothing and returns false; initMenu always sets it to -1.
     */
    private static int menuPage;
    /**
     * -1 makes updateMenu scroll firstRow; any other value makes it move and wrap this focus row
     * instead.
     */
    private static int focusRow;
    /**
     * Cursor position that scrollByInput moves, kept within 0 to iconIds[0] - animPhase;
     * enqueueResult resets it to 0.
     */
    public static int caretIndex;
    /**
     * Time the navigation key has been held, or -1 after it was released; repeated steps start at 250.
     */
    public static int fadeTarget = 0;
    public static int currentMenu2;
    /**
     * Main menu list in the shared layout: count, title, selection, two more header shorts, then
     * item ids from index 5.
     */
    private static short[] mainMenuItems;
    private static short[] optionMenuItems;
    private static short[] helpMenuItems;
    /**
     * The currently-open menu's item list (null when none).
     */
    private static short[] activeMenu;
    /**
     * Menu opened when the current one is left.
     */
    private static int pendingMode;
    private static short fontSize;
    private static short[] aiState;
    public static long currentTime;
    /**
     * Amount added to the key-hold timer each frame, so the 250 repeat threshold is measured in
     * the same unit.
     */
    private static int frameDelta;
    /**
     * Paired by index with controlMapB: when the chosen action equals controlMapB[i], handleInput3
     * passes controlMapA[i] as the row to enqueueResult.
     */
    private static int[] controlMapA = {73, 86, 90, 88, 82, 80, 84, 78};
    /**
     * Action ids that handleInput3 treats as control-mapping entries; the help menu items 72, 85,
     * 89 and 87 are all found here.
     */
    private static int[] controlMapB = {72, 85, 89, 87, 81, 79, 83, 77};
    private static short[] buffSprites;
    private static int[] centerSprites = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};

    private static int frameDelay;

    public static boolean canvasReady;

    public static Painter clipRegion;

    /**
     * Draws one button of the given kind. Kind 39 gets only the highlight frame, kind 4 gets
     * highlight and sprite frame but no border, and other kinds get the sprite frame plus a filled
     * border. Kind 2 adds arrows at both sides and kind 3 adds a clipped ornament at each end. The
     * icon, if any, is centred horizontally, 3 pixels below the top.
     */
    private static void drawButton(int x, int y, int w, int h, int iconId, int kind) {
        int special = kind == 39 ? 1 : 0;
        // Kinds 4 and 39 get a highlighted background
        if (kind == 4 || special != 0) {
            drawHighlight(x, y, w, h);
        }

        // Save clip area
        int clipX = clipRegion.getClipX();
        int clipY = clipRegion.getClipY();
        int clipW = clipRegion.getClipWidth();
        int clipH = clipRegion.getClipHeight();

        // Draw button frame
        int cornerW = getFrameWidth(248, 0);
        int cornerH = getFrameHeight(248, 0);
        if (special == 0) {
            // Corner pieces 0 and 2 go at the two ends first; piece 1 is then drawn at the inner
            // start while the clip is limited to the span between the corners, so it never paints
            // over them.
            drawSpriteFrame(248, 0, x, y);
            drawSpriteFrame(248, 2, x + w - cornerW, y);
            drawOutline(x + cornerW, clipY, w - (cornerW << 1), clipH);
            drawSpriteFrame(248, 1, x + cornerW, y);
            // Restore clip area
            drawOutline(clipX, clipY, clipW, clipH);
        }

        // Draw button border
        if (kind != 4 && special == 0) {
            // Colour 0 draws the side lines below the corner height and the bottom line, then
            // colour 76 fills the inside, leaving a one-pixel frame.
            applyPaletteColor(0);
            drawRegion(x, y + cornerH, 1, h - cornerH);
            drawRegion(x + w - 1, y + cornerH, 1, h - cornerH);
            drawRegion(x, y + h - 1, w, 1);
            applyPaletteColor(76);
            drawRegion(x + 1, y + cornerH, w - 2, h - cornerH - 1);
        }

        // Draw button text
        if (iconId != -1)
            drawTextAligned(getIconSprite(iconId), 0, x + (w >> 1), y + 3, 17);

        // Draw arrows in arrow buttons (left and right arrow)
        if (kind == 2) {
            // The arrows sit 4 pixels inside each end, level with the icon at y + 3.
            int iconY = y + 3;
            int leftX = x + 4;
            int rightX = x + w - 4;
            leftArrow.drawAt(leftX, iconY);
            rightArrow.drawAt(rightX, iconY);
        }

        // Draw the ornament clipped at both ends of the button
        if (kind == 3) {
            // The ornament sprite is drawn once at each end, each time clipped to the frameRect
            // area; the right copy is shifted left by the rectangle width so it ends at the
            // button's right edge. The clip is restored afterwards.
            getAnchor(frameRect, 301, 0, 0);
            drawOutline(x + frameRect[0], y + frameRect[1], frameRect[2], frameRect[3]);
            cursorSprite.drawAt(x, y);
            drawOutline(x + w - frameRect[2] + frameRect[0], y + frameRect[1], frameRect[2], frameRect[3]);
            cursorSprite.drawAt(x + w - frameRect[2], y);
            drawOutline(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Draws an eight-piece sprite frame, optionally filling the inside with a palette colour;
     * fillId -1 skips the fill. The saved clip is always restored before the fill, so callers see
     * no clip change.
     */
    public static void drawFrame(int x, int y, int w, int h, int frameId, int fillId) {
        // Save clip area
        int clipX = clipRegion.getClipX();
        int clipY = clipRegion.getClipY();
        int clipW = clipRegion.getClipWidth();
        int clipH = clipRegion.getClipHeight();

        // Get frame width and height
        int cornerW = getFrameWidth(frameId, 0);
        int cornerH = getFrameHeight(frameId, 0);

        // Precompute coordinates
        int innerX = x + cornerW;
        // For example, with w = 168 and a corner 8 wide, the right pieces start at x + 160 and the
        // top and bottom edges span 152 pixels from x + 8.
        int rightX = x + w - cornerW;
        int innerW = w - (cornerW << 1);
        int innerY = y + cornerH;
        int bottomY = y + h - cornerH;
        int innerH = h - (cornerH << 1);

        // Draw frame
        drawSpriteFrame(frameId, 0, x, y);
        drawSpriteFrame(frameId, 2, rightX, y);
        drawSpriteFrame(frameId, 6, x, bottomY);
        drawSpriteFrame(frameId, 4, rightX, bottomY);
        // Pieces 7 and 3 are the left and right edges; the clip here keeps only the band between
        // top and bottom corners, so any part of the edge sprites beyond that band is cut off.
        drawOutline(clipX, innerY, clipW, innerH);
        drawSpriteFrame(frameId, 7, x, innerY);
        drawSpriteFrame(frameId, 3, rightX, innerY);
        // Now only the span between left and right corners is open, so top piece 1 and bottom
        // piece 5 fill it without touching the corners.
        drawOutline(innerX, clipY, innerW, clipH);
        drawSpriteFrame(frameId, 1, innerX, y);
        drawSpriteFrame(frameId, 5, innerX, bottomY);
        drawOutline(clipX, clipY, clipW, clipH);

        // Draw frame background
        if (fillId != -1) {
            applyPaletteColor(fillId);
            drawRegion(innerX, innerY, innerW, innerH);
        }
    }

    private static void drawPanel(int x, int y, int w, int h) {
        drawFrame(x, y, w, h, 240, 1);
    }

    /**
     * Only x and width are used; the bar is always drawn at y = 3 with height 19, whatever height
     * is passed.
     */
    private static void drawArrowRow(int x, int width, int height) {
        drawFrame(x, 3, width, 19, 246, 81);
    }

    private static void drawHighlight(int x, int y, int w, int h) {
        drawFrame(x, y, w, h, 241, 76);
    }

    /**
     * Fills with colour 77, then draws a colour-73 line along the top and left inner edge and a
     * colour-74 block inside them.
     */
    private static void drawBorder(int x, int y, int w, int h) {
        applyPaletteColor(77);
        fillRegion(x, y, w - 1, h - 1);
        applyPaletteColor(73);
        drawRegion(x + 1, y + 1, w - 2, 1);
        drawRegion(x + 1, y + 2, 1, h - 3);
        applyPaletteColor(74);
        drawRegion(x + 2, y + 2, w - 3, h - 3);
    }

    /**
     * Its x and y arguments are not used; the header always spans x 4 to 172, and the return value
     * 25 is the height it takes up, so callers can place content below it.
     */
    public static int drawHeader(int x, int y, int textId) {
        drawHighlight(4, -3, 168, 28);
        drawArrowRow(7, 162, 19);
        drawTextById(textId, 0, 88, 14, 3);
        return 25;
    }

    /**
     * Draws a taller header with a panel and optional sub-text (subTextId -1 skips it) and returns
     * 44 as the height consumed.
     */
    private static int drawFooter(int x, int width, int textId, int subTextId) {
        int height = 47;
        drawHighlight(x, -3, width, height);
        int innerWidth = width - 6;
        // Because subtraction binds before the shift, this is x + 3: the title bar and panel are
        // inset 3 pixels on each side of the highlight.
        int centerX = x + (width - innerWidth >> 1);
        drawArrowRow(centerX, innerWidth, 19);
        drawTextById(textId, 0, centerX + (innerWidth >> 1), 14, 3);

        // Draw panel
        drawPanel(centerX, 25, innerWidth, 16);
        if (subTextId != -1)
            drawTextById(subTextId, 1, centerX + (innerWidth >> 1), 34, 3);
        return 44;
    }

    /**
     * Ids from -12 upward go straight to getTextSlot; lower ids index commandQueue, so -13 reads
     * slot 0 and -23 reads slot 10.
     */
    private static Drawable getIconSprite(int i) {
        if (i >= -12)
            return getTextSlot(i);
        short spriteId;
        // Ids below -12 are looked up in the command queue; 4 there means no sprite
        if ((spriteId = commandQueue[-13 - i]) == 4)
            return null;
        return getTextSlot(spriteId);
    }

    /**
     * The three arguments are stored as given into listTop, menuCol and focusRow; firstRow starts
     * at 0 and menuPage at -1.
     */
    public static void initMenu(int y, int x, int h) {
        listTop = y;
        menuCol = x;
        firstRow = 0;
        menuPage = -1;
        focusRow = h;
    }

    /**
     * Moves the focus or scroll row with key repeat and reports whether focusRow changed. In
     * scroll mode (focusRow -1) it returns false even when firstRow moved.
     */
    public static boolean updateMenu() {
        if (menuPage != -1) {
            int prevFocus = focusRow;
            int row;
            if (focusRow == -1)
                row = firstRow;
            else
                row = focusRow;
            int delta = frameDelta;
            boolean reverse = false;
            boolean moved = false;
            // A fresh press of key 96 steps once at once and restarts the hold timer; key 32 held
            // with it reverses the direction. A release sets the timer to -1 so holding stops
            // stepping.
            if (isPressed(96)) {
                fadeTarget = 0;
                moved = true;
                reverse = isPressed(32);
            } else if (isReleased(96)) {
                fadeTarget = -1;
            }
            // While key 96 is held the timer grows by frameDelta; once it reaches 250 the row
            // steps on every frame.
            if (isHeld(96) && fadeTarget >= 0) {
                if (fadeTarget >= 250) {
                    moved = true;
                    reverse = isHeld(32);
                }
                fadeTarget += delta;
            }
            if (moved) {
                row += reverse ? -1 : 1;
            }
            if (focusRow == -1) {
                // In scroll mode the first row is clamped to the range 0 to listTop - menuPage,
                // with no wrap.
                firstRow = Math.max(0, Math.min(row, listTop - menuPage));
            } else {
                // In focus mode the row wraps: with listTop 5, stepping past row 4 gives 0 and
                // stepping back from 0 gives 4. The clamp then keeps it in range.
                if (row < 0)
                    row += listTop;
                else if (row >= listTop) {
                    row -= listTop;
                }
                focusRow = Math.max(0, Math.min(row, listTop - 1));
            }
            if (prevFocus != focusRow)
                return true;
            return false;
        }
        return false;
    }

    public static int getVisibleRows() {
        return listTop;
    }

    public static int getTopIndex() {
        return firstRow;
    }

    public static int getFocusRow() {
        return focusRow;
    }

    public static void drawSelectionBar(int x, int y, int w) {
        applyPaletteColor(75);
        drawRegion(x, y, w, 1);
    }

    /**
     * Fills one list row with colour iconId. The row equal to firstRow has its top line inset by
     * one pixel on each side, and a row that crosses limit is cut there with an inset bottom line.
     * For example, y = 100, h = 12, limit = 106 gives visibleH 6: a body 4 high from y + 1 and a
     * last line at y + 5.
     */
    public static void drawRows(int x, int y, int w, int h, int limit, int iconId, int row) {
        if (row == firstRow) {
            applyPaletteColor(iconId);
            drawRegion(x + 1, y, w - 2, 1);
            drawRegion(x, y + 1, w, h - 1);
            return;
        }
        if (y + h >= limit) {
            // Only the part above limit is drawn, so the row never spills past the list area.
            int visibleH = limit - y;
            applyPaletteColor(iconId);
            drawRegion(x, y + 1, w, visibleH - 1 - 1);
            drawRegion(x + 1, y + visibleH - 1, w - 2, 1);
            return;
        }
        applyPaletteColor(iconId);
        drawRegion(x, y + 1, w, h - 1);
    }

    /**
     * Stores value in slot 0 of commandQueue, so getIconSprite(-13) resolves to it, then lays out
     * the text for row using listLength.
     */
    public static void queueCommand(int row, int value) {
        commandQueue[0] = (short) value;
        layoutMenuText(row, 1, listLength);
    }

    public static void openMenu() {
        drawDialog(1);
    }

    /**
     * Like queueCommand but passes animDelay2 and also puts the scroll cursor back to 0.
     */
    public static void enqueueResult(int row, int value) {
        commandQueue[0] = (short) value;
        layoutMenuText(row, 1, animDelay2);
        caretIndex = 0;
    }

    /**
     * The urgent flag is not read; this differs from enqueueResult only in leaving caretIndex as
     * it is.
     */
    public static void enqueueCommand(int row, int value, boolean urgent) {
        commandQueue[0] = (short) value;
        layoutMenuText(row, 1, animDelay2);
    }

    public static void closeMenu() {
        drawDialog(2);
    }

    /**
     * Uses the same press, release and 250-unit hold repeat as updateMenu, sharing its fadeTarget
     * timer, but moves caretIndex. It does nothing unless iconIds[0] exceeds animPhase.
     */
    public static void scrollByInput() {
        if (iconIds[0] > animPhase) {
            int delta = frameDelta;
            boolean reverse = false;
            boolean moved = false;
            if (isPressed(96)) {
                fadeTarget = 0;
                moved = true;
                reverse = isPressed(32);
            } else if (isReleased(96)) {
                fadeTarget = -1;
            }
            if (isHeld(96) && fadeTarget >= 0) {
                if (fadeTarget >= 250) {
                    moved = true;
                    reverse = isHeld(32);
                }
                fadeTarget += delta;
            }
            if (moved) {
                if (reverse)
                    caretIndex = Math.max(0, caretIndex - 1);
                else
                    caretIndex = Math.min(caretIndex + 1, iconIds[0] - animPhase);
            }
        }
    }

    /**
     * The second argument is passed on as the flags word of drawMenuItems, not as a row index.
     */
    public static void drawItems(short[] items, int selected) {
        drawMenuItems(items, selected, null);
    }

    /**
     * Draws a menu array as a boxed list with an optional title, scrollbar and selection
     * highlight. Flags: 1 adds a 4-pixel border, 2 or 4 dock an 88-wide panel to the left or right
     * of GameScreen.menuArea, 8 puts it at x = 3, 0x10 hides the title and 0x20 switches border
     * and highlight colours. If icons is null, row text comes from items[5 + index]; otherwise
     * icons[index] is drawn.
     */
    public static void drawMenuItems(short[] items, int flags, Drawable[] icons) {
        byte metric1 = bitmapMetrics[1];
        byte metric0 = bitmapMetrics[0];
        byte metricBase = metric0;
        // Rows are a quarter taller than the font metric; a metric of 12 gives 15 pixels.
        int rowHeight = metric0 + (metric0 >> 2);
        short count = items[0];
        short selected = items[2];
        // Flag 1 adds a 4-pixel border, which is taken off every side before the inside is drawn.
        int border = (flags & 1) != 0 ? 4 : 0;
        int sideLayout;
        int panelMaxX;
        // Flags 2 and 4 both mean a side-docked panel, which also moves the panel up by a row for
        // flag 2 and moves rows down a pixel.
        if ((sideLayout = (flags & 6) != 0 ? 1 : 0) != 0) {
            panelMaxX = 88;
        } else if ((flags & 8) != 0) {
            panelMaxX = 88;
        } else {
            panelMaxX = 165;
        }

        // Header height
        int headerH = (flags & 0x10) == 0 ? rowHeight : 0;

        int fitRows;
        // Rows that fit in 175 pixels: with a 15-pixel title and row height and a border of 4,
        // (175 - 15 - 8 - 2) / 15 = 10, and fewer rows are shown if the list is shorter.
        int shownRows = Math.min(fitRows = (175 - headerH - border * 2 - 2) / rowHeight, count);

        // Update scroll window
        if (selected < animStep)
            animStep = selected;
        else if (selected >= animStep + fitRows)
            animStep = selected + 1 - fitRows;
        // The window follows the selection: with 10 rows fitting, selecting row 12 while the
        // window starts at 0 moves it to 3, showing rows 3 to 12.
        int topRow = animStep;

        // Calculate panel height
        int panelW = headerH + shownRows * rowHeight + border * 2 + 2 + 1;
        // panelW above is the panel height: title plus rows plus border plus 3, for example 15 +
        // 150 + 8 + 3 = 176. The default panelX centres the panel in a 176-wide area: (176 - 165)
        // >> 1 = 5.
        int panelX;
        if ((flags & 2) != 0)
            panelX = GameScreen.menuArea.getX() + 3;
        else if ((flags & 4) != 0)
            panelX = GameScreen.menuArea.getX() + GameScreen.menuArea.getWidth() - panelMaxX - 3;
        else if ((flags & 8) != 0)
            panelX = 3;
        else
            panelX = 176 - panelMaxX >> 1;
        // Without side docking the panel is centred in 205 pixels; a height of 176 gives y = 14.
        int panelY;
        if (sideLayout != 0)
            panelY = (GameScreen.menuArea.getY() + GameScreen.menuArea.getHeight() - panelW >> 1) - ((flags & 2) != 0 ? rowHeight : 0);
        else
            panelY = 205 - panelW >> 1;

        // The border is a colour-77 fill with four bands border - 1 thick in colour 61, or 76
        // under flag 0x20; here innerW runs along the height and innerH along the width.
        if (border != 0) {
            int frameId = 61;
            if ((flags & 0x20) != 0)
                frameId = 76;
            applyPaletteColor(77);
            fillRegion(panelX, panelY, panelMaxX, panelW);

            applyPaletteColor(frameId);
            int inset = border - 1;
            int innerW = panelW - 1;
            int innerH = panelMaxX - 1;
            int innerY = panelY + 1;
            int innerX = panelX + 1;
            int sideLen = innerW - inset - inset;
            drawRegion(innerX, innerY, innerH, inset);
            drawRegion(innerX, innerY + innerW - inset, innerH, inset);
            drawRegion(innerX, innerY + inset, inset, sideLen);
            drawRegion(innerX + innerH - inset, innerY + inset, inset, sideLen);
            // Position and size shrink by the border so the contents are laid out inside it.
            panelX += border;
            panelY += border;
            panelMaxX -= border << 1;
            panelW -= border << 1;
        }

        // Text area, narrowed when a scrollbar is shown
        int hasScroll = shownRows != count ? 1 : 0;
        // The text area loses 9 more pixels when not every row fits, leaving room for the
        // scrollbar on the right.
        int textX = panelX + 3;
        int textW = panelMaxX - 6 + (hasScroll != 0 ? -9 : 1);
        int textCenterX = textX + (textW >> 1);

        applyPaletteColor(76);
        drawRegion(panelX, panelY, panelMaxX, panelW);
        applyPaletteColor(77);
        fillRegion(panelX, panelY, panelMaxX, panelW);

        // Draw header
        if ((flags & 0x10) == 0) {
            // A line under the title separates it from the rows; the title is centred in the title
            // height and nudged by one pixel depending on whether the two font metrics are equal.
            int sepY = panelY + headerH;
            int sepOff = (headerH - metricBase >> 1) + panelY;
            if (metric1 == metricBase)
                sepOff++;
            else
                sepOff--;
            drawRegion(panelX, sepY, panelMaxX, 1);
            drawScrolled(0, items[1], 0, panelX + 3, sepOff, panelMaxX - 6, 17);
        }

        // Draw scrollbar
        if (hasScroll != 0)
            drawScrollbar(panelX + panelMaxX - getScrollbarWidth(), panelY + headerH + 2, panelW - headerH - border, topRow, shownRows, count, false);

        // With a border of 4 the first row starts 2 pixels below the title; with no border it
        // starts right at it.
        int rowY =
                panelY + headerH + border + 1
                        - ((border >> 1) + 1);
        if (sideLayout != 0)
            rowY++;

        for (int i = 0; i < shownRows; i++) {
            int index = topRow + i;
            int part = 1;
            // Unselected rows use font part 1 and are centred in the row height; the selected row
            // switches to part 0 with a fixed offset of 8, adjusted when the two metrics differ.
            int lineOffset = (rowHeight - metric1 >> 1) + 1;
            short item = -1;
            if (icons == null)
                item = items[index + 5];
            // Highlight the selected row, except for items 238 and 239
            if (selected == index && item != 238 && item != 239) {
                // Items 238 and 239 are drawn with the unselected look even when selected.
                part = 0;
                lineOffset = 8;
                if (metric1 != metricBase)
                    lineOffset = 8 - (metricBase - metric1 + 1);
                int lineY = rowY;
                // Three highlight styles: a solid colour-1 bar under flag 0x20, a colour-77 bar
                // for side panels, or otherwise a three-tone bar with lighter and darker lines at
                // top and bottom.
                if ((flags & 0x20) != 0) {
                    applyPaletteColor(1);
                    drawRegion(textX, lineY, textW, rowHeight);
                } else if (sideLayout != 0) {
                    applyPaletteColor(77);
                    drawRegion(textX, lineY + 1, textW, rowHeight);
                } else {
                    int w = textW;
                    int y = lineY;
                    int x = textX;
                    applyPaletteColor(62);
                    drawRegion(x, y, w, 1);
                    applyPaletteColor(63);
                    drawRegion(x, y + 1, w, rowHeight - 2);
                    applyPaletteColor(64);
                    drawRegion(x, y + rowHeight - 1, w, 1);
                }
            }
            int rowTop = rowY;
            if (sideLayout != 0)
                rowTop++;

            int itemIndex;
            // When GameScreen pairs the item with another text, both are drawn side by side as one
            // block centred in the row.
            if ((itemIndex = GameScreen.findItemIndex(item)) != -1) {
                // Item followed by its paired text, centred together
                int itemW = textWidthById(item, part)
                        + glyphAdvance[part];
                int x1;
                // The block is centred as a whole: x1 is the centre less half the combined width,
                // and x2 starts after the first text plus one glyph advance of gap.
                int x2 = (x1 = textCenterX - (itemW + textWidthById(itemIndex, part) >> 1)) + itemW;
                drawTextById(item, part, x1, rowTop + lineOffset, 20);
                drawTextById(itemIndex, part, x2, rowTop + lineOffset, 20);
            } else if (item != -1) {
                // Only the selected row goes through drawScrolled; other rows use cached text
                // fitted to the row width.
                if (selected == index)
                    drawScrolled(1, item, part, textX, rowTop + lineOffset, textW, 17);
                else
                    drawCachedTextAt(item, part, textX, rowTop + lineOffset, textW);
            } else {
                // Drawable rows use text cache slot 1 for the selected row, refreshing it whenever
                // the stored width differs from the current text's width.
                Drawable icon = icons[index];
                if (selected == index) {
                    int w = textW;
                    int y = rowTop + lineOffset;
                    int x = textX;
                    int partCopy = part;
                    Drawable iconCopy = icon;
                    if (labels[1] != null && !labels[1].equals(iconCopy) && anchorX[1] != textWidth(iconCopy, partCopy))
                        setCache(1, partCopy, iconCopy);
                    if (labels[1] == null || anchorX[1] != textWidth(iconCopy, partCopy))
                        setCache(1, partCopy, iconCopy);
                    // Text that fits is centred; wider text is drawn twice, 20 pixels apart and
                    // shifted left by anchorWidth[1], clipped to the row width, then the clip is
                    // restored.
                    if (anchorX[1] <= w)
                        drawTextAligned(iconCopy, partCopy, x + (w >> 1), y, 17);
                    else {
                        // Text wider than the row: draw it twice, offset, inside a clip
                        int savedX = clipRegion.getClipX();
                        int savedY = clipRegion.getClipY();
                        int savedW = clipRegion.getClipWidth();
                        int savedH = clipRegion.getClipHeight();
                        drawOutline(x, savedY, w, savedH);
                        drawTextAligned(iconCopy, partCopy, x - anchorWidth[1], y, 20);
                        drawTextAligned(iconCopy, partCopy, x - anchorWidth[1] + anchorX[1] + 20, y, 20);
                        drawOutline(savedX, savedY, savedW, savedH);
                    }
                } else
                    drawFittedText(icon, part, textX, rowTop + lineOffset, textW, 17);
            }
            // Rows are stacked by row height with no gap, matching the height used to size the
            // panel.
            rowY += rowHeight;
        }
    }

    /**
     * Draws a vertical scrollbar with up and down arrow sprites, a track and a thumb. Arrow frame
     * 1 marks a direction that can still scroll. When every row is visible, the thumb fills the
     * track and the division by count - visibleRows is never reached.
     */
    private static void drawScrollbar(int x, int y, int height, int topRow, int visibleRows, int count, boolean bordered) {
        x += 3;
        int arrowH = getFrameHeight(266, 0);

        // The track starts 3 pixels below the up arrow and leaves the same gap above the down
        // arrow.
        int trackY = y + arrowH + 1 + 2;
        int trackH = height - (arrowH + 1 + 2 << 1);
        int showUp, showDown, thumbStyle, thumbY, thumbH;
        if (visibleRows >= count) {
            showUp = 0;
            showDown = 0;
            thumbStyle = 0;
            thumbY = trackY;
            thumbH = trackH;
        } else {
            showUp = topRow > 0 ? 1 : 0; // Enable/disable upper arrow
            showDown = topRow + visibleRows < count ? 1 : 0; // Enable/disable lower arrow
            thumbStyle = 2;
            // The thumb is proportional to the visible share but at least 18 high; it is halved
            // when the track is too short for the row count. For example, track 100, 10 of 20 rows
            // visible: thumb 50, and topRow 5 puts it at trackY + 50 * 5 / 10 = trackY + 25.
            thumbH = Math.max(18, (trackH * visibleRows) / count); // Scrollbar thumb height
            if (trackH - 18 <= (count / (visibleRows + 1)) + 1)
                thumbH /= 2;
            thumbY = trackY + ((trackH - thumbH) * topRow) / (count - visibleRows); // Scrollbar thumb Y position
        }
        int upY = y + 2;
        int downY = y + height - 2 - arrowH;
        drawSpriteFrame(266, showUp, x, upY);
        drawSpriteFrame(265, showDown, x, downY);
        if (thumbStyle == 2)
            drawScrollTrack(x, trackY, trackH, 1);
        drawScrollTrack(x, thumbY, thumbH, thumbStyle);

        // The bordered variant adds colour-77 lines above, below and to the right; drawMenuItems
        // always passes false.
        if (bordered) {
            x -= 2;
            int borderW = getFrameWidth(269, 0) + 4;
            applyPaletteColor(77);
            drawRegion(x, y, borderW, 1);
            drawRegion(x, y + height - 1, borderW, 1);
            drawRegion(x + borderW, y, 1, height);
        }
    }

    /**
     * Draws a vertical strip from a top cap, a bottom cap and a middle piece, all of the given
     * sprite variant.
     */
    private static void drawScrollTrack(int x, int y, int h, int variant) {
        int topH = getFrameHeight(268, variant);
        int bottomH = getFrameHeight(267, variant);
        int clipX = clipRegion.getClipX();
        int clipY = clipRegion.getClipY();
        int clipW = clipRegion.getClipWidth();
        int clipH = clipRegion.getClipHeight();
        // The clip first keeps both caps inside the strip height, then is narrowed to the band
        // between them for the middle piece, and is finally restored.
        drawOutline(clipX, y, clipW, h);
        drawSpriteFrame(268, variant, x, y);
        drawSpriteFrame(267, variant, x, y + h - bottomH);
        int midY = y + topH;
        drawOutline(clipX, midY, clipW, h - (topH + bottomH));
        drawSpriteFrame(269, variant, x, midY);
        drawOutline(clipX, clipY, clipW, clipH);
    }

    /**
     * The middle piece width plus 6 covers the 3-pixel shift in drawScrollbar and a margin beside
     * it.
     */
    private static int getScrollbarWidth() {
        return getFrameWidth(269, 0) + 6;
    }

    /**
     * Moves current a fraction rate / 2^shift of the way toward target and returns the new value.
     * It always moves by at least one sign step and never passes the target.
     */
    public static int approachValue(int current, int target, int rate, int shift) {
        if (current != target) {
            int delta, step;
            // For example, 0 toward 10 with rate 1 and shift 2 gives steps 2, 2, 1 and so on, each
            // at least 1. Because the shift floors, a negative gap of -3 already gives -1.
            if ((step = (delta = target - current) * rate >> shift) == 0)
                step = sign(delta);
            else if (delta > 0 && current + step > target || delta < 0 && current + step < target)
                step = delta;
            current += step;
        }
        return current;
    }

    public static int getFontSize() {
        return fontSize;
    }

    /**
     * Builds the main, option and help menu arrays; it must run before selectMenu opens menus 0, 1
     * or 3, which otherwise have no list.
     */
    public static void loadMenus() {
        fontSize = 14;
        short[] mainMenu;
        GameScreen.buildMenu(mainMenu = new short[12], 41, fontSize);
        GameScreen.addMenuItem(mainMenu, 61);
        GameScreen.addMenuItem(mainMenu, 62);
        GameScreen.addMenuItem(mainMenu, 63);
        GameScreen.addMenuItem(mainMenu, 64);
        GameScreen.addMenuItem(mainMenu, 65);
        // The option menu is sized from the count after the first five items, so it is built
        // before items 3 and 67 are added to the main menu.
        GameScreen.buildSubMenu(optionMenuItems = new short[mainMenu[0] + 5], mainMenu);
        GameScreen.addMenuItem(mainMenu, 3);
        GameScreen.addMenuItem(mainMenu, 67);
        mainMenuItems = mainMenu;
        short[] helpMenu;
        // The help items are all controlMapB ids, so choosing one goes to enqueueResult and menu 4
        // in handleInput3.
        GameScreen.buildMenu(helpMenu = new short[15], 42, fontSize);
        GameScreen.addMenuItem(helpMenu, 72);
        GameScreen.addMenuItem(helpMenu, 85);
        GameScreen.addMenuItem(helpMenu, 89);
        GameScreen.addMenuItem(helpMenu, 87);
        helpMenuItems = helpMenu;
        currentMenu2 = -1;
    }

    /**
     * Makes menuId current. It sets the list to show, the mode to return to on back and the
     * viewport size. Ids with no case, such as -1, close the menu with a 4 by 16 viewport and no
     * return mode.
     */
    public static void selectMenu(int menuId) {
        short[] menu = null;
        int newMode = -1;
        int viewW = 4;
        int viewH = 16;
        // The scroll window starts at the top for every menu change.
        animStep = 0;
        switch (menuId) {
            case 0:
                menu = mainMenuItems;
                break;
            case 1:
                menu = optionMenuItems;
                break;
            case 2:
                viewH = 256;
                viewW = 512;
                newMode = 0;
                queueCommand(68, 67);
                break;
            case 3:
                menu = helpMenuItems;
                break;
            case 4:
                viewH = 0;
                newMode = 3;
                break;
            case 5:
                viewH = 0;
                newMode = -1;
                break;
            case 6:
                viewW = 32768;
                viewH = 16384;
                buffSprites[2] = (short) GameScreen.getProgress();
                break;
        }
        // The selection resets only when a menu opens from the closed state, so moving between
        // menus keeps each list's last selection.
        if (currentMenu2 == -1 && menu != null)
            menu[2] = 0;
        activeMenu = menu;
        // handleInput3 opens this on back: menu 4 returns to 3, and most other ids close the menu.
        pendingMode = newMode;
        GameScreen.setViewport(viewW, viewH);
        currentMenu2 = menuId;
    }

    /**
     * Paints whichever menu is current; list menus always use flag 1, the bordered centred panel.
     */
    public static void redrawMenu2() {
        switch (currentMenu2) {
            case -1:
                break;
            case 0:
                drawMenuItems(mainMenuItems, 1, null);
                break;
            case 1:
                drawMenuItems(optionMenuItems, 1, null);
                break;
            case 2:
                drawDialog(1);
                break;
            case 3:
                drawMenuItems(helpMenuItems, 1, null);
                break;
            case 4:
            case 5:
                drawDialog(2);
                break;
        }
    }

    /**
     * Handles one frame of menu input. Dialog modes scroll; a list menu acts on the selected item
     * when confirmed or else lets GameScreen move the selection. Back then opens pendingMode,
     * which a confirm may have changed in the same frame.
     */
    public static void handleInput3() {
        if (currentMenu2 == 4 || currentMenu2 == 5)
            scrollByInput();
        else if (currentMenu2 == 2 && GameScreen.hasResetKey()) {
            // The reset key in mode 2 restores the game view and closes the menu entirely.
            GameScreen.restoreClippedView();
            GameScreen.refreshSurface();
            GameScreen.invalidateAll();
            GameScreen.clearOverlay();
            GameScreen.refreshAll();
            updateMoreGames(41);
            selectMenu(-1);
        }
        // The reset key also counts as confirm whenever a list is open.
        if (activeMenu != null)
            if (isPressed(1) || GameScreen.hasResetKey()) {
                // The chosen action is the item id at the selected index, stored from element 5
                // on.
                int slot = 5 + activeMenu[2];
                short action = activeMenu[slot];
                int idx = 0;
                // A match in controlMapB queues that control entry and moves to menu 4, whose back
                // leads to the help menu.
                for (; idx < controlMapB.length; idx++)
                    if (action == controlMapB[idx]) {
                        enqueueResult(controlMapA[idx], controlMapB[idx]);
                        selectMenu(4);
                        break;
                    }
                if (idx == controlMapB.length)
                    switch (action) {
                        case 3:
                            selectMenu(6);
                            break;
                        case 61:
                            // Item 61 toggles playback: starting sets the flag and the track, then
                            // either sets mode 1 when frameDelay is 1 or plays track 0; stopping
                            // sets mode -1 and clears the flag.
                            if (!SoundPlayer.playing) {
                                SoundPlayer.playing = true;
                                SoundPlayer.startTrack();
                                if (frameDelay == 1) {
                                    GameScreen.setMode(1);
                                    break;
                                }
                                SoundPlayer.playTrack(0, 1);
                                break;
                            }
                            GameScreen.setMode(-1);
                            SoundPlayer.playing = false;
                            break;
                        case 62:
                        {
                            // Items 62 to 65 each flip one display setting and invalidate the
                            // screen so the change is drawn.
                            canvasReady = !canvasReady;
                            playForwarded(260);
                            GameScreen.invalidateAll();
                            break;
                        }
                        case 63:
                        {
                            GameScreen.showTimer = !GameScreen.showTimer;
                            GameScreen.invalidateAll();
                            break;
                        }
                        case 64:
                        {
                            GameScreen.showGrid = !GameScreen.showGrid;
                            GameScreen.invalidateAll();
                            break;
                        }
                        case 65:
                        {
                            GameScreen.showLabels = !GameScreen.showLabels;
                            GameScreen.invalidateAll();
                            break;
                        }
                        case 67:
                            selectMenu(2);
                            break;
                    }
                resetKeys();
                waitFrame();
            } else
                GameScreen.applyMenuState(activeMenu);
        // Key 4 or a back request opens the stored return menu, which for most menus closes the
        // menu.
        if (isPressed(4) || GameScreen.isBackRequested())
            selectMenu(pendingMode);
    }
}
