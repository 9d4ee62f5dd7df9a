package unnamed;

import javax.microedition.lcdui.Graphics;

/* A screen task run by top-level state 2 (the maker's "more games" service; see MoreGamesTask). */
public interface MenuController {
    void draw(Graphics g);
    /** Takes a game key code; 1 when the task's state changed. */
    int handleKey(int keyCode);
    boolean isActive();
    boolean isAvailable();
    void open(String screen);
    void setArgs(Object[] fonts);
    void setConfig(byte[] config);
    void update();
}
