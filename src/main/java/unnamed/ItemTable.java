package unnamed;

/** Day names and job-flag dayNames, stat names and a range test. */
public final class ItemTable {
    /** Day names Monday..Sunday, by Game.data.getDayIndex(), parallel to dayMasks. */
    public static short[] dayNames = {3000, 3001, 3002, 3003, 3004, 3005, 3006};
    /** Job work-day bits, one per day. */
    public static int[] dayMasks = {1, 2, 4, 8, 16, 32, 64};
    /** Other job-flag bits (perks) and their dayNames. */
    public static int[] extraMasks = {128, 256, 512};
    public static short[] extraLabels = {3007, 3008, 3009};

    /** Name of a requirement stat: skills 0..4 by their names, 5 = friends. */
    public static int getStatNameId(int stat) {
        return stat < 5 ? Game.data.getSkillNameId(stat) : 3010;
    }

    public static boolean inRange(int v, int lo, int hi) {
        return v >= lo && v <= hi;
    }
}
