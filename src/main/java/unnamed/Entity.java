package unnamed;

/** A thing in the town scene: furniture, door, spot, sprite, item, encounter; base of Character. */
public class Entity {
    int type;
    int x;
    int y;
    int height;
    int characterId = -1;
    int flags;
    int state;
    int itemIndex = -1;
    boolean inWorld;
    Character occupant;
    Animation anim;

    private static int[] prev;
    private static int[] queue;

    public void init(int type, int x, int y, int height, int characterId) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.height = height;
        this.characterId = characterId;
        flags = Game.town.getTypeFlags(type);
        state = 0;
    }

    public void setInWorld(boolean in) {
        inWorld = in;
        if (!in) {
            occupant = null;
        }
    }

    public int getType() {
        return type;
    }

    public int getSceneType() {
        return type;
    }

    /** Category of the type (Town's table): 4 rest spot, 6 free spot. */
    public int getKind() {
        return Game.town.getKind(type);
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public boolean hasState(int mask) {
        return (state & mask) != 0;
    }

    public void breakDown() {
        state |= 256;
    }

    public void repair() {
        state &= ~256;
    }

    public void makeDirty() {
        state |= 512;
    }

    public void clean() {
        state &= ~512;
    }

    public boolean isUsable() {
        return inWorld && occupant == null;
    }

    public boolean isFree() {
        return occupant == null;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return height;
    }

    public int getCharacterId() {
        return characterId;
    }

    public void getPosition(int[] out) {
        out[0] = Game.town.toScreenX(x, y);
        out[1] = Game.town.toScreenY(x, y);
    }

    public void readPosition(int[] out) {
        getPosition(out);
    }

    /** Cursor label: a character's name, else the type's label; 4 (blank) when there is none. */
    public int getLabelId() {
        int id = hasFlag(0x4000) ? Game.data.getNameId(characterId) : Game.town.getLabelId(type);
        return id > 0 || id < -1 ? id : 4;
    }

    /** Title of the type's action menu. */
    public int getTitleId() {
        int id = Game.town.getTitleId(type);
        return id > 0 ? id : 4;
    }

    public void setAnimation(int animId, int animFlags) {
        if (anim == null) {
            anim = new Animation();
        }
        anim.setFrame(animId, animFlags);
    }

    public void setItemIndex(int i) {
        itemIndex = i;
    }

    public void update(int ms) {
        if (anim != null) {
            anim.advance(ms);
        }
    }

    /** May the cursor lock on it: everything in the scene but spawn points and sprites. */
    public boolean accepts(int mode) {
        return inWorld && type != 3 && type != 5;
    }

    /** The attempt-th walkable-candidate world point around the entity, in widening rings. */
    public void getSpawnPoint(int[] out, int attempt) {
        int r = 1;
        while (attempt >= 8 * r) {
            attempt -= 8 * r;
            r++;
        }
        int side = attempt / (2 * r);
        int t = attempt % (2 * r) - r;
        int dx = side == 0 ? t : side == 1 ? r : side == 2 ? -t : -r;
        int dy = side == 0 ? -r : side == 1 ? t : side == 2 ? r : -t;
        out[0] = (((x >> 4) + dx) << 4) + 8;
        out[1] = (((y >> 4) + dy) << 4) + 8;
    }

    /** Steps of the shortest walk from world point (fromX,fromY) to this entity's tile (exact) or beside it; -1 if none. */
    public int findPath(int fromX, int fromY, boolean exact, Object unused) {
        return search(fromX >> 4, fromY >> 4, x >> 4, y >> 4, exact, null);
    }

    static boolean walkable(int tx, int ty) {
        MapInfo map = Game.town.getMapInfo();
        return tx >= 0 && ty >= 0 && tx < map.columns && ty < map.rows && Game.town.isWalkable((tx << 4) + 8, (ty << 4) + 8);
    }

    /** Breadth-first search over walkable tiles; fills path (tile indices, start excluded, goal last) and returns its length, or -1. */
    static int search(int fx, int fy, int tx, int ty, boolean exact, int[] path) {
        int cols = Game.town.getMapInfo().columns;
        int n = cols * Game.town.getMapInfo().rows;
        if (prev == null || prev.length < n) {
            prev = new int[n];
            queue = new int[n];
        }
        for (int i = 0; i < n; i++) {
            prev[i] = -2;
        }
        int head = 0;
        int tail = 0;
        int start = fy * cols + fx;
        if (fx < 0 || fy < 0 || fx >= cols || start >= n) {
            return -1;
        }
        prev[start] = -1;
        queue[tail++] = start;
        while (head < tail) {
            int cur = queue[head++];
            int cx = cur % cols;
            int cy = cur / cols;
            int d = Math.abs(cx - tx) + Math.abs(cy - ty);
            if (d == 0 || !exact && d == 1) {
                int len = 0;
                for (int c = cur; prev[c] != -1; c = prev[c]) {
                    len++;
                }
                if (path != null) {
                    for (int c = cur, i = len - 1; i >= 0; c = prev[c], i--) {
                        path[i] = c;
                    }
                }
                return len;
            }
            for (int k = 0; k < 4; k++) {
                int nx = cx + (k == 0 ? 1 : k == 1 ? -1 : 0);
                int ny = cy + (k == 2 ? 1 : k == 3 ? -1 : 0);
                if (walkable(nx, ny) && prev[ny * cols + nx] == -2) {
                    prev[ny * cols + nx] = cur;
                    queue[tail++] = ny * cols + nx;
                }
            }
        }
        return -1;
    }

    /** Draws the entity with its feet at the screen point: its animation, else its type's frame, else a block in its type's colour. */
    public void draw(int screenX, int screenY) {
        int frame = Game.town.getFrame(type), colour = Game.town.getColour(type);
        if (anim != null) {
            anim.drawAt(screenX, screenY);
            return;
        }
        if (frame >= 0) {
            GameGraphics.drawFrame(frame, 0, screenX, screenY);
            return;
        }
        if (colour == 0) {
            return;
        }
        int w = type == 6 ? 6 : 12;
        int h = type == 6 ? 5 : 4 + Math.min(height, 6) * 2;
        GameGraphics.setColor(hasState(256) ? 0x404040 : colour);
        GameGraphics.fillRect(screenX - (w >> 1), screenY - h, w, h);
        GameGraphics.applyPaletteColor(77);
        GameGraphics.drawRect(screenX - (w >> 1), screenY - h, w - 1, h - 1);
        if (hasState(512)) {
            GameGraphics.setColor(0x605020);
            GameGraphics.fillRect(screenX - 2, screenY - h + 1, 3, 2);
        }
    }
}
