package unnamed;

import javax.microedition.lcdui.Graphics;

public class MoreGamesTask implements MenuController {
    public void draw(Graphics g) {
    }

    public int handleKey(int keyCode) {
        return 0;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isAvailable() {
        return false;
    }

    public void open(String screen) {
    }

    public void setArgs(Object[] args) {
    }

    public void setConfig(byte[] config) {
    }

    public void update() {
    }
}
