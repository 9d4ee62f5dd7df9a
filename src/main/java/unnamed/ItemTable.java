package unnamed;

public final class ItemTable {
// <gen>
    public static short[] extraLabels;
    public static int[] extraMasks;
    public static int[] flagMasks;
    public static int getStatNameId(byte a0) { return 0; }
    public static boolean inRange(int a0, int a1, int a2) { return false; }
    public static short[] labels;
    // </gen>
}
