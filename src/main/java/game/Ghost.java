/*
 * A chasing enemy driven by a tick-counted state machine. Each onAiTick first rebuilds the boxes
 * with onStateEnter and then advances the state: in 70 it moves 4 per tick in y, in 71 it waits,
 * and in 1 it flies left while aiming at the side player. onReachLimit stops it and starts a
 * one-shot sequence in state 3, and isVisible turns true once that sequence ends or the ghost
 * leaves the world.
 */
package game;

import unnamed.Sprite;

final class Ghost extends Chaser {
    private int stateTicks;

    public Ghost(int x, int y, int kind) {
        // The superclass constructor runs first; the width assigned next is 1029 / 25, which
        // integer division makes 41.
        super(x, y, kind);
        ((Entity) this).width = 1029 / 25;
        this.reset();
        this.setState2((byte) 70);
        this.stateTicks = 0;
        this.health = 2;
        this.spriteLayer = 20;
    }

    public final void setState2(byte newState) {
        ((Entity) this).state = newState;
    }

    public final void reset() {
        sprite = new Sprite(StageManager.getCachedData(4));
        sprite.setSequence(9);
        sprite.setAnimation(0);
        sprite.setLooping(true);
        this.onStateEnter();
    }

    public final boolean isVisible() {
        // Returns true once state 3's non-looping sequence has finished, or whenever the position
        // lies outside 0..WORLD_W by 0..WORLD_H.
        return ((Entity) this).state == 3 && isAnimationDone() || this.posX < 0
                || this.posY < 0 || this.posX > GameConfig.WORLD_W
                || this.posY > GameConfig.WORLD_H;
    }

    public final void onAiTick() {
        this.onStateEnter();
        switch (this.getState()) {
        case 1:
            ++this.stateTicks;
            // Horizontal motion is a fixed 6 per tick to the left, and velocityX only scales the
            // aim below.
            this.posX -= 6;
            // every fourth step, re-aim the vertical speed at the side player
            if (this.stateTicks % 4 == 0 && this.posX > StageManager.sidePlayer.posX) {
                int dx = StageManager.sidePlayer.posX - this.posX;
                int dy = StageManager.sidePlayer.posY - this.posY;
                // The guard makes dx negative and never zero, and the product is taken before the
                // division. Example: velocityX -8, dx -80 and dy 40 give -320 / -80 = 4, so the
                // ghost drifts 4 per tick toward the player's y.
                this.velocityY = this.velocityX * dy / dx;
            }

            this.posY += this.velocityY;
            break;
        case 70:
            ++this.stateTicks;
            this.velocityX = 0;
            this.posY += 4;
            // Six ticks of 4 each move it 24 before the 10-tick pause in state 71.
            if (this.stateTicks >= 6) {
                this.stateTicks = 0;
                this.clearVelocity();
                this.setState2((byte) 71);
            }
            break;
        case 71:
            ++this.stateTicks;
            if (this.stateTicks >= 10) {
                this.stateTicks = 0;
                this.setState2((byte) 1);
                // This -8 is used only as the scale factor in the aim formula, because state 1
                // moves x by a fixed step.
                this.velocityX = -8;
            }
            break;
        default:
            break;
        }

    }

    public final void onReachLimit() {
        this.clearVelocity();
        this.setState2((byte) 3);
        this.sprite.setSequence(7);
        this.sprite.setAnimation(0);
        this.sprite.setLooping(false);
    }

    public final void onStateEnter() {
        if (this.sprite != null) {
            this.hitbox = null;
            this.collisionBoxes = null;
            if (this.sprite.getBoxLayerCount() >= 1) {
                this.collisionBoxes = (short[][]) this.sprite.getBoxes(0, this.posX, this.posY);
            }

            if (this.collisionBoxes != null) {
                if (this.collisionBoxes.length > 0) {
                    this.hitbox = new short[4];
                    System.arraycopy(this.collisionBoxes[0], 0, this.hitbox, 0, 4);
                }

                if (this.hitbox != null) {
                    // Turns the first box's corner into an offset from the position, leaving the
                    // size entries as they are. For example, box {105, 60, 20, 30} at (100, 50)
                    // becomes {5, 10, 20, 30}.
                    this.hitbox[0] = (short) (this.hitbox[0] - this.posX);
                    this.hitbox[1] = (short) (this.hitbox[1] - this.posY);
                }
            }
        }

    }
}
