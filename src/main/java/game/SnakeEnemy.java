/*
 * Drives a snake enemy as a state machine on top of Actor. onTick sets velocities for the current
 * state each tick, resolveCollisions reacts to ground and side contact, and setState2 maps each
 * state to an animation and its looping. It walks toward a target set from variant, idles, waits
 * or poses, and chases at walkSpeed. With the player 64 to 96 px ahead and the path clear, it
 * lunges (57), hangs (59), dashes (58) and lands (53). The sprite sheet and two images are shared
 * by every instance and are freed when instanceCount drops to zero.
 */
package game;

import unnamed.Attributes;
import unnamed.Image;
import unnamed.MathUtil;
import unnamed.RandomUtil;
import unnamed.ResourceLoader;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.SpriteData;

final class SnakeEnemy extends Actor {
    /**
     * Drawn once when the class loads, so every snake shares the same chase speed.
     */
    private static byte walkSpeed = (byte)(5 + RandomUtil.nextBetween(0, 2));
    private static SpriteData spriteSheet;
    private static int instanceCount = 0;
    /**
     * Per-tick y velocity for the lunge (state 57), rising 89 px in all; isPathClear also uses its
     * sum and length.
     */
    private static byte[] attackFrames = new byte[]{-36, -26, -15, -8, -4};
    /**
     * Per-tick y velocity for the dash (state 58); the last value, 36, repeats once the table runs
     * out.
     */
    private static byte[] dashFrames = new byte[]{4, 8, 15, 26, 36};
    /**
     * Fall speeds for state 52, held at 28 after the table ends.
     */
    private static byte[] hitFrames = new byte[]{4, 8, 14, 18, 23, 28};
    /**
     * Per-tick y velocity for the state 51 arc, while x moves 7 px per tick.
     */
    private static byte[] retreatFrames = new byte[]{-20, -16, -12, -6, -3, 0, 4, 8, 10, 14};
    /**
     * Per-tick y velocity for the state 50 arc, while x moves 9 px per tick.
     */
    private static byte[] jumpFrames = new byte[]{-30, -24, -20, -16, -12, -6, -3, 0};
    /**
     * State 5 acts when its timer reaches this value and again at twice it.
     */
    private static int waitTicks = GameMain.frameDelay << 1;
    private static byte idleTicks = (byte)((GameMain.frameDelay << 1) + RandomUtil.nextBetween(-3, 3));
    private static Image snakeImage = null;
    private static Image altImage = null;

    public SnakeEnemy(Player target, Attributes attrs) {
        super(target, attrs);
        this.reset();
        // Walk step: the first walk aims 48 px ahead, and later walks aim 2 * 48 = 96 px.
        this.variant = 48;
        this.setState2((byte)1);
        int n = this.direction == 8 ? -1 : 1;
        this.setTarget(this.posX + this.variant * n, this.posY);
        this.setListener(new AutoController(this));
        this.initCooldown();
    }

    @Override
    public final void reset() {
        super.reset();
        if (spriteSheet == null) {
            spriteSheet = new SpriteData();
            String string = "/monster/e9.dat";
            SnakeEnemy.spriteSheet.load(string, null, new int[]{0});
        }
        if (snakeImage == null) {
            String string = "/monster/snake_1.png";
            SnakeEnemy.snakeImage = Image.load(ResourceLoader.open(string));
            spriteSheet.setImage(1, snakeImage);
        }
        if (altImage == null) {
            String string = "/monster/e8_1.png";
            SnakeEnemy.altImage = Image.load(ResourceLoader.open(string));
            spriteSheet.setImage(2, altImage);
        }
        if (this.sprite == null) {
            this.sprite = new Sprite(spriteSheet);
        }
        // Counts every call, not only the first, so each reset needs a matching release or
        // the shared assets are never freed.
        ++instanceCount;
    }

    @Override
    public final void release() {
        super.release();
        // The last release frees the shared sheet and clears the images so the next reset loads
        // them again; a count below 0 is set back to 0.
        if (--instanceCount <= 0) {
            SnakeEnemy.instanceCount = 0;
            if (spriteSheet != null) {
                spriteSheet.release();
                spriteSheet = null;
                snakeImage = null;
                altImage = null;
            }
        }
    }

    @Override
    public final void returnToIdle() {
        // Rolls of 0, 2 and 4 stop to pose in state 60; 1 and 3 turn toward the player and walk.
        int roll = RandomUtil.nextBelow(1024) % 5;
        boolean pause = true;
        if (roll != 0 && roll != 2 && roll != 4) {
            pause = false;
        }
        if (pause) {
            this.setState2((byte)60);
        } else {
            this.turnAround();
        }
    }

    /**
     * Faces the player (right when left of them, otherwise left), walks at 1 px per tick and aims
     * 96 px ahead.
     */
    private void turnAround() {
        if (this.posX < this.target.posX) {
            this.direction = (byte)2;
        } else {
            this.direction = (byte)8;
        }
        this.setState2((byte)1);
        this.velocityX = this.direction == 8 ? -1 : 1;
        int n = this.direction == 8 ? -2 : 2;
        this.setTarget(this.posX + n * this.variant, this.posY);
    }

    @Override
    public final boolean tryPause() {
        // Only from idle, hurt, or a chase that has already lost its dashing flag: within 42 px
        // there is a one-in-three chance (999 of 1000 values) to stop and pose (state 54).
        boolean mayPose = this.getState() == 0 || this.getState() == 6 || this.getState() == 12 && !this.dashing;
        if (mayPose && MathUtil.abs(this.target.posX - this.posX) <= 42 && RandomUtil.nextBelow(1000) % 3 == 1) {
            this.setState2((byte)54);
            this.clearVelocity();
            return true;
        }
        return false;
    }

    @Override
    public final void onAfterUpdate() {
    }

    private void faceTarget() {
        if (this.posX < this.target.posX) {
            this.direction = (byte)2;
        } else {
            this.direction = (byte)8;
        }
    }

    private void attackOrRetreat() {
        if (this.moving) {
            // With moving set, faces the player (keeping the current direction at equal x) and
            // chases; otherwise turns and walks.
            int n = this.posX < this.target.posX ? 2 : (this.posX > this.target.posX ? 8 : this.direction);
            this.setDirection((byte)n);
            this.setState2((byte)12);
        } else {
            this.turnAround();
        }
    }

    @Override
    public final boolean canFire() {
        // Per setState2, these animIds belong to walk (0), state 55 (1), chase (3), state 4 (7),
        // poses 54/60 (11) and idle/wait (12).
        return this.animId == 0 || this.animId == 1 || this.animId == 3 || this.animId == 7 || this.animId == 11 || this.animId == 12;
    }

    @Override
    public final void onTick() {
        int n;
        int n2;
        boolean bl;
        boolean bl2;
        int n3;
        switch (this.state) {
            case 0: {
                this.velocityX = 0;
                super.timer+=1;
                // Once idleTicks is reached and the snake is not suspended, it walks 96 px onward.
                if (super.timer < SnakeEnemy.idleTicks || this.suspended) break;
                this.setState2((byte)1);
                int n4 = this.direction == 8 ? -2 : 2;
                this.setTarget(this.posX + n4 * this.variant, this.posY);
                break;
            }
            case 6: {
                this.velocityX = 0;
                // Waits for the animation. Unlocked with the player in lunge range, it lunges;
                // otherwise it chases with a y velocity of 5.
                if (!this.isAnimationDone()) break;
                if (!this.locked && this.isPlayerInRange()) {
                    this.setState2((byte)57);
                    break;
                }
                this.setState2((byte)12);
                this.velocityY = 5;
                break;
            }
            case 1: {
                this.velocityX = this.direction == 8 ? -1 : 1;
                if (!this.locked) break;
                this.velocityX = 0;
                break;
            }
            case 2: {
                this.updateMovement();
                break;
            }
            case 9: {
                this.tickTimeout();
                break;
            }
            case 4: {
                if (!this.isAnimationDone()) break;
                // Even when attacking, only draws below 50 lead to state 56; otherwise the snake
                // goes idle.
                if (this.attacking && RandomUtil.nextBelow(123456) / 50 == 0) {
                    this.setState2((byte)56);
                    break;
                }
                this.setState2((byte)0);
                break;
            }
            case 12: {
                // The dash flag drops once the snake is 64 px past the player in its facing
                // direction, touches a side (bit 2 or 8) or hit a wall. Without the flag, a player
                // in lunge range starts the lunge.
                if (this.dashing) {
                    bl2 = this.direction == 2 && this.posX - this.target.posX >= 64;
                    bl = this.direction == 8 && this.posX - this.target.posX <= -64;
                    n = (this.statusFlags & 0xA) != 0 ? 1 : 0;
                    if (bl2 || bl || n != 0 || this.hitWall) {
                        this.dashing = false;
                    }
                } else if (this.isPlayerInRange()) {
                    this.setState2((byte)57);
                    break;
                }
                n3 = this.direction == 8 ? -1 : 1;
                this.velocityX = n3 * SnakeEnemy.walkSpeed;
                if (!this.locked) break;
                this.velocityX = 0;
                break;
            }
            case 5: {
                super.timer+=1;
                this.velocityX = 0;
                // At waitTicks, a snake coming back from state 55 turns and walks; otherwise a
                // roll of 1 mod 3 plays state 55 first. At twice waitTicks it turns and walks
                // regardless.
                if (super.timer == SnakeEnemy.waitTicks) {
                    if (this.prevState == 55) {
                        this.resetAndWalk();
                    } else if (RandomUtil.nextBelow(100) % 3 == 1) {
                        this.setState2((byte)55);
                    }
                }
                if (super.timer != SnakeEnemy.waitTicks << 1) break;
                this.resetAndWalk();
                break;
            }
            case 50: {
                // Arc tables are indexed by timer, so these states need timer at 0 on entry; when
                // a table ends, the snake falls (52).
                this.velocityY = SnakeEnemy.jumpFrames[super.timer];
                n2 = this.direction == 8 ? -1 : 1;
                this.velocityX = 9 * n2;
                super.timer+=1;
                if (super.timer < SnakeEnemy.jumpFrames.length) break;
                this.setState2((byte)52);
                break;
            }
            case 51: {
                this.velocityY = SnakeEnemy.retreatFrames[super.timer];
                n2 = this.direction == 8 ? -1 : 1;
                this.velocityX = 7 * n2;
                super.timer+=1;
                if (super.timer < SnakeEnemy.retreatFrames.length) break;
                this.setState2((byte)52);
                break;
            }
            case 54: {
                this.velocityX = 0;
                this.faceTarget();
                if (!this.isAnimationDone()) break;
                this.attackOrRetreat();
                break;
            }
            case 60: {
                this.velocityX = 0;
                this.faceTarget();
                // Poses until the animation ends; state 60 also waits while the player is busy.
                if (!this.isAnimationDone() || this.target.isBusy()) break;
                this.attackOrRetreat();
                break;
            }
            case 52: {
                this.velocityY = SnakeEnemy.hitFrames[super.timer];
                super.timer+=1;
                // The timer is clamped so the fall keeps its last, fastest speed until ground (bit
                // 4) ends it.
                super.timer = super.timer >= SnakeEnemy.hitFrames.length ? SnakeEnemy.hitFrames.length - 1 : super.timer;
                if ((this.statusFlags & 4) == 0) break;
                this.setState2((byte)53);
                break;
            }
            case 53: {
                if (!this.isAnimationDone()) break;
                // Landing either turns a dash into a chase, clearing dashing, or goes idle.
                if (!this.dashing) {
                    this.setState2((byte)0);
                    break;
                }
                this.setState2((byte)12);
                this.dashing = false;
                break;
            }
            case 55: {
                this.velocityX = 0;
                if (!this.isAnimationDone()) break;
                this.setState2((byte)5);
                break;
            }
            case 56: {
                if (!this.isAnimationDone()) break;
                this.setState2((byte)0);
                break;
            }
            case 58: {
                n2 = this.direction == 8 ? -1 : 1;
                this.velocityX = 12 * n2;
                // No state change here: resolveCollisions ends the dash with a landing once bit 4
                // is set.
                this.velocityY = SnakeEnemy.dashFrames[super.timer];
                super.timer+=1;
                if (super.timer < SnakeEnemy.dashFrames.length) break;
                super.timer = SnakeEnemy.dashFrames.length - 1;
                break;
            }
            case 57: {
                n2 = this.direction == 8 ? -1 : 1;
                this.velocityX = n2 * 9;
                // Moves forward 9 px per tick while y follows attackFrames for 5 ticks, then hangs
                // in state 59.
                this.velocityY = SnakeEnemy.attackFrames[super.timer];
                super.timer+=1;
                if (super.timer < SnakeEnemy.attackFrames.length) break;
                this.setState2((byte)59);
                break;
            }
            case 59: {
                this.clearVelocity();
                super.timer+=1;
                // After 5 still ticks the dash starts with a single 70 px push; from the next
                // tick, state 58 moves 12 px per tick.
                if (super.timer < 5) break;
                this.setState2((byte)58);
                n2 = this.direction == 8 ? -1 : 1;
                this.velocityX = n2 * 70;
                this.velocityY = 0;
            }
        }
    }

    @Override
    public final void resolveCollisions() {
        super.resolveCollisions();
        // Walking or chasing into the side bit that matches the facing (2 facing right, 8 facing
        // left) turns the snake around to walk 96 px back. Losing ground starts the fall.
        if (this.getState() == 1 || this.getState() == 12) {
            if ((this.statusFlags & 2) != 0) {
                if (this.direction == 2) {
                    this.flipDirection();
                    this.setState2((byte)1);
                    this.velocityX = this.direction == 8 ? -1 : 1;
                    int n = this.direction == 8 ? -2 : 2;
                    this.setTarget(this.posX + n * this.variant, this.posY);
                    return;
                }
            } else if ((this.statusFlags & 8) != 0 && this.direction == 8) {
                this.flipDirection();
                this.setState2((byte)1);
                this.velocityX = this.direction == 8 ? -1 : 1;
                int n = this.direction == 8 ? -2 : 2;
                this.setTarget(this.posX + n * this.variant, this.posY);
                return;
            }
            if ((this.statusFlags & 4) == 0) {
                this.setState2((byte)52);
                return;
            }
        } else if (this.getState() == 52) {
            // Falling and dashing both end in the landing state once grounded.
            if ((this.statusFlags & 4) != 0) {
                this.setState2((byte)53);
                return;
            }
        } else if (this.getState() == 58 && (this.statusFlags & 4) != 0) {
            this.setState2((byte)53);
        }
    }

    private boolean isPlayerInRange() {
        // True only for a player more than 64 and at most 96 px ahead, with a clear path. Facing
        // left at x 500, that is x 404 to 435.
        if (this.direction == 8) {
            if (this.target.posX >= this.posX - 96 && this.target.posX < this.posX - 64) {
                return this.isPathClear();
            }
        } else if (this.target.posX <= this.posX + 96 && this.target.posX > this.posX + 64) {
            return this.isPathClear();
        }
        return false;
    }

    // Checks that no tile blocks the area covered by the lunge and dash
    private boolean isPathClear() {
        int n;
        // Horizontal reach of lunge plus dash: 9 * 5 + 12 * 5 = 105 px. n3 is the lunge's total
        // rise, -89.
        int n2 = 9 * attackFrames.length + 12 * dashFrames.length;
        int n3 = Entity.sumBytes(attackFrames);
        int n4 = 0;
        int n5 = 0;
        // Columns cover the snake's own column plus the reach and one more tile, clamped at 0.
        // Facing right with 16 px tiles at x 200, that is columns 12 to 19. Rows run from the one
        // above the snake's up to one past the rise, clamped at 0.
        if (this.direction == 8) {
            n5 = (this.posX - n2) / Screen.tileWidth - 1;
            n4 = this.posX / Screen.tileWidth;
        } else {
            n5 = this.posX / Screen.tileWidth;
            n4 = (this.posX + n2) / Screen.tileWidth + 1;
        }
        n5 = n5 < 0 ? 0 : n5;
        int n6 = this.posY / Screen.tileHeight;
        n = (n = (this.posY - Math.abs(n3)) / Screen.tileHeight - 1) < 0 ? 0 : n;
        int n7 = n5;
        while (n7 < n4) {
            int n8 = n6 - 1;
            while (n8 >= n) {
                if (StageManager.getTile(n7, n8) != 0) {
                    return false;
                }
                n8--;
            }
            n7++;
        }
        return true;
    }

    private void resetAndWalk() {
        // Turns to the other side and walks 96 px that way.
        this.flipDirection();
        this.setState2((byte)1);
        int n = this.direction == 8 ? -2 : 2;
        this.setTarget(this.posX + n * this.variant, this.posY);
    }

    @Override
    public final boolean canClimb() {
        return true;
    }

    @Override
    public final boolean isActive() {
        return !this.suspended && (this.state == 1 || this.state == 12 || this.state == 5);
    }

    @Override
    public final void playEffect() {
        GameUtils.playSfx(7);
    }

    @Override
    public final boolean snapToTarget() {
        // Never snaps in chase, idle or wait; in other states Actor decides.
        return this.getState() != 12 && this.getState() != 0 && this.getState() != 5 && super.snapToTarget();
    }

    @Override
    public final boolean seesTarget() {
        if (super.getState() == 1) {
            // Only while walking: a 208 px window reaching 112 px on the facing side and 96 px
            // behind. Facing left at x 500, it covers x 388 to 596.
            int n = this.direction == 8 ? 112 : 96;
            if (this.target.posX >= this.posX - n && this.target.posX <= this.posX - n + 208) {
                return true;
            }
        } else if (this.getState() == 12) {
            // In a chase it never reports a sighting, but goes idle and turns when the player is
            // behind.
            this.retreatIfOverPlayer();
        }
        return false;
    }

    @Override
    public final boolean isTargetInReach() {
        // Walking, or chasing without the dash flag: true for a player 0 to 64 px ahead,
        // inclusive.
        if (this.getState() == 1 || this.getState() == 12 && !this.dashing) {
            if (this.direction == 8) {
                return this.target.posX >= this.posX - 64 && this.target.posX <= this.posX;
            }
            return this.target.posX >= this.posX && this.target.posX <= this.posX + 64;
        }
        return false;
    }

    @Override
    public final void onTargetSighted() {
        this.setState2((byte)6);
    }

    private void retreatIfOverPlayer() {
        if (this.direction == 2 && this.posX > this.target.posX || this.direction == 8 && this.posX < this.target.posX) {
            this.setState2((byte)0);
            super.flipDirection();
        }
    }

    @Override
    public final void onTargetLost() {
        if (super.getState() == 12) {
            this.retreatIfOverPlayer();
        }
    }

    @Override
    public final void onPostMove() {
        // Snaps x to the stored target x, then waits in state 5.
        this.posX = this.targetPos[0];
        this.setState2((byte)5);
    }

    @Override
    public final void applyAttack() {
        super.applyAttack();
        EffectPlayer.play(this.phase);
    }

    @Override
    public final void setState2(byte newState) {
        // attacking is always cleared. looping sets restart, so only idle, walk and chase animations
        // restart.
        super.setState2(newState);
        boolean looping = false;
        switch (newState) {
            case 12: {
                this.animId = 3;
                looping = true;
                break;
            }
            case 5: {
                this.animId = 12;
                break;
            }
            case 0: {
                this.animId = 12;
                looping = true;
                break;
            }
            case 2: {
                this.animId = 13;
                break;
            }
            case 6: {
                this.animId = 2;
                break;
            }
            case 1: {
                this.animId = 0;
                looping = true;
                break;
            }
            case 4: {
                this.animId = 7;
                break;
            }
            case 3: {
                this.animId = 14;
                // Entering state 3 applies the attack immediately.
                this.applyAttack();
                break;
            }
            case 55: {
                this.animId = 1;
                break;
            }
            case 50: 
            case 51: {
                this.animId = 4;
                // The arc states (50, 51, 52, 57) and state 59 set pendingAttack to 1.
                this.pendingAttack = 1;
                break;
            }
            case 52: {
                this.animId = 5;
                this.pendingAttack = 1;
                break;
            }
            case 53: {
                this.animId = 6;
                break;
            }
            case 56: {
                this.animId = 8;
                break;
            }
            case 59: {
                this.animId = 9;
                this.pendingAttack = 1;
                break;
            }
            case 58: {
                this.animId = 10;
                break;
            }
            case 57: {
                this.animId = 4;
                this.pendingAttack = 1;
                break;
            }
            case 54: 
            case 60: {
                this.animId = 11;
            }
        }
        this.attacking = false;
        this.sprite.setAnimation(this.animId);
        String string = "当前 动画 :";
        String string2 = String.valueOf(this.animId);
        new StringBuffer().append(string).append(string2).toString();
        this.sprite.setLooping(looping);
    }
}
