/*
 * Drives a person in the town through a small state machine: phase 0 idle, 1 walking, 2 carrying
 * out. startAction drops the previous action, claims the target by setting its occupant, and plans
 * a breadth-first route with Entity.search into the reusable path array. update then moves the
 * character along that route. At the end of the route arrive starts a timer and, for the player
 * (characterId 0), hands the action to TownController, Game.data or GameGraphics. When the timer
 * runs out, finish may mend or wear the used object; idle non-player characters pick their next
 * action from needFlags, and a pending reaction pauses all of this.
 */
package unnamed;

/** A person in the town: walks tile by tile to its action's target and carries the action out. */
public class Character extends Entity {
    /**
     * Action id, 0 for none; 6 is the sleep action tested by isAsleep, and 76 walks to a target
     * or, without one, to a tile.
     */
    public int currentAction;
    public Entity actionTarget;
    /**
     * Bit mask of pending needs: followNeeds takes the lowest bit each time, 256 makes the
     * character leave, and 0x20 is never consumed there.
     */
    public int needFlags;
    public int watchedCharacter;
    public int spriteBank = -1;
    /**
     * For the player, rewritten on every update from the upper 16 bits of motive 1; a sleeping
     * player wakes once it reaches 95.
     */
    public int energy = 100;

    /**
     * Extra argument of the action, passed on as the item for actions 99, 108 and 109.
     */
    int argA;
    /** 0 idle, 1 walking, 2 carrying out. */
    int phase;
    int timer;
    /**
     * Tile indices (row * columns + column) from search; pathLength entries are valid and
     * pathIndex is the next tile to reach.
     */
    int[] path = new int[0];
    int pathLength;
    int pathIndex;
    /**
     * Movement remainder in thousandths of a world unit, so short frames add up instead of
     * rounding to zero; 10 ms gives 640 (no step), and another 10 ms gives 1280, which is one unit
     * with 280 left over.
     */
    int moveRest;
    /**
     * Re-routes allowed when the route ends more than one tile from a target that moved;
     * startAction resets it to 2.
     */
    int retries;
    boolean busy;
    boolean leaving;
    /**
     * Spot claimed through reserve, kept apart from actionTarget's claim.
     */
    Entity reserved;
    /**
     * Kind of reaction shown by the marker: 1 reacting to someone, 2 watching the player.
     */
    int reaction;
    /**
     * Milliseconds of pause left; while positive, update only counts it down.
     */
    int reactionTimer;
    /**
     * Milliseconds spent walking; every 150 ms the drawn body bobs up or down.
     */
    int walkCell;
    /**
     * Cached head, body and leg colours; null means they are read again on the next draw.
     */
    int[] colours;
    private Animation[] sprites;
    /**
     * Scratch buffers shared by every character and used only inside one drawSprite call.
     */
    private static int[] src = new int[32];
    private static int[] dst = new int[32];

    public void init(int type, int x, int y, int height, int characterId) {
        super.init(type, x, y, height, characterId);
        if (type == 0) {
            TownController.busy = false;
        }
    }

    public int getCharacterId() {
        return characterId;
    }

    public Entity getActionTarget() {
        return actionTarget;
    }

    public boolean isIdle() {
        return currentAction == 0 && !busy;
    }

    public boolean isAsleep() {
        return currentAction == 6 && phase == 2;
    }

    /**
     * Stricter than Entity.isFree: the character must also not be busy and have no pending
     * reaction.
     */
    public boolean isFree() {
        return !busy && occupant == null && reactionTimer <= 0;
    }

    public void addNeeds(int mask) {
        needFlags |= mask;
    }

    public void setBusy(boolean b) {
        busy = b;
        if (this == TownController.activeCharacter) {
            TownController.busy = b;
        }
    }

    public void setAction(int action, Entity target) {
        startAction(action, target, 0, 0);
    }

    /** Starts an action: walks to the target (or to tile argA,argB for a walk without target), then carries it out. */
    public void startAction(int action, Entity target, int a, int b) {
        // Stopping first releases the old target's claim before the new target is claimed.
        stop();
        currentAction = action;
        actionTarget = target;
        argA = a;
        retries = 2;
        if (action == 0) {
            return;
        }
        if (target != null && target != this) {
            // The claim is only taken if the target is unclaimed; the character still walks to a
            // target someone else holds.
            target.occupant = target.occupant == null ? this : target.occupant;
            // Not exact: the walk may end on the target's tile or on a tile next to it.
            route(target.x >> 4, target.y >> 4, false);
        } else if (action == 76 && target == null) {
            route(a, b, true);
        } else {
            // Actions aimed at the character itself, or with no target, take effect at once.
            arrive();
        }
    }

    public void cancelAction() {
        stop();
    }

    private void stop() {
        if (actionTarget != null && actionTarget.occupant == this) {
            actionTarget.occupant = null;
        }
        currentAction = 0;
        actionTarget = null;
        phase = 0;
        pathLength = 0;
        leaving = false;
    }

    private void route(int tx, int ty, boolean exact) {
        MapInfo map = Game.town.getMapInfo();
        if (path.length < map.columns * map.rows) {
            path = new int[map.columns * map.rows];
        }
        // On failure stop drops the whole action, so currentAction reads 0 afterwards.
        if ((pathLength = search(x >> 4, y >> 4, tx, ty, exact, path)) < 0) {
            stop();
            return;
        }
        pathIndex = 0;
        phase = 1;
    }

    /**
     * Returns false when another character holds the spot; passing null just releases the current
     * reservation.
     */
    public boolean reserve(Entity spot) {
        if (spot != null && spot.occupant != null && spot.occupant != this) {
            return false;
        }
        if (reserved != null && reserved.occupant == this) {
            reserved.occupant = null;
        }
        reserved = spot;
        if (spot != null) {
            spot.occupant = this;
        }
        return true;
    }

    /** Puts the character on its rest spot, asleep there until rested. */
    public void sleepAt(Entity spot) {
        stop();
        x = spot.x;
        y = spot.y;
        currentAction = 6;
        actionTarget = spot;
        phase = 2;
        // Sleep lasts 480000 ms unless update ends it early for a rested player.
        timer = 480000;
    }

    /** Leaves through the door (or spawn point) and leaves the scene there. */
    public void goHome() {
        // The type 4 entity is preferred over type 3; with neither present the character is
        // removed at once.
        Entity door = TownController.findEntityByType(4);
        if (door == null) {
            door = TownController.findEntityByType(3);
        }
        if (door == null) {
            TownController.notifyDeleteRoot(this);
            return;
        }
        setAction(76, door);
        leaving = true;
        // A failed route to the door leaves currentAction at 0, so the character is removed rather
        // than left standing.
        if (currentAction == 0) {
            TownController.notifyDeleteRoot(this);
        }
    }

    /** Overview map: the player starts in front of the building of the place just left (else stays where the scene put it). */
    public void placeAtStart() {
        Entity start = TownController.findEntityByType(Game.town.getEntranceType(Game.getHouseId()));
        // The tile one below the building (y + 16) must be walkable, otherwise the position is
        // kept.
        if (start != null && Game.town.isWalkable(start.x, start.y + 16)) {
            stop();
            x = start.x;
            y = start.y + 16;
        }
    }

    public void watch() {
        setReaction(2, TownController.activeCharacter);
    }

    public boolean react(int action, Character actor, Entity target) {
        // Accepted only when idle, or when the 0x20 need holds the character in place; the return
        // value says whether it reacted.
        if (!isIdle() && (needFlags & 0x20) == 0) {
            return false;
        }
        setReaction(1, actor);
        return true;
    }

    public void setReaction(int r, Entity target) {
        reaction = r;
        reactionTimer = 1500;
    }

    /** End of an activity scene: the action is over and the colours are read again. */
    public void refresh(boolean keep) {
        colours = null;
        if (!keep) {
            stop();
        }
    }

    public void update(int ms) {
        if (characterId == 0) {
            energy = Game.data.getMotiveValue(1) >> 16;
        }
        // The elapsed time is spent on the pause, so walking and action timers freeze until it
        // ends.
        if (reactionTimer > 0) {
            reactionTimer -= ms;
            return;
        }
        if (phase == 1) {
            // 64 world units per second, so a 16-unit tile takes 250 ms.
            moveRest += ms * 64;
            int step = moveRest / 1000;
            moveRest %= 1000;
            walkCell += ms;
            while (step > 0 && pathIndex < pathLength) {
                int cols = Game.town.getMapInfo().columns;
                // Waypoints are tile centres, offset 8 from the tile corner.
                int gx = (path[pathIndex] % cols << 4) + 8;
                int gy = (path[pathIndex] / cols << 4) + 8;
                int dx = gx - x;
                int dy = gy - y;
                // Moves along x first, then along y; with step 5, dx 3 and dy -4, x gains 3 and y
                // loses 2, and the step is used up.
                int d = Math.min(step, Math.abs(dx) + Math.abs(dy));
                int mx = Math.min(d, Math.abs(dx));
                x += dx < 0 ? -mx : mx;
                y += dy < 0 ? mx - d : d - mx;
                step -= d;
                // The waypoint counts only when its centre is reached exactly; any step left over
                // carries on toward the next one.
                if (x == gx && y == gy) {
                    pathIndex++;
                }
            }
            if (pathIndex >= pathLength) {
                Entity t = actionTarget;
                // If a target moved more than one tile away, the route is planned again; this
                // happens at most twice per action.
                if (t != null && t != this && retries-- > 0 && Math.abs((t.x >> 4) - (x >> 4)) + Math.abs((t.y >> 4) - (y >> 4)) > 1) {
                    route(t.x >> 4, t.y >> 4, false);
                } else {
                    arrive();
                }
            }
        } else if (phase == 2) {
            // The action ends when the timer runs out, or early when the sleeping player has
            // energy of 95 or more.
            if ((timer -= ms) <= 0 || isAsleep() && characterId == 0 && energy >= 95) {
                finish();
            }
        } else if (currentAction == 0 && !busy && characterId != 0 && needFlags != 0) {
            followNeeds();
        }
    }

    /** An idle non-player character acts on its lowest need: 256 leave, 0x20 stays (watch the player), others use a matching object. */
    private void followNeeds() {
        // Leaving comes before every other need.
        if ((needFlags & 256) != 0) {
            needFlags &= ~256;
            goHome();
            return;
        }
        int need = needFlags & ~0x20;
        if (need == 0) {
            return;
        }
        // need & -need keeps only the lowest set bit, so 0b1010 becomes 0b0010; the bit is cleared
        // even when no usable object is found.
        need &= -need;
        needFlags &= ~need;
        // Need 4 is served by an entity of kind 4 (rest spot); other needs are matched by
        // findInteractable.
        Entity t = need == 4 ? TownController.findEntityByKind(4) : TownController.findInteractable(need);
        // The object must be in the world, unclaimed, and reachable up to an adjacent tile.
        if (t != null && t.isUsable() && t.findPath(x, y, false, null) != -1) {
            setAction(76, t);
        }
    }

    private void arrive() {
        phase = 2;
        // Default duration: 5000 ms for others, 15000 ms for the player.
        timer = characterId != 0 ? 5000 : 15000;
        Entity t = actionTarget;
        int a = currentAction;
        if (leaving) {
            stop();
            TownController.notifyDeleteRoot(this);
            return;
        }
        if (a == 6) {
            timer = 480000;
            if (characterId == 0 && t != null) {
                TownController.openMainMenu();
            }
            return;
        }
        // Flag 0x4000 marks a character target, which is cast to Character and made to react.
        if (t != null && t.hasFlag(0x4000) && t != this) {
            ((Character) t).setReaction(1, this);
        }
        // Non-player characters simply wait out the timer.
        if (characterId != 0) {
            return;
        }
        int type = t == null ? -1 : t.type;
        // Interaction flag mask of the target's type; type -1 is used when there is no target.
        int offers = Game.town.getInteractionFlags(type);
        // Actions 94 and 133 keep the character in place for 2000 ms while the transition runs;
        // 133 also marks it busy.
        if (a == 94 || a == 133) {
            timer = 2000;
            if (a == 133) {
                setBusy(true);
            }
            TownController.beginTransition();
        } else if (a == 108 || a == 109) {
            stop();
            TownController.handleSpecialItem(a, argA);
        } else if (a == 131 || a == 132) {
            stop();
            if (a == 131) {
                TownController.showJobOffer(Game.data.getJobAt(Game.town.getLocationId()), Game.data.getJobLevelOf(0), false);
            } else {
                TownController.openQuitJobDialog();
            }
        } else if (t == null || t == this) {
            if (a == 76) {
                stop();
            }
        } else if (t.hasFlag(0x4000)) {
            if (TownController.isIdentityMode()) {
                stop();
                TownController.interactWith(t);
            } else {
                // Action 99 aimed at a character buys item argA before the action is broadcast.
                if (a == 99) {
                    Game.data.buyItem(argA, -1);
                }
                // the person the player deals with: their name and relationship bars show
                Game.data.setSelectedCharacter(t.getCharacterId());
                TownController.broadcastAction(a, this, t);
            }
        } else if (a == 76) {
            stop();
            // A walk to an object with a destination enters it; a type 4 object without one leaves
            // to place 98.
            if (Game.town.getDestinationFor(type) >= 0) {
                TownController.interactWith(t);
            } else if (type == 4) {
                TownController.leaveTo(98);
            }
        } else if (a == 99) {
            stop();
            Game.data.useItem(argA);
        } else if (type == 8 || type == 9 || type == 11 || type == 12) {
            stop();
            // while the dig event runs (eventStartTime) the performer insists: the strong encounter, mode 4
            GameGraphics.startScene(Game.data.eventStartTime > 0 ? 4 : 3, t);
        } else if (a == 39 && Game.town.getShopItemCount(type) > 0) {
            stop();
            TownController.openShop(t);
        } else if ((offers & 0x70000) != 0) {
            stop();
            GameGraphics.startScene((offers & 0x10000) != 0 ? 0 : (offers & 0x20000) != 0 ? 1 : 2, t);
        } else if ((offers & 16) != 0 && Game.town.getShopFee() > 0) {
            stop();
            setBusy(true);
            TownController.enterState(21);
        }
    }

    /** The action is done (its motive, skill and relationship effects ran per game minute in Game.data); used objects wear, broken or dirty ones are mended. */
    private void finish() {
        // The target is read before stop clears it.
        Entity t = actionTarget;
        stop();
        // Only the player's use of an object (not a character) repairs or wears it.
        if (characterId != 0 || t == null || t.hasFlag(0x4000)) {
            return;
        }
        // Repair is checked before cleaning: a broken, dirty object is only repaired this time,
        // and wear happens only when neither applies (10 in 100 to dirty, else 5 in 100 to break).
        if (t.hasState(256)) {
            t.repair();
        } else if (t.hasState(512)) {
            t.clean();
        } else if (t.hasFlag(0x4000000) && Game.randomPercent() < 10) {
            t.makeDirty();
        } else if (t.hasFlag(0x2000000) && Game.randomPercent() < 5) {
            t.breakDown();
        }
    }

    public Animation getSprite(int layer) {
        // A single lazily made Animation is returned for every layer.
        if (sprites == null) {
            sprites = new Animation[] {new Animation()};
        }
        return sprites[0];
    }

    /** Draws the character as recoloured blocks (head, body, legs) with its feet at (px,py). */
    public void drawSprite(int frame, int cell, int px, int py) {
        if (colours == null) {
            // Slots are filled with 0xFF00FF so entries Town leaves unset can be detected; entries
            // 0, 8 and 12 become head, body and legs.
            for (int i = 0; i < 32; i++) {
                dst[i] = 0xFF00FF;
            }
            Game.town.getCharacterColours(characterId, src, dst);
            colours = new int[] {dst[0], dst[8], dst[12]};
            for (int n = 0; n < 3; n++) {
                if (colours[n] == 0xFF00FF) {
                    // Fallback body colour for others depends on the id: id 1 gives 0x40a040 +
                    // 0x2a1830 = 0x6ab870.
                    colours[n] = n == 0 ? 0xf0c090 : n == 1 ? (characterId == 0 ? 0x3060e0 : 0x40a040 + characterId * 0x2a1830) : 0x303060;
                }
            }
        }
        int bob = Game.showAnimations && phase == 1 && (walkCell / 150 & 1) != 0 ? 1 : 0;
        GameGraphics.setColor(colours[2]);
        // Legs are 5 high above the feet, then the body is 7 and the head 5; only head and body
        // move with the bob.
        GameGraphics.fillRect(px - 3, py - 5, 6, 5);
        GameGraphics.setColor(colours[1]);
        GameGraphics.fillRect(px - 4, py - 12 - bob, 8, 7);
        GameGraphics.setColor(colours[0]);
        GameGraphics.fillRect(px - 3, py - 17 - bob, 6, 5);
        if (characterId == 0) {
            GameGraphics.applyPaletteColor(77);
            GameGraphics.drawRect(px - 5, py - 18 - bob, 9, 18);
        }
        if (reactionTimer > 0 || isAsleep()) {
            // Marker colour: blue while asleep, red for reaction 1, yellow otherwise.
            GameGraphics.setColor(isAsleep() ? 0x8080ff : reaction == 1 ? 0xff4060 : 0xffe040);
            GameGraphics.fillRect(px + 3, py - 23, 4, 4);
        }
    }

    public void draw(int screenX, int screenY) {
        Animation s = getSprite(0);
        drawSprite(s.frameIndex, s.cellIndex, screenX, screenY);
    }
}
