/*
 * Stores a start point in fixed point and its change per step over 32 steps toward an end point;
 * integer division truncates each step.
 */
package game;

import unnamed.MathUtil;

final class Slope {
    int baseX;
    int baseY;
    int incrX;
    int incrY;
    OpeningScene bounds;

    public Slope(OpeningScene view, OpeningScene bounds, int startX, int startY, int endX, int endY) {
        this.bounds = bounds;
        this.baseX = MathUtil.toFixed(startX);
        this.baseY = MathUtil.toFixed(startY);
        // per-step increments over 32 steps
        this.incrX = (MathUtil.toFixed(endX) - this.baseX) / 32;
        // incrY is start minus end, the opposite sign from incrX.
        this.incrY = (-MathUtil.toFixed(endY) + this.baseY) / 32;
    }
}
