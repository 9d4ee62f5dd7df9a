/*
 * Runs the game's top-level state machine, and within it the front-end menu screens and a town
 * encounter sequence. setState records a requested state. Each updateStateMachine call then either
 * switches states, running the old state's leave action and the new one's enter action, or runs
 * the current state's per-frame update. The states are town play, the front-end menus, a menu task
 * and a configuration screen. A front-end frame reads input, applies at most one menu-state
 * change, ticks timers and animations, draws the screen for the current menu state or open popup,
 * and ends in limitFrameRate, which keeps every frame at least 20 ms long. The encounter code
 * charges a table-driven cost, rolls a seed that picks a result message and stat values, and
 * counts a cooldown down before showing the result; all of this state lives in static fields
 * shared across calls.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameGraphics {
    private static byte[] buffer;
    private static int scrollOffset = 0;
    private static int scrollLimit = 0;
    private static short flags = 0;
    private static int originX = 0;
    private static int originY = 0;
    private static short[][] layouts;
    public static int selection;
    private static boolean visible;
    private static int timer;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    public static int status;
    private static int areaHeight;
    private static int targetX;
    private static int targetY;
    private static int speed;
    private static short[] textIds;
    private static int rowCount;
    private static int columnCount;
    private static int rowOffset;
    private static int columnOffset;
    private static Drawable[] labels;
    private static int phase;
    private static int elapsedMillis;
    private static short[] bannerTiles;
    private static final int[] baseValues = {205525, 205375, 205260, 205163, 205077};
    private static final int[] stepValues = {270, 512, 627, 724, 809};
    private static Object[] cacheObjects;
    private static int headerHandle;
    private static byte[] saveData;
    private static Drawable title;
    private static short[][] menuTables;
    private static Drawable[] items;
    private static short[] itemIds;
    private static short[] itemCounts;
    /**
     * Has a fixed 11 entries. The stats screen writes text slot ids -9 and -8 into entries 1 and 2
     * just before drawing panel 3.
     */
    private static short[] commandQueue = new short[11];
    public static Animation cursorAnimation;
    private static int selectedSlot;
    /**
     * -1 means no popup is open. The value 6 is routed to handleInput and drawn over the menu
     * background; any other value goes to handlePopupInput. When input handling sets it back to
     * -1, the current menu state is applied again.
     */
    public static int popupOpen;
    private static short[] options;
    private static short fontSize;
    /**
     * Current front-end screen. Screen 1 is the loading screen: it swallows keys and steps through
     * the loadStep sequence.
     */
    private static int menuState = 0;
    /**
     * Menu state requested by an input handler and applied at the start of the next frame's input
     * step. 0 means nothing is pending, so state 0 can't be requested this way.
     */
    private static int pendingMenuState = 0;
    /**
     * Screen to show once loading finishes. It is set from the front-end state's parameter when
     * that state is entered.
     */
    private static int startMenuState;
    private static short[] menuButtons;
    private static long frameStartTime;
    private static int frameDelta;
    /**
     * Filled by drawMarker. The intro screen adds entries 0 and 1 as x and y offsets to its anchor
     * at 88,110.
     */
    private static int[] bounds = new int[4];
    /**
     * Loading step used while menuState is 1: step 0 builds the menu and starts loading, step 1
     * waits for the load, and step 2 applies startMenuState.
     */
    private static int loadStep;
    private static short[] buffSprites;
    private static Drawable[] pageButtons;
    private static Animation centerTrack;
    private static short[] iconIds2 = {622, 623, 624, 625, 626, 627, 628, 629, 630, 631, 632, 633, 634};
    private static Animation leftTrack;
    private static Animation rightTrack;
    private static int cursorIndex;
    private static int cameraX;
    private static int cameraTargetX;
    private static int cameraY;
    private static int cameraTargetY;
    private static int lineWidth;
    private static int firstItem;
    private static int lastItem;
    private static boolean hasSkillOne;
    private static boolean hasSkillTwo;
    private static boolean hasCurse;
    private static int[] levelIds = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    public static final char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    private static int clickX;
    private static int blinkTick;
    private static int blinkIndex;
    public static Drawable cursorBuffer;
    private static MenuController currentTask = null;
    public static boolean isOnline;
    public static Encounter encounter;
    public static int phase2;
    public static int sceneStep;
    private static int encounterStage;
    /**
     * Set once an encounter result is chosen. While it is set, reduceWaitTicks counts cooldown
     * down in phase2 3.
     */
    private static boolean waitingForResult;
    /**
     * Time left before the result state is entered. It is reduced by the tick amount and fires
     * once it goes below zero.
     */
    private static int cooldown;
    /**
     * Set by requestExit and consumed by the next updateGameplay call, which clears it and opens
     * the town menu.
     */
    private static boolean exitRequested;
    private static int randomSeed;
    public static boolean encounterDone;
    public static int encounterCost;
    private static boolean strongEncounter;
    private static boolean skipRoll;
    private static int promptTextId;
    private static int promptTitleId;
    private static int resultTextId;
    private static int resultTitleId;
    /**
     * Seed of nextRandom; only its low 48 bits are ever kept.
     */
    private static long randomState;
    /**
     * True from a setState call until the next updateStateMachine call, which performs the switch.
     */
    private static boolean initialized;
    /**
     * Id of the state that was running before the last switch.
     */
    public static int focusIndex;
    /**
     * Id of the running top-level state. runStateAction ignores negative ids, and after any call
     * that leaves it at -1, updateStateMachine stops sound.
     */
    private static int frameDelay;
    /**
     * State id requested by setState; it is copied into frameDelay when the switch happens.
     */
    public static int goldCount2;
    /**
     * Parameter from setState, read by the new state's enter action (for example the starting menu
     * screen, or the town session argument).
     */
    private static int cycleCount;
    public static boolean debugMode;
    /**
     * Time stamped at the end of the previous frame by limitFrameRate.
     */
    private static long lastTickTime;
    private static long currentTime;
    public static Painter clipRegion;

    /**
     * Per-frame input step for the town encounter. Status 1, key 4 or a pending exit request
     * always wins: the flag is cleared and the town menu opens. Otherwise result 64 jumps to state
     * 3, and only phase2 3 does anything further.
     */
    public static void updateGameplay() {
        if (!Game.hasStatus(1) && !isPressed(4) && !exitRequested) {
            if (Game.hasResult(64)) {
                changeState(3);
                return;
            }
            switch (phase2) {
                case 3:
                    // sceneStep 4 is the paid prompt. Result 8 or status 512 declines it and ends
                    // the encounter. A payment needs strictly more money than the cost plus either
                    // result 256 or key 1; for example, with a cost of 175, money of exactly 175
                    // does nothing.
                    if (sceneStep == 4) {
                        if (!Game.hasResult(8) && !Game.hasStatus(512)) {
                            if (Game.player.getMoney() > encounterCost && (Game.hasResult(256) || isPressed(1))) {
                                // The cost is deducted and the encounter counted before the
                                // branch, so all three outcomes below are paid for.
                                Game.player.addMoney(-encounterCost, true);
                                encounterDone = true;
                                Game.player.encounterCount++;
                                // A strong encounter skips the roll entirely and goes straight to
                                // state 1, also counting a win.
                                if (strongEncounter) {
                                    isOnline = true;
                                    changeState(1);
                                    Game.player.winCount++;
                                    return;
                                }
                                if (skipRoll) {
                                    changeState(0);
                                    return;
                                }
                                // Rolls a fresh seed and picks the result text and stats from it
                                // before entering state 5.
                                randomSeed = Game.randomRange(0, 65536);
                                chooseEncounterSprite();
                                changeState(5);
                            }
                            return;
                        }
                        // Reached when the prompt was dismissed through result 8 or status 512:
                        // the encounter is ended, the town view is hidden and the town switches to
                        // mode 5.
                        endEncounter(encounter);
                        TownController.view.setVisible(false);
                        TownController.setMode(5);
                        return;
                    }
                    // In the result step, key 1 or select moves on to state 1.
                    if (sceneStep == 5 && (isPressed(1) || Game.isSelectPressed()))
                        changeState(1);
                    return;
                default:
                    return;
            }
        }
        // Reached on status 1, key 4 or an exit request from requestExit.
        exitRequested = false;
        TownController.openMenu();
    }

    /**
     * Advances the town scene, the encounter (when there is one) and the effects by i, but only
     * while the town is neither paused nor busy. In phase2 3 with a result pending, it also runs
     * the cooldown.
     */
    public static void reduceWaitTicks(int i) {
        if (!TownController.paused && !TownController.busy) {
            TownController.getScene().update(i);
            if (encounter != null)
                encounter.update(i);
            TownController.updateEffects(i, 5);
            switch (phase2) {
                case 3:
                    if (waitingForResult) {
                        // The cooldown fires only once it drops below zero, not at zero. A
                        // cooldown of 0 ticked by 16 becomes -16, so state 5 and the dialog come
                        // on the very next tick.
                        if ((cooldown -= i) < 0) {
                            changeState(5);
                            Game.showDialog(0, 8);
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Ignored during encounter steps 4 and 5 and while the town is paused, so an exit can't
     * interrupt the prompt or the result.
     */
    public static void requestExit() {
        if (sceneStep != 4 && sceneStep != 5 && !TownController.paused)
            exitRequested = true;
    }

    /**
     * Prepares an encounter. With an encounter present, it prices it and shows the prompt, whose
     * dialog values 512/256 and 0/8 are the same status and result flags that updateGameplay
     * tests. Without one, it counts the encounter and rolls a result immediately with a zero
     * cooldown.
     */
    private static void startEncounter(boolean strong, boolean skip) {
        encounterStage = 4;
        skipRoll = skip;
        strongEncounter = strong;
        encounterDone = true;
        if (encounter != null) {
            // The cost comes from a table row chosen by the current area and a column chosen by
            // the encounter type.
            int row = Game.areaRow(Game.currentArea.getId());
            int column = Game.typeColumn(encounter.getType());
            encounterCost = Tables.encounterCosts[row][column];
            // Integer math, with the strong markup applied before the discount: a cost of 125
            // becomes 125*14/10 = 175, and halving then gives 87.
            if (strongEncounter)
                encounterCost = encounterCost * 14 / 10;
            if (Game.player.hasDiscount)
                encounterCost /= 2;
            // Uses the same strict test as updateGameplay, so the affordable prompt is shown only
            // when the payment can later go through.
            if (Game.player.getMoney() > encounterCost) {
                promptTextId = strongEncounter ? 809 : 808;
                promptTitleId = 810;
                Game.showDialog(512, 256);
            } else {
                promptTextId = 819;
                promptTitleId = 820;
                Game.showDialog(0, 8);
            }
            showMessage(promptTextId, promptTitleId);
        } else {
            encounterDone = true;
            Game.player.encounterCount++;
        }
        if (encounter == null) {
            randomSeed = Game.randomRange(0, 65536);
            chooseEncounterSprite();
            changeState(5);
            cooldown = 0;
        }
    }

    /**
     * Maps randomSeed into three bands: below 21823, from 21823 to 43711, and 43712 and up. A coin
     * flip through randomPercent() > 50 picks one of two texts in each band. The two upper bands
     * also set stats 2, 1 and 5 and zero the cooldown; the lowest band leaves both untouched. A
     * negative seed matches no band, and the previous ids are shown again.
     */
    private static void chooseEncounterSprite() {
        if (randomSeed >= 0 && randomSeed < 21823) {
            resultTextId = Game.randomPercent() > 50 ? 817 : 818;
            resultTitleId = 812;
        } else if (randomSeed >= 21823 && randomSeed < 43712) {
            resultTextId = Game.randomPercent() > 50 ? 815 : 816;
            resultTitleId = 811;
            Game.player.setStat(2, 80);
            Game.player.setStat(1, 80);
            Game.player.setStat(5, 80);
            cooldown = 0;
        } else if (randomSeed >= 43712) {
            resultTextId = Game.randomPercent() > 50 ? 813 : 814;
            resultTitleId = 811;
            Game.player.setStat(2, 66);
            Game.player.setStat(1, 66);
            Game.player.setStat(5, 66);
            cooldown = 0;
        }
        // The chosen message is shown at once. waitingForResult then lets reduceWaitTicks move to
        // state 5 when the cooldown runs out.
        showMessage(resultTextId, resultTitleId);
        waitingForResult = true;
        Game.showDialog(0, 8);
    }

    /**
     * After this, nextRandom repeats the same fixed sequence from the start.
     */
    public static final void resetRandomState() {
        randomState = 0L;
    }

    // 48-bit linear congruential generator, returns the top 8 bits
    public static final int nextRandom() {
        // Because + binds tighter than &, the increment is added before the 48-bit mask. Shifting
        // right by 40 keeps bits 40 to 47, so results range from 0 to 255.
        return (int) ((randomState = randomState * 25214903917L + 11L & 0xffffffffffffL) >>> 40);
    }

    /**
     * Called once per main-loop pass. While debugMode is set, it only polls input and waits a
     * frame, until key 1 or 2048 is released. A pending setState runs the old state's leave
     * action, then the new one's enter action; otherwise the current state is updated. For
     * example, setState(2, 0) issued from state 1 leads to runStateAction(1, 2), which releases
     * the menu resources and music, and then runStateAction(2, 0), which opens the task.
     */
    public static void updateStateMachine() {
        if (debugMode) {
            Game.pollInput();
            waitFrame();
            if (isReleased(1) || isReleased(2048)) {
                resetKeys();
                debugMode = false;
            }
        } else if (initialized) {
            new StringBuffer().append("AnimationManager.PMStateManager_start(): new state [").append(goldCount2).append("]")
                    .toString();
            // The leave action runs against the old id before frameDelay is overwritten, which is
            // why the order of these lines matters.
            runStateAction(frameDelay, 2);
            focusIndex = frameDelay;
            initialized = false;
            frameDelay = goldCount2;
            runStateAction(frameDelay, 0);
            // Clears keys so a press that caused the switch isn't seen again by the new state.
            resetKeys();
        } else {
            runStateAction(frameDelay, 1);
        }
        // Checked after the action runs, so a switch to -1 is handled in the same pass.
        if (frameDelay == -1) {
            SoundManager.stop();
            SoundManager.update();
            SDKMIDlet.c();
            return;
        }
    }

    /**
     * Clears the game's input and drops out of debugMode, so the next updateStateMachine runs the
     * state actions again.
     */
    public static void resetInput() {
        Game.clearInput();
        debugMode = false;
    }

    /**
     * Only records the request; the switch happens on the next updateStateMachine call. If it is
     * called twice before then, the last call wins.
     */
    public static void setState(int i, int j) {
        new StringBuffer().append("StateManager.set(): State: ").append(i).append("   parameter: ").append(j)
                .toString();
        new StringBuffer().append("AnimationManager.PMStateManager_set(): ").append(i).toString();
        goldCount2 = i;
        cycleCount = j;
        initialized = true;
    }

    // j: 0 = enter state, 1 = update state, 2 = leave state
    private static void runStateAction(int i, int j) {
        // Negative ids, such as the -1 end state, have no actions.
        if (i < 0)
            return;
        try {
            switch (i) {
                case 0:
                    switch (j) {
                        case 0:
                            // Enter town play with the parameter supplied to setState.
                            TownController.beginSession(cycleCount);
                            return;

                        case 1:
                            TownController.update();
                            return;

                        case 2:
                            TownController.redrawLayout();
                            break;

                        default:
                            break;
                    }
                    return;

                case 1:
                    switch (j) {
                        case 0: {
                            // Enter the front end. It creates the three arrow/cursor tracks,
                            // stamps the frame clock and loads resources.
                            int k = cycleCount;
                            leftTrack = new Animation();
                            rightTrack = new Animation();
                            centerTrack = new Animation();
                            centerTrack.start();
                            frameStartTime = TimeSource.now();
                            int j1 = k;
                            initResources();
                            Game.loadResources();
                            // The button and index tables are built only once and survive later
                            // re-entries. indices has room for count + 5 entries and buttons for
                            // count + 1, where count is headerHandle.
                            if (buffSprites == null) {
                                int count = headerHandle;
                                short[] indices = new short[count + 5];
                                buffSprites = indices;
                                Game.loadIndex(indices, 3, fontSize);
                                Drawable[] buttons = new Drawable[count + 1];
                                pageButtons = buttons;
                                for (int l = 0; l < count; l++) {
                                    Game.loadEntry(indices, l);
                                    buttons[l] = Font.load(l, 0, null);
                                }

                                int i1;
                                // A saved index other than -1 is written into entry 2 of the index
                                // table.
                                if ((i1 = Game.getSavedIndex()) != -1)
                                    indices[2] = (short) i1;
                            }
                            // A parameter of -1 means the default screen 7.
                            if (j1 == -1)
                                j1 = 7;
                            startMenuState = j1;
                            // Screens 4 and 5 are entered directly, and the screen after loading
                            // is set to 6. Any other screen first goes through loading state 1,
                            // which applies startMenuState at loadStep 2.
                            if (j1 != 4 && j1 != 5) {
                                applyState(1);
                            } else {
                                startMenuState = 6;
                                applyState(j1);
                            }
                            loadStep = 0;
                            TownController.pending = null;
                            return;
                        }

                        case 1: {
                            long l1 = TimeSource.now();
                            // The frame delta is capped at 100 ms so a stall doesn't make timers
                            // and animations jump: a 250 ms gap counts as 100.
                            frameDelta = (int) (l1 - frameStartTime);
                            frameStartTime = l1;
                            if (frameDelta > 100)
                                frameDelta = 100;
                            // Only one input path runs per frame, in this order: the loading
                            // screen swallows keys, then a pending state is applied, then an open
                            // popup takes input, and only then does the current screen's handler
                            // run.
                            if (menuState == 1)
                                resetKeys();
                            else if (pendingMenuState != 0) {
                                applyState(pendingMenuState);
                                pendingMenuState = 0;
                            } else if (popupOpen != -1) {
                                if (popupOpen == 6)
                                    handleInput();
                                else
                                    handlePopupInput();
                                if (popupOpen == -1)
                                    applyState(menuState);
                            } else {
                                switch (menuState) {
                                    case 4:
                                        handleInput();
                                        break;

                                    case 5:
                                        // Key 1 or select enables sound. Key 4096 disables it, but
                                        // only when soundMode is non-zero. Both choices then go to
                                        // loading via pendingMenuState.
                                        if (isPressed(1) || Game.isSelectPressed()) {
                                            SoundManager.enabled = true;
                                            pendingMenuState = 1;
                                        } else if (isPressed(4096) && Game.soundMode != 0) {
                                            SoundManager.enabled = false;
                                            pendingMenuState = 1;
                                        }
                                        break;

                                    case 6:
                                        // Key 1 is ignored until 2000 ms have accumulated in this
                                        // screen; that is the same time the splash image stays up.
                                        if (isPressed(1) && elapsedMillis > 2000)
                                            applyState(7);
                                        break;

                                    case 7:
                                        if (isPressed(1) || Game.isSelectPressed())
                                            switch (menuButtons[5 + menuButtons[2]]) {
                                                case 23:
                                                    applyState(19);
                                                    break;

                                                case 33:
                                                    // Starts a new game: it reads the skill and curse
                                                    // flags, resets the name position, and creates an
                                                    // 8-character name buffer that starts with
                                                    // letters[0].
                                                    Game.resetPlayer();
                                                    hasSkillOne = Game.player.getFlag(0, 6) != 0;
                                                    hasSkillTwo = Game.player.getFlag(0, 8) != 0;
                                                    hasCurse = isSlotUnlocked(Game.player.getFlag(0, 2));
                                                    clickX = 0;
                                                    applyState(10);
                                                    redrawPanel(false);
                                                    cursorBuffer = new Drawable(8);
                                                    cursorBuffer.setLength(1);
                                                    cursorBuffer.setChar(0, letters[0]);
                                                    break;

                                                case 34:
                                                    // Leaves the front end for town play with parameter
                                                    // -1.
                                                    Game.beginGame();
                                                    setState(0, -1);
                                                    break;

                                                case 40:
                                                    applyState(8);
                                                    break;

                                                case 41:
                                                    selectMenu(0);
                                                    break;

                                                case 42:
                                                    selectMenu(3);
                                                    break;

                                                case 43:
                                                    showMessage(71, 43);
                                                    selectMenu(5);
                                                    break;

                                                case 44:
                                                    // Leaves the front end for the menu task state.
                                                    setState(2, 0);
                                                    break;

                                                default:
                                                    break;
                                            }
                                        else if (Game.isBackPressed())
                                            applyState(19);
                                        else
                                            Game.navigateMenu(menuButtons);
                                        break;

                                    case 8:
                                        updateMenu();
                                        if (Game.isBackPressed())
                                            applyState(7);
                                        break;

                                    case 10:
                                        if (Game.isBackPressed()) {
                                            applyState(17);
                                        } else if (Game.isSelectPressed()) {
                                            pendingMenuState = 11;
                                        } else if (isPressed(32) && cursorIndex > 0) {
                                            leftTrack.play(312, 16);
                                            moveSelection(cursorIndex - 1, -1);
                                        } else if (isPressed(64) && cursorIndex < iconIds2.length - 1) {
                                            rightTrack.play(310, 16);
                                            moveSelection(cursorIndex + 1, 1);
                                        } else if (iconIds2[cursorIndex] == 622) {
                                            if (isPressed(8)) {
                                                loadLevel(lineWidth - 1);
                                                highlightFirst();
                                            } else if (isPressed(16)) {
                                                loadLevel(lineWidth + 1);
                                                highlightSecond();
                                            }
                                        } else if (isPressed(8) && lineWidth > firstItem) {
                                            selectPage(lineWidth - 1, false);
                                            highlightFirst();
                                            redrawPanel(false);
                                        } else if (isPressed(16) && lineWidth < lastItem) {
                                            selectPage(lineWidth + 1, false);
                                            highlightSecond();
                                            redrawPanel(false);
                                        }
                                        break;

                                    case 11:
                                        updateMenu();
                                        // Status 4 or key 4 goes back and result 2 moves on. Key 1
                                        // without 2048 equips selectedSlot and shows the dialog.
                                        if (Game.hasStatus(4) || isPressed(4)) {
                                            applyState(10);
                                        } else if (Game.hasResult(2)) {
                                            applyState(12);
                                        } else if (isPressed(1) && !isPressed(2048)) {
                                            Game.player.equip(selectedSlot);
                                            Game.showDialog(4, 2);
                                        }
                                        break;

                                    case 12:
                                        updateMenu();
                                        if (Game.hasStatus(4) || isPressed(4)) {
                                            applyState(11);
                                        } else if (Game.hasResult(2)) {
                                            applyState(13);
                                        } else if (isPressed(1) && !isPressed(2048)) {
                                            // Toggles the item: it is added when findItem returns
                                            // -1 and removed otherwise. The dialog gets 2 as its
                                            // second value exactly when the item count is 5, and 0
                                            // otherwise.
                                            int l2 = selectedSlot;
                                            if (Game.player.findItem(0, l2) == -1)
                                                Game.player.addItem(l2);
                                            else
                                                Game.player.removeItem(l2);
                                            Game.showDialog(4, 5 == Game.player.getItemCount() ? 2 : 0);
                                        }
                                        break;

                                    // Name entry. clickX is the character position and blinkIndex
                                    // the letter index within it.
                                    case 13: {
                                        boolean flag = false;
                                        if (Game.isSelectPressed()) {
                                            if (Game.confirmName() != 0)
                                                applyState(18);
                                        } else if (isPressed(4)) {
                                            int k2 = clickX;
                                            flag = k2 == 0 && blinkIndex == 0;
                                            if (!flag) {
                                                if (clickX != 0)
                                                    clickX--;
                                                blinkIndex = Game.letterAt(clickX);
                                                // Deleting while already at position 0 resets the
                                                // letter and the cursor to 0.
                                                if (clickX == 0 && k2 == 0) {
                                                    blinkIndex = 0;
                                                    Game.setCursor(0, 0);
                                                }
                                                Game.setNameLength(clickX + 1);
                                            }
                                        } else if (Game.isBackPressed()) {
                                            flag = true;
                                        } else if (isPressed(8)) {
                                            if (clickX != 0)
                                                clickX--;
                                            blinkIndex = Game.letterAt(clickX);
                                            Game.setNameLength(clickX + 1);
                                        } else if (isPressed(17)) {
                                            // Key mask 17 advances at most to position 7, which
                                            // gives eight positions; the new position starts at
                                            // letter 0.
                                            if (clickX < 7) {
                                                clickX++;
                                                blinkIndex = 0;
                                            }
                                            Game.setCursor(clickX, blinkIndex);
                                        } else if (isPressed(32)) {
                                            // Keys 32 and 64 change the letter index with no
                                            // bounds check here; the new value is passed to
                                            // setCursor.
                                            blinkIndex++;
                                            Game.setCursor(clickX, blinkIndex);
                                        } else if (isPressed(64)) {
                                            blinkIndex--;
                                            Game.setCursor(clickX, blinkIndex);
                                        }
                                        if (flag)
                                            applyState(12);
                                        break;
                                    }

                                    case 17:
                                        if (isPressed(1) || Game.isSelectPressed())
                                            applyState(7);
                                        else if (Game.isBackPressed())
                                            applyState(10);
                                        break;

                                    case 18:
                                        if (isPressed(1) || Game.isSelectPressed()) {
                                            // Confirming stores the edited name buffer as the
                                            // first name and saves the names before starting town
                                            // play.
                                            Game.names[0] = cursorBuffer;
                                            Game.storeNames();
                                            Game.beginGame();
                                            setState(0, -1);
                                        } else if (Game.isBackPressed()) {
                                            applyState(13);
                                        }
                                        break;

                                    case 19:
                                        if (isPressed(1) || Game.isSelectPressed())
                                            applyState(3);
                                        else if (Game.isBackPressed())
                                            applyState(7);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            // Timers and animations below always run, after input, whatever path
                            // handled input above.
                            Game.tick(frameDelta);
                            int k1 = frameDelta;
                            if (menuState == 1) {
                                switch (loadStep) {
                                    case 0:
                                        menuButtons = new short[15];
                                        initMenu(-1);
                                        // loadStep advances before startLoading is called, so the
                                        // next frame polls isLoaded(4).
                                        loadStep++;
                                        Game.startLoading();
                                        break;

                                    case 1:
                                        if (Game.isLoaded(4))
                                            loadStep++;
                                        break;

                                    case 2:
                                        // Runs each frame at step 2 until applyState moves
                                        // menuState off the loading screen.
                                        applyState(startMenuState);
                                        break;

                                    default:
                                        break;
                                }
                            } else {
                                updateScroll(k1);
                                // Menu music 1 is started on every screen except 4 and 5 whenever
                                // sound is enabled and another track is playing.
                                if (menuState != 5 && menuState != 4 && SoundManager.enabled && Game.currentMusic != 1)
                                    Game.playMusic(1);
                                switch (menuState) {
                                    case 6:
                                        elapsedMillis += k1;
                                        break;

                                    case 10:
                                        showFrame(k1, false);
                                        leftTrack.update(k1);
                                        // When a track's clip finishes, it falls back to a looping
                                        // idle clip, so arrow press animations return to idle on
                                        // their own.
                                        if (!leftTrack.isRunning())
                                            leftTrack.play(313, 20);
                                        rightTrack.update(k1);
                                        if (!rightTrack.isRunning())
                                            rightTrack.play(311, 20);
                                        updateSlots(k1);
                                        cameraX = approachValue(cameraX, cameraTargetX, k1, 8);
                                        cameraY = approachValue(cameraY, cameraTargetY, k1, 8);
                                        // Once either axis is within 32768 of its target it snaps
                                        // there, so the camera ends exactly on the target instead
                                        // of relying on approachValue to close the last gap.
                                        if (Math.abs(cameraX - cameraTargetX) < 32768)
                                            cameraX = cameraTargetX;
                                        if (Math.abs(cameraY - cameraTargetY) < 32768)
                                            cameraY = cameraTargetY;
                                        break;

                                    case 11:
                                        showFrame(k1, true);
                                        break;

                                    case 12:
                                        showFrame(k1, true);
                                        // This screen advances the scroll a second time in the
                                        // same frame.
                                        updateScroll(k1);
                                        break;

                                    case 13:
                                        blinkTick += k1;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            // An open popup is drawn over its background instead of the screen's
                            // own content.
                            if (popupOpen != -1) {
                                if (popupOpen == 6) {
                                    if (menuState == 4)
                                        drawPanel2(77);
                                    else
                                        drawHeader();
                                    redrawMenu();
                                } else {
                                    drawHeader();
                                    redrawMenu2();
                                    Game.drawSoftKeys();
                                }
                            } else {
                                switch (menuState) {
                                    case 1:
                                        drawMenu(false);
                                        break;

                                    case 4:
                                        drawPanel2(77);
                                        redrawMenu();
                                        break;

                                    case 5:
                                        drawPanel2(77);
                                        drawPanel(1);
                                        Game.drawSoftKeys();
                                        break;

                                    case 6: {
                                        // For the first 2000 ms only the splash is drawn. After
                                        // that, the title is built in layers that appear as phase
                                        // rises from 8 to 13.
                                        if (elapsedMillis < 2000) {
                                            drawPanel2(60);
                                            drawFrame(88, 0, 88, 110);
                                            break;
                                        }
                                        drawPanel2(77);
                                        drawHeader();
                                        if (phase >= 12) {
                                            drawFrame(89, 8, 88, 110);
                                            if (phase == 12)
                                                drawLevelBar(0 - elapsedMillis, 0);
                                        }
                                        if (phase >= 11) {
                                            drawFrame(89, 6, 88, 110);
                                            if (phase == 11)
                                                drawLevelBar(0 - elapsedMillis, 0);
                                        }
                                        drawFrame(89, 0, 88, 110);
                                        // slideX stays at 88 except during phase 10, when it comes
                                        // from scaleInRange. l3 shifts frame 1 and its text left
                                        // with it; for example, slideX 60 gives l3 = -28.
                                        int slideX = 88;
                                        if (phase == 10)
                                            slideX = scaleInRange(176, 88, 0);
                                        int l3 = Math.min(0, slideX - 88);
                                        if (phase >= 8) {
                                            int i1 = -getFrameHeight(89, 1);
                                            int l4 = 110;
                                            // During phase 8 the frame's y comes from
                                            // scaleInRange, starting from the negative frame
                                            // height, and its backing frame 2 is drawn only once y
                                            // has reached 110.
                                            if (phase == 8)
                                                l4 = scaleInRange(i1, 110, 0);
                                            if (l4 >= 110)
                                                drawFrame(89, 2, 88, 110);
                                            drawFrame(89, 1, l3 + 88, l4);
                                            drawMarker(bounds, 89, 9, 1);
                                            int i4 = l3 + 88 + bounds[0] + 50;
                                            int j4 = l4 + bounds[1] + 20;
                                            drawTextById(getLabel(6), 5, i4, j4, 3);
                                        }
                                        if (phase >= 9) {
                                            int k3 = 88;
                                            if (phase == 9)
                                                k3 = scaleInRange(0, 88, 0);
                                            drawMarker(bounds, 89, 3, 0);
                                            int j2 = k3 + l3 + bounds[0];
                                            int i3 = 110 + bounds[1];
                                            drawTextById(getLabel(5), 3, j2, i3, 3);
                                        }
                                        if (phase >= 10) {
                                            drawFrame(89, 4, slideX, 110);
                                            if (slideX <= 88)
                                                drawFrame(89, 5, slideX, 110);
                                        }
                                        // In phase 13 the banner is visible for the first 375 ms
                                        // of every 750 ms cycle, so it blinks at a steady rate.
                                        if (phase == 13 && elapsedMillis % 750 < 375) {
                                            drawMarker(bounds, 89, 7, 0);
                                            Font.select(cacheObjects[0]);
                                            drawLines(Font.get(15, (Drawable) null), bannerTiles, 1, bannerTiles[0], 88 + bounds[0], 110 + bounds[1], 17);
                                        }
                                        break;
                                    }

                                    case 7:
                                        drawHeader();
                                        drawStats();
                                        break;

                                    case 8: {
                                        // Builds two text lines, each a label, a score, a
                                        // separator text and the player's total. They are stored
                                        // in slots -9 and -8, and those ids are placed in
                                        // commandQueue for panel 3.
                                        Drawable s = nextTextBuffer();
                                        appendText(525);
                                        appendInt(Game.getScore());
                                        appendText(8);
                                        appendInt(Game.player.getTotal());
                                        storeSlot(-9, s);
                                        commandQueue[1] = -9;
                                        s = nextTextBuffer();
                                        appendText(524);
                                        appendInt(Game.getBestScore());
                                        appendText(8);
                                        appendInt(Game.player.getTotal());
                                        storeSlot(-8, s);
                                        commandQueue[2] = -8;
                                        drawPanel(3);
                                        Game.drawSoftKeys();
                                        break;
                                    }

                                    case 10:
                                        drawLevelSelect();
                                        break;

                                    case 11:
                                        drawPanel(18);
                                        drawCursor(176, 205, true);
                                        Game.drawSoftKeys();
                                        break;

                                    case 12:
                                        drawPanel(19);
                                        drawCursor(176, 205, true);
                                        Game.drawSoftKeys();
                                        break;

                                    case 13:
                                        drawOptions();
                                        break;

                                    // Screens 17, 18 and 19 redraw the screen they overlay and
                                    // then draw panel 1 and the soft keys on top.
                                    case 17:
                                        drawLevelSelect();
                                        drawPanel(1);
                                        Game.drawSoftKeys();
                                        break;

                                    case 18:
                                        drawOptions();
                                        drawPanel(1);
                                        Game.drawSoftKeys();
                                        break;

                                    case 19:
                                        drawHeader();
                                        drawStats();
                                        drawPanel(1);
                                        Game.drawSoftKeys();
                                        break;

                                    default:
                                        break;
                                }
                            }
                            limitFrameRate();
                            return;
                        }

                        case 2:
                            // Leaving the front end releases its resources and stops music with
                            // -1.
                            Game.releaseResources(3076, -1);
                            Game.playMusic(-1);
                            break;

                        default:
                            break;
                    }
                    return;

                case 2:
                    switch (j) {
                        case 0:
                            Font.prepare(2);
                            // If the task isn't available, control goes straight back to front-end
                            // screen 7.
                            if (!currentTask.isAvailable()) {
                                setState(1, 7);
                                break;
                            }
                            currentTask.open("MAIN_MENU");
                            break;

                        case 1:
                            currentTask.update();
                            // The task is drawn only while active. Once it is inactive, the next
                            // state switch returns to the front end.
                            if (currentTask.isActive())
                                currentTask.draw(clipRegion);
                            if (!currentTask.isActive())
                                setState(1, 7);
                            limitFrameRate();
                            break;

                        case 2:
                            Font.release();
                            break;

                        default:
                            break;
                    }
                    return;

                case 3:
                    switch (j) {
                        case 0:
                            // The configuration screen receives the setState parameter on entry.
                            Config.enter(cycleCount);
                            return;

                        case 1:
                            Config.update();
                            return;

                        case 2:
                            Config.exit();
                            return;

                        default:
                            return;
                    }

                default:
                    return;
            }
        } catch (Exception exception) {
            exception.getMessage();
            exception.printStackTrace();
        }
    }

    // Keeps each frame at least 20 ms long
    public static void limitFrameRate() {
        // Sound is updated and the frame wait runs before the clock is read, so their time counts
        // toward the 20 ms. If only 12 ms have passed since the last stamp, this sleeps 8 ms.
        SoundManager.update();
        waitFrame();
        if ((currentTime = TimeSource.now()) - lastTickTime < 20L) {
            long l = 20L - (currentTime - lastTickTime);
            try {
                Thread.sleep(l);
            } catch (Exception exception) {
            }
        }
        // The clock is stamped after any sleep, so the next frame is measured from the end of this
        // one.
        lastTickTime = TimeSource.now();
    }

    /**
     * Records free memory, runs the collector, then yields up to 10 times. It returns early as
     * soon as free memory reads lower than the first reading.
     */
    public static void collectGarbage() {
        long l = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < l)
                return;
        }
    }

    /**
     * Returns the same clock that the frame timing uses.
     */
    public static long currentTimeMillis() {
        return TimeSource.now();
    }
}
