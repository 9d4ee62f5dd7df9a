package unnamed;

public class Town {
// <gen>
    public int draw() { return 0; }
    public int getActionForItem(short a0) { return 0; }
    public byte[] getBank(int a0) { return null; }
    public int getBedCells(byte a0, int[] a1, int[] a2) { return 0; }
    public int getBedCells(int a0, int[] a1, int[] a2) { return 0; }
    public int getBuyPrice(int a0) { return 0; }
    public int getDestinationFor(int a0) { return 0; }
    public int getDialogCount(int a0) { return 0; }
    public int getDialogIndex(int a0) { return 0; }
    public int getDialogItem(int a0, int a1) { return 0; }
    public int getDialogRoot(int a0) { return 0; }
    public int getEntranceType(int a0) { return 0; }
    public int[] getEntry(byte a0) { return null; }
    public int getHeight() { return 0; }
    public int getIconFor(int a0) { return 0; }
    public int getId() { return 0; }
    public int getInteractionFlags(int a0) { return 0; }
    public int getItemFlags(int a0) { return 0; }
    public int getItemIconId(int a0) { return 0; }
    public int getItemNameId(int a0) { return 0; }
    public int getLocationId() { return 0; }
    public MapInfo getMapInfo() { return null; }
    public int getMaxStock(int a0) { return 0; }
    public int getNameId(int a0) { return 0; }
    public int[] getPathPoints(int a0) { return null; }
    public int getScrollX() { return 0; }
    public int getScrollY() { return 0; }
    public int getSellPrice(int a0) { return 0; }
    public int getShopFee() { return 0; }
    public int getShopItem(int a0, int a1) { return 0; }
    public int getShopItemCount(int a0) { return 0; }
    public int getTownCount() { return 0; }
    public int getTypeFlags(int a0) { return 0; }
    public int getViewHeight() { return 0; }
    public int getViewWidth() { return 0; }
    public int getWidth() { return 0; }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public boolean introPending;
    public boolean isWalkable(int a0, int a1) { return false; }
    public int loadChallenge(int a0) { return 0; }
    public int loadExpert(boolean a0) { return 0; }
    public int loadHouse(int a0) { return 0; }
    public boolean loaded;
    public int offsetX() { return 0; }
    public int offsetY() { return 0; }
    public int refreshView() { return 0; }
    public int[] residents;
    public int screenToTileX(int a0, int a1) { return 0; }
    public int screenToTileY(int a0, int a1) { return 0; }
    public int setScrollX(int a0) { return 0; }
    public int setScrollY(int a0) { return 0; }
    public int setViewport(int a0, int a1, int a2, int a3) { return 0; }
    public void setVisible(boolean a0) { }
    public int toScreenX(int a0, int a1) { return 0; }
    public int toScreenY(int a0, int a1) { return 0; }
    public void update(int a0) { }
    public int visitorId;
    // </gen>
}
