/*
 * Exercises GameData directly, with no screen frames. Each test installs a fresh GameData as
 * Game.data and sets TownController.activeCharacter to a stub Character, whose current action and
 * target decide what advanceTime applies. It then moves the clock in milliseconds and checks
 * motives, money, relationships, jobs, goals and menus. The clock starts at 08:00 and takes 1000
 * ms per game minute, so 60 * 1000 is one game hour. Motive and relationship values are 16.16
 * fixed-point percentages, with 100 << 16 as full.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import org.junit.*;

/** The rules of Game.data (clock, motives, relationships, jobs, goals, menus, save) on the packed data table. */
public class GameDataTest {
    GameData d;

    @BeforeClass
    public static void boot() throws Exception {
        Fixture.boot();
    }

    @Before
    public void setUp() {
        // Assigned to Game.data as well as d because helpers such as entries reach the data only
        // through Game.data. A null active character keeps advanceTime from applying an action
        // left over from the previous test.
        Game.data = d = new GameData();
        TownController.activeCharacter = null;
    }

    /** A player carrying out action on target (phase 2), as Character leaves it on arrival. */
    static Character actor(final int action, final Entity target) {
        // Only getActionTarget is overridden, so the target comes straight from the test rather
        // than from an entity placed in a town.
        Character c = new Character() {
            public Entity getActionTarget() { return target; }
        };
        c.currentAction = action;
        c.phase = 2;
        return c;
    }

    static Character npc(final int id) {
        // Only getCharacterId is overridden, giving the relationship code a character id with no
        // town entity behind it.
        return new Character() {
            public int getCharacterId() { return id; }
        };
    }

    @Test
    public void timePassesAndMotivesDecay() {
        int hunger = d.getMotiveValue(0);
        // 90 500 ms is 90 whole minutes plus 500 ms, so the clock reads 8 * 60 + 90 = 570. The
        // next 500 ms completes minute 91, which shows leftover milliseconds are carried rather
        // than dropped.
        d.advanceTime(90 * 1000 + 500);
        assertEquals(8 * 60 + 90, d.getTimeOfDay());
        assertTrue(d.getMotiveValue(0) < hunger);
        d.advanceTime(500);
        assertEquals(8 * 60 + 91, d.getTotalMinutes());
    }

    @Test
    public void actionChangesMotiveAndSkill() {
        TownController.activeCharacter = actor(34, null);
        int hunger = d.getMotiveValue(0);
        d.advanceTime(60 * 1000);
        // One hour of action 34 is expected to bring skill 0 to half a level, 50 * 65536 / 100 =
        // 32768, allowing 700 for rounding drift.
        assertEquals(50 * 65536 / 100, d.getSkillProgress(0), 700);
        assertTrue(d.getMotiveValue(0) > hunger);
    }

    @Test
    public void motivesClamp() {
        // Motive changes clamp to 0..100 << 16: adding 200 points stops at 100, and taking 300
        // away stops at 0. setEnergy(130) likewise lands on 100 << 16 for motive 1.
        d.changeMotive(2, 200 << 16);
        assertEquals(100 << 16, d.getMotiveValue(2));
        d.changeMotive(2, -300 << 16);
        assertEquals(0, d.getMotiveValue(2));
        d.setEnergy(130);
        assertEquals(100 << 16, d.getMotiveValue(1));
    }

    @Test
    public void interactionChangesRelationship() {
        TownController.activeCharacter = actor(142, npc(2));
        // -1 is the type for a character with no relationship entry yet. After 40 minutes of
        // action 142 on character 2, the table holds one entry whose value is expected at 65
        // percent (45 + 20) in 16.16 and whose type is 0.
        assertEquals(-1, d.getRelationshipType(2));
        d.advanceTime(40 * 1000);
        assertEquals(1, d.getRelationshipCount());
        assertEquals(2, d.getRelationshipCharacter(0));
        int[] out = new int[10];
        d.getRelationshipDetails(2, out);
        assertEquals((45 + 20) * 65536 / 100, out[1], 700);
        assertEquals(0, d.getRelationshipType(2));
        assertEquals(-1, out[2]);
    }

    @Test
    public void shiftWorkedIsPaidAtItsEndThroughCheckWorkShift() {
        TownController.activeCharacter = actor(133, null);
        d.setJob(0, 0);
        // The player spends an hour on action 133 inside shift 0 before finishShift. finishShift
        // moves the clock to 17:00, pays the level's 40, records it as last pay and leaves need
        // flags 0.
        d.advanceTime(60 * 1000);
        int money = d.getMoney();
        try {
            d.finishShift();
        } catch (RuntimeException e) {
            // the shift-end message needs the screen; the pay comes first
        }
        assertEquals(17 * 60, d.getTimeOfDay());
        assertEquals(money + 40, d.getMoney());
        assertEquals(40, d.getLastPay());
        assertEquals(0, d.getNeedFlags(0));
    }

    @Test
    public void missedShiftsLeadToLosingTheJob() {
        // With action 0 the player has a job but never works. At 16:00, 8 hours on, need flags
        // read 2. The remaining 16 hours run to the next 08:00, and two such days end the job
        // while money stays at 500.
        TownController.activeCharacter = actor(0, null);
        d.setJob(0, 0);
        for (int day = 0; day < 2; day++) {
            assertEquals(0, d.getJobId(0));
            d.advanceTime(8 * 60 * 1000);
            assertEquals(2, d.getNeedFlags(0));
            try {
                d.advanceTime(16 * 60 * 1000);
            } catch (RuntimeException e) {
                // the shift-end message needs the screen
            }
        }
        assertEquals(500, d.getMoney());
        assertEquals(-1, d.getJobId(0));
    }

    @Test
    public void promotionComesWithPerformanceWhateverTheNextLevelNeeds() {
        // Each loop finishes a shift and runs to the next morning. The promotion is expected only
        // from the third finished shift. isJobAvailable(0, 1) stays false until cheat 14 meets
        // level 1's needs; taking that job then gives level 2 paying 70.
        d.setJob(0, 0);
        for (int i = 0; i < 2; i++) {
            d.finishShift();
            d.advanceTime(16 * 60 * 1000);
        }
        assertFalse(d.hasPromotion());
        d.finishShift();
        assertTrue(d.hasPromotion());
        assertFalse(d.isJobAvailable(0, 1)); // the offer shows what it needs
        d.cheat(14);
        assertTrue(d.isJobAvailable(0, 1));
        d.setJob(0, 1);
        assertEquals(2, d.getJobLevel());
        assertEquals(70, d.getSalary());
    }

    @Test
    public void goalsCompleteOnceAndFreeTheirWishSlot() {
        // Cheat 23 makes an offer ready, and accepting it stores the goal in wish slot 0. The
        // second completeGoal call must add nothing: the slot is freed to -1, the goal waits as
        // pending once, and the money gained stays within 200.
        d.cheat(23);
        int wish = d.getOffer();
        assertTrue(wish != -1 && d.canAcceptOffer());
        d.acceptOffer();
        assertEquals(wish, d.getWish(0));
        int money = d.getMoney();
        d.completeGoal(wish);
        d.completeGoal(wish);
        assertEquals(-1, d.getWish(0));
        assertTrue(d.hasPendingGoal());
        assertEquals(wish, d.getPendingGoal());
        assertTrue(d.getMoney() > money && d.getMoney() <= money + 200);
        assertTrue(d.getScore() > 0);
    }

    @Test
    public void goalConditionsAreCheckedEachHour() {
        // Adding 600 money alone does not mark goal 4. Its condition is tested only when the clock
        // passes an hour, here after 60 000 ms.
        d.addMoney(600, false);
        assertFalse(d.isGoalDone(4));
        d.advanceTime(60 * 1000);
        assertTrue(d.isGoalDone(4));
    }

    @Test
    public void longMenusArePaged() {
        // A panel height of four 26-pixel rows lets one page hold four entries. steps[0] is the
        // entry count, and entries start at steps[5] and args[5]. With cheat 12 the 7 entries
        // become 3 plus a paging row whose arg is -2. Opening that row leads to a page starting at
        // 1079, opening it again to a one-entry page holding 264, and paginateMenu over that page
        // then starts at 1076.
        TownController.panelHeight = 4 * 26;
        Entity npc = new Entity() {
            public boolean hasFlag(int f) { return f == 0x4000; }
            public int getCharacterId() { return 1; }
        };
        short[] steps = new short[55], args = new short[55];
        d.buildActionMenu(npc, steps, args);
        assertEquals(3, steps[0]);
        d.cheat(12);
        d.buildActionMenu(npc, steps, args);
        assertEquals(7, steps[0]);
        d.paginateMenu(steps, args, null);
        assertEquals(4, steps[0]);
        assertEquals(-2, args[5 + 3]);
        d.openSubMenu(steps, args, null, steps[5 + 3]);
        assertEquals(1079, steps[5]);
        d.openSubMenu(steps, args, null, steps[5 + 3]);
        assertEquals(1, steps[0]);
        assertEquals(264, steps[5]);
        d.paginateMenu(steps, args, null);
        assertEquals(1076, steps[5]);
    }

    @Test
    public void saveRoundTrip() throws IOException {
        // Touches money, a skill through cheat 16, a job, an attribute, the inventory, a
        // relationship through cheat 6 and the clock. A field left out of write or read therefore
        // shows as a mismatch in the second GameData, which is read back from the byte array.
        d.addMoney(1234, false);
        d.cheat(16);
        d.setJob(2, 1);
        d.setAttribute(3, 2);
        d.inventory[7] = 3;
        d.setSelectedCharacter(4);
        d.cheat(6);
        d.advanceTime(125 * 1000);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        d.write(new DataOutputStream(b));
        GameData e = new GameData();
        e.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        assertEquals(d.getMoney(), e.getMoney());
        assertEquals(1, e.getSkillLevel(1));
        assertEquals(2, e.getJobId(0));
        assertEquals(1, e.getJobLevelOf(0));
        assertEquals(3, e.getItemCount(7));
        assertEquals(2, e.getCharacterAttribute(0, 3));
        assertEquals(3, e.getRelationshipType(4));
        assertEquals(d.getTotalMinutes(), e.getTotalMinutes());
        assertEquals(d.getMotiveValue(0), e.getMotiveValue(0));
        assertTrue(e.hasPendingGoal()); // Save 1000, reached and not yet announced, is still to be announced
        assertEquals(4, e.getPendingGoal());
    }

    static int entries(Entity e, short[] steps, short[] args) {
        Game.data.buildActionMenu(e, steps, args);
        return steps[0];
    }

    @Test
    public void menusFollowTheJobAndTheInventory() {
        short[] steps = new short[55], args = new short[55];
        // beginSession(-1) and loadHouse place real entities, so findEntityByType returns town
        // objects. House 4's type-20 entity lists only 131 until the player holds job 2, the job
        // getJobAt(4) names; after that it lists 133 and 132.
        TownController.beginSession(-1);
        Game.town.loadHouse(4);
        Entity board = TownController.findEntityByType(20);
        assertEquals(1, entries(board, steps, args));
        assertEquals(131, args[5]);
        assertEquals(2, d.getJobAt(4));
        d.setJob(2, 0);
        assertEquals(2, entries(board, steps, args));
        assertEquals(133, args[5]);
        assertEquals(132, args[6]);
        Game.town.loadHouse(0);
        Entity fridge = TownController.findEntityByType(14);
        assertEquals(2, entries(fridge, steps, args));
        // After item 1 is bought, the type-14 entity gains a third row with arg 99. Its text id
        // maps back to item 1 through getActionForItem, and so does the item's own name id.
        d.buyItem(1, 1);
        assertEquals(3, entries(fridge, steps, args));
        assertEquals(99, args[7]);
        assertEquals(1, Game.town.getActionForItem(steps[7]));
        assertEquals(1, Game.town.getActionForItem(Game.town.getItemNameId(1))); // a gift-list row
    }

    @Test
    public void usingAnItemUsesItUpAndRaisesItsMotive() {
        d.buyItem(1, 1);
        // setStat puts hunger at 30 percent. Using item 1 adds 40 << 16 and consumes the one
        // bought, so a second use with a count of 0 changes nothing.
        d.setStat(0, 30);
        int hunger = d.getMotiveValue(0);
        d.useItem(1);
        assertEquals(0, d.getItemCount(1));
        assertEquals(hunger + (40 << 16), d.getMotiveValue(0));
        d.useItem(1);
        assertEquals(hunger + (40 << 16), d.getMotiveValue(0));
    }

    @Test
    public void workOutsideTheShiftPaysNothing() {
        d.setJob(0, 0);
        d.advanceTime(12 * 60 * 1000); // 20:00, after the shift
        int money = d.getMoney();
        // finishShift called outside the shift pays nothing, sets last pay to 0 and leaves the
        // clock at 20:00.
        d.finishShift();
        assertEquals(money, d.getMoney());
        assertEquals(0, d.getLastPay());
        assertEquals(20 * 60, d.getTimeOfDay());
    }

    @Test
    public void dailyReportCarriesTheDaysNumbers() {
        // The day earns 100, then spends 10 after buying item 0 and 30 after buying item 4. The
        // report filled at 06:00 is expected to hold 40 spent, with 10 under food and 30 under
        // items.
        d.addMoney(100, false);
        d.buyItem(0, 2);
        d.addMoney(-10, false);
        d.buyItem(4, 1);
        d.addMoney(-30, false);
        d.advanceTime(22 * 60 * 1000); // 06:00 next day
        assertEquals(d.getMotiveValue(0) >> 16, d.reportHunger);
        assertEquals(d.getMotiveValue(1) >> 16, d.getReportEnergy());
        assertEquals(100, d.reportEarned);
        assertEquals(40, d.reportSpent);
        assertEquals(10, d.reportFood);
        assertEquals(30, d.reportItems);
        assertEquals(0, d.reportOther);
        // After reset the data is not ready until startTimer is called.
        d.reset();
        assertFalse(d.isReady());
        d.startTimer(0, false);
        assertTrue(d.isReady());
    }

    @Test
    public void everyMenuActionIsInTheActionTable() {
        assertTrue((d.getActionFlags(0) & 0x40000) != 0); // idle never shows in the queue
        // Walks each menu row in steps of three from index 2, taking the action code at k and the
        // text id just before it. Code 76 and rows with text 264 are exempt, and every other code
        // must have an action relation.
        for (int i = 0; i < GameData.menus.length; i++) {
            for (int k = 2; k < GameData.menus[i].length; k += 3) {
                int code = GameData.menus[i][k];
                assertTrue("action " + code, code == 76 || GameData.menus[i][k - 1] == 264 || d.getActionRelation(code) != -1);
            }
        }
        // Action 137 is then expected to raise motive 5 within 10 minutes.
        TownController.activeCharacter = actor(137, null);
        int fun = d.getMotiveValue(5);
        d.advanceTime(10 * 1000);
        assertTrue(d.getMotiveValue(5) > fun);
    }
}
