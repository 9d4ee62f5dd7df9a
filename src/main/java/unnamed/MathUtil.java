package unnamed;

/** World coordinate / tile conversions: 16 world units per tile on both axes. */
public final class MathUtil {
    public static int toTileX(int x) {
        return x >> 4;
    }

    public static int toTileY(int y) {
        return y >> 4;
    }

    public static int tileCenterX(int tile) {
        return (tile << 4) + 8;
    }

    public static int tileCenterY(int tile) {
        return (tile << 4) + 8;
    }
}
