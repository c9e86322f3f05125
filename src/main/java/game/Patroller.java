/*
 * An enemy that walks between two patrol ends and a home point. Once sighted, it halts and fires
 * projectiles, and it keeps firing while the target stays level with it and within mode
 * horizontally. reset builds the points, and onTick advances the state machine: 1 walks, 5 and 88
 * are timed pauses at an end and at home, 6 is the sighting, 4 halts and fires, 2 replays an
 * animation and then returns, and 8 holds still. setState2 picks the animation for each state.
 * snapToTarget leads from an end to home and from home to a random end. onTargetSighted and
 * onTargetLost set and clear the alerted flag that gates seesTarget.
 */
package game;

import unnamed.Attributes;
import unnamed.MathUtil;
import unnamed.RandomUtil;
import unnamed.Graphics;
import unnamed.Sprite;

final class Patroller extends Actor {
    private boolean alerted = false;
    private short[][] patrolPoints;
    /**
     * Pause lengths scale with GameMain.frameDelay: attackDelay is frameDelay * 4, while turnDelay
     * and retreatDelay are frameDelay * 2. A frameDelay of 10 gives 40 and 20 ticks.
     */
    private static int attackDelay = GameMain.frameDelay << 2;
    private static int turnDelay;
    private byte pointIndex = 0;
    private static int retreatDelay;
    private int haltTicks;
    private byte attackMode;
    /**
     * This counter is shared by all instances; reset adds one and release takes one away.
     */
    private static int liveCount;
    private byte savedState;

    static {
        turnDelay = GameMain.frameDelay << 1;
        retreatDelay = GameMain.frameDelay << 1;
        liveCount = 0;
    }

    public Patroller(Player stage, Attributes attributes, byte attackMode) {
        super(stage, attributes);
        this.haltTicks = 0;
        this.width = 7;
        this.team = -1;
        this.attackMode = attackMode;
        this.reset();
        this.frozen = true;
        // Facing 8 starts toward end 0 with velocityX -2, and any other facing starts toward end 1
        // with velocityX +2.
        this.pointIndex = (byte) (this.direction == 8 ? 0 : 1);
        // mode is the horizontal reach that isPlayerInRange tests, so the target must be within
        // 128 of posX.
        this.mode = 128;
        // patrolPoints is built in reset, so reset must run before this line.
        this.setTarget(this.patrolPoints[this.pointIndex][0],
                this.patrolPoints[this.pointIndex][1]);
        this.velocityX = 2 * (this.direction == 8 ? -1 : 1);
        this.velocityY = 0;
        // Both ranks start walking, but only rank 0 gets an AutoController listener, which
        // isActive requires.
        if (this.rank == 0) {
            this.setState2((byte) 1);
            this.setListener(new AutoController(this));
        } else {
            this.setState2((byte) 1);
        }

    }

    public final void reset() {
        super.reset();
        this.sprite = new Sprite(StageManager.getMonsterData(4));
        this.sprite.setSequence(this.attackMode);
        // Counted once per reset and undone in release; calling reset twice would
        // over-count.
        ++liveCount;
        this.pendingAttack = 1;
        this.patrolPoints = null;
        // points 0 and 1 are the patrol ends, point 4 is the home position
        this.patrolPoints = new short[5][2];
        this.patrolPoints[4][0] = (short) this.posX;
        this.patrolPoints[4][1] = (short) this.posY;
        // Example: posX 100 and variant 30 put end 0 at 70, end 1 at 130 and home at 100, all on
        // the spawn row.
        this.patrolPoints[0][0] = (short) (this.posX - this.variant);
        this.patrolPoints[0][1] = (short) this.posY;
        this.patrolPoints[1][0] = (short) (this.posX + this.variant);
        this.patrolPoints[1][1] = (short) this.posY;
        this.onStateEnter();
    }

    public final void onTargetLost() {
        this.alerted = false;
    }

    public final void onStateEnter() {
        if (this.sprite != null) {
            this.hitbox = null;
            int i;
            // The old box arrays are emptied slot by slot and dropped, then rebuilt at the current
            // position.
            if (this.attackBoxes != null) {
                for (i = 0; i < this.attackBoxes.length; ++i) {
                    this.attackBoxes[i] = null;
                }
            }

            this.attackBoxes = null;
            if (this.sprite.getBoxLayerCount() >= 2) {
                this.attackBoxes = this.sprite.getBoxes(1,
                        this.posX, this.posY);
            }

            if (this.collisionBoxes != null) {
                for (i = 0; i < this.collisionBoxes.length; ++i) {
                    this.collisionBoxes[i] = null;
                }

                this.collisionBoxes = null;
            }

            if (this.sprite.getBoxLayerCount() >= 1) {
                this.collisionBoxes = this.sprite
                        .getBoxes(0, this.posX, this.posY);
            }

            // hitbox is taken from the first attack box on layer 1, not from the collision layer,
            // and its corner is stored relative to the position.
            if (this.attackBoxes != null) {
                if (this.attackBoxes.length > 0) {
                    this.hitbox = new short[4];
                    System.arraycopy(this.attackBoxes[0], 0, this.hitbox, 0,
                            4);
                }

                if (this.hitbox != null) {
                    this.hitbox[0] = (short) (this.hitbox[0] - this.posX);
                    this.hitbox[1] = (short) (this.hitbox[1] - this.posY);
                }
            }

        }
    }

    public final void translate(int dx, int dy) {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX += dx;
        // Only dx is applied: the vertical terms add 0, so dy has no effect on the position, the
        // points or the target.
        this.posY += 0;
        // Shifting both ends, home and the current target by dx keeps the route fixed relative to
        // the patroller.
        short[] point = this.patrolPoints[0];
        point[0] += (short) dx;
        point = this.patrolPoints[0];
        point[1] += 0;
        point = this.patrolPoints[1];
        point[0] += (short) dx;
        point = this.patrolPoints[1];
        point[1] += 0;
        point = this.patrolPoints[4];
        point[0] += (short) dx;
        point = this.patrolPoints[4];
        point[1] += 0;
        this.setTarget(this.targetPos[0] + dx, this.targetPos[1]);
        // The boxes are rebuilt so they follow the moved position.
        this.onStateEnter();
    }

    public final void halt() {
        this.clearVelocity();
        // haltTicks starts counting from 1 and onTick advances it; firing is keyed to its value,
        // so halt only restarts it when idle.
        if (this.haltTicks == 0) {
            this.setState2((byte) 4);
            this.haltTicks = 1;
        }

    }

    private static void dispatch(Actor actor) {
        // Projectiles go to the sprite list in fly mode and to the enemy bullet list otherwise.
        if (StageManager.flyMode) {
            StageManager.addSprite(actor);
        } else {
            StageManager.addEnemyBullet(actor);
        }

    }

    public final void onTargetSighted() {
        this.alerted = true;
        // The current state is kept so that state 4 can restore it once the target is gone.
        this.savedState = this.getState();
        this.setState2((byte) 6);
    }

    public final boolean isActive() {
        return this.listener != null && !this.suspended
                && (this.state == 1 || this.state == 5 || this.state == 88);
    }

    public final void onTick() {
        // haltTicks is zero when idle. halt sets it to 1 and each onTick adds one, so fireFrame 8
        // is reached on the seventh tick after halt and fireFrame 3 on the second.
        if (this.haltTicks > 0) {
            ++this.haltTicks;
        }

        switch (this.state) {
        case 1:
            this.steerTowardTarget();
            // In state 1, isActive is false only without a listener or while suspended, so only
            // then does onTick itself detect a reached point and call onPostMove.
            if (!this.isActive() && this.snapToTarget()) {
                this.onPostMove();
                return;
            }
            break;
        case 2:
            if (this.sprite.isFinished()) {
                this.setState2(this.prevState);
                return;
            }
            break;
        case 3:
        case 7:
        default:
            break;
        case 4:
            byte fireFrame = 8;
            if (this.attackMode == 2) {
                fireFrame = 3;
            }

            // It fires once per halt and returns, so the retreat check runs on a later tick.
            if (this.haltTicks == fireFrame) {
                int angle;
                switch (this.attackMode) {
                case 0:
                    // Mode 0 fires a single shot at 2 * halfSize when facing 8, and at 0
                    // otherwise.
                    angle = this.direction == 8 ? GameUtils.halfSize << 1
                            : 0;
                    dispatch(new AnimatedActor(this.posX, this.posY, angle,
                            (byte) 0, 10));
                    return;
                case 1:
                    // Mode 1 fires three shots: facing 8 gives 2.5, 1.5 and 2 times halfSize, and
                    // any other facing gives 3.5, 0.5 and 0 times halfSize.
                    angle = this.direction == 8 ? (GameUtils.halfSize << 1)
                            + GameUtils.halfSize / 2
                            : (GameUtils.halfSize << 2) - GameUtils.halfSize
                                    / 2;
                    dispatch(new AnimatedActor(this.posX, this.posY, angle,
                            (byte) 1, 10));
                    angle = this.direction == 8 ? GameUtils.halfSize
                            + GameUtils.halfSize / 2 : GameUtils.halfSize / 2;
                    dispatch(new AnimatedActor(this.posX, this.posY, angle,
                            (byte) 1, 10));
                    angle = this.direction == 8 ? GameUtils.halfSize << 1 : 0;
                    dispatch(new AnimatedActor(this.posX, this.posY, angle,
                            (byte) 1, 10));
                    return;
                default:
                    // ring of 16 projectiles
                    for (int i = 0; i < 16; ++i) {
                        // The sixteen shots are spaced (halfSize * 4) / 16 apart, and the division
                        // runs first and truncates. With halfSize 90 the step is 22 and the last
                        // angle is 330.
                        angle = (GameUtils.halfSize << 2) / 16 * i;
                        dispatch(new AnimatedActor(this.posX, this.posY,
                                angle, (byte) 2, 20));
                    }

                    return;
                }
            }

            // After the pause, fires again if the target is still level and in range, otherwise
            // restores the state saved by onTargetSighted.
            if (this.haltTicks >= retreatDelay) {
                this.haltTicks = 0;
                if (this.overlaps() && this.isPlayerInRange()) {
                    this.halt();
                    return;
                }

                this.alerted = false;
                this.setState2(this.savedState);
                return;
            }
            break;
        case 5:
            this.clearVelocity();
            ++this.height;
            // height counts the pause ticks; after attackDelay, chooseDirection(false) sends the
            // patroller home.
            if (this.height >= attackDelay) {
                this.height = 0;
                this.setState2((byte) 1);
                this.chooseDirection(false);
                this.steerTowardTarget();
                return;
            }
            break;
        case 6:
            this.clearVelocity();
            if (this.sprite.isFinished()) {
                this.halt();
                return;
            }
            break;
        case 8:
            this.clearVelocity();
            return;
        case 88:
            this.clearVelocity();
            ++this.height;
            // After turnDelay ticks at home, chooseDirection(true) picks a random end.
            if (this.height >= turnDelay) {
                this.height = 0;
                this.setState2((byte) 1);
                this.chooseDirection(true);
                this.steerTowardTarget();
                return;
            }
        }

    }

    private boolean isPlayerInRange() {
        // Example: posX 300 and a target at 200 differ by 100, which is within 128, so the target
        // is in range. As a side effect the patroller turns to face the target: direction 2 flips
        // when the target is not to its right, and direction 8 flips when it is.
        if (MathUtil.abs(this.target.posX - this.posX) <= this.mode) {
            if (this.direction == 2 && this.posX >= this.target.posX) {
                this.flipDirection();
            } else if (this.direction == 8 && this.posX < this.target.posX) {
                this.flipDirection();
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean seesTarget() {
        // Returns false while alerted, so a sighting is reported only once until onTargetLost
        // clears the flag.
        return !this.alerted && this.isPlayerInRange();
    }

    public final boolean overlaps() {
        if (this.attackMode == 1) {
            // hitbox[1] is the target's top offset and hitbox[3] its height. posY 200, offset -40
            // and height 40 give a band of 160 to 200, which mode 1 widens to 140 to 220. Without
            // a target hitbox, the result is false.
            if (this.target.hitbox != null
                    && this.posY >= this.target.posY
                            + this.target.hitbox[1] - 20
                    && this.posY <= this.target.posY + this.target.hitbox[1]
                            + this.target.hitbox[3] + 20) {
                return true;
            }

            return false;
        } else if (this.target.hitbox != null
                && this.posY >= this.target.posY + this.target.hitbox[1]
                && this.posY <= this.target.posY + this.target.hitbox[1]
                        + this.target.hitbox[3]) {
            return true;
        } else {
            return false;
        }
    }

    private void chooseDirection(boolean random) {
        if (random) {
            int roll = RandomUtil.nextBelow(10000);
            // An even roll picks end 1 with facing 2, and an odd roll picks end 0 with facing 8.
            this.pointIndex = (byte) (roll % 2 == 0 ? 1 : 0);
            if (this.pointIndex == 0) {
                this.direction = 8;
            } else if (this.pointIndex == 1) {
                this.direction = 2;
            }
        } else {
            this.pointIndex = 4;
            // On the way home it faces 8 when right of home and 2 otherwise.
            if (this.posX > this.patrolPoints[this.pointIndex][0]) {
                this.direction = 8;
            } else {
                this.direction = 2;
            }
        }

        this.setTarget(this.patrolPoints[this.pointIndex][0],
                this.patrolPoints[this.pointIndex][1]);
    }

    public final void applyAttack() {
        super.applyAttack();
        EffectPlayer.play(this.phase);
    }

    private void steerTowardTarget() {
        // The ends are approached only in x at 2 per tick. Home is approached at 2 per tick on
        // each axis, and an axis already level keeps its previous velocity.
        if (this.pointIndex == 0) {
            this.velocityX = -2;
            this.velocityY = 0;
        } else if (this.pointIndex == 1) {
            this.velocityX = 2;
            this.velocityY = 0;
        } else if (this.pointIndex == 4) {
            if (this.posX < this.targetPos[0]) {
                this.velocityX = 2;
            } else if (this.posX > this.targetPos[0]) {
                this.velocityX = -2;
            }

            if (this.posY < this.targetPos[1]) {
                this.velocityY = 2;
                return;
            }

            if (this.posY > this.targetPos[1]) {
                this.velocityY = -2;
            }
        }

    }

    public final boolean snapToTarget() {
        if (this.state != 1) {
            return false;
        } else {
            boolean reachedEnd = false;
            boolean reachedHome = false;
            // An end counts as reached once posX is at or past it in the travel direction, and
            // posX is then clamped onto it.
            if (this.pointIndex == 0) {
                if (this.targetPos[0] >= this.posX) {
                    reachedEnd = true;
                    this.posX = this.targetPos[0];
                }
            } else if (this.pointIndex == 1) {
                if (this.targetPos[0] <= this.posX) {
                    reachedEnd = true;
                    this.posX = this.targetPos[0];
                }
            } else if (this.posY == this.targetPos[1]) {
                if (this.velocityX > 0 && this.posX >= this.targetPos[0]) {
                    reachedHome = true;
                    this.posX = this.targetPos[0];
                } else if (this.velocityX < 0 && this.posX <= this.targetPos[0]) {
                    reachedHome = true;
                    this.posX = this.targetPos[0];
                }
            }

            // Reaching an end leads to the state 5 pause, and reaching home leads to the state 88
            // pause. height is zeroed below because it is their tick counter.
            if (reachedEnd) {
                this.setState2((byte) 5);
            } else if (reachedHome) {
                this.setState2((byte) 88);
            }

            if (reachedEnd || reachedHome) {
                this.velocityX = 0;
                this.height = 0;
            }

            return reachedEnd || reachedHome;
        }
    }

    public final void render(Graphics g) {
        super.render(g);
    }

    public final void setState2(byte newState) {
        super.setState2(newState);
        boolean looping = false;
        // pendingAttack goes back to 1 on every state change.
        this.pendingAttack = 1;
        switch (newState) {
        case 1:
            looping = true;
            this.animId = 0;
            break;
        case 2:
            this.animId = 4;
            break;
        case 3:
            this.animId = 5;
            // Entering state 3 also applies the attack, which plays the effect for phase.
            this.applyAttack();
            break;
        case 4:
            this.animId = 3;
            break;
        case 5:
        case 88:
            this.animId = 1;
            looping = true;
            break;
        case 6:
            this.animId = 2;
            break;
        case 8:
            looping = true;
            this.animId = 0;
        case 7:
        }

        this.sprite.setAnimation(this.animId);
        this.sprite.setLooping(looping);
    }

    public final void release() {
        super.release();
        // This balances the increment made in reset.
        --liveCount;
        this.patrolPoints = null;
    }
}
