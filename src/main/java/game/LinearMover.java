package game;

import unnamed.Sprite;

/**
 * A projectile that moves by a fixed vector each frame and flags itself
 * after {@link #lifetime} frames
 * (3 × {@link GameMain#frameDelay}).
 */
final class LinearMover extends Actor {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    /** Frames before the projectile flags itself. */
    private static short lifetime = (short) (3 * GameMain.frameDelay);

    // -------------------------------------------------------------------------
    // Instance State
    // -------------------------------------------------------------------------

    /** Horizontal travel step per frame. */
    private int dx;

    /** Vertical travel step per frame. */
    private int dy;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * @param x         spawn X
     * @param y         spawn Y
     * @param direction facing direction (passed to {@link Actor})
     * @param dx        constant horizontal velocity
     * @param dy        constant vertical velocity
     */
    public LinearMover(int x, int y, byte direction, int dx, int dy) {
        super(x, y, direction);
        // width is used as a type tag in other places, such as the width-6 and width-1 checks.
        this.width         = 39;
        this.dx         = dx;
        this.dy         = dy;
        // Maximum health keeps damage from destroying it; it ends only when its lifetime runs out.
        this.health         = Integer.MAX_VALUE;

        this.sprite = new Sprite(StageManager.getCachedData(2));

        // Pick the animation by vertical direction: up, down, or straight.
        int frame = 31;
        // Animation 35 when moving up, 36 when moving down, 31 when level.
        if (this.dy < 0) {
            frame = 35;
        } else if (this.dy > 0) {
            frame = 36;
        }
        this.sprite.setAnimation(frame);
        this.sprite.setLooping(false);

        this.pendingAttack = 1;
        this.onStateEnter();
        this.spriteLayer = 30;
    }

    // -------------------------------------------------------------------------
    // State / Collision
    // -------------------------------------------------------------------------

    @Override
    public final void onStateEnter() {
        this.collisionBoxes  = null;
        this.attackBoxes = null;

        int frameCount = this.sprite.getBoxLayerCount();

        // Box group 1 is only read when the count is at least 2.
        if (frameCount >= 2) {
            // Boxes are taken at the current position, which is why onAiTick rebuilds them after
            // each move.
            this.attackBoxes = this.sprite.getBoxes(1, this.posX, this.posY);
        }

        // The attack boxes double as collision boxes.
        this.collisionBoxes = this.attackBoxes;
    }

    // -------------------------------------------------------------------------
    // AI / Update
    // -------------------------------------------------------------------------

    @Override
    public final void onAiTick() {
        this.posX += this.dx;
        this.posY += this.dy;
        this.onStateEnter();

        // Expire after fixed number of frames.
        this.height++;
        if (this.height >= lifetime) {
            this.visible = true;
        }
    }

    // -------------------------------------------------------------------------
    // Visibility
    // -------------------------------------------------------------------------

    @Override
    public final boolean isVisible() {
        // Reports true, meaning "remove", once the projectile is expired or off screen.
        return this.visible || !StageManager.isVisibleArea(this.posX, this.posY);
    }
}
