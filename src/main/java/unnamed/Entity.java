package unnamed;

public class Entity {
    public void draw(int screenX, int screenY) {
    }
// <gen>
    public boolean accepts(int a0) { return false; }
    public int breakDown() { return 0; }
    public int clean() { return 0; }
    public int findPath(int a0, int a1, boolean a2, Object a3) { return 0; }
    public short getCharacterId() { return 0; }
    public int getHeight() { return 0; }
    public int getKind() { return 0; }
    public int getLabelId() { return 0; }
    public int getPosition(int[] a0) { return 0; }
    public int getSceneType() { return 0; }
    public int getSpawnPoint(int[] a0, int a1) { return 0; }
    public int getTitleId() { return 0; }
    public int getType() { return 0; }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public boolean hasFlag(int a0) { return false; }
    public boolean hasState(int a0) { return false; }
    public int init(int a0, int a1, int a2, int a3, int a4) { return 0; }
    public boolean isFree() { return false; }
    public boolean isUsable() { return false; }
    public int makeDirty() { return 0; }
    public void readPosition(int[] a0) { }
    public int repair() { return 0; }
    public int setAnimation(int a0, int a1) { return 0; }
    public int setInWorld(boolean a0) { return 0; }
    public int setItemIndex(int a0) { return 0; }
    public int update(int a0) { return 0; }
    // </gen>
}
