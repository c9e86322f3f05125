package game;

import unnamed.MathUtil;
import unnamed.Sprite;

/**
 * A shot of BossMonster's four-shot volley, fired at the given angle and kept in
 * StageManager.sprites like the other shots: sequence 3 of sprite data 4, 8 pixels a tick. The
 * side player it touches takes its spriteLayer as damage and sets attacking, which ends it; it is
 * done once it leaves the world rectangle.
 */
final class BossBullet extends Body {
    BossBullet(int x, int y, int angle) {
        super(x, y, angle);
        this.width = 8;
        this.spriteLayer = 30;
        this.sprite = new Sprite(StageManager.getCachedData(4));
        this.sprite.setSequence(3);
        this.sprite.setLooping(true);
        // Boxes exist from the first tick, before any movement.
        this.onStateEnter();
        // The step is 8 times the fixed-point cos and sin, so the bullet covers 8 pixels a tick
        // along its angle.
        this.stepX = 8 * MathUtil.cos(angle);
        this.stepY = 8 * MathUtil.sin(angle);
    }

    /** The shooter stage has no walls: the bullet flies on until it leaves the world. */
    public final void keepInBounds() {
    }

    public final void onAfterUpdate() {
        // The state check means a bullet that is already ending is not restarted. Clearing
        // attacking lets a hit end it only once.
        if (this.attacking && this.state != 3) {
            this.attacking = false;
            this.onReachLimit();
        }
    }

    public final boolean isVisible() {
        // The bullet is done after its end animation, or at once when it leaves the world, even
        // mid-flight.
        return this.state == 3 && this.isAnimationDone() || this.posX < 0 || this.posY < 0
                || this.posX > GameConfig.WORLD_W || this.posY > GameConfig.WORLD_H;
    }
}
