package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/*
 * The sound service: the on/off flag, tone tracks played note by note from the frame loop
 * (a music channel for endless tracks, an effect channel for the rest) and vibration.
 */
public final class SoundManager {
    /** The MIDlet replaces it with one on its Display; until then vibration does nothing. */
    public static SoundManager instance = new SoundManager(null);
    public static boolean enabled;

    // per channel (0 music, 1 effect): track id or -1, loops left (-1 endless), next note, its time
    private static int[] tracks = {-1, -1};
    private static int[] loops = new int[2];
    private static int[] notes = new int[2];
    private static long[] due = new long[2];
    private final Display display;

    SoundManager(Display display) {
        this.display = display;
    }

    /** Vibrates for ms milliseconds. */
    public void vibrate(int ms) {
        if (display != null) {
            display.vibrate(ms);
        }
    }

    /** Starts track id (music when loopCount < 0, else an effect played loopCount times). */
    public static void playTrack(int id, int loopCount) {
        if (!enabled) {
            return;
        }
        int c = loopCount < 0 ? 0 : 1;
        tracks[c] = id;
        loops[c] = loopCount == 0 ? 1 : loopCount;
        notes[c] = 0;
        due[c] = 0;
    }

    /** Resets audio after sound was switched on. */
    public static void resetAudio() {
        stop();
    }

    public static void stop() {
        tracks[0] = tracks[1] = -1;
    }

    /** Plays the notes that are due; a track has 4 notes, pitches taken from its id. */
    public static void update() {
        long now = TimeSource.now();
        for (int c = 0; c < 2; c++) {
            if (!enabled) {
                tracks[c] = -1;
            }
            if (tracks[c] < 0 || now < due[c]) {
                continue;
            }
            if (notes[c] == 4) {
                if (loops[c] > 0 && --loops[c] == 0) {
                    tracks[c] = -1;
                    continue;
                }
                notes[c] = 0;
            }
            int pitch = 60 + (tracks[c] * 5 + notes[c] * (c == 0 ? 3 : 7)) % 24;
            try {
                Manager.playTone(pitch, c == 0 ? 300 : 80, c == 0 ? 40 : 70);
            } catch (Exception e) {
            }
            notes[c]++;
            due[c] = now + (c == 0 ? 400 : 100);
        }
    }
}
