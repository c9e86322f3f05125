package game;

import unnamed.Attributes;
import unnamed.MathUtil;
import unnamed.Sprite;

/**
 * Map enemy type 18, "failed research subject A", drawn from monster data 3 ("/monster/e8"). It
 * walks to and fro, turning at walls and edges, comes after the player once it is within sight,
 * and claws it when within reach (AutoController: in reach halts it into the claw, in sight
 * turns it to chase). States: 0 pause, 1 walk, 2 hurt, 3 dying, 4 claw, each with the animation
 * of the same number.
 */
final class Monster extends Actor {
    /**
     * Walk step per tick. REACH and SIGHT are horizontal distances between this posX and the
     * player's posX.
     */
    private static final int SPEED = 3;
    private static final int REACH = 40;
    private static final int SIGHT = 160;

    public Monster(Player player, Attributes attributes) {
        super(player, attributes);
        // Player's blade skips actors of widths 2, 6, 8 and 20, so a width of 18 leaves this
        // monster open to cuts.
        this.width = 18;
        this.reset();
        this.setState2((byte) 1);
        this.setListener(new AutoController(this));
        this.initCooldown();
    }

    public final void reset() {
        super.reset();
        this.sprite = new Sprite(StageManager.getMonsterData(3));
    }

    public final boolean isActive() {
        // A suspended, hurt, dying or clawing monster does not count as active.
        return !this.suspended && (this.state == 0 || this.state == 1);
    }

    public final boolean canFire() {
        // This is the same as testing for states 0 and 1, because setState2 keeps animId equal to
        // the state.
        return this.animId == 0 || this.animId == 1;
    }

    /** The player is within claw reach in front. */
    public final boolean isTargetInReach() {
        // The distance is measured in the facing direction, so a player behind gives a negative
        // value. Facing left with the player 30 to the left gives 30, which is within reach.
        int ahead = (this.target.posX - this.posX) * (this.isFacingLeft() ? -1 : 1);
        return ahead >= 0 && ahead <= REACH;
    }

    /** The player is within sight. */
    public final boolean seesTarget() {
        return MathUtil.abs(this.target.posX - this.posX) <= SIGHT;
    }

    /** Chases: AutoController has turned it to the player. */
    public final void onTargetSighted() {
        this.setState2((byte) 1);
    }

    public final boolean snapToTarget() {
        return false;
    }

    public final void onTick() {
        switch (this.state) {
            case 0:
                this.velocityX = 0;
                // The pause lasts GameMain.frameDelay ticks before the monster walks again.
                if (++this.timer >= GameMain.frameDelay) {
                    this.setState2((byte) 1);
                }
                break;
            case 1:
                // Being blocked, hitting a wall or having side bit 2 or 8 set turns the monster
                // around before this tick's speed is set.
                if (this.blocked || this.hitWall || (this.statusFlags & 10) != 0) {
                    this.flipDirection();
                }
                this.velocityX = this.locked ? 0 : SPEED * (this.isFacingLeft() ? -1 : 1);
                break;
            case 2:
                this.updateMovement();
                break;
            case 9:
                this.tickTimeout();
                break;
            case 4:
                this.velocityX = 0;
                if (this.isAnimationDone()) {
                    this.setState2((byte) 0);
                }
                break;
        }
    }

    public final void setState2(byte state) {
        super.setState2(state);
        // Animations are stored in state order, because the state number is used as the animation
        // number.
        this.animId = state;
        if (state == 3) {
            this.applyAttack();
        }
        this.sprite.setAnimation(this.animId);
        // Only pause and walk loop. The claw plays once, so isAnimationDone can end it.
        this.sprite.setLooping(state == 0 || state == 1);
    }
}
