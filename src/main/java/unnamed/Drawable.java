package unnamed;

public class Drawable {
    public Drawable() {
    }

    public Drawable(String s) {
    }

    public Drawable(int capacity) {
    }

// <gen>
    public int append(Drawable a0) { return 0; }
    public char charAt(int a0) { return 0; }
    public Drawable copy() { return null; }
    public int length() { return 0; }
    public int setCharAt(int a0, char a1) { return 0; }
    public void setLength(int a0) { }
    public Drawable withArg(Drawable a0) { return null; }
    public Drawable withArgs(Drawable[] a0) { return null; }
    public Drawable withText(String a0) { return null; }
    // </gen>
}
