/*
 * Holds an actor locked under a falling sprite. It starts in state 21 with a grab animation, loops
 * in 23 for timeout ticks, then plays the release in 24, which unlocks the victim. Every tick it
 * falls at 6 through the Actor physics and lands on a platform (width 31) it overlaps. It then
 * copies its position onto the victim. A victim that is null or has no health sends it straight to
 * 24.
 */
package game;

import unnamed.Graphics;
import unnamed.Sprite;

// Holds an actor locked and carries it downward until it times out
final class Tether extends Actor {
    private static int timeout = 6 * GameMain.frameDelay;
    private Actor victim;
    private boolean followsTarget;

    /**
     * Starts at the victim's x and the given y, and draws mirrored when the victim faces direction
     * 8.
     */
    public Tether(Actor victim, boolean flag, int y) {
        super(victim.posX, y, (byte)8);
        this.victim = victim;
        this.width = 2;
        this.followsTarget = true;
        Tether self = this;
        this.onStateEnter();
        if (self.sprite == null) {
            self.sprite = new Sprite(StageManager.getCachedData(5));
        }

        self.timer = 0;
        int variant = self.victim.direction == 8 ? 2 : 0;
        self.sprite.setTransform(variant);
        self.setState2((byte) 21);
        this.victim.setLocked(true);
    }

    /**
     * Every state uses sequence 2: 21 plays animation 3 once, 23 loops 4, and 24 plays 5 and
     * unlocks the victim.
     */
    public final void setState2(byte newState) {
        this.timer = 0;
        this.state = newState;
        this.sprite.setSequence(2);
        this.pendingAttack = 1;
        int anim = 3;
        boolean looping = false;
        if (this.followsTarget) {
            if (newState == 23) {
                anim = 4;
                looping = true;
            } else if (newState == 24) {
                anim = 5;
                if (this.victim != null) {
                    this.victim.locked = false;
                }
            }
        }

        this.sprite.setAnimation(anim);
        this.sprite.setLooping(looping);
    }

    public final void onAiTick() {
        // Works only while releasing or while the victim lives; otherwise it releases at once.
        if (this.getState() == 24 || this.victim != null && this.victim.health > 0) {
            if (this.getState() == 24) {
                // When the release animation ends, visible is set, which isVisible reports.
                if (this.isAnimationDone()) {
                    this.visible = true;
                }
            } else if (this.getState() == 23) {
                if (this.followsTarget) {
                    Tether self = this;
                    ++this.timer;
                    // timeout is 6 times frameDelay ticks spent in state 23.
                    if (self.timer >= timeout) {
                        self.setState2((byte) 24);
                        self.victim.setLocked(false);
                        self.victim.setParent(null);
                    }
                }
            } else if (this.getState() == 21) {
                if (this.followsTarget) {
                    // The lock is reapplied on every tick of the grab.
                    this.victim.setLocked(true);
                }

                if (this.sprite.isFinished()) {
                    this.setState2((byte) 23);
                }
            }

        } else {
            this.setState2((byte) 24);
        }
        this.velocityX = 0;
        this.velocityY = 6;
        super.updateMoveFlags();
        super.applyVelocity();
        super.resolveCollisions();
        // hitbox is relative, so it is shifted to world coordinates for the overlap test and
        // restored afterwards.
        if (this.getState() != 24) {
            short savedX = this.hitbox[0];
            short savedY = this.hitbox[1];
            this.hitbox[0] += this.posX;
            this.hitbox[1] += this.posY;
            if (GameUtils.isNotEmpty(StageManager.enemies)) {
                for(int i = StageManager.enemies.size() - 1; i >= 0; --i) {
                    Entity entity;
                    // Width 31 is the MovingPlatform tag; overlapping one whose isVisible is false
                    // pins the tether's y to it.
                    if (!(entity = (Entity)StageManager.enemies.elementAt(i)).isVisible() && entity.width == 31 && GameUtils.rectsOverlap(this.hitbox, entity.hitbox)) {
                        this.posY = entity.posY;
                        break;
                    }
                }
            }

            this.hitbox[0] = savedX;
            this.hitbox[1] = savedY;
            // The victim follows the tether each tick until release.
            this.victim.posX = this.posX;
            this.victim.posY = this.posY;
        }

    }

    public final void onStateEnter() {
        this.hitbox = new short[]{-22, -10, 45, 10};
    }

    public final boolean isVisible() {
        // True when visible is set, or when the state-24 animation is done.
        return !this.visible && (this.getState() != 24 || !this.isAnimationDone()) ? false : true;
    }

    public final void render(Graphics g) {
        if (this.victim != null) {
            super.renderWith(g);
        }
    }
}
