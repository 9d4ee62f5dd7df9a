package unnamed;

public final class SoundManager {
    public static SoundManager instance;
// <gen>
    public static boolean enabled;
    public int play(int a0) { return 0; }
    public static int playTrack(int a0, int a1) { return 0; }
    public static int playTrack(short a0, int a1) { return 0; }
    public static int startTrack() { return 0; }
    public static int stop() { return 0; }
    public static int update() { return 0; }
    // </gen>
}
