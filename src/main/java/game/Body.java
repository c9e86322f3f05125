package game;

import unnamed.MathUtil;

/**
 * A shot or flyer that moves in a straight line: each tick it moves by stepX and stepY, which the
 * subclass sets from its travel angle, and it calls onReachLimit when keepInBounds stops it at the
 * edge of the map. In state 3 it stays where it is while its last animation plays; a defeat ends
 * it the same way.
 */
abstract class Body extends Actor {
    /** Fixed-point step per tick, as speed times MathUtil cos and sin of the travel angle. */
    int stepX;
    int stepY;

    /** Fixed-point position the steps are added to. */
    private int fixedX;
    private int fixedY;

    /**
     * The angle is the travel angle; the subclass turns it into stepX and stepY and its facing.
     */
    Body(int x, int y, int angle) {
        super(x, y, (byte) 0);
        this.fixedX = MathUtil.toFixed(x);
        this.fixedY = MathUtil.toFixed(y);
    }

    /**
     * Steps are added to the fixed-point position, so fractions of a pixel carry over between
     * ticks. A step of half a pixel moves posX by 1 every second tick.
     */
    public void onAiTick() {
        if (this.state != 3) {
            this.fixedX += this.stepX;
            this.fixedY += this.stepY;
            // The previous position is saved before posX and posY are overwritten.
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.posX = MathUtil.round(this.fixedX);
            this.posY = MathUtil.round(this.fixedY);
            // Boxes are recomputed at the new position before the bounds check and onReachLimit.
            this.onStateEnter();
            this.keepInBounds();
            if (this.hitWall) {
                this.onReachLimit();
            }
        } else {
            // The boxes follow the last animation, so a body that is ending stops being hit.
            this.onStateEnter();
        }
        this.onAfterUpdate();
    }

    /**
     * Stops where it is; its animation plays to its end, after which isVisible reports it done.
     */
    public void onReachLimit() {
        this.clearVelocity();
        // In state 3 onAiTick no longer moves the body.
        this.setState2((byte) 3);
        // Without looping the animation can end, which the subclass tests to finish the body.
        this.sprite.setLooping(false);
    }

    /** A body that loses its health ends as at a limit. */
    public void onDefeat() {
        this.onReachLimit();
    }
}
