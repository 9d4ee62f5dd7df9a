package unnamed;

public final class Game {
    public static GameData data;
    public static Town town;
// <gen>
    public static int addMenuItem(short[] a0, int a1) { return 0; }
    public static boolean animateSlot(int a0, int[] a1, int[] a2, int a3) { return false; }
    public static int applyMask(int a0) { return 0; }
    public static int areaRow(int a0) { return 0; }
    public static int beginGame() { return 0; }
    public static int clearInput() { return 0; }
    public static int clearOverlay() { return 0; }
    public static int confirmName() { return 0; }
    public static int copyList(short[] a0, short[] a1) { return 0; }
    public static Town currentArea;
    public static int currentMusic;
    public static int destinationId;
    public static int drawSoftKeys() { return 0; }
    public static int findItemIndex(short a0) { return 0; }
    public static int flush() { return 0; }
    public static int getBestScore() { return 0; }
    public static int getChallengeId() { return 0; }
    public static int getFirstVisible() { return 0; }
    public static int getHouseId() { return 0; }
    public static Drawable getLabelImage() { return null; }
    public static int getLastVisible() { return 0; }
    public static short[] getLayoutRow(int a0) { return null; }
    public static int getSavedIndex() { return 0; }
    public static int getScore() { return 0; }
    public static int getSelectedId() { return 0; }
    public static Drawable getTownName() { return null; }
    public static boolean hasInput() { return false; }
    public static boolean hasResult(int a0) { return false; }
    public static boolean hasStatus(int a0) { return false; }
    public static int initMenu(short[] a0, int a1, int a2) { return 0; }
    public static int initMenu(short[] a0, int a1, short a2) { return 0; }
    public static int invalidate(int a0, int a1) { return 0; }
    public static int invalidateAll() { return 0; }
    public static boolean isBackPressed() { return false; }
    public static boolean isOwned(int a0) { return false; }
    public static boolean isPlayerIdle() { return false; }
    public static boolean isPublicPlace(int a0) { return false; }
    public static boolean isSelectPressed() { return false; }
    public static boolean isSlotLocked(int a0) { return false; }
    public static boolean isSlotPinned(int a0) { return false; }
    public static boolean isWorkplace(int a0) { return false; }
    public static int lastButton;
    public static int letterAt(int a0) { return 0; }
    public static boolean loadAssets(int a0) { return false; }
    public static int loadResources() { return 0; }
    public static int markTipShown(byte a0) { return 0; }
    public static Town menuArea;
    public static Drawable[] names;
    public static boolean needsConfirm() { return false; }
    public static int playMusic(int a0) { return 0; }
    public static int pollInput() { return 0; }
    public static GameData profile;
    public static int random(int a0, int a1) { return 0; }
    public static int randomPercent() { return 0; }
    public static int refreshAll() { return 0; }
    public static int refreshSurface() { return 0; }
    public static int requestRepaint() { return 0; }
    public static int resetList(short[] a0, int a1) { return 0; }
    public static int resetPlayer() { return 0; }
    public static int restoreClippedView() { return 0; }
    public static int restoreMenu(short[] a0) { return 0; }
    public static int save() { return 0; }
    public static boolean scrollList(short[] a0) { return false; }
    public static int scrollMenu(short[] a0) { return 0; }
    public static int setCursor(int a0, int a1) { return 0; }
    public static int setDestination(int a0) { return 0; }
    public static int setLayer(int a0) { return 0; }
    public static int setLocation(int a0) { return 0; }
    public static int setNameLength(int a0) { return 0; }
    public static int setScroll(int a0) { return 0; }
    public static int setSelection(int a0) { return 0; }
    public static int setSoftKeys(int a0, int a1) { return 0; }
    public static int setStage(int a0) { return 0; }
    public static int setVisitor(Character a0) { return 0; }
    public static boolean showGrid;
    public static boolean showLabels;
    public static int showSlot(int a0, int[] a1, int[] a2, int a3) { return 0; }
    public static boolean showTimer;
    public static int soundMode;
    public static int storeNames() { return 0; }
    public static int textSet;
    public static int tick(int a0) { return 0; }
    public static boolean tipsEnabled() { return false; }
    public static int typeColumn(int a0) { return 0; }
    public static boolean wasTipShown(byte a0) { return false; }
    // </gen>
}
