package game;

import unnamed.MathUtil;
import unnamed.Graphics;
import unnamed.Point;
import unnamed.RandomUtil;
import unnamed.Viewport;

/**
 * A multi-segment enemy that rises while swaying sideways.  Each of the five
 * segments has a source rectangle in its image and follows the segment
 * before it.
 *
 * <p>The worm has two states:</p>
 * <ul>
 *   <li>{@code 11} – rising with a sine-wave sway.</li>
 *   <li>{@code 12} – moving toward the {@link #target} stage; entered after
 *       30 ticks when {@link #isAggressive} is true.</li>
 * </ul>
 *
 * <p>On overlap with the target's hitbox the worm calls
 * {@link StageManager#addKillScore} and
 * {@link StageManager#addWeaponHit}, then sets {@code visible}.</p>
 */
final class Soul extends Entity {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    /** Segment source rectangles {x, y, w, h} within the image. */
    private static byte[][] segmentRects = {
        {0,  0, 12, 12},   // segment 0 – head (widest)
        {12, 0,  9,  9},   // segment 1
        {20, 0,  5,  5},   // segment 2
        {25, 0,  3,  3},   // segment 3
        {29, 0,  1,  1}    // segment 4 – tail tip
    };

    /** Vertical spacing between segments. */
    private static short[] segmentSpacing = {0, 22, 14, 8, 4};

    /** Per-segment initial angle offset used for the sinusoidal start phase. */
    private static short[] offsetSteps = {0, 500, 1000, 1300, 1500};

    /** Per-segment oscillation weight (multiplied by the master sine wave). */
    private static int[]   segmentWeights = {0, 4, 4, 3, 2};

    // -------------------------------------------------------------------------
    // Instance State
    // -------------------------------------------------------------------------

    /** Per-segment X positions. */
    private int[]     segmentX;

    /** Per-segment Y positions. */
    private int[]     segmentY;

    /** Master oscillation angle. */
    private int angle;

    /** Angle increment per frame. */
    private int angleStep;

    /** Sum of the angle steps taken; drives the trailing segments' sway. */
    private int distanceTravelled = 0;

    /** {@code true} – worm moves toward the target after 30 ticks. */
    private boolean           isAggressive;

    /** Index into {@link StageManager#soulImages}, also passed to {@link StageManager#addWeaponHit}. */
    private byte              spriteIndex;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * @param x          spawn X position
     * @param startY     spawn Y position
     * @param target     the active stage (used to read player position)
     * @param colorIndex index into {@link StageManager#soulImages}
     * @param aggressive whether to move toward the target after 30 ticks
     */
    public Soul(int x, int startY, Player target, byte colorIndex, boolean aggressive) {
        // These are raw positions; they are converted with toFixed further down.
        this.posX        = x;
        this.posY        = startY;
        this.target         = target;
        this.isAggressive   = aggressive;
        this.spriteIndex = colorIndex;

        // The images must be loaded before render indexes soulImages with spriteIndex.
        StageManager.loadSoulImages();

        // Allocate per-segment position arrays.
        this.segmentX = new int[segmentRects.length];
        // There is one position per segment rectangle, five in all.
        this.segmentY = new int[segmentRects.length];

        // The phase is picked between halfSize and twice halfSize.
        this.angle = RandomUtil.nextBetween(GameUtils.halfSize, GameUtils.halfSize << 1);

        // Stack segments from the start Y downward.
        this.segmentY[0] = GameUtils.toFixed(this.posY);
        // Each gap adds to the segment above. For example, segment 2 sits toFixed(22) +
        // toFixed(14) below the head.
        for (int i = 1; i < this.segmentX.length; i++) {
            // The gaps are converted with toFixed like the Y values, so every segment uses the
            // same units.
            this.segmentY[i] = this.segmentY[i - 1] + GameUtils.toFixed(segmentSpacing[i]);
        }

        // Convert the anchor position the same way as the segments.
        this.posX = GameUtils.toFixed(this.posX);
        // posY is converted only here, after segmentY[0] took it raw. Moving this earlier would
        // convert it twice.
        this.posY = GameUtils.toFixed(this.posY);

        // Seed each segment's X offset using its sine phase.
        this.segmentX[1] = this.posX + 15 * MathUtil.cos(this.angle - offsetSteps[1]);
        // Segments 1 to 4 start spread along one cosine, offset by offsetSteps. The head's X is
        // first set on the first tick.
        this.segmentX[2] = this.posX + 15 * MathUtil.cos(this.angle - offsetSteps[2]);
        this.segmentX[3] = this.posX + 15 * MathUtil.cos(this.angle - offsetSteps[3]);
        this.segmentX[4] = this.posX + 15 * MathUtil.cos(this.angle - offsetSteps[4]);

        // Result is discarded.
        RandomUtil.nextBetween(0, 3);
        // The angle step is 200 ± 50, which gives each worm its own sway speed.
        this.angleStep = 200 + RandomUtil.nextBetween(-50, 50);

        // Start in the rising state (state 11).
        this.setState((byte) 11);
        // height is used as a tick counter for the 30-tick switch, not as a size.
        this.height = 0;
    }

    // -------------------------------------------------------------------------
    // AI / Update
    // -------------------------------------------------------------------------

    @Override
    public final void onAiTick() {
        Soul self = this;

        // Propagate head position down through the trailing chain.
        for (int i = segmentY.length - 1; i >= 1; i--) {
            // The loop runs from the tail up, so each segment copies the position the one before
            // it had last tick, before that one moves.
            if (self.getState() == 11) {
                // Each segment takes the previous segment's Y plus a sine
                // offset weighted by segmentWeights[i].
                self.segmentY[i] = self.segmentY[i - 1]
                    + GameUtils.identity(segmentWeights[i] * MathUtil.sin(self.distanceTravelled));
                // In state 11 X trails the segment before by one tick, while Y gets the weighted
                // sway. Segment weights of 0 give no sway.
                self.segmentX[i] = self.segmentX[i - 1];
            } else {
                // In state 12 the body collapses onto the head one segment per tick.
                self.segmentX[i] = self.segmentX[i - 1];
                self.segmentY[i] = self.segmentY[i - 1];
            }
        }

        switch (self.getState()) {
            case 11:
                // Rising: move the head up and sway it around posX.
                self.segmentY[0] -= GameUtils.toFixed(1) + Math.abs(2 * MathUtil.sin(self.angle));
                // The head rises by at least toFixed(1) each tick, plus up to twice the size of
                // the current sine.
                self.angle       += self.angleStep;
                // While rising, posX stays fixed, so the head swings up to 15 times the cosine to
                // either side of it.
                self.segmentX[0]  = self.posX + 15 * MathUtil.cos(self.angle);
                // distanceTravelled grows by the same step as the angle but starts at 0. All
                // trailing segments share one sine per tick, scaled by their weights.
                self.distanceTravelled += self.angleStep;
                break;

            case 12:
                // Move toward the target using the pre-computed velocity.
                self.segmentY[0] += velocityY;
                // The velocity is fixed when state 12 begins, so the head flies in a straight line
                // and passes the target point.
                self.segmentX[0] += velocityX;
                break;
        }

        // A worm that is not aggressive never leaves state 11, and its height stays 0.
        if (self.isAggressive) {
            self.height++;
            // The state check makes the switch happen once, on the 30th tick of the count.
            if (self.getState() == 11 && self.height >= 30) {
                // Switch to state 12 and pre-compute the step vector.
                self.setState((byte) 12);
                self.height  = 0;
                // Dividing by 8 means a head that did not turn would reach the target point in
                // about 8 ticks; after that it keeps going.
                self.velocityX = (GameUtils.toFixed(self.target.posX) - self.segmentX[0]) / 8;
                // The target point sits 20 units above the target's origin (before conversion).
                self.velocityY = (GameUtils.toFixed(self.target.posY - 20) - self.segmentY[0]) / 8;
            }
        }

        // Check the head segment against the target's hitbox.
        if (GameUtils.rectsOverlap(
                GameUtils.round(self.segmentX[0]) - segmentRects[0][2] / 2,
                GameUtils.round(self.segmentY[0]) - segmentRects[0][3] / 2,
                segmentRects[0][2],
                segmentRects[0][3],
                self.target.posX  + self.target.getHitbox()[0],
                self.target.posY  + self.target.getHitbox()[1],
                self.target.getHitbox()[2],
                self.target.getHitbox()[3])) {

            // Each tick the head overlaps the target's hitbox adds the score and the hit again.
            StageManager.addKillScore(100);
            StageManager.addWeaponHit(self.spriteIndex);
            // visible doubles as a "remove me" flag, which isVisible reports as true.
            self.visible = true;
        }
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public final void release() {
        // After release, render and isVisible would throw on the null arrays.
        this.segmentX = null;
        this.segmentY = null;
    }

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    @Override
    public final void render(Graphics g) {
        // Subtracting the scroll turns world positions into screen positions.
        Point scroll = Viewport.getScroll();

        for (int i = 0; i < this.segmentX.length; i++) {
            g.drawRegion(
                StageManager.soulImages[this.spriteIndex],
                segmentRects[i][0],
                segmentRects[i][1],
                segmentRects[i][2],
                segmentRects[i][3],
                0,
                GameUtils.round(this.segmentX[i]) - scroll.x,
                GameUtils.round(this.segmentY[i]) - scroll.y,
                3);
        }
    }

    @Override
    public final boolean isVisible() {
        // A worm reports false only while it is unflagged and its head is no more than
        // HALF_WORLD_H above the view's top.
        Point scroll = Viewport.getScroll();

        // True once flagged, or once the head is more than HALF_WORLD_H above the view.
        if (!super.visible && GameUtils.round(this.segmentY[0]) >= scroll.y - GameConfig.HALF_WORLD_H) {
            return false;
        }
        return true;
    }
}
