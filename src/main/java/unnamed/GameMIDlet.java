package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Display;

/* The MIDlet: creates the canvas, then one thread boots the resources and runs the frame loop. */
public class GameMIDlet extends SDKMIDlet implements Runnable {
    /** Loop passes so far (the frame count tests wait on). */
    static volatile int frames;

    private GameCanvas screen;
    private volatile Thread loop;
    private boolean booted, sprites, layout;

    protected void startApp() {
        Display display = Display.getDisplay(this);
        if (screen == null) {
            screen = new GameCanvas();
            GameGraphics.canvas = screen;
            SoundManager.instance = new SoundManager(display);
            GameGraphics.cheatsEnabled = "true".equals(getAppProperty("Cheats"));
        }
        display.setCurrent(screen);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        SoundManager.stop();
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.stop();
        loop = null;
    }

    public void run() {
        while (true) {
            synchronized (this) {
                if (loop != Thread.currentThread()) {
                    return;
                }
                if (booted) {
                    GameGraphics.updateStateMachine();
                } else {
                    boot();
                }
                frames++;
            }
            screen.repaint();
            screen.serviceRepaints();
        }
    }

    // One step of the boot per pass with the progress bar drawn between steps; the loaders share
    // one stream, so each runs to completion before the next starts.
    private void boot() {
        if (frames == 0) {
            GameGraphics.loadHeader();
            GameGraphics.buildCrcTable();
            GameGraphics.initTextCache();
            GameGraphics.initProgressBar(0xffffff);
            GameGraphics.loadColorPalette();
        } else {
            for (int i = 0; i < 12 && !layout; i++) {
                if (!sprites) {
                    sprites = GameGraphics.loadSpriteTable();
                } else {
                    layout = GameGraphics.loadLayoutData();
                }
            }
        }
        GameGraphics.drawProgressBar(false);
        if (layout) {
            booted = true;
            GameGraphics.setState(1, Game.getTextSet() != -1 ? 5 : 4);
        }
    }
}
