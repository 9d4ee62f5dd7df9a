package unnamed;

public class Animation {
// <gen>
    public int advance(int a0) { return 0; }
    public int cellIndex;
    public int drawAt(int a0, int a1) { return 0; }
    public int frameIndex;
    public int getOffset(int[] a0, int a1) { return 0; }
    public boolean isRunning() { return false; }
    public int setFrame(int a0, int a1) { return 0; }
    public int start() { return 0; }
    // </gen>
}
