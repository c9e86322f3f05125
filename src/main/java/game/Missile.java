/*
 * A horizontal projectile actor. The constructor puts it in flight state 23. Each onAiTick then
 * moves it, rebuilds its attack box from the sprite and tests that box against the boxes of the
 * actors in StageManager.sprites. A hit applies damage, knockback and facing to the target and
 * switches to impact state 24. The visible flag is raised after 256 px of travel or when the
 * impact animation ends.
 */
package game;

import unnamed.Graphics;
import unnamed.MathUtil;
import unnamed.Sprite;

final class Missile extends Actor {
    /**
     * Indexes both damageByLevel and speedByLevel, so only 0 to 3 are in range; setState2 also
     * uses level - 1 as the flight animation id.
     */
    private byte level = 0;
    /**
     * Stored as the sprite layer, and through getSpriteLayer it sets the damage per hit (8, 12 or
     * 16 by level).
     */
    private static byte[] damageByLevel = new byte[]{0, 8, 12, 16};
    /**
     * Spawn X, kept so onAiTick can measure how far the missile has travelled.
     */
    private int originX;
    /**
     * Horizontal speed per level; level 0 does not move.
     */
    private static byte[] speedByLevel = new byte[]{0, 9, 9, 9};

    public Missile(int x, int y, byte direction, byte level) {
        super(x, y, direction);
        this.level = level;
        this.width = 2;
        // A sprite is built here only when the superclass has not already supplied one.
        if (this.sprite == null) {
            this.sprite = new Sprite(StageManager.getCachedData(5));
        }
        this.timer = 0;
        // Direction 8 selects transform 2, which mirrors the sprite; every other direction draws
        // it untransformed.
        int i = this.direction == 8 ? 2 : 0;
        this.sprite.setTransform(i);
        this.setState2((byte)23);
        this.originX = x;
        this.spriteLayer = damageByLevel[this.level];
    }

    @Override
    public final void setState2(byte newState) {
        this.timer = 0;
        this.state = newState;
        this.sprite.setSequence(1);
        boolean loop = true;
        this.pendingAttack = 1;
        // Levels 1..3 map to animations 0..2; the impact state 24 uses animation 3 once without
        // looping.
        int animId = this.level - 1;
        if (newState == 24) {
            animId = 3;
            loop = false;
        }
        this.sprite.setAnimation(animId);
        this.sprite.setLooping(loop);
    }
    @Override
    public final boolean isVisible() {
        // Reports true once the visible flag is set, or as soon as the position falls outside
        // StageManager's visible area.
        return this.visible || !StageManager.isVisibleArea(this.posX, this.posY);
    }

    @Override
    public final void onAiTick() {
        if (this.getState() == 23) {
            // Direction 2 moves right and any other direction moves left, so level 2 gives +9 or
            // -9 px per tick; level 0 stays still.
            this.velocityX = (this.direction == 2 ? 1 : -1) * speedByLevel[this.level];
            super.advancePosition();
            // Runs after the move so the attack box tested below matches the new position.
            this.onStateEnter();
            if (GameUtils.isNotEmpty(StageManager.sprites)) {
                int i;
                for (i = 0; i < StageManager.sprites.size(); ++i) {
                    Actor a = (Actor)StageManager.sprites.elementAt(i);
                    // Width 2 is the width the constructor gives every Missile, so this test makes
                    // missiles skip one another, including this one.
                    if (a.width == 6) continue;
                    if (a.width == 20) continue;
                    if (a.width == 2) continue;
                    if (a.width == 8) continue;
                    short[][] boxes = a.getTiles();
                    if (this.attackBoxes == null || boxes == null) continue;
                    for (int j = 0; j < boxes.length; ++j) {
                        // Only the first attack box is tested against each of the actor's boxes.
                        if (!GameUtils.rectsOverlap(this.attackBoxes[0], boxes[j])) continue;
                        // An actor of width 39 stops the missile but takes no damage or knockback.
                        if (a.width != 39) {
                            a.setDirY((byte)1);
                            a.setSpawnCode(-1);
                            a.setDirection(this.isFacingLeft() ? (byte)2 : (byte)8);
                            // Damage is getSpriteLayer(), tripled against team 0 actors; a value
                            // of 12 deals 36.
                            a.receiveHit(this.getSpriteLayer() * (a.team == 0 ? 3 : 1));
                        }
                        this.attacking = true;
                        // The break ends only this actor's box loop. The outer loop keeps going,
                        // so one missile can hit several actors in the same tick.
                        break;
                    }
                }
                if (this.attacking) {
                    this.setState2((byte)24);
                }
            }
            // Example: a missile spawned at x 100 raises the flag once posX reaches 356 or drops
            // to -156.
            if (MathUtil.abs((int)(this.posX - this.originX)) >= 256) {
                this.visible = true;
            }
        } else if (this.isAnimationDone()) {
            this.visible = true;
        }
    }

    /**
     * Clears the previous box rows before dropping the array, then takes the layer 1 boxes at the
     * current position. With fewer than two box layers, attackBoxes stays null and the hit scan
     * skips every actor.
     */
    public final void onStateEnter() {
        if (this.attackBoxes != null) {
            for (int i = 0; i < this.attackBoxes.length; ++i) {
                this.attackBoxes[i] = null;
            }
            this.attackBoxes = null;
        }
        if (this.sprite.getBoxLayerCount() >= 2) {
            this.attackBoxes = (short[][])this.sprite.getBoxes(1, this.posX, this.posY);
        }
    }

    @Override
    public final void render(Graphics g) {
        super.renderWith(g);
    }
}
