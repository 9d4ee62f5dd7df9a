package unnamed;

public final class TimeSource {
// <gen>
    public static int now() { return 0; }
    // </gen>
}
