/*
 * Runs a boss that moves left to a target x, bobs up and down between two limits, sweeps an arm
 * that throws pairs of sparks, and fires four-shot volleys of BossBullet. onAiTick drives all of
 * this once per tick through shared fields. animMode picks the arm sweep and cycleCount counts
 * finished sweeps. attackPhase, attackTimer and shotCount pace the volley, and restTimer restarts
 * sweeping after a calm volley. init creates the sprites before calling setAnimMode and setState2,
 * which both use them. Entering state 3 switches the tick and render to a falling death with a
 * burst of up to six extra sprites.
 */
package game;

import unnamed.Graphics;
import unnamed.MathUtil;
import unnamed.Point;
import unnamed.RandomUtil;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.Viewport;
import java.util.Vector;

// Boss enemy
final class BossMonster extends Actor {
    /**
     * Left limit of the approach: onAiTick moves the boss left 5 a tick until it gets here.
     */
    private int targetX;
    /**
     * Bounds of the vertical bob, set by init to 20 above and below the starting y.
     */
    private int minY;
    private int maxY;
    private Sprite bodySprite;
    private Sprite armSprite;
    private Sprite tailSprite;
    /**
     * Sheet shared by every boss: loaded by the first init and cleared by release.
     */
    private static SpriteData spriteSheet;
    /**
     * Arm sweep: 0 and 1 are the two sweep directions, and any other value (2) is idle.
     */
    private byte animMode = 0;
    private boolean enraged = false;
    private short restTimer = 0;
    private int cycleCount = 0;
    /**
     * 1 raises posY, 2 lowers it, 0 holds still; it stays 0 until the charge timer runs out.
     */
    private byte verticalDir = 0;
    /**
     * Spark angles for each firing slot of sweep mode 0, built from halfSize and running from 2¼
     * halfSize down to halfSize; rightOffsets holds the same values in rising order for mode 1.
     */
    private int[] leftOffsets = {(GameUtils.halfSize << 1) + GameUtils.halfSize / 4, GameUtils.halfSize << 1, GameUtils.halfSize + GameUtils.halfSize * 3 / 4, GameUtils.halfSize + (GameUtils.halfSize << 1) / 4, GameUtils.halfSize + GameUtils.halfSize / 4, GameUtils.halfSize};
    private int[] rightOffsets = {GameUtils.halfSize, GameUtils.halfSize + GameUtils.halfSize / 4, GameUtils.halfSize + (GameUtils.halfSize << 1) / 4, GameUtils.halfSize + GameUtils.halfSize * 3 / 4, GameUtils.halfSize << 1, (GameUtils.halfSize << 1) + GameUtils.halfSize / 4};
    /**
     * Arm frames that fire; a frame's index in this table picks the angle slot, and both tables
     * hold the same frames.
     */
    private static short[] rightFrames = {1, 3, 5, 7, 9, 11};
    private static short[] leftFrames = {1, 3, 5, 7, 9, 11};
    /**
     * Angle of the last spark pair, so a firing frame that stays on screen for several ticks fires
     * only once.
     */
    private int lastOffset;
    private byte attackPhase = 0;
    private byte shotCount = 0;
    private short attackTimer = 0;
    /**
     * Ticks the boss waits after init before it starts to bob and attack.
     */
    private static byte chargeTime = GameMain.frameDelay;
    /**
     * Death-burst sprites with per-slot offsets from the boss, allocated when setState2 enters
     * state 3.
     */
    private Sprite[] minionSprites;
    private int[] minionOffsetX;
    private int[] minionOffsetY;
    private int minionCount = 0;

    public BossMonster(int x, int y, byte dir, int targetX) {
        super(x, y, dir);
        this.targetX = targetX;
        // Width 10 tags the boss; entering state 3 spares sprites with this width.
        this.width = 10;
        this.init();
        this.team = -1;
    }

    public final boolean isVisible() {
        // True only after the boss is out of health and has fallen more than 123 below the
        // scrolled view's y plus WORLD_H.
        return this.health <= 0 && this.posY > Viewport.scroll.y + GameConfig.WORLD_H + 123;
    }

    public final void init() {
        BossMonster self = this;
        if (spriteSheet == null) {
            (spriteSheet = new SpriteData()).load("/monster/h1.dat", null, null);
        }

        // Sprites are created only on the first call; later calls just reset animations, and
        // transform 2 mirrors all four for a boss facing direction 2.
        if (self.sprite == null) {
            self.sprite = new Sprite(spriteSheet);
            self.bodySprite = new Sprite(spriteSheet);
            self.armSprite = new Sprite(spriteSheet);
            self.tailSprite = new Sprite(spriteSheet);
            if (self.direction == 2) {
                self.sprite.setTransform(2);
                self.bodySprite.setTransform(2);
                self.armSprite.setTransform(2);
                self.tailSprite.setTransform(2);
            }
        }

        self.sprite.setSequence(0);
        self.bodySprite.setSequence(0);
        self.bodySprite.setAnimation(3);
        self.bodySprite.setLooping(true);
        self.tailSprite.setSequence(0);
        self.tailSprite.setAnimation(10);
        self.tailSprite.setLooping(false);
        // Starts with an idle arm and state 0; the first tick moves state 0 on to 78.
        self.setAnimMode((byte) 2);
        this.setState2((byte) 0);
        super.setMaxHealth(1000);
        this.power = 2000;
        this.velocityX = 0;
        this.velocityY = 0;
        // Bob range is 40 high around the spawn y: posY 100 gives 80 to 120.
        this.minY = this.posY - 20;
        this.maxY = this.posY + 20;
        this.onStateEnter();
    }

    /**
     * Mode 0 plays arm animation 4, mode 1 plays 5, and anything else plays 9; none loop, so
     * isFinished marks the end of a sweep.
     */
    private void setAnimMode(byte animMode) {
        this.animMode = animMode;
        int frame = 9;
        if (this.animMode == 0) {
            frame = 4;
        } else if (this.animMode == 1) {
            frame = 5;
        }
        this.armSprite.setAnimation(frame);
        this.armSprite.setLooping(false);
    }

    public final void onAiTick() {
        // The whole tick is skipped while the side player is in state 4.
        if (StageManager.sidePlayer.getState() == 4) {
            return;
        }

        // Example: posX 112 with targetX 100 goes 107, 102, 97, then snaps to 100, so the boss can
        // pass the target by up to 4 for one tick.
        if (this.posX > this.targetX) {
            this.posX -= 5;
        } else {
            this.posX = this.targetX;
        }

        // Counts ticks to chargeTime once, then parks timer at -1; at that point the bob starts
        // with posY decreasing and the first volley is queued.
        if (this.timer >= 0) {
            this.timer++;
            if (this.timer >= chargeTime) {
                this.verticalDir = 2;
                this.attackPhase = 1;
                this.timer = -1;
            }
        }

        // Boxes are rebuilt every tick because the boss moves.
        this.onStateEnter();
        // State 0 turns into 78 at once; state 2 waits for its animation to end, then goes back to
        // 0 while timer is below chargeTime, else to 78.
        switch(this.state) {
            case 0:
                this.setState2((byte) 78);
                break;
            case 2:
                if (this.sprite.isFinished()) {
                    if (this.timer < chargeTime) {
                        this.setState2((byte) 0);
                    } else {
                        this.setState2((byte) 78);
                    }
                }
        }

        // Enrage happens once, at a fifth of max health (200 of 1000); a boss not already in a
        // volley starts one.
        if (!this.enraged && this.health <= (this.maxHealth << 1) / 10) {
            this.enraged = true;
            if (this.attackPhase == 0) {
                this.attackPhase = 1;
            }

            // An idle arm (mode 2) starts sweeping at once; an enraged volley sets no rest timer.
            if (2 == this.animMode) {
                this.setAnimMode((byte) 1);
            }
        }

        if (this.state != 3) {
            BossMonster self = this;
            // Each leg moves 2 a tick, so crossing the 40-high range takes 20 ticks before the
            // direction flips.
            if (this.verticalDir == 1) {
                self.posY += 2;
                if (self.posY >= self.maxY) {
                    self.posY = self.maxY;
                    self.verticalDir = 2;
                }
            } else if (self.verticalDir == 2) {
                self.posY -= 2;
                if (self.posY <= self.minY) {
                    self.posY = self.minY;
                    self.verticalDir = 1;
                }
            }
            if (this.animMode == 0 || self.animMode == 1) {
                int currentFrame = self.armSprite.getFrame();
                // Both tables hold the same frames; the mode only selects which angle array is
                // read.
                short[] table = self.animMode == 0 ? leftFrames : rightFrames;

                // Look up the firing slot for the arm's current frame
                int index;
                int foundIndex = -1;
                for (index = 0; index < table.length; ++index) {
                    if (table[index] == currentFrame) {
                        foundIndex = index;
                        break;
                    }
                }

                // Frames not in the table fire nothing. The second spark of a pair goes an eighth
                // of halfSize further along the sweep: forward in mode 1, back in mode 0.
                if (foundIndex >= 0) {
                    int offset;
                    if (!self.armSprite.isFinished() && (offset = this.animMode == 1 ? self.rightOffsets[foundIndex] : self.leftOffsets[foundIndex]) != this.lastOffset) {
                        this.spawnSpark(offset);

                        this.spawnSpark(offset + (this.animMode == 1 ? 1 : -1) * GameUtils.halfSize / 8);
                        this.lastOffset = offset;
                    }
                }

                // Each finished sweep counts toward four. After the fourth, a calm boss resets
                // lastOffset, idles the arm and queues a volley, while an enraged one keeps
                // alternating.
                if (self.armSprite.isFinished()) {
                    ++self.cycleCount;
                    if (self.cycleCount >= 4) {
                        self.cycleCount = 0;
                        if (!self.enraged) {
                            self.lastOffset = 0;
                            this.setAnimMode((byte) 2);
                            self.attackPhase = 1;
                        } else {
                            this.setAnimMode(self.animMode == 0 ? (byte) 1 : (byte) 0);
                        }
                    } else {
                        this.setAnimMode(self.animMode == 0 ? (byte) 1 : (byte) 0);
                    }
                }
            }

            BossMonster attacker;
            // Volley: each shot waits 14 ticks; four shots make a volley. Calm boss then waits via
            // restTimer before sweeping again; enraged boss fires volleys back to back.
            if ((attacker = this).attackPhase == 1) {
                // Phase 1 only arms the counter and lasts one tick, so successive shots land 15
                // ticks apart.
                attacker.attackPhase = 2;
                attacker.attackTimer = 0;
            } else if (attacker.attackPhase == 2) {
                ++attacker.attackTimer;
                if (attacker.attackTimer >= 14) {
                    BossBullet bullet = new BossBullet(attacker.posX + 18, attacker.posY - 20, GameUtils.halfSize + GameUtils.halfSize / 2);
                    // Even-numbered shots go to the front of the sprite list, odd ones through
                    // addSprite.
                    if (attacker.shotCount % 2 == 0) {
                        StageManager.sprites.insertElementAt(bullet, 0);
                    } else {
                        StageManager.addSprite(bullet);
                    }

                    ++attacker.shotCount;
                    if (attacker.shotCount < 4) {
                        attacker.attackPhase = 1;
                    } else {
                        attacker.shotCount = 0;
                        if (!attacker.enraged) {
                            attacker.attackPhase = 0;
                            attacker.restTimer = 1;
                        } else {
                            attacker.attackPhase = 1;
                        }
                    }
                }
            }

            // Counts from 1 to 17, so a calm boss rests 16 ticks after its volley before sweeping
            // again in mode 1.
            if (this.restTimer > 0) {
                ++this.restTimer;
                if (this.restTimer > 16) {
                    this.restTimer = 0;
                    this.setAnimMode((byte) 1);
                }
            }
        } else {
            // A dying boss falls 8 and drifts 2 right each tick.
            posX += 2;
            posY += 8;

            BossMonster self = this;
            // Adds one burst sprite per tick until six exist, each at a random offset from the
            // boss; slots emptied below are never refilled, since minionCount only grows.
            if (minionCount < self.minionSprites.length) {
                self.minionSprites[self.minionCount] = new Sprite(spriteSheet);
                self.minionSprites[self.minionCount].setAnimation(7);
                self.minionOffsetX[self.minionCount] = RandomUtil.nextBetween(-30, 64);
                self.minionOffsetY[self.minionCount] = RandomUtil.nextBetween(-50, 50);
                ++self.minionCount;
                GameUtils.playSfx(9);
            }

            if (this.minionSprites != null) {
                for (int i = 0; i < this.minionSprites.length; ++i) {
                    // A burst sprite plays animation 7 once and then loops 6; any other finished
                    // one is released and its slot emptied.
                    if (this.minionSprites[i] != null && this.minionSprites[i].isFinished()) {
                        int anim;
                        if ((anim = this.minionSprites[i].getAnimation()) == 7) {
                            this.minionSprites[i].setAnimation(6);
                            this.minionSprites[i].setLooping(true);
                        } else {
                            this.minionSprites[i].release();
                            this.minionSprites[i] = null;
                        }
                    }
                }
            }
        }
    }

    // Fires a projectile from a point on a ring around the boss at the given angle
    private void spawnSpark(int angle) {
        // Ring of radius 38 centred 17 right of posX, with the angle in MathUtil's units.
        int spawnX = this.posX + 17 + GameUtils.round(38 * MathUtil.cos(angle));
        int spawnY = this.posY + GameUtils.round(38 * MathUtil.sin(angle));
        StageManager.addSprite(new AnimatedActor(spawnX, spawnY, angle, (byte) 4, 20));
    }

    public final void onStateEnter() {
        if (this.hitbox == null) {
            // Box layer 1 of the sheet is fetched once and reused as a hitbox relative to the
            // boss.
            this.hitbox = this.sprite.getData().getBox(1, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        // The hitbox at the boss's position is the body the side player's shots hit; a dying boss
        // has none.
        this.collisionBoxes = this.state == 3 ? null : new short[][]{{(short) (this.posX + this.hitbox[0]),
                (short) (this.posY + this.hitbox[1]), this.hitbox[2], this.hitbox[3]}};
    }

    public final void setState2(byte newState) {
        this.state = newState;
        boolean looping = false;
        switch (newState) {
            case 0:
                this.animId = 1;
                break;
            case 2:
                this.animId = 8;
                break;
            // Death: animation 8 loops, six burst slots start empty, and every sprite in the stage
            // list without width 10 gets onReachLimit.
            case 3:
                System.out.println("7777777777777777777777777777");
                this.animId = 8;
                looping = true;
                this.applyAttack();
                BossMonster self = this;
                new Vector();
                self.minionSprites = new Sprite[6];
                self.minionOffsetX = new int[6];
                self.minionOffsetY = new int[6];
                self.minionCount = 0;
                if (GameUtils.isNotEmpty(StageManager.sprites)) {
                    for(int i = 0; i < StageManager.sprites.size(); ++i) {
                        Actor actor;
                        if ((actor = (Actor)StageManager.sprites.elementAt(i)).width != 10) {
                            actor.onReachLimit();
                        }
                    }
                }
                break;
            case 78:
                // With verticalDir 0 neither branch runs, and the previous animId stays.
                if (this.verticalDir == 2) {
                    this.animId = 0;
                } else if (this.verticalDir == 1) {
                    this.animId = 2;
                }
                break;
            default:
                break;
        }

        this.sprite.setAnimation(this.animId);
        this.sprite.setLooping(looping);
        this.onStateEnter();
    }

    public final void render(Graphics g) {
        if (spriteSheet != null) {
            Point scroll;
            // Screen position is world position minus scroll.
            int offsetX = -(scroll = Viewport.getScroll()).x;
            if (this.state != 3) {
                this.sprite.draw(g, this.posX + offsetX, this.posY - scroll.y);
                this.sprite.update();
                this.bodySprite.draw(g, this.posX + offsetX, this.posY - scroll.y);
                this.bodySprite.update();
                this.armSprite.draw(g, this.posX + offsetX, this.posY - scroll.y);
                this.armSprite.update();
                if (this.attackPhase == 2 && this.shotCount % 2 == 1) {
                    return;
                }
            } else {
                this.sprite.draw(g, this.posX + offsetX, this.posY - scroll.y);
                this.sprite.update();
                if (this.minionSprites != null) {
                    for(int i = 0; i < this.minionSprites.length; ++i) {
                        if (this.minionSprites[i] != null) {
                            this.minionSprites[i].draw(g, this.minionOffsetX[i] + this.posX + offsetX, this.minionOffsetY[i] + this.posY - scroll.y);
                            this.minionSprites[i].update();
                        }
                    }
                }
            }

        }
    }

    /**
     * Releases the extra sprites and the shared sheet, nulling the static so the next init loads
     * it again; super.release handles the rest.
     */
    public final void release() {
        StageManager.releaseSprite(this.bodySprite);
        this.bodySprite = null;
        StageManager.releaseSprite(this.armSprite);
        this.armSprite = null;
        StageManager.releaseSprite(this.tailSprite);
        this.tailSprite = null;
        StageManager.releaseSprites(this.minionSprites);
        this.minionSprites = null;
        StageManager.releaseData(spriteSheet);
        spriteSheet = null;
        super.release();
    }
}
