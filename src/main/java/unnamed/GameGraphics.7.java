/*
 * Drives a set of static menu and scene screens: applyState switches the active screen kind and
 * sets Engine flags, a two-level picker (a column of rows from iconIds2, each with a horizontal
 * strip of items) is kept by moveSelection, selectPage and loadLevel and drawn by drawLevelSelect,
 * and startScene, changeState, updateScore and tick run a scene sequence under Game state 16. All
 * state lives in static fields shared by these methods, so call order matters: moveSelection must
 * set cursorIndex, firstItem and lastItem before selectPage reads them, and startScene must set
 * phase2 before changeState reads it. Scroll positions are stored in 16.16 fixed point and are
 * shifted right by 16 when drawn.
 */
package unnamed;

public final class GameGraphics {
    private static byte[] buffer;
    private static short[][] frameCommandsAlt;
    private static short cursorX = 0;
    private static int frameCounter = 0;
    private static int idleCounter = 0;
    private static short bitMask = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static short[][] cellTiles;
    private static short[][] cellFlags;
    public static Callback activeScreen;
    private static boolean paused;
    private static int idleTicks2;
    public static int selectedIndex;
    public static boolean musicEnabled;
    private static Drawable descriptionImage = new Drawable();
    private static short[] labelOffsets;
    private static int animX;
    private static int animY;
    private static Animation confirmDialog;
    private static int animFrame;
    private static int animDelay;
    private static Drawable[] buttons;
    private static int phase;
    private static int elapsedMillis;
    private static short[] bannerTiles;
    public static int pendingCount = 0;
    private static final int[] boundsTable = {205525, 205375, 205260, 205163, 205077};
    /**
     * Shared resource objects: index 0 is handed to TextRenderer.loadGroup and to the more-games
     * task as argument 2, and index 1 fills its other arguments.
     */
    private static Object[] cacheObjects;
    private static byte[] glyphAdvance;
    private static byte[] bitmapMetrics;
    private static Drawable activeButton;
    private static short[] bufferShort;
    public static int levelCount;
    public static int itemHeight;
    public static Animation leftArrow;
    public static Animation rightArrow;
    public static int currentMenu2;
    private static short fontSize;
    /**
     * Screen kind last set by applyState; its old value is read there before being overwritten so
     * some kinds can act on where they came from.
     */
    private static int activeKind = 0;
    private static int animPhase2 = 0;
    private static short[] aiState;
    /**
     * Scratch rectangle of four ints filled by getMarker, getAnchor and getOffset and reused by
     * many methods, so each caller must read its values before the next fill.
     */
    private static int[] bounds = new int[4];
    private static short[] buffSprites;
    private static Drawable[] pageButtons;
    private static Animation centerTrack;
    private static int frameSprite;
    /**
     * Row entries of the picker, indexed by cursorIndex; moveSelection, selectPage and
     * drawLevelSelect switch on these values, and rows 630, 633 and 627 can be shown as locked.
     */
    private static short[] iconIds2 = {622, 623, 624, 625, 626, 627, 628, 629, 630, 631, 632, 633, 634};
    /**
     * Clip coordinates filled by Engine.sprites.getClip and passed to Engine.setClip in
     * redrawPanel, together with clipY.
     */
    private static int[] clipX = new int[32];
    private static int[] clipY = new int[32];
    private static Animation leftTrack;
    private static Animation chatDialog;
    /**
     * Index into iconIds2 of the highlighted row.
     */
    private static int cursorIndex;
    /**
     * Current vertical scroll of the row list in 16.16 fixed point; drawLevelSelect starts rows at
     * listTop plus its integer part. It is set to the target in nameSlot only when moveSelection
     * snaps.
     */
    private static int cameraX2;
    private static int nameSlot;
    private static int textOffset;
    private static int textLength;
    /**
     * Current horizontal scroll of the item strip in 16.16 fixed point, set to the target in
     * scrollTargetX only when selectPage is called with snap true.
     */
    private static int cameraY;
    private static int scrollTargetX;
    /**
     * Sprite of the item strip panel; drawLevelSelect draws the strip only when this is not 87.
     */
    private static int pageSpriteId;
    /**
     * Sprite used for the selected item of a sprite strip; lineCount holds the sprite for the
     * other items and lineWidth the selected item index.
     */
    private static int lineHeight;
    private static int lineCount;
    private static int lineWidth;
    /**
     * Inclusive range of item indices shown in the strip, together with lastItem; rows 630 and 633
     * start at 1.
     */
    private static int firstItem;
    private static int lastItem;
    /**
     * When false, row 630 is drawn locked and skipped by moveSelection; hasSkillTwo does the same
     * for row 633 and hasCurse for row 627.
     */
    private static boolean hasSkillOne;
    private static boolean hasSkillTwo;
    private static boolean hasCurse;
    /**
     * Colour lists handed to drawBar, one band per entry, for the list panel, the full background
     * and its lower part respectively.
     */
    private static int[] buttonIds = {11, 12, 13, 14, 15, 14, 13, 12, 11};
    private static int[] centerSprites = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    private static int[] menuIds = {31, 32, 33, 34, 35, 36, 37, 38, 39};
    private static int clickX;
    private static int blinkTick;
    private static int blinkIndex;
    public static Drawable cursorBuffer;
    private static MenuController currentTask = null;
    private static Object[] menuArgs = new Object[5];
    /**
     * Makes the more-games task get built and queried only on the first call of updateMoreGames.
     */
    private static boolean firstMoreGamesCheck = true;
    private static boolean inputActive = false;
    public static boolean gameWon;
    public static Callback currentCanvas;
    /**
     * Scene mode from startScene; mode 4 is stored as 3, so later code only sees 0 to 3.
     */
    public static int phase2;
    public static boolean needsRedraw;
    public static int sceneStep;
    private static int idleTicks;
    private static boolean cutsceneActive;
    private static int cursorRow;
    private static boolean exitRequested;
    public static boolean gameOver;
    public static int damageTotal;
    private static boolean hasSave;
    private static int lastX;
    private static int lastY;
    private static int lastKeyTime;
    private static int lastAction;
    public static ClipRegion clipRegion;

    /**
     * Enters screen kind newState and sets Engine flags for it; kinds 5, 17, 18 and 19 also queue
     * a command pair, and kinds 8, 11 and 12 rebuild the menu through initMenu. Kinds not listed,
     * such as 9, change only activeKind.
     */
    private static void applyState(int newState) {
        // Builds a trace message; the result is not used.
        new StringBuffer().append("SceneMenu.stateTransition: ").append(newState).toString();
        // Kept so kinds 10 and 13 can skip their reset when returning from a sub-screen.
        int previousState = activeKind;
        activeKind = newState;
        switch(newState) {
            case 1:
                Engine.setFlags(0, 0);
                break;
            case 2:
                break;
            case 3:
                setState(-1, 0);
                break;
            case 4:
                Engine.setFlags(0, 16384);
                break;
            case 5:
                Engine.setFlags(512, 256);
                queueCommand(60, 61);
                break;
            case 6:
                Engine.setStage(1);
                Engine.setLayer(2);
                Engine.setFlags(0, 0);
                phase = 13;
                elapsedMillis = 0;
                TextRenderer.loadGroup(cacheObjects[0]);
                bannerTiles = layoutLines(TextRenderer.createText(15, (Drawable)null), null, 160);
                break;
            case 7:
                phase = 18;
                bannerTiles = null;
                Engine.clearMask(2, 0);
                Engine.setFlags(0, 16);
                break;
            case 8:
                initMenu(Engine.town.assignSlots(), 38, -1);
                Engine.setFlags(4, 0);
                break;
            case 10:
                leftTrack.setFrame(313, 20);
                chatDialog.setFrame(311, 20);
                // Coming from anywhere but 11 or 17 resets the picker to row 0 with a snapped
                // scroll; coming back from 11 only restores the non-alternate cursor frames, and
                // coming from 17 keeps everything.
                if(previousState != 11 && previousState != 17) {
                    moveSelection(0, 0);
                } else if(previousState == 11) {
                    setPageFrames(false);
                }

                Engine.setFlags(4, 2);
                break;
            case 11:
                initMenu(Engine.town.openCharacterMenu(), 15, 0);
                setPageFrames(true);
                layoutMenuText(635, 1, levelCount);
                // The second flag is 2 only when refreshOptions gives a real entry rather than -1.
                Engine.setFlags(4, Engine.town.refreshOptions() != -1?2:0);
                break;
            case 12:
                initMenu(17, 15, 0);
                setPageFrames(true);
                layoutMenuText(643, 1, levelCount);
                // Gives 2 when drawSelection returns 5 and 0 otherwise.
                Engine.setFlags(4, (5 == Engine.town.drawSelection()?1:0) != 0?2:0);
                break;
            case 13:
                // Returning from kind 18 keeps the caret and blink timer; any other entry puts the
                // caret on the last character (count 6 gives caret 5) and restarts the blink.
                if(previousState != 18) {
                    clickX = cursorBuffer.getCount() - 1;
                    blinkTick = 0;
                    blinkIndex = 0;
                }

                Engine.setFlags(4, Engine.getCursorSlot() != 0?2:0);
                break;
            case 17:
                queueCommand(38, 37);
                Engine.setFlags(512, 256);
                break;
            case 18:
                queueCommand(39, 33);
                Engine.setFlags(512, 256);
                break;
            case 19:
                queueCommand(50, 23);
                Engine.setFlags(512, 256);
                break;
            default:
                break;
        }

    }

    /**
     * Sets the aiState bits for the more-games screen on every call; bit 34 follows current input
     * and bit 44 follows the availability found on the first call.
     */
    private static void updateMoreGames(int tick) {
        Engine.applyFlag(aiState, 31, fontSize);
        Engine.setBit(aiState, 33);
        if(Engine.hasInput()) {
            Engine.setBit(aiState, 34);
        }

        // The more-games task is created once and asked whether it is available.
        if(firstMoreGamesCheck) {
            firstMoreGamesCheck = false;
            currentTask = new MoreGamesTask();

            // All five task arguments get resource 1, then slot 2 is replaced with resource 0.
            for(int i = 0; i < 5; ++i) {
                menuArgs[i] = cacheObjects[1];
            }

            menuArgs[2] = cacheObjects[0];
            currentTask.setArgs(menuArgs);
            currentTask.setConfig(readChunk("moregames"));
            // Read once, so a later change in the task's state does not reach bit 44.
            inputActive = currentTask.isDone();
        }

        if(inputActive) {
            Engine.setBit(aiState, 44);
        }

        Engine.setBit(aiState, 40);
        Engine.setBit(aiState, 41);
        Engine.setBit(aiState, 42);
        Engine.setBit(aiState, 43);
        Engine.setBit(aiState, 23);
    }

    /**
     * Draws the menu items from buffSprites with the page buttons, then refreshes the screen.
     */
    private static void redrawMenu() {
        drawMenuItems(buffSprites, 1, pageButtons);
        Engine.refresh();
    }

    /**
     * Handles one input step for the menu in buffSprites, whose element 2 holds the current id.
     */
    private static void handleInput() {
        // Taken before readInputs so a change of id can be noticed afterwards.
        short previousId = buffSprites[2];
        // Confirm or an Engine transition ends the menu with the id from before this step; menu 6
        // goes straight to selection 0, the others set animPhase2 to 5.
        if(isPressed(1) || Engine.isTransitioning()) {
            resetScreen(previousId);
            Engine.flush();
            if(currentMenu2 != 6) {
                animPhase2 = 5;
            } else {
                selectMenu(0);
            }
        } else if(Engine.isDialogOpen()) {
            if(currentMenu2 == 6) {
                TextRenderer.setCursor(Engine.getCurrentId());
                selectMenu(0);
            }
        } else {
            Engine.readInputs(buffSprites);
            short currentId;
            // The text cursor is moved only when the id actually changed.
            if((currentId = buffSprites[2]) != previousId) {
                TextRenderer.setCursor(currentId);
            }
        }

    }

    /**
     * Resets the cursor frames and reapplies the sprite clip under one of two mask bits picked by
     * stat(0, 0).
     */
    private static void redrawPanel(boolean refresh) {
        setPageFrames(false);
        Engine.sprites.getClip(0, clipX, clipY);
        int clipMask = 1024;
        if(Engine.town.getStat(0, 0) == 0) {
            clipMask = 2048;
        }

        // Clears both mask bits (1024 | 2048 = 3072) so that only the one chosen above stays set.
        Engine.clearMask(3072, -1);
        Engine.setClip(clipMask, clipX, clipY, 0);
    }

    /**
     * Moves centerTrack to x, y and draws frameSprite, with the variant from stat(0, 2), at the
     * track's offset; when stat(0, 8) is nonzero an overlay frame is drawn on top.
     */
    private static void drawCursor(int x, int y, boolean anchored) {
        int frame = centerTrack.frame;
        // Anchored mode shifts the point back by marker 1 of the current frame so that the marker,
        // not the origin, lands on x, y.
        if(anchored) {
            getMarker(bounds, frame, 0, 1);
            x -= bounds[0];
            y -= bounds[1];
        }

        centerTrack.move(x, y);
        // Overwrites the marker values in bounds; from here bounds holds the track offset.
        centerTrack.getOffset(bounds, 0);
        int variant = Engine.town.getStat(0, 2);
        drawFrame(frameSprite, variant, x + bounds[0], y + bounds[1]);
        if(Engine.town.getStat(0, 8) != 0) {
            // Overlay 336 goes with frame 335 and 339 with every other frame.
            drawFrame(frame == 335?336:339, 0, x, y);
        }

    }

    /**
     * Picks the cursor track frame and the matching sprite for drawCursor from stat(0, 0): 338 and
     * 342 when it is 0, otherwise 335 and 337.
     */
    private static void setPageFrames(boolean alternate) {
        int frame;
        int sprite;
        if(Engine.town.getStat(0, 0) == 0) {
            if(alternate) {
                frame = 338;
                sprite = 342;
            } else {
                frame = 338;
                sprite = 342;
            }
        } else {
            frame = 335;
            sprite = 337;
        }

        centerTrack.setFrame(frame, 4);
        frameSprite = sprite;
    }

    /**
     * Frames are reset only when the track is idle so a running animation keeps its frames.
     */
    private static void playCursorAnimation(int frame, boolean alternate) {
        if(!centerTrack.isPlaying()) {
            setPageFrames(alternate);
        }

        centerTrack.play(frame);
    }

    /**
     * Applies preset index to the ten stat slots and the two lock flags, then redraws the panel.
     */
    private static void loadLevel(int index) {
        int count = Engine.town.cancelPlacement();
        // Wrap the preset index around both ends.
        if(index < 0) {
            index = count - 1;
        } else if(index >= count) {
            index = 0;
        }

        lineWidth = index;
        byte[] slotData = Engine.town.getSlotData(index);

        // The preset needs at least 12 bytes: bytes 0 to 9 go to slots 0 to 9, and bytes 10 and 11
        // equal to 0 unlock rows 630 and 633.
        for(int slot = 0; slot < 10; ++slot) {
            Engine.town.setSlotValue(slot, slotData[slot]);
        }

        hasSkillOne = slotData[10] == 0;
        hasSkillTwo = slotData[11] == 0;
        redrawPanel(false);
    }

    /**
     * Selects row index, sets the list scroll target, and sets up the item strip for that row
     * before selectPage picks the current item.
     */
    private static void moveSelection(int index, int step) {
        // Step over entries that are locked.
        if(!hasSkillOne && iconIds2[index] == 630) {
            index += step;
        }

        if(!hasSkillTwo && iconIds2[index] == 633) {
            index += step;
        }

        if(!hasCurse && iconIds2[index] == 627) {
            index += step;
        }

        // Rows fill 205 pixels less a header band top and bottom.
        int listHeight = 205 - (getFrameHeight(329, 0) << 1);
        int rowCount = getFrameLength(319);
        int rowHeight = getFrameHeight(320, 0);
        int offset;
        // Target that centres the row: with list 165, row 12 and index 3 the value is 82 + 2 - 36
        // - 6 = 42, which is then passed to clamp with limits listHeight - 2 - 12 * rowCount and
        // 2, and stored shifted to 16.16.
        nameSlot = (offset = clamp((listHeight >> 1) + 2 - rowHeight * index - (rowHeight >> 1), listHeight - 2 - rowHeight * rowCount, 2)) << 16;
        // Step 0 means a jump, so the current scroll snaps to the target instead of moving toward
        // it.
        if(step == 0) {
            cameraX2 = offset << 16;
        }

        cursorIndex = index;
        int selectedSprite = 87;
        int normalSprite = 87;
        int slot = -1;
        int bank = -1;
        int first = 0;
        // slot names the stat slot the strip writes, bank the sprite bank of colour swatches, and
        // first the lowest item; rows 629 and 632 are two-item toggles whose current item follows
        // the lock flag.
        switch(iconIds2[index]) {
            case 623:
                normalSprite = 323;
                selectedSprite = 322;
                slot = 0;
                break;
            case 624:
                bank = 0;
                slot = 1;
                break;
            case 625:
                if(Engine.town.getStat(0, 0) == 1) {
                    selectedSprite = 324;
                    normalSprite = 325;
                } else {
                    selectedSprite = 326;
                    normalSprite = 327;
                }
                slot = 2;
                break;
            case 626:
                bank = 1;
                slot = 3;
                break;
            case 627:
                bank = 2;
                slot = 4;
                break;
            case 628:
                bank = 3;
                slot = 5;
                break;
            case 629:
                selectedSprite = 332;
                normalSprite = 333;
                lineWidth = !hasSkillOne?1:0;
                break;
            case 630:
                bank = 4;
                slot = 6;
                first = 1;
                break;
            case 631:
                bank = 5;
                slot = 7;
                break;
            case 632:
                selectedSprite = 330;
                normalSprite = 331;
                lineWidth = !hasSkillTwo?1:0;
                break;
            case 633:
                bank = 6;
                slot = 8;
                first = 1;
                break;
            case 634:
                bank = 7;
                slot = 9;
                break;
            default:
                break;
        }

        textOffset = slot;
        textLength = bank;
        pageSpriteId = 321;
        lineHeight = selectedSprite;
        lineCount = normalSprite;
        firstItem = first;
        // Swatch strips end at the bank size, sprite strips at the frame count of the selected
        // sprite.
        if(bank != -1) {
            lastItem = Engine.sprites.getBank(bank).length - 1;
        } else {
            lastItem = getFrameLength(selectedSprite) - 1;
        }

        // Rows bound to a stat slot start on the stored value; others start on lineWidth.
        if(slot != -1) {
            selectPage(Engine.town.getStat(0, slot), true);
        } else {
            selectPage(lineWidth, true);
        }
    }

    /**
     * Tests slot against mask 0xc000d, moved to the upper half when stat(0, 0) is 0: slots 0, 2
     * and 3 pass in the lower half, and only 2 and 3 (bits 18 and 19) pass in the upper half.
     */
    private static boolean isSlotUnlocked(int slot) {
        int bit = 1 << slot;
        if(Engine.town.getStat(0, 0) == 0) {
            bit <<= 16;
        }

        return (bit & 0xc000d) != 0;
    }

    /**
     * Makes index the selected item of the current row, writes it to the row's stat slot, updates
     * the lock flags that depend on it, and sets the strip scroll target.
     */
    private static void selectPage(int index, boolean snap) {
        lineWidth = index;
        if(textOffset != -1) {
            Engine.town.setSlotValue(textOffset, index);
        }

        short entry;
        // Toggle rows: item 0 unlocks the dependent row and puts stat 5 or 7 plus one into slot 6
        // or 8, any other item locks it and writes 0.
        if((entry = iconIds2[cursorIndex]) == 629) {
            int value;
            if(index == 0) {
                hasSkillOne = true;
                value = Engine.town.getStat(0, 5) + 1;
            } else {
                hasSkillOne = false;
                value = 0;
            }

            Engine.town.setSlotValue(6, value);
        } else if(entry == 632) {
            int value;
            if(index == 0) {
                hasSkillTwo = true;
                value = Engine.town.getStat(0, 7) + 1;
            } else {
                hasSkillTwo = false;
                value = 0;
            }

            Engine.town.setSlotValue(8, value);
        } else if(entry == 623 || entry == 625) {
            // A change on row 623 or 625 rechecks whether row 627 is available for the value in
            // stat slot 2.
            hasCurse = isSlotUnlocked(Engine.town.getStat(0, 2));
        }

        getAnchor(bounds, 321, 0, 0);
        int areaWidth = bounds[2];
        int itemCount = lastItem - firstItem + 1;
        int itemWidth = getFrameHeight(315, 0);
        // Items narrower than the panel use only part of it; the spare width goes into the target
        // so a short strip is not pinned to the left.
        int usedWidth = Math.min(itemCount * itemWidth, areaWidth);
        int spareWidth = areaWidth - usedWidth;
        int offset;
        scrollTargetX = (offset = clamp((usedWidth >> 1) - itemWidth * index - (itemWidth >> 1) + spareWidth, usedWidth - itemWidth * itemCount + (spareWidth >> 1), 0)) << 16;
        if(snap) {
            cameraY = offset << 16;
        }
    }

    /**
     * Fills the rectangle with one horizontal band per colour, top to bottom.
     */
    private static void drawBar(boolean horizontal, int[] colors, int x, int y, int width, int height) {
        int count = colors.length;
        // Band height in 16.16 fixed point.
        int bandHeight = (height << 16) / count;
        int drawn = 0;

        for(int i = 0; i < count; ++i) {
            setColor(colors[i]);
            // Rounds each band edge with +0.5; for height 205 and 15 colours the step is 895658,
            // giving bands of 13 or 14 pixels and a last edge at exactly 205, so no gap is left.
            int next = (i + 1) * bandHeight + 32768 >> 16;
            drawRegion(x, y + drawn, width, next - drawn);
            drawn = next;
        }

    }

    /**
     * Draws the full-screen gradient and then a second gradient over its lower part, whose height
     * comes from multiplyFixed.
     */
    private static void drawBackground(int x, int y) {
        int lowerHeight = multiplyFixed(17902, 205);
        int split = 205 - lowerHeight;
        drawBar(false, centerSprites, 0, 0, 176, 205);
        drawBar(false, menuIds, 0, split, 176, lowerHeight);
    }

    /**
     * Draws the picker: a column of rows on the left, scrolled by cameraX2, and on the right the
     * cursor figure, the footer text for the row and, when present, the item strip scrolled by
     * cameraY.
     */
    private static void drawLevelSelect() {
        drawBackground(0, 0);
        int headerHeight = getFrameHeight(329, 0);
        int panelWidth;
        int panelRight = (panelWidth = 0 + getFrameWidth(329, 0)) + 4;
        int listTop = headerHeight;
        panelWidth -= 4;
        int listHeight = 205 - (headerHeight << 1);
        int centerX = panelRight + 178 >> 1;
        int lowerHeight = multiplyFixed(17902, 205);
        int cursorY = 205 - (lowerHeight >> 1);
        // The clip is saved here and passed back to drawOutline after the list and again after the
        // strip.
        int savedClipX = clipRegion.getClipX();
        int savedClipY = clipRegion.getClipY();
        int savedClipWidth = clipRegion.getClipWidth();
        int savedClipHeight = clipRegion.getClipHeight();
        setColor(60);
        drawRegion(2, 0, 1, 205);
        drawRegion(panelRight + 2 - 1, 0, 1, 205);
        setColor(77);
        drawRegion(3, 0, 1, 205);
        drawRegion(panelRight + 2 - 2, 0, 1, 205);
        setColor(76);
        drawRegion(4, headerHeight, 2, listHeight);
        drawRegion(panelRight + 2 - 2 - 2, headerHeight, 2, listHeight);
        drawBar(false, buttonIds, 6, listTop, panelWidth, listHeight);
        drawFrame(329, 0, 4, 0);
        drawFrame(328, 0, 4, 205);
        int rowX = 6 + (panelWidth >> 1);
        int rowCount = getFrameLength(319);
        int rowHeight = getFrameHeight(320, 0);
        int arrowWidth = getFrameWidth(313, 0);
        int arrowTop = headerHeight - getFrameHeight(313, 0) >> 1;
        int arrowBottom = 205 - arrowTop;
        int arrowX = 2 + (panelRight - arrowWidth >> 1) + (arrowWidth >> 1);
        // The up arrow appears only when a row exists above, the down arrow only when one exists
        // below.
        if(cursorIndex > 0) {
            leftTrack.move(arrowX, arrowTop);
        }

        if(cursorIndex < rowCount - 1) {
            chatDialog.move(arrowX, arrowBottom);
        }

        drawOutline(6, listTop, panelWidth, listHeight);
        int rowY = listTop + (cameraX2 >> 16);

        for(int row = 0; row < rowCount; ++row) {
            // Locked rows replace the row sprite with a single locked frame so their own frame is
            // not shown.
            int sprite = row == cursorIndex ? 320 : 319;
            int frame = row;
            if(iconIds2[row] == 630 && !hasSkillOne) {
                sprite = 318;
                frame = 0;
            }

            if(iconIds2[row] == 633 && !hasSkillTwo) {
                sprite = 317;
                frame = 0;
            }

            if(iconIds2[row] == 627 && !hasCurse) {
                sprite = 316;
                frame = 0;
            }

            drawFrame(sprite, frame, rowX, rowY);
            rowY += rowHeight;
        }

        drawOutline(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        int bobOffset = multiplyFixed(12179, lowerHeight);
        drawFrame(334, 0, centerX, cursorY + bobOffset);
        drawCursor(centerX, cursorY + bobOffset, false);
        short entry = iconIds2[cursorIndex];
        drawFooter(panelRight + 2 + 4, 176 - panelRight - 2 - 8, 618, entry);
        int pageSprite;
        if((pageSprite = pageSpriteId) != 87) {
            int pageY = 44 + multiplyFixed(205 - lowerHeight - 44, 12179);
            drawFrame(pageSprite, 0, centerX, pageY);
            getAnchor(bounds, pageSprite, 0, 0);
            // Rows with a bank draw colour swatches, the others draw sprite frames.
            boolean swatches = textLength != -1;
            int areaX = centerX + bounds[0];
            int areaY = pageY + bounds[1];
            int areaWidth = bounds[2];
            int areaHeight = bounds[3];
            int itemY = areaY + (areaHeight >> 1);
            int itemWidth = getFrameWidth(315, 0);
            drawOutline(areaX, areaY, areaWidth, areaHeight);
            // Sprite items are placed by their centre, so they start half an item further right
            // than swatches.
            int itemX = areaX + (cameraY >> 16) + (swatches ? 0 : itemWidth >> 1);

            for(int item = firstItem; item <= lastItem; ++item) {
                if(swatches) {
                    byte[] bank = Engine.sprites.getBank(textLength);
                    int[] entryColors = Engine.sprites.getEntry(bank[item]);
                    boolean selected = item == lineWidth;
                    getAnchor(bounds, 314, 0, 0);
                    int boxX = itemX + bounds[0];
                    int boxY = itemY + bounds[1];
                    int size = bounds[2];
                    // The selected swatch gets two frames, size + 6 and size + 4 pixels, centred
                    // on it.
                    if(selected) {
                        int frameSize = size + 6;
                        setColor(76);
                        drawRegion(boxX - 3, boxY - 3, frameSize, frameSize);
                        frameSize -= 2;
                        setColor(77);
                        drawRegion(boxX - 2, boxY - 2, frameSize, frameSize);
                    }

                    // Swatch: outline, base colour, fill and highlight band.
                    boolean even = size % 2 == 0;
                    // For size 11: inner 9, fill 7 plus 1 because the size is odd, and highlight
                    // 2; the highlight is raised to 1 when it rounds to 0 and inner is above 2.
                    int inner = size - 2;
                    int fillHeight = inner * 80 / 100;
                    int shineHeight;
                    if((shineHeight = inner * 30 / 100) == 0 && inner > 2) {
                        shineHeight = 1;
                    }

                    if(!even) {
                        ++fillHeight;
                    }

                    clipRegion.setColor(60);
                    drawRegion(boxX - 1, boxY - 1, size + 2, size + 2);
                    clipRegion.setColor(entryColors[1]);
                    drawRegion(boxX, boxY, size, size);
                    clipRegion.setColor(entryColors[2]);
                    drawRegion(boxX + 1, boxY + 1, inner, fillHeight);
                    if(shineHeight > 0) {
                        clipRegion.setColor(entryColors[3]);
                        drawRegion(boxX + 1, boxY + 1, inner, shineHeight);
                    }
                } else {
                    drawFrame(item == lineWidth?lineHeight:lineCount, item, itemX, itemY);
                }

                itemX += itemWidth;
            }

            drawOutline(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            // Row 622 always shows both arrows; other rows show an arrow only when an item exists
            // that way.
            if(lineWidth > firstItem || entry == 622) {
                getMarker(bounds, pageSprite, 0, 0);
                leftArrow.move(centerX + bounds[0], pageY + bounds[1]);
            }

            if(lineWidth < lastItem || entry == 622) {
                getMarker(bounds, pageSprite, 0, 1);
                rightArrow.move(centerX + bounds[0], pageY + bounds[1]);
            }
        }

        Engine.refresh();
    }

    /**
     * Draws the options screen: the edited name with a blinking caret, a box titled by the current
     * character, and five slot items in a panel.
     */
    private static void drawOptions() {
        drawBackground(0, 0);
        // Box holds six item lines plus 31 pixels; it sits 4 pixels below the point where it would
        // touch the bottom edge.
        int boxHeight = itemHeight * 6 + 6 + 21 + 4;
        int boxY = 205 - boxHeight + 4;
        drawFooter(18, 140, 645, -1);
        Drawable name;
        int textX = 18 + (140 - textWidth(name = cursorBuffer, 1) >> 1);
        int baseline = bitmapMetrics[1] - 2;
        drawTextAligned(name, 1, textX, 28, 20);
        // Blinking caret while editing.
        int caret = -1;
        // The caret is shown in every second 750-unit period of blinkTick: hidden from 0 to 749,
        // shown from 750 to 1499.
        if(blinkTick / 750 % 2 == 1) {
            caret = clickX;
        }

        if(caret != -1) {
            int caretWidth = 5;
            int caretX = textX;
            if(name != null) {
                caretX = textX + TextRenderer.measureRange(name, 0, caret);
                // At the cursor slot the caret keeps width 5; elsewhere it takes the width of the
                // character it sits under.
                if(caret != Engine.getCursorSlot()) {
                    caretWidth = TextRenderer.measureRange(name, caret, 1);
                }
            }

            int caretY = baseline + 28;
            setColor(0);
            drawRegion(caretX, caretY, caretWidth, 1);
        }

        drawButton(18, boxY, 140, boxHeight, Engine.town.findCharacterById(Engine.town.refreshOptions()), 1);
        int panelY = boxY + 21;
        drawPanel(21, panelY, 134, itemHeight * 5 + 6);
        int lineY = panelY + 3 + 1;

        for(int i = 0; i < 5; ++i) {
            int itemId = Engine.town.getSlotItem(0, i);
            drawTextById(Engine.town.getItemIcon(itemId), 1, 88, lineY, 17);
            lineY += itemHeight;
        }

        Engine.refresh();
    }

    /**
     * True while Game is in state 16, the state startScene enters.
     */
    public static boolean isSceneActive() {
        return Game.state == 16;
    }

    /**
     * Starts a scene in the given mode: modes 0 to 2 score a track at once, mode 3 prepares a
     * scene, and mode 4 runs as mode 3 with both prepare options set.
     */
    public static void startScene(int mode, Callback canvas) {
        Game.closePopups();
        Engine.town.resetSession();
        currentCanvas = canvas;
        phase2 = mode;
        cursorRow = 4000;
        cutsceneActive = false;
        // Modes 0 to 2 pick score tracks 1 to 3 and make step 1 run right after step 0.
        int scored = 0;
        switch(mode) {
            case 0:
                idleTicks = 1;
                scored = 1;
                break;
            case 1:
                idleTicks = 2;
                scored = 1;
                break;
            case 2:
                idleTicks = 3;
                scored = 1;
                break;
            case 3:
                prepareScene(false, false);
                break;
            case 4:
                phase2 = 3;
                prepareScene(true, true);
                break;
            default:
                break;
        }

        exitRequested = false;
        Game.pendingDelaySeconds = 0;
        Game.enterState(16);
        // Only a mode 3 scene with a canvas starts at step 4; all others start at step 0.
        if(phase2 == 3 && currentCanvas != null) {
            changeState(4);
        } else {
            changeState(0);
        }

        if(scored != 0) {
            changeState(1);
        }
    }

    /**
     * Runs scene step step: step 1 finishes the scene, step 4 checks the time against damageTotal,
     * and step 5 does nothing.
     */
    private static void changeState(int step) {
        sceneStep = step;
        switch(step) {
            case 0:
                switch(phase2) {
                    case 3:
                        // Step 0 sets flags only for a mode 3 scene without a canvas.
                        if(currentCanvas == null) {
                            Engine.setFlags(0, 8);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                if(currentCanvas != null) {
                    setTarget(currentCanvas);
                }

                Game.enterState(5);
                if(currentCanvas != null) {
                    // Only scenes with a canvas score a track; idleTicks holds the track from
                    // startScene.
                    updateScore(idleTicks);
                }

                if(phase2 == 3) {
                    int sceneType;
                    if(currentCanvas != null) {
                        sceneType = currentCanvas.getSceneType();
                    } else {
                        // With no canvas the scene counts as type 8, which picks sound 6.
                        sceneType = 8;
                    }

                    Game.fastForward = true;
                    switch(sceneType) {
                        case 8:
                            Engine.setSound(6);
                            break;
                        case 9:
                            Engine.setSound(4);
                            break;
                        case 11:
                            Engine.setSound(7);
                            break;
                        case 12:
                            Engine.setSound(5);
                            break;
                        default:
                            break;
                    }

                    Game.queueCommand(0);
                } else if(phase2 == 1) {
                    Engine.town.unlockOption(29);
                    Engine.town.unlockOption(14);
                } else if(phase2 == 2) {
                    Engine.town.unlockOption(30);
                    Engine.town.unlockOption(15);
                } else if(phase2 == 0) {
                    Engine.town.unlockOption(27);
                    Engine.town.unlockOption(16);
                }

                Game.activeCharacter.refresh(false);
                return;
            case 4:
                Game.frameTimer = 0;
                // When markStartTime exceeds damageTotal the step sets flags 512 and 256 and
                // returns; otherwise it leaves the switch and sets flags 0 and 8.
                if(Engine.town.markStartTime() > damageTotal) {
                    Engine.setFlags(512, 256);
                    return;
                }
                break;
            case 5:
                return;
            default:
                return;
        }

        Engine.setFlags(0, 8);
    }

    /**
     * Advances score track and reports the change: a rise in its level gives message 660, reaching
     * level 5 gives 661 and unlocks an option, and no rise gives 659.
     */
    public static void updateScore(int track) {
        int before = Engine.town.flashIcon(track);
        Engine.town.advance(track);
        int after = Engine.town.flashIcon(track);
        int message = 659;
        if(before != after) {
            message = after == 5?661:660;
            if(after == 5) {
                switch(track) {
                    case 1:
                        Engine.town.unlockOption(31);
                        break;
                    case 2:
                        Engine.town.unlockOption(40);
                        break;
                    case 3:
                        Engine.town.unlockOption(37);
                        break;
                    case 4:
                        Engine.town.unlockOption(34);
                        // Reaching level 5 on track 4 marks the game as won.
                        gameWon = true;
                        break;
                    default:
                        break;
                }
            }

            // A level change on tracks 1 to 3 clears the sprites' loaded flag.
            if(track == 2 || track == 1 || track == 3) {
                Engine.sprites.loaded = false;
            }
        }

        // Reaching level 5 opens a window for tracks 1 to 3 and shows nothing for track 4;
        // otherwise the message is queued unless the track was already at 5.
        if(before != after && after == 5) {
            if(track != 4) {
                concatSlot(-11, 684, Engine.town.stepCamera(track));
                open(4, -11, track);
            }
        } else if(before != 5) {
            Game.queueAction(message, Engine.town.stepCamera(track));
        }

    }

    /**
     * Per-frame update: in mode 3 it sends the result and requests transition 2 at step 4, or at
     * step 5 after a game over without a save; it then handles the menu and always draws the
     * status bar.
     */
    public static void tick() {
        switch(phase2) {
            case 3:
                // Step 4 also sets needsRedraw, while the game-over path clears it; both skip the
                // result when a menu is open.
                if(sceneStep == 4) {
                    needsRedraw = true;
                    if(!Game.menuOpen) {
                        enqueueResult(lastX, lastY);
                    }

                    requestTransition(2);
                    break;
                }

                if(gameOver && !hasSave && sceneStep == 5) {
                    if(!Game.menuOpen) {
                        enqueueResult(lastKeyTime, lastAction);
                    }

                    needsRedraw = false;
                    requestTransition(2);
                }
                break;
            default:
                break;
        }

        if(Game.showingMenu) {
            requestTransition(2);
        }

        if(Game.menuOpen) {
            Game.drawMenu();
        }

        Game.drawStatusBar();
    }
}
