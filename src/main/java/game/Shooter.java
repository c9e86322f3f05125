/*
 * A boss-style enemy that moves between walking, melee lunges, aimed projectile volleys, jumps,
 * falls, vanish-and-reappear moves and a low-health dash burst. Each onAiTick runs physics, then
 * onTick for the current state, then notifyListener for a new choice, then checkFalling. The
 * height field serves as a per-state tick counter, because setState2 resets it on every state
 * change. Some states store their successor in animFrame. The static enraged flag and
 * Viewport.bounded are shared with code outside this instance, and release resets enraged.
 */
package game;

import unnamed.Graphics;
import unnamed.MathUtil;
import unnamed.Point;
import unnamed.RandomUtil;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.Viewport;

/**
 * Enemy driven by a byte state machine: setState2 picks the animation and flags for a state,
 * onTick advances the current state each tick, and notifyListener picks a new attack only
 * while walking (state 12).
 */
final class Shooter extends Actor {
    /**
     * Static, so it is shared by every Shooter. When set, a volley has one shot, cooldowns use
     * fastDelay, and the low-health burst in onTick case 2 is skipped.
     */
    public static boolean enraged = false;
    /**
     * Set by BattleStage: 2 for the first twin, which never shoots; 1 for its partner, which never
     * strikes up close.
     */
    public byte role;
    /**
     * Second sprite built from the same data as the main one. It draws the dash trail; states 24,
     * 27 and 46 set its animation.
     */
    private Sprite effects;
    /**
     * Number of ticks state 18 waits before walking again; it is compared against the height tick
     * counter.
     */
    private int attackFrames;
    /**
     * Counts finished dash passes in state 46; the third one ends the burst.
     */
    private byte burstStreak;
    private byte shotCount;
    private byte maxShots;
    private int projSpeed;
    private int aimOffset;
    /**
     * Raised on entering state 23 for roles other than 1, and cleared by states 2, 20 and 21.
     * While it is set, notifyListener starts no new volley.
     */
    private boolean waitingToFire;
    /**
     * Number of trail copies render draws, kept between 0 and trailOffsets.length by adjustCharge.
     */
    private byte chargeLevel;
    private static short[] trailOffsets = new short[]{32, 24, 16, 8};
    /**
     * Integer arithmetic gives twice frameDelay; for example, a frameDelay of 5 gives 10 ticks.
     */
    private static int slowDelay = 4 * GameMain.frameDelay / 2;
    private static int fastDelay;
    private static short[] ranges;
    private static short[] arcVelocities;
    private static short[] fallVelocities;
    private static short[] decelerations;
    private static short[] chargeSpeeds;
    /**
     * Consecutive hits counted through dirY 1. Two of them send a non-role-1 actor from hit
     * recovery into state 33.
     */
    private byte blockCount;
    private byte stompCount;

    /**
     * Succeeds roughly 8 times in 10, and only when not locked and the target's pendingAttack is
     * 1. It then enters jump state 36, which becomes plunge state 22 after 8 ticks, and the caller
     * skips its own melee choice.
     */
    private boolean tryAmbush() {
        boolean should = RandomUtil.nextBetween(0, 12222) % 10 < 8;
        if (!this.locked && should && this.target.pendingAttack == 1) {
            this.setState2((byte)36);
            return true;
        }
        return false;
    }
    private static short[] screenBands;
    /**
     * State 49 yields 0 and the trailing dash state 46 yields the largest value, 90.
     */
    @Override
    public final int getSpriteLayer() {
        if (this.getState() == 49) return 0;
        if (this.getState() == 20) return 60;
        if (this.getState() == 21) return 40;
        if (this.getState() == 22) return 50;
        if (this.getState() == 46) return 90;
        return 30;
    }

    private int flinchCount;
    /**
     * Only the walking state counts as active, so notifyListener makes choices only from state 12.
     */
    public final boolean isActive() {
        return this.getState() == 12;
    }

    public final boolean isSelectable() {
        // These are the two states around the reposition done in onTick case 33.
        return this.getState() == 33 || this.getState() == 43;
    }

    /**
     * Overrides the superclass and reports false whatever the state.
     */
    public final boolean isVisible() {
        return false;
    }

    public final void notifyListener() {
        if (!this.isActive()) return;
        // Direction 2 while standing right of the target, or direction 8 while left of it.
        boolean blockedRight = this.posX > this.target.posX && this.direction == 2;
        boolean blockedLeft = this.posX < this.target.posX && this.direction == 8;
        // facing away from the target: turn around and wait briefly
        if (this.role != 1 && (blockedLeft || blockedRight)) {
            this.setState2((byte)18);
            this.flipDirection();
            // A 3-tick pause in state 18 before walking resumes.
            this.attackFrames = 3;
            return;
        }
        // Checks run in order: turn around, close lunge within 64 px, mid lunge up to 96 px, then
        // a volley. Role 1 skips the first three. Example: a gap of 50 px with a clear path gives
        // state 20 unless tryAmbush succeeds.
        if (this.role != 1 && MathUtil.abs(this.posX - this.target.posX) <= ranges[0] && this.isPathClear()) {
            if (!this.tryAmbush()) {
                this.setState2((byte)20);
            }
            return;
        }
        if (!this.locked) {
            int distance;
            // Because of short-circuit evaluation, distance is assigned only when role is not 1.
            if (this.role != 1 && (distance = MathUtil.abs(this.posX - this.target.posX)) > ranges[0] && distance <= 96) {
                if (!this.tryAmbush()) {
                    this.setState2((byte)21);
                }
                return;
            }
        }
        if (!this.waitingToFire && !this.locked && this.isInAttackRange()) {
            if (this.role == 1) this.flipDirection();
            this.setDirection(this.posX < this.target.posX ? (byte)2 : (byte)8);
            this.setState2((byte)23);
            this.setAimOffset();
            this.shotCount = 0;
            // The volley length is checked in onTick case 23 after each shot animation.
            this.maxShots = (byte)(enraged ? 1 : 3);
        }
    }

    /**
     * Ranged attacks need a horizontal gap between ranges[1] and ranges[2] (110 to 144 px). When
     * the height gap is 40 or less, a blocked line of tiles also rules the attack out. Role 2
     * never shoots.
     */
    private boolean isInAttackRange() {
        if (this.role == 2 || MathUtil.abs(this.posX - this.target.posX) < ranges[1] || MathUtil.abs(this.posX - this.target.posX) > ranges[2] || MathUtil.abs(this.posY - this.target.posY) <= 40 && !this.isPathClear()) return false;
        return true;
    }

    /**
     * Example: a target 30 px above (difference -30) exceeds 20 px, so the shot aims up with
     * offset -4 and speed 6, and the speed becomes -6 if the target is to the left. Within 20 px
     * the shot flies straight at speed 8.
     */
    private void setAimOffset() {
        int heightDiff = MathUtil.abs(this.target.posY - this.posY);
        this.projSpeed = 6;
        this.aimOffset = 4;
        if (heightDiff <= 20) {
            this.projSpeed = 8;
            this.aimOffset = 0;
        } else if (this.target.posY - this.posY < 0) {
            this.aimOffset = -this.aimOffset;
        }
        if (this.target.posX < this.posX) {
            this.projSpeed = -this.projSpeed;
        }
    }

    /**
     * Grows by one up to trailOffsets.length (4) and shrinks by one down to 0.
     */
    private void adjustCharge(boolean increase) {
        if (increase) {
            ++this.chargeLevel;
            if (this.chargeLevel < trailOffsets.length) return;
            this.chargeLevel = (byte)trailOffsets.length;
            return;
        }
        --this.chargeLevel;
        this.chargeLevel = this.chargeLevel <= 0 ? 0 : this.chargeLevel;
    }

    public final void render(Graphics g) {
        // The trail is drawn only during the dash states 24 and 46, and before the actor so the
        // body covers it.
        boolean showTrail = this.getState() == 24 || 46 == this.getState();
        if (showTrail) {
            if ((this.direction & 2) != 0) {
                this.effects.setTransform(2);
            } else {
                this.effects.setTransform(0);
            }
            Point p = Viewport.getScroll();
            if (this.chargeLevel > 0) {
                for (int i = 0; i < this.chargeLevel; ++i) {
                    // Copy i sits trailOffsets[3 - i] px away, so the copies step out 8, 16, 24,
                    // 32 px on the side opposite the facing sign.
                    this.effects.draw(g, this.posX - p.x + (this.isFacingLeft() ? 1 : -1) * trailOffsets[trailOffsets.length - 1 - i], this.posY - p.y);
                    // Advancing the effects animation once per copy drawn gives each copy a
                    // different frame.
                    this.effects.update();
                }
            }
        }
        super.render(g);
    }

    /**
     * Starts hop state 34 at 2 px per tick horizontally with the first arc velocity, -26. onTick
     * then walks the arc table and hands over to fall state 30.
     */
    private void startTurn() {
        this.setState2((byte)34);
        this.velocityX = 2 * (this.isFacingLeft() ? -1 : 1);
        this.velocityY = arcVelocities[0];
    }

    @Override
    public final void setState2(byte s) {
        super.setState2(s);
        // Resets the tick counter that most onTick cases read.
        this.height = 0;
        boolean repeat = false;
        // pendingAttack 0 lets onAiTick apply a default velocityY of 5 and lets checkFalling
        // switch to state 30. The cases that set it to 1 control vertical motion themselves.
        this.pendingAttack = 0;
        switch (s) {
            case 2: {
                this.animId = 16;
                this.waitingToFire = false;
                if (this.dirY == 2) {
                    // Counts consecutive hits by kind; two of either makes the hit-recovery branch
                    // in onTick send the actor away through state 33.
                    ++this.stompCount;
                } else if (this.dirY == 1) {
                    ++this.blockCount;
                }
                break;
            }
            case 9: {
                this.animId = 17;
                break;
            }
            case 12: {
                this.animId = 3;
                repeat = true;
                break;
            }
            case 18: {
                this.animId = 0;
                repeat = true;
                break;
            }
            case 19: {
                this.animId = 1;
                repeat = true;
                break;
            }
            case 20: {
                this.animId = 4;
                this.waitingToFire = false;
                break;
            }
            case 21: {
                this.animId = 5;
                this.waitingToFire = false;
                break;
            }
            case 22: {
                this.animId = 6;
                this.pendingAttack = 1;
                break;
            }
            case 13: {
                this.animId = 9;
                this.flinchCount = 0;
                repeat = true;
                break;
            }
            case 23: {
                this.animId = 7;
                this.velocityX = 0;
                if (this.role == 1) break;
                this.waitingToFire = true;
                break;
            }
            case 24: {
                this.animId = 8;
                // The effects sprite's animation is set here, which makes effects a precondition
                // for states 24, 27 and 46.
                this.effects.setAnimation(23);
                break;
            }
            case 26: {
                this.animId = 10;
                this.pendingAttack = 1;
                break;
            }
            case 27: {
                this.animId = 11;
                this.effects.setAnimation(29);
                this.pendingAttack = 1;
                break;
            }
            case 28: {
                this.animId = 12;
                break;
            }
            case 29: {
                this.animId = 13;
                this.pendingAttack = 1;
                break;
            }
            case 30: {
                this.animId = 14;
                this.pendingAttack = 1;
                break;
            }
            case 31: {
                this.animId = 15;
                this.velocityX = 0;
                // animFrame holds the state to enter once this animation ends (see case 31/32 in
                // onTick), not a frame number.
                this.animFrame = 12;
                break;
            }
            case 46: {
                this.animId = 34;
                this.effects.setAnimation(24);
                break;
            }
            case 32: {
                this.animId = 18;
                // After the burst windup, onTick moves on to state 24 through this stored
                // value.
                this.animFrame = 24;
                break;
            }
            case 33: {
                this.velocityX = 0;
                this.velocityY = 0;
                this.animId = 19;
                this.pendingAttack = 1;
                break;
            }
            case 49: {
                this.animId = 36;
                this.pendingAttack = 1;
                break;
            }
            case 34: 
            case 47: {
                this.velocityX = 0;
                this.animId = 20;
                this.pendingAttack = 1;
                // State 47 stores 29 as its successor; state 34 leaves through the arc table
                // instead.
                if (s != 47) break;
                this.animFrame = 29;
                break;
            }
            case 43: {
                this.animId = 29;
                this.pendingAttack = 1;
                break;
            }
            case 36: {
                this.animId = 22;
                this.pendingAttack = 1;
                this.velocityX = 0;
                break;
            }
            case 37: {
                this.animId = 23;
                break;
            }
            case 38: {
                this.animId = 24;
                break;
            }
            case 40: {
                this.animId = 26;
                break;
            }
            case 41: {
                this.animId = 27;
                break;
            }
            case 42: {
                this.animId = 28;
                break;
            }
            case 44: {
                this.animId = 30;
                break;
            }
            case 45: {
                this.animId = 32;
                repeat = true;
                break;
            }
            default: {
                break;
            }
        }
        this.sprite.setAnimation(this.animId);
        this.sprite.setLooping(repeat);
        this.onStateEnter();
        this.frozen = false;
        // States 26 and 27 enter frozen, and every other state clears the flag; onAiTick also
        // forces it in state 49.
        if (this.getState() == 27 || this.getState() == 26) {
            this.frozen = true;
        }
        // Cleared on every state change, so hit flags do not carry into the next state.
        this.attacking = false;
        this.invulnerable = false;
    }

    public final void onAiTick() {
        // Nothing runs until the running flag is set.
        if (!this.running) return;
        if (this.getState() == 49) {
            this.frozen = true;
        }
        this.onStateEnter();
        if (this.pendingAttack == 0) {
            this.velocityY = 5;
        }
        // Physics runs before onTick so each state sees this tick's statusFlags. notifyListener
        // runs after onTick so it judges the post-tick state.
        this.updatePhysics();
        this.onTick();
        this.notifyListener();
        this.checkFalling();
    }

    /**
     * With no pendingAttack and no ground contact (flag 4 clear), a living actor falls; a defeated
     * one sinks in its state 9. Turning off the view bounds here also releases the lock set by
     * the burst attack.
     */
    public final void checkFalling() {
        if (this.health > 0 && this.pendingAttack == 0 && (this.statusFlags & 4) == 0 && this.getState() != 26 && this.getState() != 27) {
            this.setState2((byte)30);
            Viewport.bounded = false;
        }
    }

    public final void onDefeat() {
        // State 9 is entered before the effect plays.
        this.setState2((byte)9);
        this.playEffect();
    }

    private void startCooldown() {
        this.setState2((byte)18);
        // Cooldown after melee or a volley: fastDelay when enraged, which is half of slowDelay.
        this.attackFrames = enraged ? fastDelay : slowDelay;
    }

    @Override
    public final void onTick() {
        // dirY 1 is consumed here, so each such hit is counted once and also clears the other
        // streak.
        if (this.dirY == 1) {
            ++this.blockCount;
            this.stompCount = 0;
            this.dirY = 0;
        }
        // Any lunge or dash resets both streaks, so only hits with none of these between them add
        // up to two.
        boolean clear = this.getState() == 20 || this.getState() == 21 || this.getState() == 22 || this.getState() == 46;
        if (clear) {
            this.blockCount = 0;
            this.stompCount = 0;
        }
        switch (this.getState()) {
            case 2: {
                this.velocityX = 0;
                if (!this.isAnimationDone()) break;
                if (this.role == 1) {
                    if (this.stompCount >= 2) {
                        this.setState2((byte)33);
                        this.stompCount = 0;
                        return;
                    }
                    this.flipDirection();
                    this.setState2((byte)12);
                    return;
                }
                if (this.blockCount >= 2 && this.role != 1) {
                    this.setState2((byte)33);
                    return;
                }
                // low health: lock the view and start the burst attack
                if (!enraged && this.health <= 20 * this.maxHealth / 100 && RandomUtil.nextBetween(0, 112233) % 10 < 5) {
                    this.velocityX = 0;
                    this.setDirection(this.posX <= this.target.posX ? (byte)2 : (byte)8);
                    this.setState2((byte)32);
                    Viewport.bounded = true;
                    Viewport.setBounds(Viewport.scroll.x, Viewport.scroll.y, Viewport.scroll.x + GameConfig.WORLD_W, Viewport.scroll.y + GameConfig.WORLD_H);
                    this.burstStreak = 0;
                    return;
                }
                // Roughly 4 times in 10, and only when invulnerable was set after this state
                // began, enter guard state 13 instead of the 16-tick pause.
                if (this.role != 1 && this.invulnerable && RandomUtil.nextBelow(10000) % 10 < 4) {
                    this.setState2((byte)13);
                    return;
                }
                this.setState2((byte)18);
                this.attackFrames = 16;
                return;
            }
            case 12: {
                // Walk speed is 7 plus a random offset from nextBetween(-1, 2); the sign follows
                // the facing.
                this.velocityX = RandomUtil.nextBetween(-1, 2) + 7;
                this.velocityX = this.velocityX * (this.direction == 2 ? 1 : -1);
                if (this.locked) {
                    this.velocityX = 0;
                }
                // Flag 8 while facing 8, or flag 2 while facing 2, starts a hop.
                if ((this.statusFlags & 8) != 0 && this.direction == 8) {
                    this.startTurn();
                } else if ((this.statusFlags & 2) != 0 && this.direction == 2) {
                    this.startTurn();
                }
                // Role 1 turns back at GameUtils.identity(100) and GameUtils.identity(800).
                if (this.role == 1) {
                    if (this.posX <= GameUtils.identity(100)) {
                        this.setDirection((byte)2);
                        return;
                    }
                    if (this.posX >= GameUtils.identity(800)) {
                        this.setDirection((byte)8);
                        return;
                    }
                }
                break;
            }
            case 13: {
                this.velocityX = 0;
                if (this.invulnerable) {
                    this.velocityX = (this.isFacingLeft() ? 1 : -1) << 1;
                    if (this.dirY == 2) {
                        ++this.flinchCount;
                    }
                }
                // height tracks the guard. It becomes 1 when target.applyAttack() first returns
                // false, and drops back to 0 whenever it returns true. Reaching 3 returns to
                // walking, which takes two consecutive false results.
                if (this.height > 0) {
                    ++this.height;
                    if (this.height >= 3) {
                        this.setState2((byte)12);
                        return;
                    }
                    if (this.target.applyAttack()) {
                        this.height = 0;
                    }
                } else if (!this.target.applyAttack() && this.height == 0) {
                    this.height = 1;
                }
                // Eight counted dirY 2 hits during the guard start the dash windup without the
                // viewport lock.
                if (this.flinchCount >= 8) {
                    this.setState2((byte)32);
                }
                this.invulnerable = false;
                break;
            }
            case 18: {
                this.velocityX = 0;
                if (++this.height < this.attackFrames) break;
                this.setState2((byte)12);
                break;
            }
            case 20: {
                this.velocityX = 0;
                if (!this.isAnimationDone()) break;
                this.startCooldown();
                break;
            }
            case 21: {
                this.velocityX = 0;
                if (!this.isAnimationDone()) break;
                this.startCooldown();
                break;
            }
            case 22: {
                // height indexes chargeSpeeds and is clamped at its last index, so the horizontal
                // speed rises from 3 to 9 and stays there. The plunge ends at ground flag 4
                // through landing state 31.
                this.velocityX = chargeSpeeds[this.height] * (this.isFacingLeft() ? -1 : 1);
                this.velocityY = 14;
                ++this.height;
                this.height = this.height >= chargeSpeeds.length ? chargeSpeeds.length - 1 : this.height;
                if ((this.statusFlags & 4) == 0) break;
                this.setState2((byte)31);
                break;
            }
            case 24: {
                // The trail grows while no wall flag (2 or 8) or hitWall is present, and shrinks
                // otherwise.
                this.adjustCharge((this.statusFlags & 2 | this.statusFlags & 8) == 0 && !this.hitWall);
                this.velocityX = 10 * (this.isFacingLeft() ? -1 : 1);
                if (!this.isAnimationDone()) break;
                this.setState2((byte)46);
                break;
            }
            case 26: {
                if (!this.isAnimationDone()) break;
                this.setState2((byte)27);
                break;
            }
            case 27: {
                this.velocityY = -30;
                break;
            }
            case 31: 
            case 32: {
                this.velocityX = 0;
                if (!this.isAnimationDone()) break;
                // Goes to the successor stored by setState2 or by case 43: 12 after landing, and
                // 24 or 20 after the windup.
                this.setState2((byte)this.animFrame);
                break;
            }
            case 46: {
                this.adjustCharge((this.statusFlags & 2 | this.statusFlags & 8) == 0 && !this.hitWall);
                // Speed decays by 1 px per tick from 9 to 0 and holds at 0. Starting from windup
                // 32, the sequence 24, 46 runs three times before walking resumes.
                this.velocityX = decelerations[this.height] * (this.isFacingLeft() ? -1 : 1);
                ++this.height;
                this.height = this.height > decelerations.length - 1 ? decelerations.length - 1 : this.height;
                if (!this.isAnimationDone()) break;
                ++this.burstStreak;
                if (this.burstStreak >= 3) {
                    this.setState2((byte)12);
                    Viewport.bounded = false;
                    return;
                }
                this.chargeLevel = 0;
                this.flipDirection();
                this.setState2((byte)24);
                this.velocityX = 10 * (this.isFacingLeft() ? -1 : 1);
                break;
            }
            case 33: {
                ++this.height;
                // After 16 ticks, role 1 reappears 110 px from the target on the side of the
                // stage's far half, at y GameUtils.identity(306).
                if (this.height >= 16 && this.role == 1) {
                    boolean isLeftSide = this.target.posX <= StageManager.stageWidth / 2;
                    this.posX = this.target.posX + (isLeftSide ? 1 : -1) * ranges[1];
                    this.posY = (short)GameUtils.identity(306);
                    this.setDirection(this.posX > this.target.posX ? (byte)8 : (byte)2);
                    this.setState2((byte)43);
                    break;
                }
                if (this.height < 16) break;
                byte dir = this.target.direction;
                // screenBands maps the target's x to a facing; outside every band the target's own
                // direction is kept.
                if (this.target.posX <= screenBands[0]) {
                    dir = 8;
                } else if (this.target.posX >= screenBands[1]) {
                    dir = 2;
                } else if (this.target.posX >= screenBands[2] && this.target.posX <= screenBands[3]) {
                    dir = 2;
                } else if (this.target.posX > screenBands[3] && this.target.posX <= screenBands[4]) {
                    dir = 8;
                } else if (this.target.posX >= screenBands[5] && this.target.posX <= screenBands[6]) {
                    dir = 2;
                } else if (this.target.posX > screenBands[6] && this.target.posX <= screenBands[7]) {
                    dir = 8;
                }
                this.setDirection(dir);
                // The actor is placed 20 px from the target; when isFacingLeft is false, posX
                // becomes target.posX - 20.
                this.posX = this.target.posX + (this.isFacingLeft() ? 1 : -1) * 20;
                this.posY = this.target.posY;
                this.setState2((byte)43);
                break;
            }
            case 23: {
                if (!this.isAnimationDone()) {
                    int frame = this.sprite.getFrame();
                    // The shot spawns on sprite frame 7. It starts 100 px ahead and 36 px above
                    // posY, then moves 24 px higher for an upward aim or 32 px lower for a
                    // downward aim.
                    if (frame != 7) break;
                    int xpos = this.posX + (this.direction == 8 ? -1 : 1) * 100;
                    int ypos = this.posY - 27 - 9;
                    if (this.aimOffset < 0) {
                        ypos -= 24;
                    } else if (this.aimOffset > 0) {
                        ypos += 32;
                    }
                    StageManager.addSprite(new LinearMover(xpos, ypos, this.direction, this.projSpeed, this.aimOffset));
                    break;
                }
                ++this.shotCount;
                // Example: when not enraged, up to three shots fire back to back while the target
                // stays in range, with the aim recomputed each time.
                if (this.isInAttackRange() && this.shotCount < this.maxShots) {
                    this.setDirection(this.posX < this.target.posX ? (byte)2 : 8);
                    this.setState2((byte)23);
                    this.setAimOffset();
                    break;
                }
                this.startCooldown();
                break;
            }
            case 34: {
                // Six ticks of rising arc, then a switch to falling at 2 px per tick sideways.
                if (this.height >= arcVelocities.length) {
                    this.setState2((byte)30);
                    this.velocityX = 2 * (this.isFacingLeft() ? -1 : 1);
                    this.velocityY = fallVelocities[0];
                } else {
                    this.velocityY = arcVelocities[this.height];
                    this.velocityX = 2 * (this.isFacingLeft() ? -1 : 1);
                }
                ++this.height;
                break;
            }
            case 30: {
                ++this.height;
                if ((this.statusFlags & 4) != 0) {
                    this.setState2((byte)31);
                    return;
                }
                // The fall speed grows with each tick up to the last table entry, 28. Ground flag
                // 4 ends the fall in landing state 31.
                this.height = this.height >= fallVelocities.length ? fallVelocities.length - 1 : this.height;
                this.velocityY = fallVelocities[this.height];
                this.velocityX = 2 * (this.isFacingLeft() ? -1 : 1);
                break;
            }
            case 47: {
                this.velocityY = -3;
                if (!this.isAnimationDone()) break;
                // After the rise, the actor is shifted up by GameUtils.identity(40), and prevY is
                // set to match before state 29 begins.
                this.posY = (short)(this.posY - GameUtils.identity(40));
                this.prevY = this.posY;
                this.setState2((byte)this.animFrame);
                break;
            }
            case 43: {
                this.velocityY = 10;
                if ((this.statusFlags & 4) == 0 || !this.isAnimationDone()) break;
                if (this.role == 1) {
                    this.setState2((byte)18);
                    this.attackFrames = 4;
                    return;
                }
                this.setState2((byte)32);
                // Overrides the 24 stored by setState2(32), so this windup leads to close lunge 20
                // instead of a dash.
                this.animFrame = 20;
                break;
            }
            case 36: {
                this.velocityY = -17;
                ++this.height;
                if (this.height < 8) break;
                // State 36 is the last case, so no break is needed.
                this.setState2((byte)22);
            }
        }
    }

    private boolean isPathClear() {
        // Only targets within 10 px vertically can have a clear path.
        if (this.posY < this.target.posY - 10 || this.posY > this.target.posY + 10) {
            return false;
        }
        int minX = this.posX <= this.target.posX ? this.posX : this.target.posX;
        int maxX = this.posX <= this.target.posX ? this.target.posX : this.posX;
        int x1 = minX / Screen.tileWidth;
        int x2 = maxX / Screen.tileWidth;
        // Rows run from the one holding posY + getHitbox()[1] up to, but not including, the row of
        // posY. If that first row is not above the last, no tile is read and the path counts as
        // clear.
        int y1 = (this.posY + this.getHitbox()[1]) / Screen.tileHeight;
        int y2 = this.posY / Screen.tileHeight;
        for (int x = x1; x <= x2; ++x) {
            for (int y = y1; y < y2; ++y) {
                int data = StageManager.getTile(x, y);
                if (data == 0) continue;
                return false;
            }
        }
        return true;
    }

    @Override
    public final void release() {
        if (this.effects != null) {
            this.effects = null;
        }
        super.release();
        // Resets the shared static flag as well as this instance's effects sprite.
        enraged = false;
    }

    public Shooter(int x, int y, byte direction) {
        // The direction argument is not passed on; every Shooter starts facing direction 8.
        super(x, y, (byte)8);
        this.attackFrames = 0;
        this.burstStreak = 0;
        this.shotCount = 0;
        this.maxShots = 0;
        this.projSpeed = 0;
        this.aimOffset = 0;
        this.waitingToFire = false;
        this.chargeLevel = 0;
        this.blockCount = 0;
        this.stompCount = 0;
        this.flinchCount = 0;
        // Width 38 is not among the widths Missile skips or treats specially, so missiles damage a
        // Shooter.
        this.width = 38;
        SpriteData data = StageManager.getCachedData(2);
        this.sprite = new Sprite(data);
        this.effects = new Sprite(data);
        // Both sprites must exist before the first setState2, since it sets the main sprite's
        // animation.
        this.setState2((byte)19);
        super.setMaxHealth(600);
        this.team = -2;
        this.power = 5000;
    }

    static {
        // unused tables
        short[] unusedArc = {-30, -21, -16, -10, -5, -3};
        short[] unusedFall = {3, 5, 10, 16, 21, 30};
        short[] unusedSteps = {4, 3, 2, 1};
        fastDelay = GameMain.frameDelay;
        arcVelocities = new short[]{-26, -21, -16, -12, -8, -4};
        fallVelocities = new short[]{4, 8, 14, 18, 23, 28};
        // Ten steps from 9 down to 0 for the dash slowdown in state 46.
        decelerations = new short[]{9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
        chargeSpeeds = new short[]{3, 4, 5, 6, 7, 8, 9};
        ranges = new short[]{64, 110, 144};
        // Index 0 and 1 are the far-left and far-right limits; indexes 2 to 7 form pairs of bands
        // that onTick case 33 reads.
        screenBands = new short[]{204, 770, 267, 335, 410, 510, 575, 626};
    }
}
