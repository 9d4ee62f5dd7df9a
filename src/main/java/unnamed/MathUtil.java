package unnamed;

public final class MathUtil {
// <gen>
    public static int tileCenterX(int a0) { return 0; }
    public static int tileCenterY(int a0) { return 0; }
    public static int toTileX(int a0) { return 0; }
    public static int toTileY(int a0) { return 0; }
    // </gen>
}
