package unnamed;

public class Character extends Entity {
// <gen>
    public Entity actionTarget;
    public void addNeeds(int a0) { }
    public int bedSlot;
    public int cancelAction() { return 0; }
    public int currentAction;
    public int drawSprite(int a0, int a1, int a2, int a3) { return 0; }
    public int energy;
    public Entity getActionTarget() { return null; }
    public short getCharacterId() { return 0; }
    public Animation getSprite(int a0) { return null; }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public int goHome() { return 0; }
    public boolean isAsleep() { return false; }
    public boolean isFree() { return false; }
    public boolean isIdle() { return false; }
    public int needFlags;
    public int placeAtStart() { return 0; }
    public boolean react(int a0, Character a1, Entity a2) { return false; }
    public int refresh(boolean a0) { return 0; }
    public boolean reserve(Entity a0) { return false; }
    public boolean reserve(Object a0) { return false; }
    public int setAction(int a0, Entity a1) { return 0; }
    public int setAction(int a0, Object a1) { return 0; }
    public int setBusy(boolean a0) { return 0; }
    public int setReaction(int a0, Entity a1) { return 0; }
    public void startAction(int a0, Entity a1, int a2, int a3) { }
    public int walkTo(Entity a0) { return 0; }
    public int watch() { return 0; }
    public int watchedCharacter;
    // </gen>
}
