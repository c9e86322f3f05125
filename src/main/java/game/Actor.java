package game;

import unnamed.Attributes;
import unnamed.Graphics;
import unnamed.MathUtil;
import unnamed.Point;
import unnamed.RandomUtil;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.Viewport;
import java.util.Vector;

/**
 * Base class for moving actors: spawn-entry setup, state changes, movement tables,
 * tile collision, damage handling and overlay rendering.
 */
public abstract class Actor extends Entity {

    // Tile column and row of the last tile checked by findBlockingTile
    private int cellX = 0;
    private int cellY = 0;

    /** Set when the spawn entry's range is 0. */
    boolean stopped;

    public boolean dashing;

    public boolean moving;

    public boolean landed = false;

    /** Y position at which {@link #onReachLimit} is called; 0 disables the check. */
    public short fallLimit = 0;

    /** Notified from {@link #notifyListener} while the actor is active. */
    Updatable listener;

    /** Range value from the spawn entry. */
    public int variant;

    public int mode;

    /** When true, collision resolution is skipped. */
    public boolean frozen = false;

    /** Counts up in {@link #tickTimeout}; reset on every state change. */
    public int timer;

    /** Faction: 1 or 0 from the spawn entry's mode, otherwise 2. */
    byte team = 0;

    /** Score awarded in {@link #applyAttack}. */
    short power;

    /** Kind value from the spawn entry. */
    public byte rank;

    /** When true, the actor is not active and its listener is not notified. */
    boolean suspended = false;

    /** Actor linked through {@link #setParent}. */
    private Actor parent;

    boolean locked = false;

    /** Horizontal speed per frame for movement kind 0. */
    private static final byte[] GRAVITY_STEPS = {4, 3, 3, 2, 2, 1, 1, 0, 0, 0, 0};

    /** Horizontal speed per frame for movement kind 2. */
    private static final byte[] WALK_STEPS = {0, 4, 7, 5, 4, 2};

    /** Vertical speed per frame for movement kind 2. */
    private static final byte[] WALK_OFFSETS = {0, -14, -6, 2, 7, 11};

    /** Horizontal speed per frame for movement kind 1. */
    private static final byte[] SWING_STEPS = {0, 8, 10, 11, 10, 8, 10, 11, 10, 8};

    /** Vertical speed per frame for movement kind 1. */
    private static final byte[] SWING_OFFSETS = {0, -30, -10, -6, -2, -1, 1, 2, 6, 10, 20};

    /** Cleared on every state change. */
    private boolean needsRefresh;

    /** Set once {@link #release} has run. */
    private boolean finished;

    /** Set when an open tile is found beside a landing spot; cleared each physics update. */
    public boolean blocked = false;

    /** Target coordinates used by {@link #snapToTarget} to stop exactly at a position. */
    public int[] targetPos = new int[2];

    /** False while paused — onAiTick then does nothing. */
    boolean running = true;

    /** Code of the effect spawned when hurt, split as {@code code % 100} and {@code code / 100}. */
    private int spawnCode;

    /** Overlay sprite drawn above the actor while {@link #canFire} holds. */
    Sprite overlay;

    /** Frame counter driving the overlay animation. */
    private short cooldown = 0;

    public boolean isSelectable() {
        return false;
    }

    // ===== POSITION =====

    /**
     * Moves the actor horizontally and vertically by the given delta, then refreshes the
     * state boxes and calls {@link #onStep}.
     */
    public void translate(int dx, int dy) {
        prevX = posX;
        prevY = posY;
        posX += dx;
        posY += dy;
        onStateEnter();
        onStep();
    }

    /** Hook called after translate — overridden by subclasses. */
    public void onStep() {
    }

    /**
     * Kills the actor when it is more than 100 pixels below the tile map's limit,
     * otherwise defers to the base handling.
     */
    public final void applyFallDamage() {
        byte bossState;
        if (health <= 0 || (bossState = getState()) == 18) {
            return;
        }
        // The bossState check repeats the early return above and always holds here.
        if (bossState != 18 && posY > StageManager.tileMap.getHeight() + 100) {
            receiveHit(health);
        } else {
            super.applyFallDamage();
        }
    }

    /**
     * Returns 8 when all actors in the group are at or left of the reference entity,
     * 2 when all are right of it, and 0 when they are mixed or fewer than two.
     */
    public static byte commonSide(Vector group, Entity refEntity) {
        if (GameUtils.isNotEmpty(group)) {
            int count = group.size();
            if (count > 1) {
                Actor first = (Actor) group.elementAt(0);
                boolean refIsLeft = first.posX <= refEntity.posX;
                for (int j = 1; j < count; j++) {
                    // Each member's side is compared with the first member's. Any single mismatch
                    // returns 0.
                    if (!refIsLeft != !(((Actor) group.elementAt(j)).posX <= refEntity.posX)) {
                        return 0;
                    }
                }
                return refIsLeft ? (byte) 8 : (byte) 2;
            }
        }
        return 0;
    }

    /** When false, a blocked actor is pushed back during movement kind 0 and landing checks run. */
    public boolean canClimb() {
        return false;
    }

    // ===== STATE QUERIES =====

    /**
     * Returns true when the actor is not suspended and not in state 0, 2, 3 or 4.
     */
    public boolean isActive() {
        return (suspended || super.state == 2
                       || super.state == 3 || super.state == 0
                       || super.state == 4) ? false : true;
    }

    public final void setArena(Player stage) {
        this.target = stage;
    }

    /** True when the actor is in state 3. */
    public final boolean isDead() {
        return super.state == 3;
    }

    /**
     * Returns true when this actor's vertical hitbox span overlaps the target's.
     */
    public boolean overlaps() {
        return GameUtils.rectsOverlap(240, posY + hitbox[1], 240, hitbox[3], 240, target.posY + target.hitbox[1], 240, target.hitbox[3]);
    }

    /**
     * Changes the state, resetting the state timer and the pending value, and remembering
     * the previous state when it differs.
     */
    public void setState2(byte newState) {
        timer = 0;
        pendingAttack = 0;
        // Repeating the same state keeps prevState unchanged but still resets timer and
        // pendingAttack.
        if (super.state != newState) {
            prevState = super.state;
        }
        super.state = newState;
        onStateEnter();
        // onStateEnter runs after the state is assigned, so the boxes come from the new state's
        // frame.
        needsRefresh = false;
    }

    // ===== CONSTRUCTORS =====

    public Actor() {
    }

    public Actor(int x, int y, byte direction) {
        super(x, y);
        this.direction = direction;
    }

    /**
     * Creates an actor from a stage spawn entry.
     */
    public Actor(Player lev, Attributes attr) {
        super(attr.offsetX, attr.offsetY);
        target = lev;
        phase = attr.angle;
        direction = (attr.flags == 0) ? (byte) 8 : (byte) 2;
        super.setMaxHealth(attr.width);
        team = 2;
        // Mode 0 maps to team 1 and mode 1 to team 0. Every other mode keeps team 2.
        if (attr.mode == 0) {
            team = 1;
        } else if (attr.mode == 1) {
            team = 0;
        }
        spriteLayer = attr.radius;
        variant = attr.range;
        power = attr.height;
        if (variant == 0) {
            stopped = true;
        }
        // Starts peakY at the spawn Y.
        super.peakY = posY;
        rank = attr.kind;
    }

    public final void setListener(Updatable updatable) {
        listener = updatable;
    }

    /** Notifies the registered listener while the actor is active and not suspended. */
    public void notifyListener() {
        if (!suspended && listener != null && isActive()) {
            listener.update();
        }
    }

    public final void setSuspended(boolean freeze) {
        suspended = freeze;
    }

    public final void setParent(Actor p) {
        // Clearing parent first has no effect because it is assigned right after.
        parent = null;
        parent = p;
    }

    /** Returns the linked parent actor, or null. */
    public final Actor getParent() {
        return parent;
    }

    public final void setLocked(boolean lockAttack) {
        locked = lockAttack;
    }

    public boolean seesTarget() {
        return false;
    }

    public boolean isTargetInReach() {
        return false;
    }

    public boolean tryPause() {
        return false;
    }

    // ===== PHYSICS HELPERS =====

    /** Stops horizontal movement, sets a vertical speed of 5 and returns to idle once the animation is done. */
    public final void startJump() {
        velocityX = 0;
        velocityY = 5;
        if (isAnimationDone()) {
            returnToIdle();
        }
    }

    /**
     * Increments the state timer and returns to idle after 16 ticks.
     */
    public final void tickTimeout() {
        timer++;
        if (timer >= 16) {
            returnToIdle();
        }
    }

    /**
     * Advances the movement step and sets the velocity from the table of the current
     * movement kind (0, 1 or 2). Kinds 1 and 2 end on their own conditions; the others
     * return to idle once the animation is done.
     */
    public void updateMovement() {
        height++;
        int effectPosY = 0;
        int effectPosX = 0;
        if (dirX == 0) {
            // Holds the index at the last table entry, which is 0, so kind-0 movement ends with no
            // horizontal speed instead of overrunning the table.
            if (height >= GRAVITY_STEPS.length) {
                height = GRAVITY_STEPS.length - 1;
            }
            // Direction 8 moves right (+1) and any other value moves left.
            velocityX = GRAVITY_STEPS[height] * (direction == 8 ? 1 : -1);
            if (!canClimb() && blocked) {
                // Undoes the previous step's move using the entry before height. Setting height to
                // the table length is clamped back to the last index on the next tick.
                posX -= GRAVITY_STEPS[height - 1] * (direction == 8 ? 1 : -1);
                velocityX = 0;
                height = GRAVITY_STEPS.length;
            }
        } else {
            if (dirX == 2) {
                int idx = height >= WALK_STEPS.length ? WALK_STEPS.length - 1 : height;
                // Kinds 1 and 2 push away from the facing direction: isFacingLeft gives +1.
                velocityX = WALK_STEPS[idx] * (isFacingLeft() ? 1 : -1);
                idx = height >= WALK_OFFSETS.length ? WALK_OFFSETS.length - 1 : height;
                velocityY = WALK_OFFSETS[idx];
                // Any collision side recorded in statusFlags after the first step ends the
                // movement.
                if (height > 1 && statusFlags != 0) {
                    velocityY = 0;
                    velocityX = 0;
                    invulnerable = false;
                    height = 0;
                    returnToIdle();
                }
                return;
            }
            if (dirX == 1) {
                int idx = height >= SWING_STEPS.length ? SWING_STEPS.length - 1 : height;
                velocityX = SWING_STEPS[idx] * (isFacingLeft() ? 1 : -1);
                idx = height >= SWING_OFFSETS.length ? SWING_OFFSETS.length - 1 : height;
                velocityY = SWING_OFFSETS[idx];
                // Landing after the first step ends the swing, going to state 3 when health is
                // gone and to state 9 otherwise.
                if (height > 1 && isOnGround()) {
                    invulnerable = false;
                    height = 0;
                    velocityY = 0;
                    velocityX = 0;
                    if (health <= 0) {
                        setState2((byte) 3);
                        return;
                    }
                    setState2((byte) 9);
                }
                return;
            }
        }
        if (isAnimationDone()) {
            invulnerable = false;
            height = 0;
            returnToIdle();
        }
    }

    /** Per-tick hook called before the physics update — overridden by subclasses. */
    public void onTick() {
    }

    /**
     * Switches to state 1, flipping the direction first when blocked.
     */
    public void returnToIdle() {
        if (blocked) {
            flipDirection();
        }
        setState2((byte) 1);
    }

    /**
     * Remembers the previous position and adds {@code velocityX} and {@code velocityY}.
     */
    protected final void applyVelocity() {
        prevX = posX;
        prevY = posY;
        posX += velocityX;
        posY += velocityY;
    }

    /**
     * Returns true if the visible flag is set, or the actor is in state 3 with its animation done.
     */
    @Override
    public boolean isVisible() {
        // True when visible is set, or when the state is 3 and its animation is done.
        return !visible && (super.state != 3 || !isAnimationDone()) ? false : true;
    }

    /** Returns true once the actor has been released. */
    public final boolean isFinished() {
        return finished;
    }

    // ===== COLLISION RESOLUTION =====

    /**
     * Resolves collisions with the tile map for the four directions enabled in
     * {@code moveFlags} (8, 2, 1, 4), records the hit sides in {@code statusFlags},
     * then keeps the actor in bounds.
     */
    public void resolveCollisions() {
        if (frozen) {
            return;
        }
        int wrapFlag = 0;
        statusFlags = 0;
        cellY = 0;
        cellX = 0;
        statusFlags &= ~8;
        if ((moveFlags & 8) != 0) {
            int topX = MathUtil.min((posX + hitbox[0]), (prevX + hitbox[0]));
            int topY = MathUtil.min((posY + hitbox[1]), (prevY + hitbox[1]));
            int rightX = MathUtil.max((posX + hitbox[0]), (prevX + hitbox[0]));
            // Both arguments use prevY, so the vertical scan span comes from the previous position
            // only, ending two pixels above the previous bottom edge.
            int rightY = MathUtil.max((prevY + hitbox[1] + hitbox[3]) - 1, (prevY + hitbox[1] + hitbox[3]) - 1) - 1;
            int step = Screen.tileWidth;
            int step2 = Screen.tileHeight;
            int found = -1;
            int scanX = rightX;
            outer:
            while (scanX > topX - step) {
                int fixedX = MathUtil.max(scanX, topX);
                // When moving up or standing still, rows are scanned bottom to top, otherwise top
                // to bottom. The first blocking tile found therefore depends on the vertical
                // direction.
                if (prevY >= posY) {
                    for (int scanY = rightY; scanY > topY - step2; scanY -= step2) {
                        int fixedY = MathUtil.max(scanY, topY);
                        if ((found = findBlockingTile(fixedX, fixedY, (byte) 1)) != -1) {
                            break outer;
                        }
                    }
                } else {
                    for (int scanY = topY; scanY < step2 + rightY; scanY += step2) {
                        int fixedY = MathUtil.min(scanY, rightY);
                        // The scan breaks at the first blocking tile, so found holds that tile's
                        // id.
                        if ((found = findBlockingTile(fixedX, fixedY, (byte) 1)) != -1) {
                            break outer;
                        }
                    }
                }
                scanX -= step;
            }
            if (found != -1) {
                // Places the hitbox's left edge one pixel right of the blocking tile's right edge.
                // This relies on cellX having been set by the findBlockingTile call that returned
                // the hit.
                posX = ((cellX + 1) * Screen.tileWidth) - hitbox[0] + 1;
                statusFlags |= 8;
            }
        }
        statusFlags &= ~2;
        if ((moveFlags & 2) != 0) {
            int topX = MathUtil.min(((posX + hitbox[0]) + hitbox[2]) - 1, ((prevX + hitbox[0]) + hitbox[2]) - 1);
            int topY = MathUtil.min((prevY + hitbox[1]), (prevY + hitbox[1]));
            int rightX = MathUtil.max(((posX + hitbox[0]) + hitbox[2]) - 1, ((prevX + hitbox[0]) + hitbox[2]) - 1);
            int rightY = MathUtil.max((prevY + hitbox[1] + hitbox[3]) - 1, (prevY + hitbox[1] + hitbox[3]) - 1) - 1;
            int step = Screen.tileWidth;
            int step2 = Screen.tileHeight;
            int found = -1;
            int scanX = topX;
            olt:
            while (scanX < rightX + step) {
                int fixedX = MathUtil.min(scanX, rightX);
                if (prevY >= posY) {
                    for (int scanY = rightY; scanY > topY - step2; scanY -= step2) {
                        int fixedY = MathUtil.max(scanY, topY);
                        if ((found = findBlockingTile(fixedX, fixedY, (byte) 2)) != -1) {
                            break olt;
                        }
                    }
                } else {
                    for (int scanY = topY; scanY < step2 + rightY; scanY += step2) {
                        int fixedY = MathUtil.min(scanY, rightY);
                        if ((found = findBlockingTile(fixedX, fixedY, (byte) 2)) != -1) {
                            break olt;
                        }
                    }
                }
                scanX += step;
            }
            if (found != -1) {
                // Places the hitbox's right edge one pixel left of the blocking tile's left edge.
                // For example, with tileWidth 16, cellX 5, hitbox[0] 2 and hitbox[2] 10, posX
                // becomes 80-2-10-1 = 67.
                posX = (cellX * Screen.tileWidth) - hitbox[0] - hitbox[2] - 1;
                statusFlags |= 2;
            }
        }
        statusFlags &= ~1;
        if ((moveFlags & 1) != 0) {
            int topX = MathUtil.min((posX + hitbox[0]), (prevX + hitbox[0]));
            int topY = MathUtil.min((posY + hitbox[1]), (prevY + hitbox[1]));
            int rightX = MathUtil.max(((posX + hitbox[0]) + hitbox[2]) - 1, ((prevX + hitbox[0]) + hitbox[2]) - 1);
            int rightY = MathUtil.max((posY + hitbox[1]), (prevY + hitbox[1]));
            int step = Screen.tileWidth;
            int step2 = Screen.tileHeight;
            int found = -1;
            int scanY = rightY;
            llt:
            while (scanY > topY - step2) {
                int fixedY = MathUtil.max(scanY, topY);
                if (prevX > posX) {
                    for (int scanX = rightX; scanX > topX - step; scanX -= step) {
                        int fixedX = MathUtil.max(scanX, topX);
                        if ((found = findBlockingTile(fixedX, fixedY, (byte) 4)) != -1) {
                            break llt;
                        }
                    }
                } else {
                    for (int scanX = topX; scanX < rightX + step; scanX += step) {
                        int fixedX = MathUtil.min(scanX, rightX);
                        if ((found = findBlockingTile(fixedX, fixedY, (byte) 4)) != -1) {
                            break llt;
                        }
                    }
                }
                scanY -= step2;
            }
            if (found != -1) {
                // Puts the hitbox top flush with the bottom of the ceiling tile and stops vertical
                // motion.
                posY = ((cellY + 1) * Screen.tileHeight) - hitbox[1];
                velocityY = 0;
                statusFlags |= 1;
            }
        }
        statusFlags &= ~4;
        if ((moveFlags & 4) != 0) {
            int topX = MathUtil.min((posX + hitbox[0]), (prevX + hitbox[0]));
            int topY = MathUtil.min(((posY + hitbox[1]) + hitbox[3]) - 1, ((prevY + hitbox[1]) + hitbox[3]) - 1);
            int rightX = MathUtil.max(((posX + hitbox[0]) + hitbox[2]) - 1, ((prevX + hitbox[0]) + hitbox[2]) - 1);
            int rightY = MathUtil.max((posY + hitbox[1]) + hitbox[3], (prevY + hitbox[1]) + hitbox[3]);
            int step = Screen.tileWidth;
            int step2 = Screen.tileHeight;
            int found = -1;
            int scanY = topY;
            lt:
            while (scanY < rightY + step2) {
                int fixedY = MathUtil.min(scanY, rightY);
                if (prevX > posX) {
                    for (int scanX = rightX; scanX > topX - step; scanX -= step) {
                        int fixedX = MathUtil.max(scanX, topX);
                        if ((found = findBlockingTile(fixedX, fixedY, (byte) 8)) != -1) {
                            break lt;
                        }
                    }
                } else {
                    for (int scanX = topX; scanX < rightX + step; scanX += step) {
                        int fixedX = MathUtil.min(scanX, rightX);
                        if ((found = findBlockingTile(fixedX, fixedY, (byte) 8)) != -1) {
                            break lt;
                        }
                    }
                }
                scanY += step2;
            }
            if (found != -1) {
                // Puts the hitbox bottom one pixel inside the floor tile's top row. For example,
                // with tileHeight 16, cellY 10, hitbox[1] -20 and hitbox[3] 20, posY becomes
                // 160+20-20+1 = 161.
                posY = (cellY * Screen.tileHeight) - hitbox[1] - hitbox[3] + 1;
                velocityY = 0;
                // Rescales the horizontal move by prevY/posY after the vertical snap. This divides
                // by posY, so a posY of 0 here throws ArithmeticException.
                posX = (((posX - prevX) * prevY) / posY) + prevX;
                if (!canClimb()) {
                    int cellX2 = posX / Screen.tileWidth;
                    int wallY = posY / Screen.tileHeight;
                    // Only runs when the tile under the new foot position is empty, which means
                    // the actor is standing on an edge.
                    if (StageManager.getTile(cellX2, wallY) == 0) {
                        boolean hasLeftWall = false;
                        boolean hasRightWall = false;
                        int leftX = (posX + hitbox[0]) - 2;
                        int leftCellX = leftX / Screen.tileWidth;
                        // Tests two pixels beyond the hitbox edge on the facing side. An empty
                        // tile there sets blocked, and returnToIdle later reacts to it by flipping
                        // the direction.
                        hasLeftWall = isFacingLeft() && StageManager.getTile(leftCellX, wallY) == 0;
                        int rightX2 = (posX + hitbox[0]) + hitbox[2] + 2;
                        int rightCellX = rightX2 / Screen.tileWidth;
                        hasRightWall = !isFacingLeft() && StageManager.getTile(rightCellX, wallY) == 0;
                        if (hasLeftWall || hasRightWall) {
                            blocked = true;
                        }
                    }
                }
                statusFlags |= 4;
            }
        }
        // Runs even when no side collided, so the bounds limit is applied every physics update
        // unless frozen.
        keepInBounds();
    }

    /** Per-frame physics update: limit check, velocity clamp, movement and collision resolution. */
    public void updatePhysics() {
        blocked = false;
        if (super.state == 3) {
            return;
        }
        // A fallLimit of 0 disables the check. Reaching the limit kills the actor by default
        // before its movement is applied this frame.
        if (fallLimit != 0 && posY >= fallLimit) {
            onReachLimit();
        }
        clampVelocity();
        updateMoveFlags();
        advancePosition();
        resolveCollisions();
    }

    /**
     * Clamps horizontal velocity to 24 (immune) or 16, and vertical velocity to 50.
     */
    protected void clampVelocity() {
        int limit = isImmune() ? 24 : 16;
        if (velocityX > limit) {
            velocityX = limit;
        } else if (velocityX < -limit) {
            // The cast only matters for the negative limit, which fits in a byte either way.
            velocityX = (byte) (-limit);
        }
        if (velocityY > 50) {
            velocityY = 50;
        } else if (velocityY < -50) {
            velocityY = -50;
        }
    }

    /** Stops horizontal movement and switches to state 4. */
    public void halt() {
        velocityX = 0;
        setState2((byte) 4);
    }

    /** Releases the actor — marks it finished and frees its overlay sprite. */
    public void release() {
        finished = true;
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
        super.release();
    }

    /** Called when the actor reaches its fall limit — kills it by default. */
    public void onReachLimit() {
        receiveHit(health);
    }

    /**
     * Spawns {@code count} actors at (x, y), each offset by a random amount within its
     * share of a 48-pixel-wide range centred on x.
     */
    public final void spawnSouls(int count, int x, int y, boolean extended) {
        Soul particle;
        for (int i = 0; i < count; i++) {
            // Splits -24..24 into count equal slices, one per spawned actor. For example, count 2
            // gives ranges -24..0 and 0..24. count must be positive for the division.
            int offsetX = RandomUtil.nextBetween(-24 + i * 48 / count, -24 + (i + 1) * 48 / count);
            StageManager.addParticle(particle = new Soul(x + offsetX, y, target, team, extended));
        }
    }

    /**
     * Awards the kill score and the collected item, adds the bonus for the target's faction,
     * and may spawn extra actors on stages with a positive type.
     */
    public void applyAttack() {
        StageManager.addKillScore(power);
        StageManager.addCollectedItem(phase);
        if (target != null && dirY == 2 && team == target.getWeaponType()) {
            StageManager.addItemScore(2 * power);
        }
        int index;
        // index is 0 to 3, plus 3 when saveData[0] is nonzero. A value of 0 spawns nothing.
        if (StageManager.getStageType() > 0 && dirY == 2 && target != null && target.getWeaponType() == team && team >= 0
                && (index = (RandomUtil.nextBelow(123456) % 4) + (GameMain.saveData[0] == 0 ? 0 : 3)) > 0
                && getHitbox() != null) {
            spawnSouls(index, posX, posY, false);
        }
    }

    public void onTargetSighted() {
    }

    public void onPlayerContact() {
    }

    public void onTargetLost() {
    }

    /** Reloads the hitbox and the collision and attack boxes from the sprite's current frame. */
    @Override
    public void onStateEnter() {
        if (sprite == null) {
            return;
        }
        hitbox = null;
        int dirKey = 0;
        if (direction == 2) {
            dirKey = 2;
        }
        hitbox = sprite.getData().getBox(1, animId, 0, 0, 0, 0, dirKey, 0, 0);
        super.collisionBoxes = null;
        // Collision boxes need one box layer and attack boxes two. Otherwise they
        // stay null.
        if (sprite.getBoxLayerCount() >= 1) {
            super.collisionBoxes = (short[][]) sprite.getBoxes(0, posX, posY);
        }
        attackBoxes = null;
        if (sprite.getBoxLayerCount() >= 2) {
            attackBoxes = (short[][]) sprite.getBoxes(1, posX, posY);
        }
    }

    /** Pauses or resumes the actor and its sprite. */
    public final void setRunning(boolean paused) {
        // The parameter is true to pause. sprite must be non-null here.
        if (paused) {
            running = false;
            sprite.setPaused(true);
        } else {
            running = true;
            sprite.setPaused(false);
        }
    }

    /**
     * Returns {@code true} when the actor is paused.
     */
    public final boolean isPaused() {
        return !running;
    }

    /**
     * Full update cycle: refresh boxes, default vertical speed when nothing is pending,
     * tick hook, physics, listener notification, post-update hook and fall check.
     */
    public void onAiTick() {
        if (!running) {
            return;
        }
        onStateEnter();
        // Any nonzero pendingAttack keeps the current vertical speed. Otherwise it is reset to 12
        // each tick before physics runs.
        if (pendingAttack == 0) {
            velocityY = 12;
        }
        onTick();
        updatePhysics();
        notifyListener();
        onAfterUpdate();
        // Runs after physics so the fall check sees this frame's final position.
        applyFallDamage();
    }

    /** Post-update hook called after physics and listeners — overridden by subclasses. */
    public void onAfterUpdate() {
    }

    /**
     * Clamps horizontal position once it has reached or passed the target X coordinate,
     * snapping exactly to the target and cancelling forward velocity.
     */
    public boolean snapToTarget() {
        int dist = targetPos[0] - posX;
        // Triggers only when the actor is moving toward the target and has reached or passed it.
        // Zero velocity never snaps.
        if (velocityX < 0 && dist >= 0) {
            velocityX = 0;
            posX = targetPos[0];
            return true;
        }
        if (velocityX > 0 && dist <= 0) {
            velocityX = 0;
            posX = targetPos[0];
            return true;
        }
        return false;
    }

    public void onPostMove() {
    }

    /** Plays the defeat sound: 9 when width is 7, otherwise -1. */
    public void playEffect() {
        int soundId = -1;
        if (super.width == 7) {
            soundId = 9;
        }
        GameUtils.playSfx(soundId);
    }

    public final void setSpawnCode(int p) {
        spawnCode = p;
    }

    /**
     * Switches to state 3 and plays the defeat sound.
     */
    public void onDefeat() {
        setState2((byte) 3);
        playEffect();
    }

    /**
     * Applies damage; in state 13 only sets invulnerability. Dies when health runs out,
     * otherwise switches to state 2 and may spawn the effect given by the spawn code.
     */
    public void receiveHit(int damage) {
        // In state 13 damage is ignored and the actor is made invulnerable.
        if (super.state == 13) {
            invulnerable = true;
            return;
        }
        super.takeDamage(damage);
        if (health <= 0) {
            onDefeat();
        } else {
            setState2((byte) 2);
            // The effect code is split into code % 100 and code / 100, and spawnCode is then
            // cleared so the effect spawns once. For example, 1203 gives 3 and 12.
            if ((team >= 0 || team == -2) && spawnCode >= 0) {
                Effect projExploder;
                StageManager.addEffect(projExploder = new Effect(this, direction, spawnCode % 100, spawnCode / 100));
                spawnCode = -1;
            }
            invulnerable = true;
            dirY = 0;
        }
        // Runs for every path except state 13, including defeat.
        velocityX = 0;
    }

    /** Sets the target coordinates used by {@link #snapToTarget}. */
    public final void setTarget(int x, int y) {
        targetPos[0] = x;
        targetPos[1] = y;
    }

    /**
     * Creates the overlay sprite for this team and randomises the initial cooldown.
     */
    public final void initCooldown() {
        overlay = new Sprite(StageManager.getMonsterData(5));
        overlay.setAnimation(team);
        // Starts the cooldown between 16 and 27 so overlays of different actors fall out of step.
        cooldown = (short) (32 - RandomUtil.nextBetween(5, 16));
    }

    /** Renders with the base implementation only. */
    public final void renderWith(Graphics g) {
        super.render(g);
    }

    /**
     * Renders the actor's sprite and, every 32 frames while {@link #canFire} holds, the overlay.
     */
    public void render(Graphics g) {
        if (sprite == null) {
            return;
        }
        sprite.setTransform(0);
        // Bit 2 of direction mirrors the sprite (transform 2).
        if ((direction & 2) != 0) {
            sprite.setTransform(2);
        }
        Point cam = Viewport.getScroll();
        super.render(g);
        boolean showOverlay = false;
        if (hitbox != null && team >= 0) {
            if (overlay != null) {
                cooldown++;
                if (canFire()) {
                    // The overlay plays only after 32 frames and keeps playing until its animation
                    // ends. The counter and frame then restart.
                    if (cooldown >= 32) {
                        if (!overlay.isFinished()) {
                            showOverlay = true;
                        } else {
                            cooldown = 0;
                            overlay.setFrame(0);
                        }
                    }
                } else {
                    // While canFire is false the overlay is rewound, but cooldown keeps counting.
                    overlay.setFrame(0);
                }
            }
            if (showOverlay) {
                overlay.draw(g, posX - cam.x, (posY - cam.y + hitbox[1]) - 5);
                overlay.update();
            }
        }
    }

    /**
     * On time over, marks the sprite dirty and pauses the overlay.
     */
    @Override
    public final void onTimeOver() {
        super.onTimeOver();
        if (overlay != null) {
            overlay.setPaused(true);
        }
    }

    /** Returns true when the overlay should be shown — override in subclasses. */
    public boolean canFire() {
        return false;
    }

    // Returns the tile id that blocks the hitbox placed at (x, y) for the given side, or -1,
    // and records the checked tile's column and row.
    private int findBlockingTile(int x, int y, byte tileKind) {
        // In boss or fly mode the column is not bounds-checked against the map, and tiles are read
        // through StageManager.getTile rather than the tiles array.
        if (StageManager.bossMode || StageManager.flyMode) {
            short collided = -1;
            int cellX1 = x / Screen.tileWidth;
            int cellY1 = y / Screen.tileHeight;
            if (cellX1 < 0) {
                cellX1 = 0;
            }
            if (cellY1 < 0) {
                cellY1 = 0;
            }
            if (cellY1 >= StageManager.tileMap.rows) {
                return -1;
            }
            // Records the cell before the overlap test, so cellX and cellY reflect the last cell
            // checked even when -1 is returned. The snap code reads them only after a hit.
            cellX = cellX1;
            cellY = cellY1;
            short tileId2 = StageManager.getTile(cellX1, cellY1);
            int[] cell = {cellX1 * Screen.tileWidth, cellY1 * Screen.tileHeight, Screen.tileWidth, Screen.tileHeight};
            int[] box = {x + hitbox[0], y + hitbox[1], hitbox[2], hitbox[3]};
            if (!GameUtils.rectsOverlap(box, cell)) {
                return -1;
            }
            if (tileId2 != 0) {
                if (tileId2 == 4096) {
                    // Tile 4096 sets state 3 through setState here, while the normal-mode branch
                    // uses setState2.
                    setState((byte) 3);
                    collided = tileId2;
                } else if (tileId2 == 16 && 8 == tileKind) {
                    collided = tileId2;
                } else if (tileId2 != 16 || 8 == tileKind) {
                    collided = tileId2;
                }
            } else {
                collided = -1;
            }
            return collided;
        }
        short collided = -1;
        int cellX13 = x / Screen.tileWidth;
        int cellY13 = y / Screen.tileHeight;
        if (cellX13 < 0) {
            cellX13 = 0;
        }
        if (cellY13 < 0) {
            cellY13 = 0;
        }
        // Returns -1 past the right or bottom of the map before indexing tiles, which avoids an
        // out-of-range index. Negative cells were clamped to 0 above.
        if (cellX13 >= StageManager.tileMap.columns || cellY13 >= StageManager.tileMap.rows) {
            return -1;
        }
        cellX = cellX13;
        cellY = cellY13;
        short tileId = StageManager.tileMap.tiles[cellX13][cellY13];
        int[] cell2 = {cellX13 * Screen.tileWidth, cellY13 * Screen.tileHeight, Screen.tileWidth, Screen.tileHeight};
        int[] box2 = {x + hitbox[0], y + hitbox[1], hitbox[2], hitbox[3]};
        if (!GameUtils.rectsOverlap(box2, cell2)) {
            collided = -1;
        } else if (tileId != 256) {
            if (tileId != 0) {
                if (tileId == 4096) {
                    setState2((byte) 3);
                    collided = tileId;
                } else if (tileId == 16 && 8 == tileKind) {
                    collided = tileId;
                } else if (tileId != 16 || 8 == tileKind) {
                    // For the floor check, tiles whose low nibble is set but that are not 255 in
                    // the low byte do not block. Tiles 8192 and 16384 never block.
                    if ((tileId & 255) != 255 && (tileId & 15) != 0 && tileKind == 8) {
                        collided = -1;
                    } else if (tileId == 8192 || tileId == 16384) {
                        collided = -1;
                    } else {
                        collided = tileId;
                    }
                }
            } else {
                collided = -1;
            }
        }
        return collided;
    }
}
