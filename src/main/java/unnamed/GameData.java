package unnamed;

public class GameData {
// <gen>
    public int addItem(int a0) { return 0; }
    public int addMoney(int a0, boolean a1) { return 0; }
    public int advance(int a0) { return 0; }
    public int advanceTime(int a0) { return 0; }
    public int assignSlots() { return 0; }
    public int barteringChallengeCount;
    public int buildActionMenu(Entity a0, short[] a1, short[] a2) { return 0; }
    public int buildGiftMenu(short[] a0, short[] a1, short a2) { return 0; }
    public int buildItemMenu(short[] a0, short[] a1, short a2) { return 0; }
    public int buyItem(int a0, int a1) { return 0; }
    public boolean canLeave(Object a0) { return false; }
    public boolean canUseTool() { return false; }
    public int cancelPlacement() { return 0; }
    public int changeMotive(int a0, int a1) { return 0; }
    public int cheat(int a0) { return 0; }
    public int cheat(short a0) { return 0; }
    public int clearAlarm() { return 0; }
    public int completeGoal(int a0) { return 0; }
    public int completeWork() { return 0; }
    public int countSlots(int a0) { return 0; }
    public int encounterCount;
    public int equip(int a0) { return 0; }
    public int eventStartTime;
    public int excavationChallengeCount;
    public boolean finaleSeen;
    public int findCharacterById(int a0) { return 0; }
    public int findSlotIndex(int a0) { return 0; }
    public int findSlotOf(int a0, int a1) { return 0; }
    public int finishShift() { return 0; }
    public int flashIcon(int a0) { return 0; }
    public int foodChallengeCount;
    public int getActionFlags(int a0) { return 0; }
    public int getActionRelation(int a0) { return 0; }
    public int getActiveEventId(int a0) { return 0; }
    public int getBarIconState(int a0) { return 0; }
    public int getCareerNameId() { return 0; }
    public int getCharacterAttribute(int a0, int a1) { return 0; }
    public int getCharacterCount() { return 0; }
    public short getCharacterId(int a0) { return 0; }
    public int getCurrentId() { return 0; }
    public int getCurrentTownIndex() { return 0; }
    public int getDayIndex() { return 0; }
    public int getEmployerId(int a0) { return 0; }
    public int getEventFlags(int a0) { return 0; }
    public int getEventTextId(int a0) { return 0; }
    public int getGiftItem(short a0) { return 0; }
    public int getGoalCount() { return 0; }
    public int getHighMotiveIcon(int a0) { return 0; }
    public int getHomeSlot() { return 0; }
    public int getHomeTown(int a0) { return 0; }
    public short getIconAt(int a0) { return 0; }
    public int getInventoryCount() { return 0; }
    public int getInventoryItem(int a0) { return 0; }
    public int getItemCount() { return 0; }
    public int getItemCount(int a0) { return 0; }
    public int getItemIcon(int a0) { return 0; }
    public byte[] getItemStats(int a0, int a1) { return null; }
    public int getItemTextId(int a0) { return 0; }
    public int getJobEndTime(int a0, int a1) { return 0; }
    public int getJobFlags(int a0, int a1) { return 0; }
    public int getJobId(int a0) { return 0; }
    public int getJobLevel() { return 0; }
    public int getJobLevelCount(int a0) { return 0; }
    public int getJobLevelOf(int a0) { return 0; }
    public int getJobLocation(int a0) { return 0; }
    public int getJobNameId(int a0) { return 0; }
    public int getJobPay(int a0, int a1) { return 0; }
    public int getJobRequirementText(int a0) { return 0; }
    public int getJobStartTime(int a0, int a1) { return 0; }
    public int getJobTitleId(int a0, int a1) { return 0; }
    public int getLabelWidth(int a0) { return 0; }
    public int getLowMotiveIcon(int a0) { return 0; }
    public int getMaxRows() { return 0; }
    public int getMoney() { return 0; }
    public int getMotiveCount() { return 0; }
    public int getMotiveNameId(int a0) { return 0; }
    public int getMotiveValue(int a0) { return 0; }
    public int getNameId(int a0) { return 0; }
    public int getNeedFlags(int a0) { return 0; }
    public int getNextSlot(int a0) { return 0; }
    public int getPartnerId(int a0) { return 0; }
    public int getPlayerNeeds() { return 0; }
    public Drawable getPrimaryText() { return null; }
    public int getPromotionPay() { return 0; }
    public int getRandomVisitor() { return 0; }
    public int getRelationshipCharacter(int a0) { return 0; }
    public int getRelationshipCount() { return 0; }
    public int getRelationshipDetails(int a0, int[] a1) { return 0; }
    public int getRelationshipFlags(int a0) { return 0; }
    public int getRelationshipLabel(int a0) { return 0; }
    public int getRelationshipType(int a0) { return 0; }
    public int getRowCell(int a0) { return 0; }
    public int getSalary() { return 0; }
    public int getSchedule(int a0, int a1) { return 0; }
    public int getScore() { return 0; }
    public Drawable getSecondaryText() { return null; }
    public int getSelectedCharacter() { return 0; }
    public int getSelectedRow() { return 0; }
    public int getSkillCount() { return 0; }
    public int getSkillLevel(int a0) { return 0; }
    public int getSkillNameId(int a0) { return 0; }
    public int getSkillProgress(int a0) { return 0; }
    public int getSkillTitleId(int a0) { return 0; }
    public int getSlotCount() { return 0; }
    public byte[] getSlotData(int a0) { return null; }
    public int getSlotEntry(int a0, int a1) { return 0; }
    public int getSlotItem(int a0, int a1) { return 0; }
    public int[] getSlots() { return null; }
    public int getStatValue(byte a0) { return 0; }
    public int getTimeOfDay() { return 0; }
    public int getToolId() { return 0; }
    public int getTotal() { return 0; }
    public int getTotalMinutes() { return 0; }
    public int getTownNameId(int a0) { return 0; }
    public boolean goalShown;
    public boolean hasDiscount;
    public boolean hasFlag(int a0, int a1) { return false; }
    public boolean hasPendingGoal() { return false; }
    public boolean hasPromotion() { return false; }
    public boolean hasSelectedCharacter() { return false; }
    public boolean houseEventSeen;
    public boolean introSeen;
    public boolean inviteCharacter(int a0) { return false; }
    public boolean isBusy() { return false; }
    public boolean isFastForward() { return false; }
    public boolean isJobAvailable(int a0, int a1) { return false; }
    public boolean isLateHour() { return false; }
    public boolean isReady() { return false; }
    public boolean isSlotActive(int a0) { return false; }
    public boolean isSlotVisible(int a0, int a1) { return false; }
    public boolean isTownUnlocked(int a0) { return false; }
    public int labelFor(int a0) { return 0; }
    public int languageChallengeCount;
    public int markEvent(int a0, int a1) { return 0; }
    public int markStartTime() { return 0; }
    public int openCharacterMenu() { return 0; }
    public int openSubMenu(short[] a0, short[] a1, short[] a2, short a3) { return 0; }
    public int paginateMenu(short[] a0, short[] a1, short[] a2) { return 0; }
    public int pauseTime() { return 0; }
    public int primaryValue;
    public int refreshOptions() { return 0; }
    public int removeItem(int a0) { return 0; }
    public int reset() { return 0; }
    public int resetDaily() { return 0; }
    public int resetSession() { return 0; }
    public int secondaryValue() { return 0; }
    public int setEnergy(int a0) { return 0; }
    public int setHighlight(int a0) { return 0; }
    public int setJob(int a0, int a1) { return 0; }
    public int setSlotValue(int a0, byte a1) { return 0; }
    public int setSlotValue(int a0, int a1) { return 0; }
    public int setStat(int a0, int a1) { return 0; }
    public int slotA;
    public int slotB;
    public int slotC;
    public int slotD;
    public int slotFor(int a0) { return 0; }
    public int startTimer(int a0, boolean a1) { return 0; }
    public int stepCamera(int a0) { return 0; }
    public int tertiaryValue() { return 0; }
    public int totalValue;
    public int unlockOption(int a0) { return 0; }
    public int useTool() { return 0; }
    public int usedValue;
    public int winCount;
    public void write(java.io.DataOutputStream out) throws java.io.IOException { }
    public void read(java.io.DataInputStream in) throws java.io.IOException { }
    // </gen>
}
