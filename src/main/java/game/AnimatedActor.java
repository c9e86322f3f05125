package game;

import unnamed.MathUtil;
import unnamed.Graphics;
import unnamed.Sprite;

/**
 * An animated projectile using sprite data 4.  Its animation and speed are
 * picked by {@link #variant}; width 1 selects a separate behaviour that
 * checks hits against {@link StageManager#sprites}.
 *
 * <p>On reaching a limit or after a hit it plays animation 6 once.</p>
 */
final class AnimatedActor extends Body {

    // -------------------------------------------------------------------------
    // Instance State
    // -------------------------------------------------------------------------

    /**
     * Projectile variant, selecting the animation:
     * <ul>
     *   <li>0 – animation 0</li>
     *   <li>1 – animation 1</li>
     *   <li>2 – animation 4</li>
     *   <li>3 – animation 10</li>
     *   <li>4 – animation 8, with its own box handling</li>
     * </ul>
     */
    private byte variant = 0;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Convenience constructor with width 8.
     *
     * @param x         spawn X
     * @param y         spawn Y
     * @param angle     travel angle
     * @param variant       projectile variant
     * @param spriteLayer value stored in {@code spriteLayer}
     */
    public AnimatedActor(int x, int y, int angle,
                         byte variant, int spriteLayer) {
        this(x, y, angle, variant, spriteLayer, (byte) 8);
    }

    /**
     * Creates an animated projectile and applies the animation for
     * {@code variant}.
     *
     * @param x        spawn X
     * @param y        spawn Y
     * @param angle    travel angle
     * @param variant      projectile variant (0–4)
     * @param spriteLayer value stored in {@code spriteLayer}
     * @param width  value stored in {@code width}
     */
    public AnimatedActor(int x, int y, int angle,
                         byte variant, int spriteLayer, byte width) {
        super(x, y, angle);

        this.width = width;
        this.variant  = variant;

        // Direction 8 when the angle lies in [halfSize, 3 * halfSize], else 2.
        this.setDirection((byte) 2);
        // The sprite faces direction 8 when the angle lies in the left half-turn.
        if (angle >= GameUtils.halfSize && angle <= GameUtils.halfSize * 3) {
            this.setDirection((byte) 8);
        }

        if (this.sprite == null) {
            this.sprite = new Sprite(StageManager.getCachedData(4));
        }

        // Width 1 uses sequence 11, whatever the variant; other widths take the variant's set.
        if (this.width == 1) {
            this.sprite.setSequence(11);
            this.sprite.setAnimation(0);
            this.sprite.setLooping(true);
        } else if (this.variant == 0) {
            this.sprite.setSequence(0);
            this.sprite.setAnimation(0);
            this.sprite.setLooping(true);
        } else if (this.variant == 1) {
            this.sprite.setSequence(1);
            this.sprite.setAnimation(0);
            this.sprite.setLooping(true);
        } else if (this.variant == 2) {
            this.sprite.setSequence(4);
            this.sprite.setAnimation(0);
            this.sprite.setLooping(true);
        } else if (this.variant == 4) {
            this.sprite.setSequence(8);
            this.sprite.setAnimation(0);
            this.sprite.setLooping(true);
        } else if (this.variant == 3) {
            this.sprite.setSequence(10);
            this.sprite.setAnimation(0);
            this.sprite.setLooping(true);
        }

        // Boxes are built after the animation is chosen so they match its frames.
        this.onStateEnter();

        // Set travel speed based on variant.
        int speed = 7;
        if (this.variant == 1) {
            speed = 9;
        } else if (this.variant == 2) {
            speed = 7;
        } else if (this.variant == 3) {
            speed = 14;
        }

        // Width 1 always moves at speed 12, whatever the variant.
        if (this.width == 1) {
            speed = 12;
        }

        // The step is fixed at construction time; the angle is not read again.
        this.stepX          = speed * MathUtil.cos(angle);
        this.stepY          = speed * MathUtil.sin(angle);
        this.spriteLayer = spriteLayer;
    }

    // -------------------------------------------------------------------------
    // Update / AI
    // -------------------------------------------------------------------------

    @Override
    public final void keepInBounds() {
        // Skipped when stageKind is 1.
        if (StageManager.stageKind != 1) {
            super.keepInBounds();
        }
    }

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    @Override
    public final void render(Graphics g) {
        if (StageManager.stageKind == 1) {
            // Draw the sprite at posX/posY directly and advance its frame.
            if (this.sprite != null) {
                // Stage kind 1 draws at raw coordinates with no scroll offset and advances the
                // frame itself.
                this.sprite.draw(g, this.posX, this.posY);
                this.sprite.update();
            }
        } else {
            super.render(g);
        }
    }

    // -------------------------------------------------------------------------
    // State / Events
    // -------------------------------------------------------------------------

    @Override
    public final void onReachLimit() {
        if (this.width == 1) {
            super.onReachLimit();
            return;
        }

        // Stop, enter state 3 and play animation 6 once.
        this.clearVelocity();
        this.setState2((byte) 3);
        this.sprite.setSequence(6);
        this.sprite.setAnimation(0);
        this.sprite.setLooping(false);
    }

    @Override
    public final void onAfterUpdate() {
        if (this.width == 1) {
            // Test the attack box against the boxes of every sprite except width 6.
            if (!this.visible && this.getState() != 3 && this.attackBoxes != null) {
                if (GameUtils.isNotEmpty(StageManager.sprites)) {
                    for (int i = 0; i < StageManager.sprites.size(); i++) {
                        Actor terrain = (Actor) StageManager.sprites.elementAt(i);
                        // Width-6 sprites and sprites with no tiles are skipped. The test uses
                        // collisionBoxes, which are assumed to be present whenever getTiles is
                        // non-null.
                        if (terrain.width == 6 || terrain.getTiles() == null) {
                            continue;
                        }
                        for (int j = 0; j < terrain.collisionBoxes.length; j++) {
                            if (GameUtils.rectsOverlap(this.attackBoxes[0], terrain.collisionBoxes[j])) {
                                this.attacking         = true;
                                terrain.receiveHit(this.spriteLayer);
                                break;
                            }
                        }
                        // Stops at the first sprite hit, so each projectile damages only one
                        // target.
                        if (this.attacking) {
                            // Hit: enter state 3 and play animation 6 once.
                            this.setState2((byte) 3);
                            this.sprite.setSequence(6);
                            this.sprite.setAnimation(0);
                            this.sprite.setLooping(false);
                            break;
                        }
                    }
                }
            }

            // Flag once off screen.
            if (!this.visible && !StageManager.isVisibleArea(this.posX, this.posY)) {
                this.visible = true;
            }
        } else {
            // If attacking and not yet in state 3, play animation 6 once.
            if (this.state != 3 && this.attacking) {
                this.sprite.setSequence(6);
                this.sprite.setAnimation(0);
                this.sprite.setLooping(false);
                this.state         = 3;
                this.attacking = false;
            }
        }
    }

    @Override
    public final boolean isVisible() {
        if (StageManager.stageKind == 1) {
            // True when animation 6 is done in state 3 or the position leaves the world.
            if (this.state == 3 && this.isAnimationDone()
                    || this.posX < 0
                    || this.posY < 0
                    || this.posX > GameConfig.WORLD_W
                    || this.posY > GameConfig.WORLD_H) {
                return true;
            }
            return false;
        }
        return super.isVisible();
    }

    @Override
    public final void onStateEnter() {
        if (this.variant != 4) {
            super.onStateEnter();
            return;
        }

        // Variant 4 takes its boxes from box group 0 at the current position.
        if (this.sprite == null) {
            return;
        }

        this.hitbox = null;

        if (this.collisionBoxes != null) {
            for (int i = 0; i < this.collisionBoxes.length; i++) {
                this.collisionBoxes[i] = null;
            }
            this.collisionBoxes = null;
        }

        if (this.sprite.getBoxLayerCount() >= 1) {
            // getBoxes returns world coordinates, so the position is subtracted below.
            this.collisionBoxes = (short[][]) this.sprite.getBoxes(0, this.posX, this.posY);
        }

        if (this.collisionBoxes != null) {
            if (this.collisionBoxes.length > 0) {
                this.hitbox = new short[4];
                System.arraycopy(this.collisionBoxes[0], 0, this.hitbox, 0, 4);
            }

            if (this.hitbox != null) {
                // Drop global X and Y offsets so hitbox is relative to the actor.
                this.hitbox[0] -= this.posX;
                this.hitbox[1] -= this.posY;
            }
        }
    }
}
