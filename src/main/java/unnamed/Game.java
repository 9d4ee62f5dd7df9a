/*
 * Holds the game's shared static state and the helpers the screens call: soft-key labels and their
 * bar, menus packed into short arrays, image groups loaded a few at a time, random numbers, place
 * ids, name entry, award bit sets and two stored records. The settings record is read on first
 * need by loadSettings. flush rewrites it, and tick calls flush whenever the sound or vibration
 * toggles differ from what was last stored. The game record keeps the name, place, destination,
 * goal bits and the GameData state. loadResources must run before anything touches data or town,
 * because it creates them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

/** Hub: soft keys, menu arrays, image groups, random numbers, settings and saved game, name entry, places. */
public final class Game {
    /**
     * Every assignment in this class sets data and profile together, so the two always name the
     * same GameData.
     */
    public static GameData data;
    /**
     * loadResources sets town, currentArea and menuArea together, and only when town is still
     * null.
     */
    public static Town town;
    public static GameData profile;
    public static Town currentArea;
    public static Town menuArea;
    /**
     * names[0] is the player's name. save writes it as its string form, or as an empty string when
     * it is null, and resetPlayer clears it.
     */
    public static Drawable[] names = new Drawable[1];
    /**
     * Stays -1 until the settings record supplies a value. It is stored as a single signed byte.
     */
    public static int textSet = -1;
    public static int soundMode = 1;
    public static int currentMusic = -1;
    /**
     * setDestination sets this and lastDestination together. Only destinationId goes into the game
     * record.
     */
    public static int destinationId = -1;
    public static int lastDestination = -1;
    public static boolean showTips = true;
    public static boolean showClock = true;
    public static boolean showAnimations = true;
    static Character visitor;
    static int selection = -1;

    /**
     * Record keys passed to GameGraphics.storeResource and loadRaw.
     */
    private static final String SETTINGS = "cfg", SAVE = "save";
    /**
     * Shared zero-length result, so getLayoutRow never returns null.
     */
    private static final short[] EMPTY = new short[0];
    private static final Random rng = new Random();
    /**
     * Label flags of the left and right soft keys. drawLabel turns a flag into a text id, and 0
     * draws no label.
     */
    static int leftKey, rightKey;
    /**
     * loadCursor is the ImageTable index where loadAssets resumes. idleTime counts milliseconds
     * without a key press. tipsShown keeps one bit per tip kind and is stored in the settings
     * record.
     */
    private static int barOffset, loadCursor, houseId, idleTime, tipsShown;
    /**
     * goals belongs to the current game and is stored in the game record. bestGoals collects goals
     * across games and is stored in the settings record.
     */
    private static long goals, bestGoals;
    /**
     * savedSound and savedVibration mirror the toggles as last read or written, so tick can detect
     * a change. fresh lets beginGame skip reloading a record that storeNames has just written.
     */
    private static boolean settingsLoaded, savedSound, savedVibration, fresh, unsaved;
    /**
     * Filled on first use by getLayoutRow.
     */
    private static short[][] layouts;

    // ---- soft keys and input ----
    public static void setSoftKeys(int back, int select) {
        leftKey = back;
        rightKey = select;
    }

    public static boolean isBackPressed() {
        return GameGraphics.isPressed(4096);
    }

    public static boolean isSelectPressed() {
        return GameGraphics.isPressed(2048);
    }

    /**
     * True only when this key currently shows that label and is pressed, so a press is ignored
     * while the key shows another label.
     */
    public static boolean isBackPressed(int label) {
        return leftKey == label && isBackPressed();
    }

    public static boolean isSelectPressed(int label) {
        return rightKey == label && isSelectPressed();
    }

    // the main menu's soft-key bar, px below its place while it slides in
    public static void drawSoftKeysOffset(int px) {
        barOffset = px;
        drawSoftKeys();
        // Put back to 0 so later plain drawSoftKeys calls draw the bar in its normal place.
        barOffset = 0;
    }

    public static void drawSoftKeys() {
        // The bar is 15 px high at y 205, which fills the bottom rows of the 220-px buffer.
        int y = 205 + barOffset;
        GameGraphics.applyPaletteColor(77);
        GameGraphics.fillRect(0, y, 176, 15);
        drawLabel(leftKey, 2, y + 7, 6);
        drawLabel(rightKey, 174, y + 7, 10);
    }

    private static void drawLabel(int flag, int x, int y, int anchor) {
        if (flag != 0) {
            // The text id is 980 plus the index of the flag's highest set bit. For flag 4: 4 gives
            // 981 after one shift, 2 gives 982 after the next, and 1 shifts to 0 and stops, so the
            // id is 982.
            int id = 980;
            while ((flag >>>= 1) != 0) {
                id++;
            }
            GameGraphics.drawTextById(id, 1, x, y, anchor);
        }
    }

    public static void resetIdleTime() {
        idleTime = 0;
    }

    public static void tick(int ms) {
        // Any key in the mask restarts the count. Otherwise the elapsed ms are added, so four idle
        // 800 ms ticks reach 3200 and isPlayerIdle turns true.
        idleTime = GameGraphics.isPressed(0x1fffff) ? 0 : idleTime + ms;
        if (GameGraphics.requestedGameState == 0) {
            // Stays set while state 0 runs, so needsConfirm reports true until save, beginGame or
            // refreshAll clears it.
            unsaved = true;
        }
        // Flushing is held back until the record has been read, so the defaults never overwrite
        // the stored settings.
        if (settingsLoaded && (savedSound != SoundManager.enabled || savedVibration != GameGraphics.vibrationEnabled)) {
            flush();
        }
    }

    public static boolean isPlayerIdle() {
        return idleTime > 3000;
    }

    // ---- menus: [0] count, [1] title, [2] selected, [3] first visible row, [4] rows, items from [5] ----
    public static void initMenu(short[] m, int titleId, int rows) {
        resetList(m, titleId);
        // With rows at 0, restoreMenu only scrolls up and never moves the first visible row down.
        m[4] = (short) rows;
    }

    public static void resetList(short[] m, int titleId) {
        m[0] = 0;
        m[1] = (short) titleId;
        m[2] = 0;
        m[3] = 0;
    }

    public static void addMenuItem(short[] m, int id) {
        // Stores the item at index 5 plus the count, then raises the count. The array needs room
        // for 5 header slots plus every item.
        m[5 + m[0]++] = (short) id;
    }

    public static void copyList(short[] dst, short[] src) {
        // The shorter array limits the copy, so the extra tail of a longer dst keeps its old
        // values.
        System.arraycopy(src, 0, dst, 0, Math.min(dst.length, src.length));
    }

    public static void scrollMenu(short[] m) {
        if (GameGraphics.isPressed(32)) {
            move(m, -1);
        } else if (GameGraphics.isPressed(64)) {
            move(m, 1);
        }
    }

    public static boolean scrollList(short[] m) {
        int s = m[2];
        if (GameGraphics.isPressed(8)) {
            move(m, -1);
        } else if (GameGraphics.isPressed(16)) {
            move(m, 1);
        }
        // Reports whether the selection moved, which lets callers redraw or react only on a
        // change.
        return s != m[2];
    }

    private static void move(short[] m, int d) {
        // An empty menu is skipped, because the modulo below would divide by zero.
        if (m[0] > 0) {
            // Wraps around both ends. Adding the count keeps the value non-negative before the %
            // is taken: with count 4 and selection 0, a move of -1 gives (0-1+4)%4 = 3.
            m[2] = (short) ((m[2] + d + m[0]) % m[0]);
            restoreMenu(m);
        }
    }

    public static void restoreMenu(short[] m) {
        // Keeps the selection inside the visible window. With rows 4, first row 2 and selection 7,
        // the first row becomes 7-4+1 = 4, so rows 4 to 7 show.
        if (m[2] < m[3]) {
            m[3] = m[2];
        } else if (m[4] > 0 && m[2] >= m[3] + m[4]) {
            m[3] = (short) (m[2] - m[4] + 1);
        }
    }

    public static int getOptionStateTextId(int item) {
        boolean on;
        switch (item) {
            case 61: on = SoundManager.enabled; break;
            case 62: on = GameGraphics.vibrationEnabled; break;
            case 63: on = showTips; break;
            case 64: on = showClock; break;
            case 65: on = showAnimations; break;
            default: return -1;
        }
        // Option items 61 to 65 get text 69 when on and 70 when off. Any other item returns -1,
        // meaning it has no toggle.
        return on ? 69 : 70;
    }

    public static short[] getLayoutRow(int id) {
        if (layouts == null) {
            // Set to empty before reading, so a failed read leaves a usable table and is not
            // retried on each call.
            layouts = new short[0][];
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameGraphics.loadResource(GameGraphics.resourceNames[66])));
                // The format is a row-count byte, then for each row a length byte followed by that
                // many big-endian shorts. Rows read before a failure stay, and later rows are
                // null, which yields EMPTY.
                layouts = new short[in.readUnsignedByte()][];
                for (int r = 0; r < layouts.length; r++) {
                    short[] row = new short[in.readUnsignedByte()];
                    for (int k = 0; k < row.length; k++) {
                        row[k] = in.readShort();
                    }
                    layouts[r] = row;
                }
            } catch (Exception e) {
            }
        }
        return id >= 0 && id < layouts.length && layouts[id] != null ? layouts[id] : EMPTY;
    }

    // ---- image groups: ImageTable.groups[i] = mask bits of image ImageTable.imageIds[i] ----
    private static int loadStep(int mask, int[] pal, int[] remap, int bank, int i, int n) {
        // Walks indexes up to 47 and counts only the images that match the mask against n. An
        // image that fails to load still counts. The returned index is where the next step
        // resumes.
        for (; i < 47 && n > 0; i++) {
            if ((ImageTable.groups[i] & mask) != 0) {
                try {
                    GameGraphics.ensureCachedEntry(ImageTable.imageIds[i], pal, remap, bank);
                } catch (Exception e) {
                }
                n--;
            }
        }
        return i;
    }

    public static void restartAssetLoading() {
        loadCursor = 0;
    }

    public static boolean loadAssets(int mask) {
        return loadAssets(mask, null, null, 0);
    }

    public static boolean loadAssets(int mask, int[] pal, int[] remap, int bank) {
        // Each call loads at most two matching images and returns true once the cursor passes 47.
        // The cursor persists between calls, so restartAssetLoading must run before a new mask is
        // loaded, or the first call reports done at once.
        return (loadCursor = loadStep(mask, pal, remap, bank, loadCursor, 2)) >= 47;
    }

    public static void loadAllAssets(int mask, int[] pal, int[] remap, int bank) {
        // Loads every match in one call and leaves loadCursor alone.
        loadStep(mask, pal, remap, bank, 0, 47);
    }

    public static void loadAllAssets(int mask) {
        loadAllAssets(mask, null, null, 0);
    }

    public static void invalidate(int mask, int bank) {
        for (int i = 0; i < 47; i++) {
            if ((ImageTable.groups[i] & mask) != 0) {
                // A negative bank clears banks 0 to 2. Any other value clears only that bank.
                for (int b = bank < 0 ? 0 : bank; b <= (bank < 0 ? 2 : bank); b++) {
                    GameGraphics.clearCachedEntry(ImageTable.imageIds[i], b);
                }
            }
        }
    }

    // ---- random ----
    public static int random(int lo, int hi) {
        // Both bounds are included: random(3, 5) takes nextInt(3) and yields 3, 4 or 5. When hi <=
        // lo it returns lo without drawing a number.
        return hi <= lo ? lo : lo + rng.nextInt(hi - lo + 1);
    }

    public static int randomPercent() {
        return rng.nextInt(100);
    }

    // ---- places ----
    public static void setLocation(int id) {
        houseId = id;
    }

    public static int getHouseId() {
        return houseId;
    }

    public static boolean isWorkplace(int id) {
        return id >= 4 && id <= 7;
    }

    public static boolean isPublicPlace(int id) {
        return id >= 1 && id <= 3;
    }

    public static boolean isOwned(int id) {
        // True for 0, for the workplaces 4 to 7 and for any id outside 1 to 3.
        return !isPublicPlace(id);
    }

    public static void setDestination(int id) {
        destinationId = lastDestination = id;
    }

    public static int getChallengeId() {
        return destinationId;
    }

    public static void setVisitor(Character c) {
        visitor = c;
    }

    public static void setSelection(int id) {
        selection = id;
    }

    public static Drawable getPlayerName() {
        return names[0];
    }

    public static Drawable getLabelImage() {
        return names[0];
    }

    /** Row of Tables.encounterCosts for a location: the workplaces 4-7 rows 0-3, elsewhere 4. */
    public static int areaRow(int areaId) {
        // For example, workplace 6 maps to row 2.
        return isWorkplace(areaId) ? areaId - 4 : 4;
    }

    public static int typeColumn(int type) {
        // Type 9 maps to column 1, 11 to 2 and 12 to 3. Every other type maps to 0.
        return type == 9 ? 1 : type == 11 ? 2 : type == 12 ? 3 : 0;
    }

    // ---- name entry: letter 26 is a blank, trailing blanks do not count ----
    public static int letterAt(int pos) {
        char c = GameGraphics.nameText.charAt(pos);
        // A blank maps to 26 and other characters to their offset from 'A', so the text must hold
        // capitals or spaces.
        return c == ' ' ? 26 : c - 'A';
    }

    public static void setLetter(int pos, int letter) {
        Drawable b = GameGraphics.nameText;
        if (b.length() <= pos) {
            // Grows the text first, so setCharAt at pos is in range.
            b.setLength(pos + 1);
        }
        // Wraps any letter into 0 to 26: -1 becomes (-1%27+27)%27 = 26, a blank, and 27 becomes 0.
        letter = (letter % 27 + 27) % 27;
        b.setCharAt(pos, letter == 26 ? ' ' : GameGraphics.letters[letter]);
        nameKeys();
    }

    public static void setNameLength(int n) {
        GameGraphics.nameText.setLength(n);
        nameKeys();
    }

    // name entry offers Next only while the name is not blank
    private static void nameKeys() {
        // Left shows label 4 at all times. Right shows label 2 only when the name is not blank,
        // and 0 hides it.
        setSoftKeys(4, trimmedNameLength() != 0 ? 2 : 0);
    }

    public static int trimmedNameLength() {
        Drawable b = GameGraphics.nameText;
        int n = b == null ? 0 : b.length();
        // Strips only trailing spaces: "AB  " counts 2, and a null text counts 0.
        while (n > 0 && b.charAt(n - 1) == ' ') {
            n--;
        }
        return n;
    }

    // ---- awards: goals of the saved game (pinned) and of every game (unlocked) ----
    static void markGoal(int id) {
        // The id is a bit index in a 64-bit long. Each goal sets the bit in both the current game
        // and the all-games set.
        goals |= 1L << id;
        bestGoals |= 1L << id;
    }

    public static boolean isSlotUnlocked(int i) {
        return i >= 0 && (bestGoals >> i & 1) != 0;
    }

    public static boolean isSlotPinned(int i) {
        return i >= 0 && (goals >> i & 1) != 0;
    }

    private static int count(long bits) {
        int n = 0;
        // Only bits below the goal-table length are counted, so data must exist.
        for (int i = data.getSlotCount(); --i >= 0; ) {
            n += (int) (bits >> i & 1);
        }
        return n;
    }

    public static int getPinnedCount() {
        // Counts goals that are set in both the current game and the all-games set.
        return count(goals & bestGoals);
    }

    public static int getScore() {
        return count(goals);
    }

    public static int getBestScore() {
        return count(bestGoals);
    }

    // ---- tips ----
    public static boolean wasTipShown(int kind) {
        return (tipsShown >> kind & 1) != 0;
    }

    public static void markTipShown(int kind) {
        tipsShown |= 1 << kind;
        // Each mark writes the settings record at once.
        flush();
    }

    public static boolean tipsEnabled() {
        return showTips;
    }

    // ---- music ----
    public static void playMusic(int track) {
        currentMusic = track;
        // A negative track stops playback. While sound is off, the track is still remembered in
        // currentMusic but not played.
        if (track < 0) {
            SoundManager.stop();
        } else if (SoundManager.enabled) {
            SoundManager.playTrack(track, -1);
        }
    }

    // ---- settings record ----
    public static void loadResources() {
        // Settings are read first so the sound toggles are set. data and town are created only
        // when missing, so a loaded game is kept.
        if (!settingsLoaded) {
            loadSettings();
        }
        if (data == null) {
            profile = data = new GameData();
        }
        if (town == null) {
            menuArea = currentArea = town = new Town();
        }
        GameGraphics.initLayout();
        GameGraphics.loadMenus();
    }

    public static int getTextSet() {
        if (!settingsLoaded) {
            loadSettings();
        }
        return textSet;
    }

    static void loadSettings() {
        // Defaults are set before reading, so a missing or short record leaves the remaining
        // fields at these values. An empty record makes open return null, and the resulting
        // exception keeps every default. SoundManager.enabled and vibrationEnabled keep their
        // current values when the read fails.
        settingsLoaded = showTips = showClock = showAnimations = true;
        textSet = -1;
        tipsShown = 0;
        bestGoals = 0;
        try {
            DataInputStream in = open(SETTINGS);
            textSet = in.readByte();
            SoundManager.enabled = in.readBoolean();
            GameGraphics.vibrationEnabled = in.readBoolean();
            showTips = in.readBoolean();
            showClock = in.readBoolean();
            showAnimations = in.readBoolean();
            tipsShown = in.readInt();
            bestGoals = in.readLong();
        } catch (Exception e) {
        }
        // Taking the snapshot here stops tick from flushing straight after a load.
        savedSound = SoundManager.enabled;
        savedVibration = GameGraphics.vibrationEnabled;
    }

    public static void flush() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            // The layout is byte, five booleans, int, long. It must match the read order in
            // loadSettings.
            out.writeByte(textSet);
            out.writeBoolean(savedSound = SoundManager.enabled);
            out.writeBoolean(savedVibration = GameGraphics.vibrationEnabled);
            out.writeBoolean(showTips);
            out.writeBoolean(showClock);
            out.writeBoolean(showAnimations);
            out.writeInt(tipsShown);
            out.writeLong(bestGoals);
            GameGraphics.storeResource(b.toByteArray(), SETTINGS);
        } catch (Exception e) {
        }
    }

    private static DataInputStream open(String name) {
        byte[] b = GameGraphics.loadRaw(name);
        // Empty bytes count as no record, which is how eraseSave makes hasSavedGame false.
        return b == null || b.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(b));
    }

    // ---- game record ----
    public static boolean hasSavedGame() {
        return open(SAVE) != null;
    }

    public static void save() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            // The layout is UTF name, byte place, byte destination, long goals, then the GameData
            // state. A destination of -1 survives because readByte is signed.
            out.writeUTF(names[0] == null ? "" : names[0].toString());
            out.writeByte(houseId);
            out.writeByte(destinationId);
            out.writeLong(goals);
            data.write(out);
            GameGraphics.storeResource(b.toByteArray(), SAVE);
            // Reached only when storeResource did not throw, so a failed store leaves needsConfirm
            // true.
            unsaved = false;
        } catch (Exception e) {
        }
    }

    static boolean load() {
        try {
            DataInputStream in = open(SAVE);
            names[0] = new Drawable(in.readUTF());
            houseId = in.readByte();
            destinationId = in.readByte();
            goals = in.readLong();
            // A new GameData replaces the old one before the state is read, so fields absent from
            // the record start from constructor defaults.
            profile = data = new GameData();
            data.read(in);
            return true;
        } catch (Exception e) {
            // Any failure returns false, including a missing record. Fields already read keep
            // their new values.
            return false;
        }
    }

    public static boolean needsConfirm() {
        return unsaved;
    }

    public static void resetPlayer() {
        // tipsShown and bestGoals are left alone, so they carry over to the next game.
        profile = data = new GameData();
        names[0] = null;
        houseId = 0;
        destinationId = lastDestination = -1;
        goals = 0;
        visitor = null;
    }

    public static void storeNames() {
        // Trailing blanks are trimmed before the name is written.
        setNameLength(trimmedNameLength());
        save();
        fresh = true;
    }

    public static void beginGame() {
        if (!fresh) {
            // The result is ignored: on failure the current state stays in play.
            load();
        }
        fresh = false;
        unsaved = false;
        selection = -1;
    }

    // reset of the save (options item 67): erase the game record, new-game state, persist, erase progress, persist
    public static void eraseSave() {
        // An empty array makes open return null afterwards.
        GameGraphics.storeResource(new byte[0], SAVE);
    }

    public static void eraseProgress() {
        tipsShown = 0;
        // This only clears memory. A later flush, such as the one in refreshAll, makes it stick.
        bestGoals = 0;
    }

    public static void refreshAll() {
        flush();
        resetIdleTime();
        unsaved = false;
    }
}
