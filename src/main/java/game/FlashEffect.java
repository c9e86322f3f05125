/*
 * Timed overlay attached to a victim Actor. It plays a looping animation chosen by level over the
 * victim's hitbox. When the timer reaches 3 × frameDelay ticks it deals level-scaled damage at
 * most once and ends. The visible flag works as a finished marker: render draws only while it is
 * false, and onAiTick sets it on expiry, on a missing or dead victim, or when the victim's health
 * drops to zero.
 */
package game;

import unnamed.Graphics;
import unnamed.Point;
import unnamed.Sprite;
import unnamed.Viewport;

final class FlashEffect extends Actor {
    private byte level;
    /**
     * Damage per level, indexed directly by level: level 1 deals 10, level 2 deals 25, level 3
     * deals 2000.
     */
    private static short[] stepTimes = {0, 10, 25, 2000};
    /**
     * Lifetime in ticks, computed once when the class loads.
     */
    private static short totalTicks = (short)(3 * GameMain.frameDelay);
    private Actor victim;

    public FlashEffect(final Actor victim, final byte level) {
        this.victim = victim;
        this.level = level;
        this.width = 2;
        if (this.sprite == null) {
            this.sprite = new Sprite(StageManager.getCachedData(5));
        }
        this.timer = 0;
        this.setState2((byte)22);
    }

    @Override
    public final void setState2(final byte state) {
        this.timer = 0;
        this.state = state;
        this.sprite.setSequence(3);
        this.pendingAttack = 1;
        // Levels start at 1, so level 1 shows animation 0.
        this.sprite.setAnimation(this.level - 1);
        this.sprite.setLooping(true);
    }

    @Override
    public final void onAiTick() {
        ++this.timer;
        if (this.visible || this.victim == null || this.victim.isDead()) {
            this.visible = true;
        }
        else {
            // timer / totalTicks >= 1 means the timer has reached totalTicks, and the expiry check
            // below ends the effect on that same tick, so this hit lands at most once. A team 2
            // victim takes triple, so level 2 deals 75 instead of 25.
            if (this.victim.health > 0 && this.timer / FlashEffect.totalTicks >= 1) {
                this.victim.takeDamage((this.victim.team == 2) ? (stepTimes[this.level] * 3) : (stepTimes[this.level] * 1));
            }
            if (this.victim.health <= 0) {
                // onReachLimit is skipped when the victim is already in state 3.
                if (this.victim.getState() != 3) {
                    this.victim.onReachLimit();
                }
                this.visible = true;
            }
        }
        if (this.timer >= FlashEffect.totalTicks) {
            this.visible = true;
        }
    }

    @Override
    public final boolean isVisible() {
        return this.visible;
    }

    @Override
    public final void render(final Graphics graphics) {
        if (!this.visible && this.victim != null) {
            final Point scroll = Viewport.getScroll();
            // Centres the animation on the hitbox (hitbox x plus half its width) and places it 8
            // pixels below the hitbox top. Both coordinates are moved to screen space by
            // subtracting the viewport scroll.
            this.sprite.draw(graphics, this.victim.posX + this.victim.getHitbox()[0] + this.victim.getHitbox()[2] / 2 - scroll.x, this.victim.posY + this.victim.getHitbox()[1] - scroll.y + 8);
            this.sprite.update();
        }
    }
}
