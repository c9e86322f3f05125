/*
 * Acts as a surface that holds the player once their hitboxes overlap and lets go after a delay.
 * The first overlap starts triggerTimer, and onAiTick counts it up in state 0. Once the timer
 * reaches triggerDelay, the trigger switches to state 1, which plays animation 1 once. While
 * overlapping, the player is pinned to the trigger's y with status bit 4 set. At frame 8 of that
 * animation the bits are cleared, and after frame 8 no collision is reported.
 */
package game;

import unnamed.Sprite;

final class ProximityTrigger
extends StageObject {
    private byte triggerTimer = 0;
    /**
     * One frameDelay's worth of ticks between first contact and the switch to state 1.
     */
    private int triggerDelay = 1 * GameMain.frameDelay;

    public ProximityTrigger(int x, int y) {
        super(GameUtils.identity(x), GameUtils.identity(y));
        super.width = 30;
    }

    @Override
    public final void reset() {
        super.spriteIndex = 4;
        this.sprite = new Sprite(StageManager.enemyData);
        this.triggerTimer = 0;
        this.setState((byte)0);
        this.onStateEnter();
    }

    @Override
    public final void setState(byte state) {
        super.setState(state);
        this.animId = 0;
        boolean looping = true;
        if (state == 1) {
            this.animId = 1;
            looping = false;
        }
        this.sprite.setSequence(4);
        this.sprite.setAnimation(this.animId);
        this.sprite.setLooping(looping);
        this.onStateEnter();
    }

    @Override
    public final boolean isVisible() {
        return this.state == 1 && this.isAnimationDone();
    }

    @Override
    public final boolean collidesWithPlayer() {
        if (this.hitbox == null || this.target.hitbox == null) {
            return false;
        }
        if (this.state == 1 && super.sprite.getFrame() > 8) {
            return false;
        }
        short[] targetBox = new short[4];
        // The player's hitbox is copied and moved into world coordinates, while this.hitbox is
        // compared as stored.
        System.arraycopy(this.target.hitbox, 0, targetBox, 0, 4);
        targetBox[0] += this.target.posX;
        targetBox[1] += this.target.posY;
        if (GameUtils.rectsOverlap(targetBox, this.hitbox)) {
            if (this.triggerTimer == 0) {
                this.triggerTimer = 1;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onAiTick() {
        if (this.state == 0 && this.triggerTimer > 0) {
            this.triggerTimer += 1;
            if (this.triggerTimer >= this.triggerDelay) {
                this.setState((byte)1);
            }
        }
        if (this.collidesWithPlayer()) {
            this.target.statusFlags = 4;
            if (this.state == 0) {
                this.target.posY = this.posY;
            } else {
                this.target.posY = this.posY;
                if (super.sprite.getFrame() == 8) {
                    this.target.statusFlags = 0;
                }
            }
        }
    }
}
