/*
 * Holds the state every game object shares: position and its previous value, velocity, direction,
 * health, status bits and collision boxes, plus hooks that subclasses override for reset, state
 * changes, AI ticks and death. A step of movement runs through advancePosition, which saves the
 * old position and adds the velocity, then keepInBounds, which pulls the hitbox back inside the
 * stage or viewport bounds. applyFallDamage compares the current y with the top of the current
 * fall. render draws the sprite relative to the viewport scroll and then steps its animation. The
 * static enabled, paused and godMode flags hold one value for all entities.
 */
package game;

import unnamed.Graphics;
import unnamed.Point;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.Viewport;

public class Entity
implements GameConfig {
    public int phase;
    public static boolean enabled = true;
    public boolean visible;
    public static boolean paused = false;
    public static boolean godMode = false;
    /**
     * Changed through setState, which first copies the old value into prevState.
     */
    protected byte state;
    protected byte animFrame;
    protected byte prevState;
    protected byte animId;
    protected int posX;
    protected int posY;
    protected int prevX;
    protected int prevY;
    public int health;
    public byte dirX;
    public boolean dead;
    public byte dirY;
    public int spriteLayer = 4;
    public boolean grounded;
    public int width;
    public int height;
    protected int maxHealth = 0;
    public boolean attacking = false;
    public boolean invulnerable = false;
    public int velocityX;
    public int velocityY;
    /**
     * Bits rebuilt by updateMoveFlags: 2 for +x, 8 for -x, 4 for +y and 1 for -y.
     */
    public byte moveFlags;
    /**
     * 8 means facing left (isFacingLeft); flipDirection swaps 8 and 2 and turns any other value
     * into 8.
     */
    public byte direction;
    public byte pendingAttack;
    public Player target;
    /**
     * Bit 4 is read as standing on ground by isOnGround and applyFallDamage; the base reset clears
     * all bits.
     */
    public byte statusFlags;
    public Sprite sprite;
    /**
     * Last fall-damage step charged in the current fall; -1 means none yet.
     */
    int segmentIndex = 0;
    /**
     * Smallest y seen since the entity was last grounded or stopped descending, so the top of the
     * current fall, since falling raises posY.
     */
    public int peakY;
    public short[][] collisionBoxes;
    public short[][] attackBoxes;
    /**
     * Laid out as [x offset, y offset, width, height] relative to posX/posY, as keepInBounds reads
     * it.
     */
    public short[] hitbox;
    Entity owner;
    /**
     * Set by keepInBounds whenever it pushes the entity back horizontally, and cleared at the
     * start of each call.
     */
    boolean hitWall = false;

    /**
     * Sets the previous position too, so the jump leaves no movement between previous and current
     * position.
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.prevX = x;
        this.prevY = y;
    }

    /**
     * Null gives 0; bytes are signed, so {-36, -26, -15, -8, -4} sums to -89.
     */
    public static int sumBytes(byte[] arrby) {
        int n;
        if (arrby == null) {
            n = 0;
            return n;
        }
        n = 0;
        for (int i = 0; i < arrby.length; ++i) {
            n += arrby[i];
        }
        return n;
    }

    /** 2 draws the entity after the player, in front of it: LabDog, which leaps onto the player. */
    public byte getLayer() {
        return 0;
    }

    public final void setDirX(byte dirX) {
        this.dirX = dirX;
    }

    public final void setDirY(byte dirY) {
        this.dirY = dirY;
    }

    public final boolean isOnGround() {
        return (this.statusFlags & 4) != 0;
    }

    public final int getHealth() {
        return this.health;
    }

    public final short[][] getTiles() {
        return this.collisionBoxes;
    }

    public final short[][] getAttackBoxes() {
        return this.attackBoxes;
    }

    public final short[] getHitbox() {
        return this.hitbox;
    }

    public int getSpriteLayer() {
        return this.spriteLayer;
    }

    protected boolean isImmune() {
        return false;
    }

    public final void flipDirection() {
        this.direction = this.direction == 8 ? (byte)2 : (byte)8;
    }

    /**
     * Rebuilt from zero on each call, and a zero velocity leaves that axis with no bit. Velocity
     * (-3, 5) gives 8 | 4 = 12.
     */
    public void updateMoveFlags() {
        byte by;
        this.moveFlags = 0;
        if (this.velocityX > 0) {
            by = this.moveFlags;
            this.moveFlags = (byte)(by | 2);
            by = this.moveFlags;
            this.moveFlags = (byte)(by & -9);
        } else if (this.velocityX < 0) {
            by = this.moveFlags;
            this.moveFlags = (byte)(by | 8);
            by = this.moveFlags;
            this.moveFlags = (byte)(by & -3);
        }
        if (this.velocityY > 0) {
            by = this.moveFlags;
            this.moveFlags = (byte)(by | 4);
            by = this.moveFlags;
            this.moveFlags = (byte)(by & -2);
        } else if (this.velocityY < 0) {
            by = this.moveFlags;
            this.moveFlags = (byte)(by | 1);
            by = this.moveFlags;
            this.moveFlags = (byte)(by & -5);
        }
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    public void clearVelocity() {
        this.velocityX = 0;
        this.velocityY = 0;
    }

    /** Called on every entity when the stage timer runs out; stops the sprite. */
    public void onTimeOver() {
        if (this.sprite != null) {
            this.sprite.setPaused(true);
        }
    }

    public final boolean isAnimationDone() {
        return this.sprite != null && this.sprite.isFinished();
    }

    public final void takeDamage(int damage) {
        this.health -= damage;
    }

    public final void heal(int amount) {
        // Always adds 200 and ignores amount, capping at maxHealth.
        int n2 = this.health + 200;
        this.health = n2;
        if (this.health >= this.maxHealth) {
            this.health = this.maxHealth;
        }
    }

    public final void setMaxHealth(int amount) {
        this.health = this.maxHealth = GameMain.scaleWidth(amount);
    }

    public boolean isVisible() {
        return this.visible;
    }

    public final boolean isFacingLeft() {
        return this.direction == 8;
    }

    public void applyFallDamage() {
        // Skipped once health is gone or in state 18. Grounded resets the peak; while falling, the
        // drop below the peak decides the damage.
        if (this.health > 0 && this.state != 18 && this.state != 18) {
            if ((this.statusFlags & 4) != 0) {
                this.peakY = this.posY;
                this.segmentIndex = -1;
            } else if (this.peakY < this.posY) {
                int n;
                // Fall distance in pixels below the peak.
                int n2 = this.posY - this.peakY;
                // A long enough fall is fatal; shorter high falls deal damage in steps
                if (n2 >= 576) {
                    this.takeDamage(this.health);
                } else if (n2 >= 384) {
                    // The first 24-pixel step of the band charges 99, each later one 50, once.
                    n = (n2 - 384) / 24;
                    // For a drop of 384, n = 0 and 99 is taken, with segmentIndex becoming 0. At
                    // 432, n = 2 and 50 * 2 = 100 more is taken. At 576 or more, all remaining
                    // health goes.
                    if (n > this.segmentIndex) {
                        if (this.segmentIndex == -1) {
                            this.takeDamage(99);
                        } else {
                            this.takeDamage(50 * (n - this.segmentIndex));
                        }
                        this.segmentIndex = n;
                    }
                }
            } else {
                // Not below the peak (rising or level), so this point becomes the new peak and the
                // step count restarts.
                this.peakY = this.posY;
                this.segmentIndex = -1;
            }
        }
    }

    /**
     * True only when n is non-zero and no tile sampled inside box arrs ([x, y, width, height]),
     * shifted by n and by 10 in y, is solid; n equal to 0 gives false. Columns are sampled every
     * tileWidth from the left edge up to, but not including, the right edge. Rows are sampled
     * every tileHeight through the bottom edge inclusive.
     */
    public final boolean hasBlockingTile(int n, int n2, short[] arrs) {
        boolean bl = false;
        int n6 = this.posX + n;
        int n7 = this.posY + 10;
        if (n != 0) {
            // The box is probed at its x offset whichever way the entity moves.
            int n5 = n6 + arrs[0];
            int n3 = n6 + arrs[0] + arrs[2];
            bl = true;
            for (int n4 = n5; n4 < n3; n4 += Screen.tileWidth) {
                for (int n8 = n7 + arrs[1]; n8 <= n7 + arrs[1] + arrs[3]; n8 += Screen.tileHeight) {
                    if (StageManager.getTileAtPixel(n4, n8) != 0) {
                        return false;
                    }
                }
            }
        }
        return bl;
    }

    /** Builds or rebuilds the entity (its sprite); the StageObject constructor calls it. */
    public void reset() {
        // The base version only clears every status bit, ground contact included.
        this.statusFlags = 0;
    }

    public void onStateEnter() {
    }

    public int getPosX() {
        // Each call also resets the viewport's x offset to half the view width.
        Viewport.setOffsetX(GameConfig.VIEW_W / 2);
        return this.posX;
    }

    /** The y the camera centres on while it follows the entity: for a camera point, its own y. */
    public int getCenterY() {
        return this.posY;
    }

    public final byte getState() {
        return this.state;
    }

    public Entity() {
    }

    public Entity(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void advancePosition() {
        // prev is saved before the velocity is added, so prevX/prevY hold the position before this
        // step.
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX += this.velocityX;
        this.posY += this.velocityY;
    }

    public void onAiTick() {
    }

    public final void setOwner(Entity entity) {
        this.owner = entity;
    }

    public void onDeath() {
    }

    public void keepInBounds() {
        // With no hitbox nothing is clamped. In boss or fly mode, x is limited only by 0 and the
        // viewport bounds, and the left viewport clamp adds 7 px. Otherwise x is first kept within
        // the tile map width and then within the viewport bounds. Example: hitbox[0] = -8 and posX
        // = 3 give a left edge of -5, so posX becomes 8.
        if (this.hitbox == null) {
            return;
        }
        this.hitWall = false;
        if (StageManager.bossMode || StageManager.flyMode) {
            Entity entity = this;
            if (this.hitbox == null) {
                return;
            }
            entity.hitWall = false;
            int n = entity.posX + entity.hitbox[0];
            int n2 = entity.posY + entity.hitbox[1];
            int n3 = entity.posX + entity.hitbox[2] + entity.hitbox[0] - 1;
            if (n < 0) {
                entity.posX = -entity.hitbox[0];
                entity.hitWall = true;
            }
            if (Viewport.bounded) {
                if (n < Viewport.boundLeft) {
                    entity.posX = Viewport.boundLeft - entity.hitbox[0] + 7;
                    entity.hitWall = true;
                } else if (n3 > Viewport.boundRight - 1) {
                    entity.posX = Viewport.boundRight - 1 - entity.hitbox[0] - entity.hitbox[2];
                    entity.hitWall = true;
                }
            }
            // A negative y is lifted to 2 with prevY one less, so the last step reads as a move of
            // +1 in y.
            if (entity.posY < 0) {
                entity.posY = 2;
                entity.prevY = entity.posY - 1;
            }
            // A hitbox top above 0 is moved so that the top sits exactly at 0.
            if (n2 < 0) {
                entity.posY = -entity.hitbox[1];
                entity.prevY = entity.posY - 1;
            }
            return;
        }
        int n = this.posX + this.hitbox[0];
        int n4 = this.posY + this.hitbox[1];
        // n5 is the last pixel the box covers, hence the -1.
        int n5 = this.posX + this.hitbox[2] + this.hitbox[0] - 1;
        if (n < 0) {
            this.posX = -this.hitbox[0];
            this.hitWall = true;
        } else if (n5 > StageManager.tileMap.getWidth() - 1) {
            this.posX = StageManager.tileMap.getWidth() - 1 - this.hitbox[0] - this.hitbox[2];
            this.hitWall = true;
        }
        if (Viewport.bounded) {
            if (n < Viewport.boundLeft) {
                this.posX = Viewport.boundLeft - this.hitbox[0];
                this.hitWall = true;
            } else if (n5 > Viewport.boundRight - 1) {
                this.posX = Viewport.boundRight - 1 - this.hitbox[0] - this.hitbox[2];
                this.hitWall = true;
            }
        }
        if (this.posY < 0) {
            this.posY = 2;
            this.prevY = this.posY - 1;
        }
        if (n4 < 0) {
            this.posY = -this.hitbox[1];
            this.prevY = this.posY - 1;
        }
    }

    public final void setDirection(byte direction) {
        this.direction = direction;
    }

    public void render(Graphics graphics) {
        // Draws at world position minus viewport scroll, then steps the animation, so the drawn
        // frame is the one from before update.
        if (this.sprite != null) {
            Point point = Viewport.getScroll();
            this.sprite.draw(graphics, this.posX - point.x, this.posY - point.y);
            this.sprite.update();
        }
    }

    public boolean isBlocking() {
        return false;
    }

    /** Overridden by Actor (released) and StageScript (left state 0). */
    public boolean isFinished() {
        return false;
    }

    /** Overridden by the stage scripts that draw over the actors. */
    public boolean isLooping() {
        return false;
    }

    /** One hit on the entity; TrunkLevel steps its frames with it. */
    public void advance(boolean animate) {
    }

    public void setState(byte state) {
        this.prevState = this.state;
        this.state = state;
    }

    /**
     * Moves by a delta without touching prevX/prevY, then runs the onStateEnter hook.
     */
    public void translate(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
        this.onStateEnter();
    }

    public void release() {
        // The sprite is released once and nulled so a later call skips it; the owner link is
        // dropped as well.
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
        }
        this.owner = null;
    }
}
