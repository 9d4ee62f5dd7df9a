package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test helper: start() runs the game headless in this JVM inside MicroEmulator (once per JVM); tap/press/release
 * send device key codes (Canvas.KEY_NUM5, GameCanvas.SOFT_LEFT ...) or game actions (tapAction(Canvas.FIRE)) to the canvas;
 * frames(n) waits n loop passes, waitFor(cond, ms) polls a condition, get("currentScreen") reads a GameGraphics static, screen() grabs 176x220 RGB.
 */
public final class Emulator {
    static GameCanvas canvas;

    /** Starts the MIDlet once (later calls return at once) and waits for its first loop pass. */
    public static synchronized GameCanvas start() {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMIDlet", "--propertiesjad", "game.jad"});
            if (!waitFor(() -> GameGraphics.canvas != null && GameMIDlet.frames > 0, 10000)) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            canvas = (GameCanvas) GameGraphics.canvas;
        }
        return canvas;
    }

    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        canvas.keyReleased(keyCode);
    }

    /** Ends the running pass (a state switch clears keys), then press, two frames, release, two frames. */
    public static void tap(int keyCode) {
        frames(1);
        press(keyCode);
        frames(2);
        release(keyCode);
        frames(2);
    }

    public static void tapAction(int gameAction) {
        tap(canvas.getKeyCode(gameAction));
    }

    /** Waits until the loop has made n more passes (at most 10 s). */
    public static void frames(int n) {
        int end = GameMIDlet.frames + n;
        waitFor(() -> GameMIDlet.frames >= end, 10000);
    }

    /** Polls cond every 5 ms until it holds (true) or timeoutMs passed (false). */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** A static int/short/byte/boolean (0/1) field of GameGraphics by name, private ones too. */
    public static int get(String field) {
        try {
            Field f = GameGraphics.class.getDeclaredField(field);
            f.setAccessible(true);
            Object v = f.get(null);
            return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    /** The frame buffer as 176*220 0xAARRGGBB pixels, row by row. */
    public static int[] screen() {
        int[] px = new int[176 * 220];
        canvas.buffer.getRGB(px, 0, 176, 0, 0, 176, 220);
        return px;
    }
}
