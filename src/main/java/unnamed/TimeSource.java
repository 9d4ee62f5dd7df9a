package unnamed;

/* The clock of the frame timing: milliseconds of the system clock. */
public final class TimeSource {
    public static long now() {
        return System.currentTimeMillis();
    }
}
