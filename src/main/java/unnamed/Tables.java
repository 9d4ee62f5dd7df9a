package unnamed;

public final class Tables {
// <gen>
    public static int[][] encounterCosts;
    // </gen>
}
