/*
 * Holds one game's simulation state and the shared tables it runs on. The first constructor call
 * parses resource 64 into static tables, and each instance then sizes its per-character and
 * per-goal arrays from them. advanceTime turns real milliseconds into game minutes. Each minute
 * lowers the motives, applies the effects of the player's current action and expires events. On
 * each whole hour it checks goals and may roll a wish offer, and at minute 360 of the day it fills
 * the daily report. The other methods answer interface queries, build menus in the packed short
 * layout Game also uses, and change jobs, relationships, goals and inventory. writeState and
 * readState share a length-prefixed layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

// Game.data: the simulation and save state (clock, money, motives, skills, jobs, relationships, goals,
// inventory) and the static tables of resource 64 (built from res/gamedata/data.txt).
public class GameData {
    /**
     * Motives use 16.16 fixed point: FULL is 100<<16, the top of the scale, and LOW is 35<<16, the
     * threshold of getPlayerNeeds. MORE is the entry showPage appends when a menu spills onto
     * another page.
     */
    static final int FULL = 6553600, LOW = 2293760, MORE = 1299;
    // Static tables, read once from resource 64.
    static short[][] motives, skills, relations, actions, actionFx, jobs, characters, charInterests, events, goals,
            towns, traits, menus;
    /**
     * levels[job][level] has ints 0 title text, 1 pay, 2 weekday bits, 3 start minute, 4 end
     * minute, and 5 to 8 requirement bytes as (stat, minimum) pairs.
     */
    static int[][][] levels;
    static short[] shiftTexts, interests;
    static byte[][] presets;
    /**
     * A single generator shared by every instance.
     */
    static final Random rnd = new Random();

    // Per-save state.
    int money = 500, minutes = 8 * 60, msAcc, job = -1, level, performance, lastPay, currentTown, offer = -1,
            pendingGoal = -1, partner = -1, workedShift = -1, trait = -1;
    /**
     * promotion is set after three paid shifts while a higher level exists. alarm is set by the
     * daily report and cleared by clearAlarm.
     */
    boolean promotion, alarm;
    private boolean quietClock; // not saved: set while advanceTime jumps the clock
    /**
     * fastForward is recomputed on each advanceTime call from whether the player sleeps, and it is
     * saved.
     */
    public boolean fastForward, goalShown, introSeen, houseEventSeen, finaleSeen, hasDiscount;
    public int eventStartTime, foodChallengeCount, excavationChallengeCount, barteringChallengeCount,
            languageChallengeCount, encounterCount, winCount;
    /**
     * motive and skill hold 16.16 values, and the integer part of a skill is its level from 0 to
     * 5. friend and romance run from 0 to 65536. wish has four goal slots, -1 when free. eventId
     * and eventUntil are six parallel slots holding an event and the minute it ends. counters
     * collects markEvent totals.
     */
    int[] motive, skill, friend, romance, wish = {-1, -1, -1, -1}, eventId = {-1, -1, -1, -1, -1, -1},
            eventUntil = new int[6], counters = new int[8];
    /**
     * known is indexed by character, and goalDone and goalWaiting by goal. The record stores each
     * goal as 0, 1, or 2 when it is also waiting.
     */
    boolean[] known, goalDone, goalWaiting; // goalWaiting: reached, not yet announced
    /**
     * attr is the player's look, copied from character 0. inventory keeps a count of 0 to 127 per
     * item id. chosen holds five interest ids, -1 when free.
     */
    byte[] attr = new byte[10], inventory = new byte[256], chosen = {-1, -1, -1, -1, -1};
    // Transient: selection, the full action menu and its page, the daily report.
    int selected = -1, page, dayEarned, daySpent, dayFood, dayItems, reportEnergy, reportFun;
    /**
     * An absolute TimeSource time. 0 means no timer is running.
     */
    long readyAt;
    /**
     * A copy of the whole action menu: 5 header slots plus up to 50 items. showPage cuts pages
     * from it.
     */
    short[] fullSteps = new short[55], fullArgs = new short[55];
    public int reportHunger, reportEarned, reportSpent, reportFood, reportItems, reportBills, reportOther;

    public GameData() {
        // The tables load once, on the first instance, and are shared by all later ones.
        if (motives == null) {
            load(GameGraphics.loadResource(GameGraphics.resourceNames[64]));
        }
        motive = new int[motives.length];
        // Each motive starts at 4587520, which is 70<<16.
        for (int i = 0; i < motive.length; i++) motive[i] = 4587520;
        skill = new int[skills.length];
        int n = characters.length;
        friend = new int[n];
        romance = new int[n];
        known = new boolean[n];
        goalDone = new boolean[goals.length];
        goalWaiting = new boolean[goals.length];
        // The player's ten attributes come from columns 1 to 10 of character 0.
        for (int i = 0; i < 10; i++) attr[i] = (byte) characters[0][1 + i];
    }

    /** Reads the static tables from the bytes of resource 64. */
    public static void load(byte[] b) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        try {
            // Schema letters: 'b' is a signed byte, 'h' a short, and 'i' an int kept as two
            // shorts. Each table starts with an unsigned count byte. The reads must follow the
            // resource's order exactly.
            motives = table(in, "hhhh");
            skills = table(in, "hhhhhhh");
            relations = table(in, "hb");
            int n = in.readUnsignedByte();
            actions = new short[n][];
            actionFx = new short[n][];
            for (int i = 0; i < n; i++) {
                actions[i] = rec(in, "hihh");
                // Each action is followed by a count byte and then that many (kind, index, rate)
                // triples: a count of 2 reads "bbhbbh".
                actionFx[i] = rec(in, repeat("bbh", in.readUnsignedByte()));
            }
            jobs = new short[n = in.readUnsignedByte()][];
            levels = new int[n][][];
            for (int j = 0; j < n; j++) {
                jobs[j] = rec(in, "hbhh");
                // Each job carries a level-count byte, and each level is read field by field into
                // a 10-int row.
                levels[j] = new int[in.readUnsignedByte()][10];
                for (int l = 0; l < levels[j].length; l++) {
                    int[] v = levels[j][l];
                    v[0] = in.readShort();
                    v[1] = in.readShort();
                    v[2] = in.readInt();
                    v[3] = in.readShort();
                    v[4] = in.readShort();
                    for (int k = 5; k < 9; k++) v[k] = in.readByte();
                }
            }
            characters = new short[n = in.readUnsignedByte()][];
            charInterests = new short[n][];
            for (int i = 0; i < n; i++) {
                // Columns used in this class: 0 name text, 1 to 10 attributes, 11 home, 12 job, 13
                // job level, 14 partner, 15 flags, 16 starting friendship percent. A count byte
                // and the interest bytes follow.
                characters[i] = rec(in, "hbbbbbbbbbbbbbbbb");
                charInterests[i] = rec(in, repeat("b", in.readUnsignedByte()));
            }
            events = table(in, "hbbh");
            goals = table(in, "hbhbbh");
            towns = table(in, "h");
            shiftTexts = column(table(in, "h"));
            short[][] p = table(in, "bbbbbbbbbbbb");
            presets = new byte[p.length][12];
            // The presets are read as shorts and then narrowed into 12-byte rows.
            for (int i = 0; i < p.length; i++) for (int k = 0; k < 12; k++) presets[i][k] = (byte) p[i][k];
            traits = table(in, "hh");
            interests = column(table(in, "h"));
            menus = new short[n = in.readUnsignedByte()][];
            for (int i = 0; i < n; i++) {
                short type = in.readShort();
                short[] e = rec(in, repeat("hhb", in.readUnsignedByte()));
                (menus[i] = new short[e.length + 1])[0] = type;
                System.arraycopy(e, 0, menus[i], 1, e.length);
            }
        } catch (IOException e) {
            // Any read error becomes an unchecked exception, which surfaces from the constructor.
            throw new RuntimeException("data table");
        }
    }

    private static String repeat(String s, int n) {
        StringBuffer b = new StringBuffer();
        while (n-- > 0) b.append(s);
        return b.toString();
    }

    private static short[][] table(DataInputStream in, String schema) throws IOException {
        short[][] t = new short[in.readUnsignedByte()][];
        for (int i = 0; i < t.length; i++) t[i] = rec(in, schema);
        return t;
    }

    // 32-bit fields ('i') are kept as two shorts (high, low).
    private static short[] rec(DataInputStream in, String schema) throws IOException {
        // The array has one slot per schema letter plus one more per 'i'. "hihh" gives 5 shorts:
        // h, int high, int low, h, h. getActionFlags joins [1] and [2] back into the int.
        short[] r = new short[schema.length() + count(schema, 'i')];
        for (int i = 0, k = 0; i < schema.length(); i++) {
            char c = schema.charAt(i);
            if (c == 'i') {
                int v = in.readInt();
                r[k++] = (short) (v >> 16);
                r[k++] = (short) v;
            } else {
                // Bytes are sign-extended into the short.
                r[k++] = c == 'b' ? in.readByte() : in.readShort();
            }
        }
        return r;
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }

    private static short[] column(short[][] t) {
        short[] c = new short[t.length];
        for (int i = 0; i < t.length; i++) c[i] = t[i][0];
        return c;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    private static Character player() {
        // Null when no character is active. Each call into TownController below is guarded by this
        // check.
        return TownController.activeCharacter;
    }

    // ---- save ----

    public void write(DataOutputStream out) {
        try {
            writeState(out);
        } catch (IOException e) {
        }
    }

    /** Reads the state written by write; a short or broken record leaves the rest unchanged. */
    public void read(DataInputStream in) {
        try {
            readState(in);
        } catch (IOException e) {
        }
    }

    private void writeState(DataOutputStream out) throws IOException {
        // The order must match the v indexes 0 to 27 in readState. Booleans are stored as 0 or 1.
        int[] ints = {money, minutes, msAcc, job, level, performance, lastPay, currentTown, offer, pendingGoal,
                partner, workedShift, trait, eventStartTime, foodChallengeCount, excavationChallengeCount,
                barteringChallengeCount, languageChallengeCount, encounterCount, winCount, promotion ? 1 : 0,
                alarm ? 1 : 0, fastForward ? 1 : 0, goalShown ? 1 : 0, introSeen ? 1 : 0, houseEventSeen ? 1 : 0,
                finaleSeen ? 1 : 0, hasDiscount ? 1 : 0};
        int[][] arrays = {ints, motive, skill, friend, romance, wish, eventId, eventUntil, counters};
        for (int a = 0; a < arrays.length; a++) {
            // Each of the nine int arrays is written as a short length followed by its ints.
            out.writeShort(arrays[a].length);
            for (int i = 0; i < arrays[a].length; i++) out.writeInt(arrays[a][i]);
        }
        byte[][] bytes = {attr, inventory, chosen, new byte[known.length], new byte[goalDone.length]};
        for (int i = 0; i < known.length; i++) bytes[3][i] = (byte) (known[i] ? 1 : 0);
        // 0 means not done, 1 done, and 2 done but still waiting to be announced.
        for (int i = 0; i < goalDone.length; i++) bytes[4][i] = (byte) (goalDone[i] ? goalWaiting[i] ? 2 : 1 : 0);
        for (int a = 0; a < bytes.length; a++) {
            out.writeShort(bytes[a].length);
            out.write(bytes[a]);
        }
    }

    private void readState(DataInputStream in) throws IOException {
        int[][] arrays = new int[9][];
        for (int a = 0; a < 9; a++) {
            // Lengths come from the record itself, so the arrays can differ in size from the
            // current ones.
            arrays[a] = new int[in.readUnsignedShort()];
            for (int i = 0; i < arrays[a].length; i++) arrays[a][i] = in.readInt();
        }
        int[] v = arrays[0];
        money = v[0]; minutes = v[1]; msAcc = v[2]; job = v[3]; level = v[4]; performance = v[5]; lastPay = v[6];
        currentTown = v[7]; offer = v[8]; pendingGoal = v[9]; partner = v[10]; workedShift = v[11];
        trait = v[12]; eventStartTime = v[13]; foodChallengeCount = v[14]; excavationChallengeCount = v[15];
        barteringChallengeCount = v[16]; languageChallengeCount = v[17]; encounterCount = v[18]; winCount = v[19];
        promotion = v[20] != 0; alarm = v[21] != 0; fastForward = v[22] != 0; goalShown = v[23] != 0;
        introSeen = v[24] != 0; houseEventSeen = v[25] != 0; finaleSeen = v[26] != 0; hasDiscount = v[27] != 0;
        int[][] dst = {null, motive, skill, friend, romance, wish, eventId, eventUntil, counters};
        // Copies only the overlap: extra stored values are dropped, and slots the record lacks
        // keep their constructor defaults.
        for (int a = 1; a < 9; a++) System.arraycopy(arrays[a], 0, dst[a], 0, Math.min(arrays[a].length, dst[a].length));
        byte[][] bytes = new byte[5][];
        // readFully throws at the end of a short record, and read swallows the exception, leaving
        // the rest unchanged.
        for (int a = 0; a < 5; a++) in.readFully(bytes[a] = new byte[in.readUnsignedShort()]);
        System.arraycopy(bytes[0], 0, attr, 0, Math.min(10, bytes[0].length));
        System.arraycopy(bytes[1], 0, inventory, 0, Math.min(256, bytes[1].length));
        System.arraycopy(bytes[2], 0, chosen, 0, Math.min(5, bytes[2].length));
        for (int i = 0; i < known.length && i < bytes[3].length; i++) known[i] = bytes[3][i] != 0;
        for (int i = 0; i < goalDone.length && i < bytes[4].length; i++) {
            goalDone[i] = bytes[4][i] != 0;
            goalWaiting[i] = bytes[4][i] == 2;
        }
    }

    // ---- clock ----

    /** Advances the clock by ms (1000 ms = 1 game minute) and runs every minute crossed. */
    public void advanceTime(int ms) {
        // from is kept so checkWorkShift gets the whole range of minutes crossed.
        int from = minutes;
        Character p = player();
        fastForward = p != null && p.isAsleep();
        // no wish offers while the clock jumps (sleep, a shift) or the player sleeps
        quietClock = ms > 60000 || fastForward;
        // The remainder carries over: msAcc 400 plus 2500 ms runs 2 minutes and leaves 900.
        for (msAcc += ms; msAcc >= 1000; msAcc -= 1000) tickMinute();
        quietClock = false;
        // Runs only when a player exists and at least one minute passed.
        if (p != null && minutes > from) {
            TownController.checkWorkShift(from, minutes);
        }
    }

    private void tickMinute() {
        minutes++;
        // Each minute lowers motive m by motives[m][3]*65536/600. A rate of 60 takes 6553, about a
        // tenth of a point.
        for (int m = 0; m < motive.length; m++) changeMotive(m, -motives[m][3] * 65536 / 600);
        Character p = player();
        // Action effects apply only while the player's phase is 2.
        if (p != null && p.phase == 2) {
            int a = findAction(p.currentAction);
            Entity t = p.getActionTarget();
            int c = t instanceof Character ? t.getCharacterId() : -1;
            // Effects come as triples. Kind 0 adds rate*65536/60 to a motive, so rate 60 is one
            // point a minute. Kind 1 adds rate*65536/6000 to a skill. Any other kind changes the
            // target character's relation, friendship for kind 2 and romance otherwise, and only
            // when the target is a character other than the player.
            for (int k = 0; a != -1 && k + 2 < actionFx[a].length; k += 3) {
                int kind = actionFx[a][k], i = actionFx[a][k + 1], rate = actionFx[a][k + 2];
                if (kind == 0) changeMotive(i, rate * 65536 / 60);
                else if (kind == 1) addSkill(i, rate * 65536 / 6000);
                else if (c > 0) changeRelation(c, kind == 2, rate * 65536 / 6000);
            }
        }
        // Frees each event slot once its end minute has passed.
        for (int i = 0; i < 6; i++) if (eventId[i] != -1 && minutes >= eventUntil[i]) eventId[i] = -1;
        int tod = getTimeOfDay();
        // Goals are checked on whole hours only.
        if (tod % 60 == 0) {
            checkGoals();
            // An offer needs a normal-speed clock, no pending offer, a free wish slot and an hour
            // from 480 to 1260. It then has a 1 in 6 chance.
            if (!quietClock && offer == -1 && freeWishSlot() != -1 && tod >= 480 && tod <= 1260 && rnd.nextInt(6) == 0) {
                newOffer();
            }
        }
        if (tod == 360) {
            // the day's report (texts 962, 964): hunger, energy, fun; earned, spent, left, food, items, bills, other
            reportHunger = motive[0] >> 16;
            reportEnergy = motive[1] >> 16;
            reportFun = motive[5] >> 16;
            reportEarned = dayEarned;
            reportSpent = daySpent;
            reportFood = dayFood;
            reportItems = dayItems;
            reportBills = 0;
            // Other spending is the total spent less food and items. The day's totals then
            // restart.
            reportOther = daySpent - dayFood - dayItems;
            dayEarned = daySpent = dayFood = dayItems = 0;
            alarm = true;
            // With a player present, the report also pauses the town.
            if (p != null) TownController.isPaused = true;
        }
    }

    /**
     * Drops the partial minute, so time restarts on a whole-minute boundary.
     */
    public void pauseTime() {
        msAcc = 0;
    }

    public boolean isFastForward() {
        return fastForward;
    }

    public int getTimeOfDay() {
        return minutes % 1440;
    }

    public int getDayIndex() {
        // The weekday index 0 to 6 comes from the total minutes. The same formula picks the
        // weekday bit in getSchedule.
        return minutes / 1440 % 7;
    }

    public int getTotalMinutes() {
        return minutes;
    }

    public boolean isLateHour() {
        return getTimeOfDay() >= 1080;
    }

    public void resetDaily() {
        selected = -1;
    }

    public void clearAlarm() {
        alarm = false;
    }

    public boolean isBusy() {
        Character p = player();
        return p != null && p.isAsleep();
    }

    // ---- money, score, motives ----

    public int getMoney() {
        return money;
    }

    public void addMoney(int delta, boolean encounter) {
        money += delta;
        // Spending is tallied as a positive amount. The balance itself has no lower bound.
        if (delta < 0) daySpent -= delta;
        else dayEarned += delta;
    }

    public int getScore() {
        int s = 0;
        // Each motive adds (value - FULL/2)*2 divided by the motive count. With two motives both
        // at FULL, each adds FULL/2, for FULL in total.
        for (int m = 0; m < motive.length; m++) s += (motive[m] - FULL / 2) * 2 / motive.length;
        // Each active event adds events[e][2] whole points, and the sum is then clamped to
        // -FULL..FULL.
        for (int i = 0; i < 6; i++) if (eventId[i] != -1) s += events[eventId[i]][2] << 16;
        return clamp(s, -FULL, FULL);
    }

    public int getMotiveCount() {
        return motives.length;
    }

    public int getMotiveNameId(int m) {
        return motives[m][0];
    }

    public int getMotiveValue(int m) {
        return motive[m];
    }

    public int getLowMotiveIcon(int m) {
        return motives[m][1];
    }

    public int getHighMotiveIcon(int m) {
        return motives[m][2];
    }

    public void changeMotive(int m, int d) {
        motive[m] = clamp(motive[m] + d, 0, FULL);
    }

    /** Sets motive m to percent (encounter results). */
    public void setStat(int m, int percent) {
        // For example, 50 becomes 3276800, which is 50<<16.
        motive[m] = clamp(percent << 16, 0, FULL);
    }

    public void setEnergy(int v) {
        setStat(1, v);
    }

    public int getPlayerNeeds() {
        int n = 0;
        // Sets bit m for each motive below LOW.
        for (int m = 0; m < motive.length; m++) if (motive[m] < LOW) n |= 1 << m;
        return n;
    }

    // ---- characters, appearance ----

    public int getCharacterCount() {
        return characters.length;
    }

    public int getNameId(int c) {
        if (c == 0) {
            // The player's name is put into text slot -12 and that slot id is returned. Without a
            // name, text 4 is used.
            if (Game.names == null || Game.names[0] == null) return 4;
            GameGraphics.storeSlot(-12, Game.names[0]);
            return -12;
        }
        return c < 0 || c >= characters.length ? 4 : characters[c][0];
    }

    public int getCharacterAttribute(int c, int a) {
        // The player's attributes come from attr, and everyone else's from their table row.
        return c == 0 ? attr[a] : characters[c][1 + a];
    }

    public void setAttribute(int a, int v) {
        attr[a] = (byte) v;
    }

    public void setAttribute(int a, byte v) {
        attr[a] = v;
    }

    /** Number of appearance presets. */
    public int getPresetCount() {
        return presets.length;
    }

    public byte[] getPreset(int i) {
        return presets[i];
    }

    public int getHomeLocation(int c) {
        return characters[c][11];
    }

    public boolean hasFlag(int c, int f) {
        return (characters[c][15] & f) != 0;
    }

    public int getPartnerId(int c) {
        if (c == 0) return partner;
        // If c is the player's partner, c's partner is the player, 0. Otherwise it comes from
        // column 14.
        return partner == c ? 0 : characters[c][14];
    }

    public int getRandomVisitor() {
        for (int k = 0; k < 8; k++) {
            // Picks a random non-player character with a home who is not already in town. The
            // first five tries require a known character, and the last three accept anyone. It
            // gives up with -1 after 8 tries.
            int c = 1 + rnd.nextInt(characters.length - 1);
            if (getHomeLocation(c) != -1 && (known[c] || k > 4) && TownController.findCharacterById(c) == null) return c;
        }
        return -1;
    }

    public boolean inviteCharacter(int c) {
        int t = getTimeOfDay();
        // Needs a known character with friendship of at least 26214 (0.4) and a time of day from
        // 480 to 1319. Success adds 3277 (0.05) friendship.
        if (!known[c] || friend[c] < 26214 || t < 480 || t >= 1320) return false;
        changeRelation(c, true, 3277);
        return true;
    }

    public int getSelectedCharacter() {
        return selected;
    }

    public boolean hasSelectedCharacter() {
        return selected != -1;
    }

    public void setSelectedCharacter(int c) {
        selected = c;
    }

    /** Report panel timer (GameGraphics.open): reset on opening, started by the daily report, isReady once run out. */
    public void reset() {
        readyAt = 0;
    }

    public void resetSession() {
        selected = -1;
    }

    public boolean isReady() {
        // 0 means no timer was started, so the result is false.
        return readyAt != 0 && TimeSource.now() >= readyAt;
    }

    public int labelFor(int key) {
        return key >= 0 && key < skills.length ? skills[key][0] : 4;
    }

    // Traits (one chosen) and interests (up to five) of the player, chosen at creation.
    public int getTraitCount() {
        return traits.length;
    }

    public int getTraitDescriptionId(int r) {
        return traits[r][1];
    }

    public short getTraitNameId(int row) {
        return traits[row][0];
    }

    public void setTrait(int row) {
        trait = row;
    }

    public int getTrait() {
        return trait;
    }

    public int getTraitLabel(int t) {
        return t < 0 ? 4 : traits[t][0];
    }

    public short getInterestNameId(int i) {
        return i < 0 || i >= interests.length ? 4 : interests[i];
    }

    public int findInterestSlot(int c, int interest) {
        // Searching for -1 in the player's slots finds a free one, which addInterest uses.
        for (int s = 0; s < 5; s++) if (getInterest(c, s) == interest) return s;
        return -1;
    }

    public void addInterest(int interest) {
        int s = findInterestSlot(0, -1);
        // When all five slots are full, the interest is ignored.
        if (s != -1) chosen[s] = (byte) interest;
    }

    public void removeInterest(int interest) {
        int s = findInterestSlot(0, interest);
        if (s != -1) chosen[s] = -1;
    }

    public int getInterestCount() {
        return 5 - countFree();
    }

    private int countFree() {
        int n = 0;
        for (int s = 0; s < 5; s++) if (chosen[s] == -1) n++;
        return n;
    }

    public int getInterestSlotCount(int c) {
        return c == 0 ? 5 : charInterests[c].length;
    }

    public int getInterest(int c, int s) {
        if (c == 0) return chosen[s];
        // Slots past the character's row read as -1, meaning empty.
        return s < charInterests[c].length ? charInterests[c][s] : -1;
    }

    /** Another character's interest shows once the player knows them well (friendship 0.5+). */
    public boolean isInterestVisible(int c, int entry) {
        // 32768 is 0.5 of the 65536 scale.
        return entry != -1 && (c == 0 || known[c] && friend[c] >= 32768);
    }

    public int getTotal() {
        return goals.length;
    }

    public int[] getSkillLevels() {
        int[] s = new int[skills.length];
        for (int i = 0; i < s.length; i++) s[i] = getSkillLevel(i);
        return s;
    }

    public int getReportEnergy() {
        return reportEnergy;
    }

    public int getReportFun() {
        return reportFun;
    }

    public void startTimer(int ms, boolean repeat) {
        // The timer runs out ms from now, as TimeSource counts time.
        readyAt = TimeSource.now() + ms;
    }

    public Drawable getPlaceNameText() {
        return GameGraphics.getTextSlot(Game.town != null ? Game.town.getNameId(Game.town.getEntranceType(Game.town.getLocationId())) : 4);
    }

    public Drawable getFeeText() {
        Drawable d = GameGraphics.nextBuffer();
        GameGraphics.appendGroupedInt(Game.town != null ? Game.town.getShopFee() : 0);
        return d;
    }

    // ---- relationships ----

    private void changeRelation(int c, boolean friendship, int d) {
        if (!known[c]) {
            // On first contact the character becomes known, with friendship from column 16 as a
            // percent: 40 gives 26214.
            known[c] = true;
            friend[c] = characters[c][16] * 65536 / 100;
        }
        if (friendship) friend[c] = clamp(friend[c] + d, 0, 65536);
        else romance[c] = clamp(romance[c] + d, 0, 65536);
        // A partner forms at romance 62259 (0.95) with friendship 52429 (0.8), and is lost when
        // romance drops below 32768 (0.5).
        if (partner == -1 && romance[c] >= 62259 && friend[c] >= 52429) partner = c;
        if (partner == c && romance[c] < 32768) partner = -1;
    }

    private int friendType(int c) {
        // Friendship is turned into a percent and mapped by band. For example, 32768 is 50 percent
        // and falls in the below-60 band, so the type is 9.
        int f = friend[c] * 100 >> 16;
        return f < 10 ? 7 : f < 25 ? 4 : f < 40 ? 1 : f < 60 ? 9 : f < 75 ? 0 : f < 90 ? 3 : 6;
    }

    public int getRelationshipType(int c) {
        if (c < 0 || c >= known.length || !known[c]) return -1;
        // A partner gets 8. Romance of at least 39322 (0.6) gives 2, and at least 19661 (0.3)
        // gives 5. Otherwise the type comes from the friendship band.
        return partner == c ? 8 : romance[c] >= 39322 ? 2 : romance[c] >= 19661 ? 5 : friendType(c);
    }

    public void getRelationshipDetails(int c, int[] out) {
        // out needs four entries. Entries 1 and 3 keep their old values when the character is
        // unknown, or when there is no romance.
        out[0] = out[2] = -1;
        if (c < 0 || !known[c]) return;
        out[0] = friendType(c);
        out[1] = friend[c];
        if (romance[c] > 0) {
            out[2] = romance[c] >= 39322 ? 2 : 5;
            out[3] = romance[c];
        }
    }

    public int getRelationshipCount() {
        int n = 0;
        for (int c = 1; c < known.length; c++) if (known[c]) n++;
        return n;
    }

    public int getRelationshipCharacter(int i) {
        // Returns the i-th known character, counting from 1 so the player is skipped.
        for (int c = 1; c < known.length; c++) if (known[c] && i-- == 0) return c;
        return -1;
    }

    public int getRelationshipFlags(int rel) {
        return rel < 0 ? 0 : relations[rel][1];
    }

    public int getRelationshipLabel(int rel) {
        return rel < 0 ? 563 : relations[rel][0];
    }

    private int friendCount() {
        int n = 0;
        // Counts characters with at least 49152 (0.75) friendship.
        for (int c = 1; c < known.length; c++) if (known[c] && friend[c] >= 49152) n++;
        return n;
    }

    // ---- actions, menus ----

    private static int findAction(int id) {
        for (int i = 0; i < actions.length; i++) if (actions[i][0] == id) return i;
        return -1;
    }

    public int getActionFlags(int a) {
        int i = findAction(a);
        // Joins the two shorts of the 'i' field into one int, with the low half unsigned.
        return i == -1 ? 0 : actions[i][1] << 16 | actions[i][2] & 0xffff;
    }

    public int getActionRelation(int a) {
        int i = findAction(a);
        return i == -1 ? -1 : actions[i][3];
    }

    public void markEvent(int id, int n) {
        // id must lie within the eight counters.
        counters[id] += n;
    }

    private static void add(short[] list, int v) {
        // The same layout as Game's menus: count at [0], items from [5].
        list[5 + list[0]++] = (short) v;
    }

    private static void clear(short[] list, int title) {
        list[0] = list[2] = list[3] = 0;
        list[1] = (short) title;
    }

    /** Fills the action menu of t from the menu table of its entity type (1 for other characters). */
    public void buildActionMenu(Entity t, short[] steps, short[] args) {
        // Flag 0x4000 marks a character. The player uses menu type 0 and other characters type 1.
        boolean ch = t.hasFlag(0x4000);
        int c = ch ? t.getCharacterId() : -1;
        int title = ch ? getNameId(c) : t.getTitleId(), type = ch ? (c == 0 ? 0 : 1) : t.getType();
        // mine is true when the player's job is the one offered at the current location.
        boolean mine = job != -1 && job == getJobAt(Game.town.getLocationId());
        clear(steps, title);
        clear(args, title);
        for (int i = 0; i < menus.length; i++) {
            short[] m = menus[i];
            for (int k = 1; m[0] == type && k + 2 < m.length && steps[0] < 50; k += 3) {
                // Code 99 entries, except entry 264, are tied to an item and skipped unless one is
                // owned. Code 131 is hidden at the player's own workplace, and codes 132 and 133
                // appear only there.
                int code = m[k + 1], item = code == 99 && m[k] != 264 ? Game.town.getActionForItem(m[k]) : -1;
                if (item != -1 && getItemCount(item) <= 0 || code == 131 && mine || (code == 132 || code == 133) && !mine) {
                    continue;
                }
                // -1 always shows the entry. Otherwise it needs a known character whose friendship
                // percent reaches the threshold.
                if (m[k + 2] == -1 || c > 0 && known[c] && friend[c] * 100 >> 16 >= m[k + 2]) {
                    add(steps, m[k]);
                    add(args, m[k + 1]);
                }
            }
        }
        if (steps[0] == 0) {
            // An empty menu still gets entry 563 with argument -4, so there is always something to
            // pick.
            add(steps, 563);
            add(args, -4);
        }
        // Copies all 55 slots, the header included, for showPage.
        System.arraycopy(steps, 0, fullSteps, 0, 55);
        System.arraycopy(args, 0, fullArgs, 0, 55);
        page = 0;
    }

    public void paginateMenu(short[] steps, short[] args, short[] ops) {
        page = 0;
        showPage(steps, args);
    }

    public void openSubMenu(short[] steps, short[] args, short[] ops, short code) {
        // Only the MORE entry advances the page. Any other code shows the current page again.
        if (code == MORE) page++;
        showPage(steps, args);
    }

    private void showPage(short[] steps, short[] args) {
        int rows = Math.max(2, TownController.panelHeight > 0 ? TownController.panelHeight / 26 : 50), n = fullSteps[0];
        // Rows are the panel height divided by 26, at least 2, or 50 when the height is unknown.
        // If everything does not fit, one row goes to MORE. With 7 items and 4 rows, each page
        // holds 3: items 0 to 2 plus MORE, then 3 to 5 plus MORE, then 6.
        int per = n > rows ? rows - 1 : rows, first = page * per;
        clear(steps, fullSteps[1]);
        clear(args, fullArgs[1]);
        for (int i = first; i < n && i < first + per; i++) {
            add(steps, fullSteps[5 + i]);
            add(args, fullArgs[5 + i]);
        }
        if (n > first + per) {
            add(steps, MORE);
            add(args, -2);
        }
    }

    public void buildGiftMenu(short[] steps, short[] args, short act) {
        clear(steps, steps[1]);
        clear(args, args[1]);
        // Adds one row per owned item id, up to 50.
        for (int i = 0; i < 256 && steps[0] < 50; i++) {
            if (inventory[i] > 0) {
                add(steps, Game.town.getItemNameId(i));
                add(args, act);
            }
        }
    }

    /** The list of known characters to call (272) or invite (273). */
    public void buildCharacterMenu(short[] steps, short[] args, short act) {
        clear(steps, steps[1]);
        clear(args, args[1]);
        for (int c = 1; c < known.length; c++) {
            if (known[c]) {
                add(steps, characters[c][0]);
                add(args, act);
            }
        }
    }

    public int findCharacterByName(short entry) {
        // Returns the first match, starting after the player.
        for (int c = 1; c < characters.length; c++) if (characters[c][0] == entry) return c;
        return -1;
    }

    /** The player may go to work only with a job. */
    public boolean canLeave(Object e) {
        return job != -1;
    }

    // ---- skills ----

    public int getSkillCount() {
        return skills.length;
    }

    public int getSkillNameId(int s) {
        return skills[s][0];
    }

    public int getSkillLevel(int s) {
        return skill[s] >> 16;
    }

    public int getSkillProgress(int s) {
        return skill[s];
    }

    public int getSkillTitleId(int s) {
        // Titles sit in columns 1 to 6, indexed by the skill level.
        return skills[s][1 + getSkillLevel(s)];
    }

    /** One scene success: a quarter level. */
    public void advance(int s) {
        // 16384 is a quarter of 65536. Skills are capped at level 5.
        skill[s] = clamp(skill[s] + 16384, 0, 5 << 16);
    }

    private void addSkill(int s, int d) {
        int before = getSkillLevel(s);
        skill[s] = clamp(skill[s] + d, 0, 5 << 16);
        int after = getSkillLevel(s);
        // A notice appears only when a whole level is gained: text 661 on reaching 5, otherwise
        // 660.
        if (after > before && player() != null) TownController.showNotice(after == 5 ? 661 : 660, skills[s][0]);
    }

    public int getStatValue(byte stat) {
        // Stat indexes past the skill list stand for the number of close friends.
        return stat < skills.length ? getSkillLevel(stat) : friendCount();
    }

    // ---- jobs ----

    public int getJobId(int c) {
        return c == 0 ? job : characters[c][12];
    }

    public int getJobLevelOf(int c) {
        return c == 0 ? level : characters[c][13];
    }

    public int getJobLevel() {
        // Levels count from 1, and 0 means no job.
        return job == -1 ? 0 : level + 1;
    }

    public int getJobLevelCount(int j) {
        return levels[j].length;
    }

    public int getJobNameId(int j) {
        return j < 0 ? 1298 : jobs[j][0];
    }

    public int getCareerNameId() {
        return getJobNameId(job);
    }

    public int getJobTitleId(int j, int l) {
        return j < 0 ? 563 : levels[j][l][0];
    }

    public int getJobPay(int j, int l) {
        return levels[j][l][1];
    }

    public int getSalary() {
        return job == -1 ? 0 : getJobPay(job, level);
    }

    /** The world-map building (entity type) of job j's workplace. */
    public int getJobLocation(int j) {
        return jobs[j][2];
    }

    /** The job offered at a location (through its building), or -1. */
    public int getJobAt(int location) {
        // Returns the first job whose workplace building leads to this location.
        for (int j = 0; j < jobs.length; j++) if (Game.town.getDestinationFor(jobs[j][2]) == location) return j;
        return -1;
    }

    public int getEmployerId(int j) {
        return jobs[j][1];
    }

    public int getJobFlags(int j, int l) {
        return levels[j][l][2];
    }

    public int getJobStartTime(int j, int l) {
        return levels[j][l][3];
    }

    public int getJobEndTime(int j, int l) {
        return levels[j][l][4];
    }

    public int getJobRequirementText(int j) {
        return jobs[j][3];
    }

    public byte[] getJobRequirements(int j, int l) {
        int[] v = levels[j][l];
        return new byte[] {(byte) v[5], (byte) v[6], (byte) v[7], (byte) v[8]};
    }

    public boolean isJobAvailable(int j, int l) {
        byte[] r = getJobRequirements(j, l);
        // Each pair is (stat, minimum), and a stat of -1 means that pair has no requirement.
        return (r[0] == -1 || getStatValue(r[0]) >= r[1]) && (r[2] == -1 || getStatValue(r[2]) >= r[3]);
    }

    public void setJob(int j, int l) {
        job = j;
        // Without a job the level falls back to 0. The goals are then rechecked, since some depend
        // on job level.
        level = j == -1 ? 0 : l;
        performance = 0;
        promotion = false;
        workedShift = -1;
        checkGoals();
    }

    /** Bits for c at absolute minute t: 1 the hour before work, 2 working, 4 the half hour after. */
    public int getSchedule(int c, int t) {
        int j = getJobId(c), l = getJobLevelOf(c);
        // A day bit of 0 in the level's flags means no schedule that day.
        if (j < 0 || (getJobFlags(j, l) & 1 << t / 1440 % 7) == 0) return 0;
        int tod = t % 1440, start = getJobStartTime(j, l), end = getJobEndTime(j, l);
        // With start 540 and end 1020: minutes 480 to 539 give 1, 540 to 1019 give 2, and 1020 to
        // 1049 give 4.
        return tod >= start - 60 && tod < start ? 1 : tod >= start && tod < end ? 2 : tod >= end && tod < end + 30 ? 4 : 0;
    }

    private int shiftDay() {
        return minutes / 1440;
    }

    public int getNeedFlags(int c) {
        int s = getSchedule(c, minutes), tod = getTimeOfDay();
        // The player gets nothing once today's shift is worked, and otherwise only bits 1 and 2.
        if (c == 0) return workedShift == shiftDay() ? 0 : s & 3;
        // Other characters also get 0x10 from 1320 through 419, or 8 from 1020 when they are not
        // around work.
        return (s & 7) | (tod >= 1320 || tod < 420 ? 0x10 : (s & 7) == 0 && tod >= 1020 ? 8 : 0);
    }

    /** At a shift's end: pay a worked shift, else lower performance and fire below -3. */
    public void completeWork() {
        if (workedShift == shiftDay()) {
            lastPay = getSalary();
            addMoney(lastPay, false);
            // Each paid shift raises performance, and from 3 on a promotion is offered if a higher
            // level exists.
            if (++performance >= 3 && level + 1 < levels[job].length) promotion = true;
            workedShift = -1;
        } else {
            lastPay = 0;
            // A missed shift costs 2 performance, so starting from 0 the second miss reaches -4
            // and ends the job. Otherwise event 1 starts.
            if ((performance -= 2) < -3) setJob(-1, 0);
            else addEvent(1);
        }
    }

    /** After the work action during a shift (or the hour before): it counts as worked and the clock jumps to its end, paying it. */
    public void finishShift() {
        if (job == -1 || (getSchedule(0, minutes) & 3) == 0) {
            lastPay = 0;
            return;
        }
        workedShift = shiftDay();
        int end = getJobEndTime(job, level), tod = getTimeOfDay();
        // The jump lands exactly on the end minute with msAcc at 0. At minute 600 with end 1020
        // and msAcc 300, it adds 419700 ms, which makes 420 whole minutes.
        if (tod < end && (getSchedule(0, minutes) & 3) != 0) advanceTime((end - tod) * 1000 - msAcc);
        // completeWork resets workedShift to -1 after paying, so this call pays only if the jump
        // has not already done so.
        if (workedShift != -1) completeWork();
        // Working costs 20 points of motive 1 and 10 of motive 5.
        changeMotive(1, -20 << 16);
        changeMotive(5, -10 << 16);
    }

    public int getLastPay() {
        return lastPay;
    }

    public boolean hasPromotion() {
        return promotion;
    }

    public int getRandomShiftText() {
        return shiftTexts[rnd.nextInt(shiftTexts.length)];
    }

    // ---- goals, wishes, offer, events ----

    public int getGoalCount() {
        return goals.length;
    }

    public int getSlotCount() {
        return goals.length;
    }

    public int getNextSlot(int row) {
        return row;
    }

    public boolean isGoalDone(int row) {
        return row >= 0 && row < goals.length && goalDone[row];
    }

    public int getGoalTextId(int g) {
        return g < 0 || g >= goals.length ? 563 : goals[g][0];
    }

    public int getPendingGoal() {
        return pendingGoal;
    }

    public void completeGoal(int g) {
        // A goal outside the table or already done is ignored, so its reward is paid only once.
        if (g < 0 || g >= goals.length || goalDone[g]) return;
        goalDone[g] = true;
        Game.markGoal(g);
        goalWaiting[g] = true;
        addMoney(goals[g][2], false);
        addEvent(0);
        for (int i = 0; i < 4; i++) {
            if (wish[i] == g) {
                // Any wish slot holding the goal is freed.
                wish[i] = -1;
                if (player() != null) TownController.showEvent(g, i);
            }
        }
    }

    /** Once the pending goal was shown, the next reached goal not yet announced becomes the pending one. */
    public boolean hasPendingGoal() {
        // Searches only while no goal is pending or the pending one has been shown. It takes the
        // lowest waiting goal, and the loop then stops.
        for (int g = 0; (pendingGoal == -1 || goalShown) && g < goals.length; g++) {
            if (goalWaiting[g]) {
                goalWaiting[g] = false;
                pendingGoal = g;
                goalShown = false;
            }
        }
        return pendingGoal != -1 && !goalShown;
    }

    private void checkGoals() {
        for (int g = 0; g < goals.length; g++) {
            int kind = goals[g][3], a = goals[g][4], v = goals[g][5];
            // Kind 0 never completes here. 1 needs money, 2 a skill level, 3 a count of close
            // friends, 4 a count of distinct items, and any other kind a job level, each of at
            // least v.
            if (!goalDone[g] && kind != 0 && (kind == 1 ? money >= v : kind == 2 ? getSkillLevel(a) >= v
                    : kind == 3 ? friendCount() >= v : kind == 4 ? getInventoryCount() >= v : getJobLevel() >= v)) {
                completeGoal(g);
            }
        }
    }

    public int getWish(int i) {
        return wish[i];
    }

    private int freeWishSlot() {
        for (int i = 0; i < 4; i++) if (wish[i] == -1) return i;
        return -1;
    }

    private void newOffer() {
        // Makes up to 20 random picks among goals with flag bit 1 that are not done and not
        // already wished. If none is found there is no offer.
        for (int k = 0; k < 20; k++) {
            int g = rnd.nextInt(goals.length);
            if ((goals[g][1] & 1) != 0 && !goalDone[g] && g != wish[0] && g != wish[1] && g != wish[2] && g != wish[3]) {
                offer = g;
                if (player() != null) TownController.requestWishOffer();
                return;
            }
        }
    }

    public int getOffer() {
        return offer;
    }

    public boolean canAcceptOffer() {
        return offer != -1 && freeWishSlot() != -1;
    }

    public void acceptOffer() {
        int s = freeWishSlot();
        // Nothing happens without an offer or a free wish slot.
        if (offer == -1 || s == -1) return;
        wish[s] = offer;
        if (player() != null) {
            TownController.showCostLabel(offer);
            TownController.flashIcon(s);
        }
        offer = -1;
    }

    private void addEvent(int e) {
        int slot = 0;
        for (int i = 0; i < 6; i++) {
            // The first slot holding the same event or a free slot is reused. Otherwise the
            // earliest-ending slot among those checked is replaced.
            if (eventId[i] == e || eventId[i] == -1) {
                slot = i;
                break;
            }
            if (eventUntil[i] < eventUntil[slot]) slot = i;
        }
        eventId[slot] = e;
        // The event lasts events[e][3] game minutes.
        eventUntil[slot] = minutes + events[e][3];
    }

    public int getActiveEventId(int i) {
        return eventId[i];
    }

    public int getEventTextId(int e) {
        return events[e][0];
    }

    public int getEventFlags(int e) {
        return events[e][1];
    }

    // ---- inventory, towns ----

    public int getInventoryCount() {
        int n = 0;
        // Counts distinct item ids, not units.
        for (int i = 0; i < 256; i++) if (inventory[i] > 0) n++;
        return n;
    }

    public int getInventoryItem(int k) {
        // Returns the k-th owned item id in id order.
        for (int i = 0; i < 256 && k >= 0; i++) if (inventory[i] > 0 && k-- == 0) return i;
        return -1;
    }

    public int getItemCount(int item) {
        return item < 0 ? 0 : inventory[item];
    }

    /** Uses up one owned item: its motive rises by its amount. */
    public void useItem(int item) {
        if (item < 0 || inventory[item] <= 0) return;
        inventory[item]--;
        // The item's use amount is in whole points.
        changeMotive(Game.town.getUseMotive(item), Game.town.getUseAmount(item) << 16);
    }

    public void buyItem(int item, int delta) {
        int max = Game.town != null ? Game.town.getMaxStock(item) : 0;
        if (delta > 0 && max > 0) {
            // A purchase counts as food when the item raises motive 0 by a positive amount, and
            // otherwise as items. Only purchases of items with a stock limit are tallied.
            if (Game.town.getUseMotive(item) == 0 && Game.town.getUseAmount(item) > 0) dayFood += delta * Game.town.getBuyPrice(item);
            else dayItems += delta * Game.town.getBuyPrice(item);
        }
        // The count is clamped to 0 up to the lower of the stock limit and 127. Without a limit or
        // a town the cap is 127.
        inventory[item] = (byte) clamp(inventory[item] + delta, 0, max > 0 ? Math.min(max, 127) : 127);
        checkGoals();
    }

    public int getCurrentTownIndex() {
        return currentTown;
    }

    public int getTownNameId(int i) {
        return towns[i][0];
    }

    /** World-map list index i is an entity type: listed when it is a place's building. */
    public boolean isTownUnlocked(int i) {
        return Game.town.getDestinationFor(i) >= 0;
    }

    // ---- cheats ----

    static final int[] CHEAT_FRIEND = {45875, 22938, 45875, 52429, 13107, 39322, 62259, 3277, 58982},
            CHEAT_ROMANCE = {0, 0, 45875, 0, 0, 26214, 0, 0, 65536};

    public void cheat(short code) {
        cheat((int) code);
    }

    public void cheat(int code) {
        int c = selected;
        if (code == 0 || code == 1) {
            // Code 0 advances one game hour and code 1 a day: 1440000 ms is 1440 minutes.
            advanceTime(code == 0 ? 60000 : 1440000);
        } else if (code == 2) {
            for (int m = 0; m < motive.length; m++) motive[m] = FULL;
        } else if (code >= 3 && code <= 11 && c > 0) {
            // A change of 0 first marks the character as known. The preset pair for codes 3 to 11
            // is then applied.
            changeRelation(c, true, 0);
            friend[c] = CHEAT_FRIEND[code - 3];
            romance[c] = CHEAT_ROMANCE[code - 3];
            // Code 11 makes the selected character the partner. Any other code ends a partnership
            // with them.
            partner = code == 11 ? c : partner == c ? -1 : partner;
        } else if (code == 12) {
            for (c = 1; c < known.length; c++) {
                changeRelation(c, true, 0);
                friend[c] = Math.max(friend[c], 49152);
            }
        } else if (code >= 13 && code <= 22) {
            // Codes 13 to 22 pick skill (code-13)/2. Odd codes lower it a level and even codes
            // raise it: 15 lowers skill 1.
            int s = (code - 13) / 2;
            skill[s] = clamp((getSkillLevel(s) + ((code & 1) != 0 ? -1 : 1)) << 16, 0, 5 << 16);
        } else if (code == 23) {
            offer = -1;
            newOffer();
        } else if (code == 24) {
            hasDiscount = true;
        } else if (code == 25) {
            for (int t = 0; t < 64 && Game.town != null; t++) {
                // Buys one of each item from each of the 64 shop types.
                for (int i = Game.town.getShopItemCount(t); --i >= 0; ) buyItem(Game.town.getShopItem(t, i), 1);
            }
        } else if (code == 26) {
            for (int g = 0; g < goals.length; g++) completeGoal(g);
        }
    }
}
