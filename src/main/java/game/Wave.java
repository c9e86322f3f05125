/*
 * Runs a horizontal projectile that launches in state 22, flies in 23 at 5 a tick for at most
 * maxLifetime ticks, and ends in 24, which isVisible reports once that animation is done. Its
 * health comes from level and is spent by collisions. Touching the body of an ordinary sprite ends
 * it at once. Sprites tagged by width 6, 20, 39 or 8 are checked by their attack boxes and cost it
 * damage. onStateEnter rebuilds its world collision box from the sprite before each check.
 */
package game;

import unnamed.Graphics;
import unnamed.MathUtil;
import unnamed.Sprite;

// Horizontal projectile that expires after a fixed lifetime
final class Wave extends Actor {
    /**
     * Starting health by level 0 to 3; level 0 gives 0, so the wave ends on its first tick.
     */
    private static byte[] healthTable = {0, 15, 30, 45};
    /**
     * Lifetime in ticks.
     */
    private static int maxLifetime = 2 * GameMain.frameDelay;
    private byte level;
    /**
     * Scratch rows shared by all waves for a target's shifted attack boxes; at most six boxes fit.
     */
    private static short[][] hitboxBuffer = new short[6][4];

    public Wave(byte dir, int x, int y, byte level) {
        super(x, y, dir);
        this.level = level;
        this.width = 2;
        this.direction = dir;
        Wave self = this;
        if (this.sprite == null) {
            self.sprite = new Sprite(StageManager.getCachedData(5));
        }

        self.timer = 0;
        // Direction 8 flies left and draws mirrored.
        int variant = self.direction == 8 ? 2 : 0;
        self.sprite.setTransform(variant);
        self.setState2((byte) 22);
        self.health = healthTable[self.level];
    }

    public final void setState2(byte newState) {
        this.timer = 0;
        this.state = newState;
        this.sprite.setSequence(2);
        this.pendingAttack = 1;
        // 22 is launch, 23 flight and 24 the end; each uses sequence 2.
        if (newState == 22) {
            this.sprite.setAnimation(0);
        } else if (newState == 23) {
            this.sprite.setAnimation(1);
        } else if (newState == 24) {
            this.sprite.setAnimation(2);
        }

    }

    public final void receiveHit(int damage) {
        this.health -= damage;
        // Health is clamped at 0, and entering 24 stops further checks.
        if (this.health <= 0) {
            this.health = 0;
            this.setState2((byte) 24);
        }

    }

    public final void render(Graphics g) {
        this.renderWith(g);
    }

    public final void onAiTick() {
        switch (this.getState()) {
            // States 22 and 23 fall through to the default checks after moving, so a wave moves
            // and collides in the same tick.
            case 22:
            case 23:
                if (this.getState() == 22 && this.isAnimationDone()) {
                    this.setState2((byte) 23);
                }

                ++this.timer;
                this.prevX = this.posX;
                this.posX += 5 * (this.direction == 8 ? -1 : 1);
            default:
                if (this.getState() != 24) {
                    // Both health and time must remain: at maxLifetime ticks the wave ends even
                    // with health left.
                    if (this.health > 0 && this.timer < maxLifetime) {
                        this.onStateEnter();
                        Wave self = this;
                        if (GameUtils.isNotEmpty(StageManager.sprites)) {
                            for(int i = 0; i < StageManager.sprites.size(); ++i) {
                                Actor target;
                                // For other widths, a body overlap with the wave's first box
                                // spends all its health and ends the tick.
                                if ((target = (Actor)StageManager.sprites.elementAt(i)).width != 6 && target.width != 20 && target.width != 39 && target.width != 8) {
                                    short[][] boxes = self.collisionBoxes;
                                    if (target.getHitbox() != null && boxes != null && boxes.length >= 1 && boxes[0] != null && GameUtils.rectsOverlap(target.getHitbox()[0] + target.posX, target.getHitbox()[1] + target.posY, target.getHitbox()[2], target.getHitbox()[3], boxes[0][0], boxes[0][1], boxes[0][2], boxes[0][3])) {
                                        self.invulnerable = true;
                                        self.receiveHit(self.health);
                                        return;
                                    }
                                } else {
                                    short[][] boxes = self.collisionBoxes;
                                    if (target.getAttackBoxes() != null && boxes != null && boxes[0] != null) {
                                        int diff;
                                        // shift is minus the target's horizontal move this tick in
                                        // either direction: a move of 4 either way gives -4, and
                                        // MathUtil.sign of it adjusts the width.
                                        int shift = (diff = target.posX - target.prevX) > 0 ? -diff : diff;

                                        for(int j = 0; j < target.getAttackBoxes().length; ++j) {
                                            System.arraycopy(target.getAttackBoxes()[j], 0, hitboxBuffer[j], 0, 4);
                                            hitboxBuffer[j][0] += shift;
                                            hitboxBuffer[j][2] += MathUtil.sign(shift);
                                        }

                                        for(int j = 0; j < target.getAttackBoxes().length; ++j) {
                                            if (GameUtils.rectsOverlap(hitboxBuffer[j], boxes[0])) {
                                                // Damage is GameMain.scaleWidth of the target's
                                                // sprite layer; width-39 targets are drained as
                                                // well.
                                                self.receiveHit(GameMain.scaleWidth(target.getSpriteLayer()));
                                                target.onReachLimit();
                                                self.invulnerable = true;
                                                if (target.width == 39) {
                                                    target.receiveHit(target.health);
                                                    target.visible = true;
                                                }

                                                if (self.health <= 0) {
                                                    return;
                                                }

                                                // invulnerable was just set, so only the first
                                                // overlapping box of a target counts; later sprites
                                                // are still checked.
                                                if (self.invulnerable) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        this.setState2((byte) 24);
                    }
                }
        }
    }

    public final void onStateEnter() {
        if (this.sprite != null) {
            int variant = this.direction == 8 ? 2 : 0;
            this.sprite.setTransform(variant);
            // Old box rows are dropped before layer 0 is read at the current position; with no
            // layer the wave has no boxes and skips collisions.
            if (this.collisionBoxes != null) {
                for(int i = 0; i < this.collisionBoxes.length; ++i) {
                    this.collisionBoxes[i] = null;
                }

                this.collisionBoxes = null;
            }

            if (this.sprite.getBoxLayerCount() >= 1) {
                this.collisionBoxes = (short[][])this.sprite.getBoxes(0, this.posX, this.posY);
            }

        }
    }

    public final boolean isVisible() {
        return getState() == 24 && this.isAnimationDone();
    }
}
