package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* The full-screen 176x220 canvas: an off-screen frame buffer the game draws into, and key input. */
public class GameCanvas extends Canvas {
    /** Device key codes of the left and right soft keys and the clear key (MicroEmulator's). */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    final Image buffer = Image.createImage(176, 220);

    GameCanvas() {
        setFullScreenMode(true);
        GameGraphics.screenGraphics = buffer.getGraphics();
        GameGraphics.setDrawTarget(null);
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        GameGraphics.pressKey(code(keyCode));
    }

    protected void keyReleased(int keyCode) {
        GameGraphics.releaseKey(code(keyCode));
    }

    protected void hideNotify() {
        GameGraphics.suspended = true;
        if (GameGraphics.requestedGameState == 0) {
            GameGraphics.requestExit();
        }
        SoundManager.stop();
    }

    protected void showNotify() {
        GameGraphics.resetKeys();
    }

    /** The game's code of a device key: 1 << (7 + n) for key n, 1/2/4/8/16 for the actions. */
    int code(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (7 + keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case SOFT_LEFT:
                return 64;
            case SOFT_RIGHT:
                return 32;
            case CLEAR:
                return 524288;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }
}
