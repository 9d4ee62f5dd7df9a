package unnamed;

/** A layout animation: row frameIndex of the layout data (0x4000 = mirrored), played cell by cell; a cell lasts its frame value in ms (0 holds it). */
public class Animation {
    public int frameIndex = -1;
    public int cellIndex;
    private int time;
    private boolean loop;
    private boolean running;

    /** Flags: 4 loops, 16 restarts; a new id always restarts, the same id without 16 plays on. */
    public void setFrame(int animId, int flags) {
        loop = (flags & 4) != 0;
        if (animId != frameIndex || (flags & 16) != 0) {
            frameIndex = animId;
            start();
        }
    }

    public void start() {
        cellIndex = 0;
        time = 0;
        running = frameIndex >= 0;
    }

    /** With the Animations option off (Game.showAnimations) looping animations hold their first cell; one-shot ones still run out. */
    public void advance(int ms) {
        if (!running || loop && !Game.showAnimations) {
            return;
        }
        time += ms;
        int duration;
        while ((duration = GameGraphics.getFrameValue(frameIndex, cellIndex)) > 0 && time >= duration) {
            time -= duration;
            if (cellIndex < GameGraphics.getFrameLength(frameIndex) - 1) {
                cellIndex++;
            } else if (loop) {
                cellIndex = 0;
            } else {
                running = false;
                return;
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void drawAt(int x, int y) {
        GameGraphics.drawFrame(frameIndex, cellIndex, x, y);
    }

    public void getOffset(int[] out, int i) {
        if (frameIndex < 0) {
            out[0] = out[1] = 0;
        } else {
            GameGraphics.getMarker(out, frameIndex, cellIndex, i);
        }
    }
}
