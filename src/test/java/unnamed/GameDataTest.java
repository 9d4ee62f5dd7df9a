package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import org.junit.*;

public class GameDataTest {
    static byte[] table;
    GameData d;

    @BeforeClass
    public static void build() throws Exception {
        Path out = Files.createTempDirectory("gd");
        Process p = new ProcessBuilder("java", "tools/MakeGameData.java", ".", out.toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        table = Files.readAllBytes(out.resolve("res64"));
    }

    @Before
    public void setUp() {
        GameData.load(table);
        Game.data = d = new GameData();
        TownController.activeCharacter = null;
    }

    static Character actor(final int action, final Entity target) {
        Character c = new Character() {
            public Entity getActionTarget() { return target; }
        };
        c.currentAction = action;
        return c;
    }

    static Character npc(final int id) {
        return new Character() {
            public int getCharacterId() { return id; }
        };
    }

    @Test
    public void timePassesAndMotivesDecay() {
        int hunger = d.getMotiveValue(0);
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
        assertEquals(50 * 65536 / 100, d.getSkillProgress(0), 700);
        assertTrue(d.getMotiveValue(0) > hunger);
    }

    @Test
    public void motivesClamp() {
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
        d.advanceTime(60 * 1000);
        int money = d.getMoney();
        try {
            d.finishShift();
        } catch (RuntimeException e) {
            // the shift-end message needs the screen; the pay comes first
        }
        assertEquals(17 * 60, d.getTimeOfDay());
        assertEquals(money + 40, d.getMoney());
        assertEquals(40, d.getPromotionPay());
        assertEquals(0, d.getNeedFlags(0));
    }

    @Test
    public void missedShiftsLeadToLosingTheJob() {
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
    public void promotionNeedsPerformanceAndRequirements() {
        d.setJob(0, 0);
        for (int i = 0; i < 3; i++) {
            d.finishShift();
            d.advanceTime(16 * 60 * 1000);
        }
        assertFalse(d.hasPromotion());
        assertFalse(d.isJobAvailable(0, 1));
        d.cheat(14);
        assertTrue(d.isJobAvailable(0, 1));
        d.finishShift();
        assertTrue(d.hasPromotion());
        d.setJob(0, 1);
        assertEquals(2, d.getJobLevel());
        assertEquals(70, d.getSalary());
    }

    @Test
    public void goalsCompleteOnceAndFreeTheirWishSlot() {
        d.cheat(23);
        int wish = d.getToolId();
        assertTrue(wish != -1 && d.canUseTool());
        d.useTool();
        assertEquals(wish, d.getBarIconState(0));
        int money = d.getMoney();
        d.completeGoal(wish);
        d.completeGoal(wish);
        assertEquals(-1, d.getBarIconState(0));
        assertTrue(d.hasPendingGoal());
        assertEquals(wish, d.getCurrentId());
        assertTrue(d.getMoney() > money && d.getMoney() <= money + 200);
        assertTrue(d.getScore() > 0);
    }

    @Test
    public void goalConditionsAreCheckedEachHour() {
        d.addMoney(600, false);
        assertFalse(d.isSlotActive(4));
        d.advanceTime(60 * 1000);
        assertTrue(d.isSlotActive(4));
    }

    @Test
    public void longMenusArePaged() {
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
        d.addMoney(1234, false);
        d.cheat(16);
        d.setJob(2, 1);
        d.setSlotValue(3, 2);
        d.inventory[7] = 3;
        d.setHighlight(4);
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
    }
}
