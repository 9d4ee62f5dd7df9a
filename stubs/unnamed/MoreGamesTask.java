package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Stand-in for the maker's "more games" cross-promotion (advert) service, which is not available
 * here: it reports itself available, shows a plain screen with the menu item's title and closes
 * on any key, so that state 2 returns to the main menu.
 */
public class MoreGamesTask implements MenuController {
    private boolean active;
    private Object font;
    private Drawable title;

    public void draw(Graphics g) {
        g.setColor(0x203040);
        g.fillRect(0, 0, 176, 220);
        if (font != null) {
            Font.setFont(font);
            title = Font.loadString(44, title);
            Font.drawText(title, 88, 100, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public int handleKey(int keyCode) {
        active = false;
        return 0;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAvailable() {
        return true;
    }

    public void open(String screen) {
        active = true;
    }

    public void setArgs(Object[] fonts) {
        font = fonts[0];
    }

    public void setConfig(byte[] config) {
    }

    public void update() {
    }
}
