package unnamed;

import javax.microedition.lcdui.Graphics;

public interface MenuController {
// <gen>
    void draw(Graphics a0);
    int handleKey(int a0);
    boolean isActive();
    boolean isAvailable();
    void open(String a0);
    void setArgs(Object[] a0);
    void setConfig(byte[] a0);
    void update();
    // </gen>
}
