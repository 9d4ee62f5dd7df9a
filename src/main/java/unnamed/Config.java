package unnamed;

public final class Config {
// <gen>
    public static int enter(int a0) { return 0; }
    public static int exit() { return 0; }
    public static boolean highlightFocus;
    public static int update() { return 0; }
    // </gen>
}
