/*
 * Plays one animation of sequence 4 from cached data 5, using transform 2 instead of 0 when facing
 * 8; isVisible turns true once that animation finishes.
 */
package game;

import unnamed.Sprite;

final class Trap extends Entity {
    public Trap(int x, int y, byte facing, int animation) {
        super(x, y);
        this.setDirection(facing);
        this.sprite = new Sprite(StageManager.getCachedData(5));
        this.sprite.setSequence(4);
        this.sprite.setAnimation(animation);
        this.sprite.setTransform(0);
        if (this.direction == 8) {
            this.sprite.setTransform(2);
        }

    }

    public final boolean isVisible() {
        return this.sprite.isFinished();
    }
}
