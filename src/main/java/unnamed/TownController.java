/*
 * Runs the town scene as a state machine kept entirely in static fields. beginSession resets the
 * session, maps a mode code to playMode and a requested state, and enters the loading state 1.
 * After that, updateGame runs once per frame: it reads input for the topmost UI layer or the
 * current screenMode, runs a loading step or the state's update, then draws through
 * handleScreenState. enterState changes the state, and refreshFlags picks the soft keys using the
 * same layer priority as the input code. Entities live in entityStack and are read through cached
 * arrays; new characters share three sprite slots loaded by assignSlots and processPendingSlot.
 * Player actions pass through a three-entry queue, and a letter-box transition runs the effects of
 * sleeping and of work shifts.
 */
package unnamed;

import java.util.Stack;

public final class TownController {

    /**
     * Values of playMode. beginSession resets to MODE_LIFE every session, then switches to
     * MODE_IDENTITY for the mode codes 99 and 98 or to MODE_PUZZLE for 100. The mode then picks
     * the map loader, the asset set, the ambient sounds and the periodic behaviour of the play
     * state.
     */
    public static final int MODE_LIFE = 0;
    public static final int MODE_PUZZLE = 1;
    public static final int MODE_IDENTITY = 2;

    /**
     * Raised by message follow-up 8 together with a queued exit. On the first play-state frame
     * that gets past the pending-event checks, it is cleared and the clock advances by 400 * 1000
     * in the unit advanceTime takes.
     */
    public static boolean restartRequested;
    /**
     * Shared scratch buffer for frame markers, anchors, entity positions and relationship details.
     * Every call that fills it overwrites the earlier values, so they must be read before the next
     * such call.
     */
    public static int[] offsetBuf = new int[10];
    /**
     * Current screen state. It changes only through enterState, either directly or through
     * pendingState. Input, soft keys, per-frame updates and drawing all switch on it: 1 runs the
     * loading steps and 5 is the play state, the only state whose entry unlocks input.
     */
    public static int screenMode;
    /**
     * Milliseconds spent in the current state: enterState sets it to zero and each updateGame adds
     * the capped frame delta.
     */
    public static int tickCounter;
    /**
     * Deferred state change set by queueExit, by the save paths and by the leave confirmation. The
     * next input pass enters it before reading anything else, so the switch happens outside the
     * handler that asked for it.
     */
    private static int pendingState;
    /**
     * Exit target and parameter: leaveTo stores 0 and its destination, queueExit and exitTo store
     * their arguments, and beginSession resets both to -1.
     */
    public static int exitTarget;
    public static int exitParam;
    /**
     * State to enter at loading step 5. beginSession turns -1, 98 and 100 into 5. The value 99
     * stays until loading step 1 reads it as the world-map resume flag, and in life mode 96 stays
     * until step 1 puts the player at a rest spot; both are then replaced with 5.
     */
    private static int requestedMode;
    public static byte playMode = MODE_LIFE;
    /**
     * Mode before this session. For the codes 99, 98 and 100, beginSession copies playMode after
     * resetting it, so this ends up MODE_LIFE. For any other code it keeps the mode of the
     * previous session. The workplace intro message checks it.
     */
    public static byte previousPlayMode = MODE_LIFE;
    /**
     * Set on every enterState and cleared only when state 5 is entered. The action menu and the
     * popup take input and draw only while it is clear.
     */
    private static boolean inputLocked;
    /**
     * Combined height of frames 254 and 253, the bars under the scene, measured at session start.
     */
    private static int layoutOffset;
    /**
     * Scene panel width, fixed at 176. It sizes the letter-box bars, the places frame and the
     * camera shift used while a menu is open.
     */
    public static int panelWidth;
    /**
     * Scene panel height: 205 minus layoutOffset.
     */
    public static int panelHeight;
    /**
     * Number of 26-pixel action-menu rows that fit the panel. With layoutOffset 35 the panel is
     * 170 high, so 6 rows fit. beginPlacement paginates longer menus and stores this value as the
     * row limit.
     */
    private static short maxRows;
    /**
     * Loading step from 0 to 5. Each frame in state 1 runs one step, and most steps move on by
     * one; step 2 waits until assets are ready.
     */
    private static int loadingStep;
    /**
     * Sprite bank row of the character being loaded, which is also its index in slotAssignments.
     */
    private static int selectedRow;
    /**
     * Character whose sprites are loading, or -1 when none; beginSession starts it at 0.
     * createEntity counts a new character as pending only while this is -1 or the loading state
     * runs.
     */
    private static int pendingCharacterId;
    /**
     * 32-entry colour arrays filled by getCharacterColours and passed to the sprite loaders. Slot
     * loading, the player view and the relationship portrait all share them, and updateSlotView
     * overwrites them.
     */
    private static int[] sourceColours = new int[32];
    private static int[] targetColours = new int[32];
    /**
     * Characters created but not yet handled by processPendingSlot. While it is above zero the
     * play state moves to state 6, and loading step 3 drains it in a loop.
     */
    private static byte pendingSlots;
    /**
     * Three sprite slots holding character ids, with -1 meaning free. A slot's index is the bank
     * row its sprites load into, and a free slot is required before a character can be spawned.
     */
    private static byte[] slotAssignments;
    /**
     * Set when the fee of state 21 is paid, cleared by backing out. On the return to state 5 from
     * 21 it makes the player start action 137.
     */
    public static boolean soundQueued;
    /**
     * Time of the first markStartTime call, -1 before it. In identity mode, ambient tracks wait
     * until 12 s after it.
     */
    private static long lastTick;
    /**
     * True while a tip is up. It takes input after the menus and popup, and it blocks the
     * pending-event checks of the play state.
     */
    public static boolean showingTip;
    /**
     * Kind of the last tip requested. showTip stores it before the already-shown check, so a
     * suppressed tip still changes it. Kind 0 gets two soft keys, and confirming it chains to tip
     * 1.
     */
    private static byte tipKind;
    /**
     * Text and title ids chosen by showTip; drawScene passes them to enqueueCommand while the tip
     * is up.
     */
    private static int tipTextId;
    private static int tipTitleId;
    /**
     * Frame delta of the last play-state update, returned by getLastFrameDelta; other states leave
     * it unchanged.
     */
    private static int lastFrameDelta;
    /**
     * Clock meter. drawScene re-selects its animation every frame (305 idle, 303 fast forward, 304
     * otherwise), and updateGame advances it outside loading.
     */
    public static Animation mainMeter;
    /**
     * Markers beside each active event line: secondaryMeter when event flag bit 1 is set,
     * tertiaryMeter otherwise. Both animate only while isIdle is false.
     */
    private static Animation secondaryMeter;
    private static Animation tertiaryMeter;
    /**
     * Money shown in the status bar. Each frame outside loading moves it toward the real balance
     * with approachValue, so the number rolls instead of jumping.
     */
    private static int displayedMoney;
    /**
     * What confirming message state 9 does. 0 returns to play; 1 calls leaveTo(98); 2 cancels a
     * running action 133 and returns to play; 3, 4 and 7 open panels 5, 6 and 8; 5 starts scene 3;
     * 6 sets location 0 and leaves with 5; 8 also raises restartRequested.
     */
    private static int followUpAction;
    /**
     * Transition phase: 0 none, 1 bars closing, 2 held closed, 3 opening. It is only changed
     * through setTransitionPhase.
     */
    private static int transitionPhase;
    /**
     * Player action captured when the transition began. Its effect runs when phase 1 completes,
     * and action 133 also has an effect when phase 3 ends.
     */
    private static int transitionAction;
    /**
     * Letter-box amount: 0 to 1000 while closing or opening, and up to 1500 while held closed,
     * where drawScene clamps it to 1000.
     */
    private static int transitionProgress;
    /**
     * First and second ticker text ids; -1 means no ticker.
     */
    private static short tickerTextId;
    private static short tickerSecondTextId;
    /**
     * Milliseconds since the ticker appeared, counted only while one shows. It drives the blinking
     * of the first second and the 2-second wait before scrolling.
     */
    private static int accumulatedTime;
    /**
     * Ticker scroll distance and the point past which the ticker is dropped, both in 16.16 pixels.
     */
    private static int scrollOffset;
    private static int scrollLimit;
    /**
     * Camera target in 16.16 map pixels, computed by updateCamera and clamped to the map.
     */
    private static int targetCamX;
    private static int targetCamY;
    /**
     * Camera speed in 16.16 pixels per millisecond, kept within plus or minus maxSpeed in
     * stepCamera.
     */
    private static int velocityX;
    private static int velocityY;
    /**
     * Velocity of the previous step. Comparing it with the new direction tells stepCamera whether
     * to keep accelerating or to restart slowly.
     */
    private static int lastDeltaX;
    private static int lastDeltaY;
    /**
     * True when both axes reached the target in the last step. The transition advances, and its
     * bars show, only while it holds.
     */
    public static boolean cameraSettled;
    /**
     * Entity the camera follows instead of the cursor target.
     */
    private static Entity focusedEntity;
    /**
     * Set when setFocus is given null. It keeps the cursor moving with the scroll until
     * clearFocus.
     */
    private static boolean focusCleared;
    /**
     * Cached arrays of entityStack and of its characters, rebuilt by getEntities and getCharacters
     * when marked dirty. The same array object is reused while the size stays the same.
     */
    private static Entity[] entityList;
    private static Character[] characterList;
    /**
     * The type 0 character, set by createEntity; most player logic reads it directly.
     */
    public static Character activeCharacter;
    /**
     * Master list of live entities. Every add and remove must set entityListDirty, and
     * characterListDirty for characters.
     */
    private static Stack entityStack;
    private static boolean entityListDirty;
    private static boolean characterListDirty;
    /**
     * True while the action menu for placementTarget is open.
     */
    public static boolean placementActive;
    /**
     * Whether the action menu shows a sub menu, and the row to restore when back leaves it (-1
     * when none).
     */
    private static boolean inSubMenu;
    private static short parentMenuRow;
    /**
     * Menu arrays in this class keep the item count at index 0, the selected row at 2 and the
     * visible-row limit at 4, with entries from index 5 on; the reads of [0], [2], [4] and 5 + [2]
     * rely on this.
     */
    private static short[] actionMenuItems;
    /**
     * Action code for each action-menu entry. -4 closes the menu, -3 removes the target from the
     * queue, -2 opens a sub menu, 108 and 109 lead to character lists, and 99 leads to item
     * choices. Any other code is queued as an action.
     */
    private static short[] actionMenuArgs;
    /**
     * Copy of the full action list, used by paginateMenu and to rebuild the menu when leaving a
     * sub menu.
     */
    private static short[] actionMenuArgsCopy;
    /**
     * Entity whose action menu is open; null otherwise.
     */
    private static Entity placementTarget;
    /**
     * Main menu layer; when open it takes input first and draws on top.
     */
    public static boolean menuOpen;
    private static short[] mainMenuItems;
    /**
     * Main menu page: 0 is the item list, 1 to 4 are confirmation messages and 5 is the debug
     * list.
     */
    private static int menuPage;
    /**
     * Popup opened with the select key, and its item array.
     */
    private static boolean popupOpen;
    private static short[] popupItems;
    /**
     * Places list; its entries are the indices of unlocked towns.
     */
    public static boolean placesListOpen;
    private static short[] placeItems;
    /**
     * Info screen tab: 0 to 6 cycle with left and right, 9 and 10 are detail views, -1 means none.
     */
    public static int subScreen;
    /**
     * Character whose portrait is loaded into bank 1, so updateSelectedSlot reloads only on a
     * change.
     */
    private static int lastCharacterId;
    /**
     * Index into the relationship list of the character shown in detail view 9.
     */
    private static int selectedIndex;
    /**
     * Widest name, skill label and motive label, measured once when first needed (0 means not yet
     * measured) and kept across sessions.
     */
    private static int maxNameWidth;
    private static int maxSkillNameWidth;
    private static int maxMotiveNameWidth;
    /**
     * Collection opened from the inventory, and the inventory row to return to.
     */
    private static int selectedCollection;
    private static int savedPosition;
    /**
     * Job and level on the offer and requirement screens; -1 means no job.
     */
    private static int selectedJobId;
    private static int selectedJobLevel;
    /**
     * Pay read when entering state 11, shown on the promotion panel.
     */
    private static int promotionPay;
    /**
     * True once the player has quit in state 13; it changes the keys and what select does.
     */
    private static boolean jobQuit;
    /**
     * Checked by the play state: when set, it is cleared along with the alarm, and message 679 is
     * shown with follow-up 7.
     */
    public static boolean isPaused;
    /**
     * Set by requestWishOffer. The play state clears it and opens state 14 if an offer exists.
     */
    private static boolean wishOfferPending;
    /**
     * Four wish meters drawn 16 pixels apart in the bottom bar.
     */
    private static Animation[] barMeters;
    /**
     * Item shown on the skill screen. When it is not -1 the play state enters state 15, and
     * confirming that state resets it.
     */
    private static int selectedSkillId;
    /**
     * Milliseconds since the last periodic mode update. Identity, life and puzzle modes each
     * compare it with their own interval.
     */
    private static int actionTimer;
    /**
     * Milliseconds since the last ambient track; it is compared with ambientInterval.
     */
    private static int soundTimer;
    /**
     * Tracks to pick from and the interval between them. null means no ambient sound in this
     * scene.
     */
    private static short[] ambientTracks;
    private static int ambientInterval;
    /**
     * Milliseconds the player has been idle in the play state. isLongIdle is true above 20000.
     */
    private static int longIdleTicks;
    /**
     * Base time of the knock check. It is set once, the first time house 0 loads, and never reset.
     */
    private static int startTime = 0;
    /**
     * Percent chance that a visitor knocks. It starts at 5 on house 0 and grows after each failed
     * check.
     */
    private static int knockChance = 0;
    /**
     * Track lists chosen in loading step 4. While an array is empty, the ambient check never plays
     * a track.
     */
    private static short[] noTracks = new short[0];
    private static short[] foodTracks = new short[0];
    private static short[] excavationTracks = new short[0];
    private static short[] barteringTracks = new short[0];
    private static short[] languageTracks = new short[0];
    /**
     * Number of used queue entries, 0 to 3; slot 0 is the action running now.
     */
    private static int queuedCount;
    /**
     * Action, target and the two arguments of each queue entry, kept in parallel arrays.
     */
    private static int[] queuedActions;
    private static Entity[] queuedTargets;
    private static int[] queuedArgsA;
    private static int[] queuedArgsB;
    /**
     * Score shown by the score bar, in 16.16 percent, eased toward the real score.
     */
    private static int scoreValue;
    /**
     * Seconds to add to the clock in one step once no transition runs.
     */
    public static int pendingDelaySeconds;
    /**
     * Meter drawn by showFooter outside state 19.
     */
    public static Animation footerMeter;
    /**
     * Shop sub mode (0 list, 1 leave), the shop's entity type, and the amount to trade: positive
     * buys, negative sells.
     */
    private static int shopMode;
    private static int shopType;
    private static int tradeAmount;
    /**
     * Codes and labels of the debug page, parallel by row.
     */
    private static short[] mMenuCodes;
    private static Drawable[] mMenuLabels;
    /**
     * Time of the previous frame, and the capped delta measured from it.
     */
    private static long lastFrameTime;
    private static int frameDelta;

    public static boolean isLifeMode() {
        return playMode == MODE_LIFE;
    }

    public static boolean isIdentityMode() {
        return playMode == MODE_IDENTITY;
    }

    public static boolean isPuzzleMode() {
        return playMode == MODE_PUZZLE;
    }

    /**
     * Starts a sprite load for the first of the three slots whose character still has spriteBank
     * -1. It records the row and character, fills the colour arrays and restarts the asset loader;
     * processPendingSlot finishes the load. If no slot needs loading, nothing changes,
     * pendingCharacterId included.
     */
    private static void assignSlots() {
        for (int i = 0; i < 3; i++) {
            byte characterId;
            if ((characterId = slotAssignments[i]) != -1 && findCharacterById(characterId).spriteBank == -1) {
                selectedRow = i;
                pendingCharacterId = characterId;
                Game.town.getCharacterColours(characterId, sourceColours, targetColours);
                Game.restartAssetLoading();
                return;
            }
        }
    }

    /**
     * Index of the first slot holding -1. The checks in this class treat a result of -1 as all
     * three slots taken.
     */
    public static int findFreeSlot() {
        return GameGraphics.indexOfByte(-1, slotAssignments);
    }

    /**
     * Advances the load started by assignSlots and uses up one pending count when the load
     * completes. A character that got no slot, or whose sprites were already loaded, is still
     * counted in pendingSlots; the -1 branch uses up that count without loading.
     */
    private static void processPendingSlot() {
        // No load in progress: use up one count and do nothing else.
        if (pendingCharacterId == -1) {
            pendingSlots--;
            return;
        }
        int row = selectedRow;
        int characterId = pendingCharacterId;
        // loadAssets returns true once the loading is done; only then is the icon placed and
        // the sprite bank recorded.
        if (Game.loadAssets(Game.data.getCharacterAttribute(characterId, 0) == 0 ? 512 : 256, sourceColours, targetColours, row)) {
            // Portrait entry: character attribute 0 picks the group 38 to 41 or 30 to 33, and
            // attribute 2 picks the member, with any value above 2 taking the last. For example,
            // attribute 0 = 1 with variant 2 gives entry 32.
            int variant = Game.data.getCharacterAttribute(characterId, 2);
            GameGraphics.ensureCachedEntry(Game.data.getCharacterAttribute(characterId, 0) == 0
                    ? variant == 0 ? 38 : variant == 1 ? 39 : variant == 2 ? 40 : 41
                    : variant == 0 ? 30 : variant == 1 ? 31 : variant == 2 ? 32 : 33, sourceColours, targetColours, row);
            // Recording the bank keeps assignSlots from picking this character again.
            findCharacterById(characterId).spriteBank = row;
            pendingCharacterId = -1;
            selectedRow = row + 1;
            pendingSlots--;
            // Finishing the player's slot also reloads the player view in bank 0.
            if (characterId == 0) {
                updateSlotView();
            }
            // Moves on to the next slot whose character has no sprite bank yet.
            if (pendingSlots > 0) {
                assignSlots();
            }
        }
    }

    /**
     * Refills the colour arrays for character 0 and loads its full asset set into bank 0.
     * Character attribute 0 chooses 4096 or 8192, the same test the slot loader uses.
     */
    private static void updateSlotView() {
        Game.town.getCharacterColours(0, sourceColours, targetColours);
        Game.loadAllAssets(Game.data.getCharacterAttribute(0, 0) == 0 ? 4096 : 8192, sourceColours, targetColours, 0);
    }

    /**
     * Resets every per-session field, allocates the reusable arrays and animations only the first
     * time, maps the mode code to playMode and requestedMode, and enters loading state 1. The
     * loading steps read the fields set here, so it must run before updateGame drives a new scene.
     */
    public static void beginSession(int mode) {
        // The result of this first call is not used.
        GameGraphics.getFrameHeight(253, 0);
        Game.data.resetDaily();
        if (GameGraphics.leftArrow == null) {
            GameGraphics.leftArrow = new Animation();
            GameGraphics.rightArrow = new Animation();
        }
        screenMode = 0;
        tickCounter = 0;
        pendingState = 0;
        exitTarget = -1;
        exitParam = -1;
        inputLocked = false;
        // The scene panel gets what remains of 205 pixels once the two bars are taken off.
        layoutOffset = GameGraphics.getFrameHeight(254, 0) + GameGraphics.getFrameHeight(253, 0);
        panelWidth = 176;
        panelHeight = 205 - layoutOffset;
        maxRows = (short) (panelHeight / 26);
        selectedRow = 0;
        pendingCharacterId = 0;
        pendingSlots = 0;
        // Identity mode keeps its previous sprite slots; other modes free all three.
        if (!isIdentityMode()) {
            if (slotAssignments == null) {
                slotAssignments = new byte[3];
            }
            GameGraphics.fillBytes(slotAssignments, -1);
        }
        lastTick = -1L;
        showingTip = false;
        lastFrameDelta = 0;
        // The money counter starts at the real balance, so it does not roll up from an old value.
        displayedMoney = Game.data.getMoney();
        followUpAction = 0;
        transitionPhase = 0;
        tickerTextId = -1;
        tickerSecondTextId = -1;
        GameGraphics.targetEntity = null;
        GameGraphics.selectedIndex = 0;
        GameGraphics.gliding = false;
        GameGraphics.leftHeld = false;
        GameGraphics.rightHeld = false;
        GameGraphics.downHeld = false;
        GameGraphics.upHeld = false;
        targetCamX = 0;
        targetCamY = 0;
        velocityX = 0;
        velocityY = 0;
        lastDeltaX = 0;
        lastDeltaY = 0;
        cameraSettled = false;
        focusedEntity = null;
        focusCleared = false;
        entityList = null;
        characterList = null;
        activeCharacter = null;
        // Allocated once and emptied each session, so entities of an earlier scene are gone before
        // loading.
        if (entityStack == null) {
            entityStack = new Stack();
        }
        entityStack.removeAllElements();
        entityListDirty = true;
        characterListDirty = true;
        placementActive = false;
        inSubMenu = false;
        parentMenuRow = 0;
        // Action-menu arrays of 55 shorts, allocated in the first session and reused afterwards.
        if (actionMenuItems == null) {
            actionMenuItems = new short[55];
            actionMenuArgs = new short[55];
            actionMenuArgsCopy = new short[55];
        }
        placementTarget = null;
        menuOpen = false;
        // Main menu, built once. In handleMenuCode, 49 closes the menu, 41 and 42 select menus 1
        // and 3, and 52, 54, 56 and 58 open pages 2, 3, 4 and 1.
        if (mainMenuItems == null) {
            short[] items = new short[15];
            Game.initMenu(items, 48, GameGraphics.getDefaultMenuRows());
            Game.addMenuItem(items, 49);
            Game.addMenuItem(items, 41);
            Game.addMenuItem(items, 42);
            Game.addMenuItem(items, 52);
            Game.addMenuItem(items, 54);
            Game.addMenuItem(items, 56);
            Game.addMenuItem(items, 58);
            mainMenuItems = items;
        }
        menuPage = 0;
        popupOpen = false;
        if (popupItems == null) {
            popupItems = new short[20];
        }
        placesListOpen = false;
        if (placeItems == null) {
            placeItems = new short[25];
        }
        subScreen = -1;
        lastCharacterId = 0;
        selectedIndex = 0;
        selectedCollection = 0;
        savedPosition = 0;
        selectedJobId = 0;
        selectedJobLevel = 0;
        promotionPay = 0;
        jobQuit = false;
        isPaused = false;
        if (GameGraphics.previousGameState == 1) {
            // A pending wish offer is cleared only when coming from state 1; otherwise one requested earlier
            // carries over.
            wishOfferPending = false;
        }
        selectedSkillId = -1;
        actionTimer = 0;
        soundTimer = 0;
        ambientTracks = null;
        longIdleTicks = 0;
        queuedCount = 0;
        // Three queue entries: slot 0 runs, slots 1 and 2 wait.
        if (queuedActions == null) {
            queuedActions = new int[3];
            queuedTargets = new Entity[3];
            queuedArgsA = new int[3];
            queuedArgsB = new int[3];
        }
        // Every session starts with an empty queue: -1 actions and null targets, so indexOfObject
        // cannot match an old target.
        GameGraphics.fillInts(queuedActions, -1);
        GameGraphics.clearRefs(queuedTargets, null);
        // The score bar starts at the real score.
        scoreValue = Game.data.getScore();
        pendingDelaySeconds = 0;
        GameGraphics.panelStage = 0;
        GameGraphics.savedTarget = null;
        shopMode = 0;
        // Meters and the cursor animation are created once; their frames are set again every
        // session.
        if (mainMeter == null) {
            mainMeter = new Animation();
            secondaryMeter = new Animation();
            tertiaryMeter = new Animation();
            GameGraphics.cursorAnimation = new Animation();
            barMeters = new Animation[4];
            for (int i = 0; i < 4; i++) {
                barMeters[i] = new Animation();
            }
            footerMeter = new Animation();
        }
        mainMeter.setFrame(304, 20);
        secondaryMeter.setFrame(272, 20);
        tertiaryMeter.setFrame(271, 20);
        GameGraphics.cursorAnimation.setFrame(231, 20);
        footerMeter.setFrame(249, 20);
        GameGraphics.loadMenus();
        // When coming from state 1, the destination is cleared as well.
        if (GameGraphics.previousGameState == 1) {
            Game.destinationId = -1;
        }
        // The old mode is kept first. Codes 99, 98 and 100 then set previousPlayMode again from
        // the MODE_LIFE just assigned; code 98 becomes state 5, while 99 is left for loading step
        // 1.
        previousPlayMode = playMode;
        playMode = MODE_LIFE;
        if (mode == 99) {
            previousPlayMode = playMode;
            playMode = MODE_IDENTITY;
        } else if (mode == 98) {
            previousPlayMode = playMode;
            playMode = MODE_IDENTITY;
            mode = 5;
        } else if (mode == 100) {
            previousPlayMode = playMode;
            playMode = MODE_PUZZLE;
            mode = 5;
        } else if (mode == -1) {
            mode = 5;
        }
        requestedMode = mode;
        // Loading runs one step per frame from here on.
        enterState(1);
    }

    /**
     * Refreshes the town view and invalidates cached drawing with a fixed flag set; bit 8 is
     * dropped when the requested game state is 0. It does nothing while the requested game state
     * is 3.
     */
    public static void redrawLayout() {
        if (GameGraphics.requestedGameState == 3) {
            return;
        }
        Game.town.refreshView();
        int flags = 1040348152;
        if (GameGraphics.requestedGameState == 0) {
            flags &= ~8;
        }
        Game.invalidate(flags, -1);
    }

    /**
     * Draws the frame for screenMode once updateGame has finished its state changes. Many panels
     * use numbered text slots: a number is written into a nextBuffer, stored under a negative id
     * with storeSlot, then placed with setSlotText. All of this must happen before drawPanel reads
     * the slots.
     */
    private static void handleScreenState() {
        // draws the screen that belongs to the current state
        switch (screenMode) {
            case 1:
                GameGraphics.drawMenu(false);
                return;
            // Message-style states: the scene is drawn behind, and GameGraphics.openMenu is drawn
            // over it unless the main menu is open.
            case 3:
            case 9:
            case 21:
                drawScene();
                if (!menuOpen) {
                    GameGraphics.openMenu();
                }
                drawStatusBar();
                return;
            case 5:
                drawScene();
                drawStatusBar();
                return;
            // Sprite-slot loading state: only the menu layer and the status bar, no scene.
            case 6:
                GameGraphics.openMenu();
                drawStatusBar();
                return;
            // Tabbed info screen; subScreen picks which panel is filled and drawn.
            case 8:
                switch (subScreen) {
                    case 0:
                        GameGraphics.drawPanel(14);
                        break;
                    case 1:
                        drawJobPanel(false);
                        break;
                    case 2:
                        GameGraphics.applyPaletteColor(77);
                        GameGraphics.fillRect(0, 0, 176, 220);
                        GameGraphics.drawPanel(17);
                        break;
                    case 3:
                        GameGraphics.drawPanel(11);
                        break;
                    // Career panel: the level and salary go into the temporary slots -9 and -8
                    // before drawPanel(10) reads slots 1 to 3.
                    case 4: {
                        GameGraphics.setSlotText(1, Game.data.getCareerNameId());
                        int level = Game.data.getJobLevel();
                        Drawable levelLabel = GameGraphics.nextBuffer();
                        GameGraphics.appendInt(level);
                        GameGraphics.storeSlot(-9, levelLabel);
                        GameGraphics.setSlotText(2, -9);
                        Drawable salaryLabel = GameGraphics.nextBuffer();
                        GameGraphics.appendGroupedInt(Game.data.getSalary());
                        GameGraphics.storeSlot(-8, salaryLabel);
                        GameGraphics.setSlotText(3, -8);
                        GameGraphics.drawPanel(10);
                        break;
                    }
                    // Player name and current town name for panel 16.
                    case 5:
                        GameGraphics.storeSlot(-9, Game.getPlayerName());
                        GameGraphics.setSlotText(1, -9);
                        GameGraphics.setSlotText(2, Game.data.getTownNameId(Game.data.getCurrentTownIndex()));
                        GameGraphics.drawPanel(16);
                        break;
                    case 6:
                        GameGraphics.drawPanel(12);
                        break;
                    // Relationship detail for the character at selectedIndex. With no partner,
                    // text 4 fills both partner lines.
                    case 9: {
                        int characterId = selectedCharacterId();
                        GameGraphics.applyPaletteColor(77);
                        GameGraphics.fillRect(0, 0, 176, 220);
                        GameGraphics.drawHeader(4, 168, 102);
                        GameGraphics.setSlotText(1, Game.data.getNameId(characterId));
                        int partner;
                        if ((partner = Game.data.getPartnerId(characterId)) == -1) {
                            GameGraphics.setSlotText(2, 4);
                            GameGraphics.setSlotText(3, 4);
                        } else {
                            GameGraphics.setSlotText(2, 544);
                            GameGraphics.setSlotText(3, Game.data.getNameId(partner));
                        }
                        int job = Game.data.getJobId(characterId);
                        GameGraphics.setSlotText(4, Game.data.getJobNameId(job));
                        GameGraphics.drawPanelAt(15, 25);
                        GameGraphics.drawHeader(4, 168, 102);
                        break;
                    }
                    // Collection view; the title is the root item of the chosen collection.
                    case 10: {
                        GameGraphics.applyPaletteColor(77);
                        GameGraphics.fillRect(0, 0, 176, 220);
                        GameGraphics.drawHeader(4, 168, 108);
                        int item = Game.town.getCollectionRoot(selectedCollection);
                        GameGraphics.setSlotText(1, Game.town.getItemNameId(item));
                        GameGraphics.drawPanelAt(13, 25);
                        break;
                    }
                    default:
                        break;
                }
                drawStatusBar();
                return;
            // Job offer screen: the job panel when a job is chosen, otherwise only the message
            // over the scene.
            case 10:
                if (selectedJobId != -1) {
                    drawJobPanel(true);
                } else {
                    drawScene();
                    if (!menuOpen) {
                        GameGraphics.openMenu();
                    }
                }
                drawStatusBar();
                return;
            // Promotion message, using the pay captured by enterState(11).
            case 11: {
                GameGraphics.setSlotText(1, 602);
                GameGraphics.setSlotText(2, 547);
                Drawable payLabel = GameGraphics.nextBuffer();
                GameGraphics.appendGroupedInt(promotionPay);
                GameGraphics.storeSlot(-9, payLabel);
                GameGraphics.setSlotText(3, -9);
                drawScene();
                if (!menuOpen) {
                    GameGraphics.drawPanel(20);
                }
                drawStatusBar();
                return;
            }
            // Requirement panel. Form 1 has no stat line, 20 has one and 21 has two, and the
            // second stat decides whenever it is present. For requirements {3, 5, -1, 0} the form
            // is 20, and slot 3 shows the current value of stat 3, then text 8, then 5.
            case 12:
                drawScene();
                if (!menuOpen) {
                    int jobId = selectedJobId;
                    byte[] stats = Game.data.getJobRequirements(jobId, selectedJobLevel);
                    byte stat1 = stats[0];
                    byte value1 = stats[1];
                    byte stat2 = stats[2];
                    byte value2 = stats[3];
                    int ownerName = Game.data.getNameId(Game.data.getEmployerId(jobId));
                    GameGraphics.setSlotText(0, ownerName);
                    GameGraphics.setSlotText(1, ownerName);
                    int form = 1;
                    if (stat1 != -1) {
                        form = 20;
                        GameGraphics.setSlotText(2, ItemTable.getStatNameId(stat1));
                        Drawable statLabel = GameGraphics.nextBuffer();
                        GameGraphics.appendInt(Game.data.getStatValue(stat1));
                        GameGraphics.appendTextId(8);
                        GameGraphics.appendInt(value1);
                        GameGraphics.storeSlot(-9, statLabel);
                        GameGraphics.setSlotText(3, -9);
                    }
                    if (stat2 != -1) {
                        form = 21;
                        GameGraphics.setSlotText(4, ItemTable.getStatNameId(stat2));
                        Drawable statLabel = GameGraphics.nextBuffer();
                        GameGraphics.appendInt(Game.data.getStatValue(stat2));
                        GameGraphics.appendTextId(8);
                        GameGraphics.appendInt(value2);
                        GameGraphics.storeSlot(-8, statLabel);
                        GameGraphics.setSlotText(5, -8);
                    }
                    GameGraphics.drawPanel(form);
                }
                drawStatusBar();
                return;
            case 13:
                drawScene();
                if (!menuOpen) {
                    GameGraphics.openMenu();
                }
                drawStatusBar();
                return;
            case 14:
                drawScene();
                if (!menuOpen) {
                    GameGraphics.drawPanel(24);
                }
                drawStatusBar();
                return;
            case 15:
                drawScene();
                if (!menuOpen) {
                    GameGraphics.drawPanel(25);
                }
                drawStatusBar();
                return;
            // Scene state 16 redraws the town only when needsRedraw is set, then lets GameGraphics
            // tick.
            case 16:
                if (GameGraphics.needsRedraw) {
                    drawScene();
                }
                GameGraphics.tick();
                return;
            case 17:
                switch (shopMode) {
                    // Shop panel for the focused row. A price of 0 or less shows text 610 in place
                    // of a number.
                    case 0: {
                        int item = Game.town.getShopItem(shopType, GameGraphics.getFocusRow());
                        GameGraphics.setSlotText(1, Game.town.getNameId(shopType));
                        int buyPrice;
                        if ((buyPrice = Game.town.getBuyPrice(item)) > 0) {
                            Drawable buyLabel = GameGraphics.nextBuffer();
                            GameGraphics.appendGroupedInt(buyPrice);
                            GameGraphics.storeSlot(-9, buyLabel);
                            GameGraphics.setSlotText(2, -9);
                        } else {
                            GameGraphics.setSlotText(2, 610);
                        }
                        int sellPrice;
                        if ((sellPrice = Game.town.getSellPrice(item)) > 0) {
                            Drawable sellLabel = GameGraphics.nextBuffer();
                            GameGraphics.appendGroupedInt(sellPrice);
                            GameGraphics.storeSlot(-8, sellLabel);
                            GameGraphics.setSlotText(3, -8);
                        } else {
                            GameGraphics.setSlotText(3, 610);
                        }
                        // Cost of the pending trade. A positive amount buys at buyPrice and a
                        // negative one sells at sellPrice; with tradeAmount -3 and sellPrice 40
                        // the cost is 120.
                        int totalCost;
                        if (tradeAmount >= 0) {
                            totalCost = tradeAmount * buyPrice;
                        } else {
                            totalCost = -tradeAmount * sellPrice;
                        }
                        Drawable stockLabel = GameGraphics.nextBuffer();
                        GameGraphics.appendInt(Game.data.getItemCount(item));
                        GameGraphics.appendTextId(8);
                        GameGraphics.appendInt(Game.town.getMaxStock(item));
                        GameGraphics.storeSlot(-7, stockLabel);
                        GameGraphics.setSlotText(4, -7);
                        Drawable amountLabel = GameGraphics.nextBuffer();
                        GameGraphics.appendInt(tradeAmount);
                        GameGraphics.storeSlot(-6, amountLabel);
                        GameGraphics.setSlotText(5, -6);
                        Drawable costLabel = GameGraphics.nextBuffer();
                        GameGraphics.appendGroupedInt(totalCost);
                        GameGraphics.storeSlot(-5, costLabel);
                        GameGraphics.setSlotText(6, -5);
                        GameGraphics.drawPanel(22);
                        break;
                    }
                    default:
                        break;
                }
                drawStatusBar();
                return;
            // States 19 and 20 leave the switch without the status bar; 19 draws its own view
            // first.
            case 19:
                GameGraphics.draw();
                break;
            case 20:
                break;
            default:
                return;
        }
    }

    /**
     * Soft keys, bottom frame 270 and the money counter, right-aligned at marker 0 of that frame.
     */
    public static void drawStatusBar() {
        Game.drawSoftKeys();
        GameGraphics.drawFrame(270, 0, 88, 220);
        GameGraphics.getMarker(offsetBuf, 270, 0, 0);
        int moneyX = 88 + offsetBuf[0];
        int moneyY = 220 + offsetBuf[1];
        Drawable moneyLabel = GameGraphics.nextBuffer();
        GameGraphics.appendGroupedInt(displayedMoney);
        GameGraphics.drawTextAligned(moneyLabel, 2, moneyX, moneyY, 24);
    }

    /**
     * Draws the town, then the queued-action icons, the clock and the letter-box bars. After that
     * it draws one UI layer, tried in this order: main menu, action menu, tip, then the plain
     * scene with an optional popup. Each layer also draws the selection, the overlays and the
     * score bar, and then returns.
     */
    public static void drawScene() {
        Game.town.draw();
        if (!placesListOpen) {
            int left = 0 + panelWidth;
            int firstIconWidth = GameGraphics.getFrameWidth(4, 0);
            int iconWidth = GameGraphics.getFrameWidth(5, 0);
            // Icons are placed by their centre. If both frame widths are 20, the first centre is
            // at (15, 13) and each next one is 22 pixels further right.
            int iconY = 3 + (iconWidth >> 1);
            int iconX = 5 + (iconWidth >> 1);
            int count = queuedCount;
            int[] actions = queuedActions;
            Entity[] targets = queuedTargets;
            // queued actions of the player, the running one drawn first
            for (int i = 0; i < count; i++) {
                int action = actions[i];
                Entity target = targets[i];
                // The running action, at index 0, uses frame 4 and that frame's width.
                int frame = 5;
                int width = iconWidth;
                if (i == 0) {
                    frame = 4;
                    width = firstIconWidth;
                }
                // Icon 87 when nothing else applies, 3 for action 76, 1 for action 137, 6 for a
                // character target outside identity mode, and otherwise the town icon for the
                // target's type.
                int icon = 87;
                if (action == 76) {
                    icon = 3;
                } else if (action == 137) {
                    icon = 1;
                } else if (target != null) {
                    if (target.hasFlag(16384) && !isIdentityMode()) {
                        icon = 6;
                    } else {
                        icon = Game.town.getIconFor(target.getType());
                    }
                }
                GameGraphics.drawFrame(frame, 0, iconX, iconY);
                GameGraphics.drawFrame(icon, 0, iconX, iconY);
                iconX += width + 2;
            }
            // Time and day are placed at markers 0 and 1 of frame 262, which is drawn at x
            // panelWidth.
            int minutes = Game.data.getTimeOfDay();
            Drawable timeLabel = GameGraphics.nextBuffer();
            GameGraphics.appendTime(minutes);
            GameGraphics.drawFrame(262, 0, left, 0);
            GameGraphics.getMarker(offsetBuf, 262, 0, 0);
            int timeX = left + offsetBuf[0];
            int timeY = 0 + offsetBuf[1];
            GameGraphics.getMarker(offsetBuf, 262, 0, 1);
            int dayX = left + offsetBuf[0];
            int dayY = 0 + offsetBuf[1];
            // the Clock option (Game.showClock) shows or hides the time and day
            if (Game.showClock) {
                GameGraphics.drawTextAligned(timeLabel, 2, timeX + 1, timeY + 1, 24);
                GameGraphics.drawTextById(ItemTable.dayNames[Game.data.getDayIndex()], 2, dayX + 1, dayY + 1, 20);
            }
            int anchor;
            int animation;
            // The clock meter uses animation 305 whenever an overlay is up or the state is not 5,
            // 303 in fast forward and 304 otherwise, each at its own marker of frame 262.
            if (isIdle()) {
                anchor = 2;
                animation = 305;
            } else if (Game.data.isFastForward()) {
                anchor = 4;
                animation = 303;
            } else {
                anchor = 3;
                animation = 304;
            }
            mainMeter.setFrame(animation, 4);
            GameGraphics.getMarker(offsetBuf, 262, 0, anchor);
            GameGraphics.drawAnimation(mainMeter, left + offsetBuf[0], 0 + offsetBuf[1]);
        }
        // letter box while moving to another scene
        if (inTransition() && cameraSettled) {
            // The letter-box bar height grows with transitionProgress (0..1000) up to half the panel. With
            // panelHeight 160 and a budget of 500, each bar is 40 + 1 pixels tall.
            int barHeight = (Math.min(transitionProgress, 1000) * panelHeight / 1000 >> 1) + 1;
            GameGraphics.setColor(0);
            GameGraphics.fillRect(0, 0, panelWidth, barHeight);
            GameGraphics.fillRect(0, 0 + panelHeight - barHeight, panelWidth, barHeight);
        }
        // Main menu layer: drawOverlay first, then selection, overlays and score under the menu
        // itself.
        if (menuOpen) {
            GameGraphics.drawOverlay();
            drawSelection();
            drawOverlays();
            drawScoreBar();
            drawMenu();
            return;
        }
        // Action menu layer, shown only once input is unlocked; style 2 for a character target, 4
        // otherwise.
        if (!inputLocked && placementActive) {
            drawSelection();
            drawOverlays();
            drawScoreBar();
            int style = (placementTarget != null && placementTarget.hasFlag(16384) ? 1 : 0) != 0 ? 2 : 4;
            GameGraphics.drawItems(actionMenuItems, style);
            return;
        }
        // Tip layer: enqueueCommand keeps the tip text up, then closeMenu runs and the method
        // returns.
        if (showingTip) {
            drawSelection();
            drawOverlays();
            drawScoreBar();
            if (!menuOpen) {
                GameGraphics.enqueueCommand(tipTextId, tipTitleId, false);
            }
            GameGraphics.closeMenu();
            return;
        }
        // Plain scene: drawOverlay except in state 16, then selection, overlays and score, then
        // the popup if it is open and input is unlocked.
        if (screenMode != 16) {
            GameGraphics.drawOverlay();
        }
        drawSelection();
        drawOverlays();
        drawScoreBar();
        if (!inputLocked && popupOpen) {
            GameGraphics.drawItems(popupItems, 1);
        }
    }

    /**
     * Switches screenMode and runs the entry work of the new state. Every call resets the state
     * timer, locks input and clears the graphics cache and the keys. Only state 5 unlocks input
     * again, so the action menu and popup stay inert in other states. The soft keys are recomputed
     * last, after the entry work has changed the flags.
     */
    public static void enterState(int newState) {
        int oldState = screenMode;
        screenMode = newState;
        tickCounter = 0;
        // input stays locked until the new state is ready
        inputLocked = true;
        GameGraphics.clearCache();
        GameGraphics.resetKeys();
        switch (newState) {
            case 1:
                loadingStep = 0;
                placementActive = false;
                menuOpen = false;
                break;
            case 2:
                GameGraphics.setState(3, 1);
                break;
            case 3:
                closePopups();
                GameGraphics.queueCommand(66, 51);
                break;
            case 4:
                Game.save();
                GameGraphics.setState(-1, 0);
                break;
            case 5:
                GameGraphics.resetInput();
                inputLocked = false;
                // Back from state 21 after paying, the player starts action 137; soundQueued is
                // set before enterState(5) runs so that this check sees it.
                if (oldState == 21 && soundQueued) {
                    activeCharacter.setAction(137, null);
                }
                break;
            case 6:
                // Sprite-slot state: the first pending load starts here, and updateGame then calls
                // processPendingSlot every frame.
                assignSlots();
                GameGraphics.queueCommand(13, 14);
                break;
            case 11:
                // The pay is read once, on entry, for the promotion panel.
                promotionPay = Game.data.getLastPay();
                GameGraphics.queueCommand(603, 602);
                break;
            case 15:
                GameGraphics.queueCommand(0, 0);
                break;
            case 17:
                if (GameGraphics.cursorSprite == null) {
                    GameGraphics.cursorSprite = new Animation();
                }
                GameGraphics.cursorSprite.setFrame(301, 4);
                break;
            case 21:
                GameGraphics.queueCommand(947, 946);
                break;
            default:
                break;
        }
        refreshFlags();
    }

    /**
     * Leaves the scene for a destination code, through confirmation state 3 when Game.needsConfirm
     * asks for it. In state 3, select saves first and back leaves without saving; both then
     * continue to state 2.
     */
    public static void leaveTo(int destination) {
        if (Game.needsConfirm()) {
            exitTarget = 0;
            exitParam = destination;
            enterState(3);
            return;
        }
        queueExit(0, destination);
    }

    /**
     * Stores the exit and defers state 2 to the next input pass.
     */
    public static void queueExit(int target, int param) {
        exitTarget = target;
        exitParam = param;
        pendingState = 2;
        GameGraphics.resetKeys();
    }

    /**
     * Enters state 2 at once, with no parameter.
     */
    public static void exitTo(int target) {
        exitTarget = target;
        exitParam = -1;
        enterState(2);
    }

    /**
     * Picks the two soft-key flag sets from the topmost UI layer, in the same priority order
     * updateGame uses for input, and falls back to screenMode when no layer is up. Nothing here
     * recomputes the keys each frame, so every change to these flags is followed by a call.
     */
    public static void refreshFlags() {
        int leftFlags = 0;
        int rightFlags = 0;
        if (menuOpen) {
            // Pages 0 and 5 share one key pair; the confirmation pages 1 to 4 use another.
            if (menuPage != 1 && menuPage != 2 && menuPage != 3 && menuPage != 4) {
                leftFlags = 4;
                rightFlags = 16;
            } else {
                leftFlags = 512;
                rightFlags = 256;
            }
        } else if (!inputLocked && placementActive) {
            leftFlags = 4;
            rightFlags = 16;
        } else if (!inputLocked && popupOpen) {
            leftFlags = 4;
            rightFlags = 16;
        } else if (showingTip) {
            if (tipKind == 0) {
                rightFlags = 256;
                leftFlags = 512;
            } else {
                rightFlags = 8;
            }
        } else if (placesListOpen) {
            leftFlags = 4;
            rightFlags = 16;
        } else {
            states: switch (screenMode) {
                case 3:
                    leftFlags = 512;
                    rightFlags = 256;
                    break;
                case 5:
                    leftFlags = 1;
                    rightFlags = 1024;
                    break;
                // Info tabs 0 and 6 set their own keys and leave the switch. Tabs 1 to 5 and views
                // 9 and 10 fall through to the shared leftFlags 4, and other values get no keys.
                // Tab 0 has a right key only when relationships exist, and tab 6 only for an item
                // with flag 0x80, the kind select opens as a collection.
                case 8:
                    switch (subScreen) {
                        case 0:
                            leftFlags = 4;
                            rightFlags = Game.data.getRelationshipCount() > 0 ? 16 : 0;
                            break states;
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 9:
                        case 10:
                            break;
                        case 3:
                            if (Game.data.getOffer() != -1 && Game.data.canAcceptOffer()) {
                                rightFlags = 8;
                            }
                            break;
                        case 6: {
                            rightFlags = 0;
                            leftFlags = 4;
                            int item;
                            if ((item = getSelectedInventoryItem()) != -1 && (Game.town.getItemFlags(item) & 0x80) != 0) {
                                rightFlags = 16;
                            }
                            break states;
                        }
                        default:
                            break states;
                    }
                    leftFlags = 4;
                    break;
                case 9:
                    leftFlags = 0;
                    rightFlags = 8;
                    break;
                case 10:
                    // While an offer is shown and not yet taken there are two keys; otherwise only
                    // the right key.
                    if (selectedJobId != -1 && !isOfferTaken()) {
                        leftFlags = 512;
                        rightFlags = 256;
                        break;
                    }
                    rightFlags = 8;
                    break;
                case 11:
                    rightFlags = 8;
                    break;
                case 12:
                    rightFlags = 8;
                    break;
                case 13:
                    if (jobQuit) {
                        rightFlags = 8;
                        break;
                    }
                    leftFlags = 512;
                    rightFlags = 256;
                    break;
                case 14:
                    leftFlags = 128;
                    rightFlags = 8;
                    break;
                case 15:
                    rightFlags = 8;
                    break;
                // Scene 16 in mode 3 sets the soft keys itself and returns. At step 4 it uses the
                // two-key pair only when money exceeds encounterCost; at step 5 it always uses a
                // single key.
                case 16:
                    leftFlags = 1;
                    if (GameGraphics.sceneMode != 3) {
                        rightFlags = 64;
                        break;
                    }
                    if (GameGraphics.sceneStep == 4) {
                        if (Game.data.getMoney() > GameGraphics.encounterCost) {
                            Game.setSoftKeys(512, 256);
                            return;
                        }
                        Game.setSoftKeys(0, 8);
                        return;
                    }
                    if (GameGraphics.sceneStep == 5) {
                        Game.setSoftKeys(0, 8);
                        return;
                    }
                    break;
                case 17:
                    // Shop list: the right key depends on the sign of tradeAmount, with none at 0.
                    if (shopMode == 0) {
                        leftFlags = 4;
                        if (tradeAmount > 0) {
                            rightFlags = 4096;
                            break;
                        }
                        if (tradeAmount < 0) {
                            rightFlags = 8192;
                        }
                    }
                    break;
                case 19:
                    switch (GameGraphics.panelStage) {
                        case 3:
                            rightFlags = 8;
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    leftFlags = 64;
                    break;
                case 21:
                    leftFlags = 512;
                    rightFlags = 256;
                    break;
                default:
                    break;
            }
        }
        Game.setSoftKeys(leftFlags, rightFlags);
    }

    /**
     * Closes the action menu, popup and places list, refreshing the soft keys after each one that
     * was open.
     */
    public static void closePopups() {
        if (placementActive) {
            cancelPlacement();
        }
        if (popupOpen) {
            popupOpen = false;
            refreshFlags();
        }
        if (placesListOpen) {
            placesListOpen = false;
            refreshFlags();
        }
    }

    /**
     * Records the first call only; beginSession resets it to -1.
     */
    public static void markStartTime() {
        if (lastTick == -1L) {
            lastTick = GameGraphics.currentTimeMillis();
        }
    }

    /**
     * Message whose follow-up 1 calls leaveTo(98) on confirmation.
     */
    public static void showMessageThenLeave(int text, int title) {
        showMessage(text, title, 1);
    }

    /**
     * Opens panel 0 with slot -11 built from the text and the player's name, clears the selection,
     * and stops ambient tracks for the rest of the scene.
     */
    public static void showTownMessage(int textId) {
        GameGraphics.setSlot(-11, textId, Game.getPlayerName());
        GameGraphics.open(0, -11, -1);
        Game.setSelection(-1);
        ambientTracks = null;
    }

    /**
     * Starts action 6 for the player and then the letter-box transition. When the bars are closed,
     * the action 6 branch in updateGame moves the player to a rest spot in place or leaves for
     * location 0.
     */
    public static void openMainMenu() {
        activeCharacter.setAction(6, null);
        beginTransition();
    }

    public static void cancelCurrent() {
        leaveTo(98);
    }

    /**
     * Type 1 sources are cast to Character: they become the visitor, the destination becomes 62,
     * and the scene is left with 100. Any other type leaves with -1 after the location is set to
     * the town's destination for that type.
     */
    public static void interactWith(Entity source) {
        int sourceType;
        if ((sourceType = source.getType()) == 1) {
            Game.setVisitor((Character) source);
            Game.setDestination(62);
            leaveTo(100);
            return;
        }
        Game.setLocation(Game.town.getDestinationFor(sourceType));
        leaveTo(-1);
    }

    /**
     * Shows a tip once per kind; kinds already shown, or any kind while tips are disabled, only
     * update tipKind. Unlisted kinds, 0 and 8 among them, use title 72 and text 74. Popups are
     * closed first so the tip is the topmost layer.
     */
    public static void showTip(byte kind) {
        tipKind = kind;
        if (Game.wasTipShown(kind)) {
            return;
        }
        Game.markTipShown(kind);
        if (!Game.tipsEnabled()) {
            return;
        }
        tipTextId = 0;
        tipTitleId = 0;
        switch (kind) {
            case 1:
                tipTitleId = 72;
                tipTextId = 73;
                break;
            case 2:
                tipTitleId = 75;
                tipTextId = 76;
                break;
            case 3:
                tipTitleId = 79;
                tipTextId = 80;
                break;
            case 4:
                tipTitleId = 77;
                tipTextId = 78;
                break;
            case 5:
                tipTitleId = 81;
                tipTextId = 82;
                break;
            case 6:
                tipTitleId = 83;
                tipTextId = 84;
                break;
            case 7:
                tipTitleId = 85;
                tipTextId = 86;
                break;
            case 9:
                tipTitleId = 87;
                tipTextId = 88;
                break;
            case 10:
                tipTitleId = 89;
                tipTextId = 90;
                break;
            case 11:
                tipTitleId = 365;
                tipTextId = 93;
                break;
            case 12:
                tipTitleId = 368;
                tipTextId = 94;
                break;
            case 13:
                tipTitleId = 369;
                tipTextId = 95;
                break;
            case 14:
                tipTitleId = 374;
                tipTextId = 96;
                break;
            case 15:
                tipTitleId = 373;
                tipTextId = 97;
                break;
            case 16:
                tipTitleId = 375;
                tipTextId = 98;
                break;
            default:
                tipTitleId = 72;
                tipTextId = 74;
                break;
        }
        closePopups();
        GameGraphics.enqueueResult(tipTextId, tipTitleId);
        showingTip = true;
        refreshFlags();
    }

    public static int getLastFrameDelta() {
        return lastFrameDelta;
    }

    /**
     * True unless the plain play state is showing: outside state 5, or with the menu, popup or tip
     * up. It freezes the event and footer meters and selects clock meter 305.
     */
    private static boolean isIdle() {
        if (!menuOpen && !popupOpen && !showingTip && screenMode == 5) {
            return false;
        }
        return true;
    }

    /**
     * Draws the places frame, event lines, ticker, wish meters and motive warnings over the scene,
     * all relative to the bottom bar at y 205.
     */
    private static void drawOverlays() {
        if (placesListOpen) {
            // Places frame: title 110 at the top, and at the bottom the row number plus one, text
            // 10 and the label of an entity whose type is the selected town index.
            int bannerHeight = GameGraphics.getFrameHeight(247, 0);
            int centerX = 0 + (panelWidth >> 1);
            int titleY = 0 + (bannerHeight >> 1);
            int footerY = 0 + panelHeight - (bannerHeight >> 1);
            GameGraphics.drawFrame(0, 0, panelWidth, panelHeight, 247, -1);
            GameGraphics.drawTextById(110, 0, centerX, titleY, 3);
            int entry = placeItems[2] + 5;
            int townLabel = findEntityByType(placeItems[entry]).getLabelId();
            Drawable label = GameGraphics.nextBuffer();
            GameGraphics.appendInt(placeItems[2] + 1);
            GameGraphics.appendTextId(10);
            GameGraphics.appendTextId(townLabel);
            GameGraphics.drawTextAligned(label, 1, centerX, footerY, 3);
            int arrowY = footerY - (GameGraphics.getFrameHeight(223, 0) >> 1);
            GameGraphics.leftArrow.drawAt(3, arrowY);
            GameGraphics.rightArrow.drawAt(173, arrowY);
        }
        // Event lines stack upward from just above the ticker, 12 pixels each. They are drawn only
        // when no character is focused, outside state 16 and with the places list closed.
        if (screenMode != 16 && getFocusedCharacterId() == -1 && !placesListOpen) {
            int y = 205 - layoutOffset;
            if (tickerTextId != -1) {
                y -= GameGraphics.getFrameHeight(302, 0);
            }
            for (int i = 0; i < 6; i++) {
                int event;
                if ((event = Game.data.getActiveEventId(i)) != -1) {
                    int text = Game.data.getEventTextId(event);
                    int eventFlags = Game.data.getEventFlags(event);
                    int textWidth = GameGraphics.textWidthById(text, 1);
                    GameGraphics.applyPaletteColor(76);
                    GameGraphics.fillRect(0, y - 12, textWidth + 8 + 2, 12);
                    ((eventFlags & 1) == 0 ? tertiaryMeter : secondaryMeter).drawAt(0, y - 1);
                    GameGraphics.drawTextById(text, 1, 8, y - 1, 36);
                    y -= 12;
                }
            }
        }
        GameGraphics.drawFrame(254, 0, 88, 205);
        // scrolling ticker above the bottom bar
        if (tickerTextId != -1) {
            int tickerHeight = GameGraphics.getFrameHeight(302, 0);
            int tickerY = 205 - layoutOffset - tickerHeight;
            GameGraphics.getMarker(offsetBuf, 302, 0, 0);
            int textX = 0 + offsetBuf[0];
            int textY = tickerY + offsetBuf[1];
            GameGraphics.drawFrame(302, 0, 0, tickerY);
            // The ticker blinks during its first second: it shows while the low 9 bits of the time
            // are 255 or less. At 300 ms it is hidden; at 600 ms (600 & 0x1ff = 88) it shows; from
            // 1000 ms on it stays visible.
            if (accumulatedTime >= 1000 || (accumulatedTime & 0x1ff) <= 255) {
                // scrollOffset is 16.16, so >> 16 gives whole pixels; the second text follows 5
                // pixels after the first.
                int x = textX - (scrollOffset >> 16);
                GameGraphics.drawTextById(tickerTextId, 0, x, textY, 20);
                if (tickerSecondTextId != -1) {
                    int secondX = x + GameGraphics.textWidthById(tickerTextId, 0) + 5;
                    GameGraphics.drawTextById(tickerSecondTextId, 0, secondX, textY, 20);
                }
            }
        }
        GameGraphics.getAnchor(offsetBuf, 254, 0, 0);
        int barX = 88 + offsetBuf[0];
        int barY = 205 + offsetBuf[1];
        // Four wish meters, 16 pixels apart, drawn only while their animation runs.
        for (int i = 0; i < 4; i++) {
            int x = barX + (i << 4);
            Animation meter;
            if ((meter = barMeters[i]).isRunning()) {
                GameGraphics.drawAnimation(meter, x, barY);
            }
        }
        GameGraphics.getAnchor(offsetBuf, 254, 0, 1);
        // Motive warning icons fill leftward from anchor 1 of frame 254, 16 pixels each, and stop
        // before passing minX. Low motives come first, then motives above 4259840.
        int motiveCount = Game.data.getMotiveCount();
        int minX = 88 + offsetBuf[0] - 8;
        int iconY = 205 + offsetBuf[1] + (offsetBuf[3] >> 1);
        int iconX = minX + offsetBuf[2];
        for (int i = 0; i < motiveCount && iconX > minX; i++) {
            if (Game.data.getMotiveValue(i) < GameData.LOW) {
                GameGraphics.drawFrame(Game.data.getLowMotiveIcon(i), 0, iconX, iconY);
                iconX -= 16;
            }
        }
        for (int i = 0; i < motiveCount && iconX > minX; i++) {
            if (Game.data.getMotiveValue(i) > 4259840) {
                GameGraphics.drawFrame(Game.data.getHighMotiveIcon(i), 0, iconX, iconY);
                iconX -= 16;
            }
        }
    }

    /**
     * Score bar centred at x 88. scoreValue is a 16.16 percent: positive scores fill to the right
     * with frame 251, negative ones to the left with frame 252. With a 60-pixel frame and
     * scoreValue -25 << 16, the width is 15 and the clip starts at 73; the old clip is restored at
     * the end.
     */
    private static void drawScoreBar() {
        GameGraphics.drawFrame(253, 0, 88, 205);
        int negative = scoreValue < 0 ? 1 : 0;
        int percent = Math.abs(scoreValue >> 16);
        int width = GameGraphics.getFrameWidth(251, 0) * percent / 100;
        int x = 88 + (negative != 0 ? -width : 0);
        int clipX = GameGraphics.getClipX();
        int clipY = GameGraphics.getClipY();
        int clipWidth = GameGraphics.getClipWidth();
        int clipHeight = GameGraphics.getClipHeight();
        GameGraphics.setClip(x, clipY, width, clipHeight);
        GameGraphics.drawFrame(negative != 0 ? 252 : 251, 0, 88, 205);
        GameGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Message with follow-up 0: confirming it returns to play.
     */
    public static void showNotice(int text, int title) {
        showMessage(text, title, 0);
    }

    /**
     * Closes the places list, remembers the follow-up, queues the text and enters state 9, where
     * select runs the follow-up. The scroll position is reset so the text starts at its first
     * line.
     */
    public static void showMessage(int text, int title, int followUp) {
        GameGraphics.textScrollLine = 0;
        placesListOpen = false;
        refreshFlags();
        followUpAction = followUp;
        GameGraphics.queueCommand(text, title);
        enterState(9);
    }

    /**
     * True for any phase other than 0; updateGame then blocks input except during phase 2 or with
     * the main menu open.
     */
    public static boolean inTransition() {
        if (transitionPhase != 0) {
            return true;
        }
        return false;
    }

    /**
     * Captures the player's current action, whose effect runs once the bars close, and starts
     * phase 1.
     */
    public static void beginTransition() {
        closePopups();
        transitionAction = activeCharacter.currentAction;
        setTransitionPhase(1);
    }

    /**
     * Phase 1 pauses time and starts from 0. Phases 2 and 3 start from a full 1000, so holding and
     * opening both count from fully closed.
     */
    private static void setTransitionPhase(int mode) {
        transitionPhase = mode;
        switch (mode) {
            case 0:
                transitionProgress = 0;
                return;
            case 1:
                Game.data.pauseTime();
                transitionProgress = 0;
                return;
            case 2:
                transitionProgress = 1000;
                return;
            case 3:
                transitionProgress = 1000;
                return;
            default:
                return;
        }
    }

    /**
     * Shows one or two ticker texts and restarts the blink and the scroll.
     */
    public static void showTicker(int first, int second) {
        tickerTextId = (short) first;
        tickerSecondTextId = (short) second;
        accumulatedTime = 0;
        scrollOffset = 0;
        // Scrolling ends once the text has moved its own width plus 5 pixels, plus 5 and the
        // second width when there is one. For widths 100 and 40 the limit is 150 pixels, stored in
        // 16.16.
        scrollLimit = (GameGraphics.textWidthById(first, 0) << 16) + 327680;
        if (second != -1) {
            scrollLimit += 5 + GameGraphics.textWidthById(second, 0) << 16;
        }
    }

    /**
     * Removes the ticker only when its first text is the given one, so a different message is left
     * alone.
     */
    private static void clearTicker(int text) {
        if (tickerTextId == text) {
            tickerTextId = -1;
        }
    }

    private static boolean hasTicker() {
        if (tickerTextId != -1) {
            return true;
        }
        return false;
    }

    /**
     * Computes targetCamX and targetCamY in 16.16. The target is the focused entity if there is
     * one; otherwise it is the cursor target, shifted while an action menu or a selected character
     * is up. The result is then clamped so the view stays inside the map.
     */
    private static void updateCamera() {
        int cx = GameGraphics.targetX;
        int cy = GameGraphics.targetY;
        if (focusedEntity != null) {
            focusedEntity.getPosition(offsetBuf);
            cx = offsetBuf[0];
            cy = offsetBuf[1];
        } else if (placementActive || Game.data.getSelectedCharacter() != -1) {
            // shift the view so the menu does not cover the target
            Entity relative;
            if ((relative = placementTarget) == null && GameGraphics.targetEntity != null && GameGraphics.targetEntity.hasFlag(16384)
                    && GameGraphics.targetEntity.getCharacterId() == Game.data.getSelectedCharacter()) {
                relative = GameGraphics.targetEntity;
            }
            if (relative != null) {
                // panelWidth << 14 is a quarter panel width in 16.16, 44 pixels for 176. For a
                // character the centre moves left, which puts the character right of centre; other
                // targets end up left of centre.
                int shift = panelWidth << 14;
                if (relative.hasFlag(16384)) {
                    cx -= shift;
                } else {
                    cx += shift;
                }
            }
        }
        // Columns are 16 pixels wide and rows 8 high. With 20 columns and a view 176 wide,
        // halfWidth is 88 and the centre may range from 88 to 231.
        MapInfo map = Game.town.getMapInfo();
        int halfWidth = Game.town.getViewWidth() >> 1;
        int halfHeight = Game.town.getViewHeight() >> 1;
        int minX = halfWidth << 16;
        int maxX = (map.columns << 4) - halfWidth - 1 << 16;
        int minY = halfHeight << 16;
        int maxY = (map.rows << 3) - halfHeight - 1 << 16;
        targetCamX = GameGraphics.clamp(cx, minX, maxX);
        targetCamY = GameGraphics.clamp(cy, minY, maxY);
    }

    public static void setFocus(Entity entity) {
        if (!placementActive && !placesListOpen) {
            focusedEntity = entity;
            GameGraphics.targetEntity = null;
            if (entity == null) {
                focusCleared = true;
            }
        }
    }

    public static void clearFocus() {
        focusedEntity = null;
        focusCleared = false;
    }

    public static Entity getFocusedEntity() {
        return focusedEntity;
    }

    /**
     * Moves the scroll toward the camera target with per-axis acceleration, snaps when it
     * overshoots, and sets cameraSettled. Called every play-state frame after updateCamera has
     * been recomputed inside it.
     */
    public static void stepCamera(int ms) {
        int curX = Game.town.getScrollX();
        int curY = Game.town.getScrollY();
        // Speeds in 16.16 pixels per millisecond. Top speed 11534 is about 0.18, the start speed
        // 1441 about 0.022, and accel adds 32 for each ms of the frame. At 16 ms frames, top speed
        // is reached after about 20 frames.
        int maxSpeed = 11534;
        int accel = 32;
        if (placesListOpen) {
            // While the places list is open, multiplyFixed by 196608 (3.0 in 16.16) makes both the top
            // speed and the acceleration three times higher.
            maxSpeed = GameGraphics.multiplyFixed(11534, 196608);
            accel = GameGraphics.multiplyFixed(32, 196608);
        }
        updateCamera();
        int dX = GameGraphics.sign(targetCamX - curX);
        int dY = GameGraphics.sign(targetCamY - curY);
        // Keeping the same direction accelerates, and a new or reversed direction restarts at
        // 1441. On reaching the target, the small opposite velocity overshoots and is clamped back
        // below, so the position holds.
        if (dX > 0 && lastDeltaX > 0) {
            velocityX += accel * ms;
        } else if (dX > 0 && lastDeltaX <= 0) {
            velocityX = 1441;
        } else if (dX < 0 && lastDeltaX < 0) {
            velocityX -= accel * ms;
        } else if (dX < 0 && lastDeltaX >= 0) {
            velocityX = -1441;
        } else if (dX == 0 && lastDeltaX > 0) {
            velocityX = -1441;
        } else if (dX == 0 && lastDeltaX < 0) {
            velocityX = 1441;
        }
        if (velocityX < -maxSpeed) {
            velocityX = -maxSpeed;
        }
        if (velocityX > maxSpeed) {
            velocityX = maxSpeed;
        }
        if (dY > 0 && lastDeltaY > 0) {
            velocityY += accel * ms;
        } else if (dY > 0 && lastDeltaY <= 0) {
            velocityY = 1441;
        } else if (dY < 0 && lastDeltaY < 0) {
            velocityY -= accel * ms;
        } else if (dY < 0 && lastDeltaY >= 0) {
            velocityY = -1441;
        } else if (dY == 0 && lastDeltaY > 0) {
            velocityY = -1441;
        } else if (dY == 0 && lastDeltaY < 0) {
            velocityY = 1441;
        }
        if (velocityY < -maxSpeed) {
            velocityY = -maxSpeed;
        }
        if (velocityY > maxSpeed) {
            velocityY = maxSpeed;
        }
        int newX = curX + velocityX * ms;
        int newY = curY + velocityY * ms;
        boolean settledX;
        // Passing the target in this step snaps to it, which also counts as settled.
        if (velocityX > 0 && newX > targetCamX || velocityX < 0 && newX < targetCamX) {
            settledX = true;
            newX = targetCamX;
        } else {
            settledX = newX == targetCamX;
        }
        boolean settledY;
        if (velocityY > 0 && newY > targetCamY || velocityY < 0 && newY < targetCamY) {
            settledY = true;
            newY = targetCamY;
        } else {
            settledY = newY == targetCamY;
        }
        lastDeltaX = velocityX;
        lastDeltaY = velocityY;
        Game.town.setScrollX(newX);
        Game.town.setScrollY(newY);
        cameraSettled = settledX && settledY;
        // While an entity is followed or focus was cleared, the cursor moves with the scroll so it
        // keeps its place on the map.
        if (focusedEntity != null || focusCleared) {
            GameGraphics.cursorPosX += newX - curX;
            GameGraphics.cursorPosY += newY - curY;
        }
    }

    /**
     * Puts the scroll on the target immediately and marks the camera settled, with no easing.
     */
    private static void snapCamera() {
        updateCamera();
        Game.town.setScrollX(targetCamX);
        Game.town.setScrollY(targetCamY);
        cameraSettled = true;
    }

    /**
     * Makes the entity the cursor target, puts the cursor on it and snaps the camera there.
     */
    public static void jumpTo(Entity focus) {
        GameGraphics.setTarget(focus);
        GameGraphics.cursorPosX = GameGraphics.targetX;
        GameGraphics.cursorPosY = GameGraphics.targetY;
        snapCamera();
    }

    /**
     * Copies entityStack into the cached array only when marked dirty. Callers get the same array
     * until the next rebuild.
     */
    public static Entity[] getEntities() {
        if (entityListDirty) {
            entityListDirty = false;
            if (entityList == null || entityList.length != entityStack.size()) {
                entityList = null;
                entityList = new Entity[entityStack.size()];
            }
            entityStack.copyInto(entityList);
        }
        return entityList;
    }

    /**
     * Counts characters (flag 16384) in one pass and fills the array in a second, keeping stack
     * order.
     */
    public static Character[] getCharacters() {
        if (characterListDirty) {
            characterListDirty = false;
            Entity[] entities = getEntities();
            int count = 0;
            for (int i = 0; i < entities.length; i++) {
                if (entities[i].hasFlag(16384)) {
                    count++;
                }
            }
            Character[] characters;
            if ((characters = characterList) == null || characters.length != count) {
                characterList = null;
                characterList = characters = new Character[count];
            }
            int index = 0;
            for (int i = 0; i < entities.length; i++) {
                if (entities[i].hasFlag(16384)) {
                    characters[index] = (Character) entities[i];
                    index++;
                }
            }
        }
        return characterList;
    }

    public static Character getActiveCharacter() {
        return activeCharacter;
    }

    /**
     * Starts at a random index and wraps around, so with several matches any of them may be
     * returned. It returns null when none match, including when there are no entities.
     */
    public static Entity findEntityByType(int type) {
        Entity[] entities = getEntities();
        int base = Game.random(0, entities.length - 1);
        for (int i = 0; i < entities.length; i++) {
            Entity cur;
            if ((cur = entities[(base + i) % entities.length]).getType() == type) {
                return cur;
            }
        }
        return null;
    }

    /**
     * Compares tile positions only, so an entity of that kind anywhere in the same tile as (x, y)
     * counts.
     */
    public static boolean hasMatchingEntity(int kind, int x, int y) {
        int tileX = MathUtil.toTileX(x);
        int tileY = MathUtil.toTileY(y);
        Entity[] entities = getEntities();
        for (int i = 0; i < entities.length; i++) {
            Entity cur;
            if ((cur = entities[i]).getKind() == kind) {
                int curX = MathUtil.toTileX(cur.getX());
                int curY = MathUtil.toTileY(cur.getY());
                if (curX == tileX && curY == tileY) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Entity findEntityByKind(int kind) {
        Entity[] entities = getEntities();
        int base = Game.random(0, entities.length - 1);
        for (int i = 0; i < entities.length; i++) {
            Entity cur;
            if ((cur = entities[(base + i) % entities.length]).getKind() == kind) {
                return cur;
            }
        }
        return null;
    }

    /**
     * The type must share a bit with interactable, the entity must be usable, and it must have
     * neither state bit 256 nor 512.
     */
    public static Entity findInteractable(int interactable) {
        Entity[] entities = getEntities();
        int base = Game.random(0, entities.length - 1);
        for (int i = 0; i < entities.length; i++) {
            Entity cur;
            int type = (cur = entities[(base + i) % entities.length]).getType();
            if ((Game.town.getInteractionFlags(type) & interactable) != 0 && cur.isUsable() && !cur.hasState(768)) {
                return cur;
            }
        }
        return null;
    }

    /**
     * Linear search of the character array; null when the character is not in the scene.
     */
    public static Character findCharacterById(int id) {
        Character[] characters;
        int length = (characters = getCharacters()).length;
        for (int i = 0; i < length; i++) {
            Character cur;
            if ((cur = characters[i]).getCharacterId() == id) {
                return cur;
            }
        }
        return null;
    }

    /**
     * Creates an entity when its type flags allow it: 0x4000 makes a Character, 0x2000 a plain
     * Entity, and neither returns null without adding anything. A created entity is marked in the
     * world, pushed on entityStack and the caches are flagged dirty.
     */
    public static Entity createEntity(int type, int x, int y, int height, int characterId) {
        int flags = Game.town.getTypeFlags(type);
        // In puzzle mode types 2 and 3 get 0x2000, so they exist even if their type flags had
        // neither bit.
        if (isPuzzleMode() && (type == 2 || type == 3)) {
            flags |= 0x2000;
        }
        Entity dest = null;
        if ((flags & 0x4000) != 0) {
            dest = new Character();
            // Type 0 is the player and becomes activeCharacter.
            if (type == 0) {
                activeCharacter = (Character) dest;
            }
        } else if ((flags & 0x2000) != 0) {
            dest = new Entity();
        }
        if (dest != null) {
            dest.init(type, x, y, height, characterId);
            dest.setInWorld(true);
            entityStack.addElement(dest);
            entityListDirty = true;
            if (dest.hasFlag(16384)) {
                characterListDirty = true;
            }
            if (dest.hasFlag(16384)) {
                // a new character needs a bed
                if (!isIdentityMode() && (pendingCharacterId == -1 || screenMode == 1)) {
                    // Counted for slot loading only outside identity mode, and only while no other
                    // character is loading or during the loading state. The character takes the
                    // first free slot; if all three are used it is still counted, and
                    // processPendingSlot later uses up that count without loading.
                    pendingSlots++;
                    int slot;
                    if ((slot = GameGraphics.indexOfByte(-1, slotAssignments)) != -1) {
                        slotAssignments[slot] = (byte) dest.getCharacterId();
                    }
                }
            }
        }
        return dest;
    }

    /**
     * Tries spawn points 0, 1, 2 and so on until one is walkable, then creates the entity there at
     * height 0.
     */
    public static Entity createEntityAt(int type, Entity point, int characterId) {
        int attempt = 0;
        do {
            point.getSpawnPoint(offsetBuf, attempt);
            attempt++;
        } while (!Game.town.isWalkable(offsetBuf[0], offsetBuf[1]));
        return createEntity(type, offsetBuf[0], offsetBuf[1], 0, characterId);
    }

    /**
     * Creates the entity at the pixel centre of the given tile.
     */
    public static Entity createEntityAtTile(int type, int tileX, int tileY, int height, int characterId) {
        return createEntity(type, MathUtil.tileCenterX(tileX), MathUtil.tileCenterY(tileY), height, characterId);
    }

    /**
     * Type 5 decoration at height 3 with an animation; notifyEntities later updates these.
     */
    public static void addSprite(int x, int y, int image, int frames) {
        Entity sprite;
        if ((sprite = createEntity(5, x, y, 3, -1)) != null) {
            sprite.setAnimation(image, frames);
        }
    }

    /**
     * Type 6 item entity at height 3, holding the given item index.
     */
    public static void addItem(int x, int y, int index) {
        Entity item;
        if ((item = createEntity(6, x, y, 3, -1)) != null) {
            item.setItemIndex(index);
        }
    }

    /**
     * Removes an entity from the scene. It stops being the cursor target and the action-menu
     * target, and it leaves entityStack. For a character, the sprite slot is freed and its bank
     * invalidated with the same 512 or 256 choice used when loading, plus 0x4000.
     */
    public static void notifyDeleteRoot(Entity root) {
        if (GameGraphics.targetEntity != null && GameGraphics.targetEntity.equals(root)) {
            GameGraphics.setTarget(null);
        }
        if (placementActive && placementTarget != null && placementTarget.equals(root)) {
            cancelPlacement();
        }
        int characterId = -1;
        if (root.hasFlag(16384)) {
            characterId = root.getCharacterId();
        }
        root.setInWorld(false);
        entityStack.removeElement(root);
        entityListDirty = true;
        if (characterId != -1) {
            characterListDirty = true;
            int slot;
            if ((slot = GameGraphics.indexOfByte(characterId, slotAssignments)) != -1) {
                Game.invalidate((Game.data.getCharacterAttribute(characterId, 0) == 0 ? 512 : 256) | 0x4000, slot);
                slotAssignments[slot] = -1;
            }
        }
    }

    /**
     * Passes the value to update on every type 5 entity, the kind addSprite creates.
     */
    public static void notifyEntities(int value, int unused) {
        Entity[] entities;
        if ((entities = getEntities()) != null) {
            for (int i = 0; i < entities.length; i++) {
                Entity cur;
                if ((cur = entities[i]).getType() == 5) {
                    cur.update(value);
                }
            }
        }
    }

    public static Entity getPlacementTarget() {
        return placementTarget;
    }

    /**
     * Opens the action menu for a target: closes the popup, clears the selected character, and
     * builds the action list. Lists longer than maxRows are paginated.
     */
    public static void beginPlacement(Entity target) {
        if (popupOpen) {
            popupOpen = false;
            refreshFlags();
        }
        GameGraphics.resetKeys();
        short[] steps = actionMenuItems;
        short[] args = actionMenuArgs;
        Game.data.setSelectedCharacter(-1);
        placementActive = true;
        inSubMenu = false;
        parentMenuRow = -1;
        placementTarget = target;
        int queued;
        // A target already in the queue, unless queued with action 2, gets a one-row menu that can
        // only remove it (arg -3).
        if ((queued = GameGraphics.indexOfObject(target, queuedTargets)) != -1 && queuedActions[queued] != 2) {
            // an already queued target only offers to cancel it
            int title;
            if (placementTarget.hasFlag(16384)) {
                title = Game.data.getNameId(placementTarget.getCharacterId());
            } else {
                title = placementTarget.getTitleId();
            }
            Game.resetList(steps, title);
            Game.resetList(args, title);
            Game.addMenuItem(steps, 99);
            Game.addMenuItem(args, -3);
        } else {
            Game.data.buildActionMenu(placementTarget, steps, args);
        }
        // The full argument list is copied before pagination so it can be restored when a sub menu
        // closes.
        Game.copyList(actionMenuArgsCopy, args);
        if (steps[0] > maxRows) {
            Game.data.paginateMenu(steps, args, actionMenuArgsCopy);
        }
        // Index 4 holds the visible-row limit.
        steps[4] = maxRows;
        refreshFlags();
    }

    /**
     * Closes the action menu and resets its sub-menu state, then sets the cursor target back to
     * GameGraphics.targetEntity.
     */
    private static void cancelPlacement() {
        placementActive = false;
        inSubMenu = false;
        parentMenuRow = -1;
        placementTarget = null;
        refreshFlags();
        GameGraphics.setTarget(GameGraphics.targetEntity);
    }

    /**
     * Character whose name and bars are shown. While the action menu takes input, it is the
     * placement target if that is a character, else -1. Otherwise it is the selected character, or
     * -1.
     */
    private static int getFocusedCharacterId() {
        if (!inputLocked && placementActive) {
            if (placementTarget != null && placementTarget.hasFlag(16384)) {
                return placementTarget.getCharacterId();
            }
        } else if (Game.data.hasSelectedCharacter()) {
            return Game.data.getSelectedCharacter();
        }
        return -1;
    }

    /**
     * Draws the relationship block for that character above the bottom bar. A full bar shows the
     * relationship type, followed by up to two value bars from getRelationshipDetails, which fills
     * offsetBuf with relation and value pairs ended by -1. The name box sits above, unless the
     * action menu is open. A line for the player's current action toward this character is added
     * when there is one.
     */
    private static void drawSelection() {
        int character = getFocusedCharacterId();
        boolean showName = !(placementActive && !inputLocked);
        if (!inputLocked && placementActive) {
            if (placementTarget != null && placementTarget.hasFlag(16384)) {
                character = placementTarget.getCharacterId();
            }
        } else if (Game.data.hasSelectedCharacter()) {
            showName = true;
            character = Game.data.getSelectedCharacter();
        }
        if (character != -1) {
            Game.data.getRelationshipDetails(character, offsetBuf);
            int rows = (offsetBuf[0] != -1 ? 1 : 0) + (offsetBuf[2] != -1 ? 1 : 0);
            int tickerHeight = GameGraphics.getFrameHeight(302, 0);
            // With two detail rows the block is 54 pixels high (18 per row), so top is 205 -
            // layoutOffset - 54, minus the ticker height when a ticker shows.
            int top = 205 - layoutOffset - 18 * (rows + 1);
            if (tickerTextId != -1) {
                top -= tickerHeight;
            }
            int y = top;
            drawRelationshipBar(3, y, 88, Game.data.getRelationshipType(character), 65536, true);
            y += 18;
            int relation;
            for (int i = 0; i < 4 && (relation = offsetBuf[i]) != -1; i += 2) {
                drawRelationshipBar(3, y, 88, relation, offsetBuf[i + 1], false);
                y += 18;
            }
            if (showName) {
                int relationText = -1;
                Entity target;
                if ((target = activeCharacter.getActionTarget()) != null && target.getCharacterId() == character) {
                    relationText = Game.data.getActionRelation(activeCharacter.currentAction);
                }
                // Relation text 4 counts as none.
                if (relationText == 4) {
                    relationText = -1;
                }
                int nameY = top - 14 - 4 - (relationText != -1 ? 12 : 0);
                GameGraphics.applyPaletteColor(76);
                GameGraphics.fillRect(3, nameY, 88, 14);
                GameGraphics.applyPaletteColor(77);
                GameGraphics.drawRect(3, nameY, 88, 14);
                GameGraphics.drawTextById(Game.data.getNameId(character), 0, 47, nameY + 1, 17);
                if (relationText != -1) {
                    int relationY = nameY + 14;
                    GameGraphics.applyPaletteColor(76);
                    GameGraphics.fillRect(3, relationY, 88, 12);
                    GameGraphics.applyPaletteColor(77);
                    GameGraphics.drawRect(3, relationY, 88, 12);
                    GameGraphics.drawCachedTextAt(relationText, 1, 5, relationY + 2, 84);
                }
            }
        }
    }

    /**
     * Sets the main menu page and queues the confirmation text for pages 1 to 4. Page 5 instead
     * builds the debug list, so its labels show current skill levels.
     */
    private static void setMenuPage(int page) {
        menuPage = page;
        switch (page) {
            case 1:
                GameGraphics.queueCommand(59, 58);
                break;
            case 2:
                GameGraphics.queueCommand(53, 51);
                break;
            case 3:
                GameGraphics.queueCommand(55, 51);
                break;
            case 4:
                GameGraphics.queueCommand(57, 51);
                break;
            case 5: {
                // cheat menu
                short[] menuCodes = new short[35];
                Drawable[] menuLabels = new Drawable[35];
                // Debug rows 0 to 15 all carry code 0, and updateGame tells them apart by row
                // index. Rows 16 onward carry codes passed to cheat; the relationship rows appear
                // only with a character selected and are named after that character.
                Game.initMenu(menuCodes, 109, GameGraphics.getDefaultMenuRows() - 4);
                Game.addMenuItem(menuCodes, 0);
                menuLabels[0] = GameGraphics.makeText("Give Money");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[1] = GameGraphics.makeText("Advance 1 hour");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[2] = GameGraphics.makeText("Advance 1 day");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[3] = GameGraphics.makeText("Clear Motives");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[4] = GameGraphics.makeText("Get Friends");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[5] = GameGraphics.makeText("Break everything");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[6] = GameGraphics.makeText("Fix everything");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[7] = GameGraphics.makeText("Dirty everything");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[8] = GameGraphics.makeText("Clean everything");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[9] = GameGraphics.makeText("Unlock bonus");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[10] = GameGraphics.makeText("Give all");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[11] = GameGraphics.makeText("< Foodmaking: " + Game.data.getSkillLevel(0) + " >");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[12] = GameGraphics.makeText("< Excavation: " + Game.data.getSkillLevel(1) + " >");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[13] = GameGraphics.makeText("< Bartering: " + Game.data.getSkillLevel(2) + " >");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[14] = GameGraphics.makeText("< Language: " + Game.data.getSkillLevel(3) + " >");
                Game.addMenuItem(menuCodes, 0);
                menuLabels[15] = GameGraphics.makeText("< WorldKnow: " + Game.data.getSkillLevel(4) + " >");
                Game.addMenuItem(menuCodes, 26);
                menuLabels[16] = GameGraphics.makeText("Complete goals");
                int characterId;
                if ((characterId = Game.data.getSelectedCharacter()) != -1) {
                    String name = GameGraphics.getTextSlot(Game.data.getNameId(characterId)).toString();
                    Game.addMenuItem(menuCodes, 3);
                    menuLabels[17] = GameGraphics.makeText(name + ": Friends");
                    Game.addMenuItem(menuCodes, 4);
                    menuLabels[18] = GameGraphics.makeText(name + ": Disliked");
                    Game.addMenuItem(menuCodes, 5);
                    menuLabels[19] = GameGraphics.makeText(name + ": Romance");
                    Game.addMenuItem(menuCodes, 6);
                    menuLabels[20] = GameGraphics.makeText(name + ": Good Friends");
                    Game.addMenuItem(menuCodes, 7);
                    menuLabels[21] = GameGraphics.makeText(name + ": Enemies");
                    Game.addMenuItem(menuCodes, 8);
                    menuLabels[22] = GameGraphics.makeText(name + ": Date");
                    Game.addMenuItem(menuCodes, 9);
                    menuLabels[23] = GameGraphics.makeText(name + ": Best Friends");
                    Game.addMenuItem(menuCodes, 10);
                    menuLabels[24] = GameGraphics.makeText(name + ": Nemesis");
                    Game.addMenuItem(menuCodes, 11);
                    menuLabels[25] = GameGraphics.makeText(name + ": Partner");
                }
                mMenuCodes = menuCodes;
                mMenuLabels = menuLabels;
                // The list opens on row 0.
                mMenuCodes[2] = 0;
                break;
            }
            default:
                break;
        }
        refreshFlags();
    }

    /**
     * Opens the main menu at page 0, row 0, after closing the action menu and popup.
     */
    public static void openMenu() {
        if (placementActive) {
            cancelPlacement();
        }
        if (popupOpen) {
            popupOpen = false;
            refreshFlags();
        }
        GameGraphics.resetKeys();
        menuOpen = true;
        menuPage = 0;
        mainMenuItems[2] = 0;
        refreshFlags();
    }

    /**
     * Keeps the intro, house-event and finale flags consistent with eventStartTime before saving.
     * In life mode, house 6 resets all three when the start time is 0; when the event has started,
     * it marks all three done and ends the event. Challenge 58 in puzzle mode resets the flags and
     * the start time.
     */
    private static void updateEventFlags() {
        if (!Game.data.houseEventSeen) {
            Game.data.introSeen = false;
        }
        if (Game.data.introSeen && Game.data.houseEventSeen && Game.data.eventStartTime == 0) {
            Game.data.introSeen = false;
            Game.data.houseEventSeen = false;
        }
        if (isLifeMode() && Game.getHouseId() == 6) {
            if (Game.data.eventStartTime == 0) {
                Game.data.introSeen = false;
                Game.data.houseEventSeen = false;
                Game.data.finaleSeen = false;
            } else if (Game.data.eventStartTime > 0) {
                Game.data.introSeen = true;
                Game.data.houseEventSeen = true;
                Game.data.finaleSeen = true;
                Game.data.eventStartTime = -1;
            }
        }
        if (isPuzzleMode() && Game.getChallengeId() == 58 && Game.data.eventStartTime > 0) {
            Game.data.introSeen = false;
            Game.data.houseEventSeen = false;
            Game.data.finaleSeen = false;
            Game.data.eventStartTime = 0;
        }
    }

    /**
     * Draws the menu layer. An open GameGraphics menu takes precedence, then page 0's item list,
     * then the confirmation pages or the debug list.
     */
    public static void drawMenu() {
        int page = menuPage;
        if (GameGraphics.currentMenuId != -1) {
            GameGraphics.drawCurrentMenu();
            return;
        }
        if (page == 0) {
            GameGraphics.drawItems(mainMenuItems, 1);
            return;
        }
        if (page != 2 && page != 3 && page != 1 && page != 4) {
            if (page == 5) {
                GameGraphics.drawMenuItems(mMenuCodes, 0, mMenuLabels);
            }
            return;
        }
        GameGraphics.openMenu();
    }

    /**
     * Builds the select-key popup for the current mode and opens it. Row 99 appears only with
     * queued actions. Row 290 appears when leaving is allowed: in life mode outside a workplace,
     * in challenge 62, or in identity mode. Other rows depend on mode and location, the info rows
     * 101 to 108 are always added, and 109 only with cheats enabled.
     */
    private static void buildMenuOptions() {
        if (placementActive) {
            cancelPlacement();
        }
        GameGraphics.resetKeys();
        short[] items = popupItems;
        popupOpen = true;
        Game.initMenu(items, 16, GameGraphics.getDefaultMenuRows());
        if (queuedCount > 0) {
            Game.addMenuItem(items, 99);
        }
        if (Game.data.canLeave(null) && (isLifeMode() && !Game.isWorkplace(Game.town.getLocationId())
                || isPuzzleMode() && Game.getChallengeId() == 62 || isIdentityMode())) {
            Game.addMenuItem(items, 290);
        }
        if (isPuzzleMode() && Game.getChallengeId() == 62) {
            Game.addMenuItem(items, 291);
        }
        if (isLifeMode()) {
            if (!Game.isWorkplace(Game.town.getLocationId())) {
                Game.addMenuItem(items, 291);
            }
            if (Game.isWorkplace(Game.town.getLocationId())) {
                Game.addMenuItem(items, 838);
            }
        }
        if (isPuzzleMode() && (Game.getChallengeId() == 57 || Game.getChallengeId() == 58 || Game.getChallengeId() == 60
                || Game.getChallengeId() == 61)) {
            Game.addMenuItem(items, 839);
        }
        if (isIdentityMode()) {
            Game.addMenuItem(items, 292);
            Game.addMenuItem(items, 110);
        }
        Game.addMenuItem(items, 102);
        Game.addMenuItem(items, 101);
        Game.addMenuItem(items, 103);
        Game.addMenuItem(items, 104);
        Game.addMenuItem(items, 105);
        Game.addMenuItem(items, 106);
        Game.addMenuItem(items, 108);
        if (GameGraphics.cheatsEnabled) {
            Game.addMenuItem(items, 109);
        }
        refreshFlags();
    }

    /**
     * Lists the unlocked towns by index and moves the cursor to the selected one. Focus is cleared
     * first so updateCamera follows the cursor target.
     */
    public static void openPlacesList() {
        clearFocus();
        placesListOpen = true;
        short[] items;
        Game.resetList(items = placeItems, 4);
        int last = Game.town.getTownCount();
        for (int i = 0; i < last; i++) {
            if (Game.data.isTownUnlocked(i)) {
                Game.addMenuItem(items, i);
            }
        }
        focusPlace(placeItems[2]);
        refreshFlags();
    }

    /**
     * The entry at index + 5 holds a town index; the cursor targets an entity whose type equals
     * it.
     */
    private static void focusPlace(int index) {
        GameGraphics.setTarget(findEntityByType(placeItems[index + 5]));
    }

    /**
     * Draws frame 288 with the place number, which is the selected row plus one.
     */
    public static void drawLabelAt(int x, int y) {
        GameGraphics.drawFrame(288, 0, x, y);
        GameGraphics.getMarker(offsetBuf, 288, 0, 0);
        Drawable label = GameGraphics.nextBuffer();
        GameGraphics.appendInt(placeItems[2] + 1);
        GameGraphics.drawTextAligned(label, 1, x + offsetBuf[0], y + offsetBuf[1], 17);
    }

    /**
     * Sets up the info screen for an option and stores it in subScreen; this happens even for 7
     * and 8, which return to play and, for 8, open the popup.
     */
    private static void applyOption(int option) {
        switch (option) {
            case 0:
                // Coming back from detail view 9 keeps the list position.
                if (subScreen != 9) {
                    selectedIndex = 0;
                }
                GameGraphics.initMenu(Game.data.getRelationshipCount(), 16, selectedIndex);
                break;
            case 3: {
                int message = 518;
                // Offer tab text: 518 normally, 521 with no offer, 519 when the offer cannot be
                // accepted.
                if (Game.data.getOffer() == -1) {
                    message = 521;
                } else if (!Game.data.canAcceptOffer()) {
                    message = 519;
                }
                GameGraphics.layoutMenuText(message, 1, GameGraphics.wideMessageWidth);
                GameGraphics.initMenu(4, 38, -1);
                break;
            }
            case 4:
                GameGraphics.initMenu(Game.data.getMotiveCount(), 17, -1);
                break;
            case 5:
                GameGraphics.initMenu(Game.data.getGoalCount(), 38, -1);
                break;
            // Coming back from collection view 10 restores the inventory row saved when it opened.
            case 6: {
                int position = 0;
                if (subScreen == 10) {
                    position = savedPosition;
                }
                GameGraphics.initMenu(Game.data.getInventoryCount(), 18, position);
                break;
            }
            case 7:
                enterState(5);
                break;
            case 8:
                enterState(5);
                buildMenuOptions();
                break;
            case 9:
                // Opens the detail of the focused relationship and loads its portrait.
                selectedIndex = GameGraphics.getFocusRow();
                updateSelectedSlot();
                break;
            case 10:
                // Remembers the inventory row and lists the members of the focused item's
                // collection.
                savedPosition = GameGraphics.getFocusRow();
                selectedCollection = Game.town.getCollectionIndex(getSelectedInventoryItem());
                GameGraphics.initMenu(Game.town.getCollectionSize(selectedCollection), 18, -1);
                break;
            default:
                break;
        }
        subScreen = option;
        refreshFlags();
    }

    /**
     * Loads the portrait of the selected character into bank 1, but only when the selection
     * changed.
     */
    private static void updateSelectedSlot() {
        int characterId;
        if ((characterId = selectedCharacterId()) != lastCharacterId) {
            lastCharacterId = characterId;
            Game.invalidate(98304, 1);
            int flags = Game.data.getCharacterAttribute(characterId, 0) == 0 ? 32768 : 65536;
            Game.town.getCharacterColours(characterId, sourceColours, targetColours);
            Game.loadAllAssets(flags, sourceColours, targetColours, 1);
        }
    }

    /**
     * Draws relationship rows 16 pixels high, from the top index until the height is filled. Names
     * get a column as wide as the widest name, measured once over characters 1 and up, and the bar
     * takes the rest of the row. With no rows, text 563 is shown instead.
     */
    public static void drawList(int x, int y, int width, int height) {
        if (GameGraphics.getRowCount() == 0) {
            GameGraphics.drawTextById(563, 0, x + (width >> 1), y + 3, 17);
            return;
        }
        if (maxNameWidth == 0) {
            int maxWidth = 0;
            int count = Game.data.getCharacterCount();
            for (int i = 1; i < count; i++) {
                int nameWidth;
                if ((nameWidth = GameGraphics.textWidthById(Game.data.getNameId(i), 0)) > maxWidth) {
                    maxWidth = nameWidth;
                }
            }
            maxNameWidth = maxWidth;
        }
        // For width 160 and a widest name of 50, the bar is 101 wide and starts at x + 56.
        int barWidth = width - maxNameWidth - 9;
        int barX = x + width - barWidth - 3;
        int nameX = x + 3;
        int rowY = y;
        int index = GameGraphics.getTopIndex();
        int selection = GameGraphics.getFocusRow();
        while (rowY < y + height && index < GameGraphics.getRowCount()) {
            int id = Game.data.getRelationshipCharacter(index);
            int nameId = Game.data.getNameId(id);
            if (index == selection) {
                GameGraphics.drawRows(x, rowY, width, 16, y + height, 82, index);
            }
            GameGraphics.drawTextById(nameId, 0, nameX, rowY + 1, 20);
            drawRelationshipBar(barX, rowY + 1, barWidth, Game.data.getRelationshipType(id), 65536, true);
            rowY += 16;
            index++;
            GameGraphics.drawSelectionBar(x, rowY, width);
        }
    }

    /**
     * Fills and draws the job panel. Preview uses form 8 with the selected job; otherwise form 5
     * when the player has no job and form 6 for the player's job. The title is 101 by default; a
     * preview shows 527 with no job, and 529 or 528 depending on whether the job is taken.
     */
    private static void drawJobPanel(boolean preview) {
        int level = 0;
        int form;
        int jobId;
        if (preview) {
            form = 8;
            jobId = selectedJobId;
            level = selectedJobLevel;
        } else if ((jobId = Game.data.getJobId(0)) == -1) {
            form = 5;
        } else {
            form = 6;
            level = Game.data.getJobLevelOf(0);
        }
        int title = 101;
        if (jobId == -1) {
            if (preview) {
                title = 527;
            }
        } else {
            if (preview) {
                title = isOfferTaken() ? 529 : 528;
            }
            GameGraphics.setSlotText(1, title);
            GameGraphics.setSlotText(2, Game.data.getJobNameId(jobId));
            GameGraphics.setSlotText(3, Game.data.getJobTitleId(jobId, level));
            int pay = Game.data.getJobPay(jobId, level);
            Drawable payLabel = GameGraphics.nextBuffer();
            GameGraphics.appendGroupedInt(pay);
            GameGraphics.storeSlot(-9, payLabel);
            GameGraphics.setSlotText(4, -9);
            int location = Game.data.getJobLocation(jobId);
            GameGraphics.setSlotText(5, Game.town.getNameId(location));
            int employer = Game.data.getEmployerId(jobId);
            GameGraphics.setSlotText(6, Game.data.getNameId(employer));
            int jobFlags = Game.data.getJobFlags(jobId, level);
            // Work days come from the dayMasks bits of the job flags and are joined with text 8;
            // two matching days give "day, separator, day".
            Drawable daysLabel = GameGraphics.nextBuffer();
            Drawable separator = GameGraphics.getTextSlot(8);
            int count = 0;
            for (int i = 0; i < ItemTable.dayMasks.length; i++) {
                if ((jobFlags & ItemTable.dayMasks[i]) != 0) {
                    if (count > 0) {
                        GameGraphics.appendString(separator);
                    }
                    GameGraphics.appendTextId(ItemTable.dayNames[i]);
                    count++;
                }
            }
            GameGraphics.storeSlot(-8, daysLabel);
            GameGraphics.setSlotText(7, -8);
            Drawable hoursLabel = GameGraphics.nextBuffer();
            GameGraphics.appendTime(Game.data.getJobStartTime(jobId, level));
            GameGraphics.appendTextId(561);
            GameGraphics.appendTime(Game.data.getJobEndTime(jobId, level));
            GameGraphics.storeSlot(-7, hoursLabel);
            GameGraphics.setSlotText(8, -7);
            // Extras are listed only for the player's own job; if there are none, text 563 is
            // shown.
            if (!preview) {
                Drawable extrasLabel = GameGraphics.nextBuffer();
                int extras = 0;
                for (int i = 0; i < ItemTable.extraMasks.length; i++) {
                    if ((jobFlags & ItemTable.extraMasks[i]) != 0) {
                        if (extras > 0) {
                            GameGraphics.appendString(separator);
                        }
                        GameGraphics.appendTextId(ItemTable.extraLabels[i]);
                        extras++;
                    }
                }
                if (extras > 0) {
                    GameGraphics.storeSlot(-6, extrasLabel);
                    GameGraphics.setSlotText(9, -6);
                } else {
                    GameGraphics.setSlotText(9, 563);
                }
            }
        }
        GameGraphics.setSlotText(1, title);
        GameGraphics.drawPanel(form);
    }

    /**
     * Draws one skill row: the name, a five-part progress bar and the skill title below, three
     * item heights tall. With measure true it only returns that height. The widest skill name,
     * measured once, sets where every bar starts.
     */
    public static int drawSkillRow(boolean measure, int x, int y, int width, int skill) {
        if (maxSkillNameWidth == 0) {
            int highestWidth = 0;
            int count = Game.data.getSkillCount();
            for (int i = 0; i < count; i++) {
                int labelWidth;
                if ((labelWidth = GameGraphics.textWidthById(Game.data.getSkillNameId(i), 0)) > highestWidth) {
                    highestWidth = labelWidth;
                }
            }
            maxSkillNameWidth = highestWidth;
        }
        if (!measure) {
            int rowY = y + (GameGraphics.itemHeight >> 2);
            int nameId = Game.data.getSkillNameId(skill);
            int progress = Game.data.getSkillProgress(skill);
            int titleId = Game.data.getSkillTitleId(skill);
            int barWidth = width - maxSkillNameWidth - 3 - 5;
            int barLeft = x + maxSkillNameWidth + 3;
            GameGraphics.drawTextById(nameId, 0, x - 4, rowY - 3, 20);
            int frameWidth = barWidth - 13;
            int frameX = barLeft + 23;
            int innerWidth;
            // progress >> 10 turns 16.16 into 1/64 units, so 320 of them equals 5.0. A skill progress
            // of 2.5 fills half of innerWidth.
            int filled = (innerWidth = frameWidth - 2) * (progress >> 10) / 320;
            int barHeight = GameGraphics.getFrameHeight(292, 0);
            int innerX = frameX + 1;
            int innerY = rowY + 1;
            int frameHeight = barHeight + 2;
            GameGraphics.applyPaletteColor(77);
            GameGraphics.drawRect(frameX, rowY, frameWidth - 1, frameHeight - 1);
            int clipX = GameGraphics.getClipX();
            int clipY = GameGraphics.getClipY();
            int clipWidth = GameGraphics.getClipWidth();
            int clipHeight = GameGraphics.getClipHeight();
            GameGraphics.setClip(innerX, clipY, innerWidth, clipHeight);
            GameGraphics.drawFrame(292, 0, innerX, innerY);
            GameGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            GameGraphics.applyPaletteColor(77);
            // Dividers at each fifth of the frame, drawn in colour 77 over the empty bar and again
            // in 76 inside the clip of the filled part.
            for (int i = 1; i < 5; i++) {
                GameGraphics.fillRect(frameX + frameWidth * i / 5, innerY, 1, barHeight);
            }
            GameGraphics.setClip(innerX, clipY, filled, clipHeight);
            GameGraphics.drawFrame(293, 0, innerX, innerY);
            GameGraphics.applyPaletteColor(76);
            for (int i = 1; i < 5; i++) {
                GameGraphics.fillRect(frameX + frameWidth * i / 5, innerY, 1, barHeight);
            }
            GameGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            GameGraphics.drawTextById(titleId, 0, x - 4, rowY + (GameGraphics.itemHeight << 1) / 3 + 1, 20);
        }
        // The row height is returned whether or not anything was drawn.
        return GameGraphics.itemHeight * 3;
    }

    /**
     * Offer row: the goal text of the offer next to icon 255, or icon 87 when there is no offer.
     * It is always 41 pixels high.
     */
    public static int drawToolRow(boolean measure, int x, int y, int width) {
        if (!measure) {
            int iconX = x + 10;
            int iconOffset = 19 - (GameGraphics.getFrameHeight(229, 0) >> 1);
            int gaugeWidth = width - 30;
            int gaugeX = x + width - gaugeWidth;
            int toolId = Game.data.getOffer();
            int toolValue = Game.data.getGoalTextId(toolId);
            int icon = 255;
            if (toolId == -1) {
                icon = 87;
            }
            GameGraphics.drawCachedText(19, toolValue, 1, gaugeWidth, gaugeX, y + 19 + 7, 6);
            GameGraphics.drawFrame(icon, 0, iconX, y + iconOffset);
        }
        return 41;
    }

    /**
     * Rows 17 pixels high: the name, an empty bar, then the value bar scaled by value /
     * GameData.FULL, using frame 2 below GameData.LOW.
     */
    public static void drawMotiveList(int x, int y, int width, int height) {
        int motiveCount = Game.data.getMotiveCount();
        if (maxMotiveNameWidth == 0) {
            int maxWidth = 0;
            for (int i = 0; i < motiveCount; i++) {
                int labelWidth;
                if ((labelWidth = GameGraphics.textWidthById(Game.data.getMotiveNameId(i), 0)) > maxWidth) {
                    maxWidth = labelWidth;
                }
            }
            maxMotiveNameWidth = maxWidth;
        }
        int nameX = x + 3;
        int barWidth = width - maxMotiveNameWidth - 9;
        int barX = x + width - barWidth - 3;
        int rowY = y;
        int index = GameGraphics.getTopIndex();
        while (rowY < y + height && index < GameGraphics.getRowCount()) {
            GameGraphics.drawTextById(Game.data.getMotiveNameId(index), 0, nameX, rowY + 2, 20);
            int value = Game.data.getMotiveValue(index);
            int barY = rowY + 5;
            drawClippedBar(barX + 15, barY, barWidth - 15, 65536, 299, 300, 298, 0);
            int frame = value < GameData.LOW ? 2 : 1;
            drawClippedBar(barX + 15, barY, barWidth - 15, GameGraphics.divideFixed(value, GameData.FULL), 299, 300, 298, frame);
            rowY += 17;
            index++;
            GameGraphics.drawSelectionBar(x, rowY, width);
        }
    }

    /**
     * Inventory item at the focused row.
     */
    private static int getSelectedInventoryItem() {
        return Game.data.getInventoryItem(GameGraphics.getFocusRow());
    }

    /**
     * Draws item rows 18 pixels high: icon, name and a count column. Mode 5 reads the inventory, 9
     * the current shop, anything else the selected collection. Counts show only when above 0,
     * except in mode 6, which always shows count/1.
     */
    public static void drawItemList(int x, int y, int width, int height, int mode) {
        int iconX = x + 3 + 8;
        int dividerX;
        int nameX = (dividerX = x + 3 + 16 + 3) + 3;
        int countX;
        // The count column is right-aligned at width - 3, with a divider 35 pixels to its left.
        int rightDividerX = (countX = x + width - 3) - 35;
        GameGraphics.applyPaletteColor(75);
        GameGraphics.fillRect(dividerX, y, 1, height);
        GameGraphics.fillRect(rightDividerX, y, 1, height);
        int rowY = y;
        int index = GameGraphics.getTopIndex();
        int selection = GameGraphics.getFocusRow();
        while (rowY < y + height && index < GameGraphics.getRowCount()) {
            int item;
            if (mode == 5) {
                item = Game.data.getInventoryItem(index);
            } else if (mode == 9) {
                item = Game.town.getShopItem(shopType, index);
            } else {
                item = Game.town.getCollectionMember(selectedCollection, index);
            }
            int nameId = Game.town.getItemNameId(item);
            int iconId = Game.town.getItemIconId(item);
            if (index == selection) {
                GameGraphics.drawRows(x, rowY, width, 18, y + height, 82, index);
            }
            GameGraphics.drawFrame(iconId, 0, iconX, rowY + 9);
            GameGraphics.drawTextById(nameId, 1, nameX, rowY + 9, 6);
            int count;
            if ((count = Game.data.getItemCount(item)) > 0 || mode == 6) {
                Drawable label = GameGraphics.nextBuffer();
                GameGraphics.appendInt(count);
                GameGraphics.appendTextId(8);
                if (mode == 6) {
                    GameGraphics.appendInt(1);
                } else {
                    GameGraphics.appendInt(Game.town.getMaxStock(item));
                }
                GameGraphics.drawTextAligned(label, 1, countX, rowY + 9, 10);
            }
            rowY += 18;
            index++;
            GameGraphics.drawSelectionBar(x, rowY, width);
        }
    }

    public static int selectedCharacterId() {
        return Game.data.getRelationshipCharacter(selectedIndex);
    }

    /**
     * A full relationship bar, then up to two detail bars 18 pixels apart; the reserved height is
     * 51.
     */
    public static int drawCharacterStats(boolean measure, int x, int y, int width) {
        if (!measure) {
            int characterId = selectedCharacterId();
            int rowY = y;
            drawRelationshipBar(x, y, width, Game.data.getRelationshipType(characterId), 65536, true);
            rowY += 15;
            Game.data.getRelationshipDetails(characterId, offsetBuf);
            int relation;
            for (int i = 0; i < 4 && (relation = offsetBuf[i]) != -1; i += 2) {
                int value = offsetBuf[i + 1];
                rowY += 3;
                drawRelationshipBar(x, rowY, width, relation, value, false);
                rowY += 15;
            }
        }
        return 51;
    }

    /**
     * Draws a bar filled to value (16.16, where 65536 is full) from a left cap, a stretched middle
     * and a right cap, each clipped to the filled part. For width 100, caps of 4 and value 32768,
     * the fill is 50: the left cap shows, the middle is clipped to 46 pixels, and the right cap at
     * x + 96 is cut off.
     */
    private static void drawClippedBar(int x, int y, int width, int value, int leftImage, int rightImage, int middleImage, int frame) {
        int clipX = GameGraphics.getClipX();
        int clipY = GameGraphics.getClipY();
        int clipWidth = GameGraphics.getClipWidth();
        int clipHeight = GameGraphics.getClipHeight();
        int fillWidth = GameGraphics.multiplyFixed(width, value);
        int leftWidth = GameGraphics.getFrameWidth(leftImage, frame);
        int rightWidth = GameGraphics.getFrameWidth(rightImage, frame);
        int middleWidth = Math.min(width - rightWidth - leftWidth, fillWidth - leftWidth);
        GameGraphics.setClip(x, clipY, fillWidth, clipHeight);
        GameGraphics.drawFrame(leftImage, frame, x, y);
        GameGraphics.drawFrame(rightImage, frame, x + width - rightWidth, y);
        GameGraphics.setClip(x + leftWidth, clipY, middleWidth, clipHeight);
        GameGraphics.drawFrame(middleImage, frame, x + leftWidth, y);
        GameGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Frame chosen by the relationship flags: 1 for bit 2, 3 for bit 1, 2 otherwise. A full bar
     * uses that frame; a partial bar draws empty frame 0 and then frame + 3 up to value. The label
     * scrolls inside the bar, in font 0 for full bars and 1 otherwise.
     */
    private static void drawRelationshipBar(int x, int y, int width, int relation, int value, boolean full) {
        width++;
        int relationFlags;
        int frame = ((relationFlags = Game.data.getRelationshipFlags(relation)) & 2) != 0 ? 1 : (relationFlags & 1) != 0 ? 3 : 2;
        drawClippedBar(x, y, width, 65536, 290, 291, 289, full ? frame : 0);
        if (!full) {
            drawClippedBar(x, y, width, value, 290, 291, 289, frame + 3);
        }
        int label = Game.data.getRelationshipLabel(relation);
        int font = full ? 0 : 1;
        GameGraphics.getTextSlot(label);
        GameGraphics.drawScrolled(0, label, font, x + 2 - 1, y + 2, width - 4, 17);
    }

    /**
     * Shows the offer screen for a job and level, or the no-job message for -1. An unconfirmed
     * offer the player does not qualify for goes to the requirement screen instead.
     */
    public static void showJobOffer(int jobId, int level, boolean confirmed) {
        placesListOpen = false;
        refreshFlags();
        selectedJobId = jobId;
        selectedJobLevel = level;
        if (jobId == -1) {
            GameGraphics.queueCommand(526, 527);
        } else {
            if (!confirmed && !Game.data.isJobAvailable(jobId, level)) {
                showJobRequirements(jobId, level);
                return;
            }
            int current;
            // Text 530 with no current job, 532 when this offer is the current job and level, 531
            // otherwise.
            GameGraphics.layoutMenuText((current = Game.data.getJobId(0)) == -1 ? 530 : isOfferTaken() ? 532 : 531, 1, GameGraphics.messageWidth);
        }
        enterState(10);
    }

    /** The job offer of screen 10 is the player's job at that level: taken. */
    private static boolean isOfferTaken() {
        return Game.data.getJobId(0) == selectedJobId && Game.data.getJobLevelOf(0) == selectedJobLevel;
    }

    /**
     * Requirement screen 12 for a job and level, showing the job's requirement text.
     */
    public static void showJobRequirements(int jobId, int level) {
        selectedJobId = jobId;
        selectedJobLevel = level;
        GameGraphics.layoutMenuText(Game.data.getJobRequirementText(jobId), 1, GameGraphics.messageWidth);
        enterState(12);
    }

    /**
     * Quit prompt titled with the current job title; in state 13 the first select quits.
     */
    public static void openQuitJobDialog() {
        jobQuit = false;
        GameGraphics.queueCommand(604, Game.data.getJobTitleId(Game.data.getJobId(0), Game.data.getJobLevelOf(0)));
        enterState(13);
    }

    /**
     * Picked up by the play state once nothing else is pending.
     */
    public static void requestWishOffer() {
        wishOfferPending = true;
    }

    /**
     * Ticker 514 followed by the goal's text.
     */
    public static void showCostLabel(int goal) {
        showTicker(514, Game.data.getGoalTextId(goal));
    }

    /**
     * Frame 256 on a wish meter goes back to 255 in the play state once its animation stops.
     */
    public static void flashIcon(int wishSlot) {
        barMeters[wishSlot].setFrame(256, 16);
    }

    /**
     * Ticker 515 with the goal text, reaction 9 for the player, and frame 257 on the wish meter
     * when a slot is given.
     */
    public static void showEvent(int goal, int wishSlot) {
        showTicker(515, Game.data.getGoalTextId(goal));
        activeCharacter.setReaction(9, null);
        if (wishSlot != -1) {
            barMeters[wishSlot].setFrame(257, 16);
        }
    }

    /**
     * Ticker with the character's name followed by text 511.
     */
    public static void showStat(int id) {
        showTicker(Game.data.getNameId(id), 511);
    }

    /**
     * Header row of the skill screen: item icon, a name built from 0, text 617 and the item name,
     * and the owned/maximum count; 18 pixels high.
     */
    public static int drawSkillHeader(boolean measure, int x, int y, int width) {
        if (!measure) {
            int item = selectedSkillId;
            int iconX = x + 3 + 8;
            y += 9;
            int nameX = x + 3 + 16 + 3 + 3;
            int countX = x + width - 3;
            GameGraphics.drawFrame(Game.town.getItemIconId(item), 0, iconX, y);
            Drawable nameLabel = GameGraphics.nextBuffer();
            GameGraphics.appendInt(0);
            GameGraphics.appendTextId(617);
            GameGraphics.appendTextId(Game.town.getItemNameId(item));
            GameGraphics.drawTextAligned(nameLabel, 0, nameX, y, 6);
            Drawable countLabel = GameGraphics.nextBuffer();
            GameGraphics.appendInt(Game.data.getItemCount(item));
            GameGraphics.appendTextId(8);
            GameGraphics.appendInt(Game.town.getMaxStock(item));
            GameGraphics.drawTextAligned(countLabel, 0, countX, y, 10);
        }
        return 18;
    }

    /**
     * Over 20000 ms of accumulated player idle time in the play state.
     */
    public static boolean isLongIdle() {
        if (longIdleTicks > 20000) {
            return true;
        }
        return false;
    }

    /**
     * Called on each player command, so idle time and the player's idle needs start over.
     */
    private static void resetIdle() {
        longIdleTicks = 0;
        activeCharacter.needFlags = 0;
    }

    /**
     * Looks for an entity with flag 4096, starting at a random index. Since 1543 leaves 1 modulo
     * 257, each step adds 3571 mod 257 = 230, a step that cycles through all 257 residues. Indices
     * past the end are skipped, so with up to 257 entities each one is checked once.
     */
    public static Entity findHighlightEntity() {
        Entity[] entities = getEntities();
        int index = Game.random(0, entities.length - 1);
        for (int i = 0; i < entities.length; i++) {
            Entity cur;
            if ((cur = entities[index]).hasFlag(4096)) {
                return cur;
            }
            // pseudo-random walk over the entity indices
            while ((index = (index * 1543 + 3571) % 257) >= entities.length) {
            }
        }
        return null;
    }

    /**
     * Gives the character the first kind 4 entity it can reserve, or else the last free kind 6
     * entity seen before that point, and sends it to sleep there. With neither, the player (id 0)
     * starts action 6; other characters do nothing.
     */
    public static void assignRestSpot(Character character) {
        Entity[] entities = getEntities();
        Entity spot = null;
        Entity fallback = null;
        for (int i = 0; i < entities.length; i++) {
            Entity cur;
            if ((cur = entities[i]).getKind() == 4) {
                if (character.reserve(cur)) {
                    spot = cur;
                    break;
                }
            } else if (cur.getKind() == 6 && cur.isFree()) {
                fallback = cur;
            }
        }
        if (spot == null) {
            spot = fallback;
        }
        if (spot != null) {
            character.sleepAt(spot);
            return;
        }
        if (character.getCharacterId() == 0) {
            character.setAction(6, null);
        }
    }

    /**
     * Lets other characters react to an action. The player, the actor and the target are skipped,
     * and with flag 0x20000 only characters whose home is this location take part. With flag
     * 0x400000, the first character whose react returns true ends the loop. Action 21 also marks
     * event 0.
     */
    public static void broadcastAction(int action, Character actor, Entity target) {
        int location = Game.town.getLocationId();
        Character[] characters = getCharacters();
        int actionFlags = Game.data.getActionFlags(action);
        if (action == 21) {
            Game.data.markEvent(0, 1);
        }
        for (Character cur : characters) {
            int id;
            if ((id = cur.getCharacterId()) != 0 && (cur == null || !cur.equals(target) && !cur.equals(actor))
                    && ((actionFlags & 0x20000) == 0 || Game.data.getHomeLocation(id) == location)
                    && cur.react(action, actor, target) && (actionFlags & 0x400000) != 0) {
                return;
            }
        }
    }

    /**
     * Runs the main-menu and popup codes.
     */
    private static void handleMenuCode(int code) {
        switch (code) {
            case 41:
                GameGraphics.selectMenu(1);
                return;
            case 42:
                GameGraphics.selectMenu(3);
                return;
            case 49:
                menuOpen = false;
                refreshFlags();
                return;
            case 52:
                setMenuPage(2);
                return;
            case 54:
                setMenuPage(3);
                return;
            case 56:
                setMenuPage(4);
                return;
            case 58:
                setMenuPage(1);
                return;
            // Removes the last queue entry; when that empties the queue, the running action is
            // cancelled as well.
            case 99:
                closePopups();
                resetIdle();
                activeCharacter.reserve(null);
                if (queuedCount > 0) {
                    queuedCount--;
                    queuedTargets[queuedCount] = null;
                    if (queuedCount == 0) {
                        activeCharacter.cancelAction();
                    }
                }
                return;
            // Codes 101, 102, 103, 104, 105, 106 and 108 open info tabs 1, 0, 2, 3, 4, 5 and 6.
            case 101:
                closePopups();
                enterState(8);
                applyOption(1);
                return;
            case 102:
                closePopups();
                enterState(8);
                applyOption(0);
                return;
            case 103:
                closePopups();
                enterState(8);
                applyOption(2);
                return;
            case 104:
                closePopups();
                enterState(8);
                applyOption(3);
                return;
            case 105:
                closePopups();
                enterState(8);
                applyOption(4);
                return;
            case 106:
                closePopups();
                enterState(8);
                applyOption(5);
                return;
            case 108:
                closePopups();
                enterState(8);
                applyOption(6);
                return;
            // Opens the debug page only from the play state, and only when it is not already
            // showing.
            case 109:
                if (screenMode == 5 && (!menuOpen || menuPage != 5)) {
                    closePopups();
                    openMenu();
                    setMenuPage(5);
                }
                return;
            case 110:
                closePopups();
                openPlacesList();
                return;
            case 238:
            case 239:
                closePopups();
                return;
            // In identity mode the player goes to the job's location with action 133; otherwise
            // the scene is left with 99.
            case 290:
                if (isIdentityMode()) {
                    closePopups();
                    int job = Game.data.getJobId(0);
                    runQueued(133, findEntityByType(Game.data.getJobLocation(job)), 0, 0);
                    return;
                }
                leaveTo(99);
                return;
            // Both codes advance time by 25000 before leaving; 292 also sets location 0.
            case 291:
                Game.data.advanceTime(25000);
                leaveTo(98);
                return;
            case 292:
                Game.data.advanceTime(25000);
                Game.setLocation(0);
                leaveTo(5);
                return;
            // Workplace entry: houses 4, 5, 6 and 7 lead to destinations 60, 61, 58 and 57, and
            // the matching challenge counter goes up. The exit uses code 100.
            case 838:
                switch (Game.getHouseId()) {
                    case 4:
                        Game.setDestination(60);
                        Game.data.barteringChallengeCount++;
                        break;
                    case 5:
                        Game.setDestination(61);
                        Game.data.languageChallengeCount++;
                        break;
                    case 6:
                        Game.setDestination(58);
                        Game.data.excavationChallengeCount++;
                        break;
                    case 7:
                        Game.setDestination(57);
                        Game.data.foodChallengeCount++;
                        break;
                    default:
                        break;
                }
                Game.setVisitor(null);
                Game.data.advanceTime(25000);
                queueExit(0, 100);
                return;
            // Leaving a challenge sets the matching house location: 57 to 7, 58 to 6, 60 to 4, 61
            // to 5.
            case 839:
                switch (Game.getChallengeId()) {
                    case 57:
                        Game.setLocation(7);
                        break;
                    case 58:
                        Game.setLocation(6);
                        break;
                    case 60:
                        Game.setLocation(4);
                        break;
                    case 61:
                        Game.setLocation(5);
                        break;
                    default:
                        break;
                }
                Game.data.advanceTime(25000);
                queueExit(0, 5);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the action at once when the player is idle; otherwise queues it.
     */
    public static void enqueueAction(int action, Entity target, int argA, int argB) {
        resetIdle();
        if (activeCharacter.isIdle()) {
            runQueued(action, target, argA, argB);
            return;
        }
        int slot;
        // A full queue of three overwrites its last waiting entry. With queuedCount 2, the action
        // goes to slot 2 and the count becomes 3; a further call overwrites slot 2 again.
        if (queuedCount == 3) {
            slot = 2;
        } else {
            slot = queuedCount++;
        }
        queuedActions[slot] = action;
        queuedTargets[slot] = target;
        queuedArgsA[slot] = argA;
        queuedArgsB[slot] = argB;
    }

    /**
     * Starts the action for the player, then lets other characters with need bit 0x20 that are not
     * the target react.
     */
    public static void runQueued(int action, Entity target, int argA, int argB) {
        Character player;
        (player = activeCharacter).startAction(action, target, argA, argB);
        Character[] characters = getCharacters();
        for (int i = 0; i < characters.length; i++) {
            Character watcher;
            if ((watcher = characters[i]) == null || !watcher.equals(player)) {
                // others that watch this target react to the player
                if (target != null && !target.equals(watcher) && (watcher.needFlags & 0x20) != 0) {
                    Entity playerTarget = activeCharacter.getActionTarget();
                    // Such a watcher calls watch when it watches no one (0) or watches the
                    // character the player's action now targets.
                    if (watcher.watchedCharacter == 0
                            || playerTarget != null && watcher.watchedCharacter == playerTarget.getCharacterId()) {
                        watcher.watch();
                    }
                }
            }
        }
    }

    /**
     * Removes a target from the queue. At slot 0 the running action is cancelled, and the queue
     * shifts once the player is idle; at a later slot the later entries move down one. A target
     * not in the queue changes nothing beyond resetting idle time and the player's reservation.
     */
    private static void dequeueTarget(Entity target) {
        resetIdle();
        if (target != null) {
            activeCharacter.reserve(null);
        }
        if (target != null && queuedCount > 0) {
            int index;
            if ((index = GameGraphics.indexOfObject(target, queuedTargets)) == 0) {
                activeCharacter.cancelAction();
                return;
            }
            if (index > 0) {
                queuedCount--;
                for (; index < queuedCount; index++) {
                    queuedActions[index] = queuedActions[index + 1];
                    queuedTargets[index] = queuedTargets[index + 1];
                    queuedArgsA[index] = queuedArgsA[index + 1];
                    queuedArgsB[index] = queuedArgsB[index + 1];
                }
                queuedTargets[queuedCount] = null;
            }
        }
    }

    /**
     * Handles the invite (109) and the 108 item for a character. An invitee already in the scene
     * gets message 664. Otherwise, with a free slot and a successful invite, the character arrives
     * at the door (type 4) with need 32, goal 25 completes and message 665 shows; if either fails,
     * message 666 shows.
     */
    public static void handleSpecialItem(int action, int characterId) {
        if (action == 109) {
            if (findCharacterById(characterId) != null) {
                showMessage(664, 273, 0);
                return;
            }
            if (GameGraphics.indexOfByte(-1, slotAssignments) != -1 && Game.data.inviteCharacter(characterId)) {
                Entity door = findEntityByType(4);
                ((Character) createEntity(1, door.getX(), door.getY(), door.getHeight(), characterId)).addNeeds(32);
                showMessage(665, 273, 0);
                Game.data.completeGoal(25);
                return;
            }
            showMessage(666, 273, 0);
            return;
        }
        if (action == 108) {
            if (findCharacterById(characterId) != null) {
                showMessage(664, 272, 0);
                return;
            }
            int relation = Game.data.getRelationshipType(characterId);
            // For 108 with an absent character whose relationship has flag 0x10, motive 4 is
            // changed.
            if ((Game.data.getRelationshipFlags(relation) & 0x10) != 0) {
                Game.data.changeMotive(4, 983040);
            }
        }
    }

    /**
     * Removes the need warnings 538 and 537 if one of them is the ticker showing.
     */
    private static void clearWarnings() {
        clearTicker(538);
        clearTicker(537);
    }

    /**
     * Scans the player's schedule from from to to, looking for a step with bit 2 followed by one
     * with bit 4. The first such pair completes work and clears the warnings, then shows a message
     * with follow-up 2: 542 when completeWork left the player without a job, 540 otherwise.
     * Nothing is checked while the player sleeps or has no job.
     */
    public static void checkWorkShift(int from, int to) {
        if (!activeCharacter.isAsleep() && Game.data.getJobId(0) != -1) {
            for (; from < to; from++) {
                int now = Game.data.getSchedule(0, from);
                int next = Game.data.getSchedule(0, from + 1);
                if ((now & 2) != 0 && (next & 4) != 0) {
                    Game.data.completeWork();
                    clearWarnings();
                    if (Game.data.getJobId(0) == -1) {
                        showMessage(542, 541, 2);
                        return;
                    }
                    showMessage(540, 539, 2);
                    return;
                }
            }
        }
    }

    /**
     * Draws the footer meter everywhere except state 19.
     */
    public static void showFooter(int x, int y) {
        if (screenMode != 19) {
            footerMeter.drawAt(x, y);
        }
    }

    /**
     * Enters shop state 17 for the shop's type with a zero amount, then lists its items.
     */
    public static void openShop(Entity shop) {
        shopType = shop.getType();
        tradeAmount = 0;
        enterState(17);
        setShopMode(0);
    }

    /**
     * Mode 0 lists the shop's items from row 0; mode 1 leaves for play.
     */
    private static void setShopMode(int mode) {
        shopMode = mode;
        switch (mode) {
            case 0:
                GameGraphics.initMenu(Game.town.getShopItemCount(shopType), 18, 0);
                break;
            case 1:
                enterState(5);
                break;
            default:
                break;
        }
        refreshFlags();
    }

    /**
     * Clamps the trade amount between selling everything owned and the most that fits in stock and
     * can be paid for. With a maximum stock of 10, 7 owned, 100 money and price 30, the limits are
     * -7 and min(3, 3, 10) = 3. A price of 0 or less blocks that direction.
     */
    private static void setTradeAmount(int amount) {
        int selectedItem = Game.town.getShopItem(shopType, GameGraphics.getFocusRow());
        int mainBalance = Game.data.getMoney();
        int buyPrice = Game.town.getBuyPrice(selectedItem);
        int sellPrice = Game.town.getSellPrice(selectedItem);
        int maxBuy;
        if (buyPrice <= 0) {
            maxBuy = 0;
        } else {
            maxBuy = Math.min(Math.min(Game.town.getMaxStock(selectedItem) - Game.data.getItemCount(selectedItem),
                    mainBalance / buyPrice), Game.town.getMaxStock(selectedItem));
        }
        int maxSell;
        if (sellPrice <= 0) {
            maxSell = 0;
        } else {
            maxSell = -Game.data.getItemCount(selectedItem);
        }
        tradeAmount = GameGraphics.clamp(amount, maxSell, maxBuy);
        refreshFlags();
    }

    /**
     * One frame: measure and cap the delta, read input for the topmost layer or state, tick the
     * game, run the loading step or the state update, then draw. Input is not read during loading
     * or while the bars close or open, unless the main menu is open, and key flags are cleared in
     * that case.
     */
    public static void updateGame() {
        long now;
        frameDelta = (int) ((now = GameGraphics.currentTimeMillis()) - lastFrameTime);
        lastFrameTime = now;
        // Capped so a stall of 250 ms advances everything by only 100 ms.
        if (frameDelta > 100) {
            frameDelta = 100;
        }
        // input handling
        if (screenMode != 1 && (!inTransition() || transitionPhase == 2 || menuOpen)) {
            // A deferred state change takes priority over all other input this frame.
            if (pendingState != 0) {
                enterState(pendingState);
                pendingState = 0;
            } else if (menuOpen) {
                if (GameGraphics.currentMenuId != -1) {
                    GameGraphics.handleMenuInput();
                } else {
                    switch (menuPage) {
                        case 0: {
                            if (Game.isBackPressed()) {
                                menuOpen = false;
                                refreshFlags();
                                break;
                            }
                            if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                                Game.scrollMenu(mainMenuItems);
                                break;
                            }
                            // Entries start at index 5, so row r is mainMenuItems[5 + r].
                            int entry = 5 + mainMenuItems[2];
                            handleMenuCode(mainMenuItems[entry]);
                            break;
                        }
                        // Confirmation pages: page 3 also fixes the event flags, pages 2 and 3
                        // save, and pages 1 and 3 queue an exit with target 1. Page 2 only closes
                        // the menu.
                        case 1:
                        case 2:
                        case 3:
                            if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                                if (Game.isBackPressed()) {
                                    setMenuPage(0);
                                }
                                break;
                            }
                            if (menuPage == 3) {
                                updateEventFlags();
                            }
                            if (menuPage != 1) {
                                Game.flush();
                                Game.save();
                            }
                            if (menuPage != 2) {
                                queueExit(1, -1);
                                break;
                            }
                            menuOpen = false;
                            refreshFlags();
                            break;
                        // Page 4 saves, then enters state 4 through pendingState; state 4 saves
                        // again and changes the game state.
                        case 4: {
                            if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                                if (Game.isBackPressed()) {
                                    setMenuPage(0);
                                }
                                break;
                            }
                            updateEventFlags();
                            Game.flush();
                            Game.save();
                            pendingState = 4;
                            GameGraphics.resetKeys();
                            break;
                        }
                        case 5: {
                            // cheat menu
                            Game.scrollMenu(mMenuCodes);
                            // Row index, used directly because rows 0 to 15 all share code 0.
                            short index = mMenuCodes[2];
                            if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                                // Left or right on a skill row raises or lowers that skill, with
                                // bit 8 choosing the first cheat code of each pair, and the label
                                // is rebuilt with the new level.
                                if (GameGraphics.isPressed(24)) {
                                    boolean dir = GameGraphics.isPressed(8);
                                    if (index == 11) {
                                        Game.data.cheat(dir ? 13 : 14);
                                        mMenuLabels[11] = GameGraphics.makeText("< Foodmaking: " + Game.data.getSkillLevel(0) + " >");
                                        break;
                                    }
                                    if (index == 12) {
                                        Game.data.cheat(dir ? 15 : 16);
                                        mMenuLabels[12] = GameGraphics.makeText("< Excavation: " + Game.data.getSkillLevel(1) + " >");
                                        break;
                                    }
                                    if (index == 13) {
                                        Game.data.cheat(dir ? 17 : 18);
                                        mMenuLabels[13] = GameGraphics.makeText("< Bartering: " + Game.data.getSkillLevel(2) + " >");
                                        break;
                                    }
                                    if (index == 14) {
                                        Game.data.cheat(dir ? 19 : 20);
                                        mMenuLabels[14] = GameGraphics.makeText("< Language: " + Game.data.getSkillLevel(3) + " >");
                                        break;
                                    }
                                    if (index == 15) {
                                        Game.data.cheat(dir ? 21 : 22);
                                        mMenuLabels[15] = GameGraphics.makeText("< WorldKnow: " + Game.data.getSkillLevel(4) + " >");
                                    }
                                    break;
                                }
                                if (Game.isBackPressed()) {
                                    menuOpen = false;
                                    refreshFlags();
                                }
                                break;
                            }
                            // Confirmed debug rows run their effect; most also close the menu.
                            switch (index) {
                                case 0:
                                    Game.data.addMoney(1000, false);
                                    break;
                                case 1:
                                    Game.data.cheat(0);
                                    break;
                                case 2:
                                    Game.data.cheat(1);
                                    break;
                                case 3:
                                    Game.data.cheat(2);
                                    menuOpen = false;
                                    refreshFlags();
                                    break;
                                case 4:
                                    Game.data.cheat(12);
                                    menuOpen = false;
                                    refreshFlags();
                                    break;
                                case 5: {
                                    Entity[] entities = getEntities();
                                    for (int i = 0; i < entities.length; i++) {
                                        if (entities[i].hasFlag(33554432) && !entities[i].hasState(256)) {
                                            entities[i].breakDown();
                                        }
                                    }
                                    menuOpen = false;
                                    refreshFlags();
                                    break;
                                }
                                case 6: {
                                    Entity[] entities = getEntities();
                                    for (int i = 0; i < entities.length; i++) {
                                        if (entities[i].hasFlag(33554432) && entities[i].hasState(256)) {
                                            entities[i].repair();
                                        }
                                    }
                                    menuOpen = false;
                                    refreshFlags();
                                    break;
                                }
                                case 7: {
                                    Entity[] entities = getEntities();
                                    for (int i = 0; i < entities.length; i++) {
                                        if (entities[i].hasFlag(67108864) && !entities[i].hasState(512)) {
                                            entities[i].makeDirty();
                                        }
                                    }
                                    menuOpen = false;
                                    refreshFlags();
                                    break;
                                }
                                case 8: {
                                    Entity[] entities = getEntities();
                                    for (int i = 0; i < entities.length; i++) {
                                        if (entities[i].hasFlag(67108864) && entities[i].hasState(512)) {
                                            entities[i].clean();
                                        }
                                    }
                                    menuOpen = false;
                                    refreshFlags();
                                    break;
                                }
                                case 9:
                                    Game.data.cheat(24);
                                    menuOpen = false;
                                    refreshFlags();
                                    break;
                                case 10:
                                    Game.data.cheat(25);
                                    menuOpen = false;
                                    refreshFlags();
                                    break;
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                    break;
                                // Rows 16 and up run the cheat code stored for that row.
                                default:
                                    Game.data.cheat(mMenuCodes[index + 5]);
                                    menuOpen = false;
                                    refreshFlags();
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else if (!inputLocked && placementActive) {
                // Action menu input: back leaves a sub menu or closes the menu; arrows scroll;
                // select acts on the row's code.
                if (Game.isBackPressed()) {
                    resetIdle();
                    if (inSubMenu) {
                        // return from a sub menu to the action menu
                        Game.data.paginateMenu(actionMenuItems, actionMenuArgs, actionMenuArgsCopy);
                        actionMenuItems[4] = maxRows;
                        inSubMenu = false;
                        actionMenuItems[2] = parentMenuRow;
                        Game.restoreMenu(actionMenuItems);
                    } else {
                        cancelPlacement();
                    }
                } else if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                    Game.scrollMenu(actionMenuItems);
                } else {
                    // The selected row's code decides: -4 closes, -3 unqueues, -2 opens a sub
                    // menu, 108 and 109 lead to character lists, 99 to item choices, and anything
                    // else is queued for the cursor target.
                    int selected = 5 + actionMenuItems[2];
                    short action;
                    if ((action = actionMenuArgs[selected]) == -4) {
                        cancelPlacement();
                    } else if (action == -3) {
                        dequeueTarget(placementTarget);
                        cancelPlacement();
                    } else if (action == -2) {
                        parentMenuRow = actionMenuItems[2];
                        inSubMenu = true;
                        short code = actionMenuItems[selected];
                        Game.data.openSubMenu(actionMenuItems, actionMenuArgs, actionMenuArgsCopy, code);
                        actionMenuItems[4] = maxRows;
                    } else if (action != 109 && action != 108) {
                        // Item 264 opens the gift list, which closes with message 675 when it is
                        // empty. Other items queue the action with the item's action type as the
                        // first argument.
                        if (action == 99) {
                            int entry = actionMenuItems[2] + 5;
                            short itemAction = actionMenuArgs[entry];
                            short itemId;
                            if ((itemId = actionMenuItems[entry]) == 264) {
                                parentMenuRow = actionMenuItems[2];
                                inSubMenu = true;
                                Game.data.buildGiftMenu(actionMenuItems, actionMenuArgs, itemAction);
                                actionMenuItems[4] = maxRows;
                                if (actionMenuItems[0] == 0) {
                                    closePopups();
                                    showMessage(675, 674, 0);
                                }
                            } else {
                                closePopups();
                                int type = Game.town.getActionForItem(itemId);
                                enqueueAction(itemAction, GameGraphics.targetEntity, type, 0);
                            }
                        } else {
                            closePopups();
                            enqueueAction(action, GameGraphics.targetEntity, 0, 0);
                        }
                    } else {
                        int entry = actionMenuItems[2] + 5;
                        short itemAction = actionMenuArgs[entry];
                        short itemId;
                        // Items 273 and 272 open a character list, with message 663 when it is
                        // empty. Any other row names a character, whose id becomes the first
                        // argument.
                        if ((itemId = actionMenuItems[entry]) != 273 && itemId != 272) {
                            closePopups();
                            int type = Game.data.findCharacterByName(itemId);
                            enqueueAction(itemAction, GameGraphics.targetEntity, type, 0);
                        } else {
                            parentMenuRow = actionMenuItems[2];
                            inSubMenu = true;
                            Game.data.buildCharacterMenu(actionMenuItems, actionMenuArgs, itemAction);
                            actionMenuItems[4] = maxRows;
                            if (actionMenuItems[0] == 0) {
                                closePopups();
                                showMessage(663, 662, 0);
                            }
                        }
                    }
                }
            } else if (!inputLocked && popupOpen) {
                // Popup input: back closes it, arrows scroll, select runs the row's code through
                // handleMenuCode.
                if (Game.isBackPressed()) {
                    popupOpen = false;
                    refreshFlags();
                } else if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                    Game.scrollMenu(popupItems);
                } else {
                    int entry = popupItems[2] + 5;
                    handleMenuCode(popupItems[entry]);
                }
            } else if (showingTip) {
                // Tip input: the text scrolls, and select or back closes the tip.
                GameGraphics.scrollByInput();
                if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                    if (Game.isBackPressed()) {
                        showingTip = false;
                        refreshFlags();
                    }
                } else {
                    showingTip = false;
                    refreshFlags();
                    // Tip 0 chains to tip 1 only when confirmed, not when backed out of.
                    if (tipKind == 0) {
                        showTip((byte) 1);
                    }
                }
            } else if (placesListOpen) {
                // Places list input: moving the selection moves the cursor to that town; select or
                // back closes the list.
                if (Game.isBackPressed()) {
                    placesListOpen = false;
                    refreshFlags();
                } else if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                    if (Game.scrollList(placeItems)) {
                        focusPlace(placeItems[2]);
                    }
                } else {
                    placesListOpen = false;
                    refreshFlags();
                    GameGraphics.updateCursor();
                }
                if (GameGraphics.isPressed(8)) {
                    GameGraphics.highlightLeftArrow();
                } else if (GameGraphics.isPressed(16)) {
                    GameGraphics.highlightRightArrow();
                }
            } else {
                // No layer is open: input goes by screenMode.
                input: switch (screenMode) {
                    case 3: {
                        // Leave confirmation: select saves before leaving and back leaves without
                        // saving; both go through pendingState 2.
                        if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                            if (Game.isBackPressed()) {
                                pendingState = 2;
                                GameGraphics.resetKeys();
                            }
                            break;
                        }
                        Game.flush();
                        Game.save();
                        pendingState = 2;
                        GameGraphics.resetKeys();
                        break;
                    }
                    // Back opens the main menu and select opens the popup. Otherwise the cursor
                    // takes the input, and only the other confirm key updates it, since select was
                    // already handled.
                    case 5:
                        if (Game.isBackPressed()) {
                            openMenu();
                            break;
                        }
                        if (Game.isSelectPressed()) {
                            buildMenuOptions();
                            break;
                        }
                        GameGraphics.loadFlags();
                        if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                            break;
                        }
                        GameGraphics.updateCursor();
                        break;
                    case 8:
                        // Detail view 9: left and right cycle through the relationships with
                        // wrap-around and reload the portrait; from index 0 of 4, left goes to 3.
                        if (subScreen == 9) {
                            if (Game.isBackPressed()) {
                                applyOption(0);
                                break;
                            }
                            int count = Game.data.getRelationshipCount();
                            if (GameGraphics.isPressed(8)) {
                                selectedIndex = (selectedIndex + count - 1) % count;
                                GameGraphics.highlightLeftArrow();
                                updateSelectedSlot();
                                break;
                            }
                            if (GameGraphics.isPressed(16)) {
                                selectedIndex = (selectedIndex + 1) % count;
                                GameGraphics.highlightRightArrow();
                                updateSelectedSlot();
                            }
                            break;
                        }
                        if (subScreen == 10) {
                            if (Game.isBackPressed()) {
                                applyOption(6);
                                break;
                            }
                            GameGraphics.updateMenu();
                            break;
                        }
                        // Back from any tab returns to play with the popup open (option 8).
                        if (Game.isBackPressed()) {
                            applyOption(8);
                            break;
                        }
                        switch (subScreen) {
                            case 0: {
                                GameGraphics.updateMenu();
                                if (GameGraphics.getRowCount() > 0 && (GameGraphics.isPressed(1) || Game.isSelectPressed())) {
                                    applyOption(9);
                                    break input;
                                }
                                break;
                            }
                            case 3: {
                                GameGraphics.updateMenu();
                                // Offer tab: accepting replaces the text with 520 and leaves only
                                // the left key.
                                if (Game.data.getOffer() != -1 && Game.data.canAcceptOffer()
                                        && (GameGraphics.isPressed(1) || Game.isSelectPressed(8))) {
                                    Game.data.acceptOffer();
                                    GameGraphics.layoutMenuText(520, 1, GameGraphics.wideMessageWidth);
                                    Game.setSoftKeys(4, 0);
                                }
                                if (GameGraphics.cheatsEnabled && GameGraphics.isPressed(2)) {
                                    Game.data.cheat(23);
                                }
                                break;
                            }
                            case 4:
                            case 5: {
                                GameGraphics.updateMenu();
                                break;
                            }
                            case 6: {
                                if (GameGraphics.updateMenu()) {
                                    refreshFlags();
                                }
                                int item;
                                if ((item = getSelectedInventoryItem()) != -1 && (Game.town.getItemFlags(item) & 0x80) != 0
                                        && (GameGraphics.isPressed(1) || Game.isSelectPressed())) {
                                    applyOption(10);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Left and right cycle tabs 0 to 6 with wrap-around.
                        if (GameGraphics.isPressed(8)) {
                            if (--subScreen < 0) {
                                subScreen = 6;
                            }
                            applyOption(subScreen);
                            GameGraphics.highlightLeftArrow();
                            break;
                        }
                        if (GameGraphics.isPressed(16)) {
                            if (++subScreen > 6) {
                                subScreen = 0;
                            }
                            applyOption(subScreen);
                            GameGraphics.highlightRightArrow();
                        }
                        break;
                    case 9:
                        if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                            break;
                        }
                        // Runs the follow-up stored by showMessage.
                        switch (followUpAction) {
                            case 0:
                                enterState(5);
                                break;
                            case 1:
                                leaveTo(98);
                                break;
                            case 2:
                                if (activeCharacter.currentAction == 133) {
                                    activeCharacter.cancelAction();
                                }
                                enterState(5);
                                break;
                            case 3:
                                GameGraphics.open(5, -1, -1);
                                break;
                            case 4:
                                GameGraphics.open(6, -1, -1);
                                break;
                            case 5:
                                GameGraphics.startScene(3, null);
                                break;
                            case 6:
                                Game.setLocation(0);
                                leaveTo(5);
                                break;
                            case 7:
                                GameGraphics.open(8, -1, -1);
                                break;
                            case 8:
                                Game.data.eventStartTime = -1;
                                restartRequested = true;
                                Game.setLocation(0);
                                queueExit(0, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10: {
                        // Nothing to accept: any of the three keys returns to play.
                        if (selectedJobId == -1 || isOfferTaken()) {
                            if (!GameGraphics.isPressed(1) && !Game.isSelectPressed() && !Game.isBackPressed()) {
                                break;
                            }
                            enterState(5);
                            break;
                        }
                        if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                            if (Game.isBackPressed()) {
                                enterState(5);
                            }
                            break;
                        }
                        // Accepting sets the job and re-enters the screen as taken. Reaching the
                        // last level completes goal 41, and any other level above 0 completes goal
                        // 26.
                        int jobId = selectedJobId;
                        int level = selectedJobLevel;
                        Game.data.setJob(jobId, level);
                        // The offer now shows as taken, with the OK key.
                        showJobOffer(jobId, level, true);
                        if (level == Game.data.getJobLevelCount(jobId) - 1) {
                            Game.data.completeGoal(41);
                            break;
                        }
                        if (level > 0) {
                            Game.data.completeGoal(26);
                        }
                        break;
                    }
                    case 11:
                        if (!GameGraphics.isPressed(1) && !Game.isSelectPressed() && !Game.isBackPressed()) {
                            break;
                        }
                        // A waiting promotion offers the next level of the current job, still
                        // subject to the requirement check.
                        if (Game.data.hasPromotion()) {
                            showJobOffer(Game.data.getJobId(0), Game.data.getJobLevelOf(0) + 1, false);
                            break;
                        }
                        enterState(5);
                        break;
                    case 12:
                        if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                            break;
                        }
                        enterState(5);
                        break;
                    case 13:
                        // Before quitting, select quits (setJob -1) and shows message 605. After
                        // that, select returns to play, and back returns at any time.
                        if (!Game.isBackPressed() && (!jobQuit || !Game.isSelectPressed())) {
                            if (Game.isSelectPressed()) {
                                Game.data.setJob(-1, 0);
                                jobQuit = true;
                                refreshFlags();
                                GameGraphics.queueCommand(605, 326);
                            }
                            break;
                        }
                        enterState(5);
                        break;
                    case 14:
                        // Back returns without accepting; select accepts when possible. Either way
                        // the cache is cleared after the state change.
                        if (!Game.isBackPressed()) {
                            if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                                break;
                            }
                            if (Game.data.canAcceptOffer()) {
                                Game.data.acceptOffer();
                            }
                        }
                        enterState(5);
                        GameGraphics.clearCache();
                        break;
                    case 15:
                        if (!GameGraphics.isPressed(1) && !Game.isSelectPressed()) {
                            break;
                        }
                        selectedSkillId = -1;
                        enterState(5);
                        break;
                    case 16:
                        GameGraphics.updateGameplay();
                        break;
                    case 17:
                        switch (shopMode) {
                            case 0: {
                                if (Game.isBackPressed()) {
                                    setShopMode(1);
                                    break;
                                }
                                if (GameGraphics.updateMenu()) {
                                    setTradeAmount(0);
                                    break;
                                }
                                // Confirming with a zero amount does nothing; left and right
                                // change the amount by one within the limits from setTradeAmount.
                                if (!GameGraphics.isPressed(1) && !Game.isSelectPressed() || tradeAmount == 0) {
                                    if (GameGraphics.isPressed(8)) {
                                        setTradeAmount(tradeAmount - 1);
                                    }
                                    if (GameGraphics.isPressed(16)) {
                                        setTradeAmount(tradeAmount + 1);
                                    }
                                    break;
                                }
                                // Confirmed trade: buying 2 at 50 gives totalCost 100, so money
                                // changes by -100; selling 3 at 40 gives -120, so money changes by
                                // +120. The amount then resets to 0 within the new limits.
                                int item = Game.town.getShopItem(shopType, GameGraphics.getFocusRow());
                                int totalCost = tradeAmount * (tradeAmount > 0 ? Game.town.getBuyPrice(item) : Game.town.getSellPrice(item));
                                Game.data.buyItem(item, tradeAmount);
                                if (tradeAmount > 0 && (Game.town.getItemFlags(item) & 0x80) != 0) {
                                    Game.data.completeGoal(22);
                                }
                                Game.data.addMoney(-totalCost, false);
                                setTradeAmount(0);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 19:
                        GameGraphics.handlePanelInput();
                        break;
                    case 21:
                        if (!Game.isSelectPressed() && !GameGraphics.isPressed(1)) {
                            if (Game.isBackPressed()) {
                                soundQueued = false;
                                activeCharacter.setBusy(false);
                                enterState(5);
                            }
                            break;
                        }
                        // The fee is paid here; soundQueued must be true before enterState(5) so
                        // that the entry code starts action 137.
                        soundQueued = true;
                        Game.data.addMoney(-Game.town.getShopFee(), false);
                        activeCharacter.setBusy(false);
                        enterState(5);
                        break;
                    default:
                        break;
                }
            }
        } else {
            GameGraphics.clearFlags();
        }
        // The game ticks every frame, loading included.
        Game.tick(frameDelta);
        int delta = frameDelta;
        tickCounter += delta;
        if (screenMode == 1) {
            // loading steps of a new scene
            switch (loadingStep) {
                // Step 0 waits one frame.
                case 0:
                    loadingStep++;
                    break;
                // Step 1 builds the scene for the mode, then puts the cursor and camera on it at
                // once.
                case 1: {
                    Game.town.setViewport(0, 0, panelWidth, panelHeight);
                    entityListDirty = true;
                    characterListDirty = true;
                    // In puzzle mode with more than one character the view keeps the cursor target
                    // instead of centring on the player.
                    boolean centerOnPlayer = true;
                    if (playMode == MODE_IDENTITY) {
                        boolean resume = false;
                        if (requestedMode == 99) {
                            requestedMode = 5;
                            resume = true;
                        }
                        Game.town.loadWorldMap(resume);
                        activeCharacter.placeAtStart();
                    } else if (playMode == MODE_PUZZLE) {
                        Game.town.loadChallenge(Game.getChallengeId());
                        if (getCharacters().length > 1) {
                            centerOnPlayer = false;
                        }
                    } else {
                        Game.town.loadHouse(Game.getHouseId());
                        // Mode 96: the player takes a rest spot with a 120-second jump pending,
                        // and the scene starts in transition phase 2 so the bars open over it.
                        if (requestedMode == 96) {
                            requestedMode = 5;
                            assignRestSpot(activeCharacter);
                            pendingDelaySeconds = 120;
                            Game.data.pauseTime();
                            closePopups();
                            setTransitionPhase(2);
                        }
                    }
                    if (centerOnPlayer) {
                        Entity focused;
                        int x = (focused = activeCharacter).getX();
                        int y = focused.getY();
                        GameGraphics.targetX = Game.town.toScreenX(x, y);
                        GameGraphics.targetY = Game.town.toScreenY(x, y);
                    }
                    GameGraphics.cursorPosX = GameGraphics.targetX;
                    GameGraphics.cursorPosY = GameGraphics.targetY;
                    clearFocus();
                    snapCamera();
                    loadingStep++;
                    // Restarted so step 2 begins a fresh load.
                    Game.restartAssetLoading();
                    break;
                }
                // Step 2 repeats each frame until the asset set for the mode, location or
                // challenge reports loaded.
                case 2: {
                    int assets = 8;
                    switch (playMode) {
                        case MODE_LIFE:
                            if (Game.isPublicPlace(Game.town.getLocationId())) {
                                assets = 8 | 0x20000000;
                                break;
                            }
                            assets = 24;
                            break;
                        case MODE_PUZZLE:
                            if (Game.getChallengeId() == 57) {
                                assets = 8 | 0x2000000;
                                break;
                            }
                            if (Game.getChallengeId() == 58) {
                                assets = 8 | 0x4000000;
                                break;
                            }
                            if (Game.getChallengeId() == 60) {
                                assets = 8 | 0x8000000;
                                break;
                            }
                            if (Game.getChallengeId() == 61) {
                                assets = 8 | 0x10000000;
                                break;
                            }
                            if (Game.getChallengeId() == 62) {
                                assets = 8 | 0x20000;
                            }
                            break;
                        default:
                            assets = 40;
                            break;
                    }
                    if (Game.loadAssets(assets)) {
                        loadingStep++;
                    }
                    break;
                }
                // Step 3: identity mode caches entries 13 and 15 in banks 0 to 2 with the overview
                // colours and reloads the player view. Other modes load every pending sprite slot
                // within this one frame.
                case 3:
                    if (isIdentityMode()) {
                        int[] artColours = Game.town.getOverviewColours(0);
                        int[] bank0Colours = Game.town.getOverviewColours(1);
                        GameGraphics.ensureCachedEntry(15, artColours, bank0Colours, 0);
                        GameGraphics.ensureCachedEntry(13, artColours, bank0Colours, 0);
                        int[] bank1Colours = Game.town.getOverviewColours(2);
                        GameGraphics.ensureCachedEntry(15, artColours, bank1Colours, 1);
                        GameGraphics.ensureCachedEntry(13, artColours, bank1Colours, 1);
                        int[] bank2Colours = Game.town.getOverviewColours(3);
                        GameGraphics.ensureCachedEntry(15, artColours, bank2Colours, 2);
                        GameGraphics.ensureCachedEntry(13, artColours, bank2Colours, 2);
                        updateSlotView();
                        loadingStep++;
                        break;
                    }
                    assignSlots();
                    while (pendingSlots > 0) {
                        processPendingSlot();
                    }
                    loadingStep++;
                    break;
                // Step 4 picks the ambient tracks and their interval. Challenges 57, 58, 60 and 61
                // have their own lists; identity mode and other challenges use noTracks; with
                // challenge id -1 there are none.
                case 4:
                    if (isIdentityMode()) {
                        ambientTracks = noTracks;
                        ambientInterval = 3000;
                    } else if (Game.getChallengeId() == 57) {
                        ambientTracks = foodTracks;
                        ambientInterval = 15000;
                    } else if (Game.getChallengeId() == 58) {
                        ambientTracks = excavationTracks;
                        ambientInterval = 12000;
                    } else if (Game.getChallengeId() == 60) {
                        ambientTracks = barteringTracks;
                        ambientInterval = 13000;
                    } else if (Game.getChallengeId() == 61) {
                        ambientTracks = languageTracks;
                        ambientInterval = 14000;
                    } else if (Game.getChallengeId() != -1) {
                        ambientTracks = noTracks;
                        ambientInterval = 10000;
                    } else {
                        ambientTracks = null;
                    }
                    loadingStep++;
                    break;
                // Step 5 enters the requested state, then shows the entry tips and messages.
                case 5:
                    enterState(requestedMode);
                    if (isIdentityMode()) {
                        showTip((byte) 2);
                    } else if (isLifeMode()) {
                        if (Game.getHouseId() == 0) {
                            // House 0 sets the knock chance to 5 percent. startTime is set once
                            // per run, 2880 minutes before the current total, which the knock
                            // check compares against.
                            knockChance = 5;
                            if (startTime == 0) {
                                startTime = Game.data.getTotalMinutes() - 2880;
                            }
                            showTip((byte) 0);
                        }
                        // House 8 shows its event message once.
                        if (!Game.data.houseEventSeen && Game.getHouseId() == 8) {
                            Game.data.houseEventSeen = true;
                            showMessage(828, 827, 0);
                        }
                    }
                    // Entering challenge 58 starts the event clock, unless the event was already
                    // ended (-1).
                    if (isPuzzleMode() && Game.getChallengeId() == 58 && Game.data.eventStartTime != -1) {
                        Game.data.eventStartTime = Game.data.getTotalMinutes();
                    }
                    break;
                default:
                    break;
            }
            // Back during loading opens the main menu, which is then shown over the loading
            // screen.
            if (Game.isBackPressed()) {
                openMenu();
            }
        } else {
            // Outside loading, the meters, money counter and arrows advance every frame.
            mainMeter.advance(delta);
            int money = Game.data.getMoney();
            displayedMoney = GameGraphics.approachValue(displayedMoney, money, delta, 9);
            if (!isIdle()) {
                tertiaryMeter.advance(delta);
                secondaryMeter.advance(delta);
                footerMeter.advance(delta);
            }
            // Wish meters animate only in the plain play state. A stopped one that showed frame
            // 256, or whose wish slot is set, goes back to frame 255.
            if (screenMode == 5 && !popupOpen && !menuOpen) {
                for (int i = 0; i < barMeters.length; i++) {
                    int state = Game.data.getWish(i);
                    Animation meter;
                    (meter = barMeters[i]).advance(delta);
                    if (!meter.isRunning() && (meter.frameIndex == 256 || state != -1)) {
                        meter.setFrame(255, 20);
                    }
                }
            }
            GameGraphics.updateArrows(delta);
            switch (screenMode) {
                case 5: {
                    // The play update runs only when no overlay is up.
                    if (!isIdle()) {
                        // New characters waiting for sprites go to state 6 first.
                        if (pendingSlots > 0) {
                            enterState(6);
                            break;
                        }
                        if (inTransition()) {
                            if (cameraSettled) {
                                switch (transitionPhase) {
                                    case 1:
                                        Game.data.pauseTime();
                                        // Phase 1 at 1000: the captured action's effect runs once
                                        // and phase 2 begins.
                                        if (transitionProgress == 1000) {
                                            setTransitionPhase(2);
                                            switch (transitionAction) {
                                                case 6: {
                                                    // Action 6: in life mode at location 0 or at a
                                                    // workplace, or in puzzle mode with a destination
                                                    // other than 62, the player rests in place.
                                                    // Otherwise location 0 is set and the game state
                                                    // changes with code 96.
                                                    boolean wakeUp = false;
                                                    boolean stay = false;
                                                    if (isLifeMode()) {
                                                        if (Game.town.getLocationId() == 0) {
                                                            wakeUp = true;
                                                        } else if (Game.isWorkplace(Game.town.getLocationId())) {
                                                            wakeUp = true;
                                                            stay = true;
                                                        } else {
                                                            Game.setLocation(0);
                                                            GameGraphics.setState(0, 96);
                                                        }
                                                    } else if (isPuzzleMode() && Game.destinationId != 62) {
                                                        wakeUp = true;
                                                        stay = true;
                                                    } else {
                                                        Game.setLocation(0);
                                                        GameGraphics.setState(0, 96);
                                                    }
                                                    // Resting in place: the player takes a rest spot and
                                                    // 120 seconds are due. Other characters go home
                                                    // unless the player stays at a workplace or their
                                                    // home is location 0; in those cases they take
                                                    // action 0.
                                                    if (wakeUp) {
                                                        assignRestSpot(activeCharacter);
                                                        pendingDelaySeconds = 120;
                                                        Game.data.pauseTime();
                                                        Character[] characters = getCharacters();
                                                        for (int i = 0; i < characters.length; i++) {
                                                            Character cur;
                                                            if ((cur = characters[i]) == null || !cur.equals(activeCharacter)) {
                                                                if (!stay && Game.data.getHomeLocation(cur.getCharacterId()) != 0) {
                                                                    cur.goHome();
                                                                } else {
                                                                    cur.setAction(0, null);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 94:
                                                    Game.data.setEnergy(activeCharacter.energy - 15);
                                                    break;
                                                case 133:
                                                    Game.data.finishShift();
                                                    clearWarnings();
                                                    activeCharacter.setBusy(false);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // Transition phase 1 closes the bars by the frame time
                                        // until transitionProgress reaches 1000; the work for the current
                                        // action is done only on the frame after that.
                                        transitionProgress = Math.min(transitionProgress + delta, 1000);
                                        break;
                                    case 2:
                                        Game.data.pauseTime();
                                        // Phase 2 holds the screen fully closed until transitionProgress
                                        // reaches 1500, that is about 500 ms past full.
                                        if ((transitionProgress += delta) >= 1500) {
                                            setTransitionPhase(3);
                                        }
                                        break;
                                    case 3:
                                        Game.data.pauseTime();
                                        if (transitionProgress == 0) {
                                            setTransitionPhase(0);
                                            switch (transitionAction) {
                                                // After a shift, a chance of the town
                                                // message; other actions just keep time paused.
                                                case 133:
                                                    // After a shift there is a 5 percent chance of the
                                                    // town message instead of the promotion state
                                                    // 11.
                                                    if (Game.randomPercent() < 5) {
                                                        showTownMessage(Game.data.getRandomShiftText());
                                                        break;
                                                    }
                                                    enterState(11);
                                                    break;
                                                default:
                                                    Game.data.pauseTime();
                                                    break;
                                            }
                                            break;
                                        }
                                        // Phase 3 opens the bars again. setTransitionPhase(3) set the
                                        // budget back to 1000, so the bars fully reopen after
                                        // about one second.
                                        transitionProgress = Math.max(transitionProgress - delta, 0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Pending events, at most one per frame, checked in this order: skill
                        // screen, goal panel, pause message, offer. Showing one skips the rest of
                        // this frame's update, including entity updates and time.
                        if (!showingTip && !Game.data.isBusy()) {
                            boolean handled;
                            if (selectedSkillId != -1) {
                                enterState(15);
                                handled = true;
                            } else if (Game.data.hasPendingGoal()) {
                                Game.data.goalShown = true;
                                GameGraphics.open(7, -1, -1);
                                handled = true;
                            } else if (isPaused) {
                                isPaused = false;
                                Game.data.clearAlarm();
                                showMessage(679, 646, 7);
                                handled = true;
                            } else if (wishOfferPending) {
                                wishOfferPending = false;
                                if (Game.data.getOffer() != -1) {
                                    placesListOpen = false;
                                    refreshFlags();
                                    GameGraphics.vibrate(260);
                                    int message = 518;
                                    if (!Game.data.canAcceptOffer()) {
                                        message = 519;
                                    }
                                    GameGraphics.layoutMenuText(message, 1, GameGraphics.wideMessageWidth);
                                    enterState(14);
                                    handled = true;
                                } else {
                                    handled = false;
                                }
                            } else {
                                handled = false;
                            }
                            if (handled) {
                                break;
                            }
                        }
                        // Consumed the first frame it is seen here.
                        if (restartRequested) {
                            restartRequested = false;
                            Game.data.advanceTime(400 * 1000);
                        }
                        // The ticker waits 2000 ms, then scrolls 3276 / 65536 pixels per ms, about
                        // 50 pixels per second. A limit of 105 pixels takes about 2100 ms more
                        // before the ticker is dropped.
                        if (tickerTextId != -1 && (accumulatedTime += delta) > 2000) {
                            if (scrollOffset > scrollLimit) {
                                tickerTextId = -1;
                                tickerSecondTextId = -1;
                            } else {
                                scrollOffset += delta * 3276;
                            }
                        }
                        lastFrameDelta = delta;
                        // Fast forward runs entities four times and the clock sixteen times as
                        // fast: a 50 ms frame gives 200 and 800.
                        int entityStep = Game.data.isFastForward() ? delta << 2 : delta;
                        Entity[] entities;
                        if ((entities = getEntities()) != null) {
                            for (int i = 0; i < entities.length; i++) {
                                entities[i].update(entityStep);
                            }
                        }
                        GameGraphics.update(delta);
                        stepCamera(delta);
                        GameGraphics.updateScroll(delta);
                        // Time stands still during a transition; a pending delay is added in one
                        // step once it ends.
                        if (!inTransition()) {
                            if (pendingDelaySeconds != 0) {
                                Game.data.advanceTime(pendingDelaySeconds * 1000);
                                pendingDelaySeconds = 0;
                            } else {
                                int advance = delta;
                                if (Game.data.isFastForward()) {
                                    advance = delta << 4;
                                }
                                Game.data.advanceTime(advance);
                            }
                            // The score bar eases toward the real score.
                            int score = Game.data.getScore();
                            scoreValue = GameGraphics.approachValue(scoreValue, score, delta, 8);
                            if (!activeCharacter.isAsleep()) {
                                int needs;
                                // Player need bits 1 and 2 show warnings 537 and 538, but only
                                // when no ticker is up; sleeping clears them.
                                if (((needs = Game.data.getNeedFlags(0)) & 1) != 0 && !hasTicker()) {
                                    showTicker(537, -1);
                                } else if ((needs & 2) != 0 && !hasTicker()) {
                                    showTicker(538, -1);
                                }
                            } else {
                                clearWarnings();
                            }
                            modes: {
                                if (playMode == MODE_IDENTITY) {
                                    // Identity mode: every 5 s a random character 1 or above walks
                                    // to a highlight entity it can reach. If that character is
                                    // absent, it is first spawned at its home entrance.
                                    if ((actionTimer += delta) > 5000) {
                                        actionTimer = 0;
                                        int characterId;
                                        Character visitor;
                                        int home;
                                        if ((visitor = findCharacterById(characterId = Game.random(1, Game.data.getCharacterCount() - 1))) == null
                                                && (home = Game.data.getHomeLocation(characterId)) != -1) {
                                            visitor = (Character) createEntityAt(1, findEntityByType(Game.town.getEntranceType(home)), characterId);
                                        }
                                        Entity target;
                                        if (visitor != null && visitor.isIdle()
                                                && (target = findHighlightEntity()) != null && target.findPath(visitor.getX(), visitor.getY(), false, null) != -1) {
                                            visitor.setAction(76, target);
                                        }
                                    }
                                } else if (playMode == MODE_LIFE) {
                                    // Life mode: actionTimer drives the intros and, once per
                                    // interval (3000 ms, 1500 in fast forward), visitors and
                                    // needs.
                                    actionTimer += delta;
                                    // The house 6 event ends 120 minutes after it began, with
                                    // follow-up 6.
                                    if (Game.getHouseId() == 6 && Game.data.eventStartTime > 0
                                            && Game.data.getTotalMinutes() - Game.data.eventStartTime > 120) {
                                        Game.data.eventStartTime = -1;
                                        showMessage(835, 834, 6);
                                    }
                                    if (GameGraphics.gameWon) {
                                        GameGraphics.concatSlot(-11, 684, Game.data.getSkillNameId(4));
                                        GameGraphics.open(4, -11, 4);
                                        GameGraphics.gameWon = false;
                                    } else if (GameGraphics.strongEncounterWon) {
                                        Game.data.completeGoal(23);
                                        GameGraphics.strongEncounterWon = false;
                                    }
                                    int location = Game.town.getLocationId();
                                    int interval = 3000;
                                    if (Game.data.isFastForward()) {
                                        interval = 1500;
                                    }
                                    // The home intro shows after half an interval and the
                                    // workplace intro after a quarter, each only once.
                                    if (location == 0 && !Game.data.introSeen && actionTimer > interval >> 1) {
                                        Game.data.introSeen = true;
                                        showMessage(826, 825, 0);
                                    } else if (Game.town.introPending && previousPlayMode == MODE_LIFE && Game.isWorkplace(location)
                                            && actionTimer > interval >> 2) {
                                        Game.town.introPending = false;
                                        switch (location) {
                                            case 4:
                                                showMessage(956, 955, 0);
                                                break;
                                            case 5:
                                                showMessage(958, 957, 0);
                                                break;
                                            case 6:
                                                showMessage(954, 953, 0);
                                                break;
                                            case 7:
                                                showMessage(952, 951, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (actionTimer > interval) {
                                        // Knock checks need startTime to be more than 48 whole
                                        // hours old, at least 2940 minutes, and the time of day to
                                        // lie within 360 and 1260. With startTime set 2880 minutes
                                        // before the first home load, that is one hour after it.
                                        // On each failed check knockChance grows.
                                        actionTimer = 0;
                                        // a visitor may knock during the day
                                        if (Game.town.visitorId != -1 && (Game.data.getTotalMinutes() - startTime) / 60 > 48
                                                && ItemTable.inRange(Game.data.getTimeOfDay(), 360, 1260)) {
                                            // The visitor is already here: a new visitor is
                                            // picked, and the rest of this mode's work is skipped
                                            // for the frame.
                                            if (findCharacterById(Game.town.visitorId) != null) {
                                                Game.town.visitorId = Game.data.getRandomVisitor();
                                                break modes;
                                            }
                                            // knockChance is the percent chance of a knock. It
                                            // grows by 10 per check, or by 2 late at night, until
                                            // a visitor comes, and starts at 5.
                                            if (Game.randomPercent() < knockChance) {
                                                ((Character) createEntityAt(1, findEntityByType(4), Game.town.visitorId)).addNeeds(32);
                                                Game.town.visitorId = -1;
                                            } else if (Game.data.isLateHour()) {
                                                knockChance += 2;
                                            } else {
                                                knockChance += 10;
                                            }
                                        }
                                        // For each character 1 and up: a present one gets needs
                                        // from its flags, where bit 0x10 gives 4 at home and 256
                                        // elsewhere. An absent one with bit 8 whose home is here
                                        // spawns when a slot is free: at a type 4 entity, else
                                        // type 3, else a kind 6 entity.
                                        int count = Game.data.getCharacterCount();
                                        for (int i = 1; i < count; i++) {
                                            int needs = Game.data.getNeedFlags(i);
                                            Character cur;
                                            if ((cur = findCharacterById(i)) != null) {
                                                if ((needs & 7) != 0) {
                                                    cur.addNeeds(1);
                                                }
                                                if ((needs & 0x10) != 0) {
                                                    if (location == Game.data.getHomeLocation(i)) {
                                                        cur.addNeeds(4);
                                                    } else {
                                                        cur.addNeeds(256);
                                                    }
                                                }
                                            } else if ((needs & 8) != 0 && location == Game.data.getHomeLocation(i)
                                                    && GameGraphics.indexOfByte(-1, slotAssignments) != -1) {
                                                Entity spawn;
                                                if ((spawn = findEntityByType(4)) == null) {
                                                    spawn = findEntityByType(3);
                                                }
                                                if (spawn == null) {
                                                    spawn = findEntityByKind(6);
                                                }
                                                createEntityAt(1, spawn, i);
                                            }
                                        }
                                        Character[] characters = getCharacters();
                                        // Idle, free characters, skipping the first array entry,
                                        // may walk to a highlight entity in public places and get
                                        // random needs, each bit with its own percent chance.
                                        for (int i = 1; i < characters.length; i++) {
                                            if (characters[i].isIdle() && characters[i].isFree()) {
                                                Entity target;
                                                if (Game.isPublicPlace(location) && Game.randomPercent() > 60
                                                        && (target = findHighlightEntity()) != null && target.findPath(characters[i].getX(), characters[i].getY(), false, null) != -1) {
                                                    characters[i].setAction(76, target);
                                                }
                                                int needs = (Game.randomPercent() < 50 ? 2 : 0) | (Game.randomPercent() < 25 ? 8 : 0)
                                                        | (Game.randomPercent() < 50 ? 64 : 0) | (Game.randomPercent() < 25 ? 16 : 0)
                                                        | (Game.randomPercent() < 60 ? 32 : 0);
                                                int hungry = Game.randomPercent() < 15 ? 4 : 0;
                                                characters[i].addNeeds(needs | hungry);
                                            }
                                        }
                                    }
                                    // Player idle time counts up to isLongIdle. After that, an
                                    // idle player gets the idle needs, plus 0x20 when away from
                                    // home and public places unless Game.data.hasFlag(0, 1). Any
                                    // activity clears needFlags.
                                    Character player = activeCharacter;
                                    if (Game.isPlayerIdle()) {
                                        if (isLongIdle()) {
                                            if (player.isIdle()) {
                                                int needs = Game.data.getPlayerNeeds();
                                                if (Game.town.getLocationId() != 0 && !Game.isPublicPlace(Game.town.getLocationId())
                                                        && !Game.data.hasFlag(0, 1)) {
                                                    needs |= 0x20;
                                                }
                                                player.addNeeds(needs);
                                            }
                                        } else {
                                            longIdleTicks += delta;
                                        }
                                    } else {
                                        player.needFlags = 0;
                                    }
                                } else {
                                    // Puzzle mode: challenge goals, the event clock of challenge
                                    // 58, resident arrivals and idle behaviour.
                                    if (GameGraphics.gameOver && GameGraphics.currentEncounter != null) {
                                        GameGraphics.gameOver = false;
                                    }
                                    actionTimer += delta;
                                    if (Game.getChallengeId() == 58 && Game.data.eventStartTime != -1
                                            && Game.data.getTotalMinutes() - Game.data.eventStartTime > 120) {
                                        Game.data.eventStartTime = -1;
                                        showMessage(835, 834, 6);
                                    }
                                    int interval = 5000;
                                    if (Game.data.isFastForward()) {
                                        interval = 2500;
                                    }
                                    // After a quarter interval the challenge's goal is completed,
                                    // and again on every frame until the timer resets.
                                    if (actionTimer > interval >> 2) {
                                        switch (Game.getChallengeId()) {
                                            case 57:
                                                Game.data.completeGoal(1);
                                                break;
                                            case 58:
                                                Game.data.completeGoal(0);
                                                break;
                                            case 60:
                                                Game.data.completeGoal(2);
                                                break;
                                            case 61:
                                                Game.data.completeGoal(3);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (actionTimer > interval) {
                                        actionTimer = 0;
                                        Character[] characters = getCharacters();
                                        // Except in challenge 62 with two or fewer characters, at
                                        // most one resident may arrive. Starting from the last
                                        // resident, each step has about an even chance to move
                                        // down, stopping above the halfway index. With 8
                                        // residents, index 7 is tried half the time, 6 a quarter,
                                        // 5 an eighth, and none an eighth.
                                        if (Game.getChallengeId() != 62 || characters.length > 2) {
                                            int index = Game.town.residents.length - 1;
                                            while (index > Game.town.residents.length / 2) {
                                                if (Game.randomPercent() >= 50) {
                                                    index--;
                                                    continue;
                                                }
                                                Entity spawn;
                                                if (GameGraphics.indexOfByte(-1, slotAssignments) != -1
                                                        && findCharacterById(Game.town.residents[index]) == null
                                                        && (spawn = findEntityByType(3)) != null) {
                                                    createEntityAt(1, spawn, Game.town.residents[index]);
                                                }
                                                break;
                                            }
                                            Character[] current = getCharacters();
                                            for (int i = 1; i < current.length; i++) {
                                                if (current[i] != null && current[i].isIdle()) {
                                                    if (Game.randomPercent() < 60) {
                                                        Entity target;
                                                        if ((target = findHighlightEntity()) != null
                                                                && target.findPath(current[i].getX(), current[i].getY(), false, null) != -1) {
                                                            current[i].setAction(76, target);
                                                        }
                                                    } else if (Game.randomPercent() < 10) {
                                                        current[i].addNeeds(32);
                                                    }
                                                }
                                            }
                                        } else {
                                            // Challenge 62 with two or fewer characters: four
                                            // random characters with a home get needs, and at most
                                            // one absent character may arrive at a type 3 entity,
                                            // about half the time.
                                            boolean spawned = false;
                                            int count = Game.data.getCharacterCount();
                                            for (int i = 0; i < 4; i++) {
                                                int characterId = Game.random(1, count - 1);
                                                if (Game.data.getHomeLocation(characterId) != -1) {
                                                    Character cur = findCharacterById(characterId);
                                                    int needs = Game.data.getNeedFlags(characterId);
                                                    if (cur != null) {
                                                        if ((needs & 7) != 0) {
                                                            cur.addNeeds(1);
                                                        }
                                                        if ((needs & 0x10) != 0) {
                                                            cur.addNeeds(256);
                                                        }
                                                    } else if ((needs & 8) != 0 && (needs & 0x10) == 0
                                                            && GameGraphics.indexOfByte(-1, slotAssignments) != -1 && !spawned) {
                                                        spawned = true;
                                                        Entity spawn;
                                                        if (Game.randomPercent() < 50 && (spawn = findEntityByType(3)) != null) {
                                                            ((Character) createEntityAt(1, spawn, characterId)).addNeeds(32);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    Character player = activeCharacter;
                                    if (Game.isPlayerIdle()) {
                                        if (isLongIdle()) {
                                            if (player.isIdle()) {
                                                player.addNeeds(Game.data.getPlayerNeeds());
                                            }
                                        } else {
                                            longIdleTicks += delta;
                                        }
                                    } else {
                                        player.needFlags = 0;
                                    }
                                }
                            }
                            // background sounds of the scene
                            if (ambientTracks != null) {
                                // A random track plays each interval while sound is on. In
                                // identity mode it also waits until 12 s after markStartTime, or
                                // plays when that never ran.
                                int duration = ambientInterval;
                                short[] options = ambientTracks;
                                if (SoundManager.enabled && options != null && options.length != 0 && (soundTimer += delta) > duration) {
                                    soundTimer = 0;
                                    if (playMode != MODE_IDENTITY || lastTick == -1L || GameGraphics.currentTimeMillis() - lastTick >= 12000L) {
                                        SoundManager.playTrack(options[Game.random(0, options.length - 1)], 1);
                                    }
                                }
                            }
                            Character player = activeCharacter;
                            int[] actions = queuedActions;
                            Entity[] targets = queuedTargets;
                            // Queue upkeep. When the player is idle, the finished head is dropped
                            // and the next entry started. While the player is busy, slot 0 follows
                            // the action actually running, unless that action has flag 0x40000.
                            if (queuedCount > 0) {
                                if (player.isIdle()) {
                                    queuedCount--;
                                    for (int i = 0; i < 2; i++) {
                                        actions[i] = actions[i + 1];
                                        targets[i] = targets[i + 1];
                                        queuedArgsA[i] = queuedArgsA[i + 1];
                                        queuedArgsB[i] = queuedArgsB[i + 1];
                                    }
                                    targets[queuedCount] = null;
                                    if (queuedCount > 0) {
                                        runQueued(actions[0], targets[0], queuedArgsA[0], queuedArgsB[0]);
                                    }
                                    break;
                                }
                                if (actions[0] != player.currentAction) {
                                    int currentAction = player.currentAction;
                                    if ((Game.data.getActionFlags(currentAction) & 0x40000) == 0) {
                                        actions[0] = currentAction;
                                        targets[0] = player.actionTarget;
                                    }
                                }
                                break;
                            }
                            // With an empty queue, an action the player started alone becomes slot
                            // 0 so its icon shows, again unless it has flag 0x40000.
                            int currentAction = player.currentAction;
                            if ((Game.data.getActionFlags(currentAction) & 0x40000) == 0) {
                                actions[0] = player.currentAction;
                                targets[0] = player.actionTarget;
                                queuedCount = 1;
                            }
                        }
                    }
                    break;
                }
                // Sprite-slot state: keeps loading until nothing is pending, then returns to play.
                case 6:
                    processPendingSlot();
                    if (pendingSlots == 0) {
                        enterState(5);
                    }
                    break;
                case 8:
                    GameGraphics.updateScroll(delta);
                    break;
                case 16:
                    GameGraphics.reduceWaitTicks(delta);
                    break;
                case 17:
                    GameGraphics.cursorSprite.advance(delta);
                    break;
                case 19:
                    GameGraphics.tick(delta);
                    break;
                default:
                    break;
            }
        }
        // Drawing comes after every state change made this frame.
        handleScreenState();
        GameGraphics.limitFrameRate();
    }

    /** The player is held (paid activity, work shift): the scene, encounter and effects stop ticking. */
    public static boolean busy;
    /** Encounter waiting for the town; dropped when the front end opens. */
    public static Object pending;
    /** The town view (Game.town, set by Town), hidden when an encounter is declined. */
    public static Town view;

    /** True when select on the resting cursor would walk there (play state, walkable tile). */
    public static boolean highlightCursor() {
        // Uses the pixel centre of the cursor's tile: tile 3 maps to 3 * 16 + 8 = 56.
        return screenMode == 5 && !placementActive && Game.town.isWalkable((Game.town.screenToTileX(GameGraphics.cursorPosX, GameGraphics.cursorPosY) << 4) + 8,
                (Game.town.screenToTileY(GameGraphics.cursorPosX, GameGraphics.cursorPosY) << 4) + 8);
    }

    public static Town getScene() {
        return Game.town;
    }
}
