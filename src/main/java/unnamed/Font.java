package unnamed;

import javax.microedition.lcdui.Image;

public final class Font {
// <gen>
    public static int copyString(int a0, int a1, Drawable a2) { return 0; }
    public static Object createFont(Image a0, byte[] a1) { return null; }
    public static Image createImage(byte[] a0, int a1, int a2) { return null; }
    public static int drawText(Drawable a0, int a1, int a2, int a3) { return 0; }
    public static int drawTextLines(Drawable a0, short[] a1, int a2, int a3, int a4, int a5, int a6) { return 0; }
    public static int getBuiltinStrings() { return 0; }
    public static int getDescent() { return 0; }
    public static int getGlyphAdvance() { return 0; }
    public static int getLineHeight() { return 0; }
    public static int getTextWidth(Drawable a0) { return 0; }
    public static short[] layoutText(Drawable a0, short[] a1, int a2, short a3) { return null; }
    public static Drawable load(int a0, int a1, Object a2) { return null; }
    public static byte[] loadRecord(int a0) { return null; }
    public static Drawable loadString(int a0, Drawable a1) { return null; }
    public static int measureRange(Drawable a0, int a1, int a2) { return 0; }
    public static int prepare(int a0) { return 0; }
    public static int readHeader(byte[] a0) { return 0; }
    public static int release() { return 0; }
    public static int setFont(Object a0) { return 0; }
    public static int setStyle(int a0) { return 0; }
    public static int setTextSet(int a0) { return 0; }
    public static int setTextSet(short a0) { return 0; }
    public static int storeRecord(int a0, byte[] a1) { return 0; }
    public static int validateTextSet(int a0) { return 0; }
    // </gen>
}
