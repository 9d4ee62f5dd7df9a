/*
 * Moves a selection cursor, runs a staged panel, and draws several full-screen menus, with all
 * state held in static fields that update, tick, handleInput2 and draw share. The cursor lives in
 * 16.16 fixed-point world coordinates (cursorX2, cursorX3). update either glides it onto a
 * Callback chosen by the held direction, or moves it freely and clamps it to the world edges. open
 * records a panel kind and its label ids and enters stage 1 through setState. tick then moves
 * goldCount through stages 2, 3, 4 and 5 on camera and timer conditions, handleInput2 advances
 * stage 3 on a press, and draw renders the current stage. multiplyFixed and divideFixed supply the
 * 16.16 arithmetic used throughout.
 */
package unnamed;

public final class GameGraphics
{
    private static byte[] buffer;
    private static short[][] frameCommandsAlt;
    private static short cursorX = 0;
    private static int frameCounter = 0;
    private static short bitMask = 0;
    private static short[][] cellTiles;
    private static short[][] cellFlags;
    private static int[] buttonOrder = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    /**
     * The Callback the cursor is locked onto, or null while the cursor moves freely; it changes
     * only through setTarget and the free-move branch of update.
     */
    public static Callback activeScreen;
    /**
     * Cursor X in 16.16 fixed point; cursorX3 holds Y in the same units.
     */
    public static int cursorX2;
    public static int cursorX3;
    /**
     * Where the cursor glides to while pauseFlag is set, in the same 16.16 units as the cursor.
     */
    public static int targetX;
    public static int targetY;
    /**
     * True once the cursor has reached its target or was last moved freely; it drives idleTicks2
     * and the highlighted cursor frame.
     */
    private static boolean paused;
    private static int idleTicks2;
    public static Animation currentMenu;
    /**
     * Set to 200 when a directional pick locks on, and counted down only while a target is locked;
     * free movement in update runs only once it is at or below zero.
     */
    private static int cooldown;
    /**
     * Passed to Callback.accepts to filter which entities the directional pick and resetTarget may
     * lock onto.
     */
    public static int selectedIndex;
    /**
     * True while the cursor is gliding toward targetX/targetY; update clears it on arrival.
     */
    public static boolean pauseFlag;
    /**
     * In update flagTwo pushes +X, musicEnabled −X, downHeld +Y and dirty −Y, so opposite flags
     * held together cancel.
     */
    public static boolean musicEnabled;
    public static boolean flagTwo;
    public static boolean downHeld;
    public static boolean dirty;
    /**
     * Panel stage: 1 waits for the camera, 2 and 4 are timed on Scene.frameTimer, 3 waits for
     * input, 5 tears down; any other value makes tick, handleInput2 and draw do nothing.
     */
    public static int goldCount;
    /**
     * Panel kind 0 to 8 given to open; it selects the labels, the flag bit and the drawing layout.
     */
    private static int frameCount;
    /**
     * Label id drawn above the panel in stage 3, or −1 for none; bottomIconId plays the same role
     * below the panel.
     */
    private static int cacheLimit;
    private static int bottomIconId;
    /**
     * Key passed to Session.player.labelFor for the panel title, or −1 for no title.
     */
    public static int lastKey;
    private static int columnCount;
    /**
     * The lock saved when stage 1 begins, restored and cleared in stage 5.
     */
    public static Callback menuScreen;
    /**
     * Page index 0 to 3 of the kind-8 summary; handleInput2 steps it and draw picks the page text
     * by it.
     */
    private static int cameraX;
    private static Animation activeDialog;
    private static Drawable descriptionImage = new Drawable();
    private static Drawable backBuffer = new Drawable();
    private static short[] labelOffsets;
    /**
     * 1-based index of the first visible line of the kind-8 page text; animY is how many lines
     * fit.
     */
    private static int animX;
    private static int animY;
    /**
     * Whether the kind-8 page can scroll up or down; tick sets these and draw shows an indicator
     * for each.
     */
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static Animation confirmDialog;
    private static Animation currentOptions;
    /**
     * Heights of frames 52 and 51, which draw places at the top and bottom of the kind-8 text
     * area.
     */
    private static int animFrame;
    private static int animDelay;
    private static Drawable[] buttons;
    private static Drawable[] buyList;
    private static Drawable[] labelImages;
    /**
     * After open, indices 0 to 3 hold the x, y, width and height from getAnchor for frame 53, and
     * 4 and 5 hold the right and bottom edges.
     */
    private static int[] layout = new int[6];
    /**
     * Stage counter read by drawStats: values 14 to 17 reveal the box, header, rows and scroll in
     * turn, with elapsedMillis timing stage 16.
     */
    private static int phase;
    private static int elapsedMillis;
    private static short[] bannerTiles;
    private static int panelX = 0;
    private static int panelY = 0;
    private static int panelWidth = 0;
    private static int panelHeight = 0;
    private static int colorIndex = 0;
    private static int colorMax = 0;
    private static int colorStep = 0;
    private static int colorCount = 0;
    public static int mouseMode = 0;
    private static int borderSize = 0;
    private static String[] fontDataFiles = {"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff", "fnt4.rff", "fnt5.rff"};
    private static Object[] cacheObjects;
    private static TileSet[] fontImages;
    private static byte[] glyphAdvance;
    private static byte[] bitmapMetrics;
    private static short[] iconIds;
    /**
     * Per-slot text cache for drawOptions: lastIds holds the id last rendered into a slot, so a
     * label is rendered only when its id changes.
     */
    private static int[] lastIds = new int[2];
    private static Drawable[] labels = new Drawable[2];
    private static int[] anchorY = new int[2];
    private static int[] anchorWidth = new int[2];
    public static int listLength;
    /**
     * Only index 3 is read here, by drawMenu, to place the icon frame.
     */
    private static int[] heights = new int[6];
    private static short[] activeMenu;
    private static short[] aiState;
    private static int[] centerSprites = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    public static int focusIndex;
    private static int frameDelay;
    public static Painter clipRegion;

    /**
     * Called once per frame with the elapsed step. It picks a new target from the held direction,
     * glides or free-moves the cursor, and then sets the cursor animation frame.
     */
    public static void update(int step)
    {
        // While a sub-mode is active nothing moves, not even the cooldown or the cursor animation.
        if (Scene.hasSubMode())
        {
            return;
        }

        if (!Scene.menuOpen)
        {
            if (!pauseFlag)
            {
                // A unit direction in 16.16: flagTwo alone gives dx = 65536, and holding both
                // horizontal flags gives 0.
                int dx = (flagTwo ? 65536 : 0) + (musicEnabled ? -65536 : 0);
                int dy = (downHeld ? 65536 : 0) + (dirty ? -65536 : 0);
                if (dx != 0 || dy != 0)
                {
                    // A pick is tried on every frame a direction is held while no glide is in
                    // progress, so holding a key keeps hopping between entities.
                    int angle = angleOf(dy, dx);
                    int rangeX = Scene.panelWidth << 16;
                    int rangeY = Scene.panelHeight << 16;
                    Callback best = null;
                    // Candidate distances are measured in 1/256 units, so the start value
                    // (720·16)² = 132710400 rejects anything more than 11520/256 = 45 units away.
                    long bestDist = 720L * 16 * 720L * 16;
                    int savedX = cursorX2;
                    int savedY = cursorX3;
                    int baseAngle = wrapAngle(angle);
                    Callback[] entities;
                    int count = (entities = Scene.getEntities()).length;
                    int sel = selectedIndex;
                    for (int k = 0; k < count; k++)
                    {
                        Callback c;
                        (c = entities[k]).readPosition(Scene.offsetBuf);
                        int ex = Scene.offsetBuf[0];
                        int ey = Scene.offsetBuf[1];
                        // The current target is skipped, so a pick always moves to a different
                        // entity, and only entities accepting selectedIndex are considered.
                        if ((c == null || !c.equals(activeScreen)) && c.accepts(sel))
                        {
                            int absX = Math.abs(savedX - ex);
                            int absY = Math.abs(savedY - ey);
                            // A candidate must lie inside the panel-sized box around the cursor,
                            // must not sit exactly on it, and must lie within 51472 angle units
                            // either side of the held direction; wrapAngle lets this test work
                            // across the wrap point.
                            if (absX <= rangeX && absY <= rangeY && (absX != 0 || absY != 0) && Math.abs(wrapAngle(baseAngle - angleOf(ey - savedY, ex - savedX))) < 12868 * 4)
                            {
                                // Shifting right by 8 keeps the squared distance in the same 1/256
                                // units as bestDist.
                                long dxL = savedX - ex >> 8;
                                long dyL = savedY - ey >> 8;
                                long dist;
                                if ((dist = dxL * dxL + dyL * dyL) < bestDist)
                                {
                                    best = c;
                                    bestDist = dist;
                                }
                            }
                        }
                    }
                    Callback found = best;
                    if (best != null)
                    {
                        // A hit starts a glide onto the entity; the cooldown stops free movement
                        // from taking over on the next frames.
                        setTarget(found);
                        cooldown = 200;
                    }
                }
            }

            if (pauseFlag)
            {
                // The target position is re-read every frame, so the glide follows an entity that
                // moves.
                if (activeScreen != null)
                {
                    activeScreen.readPosition(Scene.offsetBuf);
                    targetX = Scene.offsetBuf[0];
                    targetY = Scene.offsetBuf[1];
                }

                // Glide speed is 19660 per step, about 0.3 units; for example step 16 gives
                // 314560, about 4.8 units.
                int stepX = step * 19660;
                int dxCur = targetX - cursorX2 >> 8;
                int dyCur = targetY - cursorX3 >> 8;
                // The distance comes out in 1/256 units; shifting it left by 8 compares it with
                // stepX in 16.16, and the cursor snaps once one step covers the gap.
                int dist = hypot(dxCur, dyCur);
                if (stepX >= dist << 8)
                {
                    cursorX2 = targetX;
                    cursorX3 = targetY;
                }
                else
                {
                    // ratio = stepX / dist. Multiplying the 1/256 delta by it gives a 16.16 move
                    // of exactly stepX along the line to the target.
                    int ratio = divideFixed(stepX, dist);
                    cursorX2 += multiplyFixed(dxCur, ratio);
                    cursorX3 += multiplyFixed(dyCur, ratio);
                }

                // Arrival sets paused and ends the glide.
                paused = cursorX2 == targetX && cursorX3 == targetY;
                pauseFlag = pauseFlag && !paused;
            }
            else if (cooldown <= 0)
            {
                // Free speed is 13107 per step, about 0.2 units; for example step 10 moves 131070,
                // about 2 units.
                int dx = step * ((flagTwo ? 13107 : 0) + (musicEnabled ? -13107 : 0));
                int dy = step * ((downHeld ? 13107 : 0) + (dirty ? -13107 : 0));
                cursorX2 += dx;
                cursorX3 += dy;
                if (dx != 0 || dy != 0)
                {
                    // Any free movement drops the lock.
                    activeScreen = null;
                    cooldown = 0;
                    PlayerState cursor;
                    // The world is gridX·16 wide and gridY·8 tall, and the cursor keeps 15 units
                    // (983040) from each edge; for example gridX 20 gives an X limit of (320 −
                    // 15)·65536.
                    int limitX = ((cursor = Session.world.getCursorTile()).gridX << 4 << 16) - 983040;
                    int limitY = (cursor.gridY << 3 << 16) - 983040;
                    cursorX2 = clamp(cursorX2, 983040, limitX);
                    cursorX3 = clamp(cursorX3, 983040, limitY);
                    targetX = cursorX2;
                    targetY = cursorX3;
                    paused = true;
                    idleTicks2 = 0;
                }
                else if (activeScreen != null && paused)
                {
                    // With no input and a lock, the cursor sits exactly on the target and follows
                    // it.
                    activeScreen.readPosition(Scene.offsetBuf);
                    targetX = Scene.offsetBuf[0];
                    targetY = Scene.offsetBuf[1];
                    cursorX2 = Scene.offsetBuf[0];
                    cursorX3 = Scene.offsetBuf[1];
                }
            }

            if (paused)
            {
                // idleTicks2 counts how long the cursor has been at rest, and resets when it
                // moves.
                idleTicks2 += step;
            }
            else
            {
                idleTicks2 = 0;
            }
        }

        // The cooldown runs down only while locked, so it is still 200 when a later lock begins
        // after free movement.
        if (activeScreen != null && cooldown > 0)
        {
            cooldown -= step;
        }

        // Frame 0xe7 is shown when resting on a locked target or when Scene.highlightCursor is
        // set, and 0xe6 otherwise.
        int flag = paused && activeScreen != null || Scene.highlightCursor ? 0xe7 : 0xe6;
        currentMenu.setFrame(flag, 4);
        currentMenu.advance(step);
    }

    /**
     * With a target, reads its position and starts a glide onto it; with null, pins the target to
     * the cursor's current spot and stops any glide. activeScreen is replaced in both cases.
     */
    public static void setTarget(Callback target)
    {
        activeScreen = target;
        if (target != null)
        {
            target.readPosition(Scene.offsetBuf);
            targetX = Scene.offsetBuf[0];
            targetY = Scene.offsetBuf[1];
            pauseFlag = true;
            idleTicks2 = 0;
        }
        else
        {
            targetX = cursorX2;
            targetY = cursorX3;
            pauseFlag = false;
        }
    }

    /**
     * Sets selectedIndex to 1 and drops the lock when the current target does not accept that
     * index.
     */
    public static void resetTarget()
    {
        selectedIndex = 1;
        if (activeScreen == null || !activeScreen.accepts(1))
        {
            setTarget((Callback) null);
        }
    }

    /**
     * True for any stage other than 0, 1 and 5, which in the staged flow means 2, 3 and 4.
     */
    public static boolean isActive()
    {
        if (goldCount != 0 && goldCount != 1 && goldCount != 5)
        {
            return true;
        }
        return false;
    }

    /**
     * Starts a panel. setState(1) runs before the per-kind ids are chosen, so the previous lock is
     * saved before the cursor moves to the active character. Each kind picks a top label (idA), an
     * optional bottom label (idB) and one flag bit for Session.applyMask. Kind 0 uses arg as the
     * top label, kinds 4 to 6 use it as the bottom label, and value becomes the title key.
     */
    public static void open(int kind, int arg, int value)
    {
        Session.player.reset();
        playForwarded(500);
        frameCount = kind;
        Scene.enterState(19);
        setState(1);
        int flag = 0;
        int idA = -1;
        int idB = -1;
        // The flags are single bits from 1<<18 up to 1<<24, with kinds 5 and 6 sharing 1<<23; kind
        // 8 and any unknown kind keep flag 0 and both ids at −1.
        switch (kind)
        {
        case 0:
            idA = arg;
            flag = 262144;
            break;
        case 1:
            idA = 681;
            flag = 524288;
            break;
        case 2:
            idA = 680;
            flag = 1048576;
            break;
        case 3:
            idA = 682;
            flag = 2097152;
            break;
        case 4:
            idA = 683;
            idB = arg;
            flag = 4194304;
            break;
        case 5:
            idA = 685;
            idB = arg;
            flag = 8388608;
            break;
        case 6:
            idA = 687;
            idB = arg;
            flag = 8388608;
            break;
        case 7:
            idA = Session.player.slotFor(Session.player.getCurrentId());
            idB = 689;
            flag = 16777216;
            break;
        case 8:
            // Kind 8 creates its two indicator animations once and reuses them until stage 5
            // clears them.
            if (confirmDialog == null)
            {
                (confirmDialog = new Animation()).setFrame(52, 4);
            }

            if (currentOptions == null)
            {
                (currentOptions = new Animation()).setFrame(51, 4);
            }

            // layout[4] and layout[5] become the right and bottom edges of the anchored text area.
            getAnchor(layout, 53, 0, 0);
            layout[4] = layout[0] + layout[2];
            layout[5] = layout[1] + layout[3];
            Font.selectFont(cacheObjects[0]);
            int labelHeight = Font.getHeight();
            Font.selectFont(cacheObjects[1]);
            int valueHeight = Font.getHeight();
            animFrame = getFrameHeight(52, 0);
            animDelay = getFrameHeight(51, 0);
            // The number of body lines that fit: for height 100, title font 12, indicators 8 and 8
            // and body font 9, this is (100 − 12 − 16) / 9 = 8.
            animY = (layout[3] - labelHeight - animFrame - animDelay) / valueHeight;
            cameraX = 0;
            animX = 1;
            (buttons = new Drawable[3])[0] = numberToText(Session.player.primaryValue);
            // The player's numbers are rendered as text up front: buttons fill page 1, buyList
            // page 2 and labelImages page 3 when draw builds each page.
            buttons[1] = numberToText(Session.player.secondaryValue());
            buttons[2] = numberToText(Session.player.tertiaryValue());
            (buyList = new Drawable[7])[0] = numberToText(Session.player.totalValue);
            buyList[1] = numberToText(Session.player.usedValue);
            buyList[2] = numberToText(Session.player.totalValue - Session.player.usedValue);
            buyList[3] = numberToText(Session.player.slotA);
            buyList[4] = numberToText(Session.player.slotB);
            buyList[5] = numberToText(Session.player.slotC);
            buyList[6] = numberToText(Session.player.slotD);
            labelImages = new Drawable[4];
            int[] slots = Session.player.getSlots();
            // getSlots must return at least four entries.
            for (int k = 0; k < labelImages.length; k++)
            {
                labelImages[k] = numberToText(slots[k]);
            }

            Session.player.startTimer(2000, false);
            break;
        }

        // Kind 8 reaches this line with flag 0 and both ids at −1, so drawOptions draws no label
        // above or below it.
        Session.applyMask(flag);
        (activeDialog = new Animation()).setFrame(250, 4);
        cacheLimit = idA;
        bottomIconId = idB;
        lastKey = value;
    }

    /**
     * Enters a panel stage. It resets Scene.frameTimer, which stages 2 and 4 measure, and always
     * ends with Scene.refreshFlags.
     */
    private static void setState(int state)
    {
        goldCount = state;
        Scene.frameTimer = 0;
        switch (state)
        {
        case 1:
            // The current lock is saved so that stage 5 can restore it.
            menuScreen = activeScreen;
            setTarget(Scene.getActiveCharacter());
            break;
        case 5:
            setTarget(menuScreen);
            menuScreen = null;
            // The mask 33292288 equals 2^25 − 2^18, covering every bit from 1<<18 to 1<<24 that
            // open may apply.
            Session.setFlags(33292288, -1);
            switch (frameCount)
            {
            case 0:
                Scene.queueCommand(1);
                break;
            case 3:
                // When the player is ready, kind 3 goes back to stage 2. The nested setState sets
                // goldCount to 2 and resets the timer, and the cleanup below still runs, so the
                // flow restarts with the dialog references cleared.
                if (Session.player.isReady())
                {
                    Scene.releaseSlot(694);
                    setState(2);
                    break;
                }
                Scene.enterState(5);
                break;
            default:
                Scene.enterState(5);
                break;
            }

            // All panel images and animations are released, so a later open must rebuild them.
            activeDialog = null;
            confirmDialog = null;
            currentOptions = null;
            buttons = null;
            buyList = null;
            labelImages = null;
            canScrollUp = false;
            canScrollDown = false;
            animX = 1;
            descriptionImage = null;
            backBuffer = null;
            labelOffsets = null;
            break;
        }

        Scene.refreshFlags();
    }

    /**
     * Advances the panel animations and moves the stages on. Stage 1 waits for the camera to
     * settle, and stages 2 and 4 wait for Scene.frameTimer to pass 500 and 1000.
     */
    public static void tick(int step)
    {
        columnCount += step;
        if (activeDialog != null)
        {
            activeDialog.advance(step);
        }

        if (confirmDialog != null)
        {
            confirmDialog.advance(step);
        }

        if (currentOptions != null)
        {
            currentOptions.advance(step);
        }

        switch (goldCount)
        {
        case 1:
            // Once the camera settles, the lock on the active character is dropped and the timed
            // stage 2 begins.
            Scene.stepCamera(step);
            if (Scene.cameraSettled)
            {
                setTarget((Callback) null);
                setState(2);
            }
            break;
        case 2:
            if (Scene.frameTimer > 500)
            {
                setState(3);
            }
            break;
        case 3:
            // The indicators apply only to kind 8 when the page has more lines than fit; for 12
            // lines and animY 8, animX ranges 1 to 5, so up shows above 1 and down shows below 5.
            if (frameCount == 8 && labelOffsets != null && labelOffsets[0] > animY)
            {
                if (animX > 1)
                {
                    canScrollUp = true;
                }
                else
                {
                    canScrollUp = false;
                }

                if (animX < labelOffsets[0] - animY + 1)
                {
                    canScrollDown = true;
                }
                else
                {
                    canScrollDown = false;
                }
            }

            Scene.footerMeter.advance(step);
            break;
        case 4:
            if (Scene.frameTimer > 1000)
            {
                setState(5);
            }
            break;
        }
    }

    /**
     * Only stage 3 reacts. A press of 1, or a busy session, ends the panel; kind 8 first steps
     * through pages 0 to 3, clearing the page cache so draw lays out the next page.
     */
    public static void handleInput2()
    {
        switch (goldCount)
        {
        case 3:
            if (isPressed(1) || Session.isBusy())
            {
                if (frameCount == 8)
                {
                    canScrollUp = false;
                    canScrollDown = false;
                    animX = 1;
                    descriptionImage = null;
                    backBuffer = null;
                    labelOffsets = null;
                    // Pressing on the last page keeps cameraX at 3 and moves to stage 4.
                    if (++cameraX > 3)
                    {
                        cameraX = 3;
                        setState(4);
                    }
                }
                else
                {
                    setState(4);
                }
            }

            // Keys 32 and 64 scroll one line at a time, clamped to the same range 1 to lines −
            // animY + 1 that tick uses.
            if (labelOffsets != null && labelOffsets[0] > animY)
            {
                if (isPressed(32))
                {
                    animX = Math.max(1, animX - 1);
                }

                if (isPressed(64))
                {
                    animX = Math.min(labelOffsets[0] - animY + 1, animX + 1);
                }
            }
            break;
        }
    }

    /**
     * Draws the current stage. The labelled block lets unknown stages skip the status bar, while
     * stages 1 to 4 end with it.
     */
    public static void draw()
    {
        drawBlock:
        {
            switch (goldCount)
            {
            case 1:
                Scene.drawScene();
                break;
            case 2:
            case 3:
            case 4:
            {
                drawFrame(50, 0, 88, 102);
                Drawable titleLabel = null;
                // The title is resolved once per frame and used only by kinds 1 to 3.
                if (lastKey != -1)
                {
                    titleLabel = getTextSlot(Session.player.labelFor(lastKey));
                }

                switch (frameCount)
                {
                case 0:
                    drawOptions(54, Session.getLabelImage(), getTextSlot(690));
                    break;
                case 1:
                    drawOptions(58, Session.getLabelImage(), titleLabel);
                    break;
                case 2:
                    drawOptions(57, Session.getLabelImage(), titleLabel);
                    break;
                case 3:
                    drawOptions(60, Session.getLabelImage(), titleLabel);
                    break;
                case 4:
                    drawOptions(59, (Drawable) null, (Drawable) null);
                    break;
                case 5:
                    drawOptions(55, (Drawable) null, (Drawable) null);
                    break;
                case 6:
                    drawOptions(56, (Drawable) null, (Drawable) null);
                    break;
                case 7:
                    drawOptions(59, (Drawable) null, (Drawable) null);
                    break;
                case 8:
                {
                    drawFrame(53, 0, 88, 102);
                    Font.selectFont(cacheObjects[0]);
                    int textY = 102 + layout[1] + Font.getHeight();
                    // clipRegion's bounds are captured so they can be handed back to drawOutline
                    // after the page text is drawn inside the layout box.
                    int[] clip = {clipRegion.getLeft(), clipRegion.getTop(), clipRegion.getRight(), clipRegion.getBottom()};
                    drawOutline(88 + layout[0], 102 + layout[1], layout[2], layout[3]);
                    int labelId = 0;
                    switch (cameraX)
                    {
                    case 0:
                        labelId = 959;
                        backBuffer = Font.renderLabel(960, (Drawable) null);
                        break;
                    case 1:
                    {
                        labelId = 961;
                        Drawable[] buttonOptions;
                        // The page label is rendered and then combined with the pre-rendered
                        // numbers of that page.
                        backBuffer = (backBuffer = Font.renderLabel(962, (Drawable) null)).withOptions(buttonOptions = buttons);
                        break;
                    }

                    case 2:
                    {
                        labelId = 963;
                        Drawable[] buyOptions;
                        backBuffer = (backBuffer = Font.renderLabel(964, (Drawable) null)).withOptions(buyOptions = buyList);
                        break;
                    }

                    case 3:
                    {
                        labelId = 965;
                        Drawable[] labelOptions;
                        backBuffer = (backBuffer = Font.renderLabel(966, (Drawable) null)).withOptions(labelOptions = labelImages);
                        break;
                    }
                    }

                    descriptionImage = Font.renderLabel(labelId, (Drawable) null);
                    Font.selectFont(cacheObjects[0]);
                    Font.drawText(descriptionImage, 88, textY, 33);
                    Font.selectFont(cacheObjects[1]);
                    // The page text is wrapped to the layout width, reusing the labelOffsets
                    // array; index 0 holds the line count that tick and handleInput2 read.
                    labelOffsets = layoutLines(backBuffer, labelOffsets, layout[2]);
                    // At most animY lines are drawn from animX; for 12 lines and animX 5, min(8,
                    // 12 − 5 + 1) = 8 lines, ending on the last one.
                    drawLines(backBuffer, labelOffsets, animX, Math.min(animY, labelOffsets[0] - animX + 1), 88, textY + animFrame, 17);
                    drawOutline(clip[0], clip[1], clip[2], clip[3]);
                    if (canScrollUp)
                    {
                        confirmDialog.drawAt(88, textY + animFrame);
                    }

                    if (canScrollDown)
                    {
                        currentOptions.drawAt(88, 102 + layout[1] + layout[3] - animDelay);
                    }
                    break;
                }
                }
                break;
            }
            default:
                break drawBlock;
            }
            Scene.drawStatusBar();
        }
        if (goldCount == 2)
        {
            int alpha = Math.min(Scene.frameTimer * 255 / 500, 255);
            return;
        }
        else if (goldCount == 4)
        {
            int alpha = Math.min(Scene.frameTimer * 255 / 1000, 255);
        }
    }

    /**
     * Clears the screen and draws frame kind centred at x 88, with y 110, or 88 for kinds 4 and 7.
     * Markers 0 to 3 of that frame place the top and bottom labels, the character sprite and the
     * footer meter. In stage 3 it also draws the labels above and below the frame.
     */
    private static void drawOptions(int kind, Drawable top, Drawable bottom)
    {
        int y = 0;
        if (frameCount == 4 || frameCount == 7)
        {
            y = -22;
        }

        applyPaletteColor(77);
        drawRegion(0, 0, 176, 220);
        y += 110;
        drawFrame(kind, 0, 88, y);
        if (top != null)
        {
            getMarker(Scene.offsetBuf, kind, 0, 0);
            drawTextAligned(top, 1, 88 + Scene.offsetBuf[0], y + 1 + Scene.offsetBuf[1], 17);
        }

        if (bottom != null)
        {
            getMarker(Scene.offsetBuf, kind, 0, 1);
            drawTextAligned(bottom, 1, 88 + Scene.offsetBuf[0], y + 1 + Scene.offsetBuf[1], 17);
        }

        getMarker(Scene.offsetBuf, kind, 0, 2);
        Animation sprite = Scene.activeCharacter.getSprite(0);
        Scene.activeCharacter.drawSprite(sprite.offsetX, sprite.offsetY, 88 + Scene.offsetBuf[0], y + Scene.offsetBuf[1]);
        getMarker(Scene.offsetBuf, kind, 0, 3);
        Scene.footerMeter.drawAt(88 + Scene.offsetBuf[0], y + Scene.offsetBuf[1]);
        if (goldCount == 3)
        {
            if (cacheLimit != -1)
            {
                // The midpoint between the screen top and the frame's top edge: y 110 and frame
                // height 100 give (110 − 50) >> 1 = 30.
                int top2 = y - (getFrameHeight(kind, 0) >> 1) >> 1;
                if (frameCount == 3 || frameCount == 6)
                {
                    int id = cacheLimit;
                    int textTop = top2;
                    // A new id is rendered into slot 0 and resets anchorY[0]; the same id reuses
                    // the cached render.
                    if (lastIds[0] != id)
                    {
                        setCache(0, 0, Font.renderLabel(id, (Drawable) null));
                        lastIds[0] = id;
                        anchorY[0] = 1500;
                    }

                    Drawable label;
                    int labelWidth = textWidth(label = labels[0], 0);
                    int startX = 88 - (labelWidth >> 1);
                    Drawable buf;
                    (buf = nextTextBuffer()).setLength(1);
                    int glyphCount = label.getLength();
                    int scrollPos;
                    // The wave position is twice anchorWidth[0]; once it passes the label width
                    // plus 20 it wraps back to 0.
                    if ((scrollPos = anchorWidth[0] << 1) > labelWidth + 20)
                    {
                        anchorY[0] = 1500;
                        anchorWidth[0] = scrollPos = 0;
                    }

                    int lowBound;
                    // The lifted window is 20 units wide and ends 10 behind scrollPos; scrollPos
                    // 50 lifts glyphs whose pen lies from 20 to 40.
                    int highBound = (lowBound = scrollPos - 10 - 20) + 20;
                    int pen = 0;
                    for (int k = 0; k < glyphCount; k++)
                    {
                        buf.setChar(0, label.glyphAt(k));
                        if (pen >= lowBound && pen <= highBound)
                        {
                            // glyphs inside the moving window are lifted along a fixed-point sine approximation
                            int rawAngle;
                            int quadrant;
                            // The pen's fraction of the window in 16.16 is scaled and offset; at
                            // the window middle the fraction is 32768 and rawAngle = 205887 −
                            // 205887 = 0.
                            rawAngle = multiplyFixed(411775, divideFixed(pen - lowBound << 16, 20 * 65536)) - 205887;
                            // The absolute value is doubled, scaled, and masked to 18 bits, so
                            // bits 16 and 17 give a quadrant 0 to 3 and the low 16 bits the
                            // position inside it.
                            int wave = multiplyFixed(((rawAngle >= 0) ? 1 : -1) * rawAngle << 1, 20861) & 0x3ffff;
                            quadrant = (wave >> 16) & 3;
                            int low = wave & 0xffff;
                            int dir = 1;
                            // Odd quadrants mirror the position, and quadrants 2 and 3 flip the
                            // sign.
                            if ((quadrant & 1) != 0)
                            {
                                dir = -1;
                                low = 65536 - low;
                            }

                            if ((quadrant & 2) != 0)
                            {
                                dir = -dir;
                            }

                            // The polynomial result is in units where 1<<18 is the peak. For
                            // rawAngle 0, low is 0, sq is 0 and sum is 262144, so the lift is
                            // (262144 >> 2)·6 >> 16 = 6 and the glyph is drawn at top2 − 12.
                            int half = multiplyFixed(low, 205887) >> 1;
                            int one = 1 << 18;
                            int sq;
                            int twice = (sq = multiplyFixed(half, half)) << 1;
                            int rem = one - twice;
                            int term2 = multiplyFixed(multiplyFixed(sq, twice), 5461);
                            int sum = rem + term2;
                            int term3 = multiplyFixed(multiplyFixed(sq, term2), 2185);
                            drawTextAligned(buf, 0, startX + pen, top2 - (((sum - term3 + multiplyFixed(multiplyFixed(sq, term3), 1170)) * dir >> 2) * 6 >> 16) - 6, 6);
                        }
                        else
                        {
                            drawTextAligned(buf, 0, startX + pen, textTop, 6);
                        }

                        // Each glyph advances the pen by its own width, so lifted and flat glyphs
                        // stay in one row.
                        pen += textWidth(buf, 0);
                    }
                }
                else
                {
                    // Kinds without the wave draw slot 0 text centred on the same line.
                    drawCachedText(0, cacheLimit, 0, listLength, 88, top2, 3);
                }
            }

            if (bottomIconId != -1)
            {
                // The midpoint between the frame's bottom edge and y 205: y 110 and height 100
                // give 205 − (45 >> 1) = 183.
                int top3 = 205 - (205 - (y + (getFrameHeight(kind, 0) >> 1)) >> 1);
                if (frameCount == 4)
                {
                    // Kind 4 raises the bottom label by the first bitmap metric.
                    top3 -= bitmapMetrics[0];
                }

                drawCachedText(0, bottomIconId, 0, listLength, 88, top3, 3);
            }
        }
    }

    private static void drawLevelBar(int value, int second)
    {
        Math.min(value * 255 / 0, 255);
    }

    private static void drawPanel2(int palette)
    {
        applyPaletteColor(palette);
        drawRegion(0, 0, 176, 220);
    }

    private static void drawHeader()
    {
        drawFrame(89, 8, 88, 110);
    }

    /**
     * Draws a list box whose row count is aiState[0], whose selected row is aiState[2] and whose
     * text ids start at aiState[5]. phase 14 grows the box, 15 handles the header, 16 reveals rows
     * one by one and 17 applies the scroll.
     */
    private static void drawStats()
    {
        short rowCount = aiState[0];
        short selectedRow = aiState[2];
        // Each row takes 22 units; 4 rows give 4·22 − 2 + 8 = 94, centred at top (205 − 94) >> 1 =
        // 55.
        int totalHeight = rowCount * 22 - 2 + 8;
        int top = 205 - totalHeight >> 1;
        int yOffset = 0;
        int y = top;
        int height = totalHeight;
        // While the box grows, it is centred on 220 rather than 205.
        if (phase == 14)
        {
            height = scaleInRange(0, totalHeight, 0);
            y = (220 - height >> 1) + 2;
        }

        drawButton(13, y, 150, height, -1, 39);
        if (phase >= 15)
        {
            // From phase 15 on, font slots 3 to 5 are released.
            for (int k = 3; k < 6; k++)
            {
                fontImages[k] = null;
                cacheObjects[k] = null;
            }

            getFrameWidth(89, 9);
            if (phase == 15)
            {
                scaleInRange(-getFrameHeight(89, 9), top, 0);
            }
        }

        if (phase >= 16)
        {
            // Phase 16 reveals one row per 200 ms. At 450 ms, count is 2 and yOffset =
            // divideFixed(50, 200) = 16384, so row 2 slides in from −3 and later rows are not
            // drawn.
            int count = rowCount;
            if (phase == 16)
            {
                count = elapsedMillis / 200;
                yOffset = divideFixed(elapsedMillis % 200, 200);
            }

            int rowY = top + 4;
            for (int k = 0; k < rowCount; k++)
            {
                short id = aiState[k + 5];
                int rowTop = rowY;
                if (k == count)
                {
                    rowTop = rowY + scaleInRange(-3, 0, yOffset);
                }
                else if (k > count)
                {
                    break;
                }

                short textId = id;
                int selFlag = k == selectedRow ? 1 : 0;
                Drawable label = getTextSlot(textId);
                // Text id 44 gets its own frame colours in both the selected and unselected
                // states.
                int longFlag = textId == 44 ? 1 : 0;
                int yPos = rowTop;
                int variant;
                if (selFlag != 0)
                {
                    variant = 0;
                    if (longFlag != 0)
                    {
                        drawListFrame(16, yPos - 1, 144, 22, 243, 102);
                    }
                    else
                    {
                        drawListFrame(16, yPos - 1, 144, 22, 242, 98);
                    }
                }
                else
                {
                    variant = 1;
                    if (longFlag != 0)
                    {
                        drawListFrame(17, yPos, 142, 20, 244, 94);
                    }
                    else
                    {
                        drawListFrame(17, yPos, 142, 20, 245, 90);
                    }
                }

                byte metricA = bitmapMetrics[0];
                byte metricB = bitmapMetrics[1];
                // The selected row moves up one unit when the two font variants have different
                // metrics.
                if (selFlag != 0 && metricA != metricB)
                {
                    yPos--;
                }

                drawTextAligned(label, variant, 88, yPos + 10 + 2, 3);
                rowY += 22;
            }
        }

        if (phase >= 17)
        {
            int scroll = 0;
            if (phase == 17)
            {
                scroll = 15 - scaleInRange(0, 15, yOffset);
            }

            Session.setScroll(scroll);
        }
    }

    /**
     * With compact set, only clears the screen. Otherwise it also draws a box and icon frame 263,
     * chosen by play mode when the focus counter is zero and left at 2 otherwise.
     */
    public static void drawMenu(boolean compact)
    {
        if (compact)
        {
            applyPaletteColor(77);
            drawRegion(0, 0, 176, 220);
            return;
        }

        applyPaletteColor(77);
        drawRegion(0, 0, 176, 220);
        drawBox(0, 0, 0, 176, 180);
        int icon = 2;
        // Config.highlightFocus chooses whether focusIndex or frameDelay is the counter tested.
        if (((Config.highlightFocus ? focusIndex : frameDelay) == 0 ? 1 : 0) != 0)
        {
            if (Scene.isStandardMode())
            {
                if (!Session.isOwned(Session.getSelectedId()))
                {
                    icon = 0;
                }
                else if (Scene.previousPlayMode != 1)
                {
                    icon = 3;
                }
                else
                {
                    icon = 4;
                }
            }
            else if (Scene.isExpertMode())
            {
                icon = 1;
            }
            else if (Scene.isCasualMode())
            {
                if (Session.lastButton == 62)
                {
                    icon = 1;
                }
                else
                {
                    icon = 4;
                }
            }
        }

        // The icon centre is (220 + 90 + heights[3]/4) >> 1; heights[3] of 40 gives 160.
        drawFrame(263, icon, 88, 220 + (90 + (heights[3] >> 2)) >> 1);
    }

    public static void showMenu()
    {
        drawMenu(true);
    }

    /**
     * Prepares the bar that drawRow draws: a box 88 by 14 at (44, 103) with a 3-unit border,
     * filled in 11 steps of 8 units. mouseMode restarts at 0.
     */
    public static void setLayout(int color)
    {
        colorCount = 11;
        panelX = 88 >> 1;
        panelY = 103;
        panelWidth = 88;
        panelHeight = 14;
        colorStep = 8;
        mouseMode = 0;
        borderSize = 3;
        colorIndex = color;
        colorMax = 0;
    }

    /**
     * Each call redraws the background, the bordered box in colorIndex, and a fill of mouseMode·8
     * units, then counts up. Call 5 fills 40 units, and the 12th call reaches the full 88. Later
     * calls draw nothing until setLayout runs again.
     */
    public static void drawRow(boolean flag)
    {
        if (mouseMode <= colorCount)
        {
            drawBackground();
            int color = colorIndex;
            clipRegion.setColor(color);
            drawRegion(panelX - borderSize, panelY - borderSize, panelWidth + (borderSize << 1), panelHeight + (borderSize << 1));
            clipRegion.setColor(0);
            int w = mouseMode * colorStep;
            drawRegion(panelX, panelY, w, panelHeight);
            mouseMode++;
        }
    }

    public static void drawBackground()
    {
        clipRegion.setColor(8428412);
        drawRegion(0, 0, 176, 220);
    }

    public static int sign(int value)
    {
        if (value > 0)
        {
            return 1;
        }
        if (value < 0)
        {
            return -1;
        }
        return 0;
    }

    /**
     * Math.max is applied last, so low wins when low exceeds high.
     */
    public static int clamp(int value, int low, int high)
    {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Multiplies two 16.16 values through a long so the product cannot overflow before the shift;
     * multiplyFixed(3<<16, 1<<15) = 98304, that is 1.5. A result beyond int range is cut to its
     * low 32 bits.
     */
    public static int multiplyFixed(int a, int b)
    {
        return (int) ((long) a * b >> 16);
    }

    /**
     * Shifts in long before dividing to keep 16 fractional bits; divideFixed(1, 4) = 16384, and b
     * = 0 throws ArithmeticException.
     */
    public static int divideFixed(int a, int b)
    {
        return (int) (((long) a << 16) / b);
    }
}
