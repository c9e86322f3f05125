/*
 * Runs a platform that waits in state 0 until onDeath starts it, pauses briefly in 81, then moves
 * down 3 a tick in 77. At its lower end a one-way platform plays a transform animation (79) and
 * becomes a slope (78); a two-way one stops (2). Both end states record phase and state through
 * StageManager.addPendingId. Every tick it also carries the player and stage sprites standing on
 * it by pinning their y to its own. On the slope it forces the player into state 21 along a
 * diagonal.
 */
package game;

import unnamed.Graphics;
import unnamed.Sprite;

// Moving platform
final class MovingPlatform extends StageObject {
    private int minY = 0;
    private int maxY = 0;
    /**
     * One-way platforms end as a slope instead of stopping.
     */
    private boolean oneWay = false;
    private int pauseTimer;
    /**
     * Pauses in ticks: 5 and 2 times frameDelay.
     */
    private static int longPause = 5 * GameMain.frameDelay;
    private static int shortPause = 2 * GameMain.frameDelay;
    private boolean movingDown = false;
    /**
     * Whether the player stood on it last tick; used to notice stepping off.
     */
    private boolean riderPresent = false;

    public MovingPlatform(int x, int y, int endY, boolean oneWay) {
        super(GameUtils.identity(x), GameUtils.identity(y));
        this.minY = GameUtils.identity(y);
        this.maxY = GameUtils.identity(endY);
        this.oneWay = oneWay;
        // Width 31 tags platforms, and Tether looks for it.
        this.width = 31;
    }

    public final void reset() {
        super.spriteIndex = 3;
        this.sprite = new Sprite(StageManager.enemyData);
        this.sprite.setSequence(3);
        this.setState((byte) 0);
        this.onStateEnter();
    }

    public final void onAiTick() {
        MovingPlatform self = this;
        this.onStateEnter();
        // Going down to maxY ends in 79 or 2; going up to minY, on two-way platforms only, pauses
        // in 80.
        if (self.getState() == 77) {
            self.posY += 3 * (self.movingDown ? 1 : -1);
            if (self.movingDown && self.posY >= self.maxY) {
                self.posY = self.maxY;
                if (self.oneWay) {
                    self.setState((byte) 79);
                } else {
                    self.setState((byte) 2);
                }
            } else if (!self.oneWay && !self.movingDown && self.posY <= self.minY) {
                self.posY = self.minY;
                self.setState((byte) 80);
                self.pauseTimer = 0;
            }
        } else {
            // State 80 waits longPause and then reverses direction; 81 waits shortPause before the
            // first move.
            if (80 == self.getState()) {
                ++self.pauseTimer;
                if (self.pauseTimer >= longPause) {
                    self.pauseTimer = 0;
                    self.movingDown = !self.movingDown;
                    self.setState((byte) 77);
                }
            } else if (81 == self.getState()) {
                ++self.pauseTimer;
                if (self.pauseTimer >= shortPause) {
                    self.pauseTimer = 0;
                    self.setState((byte) 77);
                }
            }

            self.clearVelocity();
        }

        MovingPlatform current;
        // Once the state-79 animation ends, the platform becomes the slope.
        if ((current = this).getState() == 79 && current.isAnimationDone()) {
            current.setState((byte) 78);
        }

        MovingPlatform platform = this;
        boolean playerOn;
        if (playerOn = collidesWithPlayer()) {
            // Of the states this class sets, only the slope 78 reaches this branch, which drives
            // the player in state 21 facing direction 2.
            if (platform.getState() != 2 && platform.getState() != 0 && platform.getState() != 77 && platform.getState() != 80 && platform.getState() != 81 && platform.getState() != 79) {
                platform.target.statusFlags |= 4;
                // State 21 is forced on boarding, and again whenever the player has left it while
                // still on.
                if (!platform.riderPresent || platform.riderPresent && platform.target.getState() != 21) {
                    platform.target.setState((byte) 21);
                    platform.target.setDirection((byte) 2);
                }
                // The player's bottom edge goes to platform y plus how far its right edge is past
                // platform x: a platform at (100, 200) and a right edge at 110 put the feet at
                // 210.
                platform.target.posY = platform.target.posX + platform.target.hitbox[0] + platform.target.hitbox[2] - platform.posX + platform.posY - (platform.target.hitbox[1] + platform.target.hitbox[3]);

            } else {
                platform.target.statusFlags |= 4;
                platform.target.posY = platform.posY;
                // Velocity is cleared only on the landing tick, and only when pendingAttack is 1.
                if (!platform.riderPresent && platform.target.pendingAttack == 1) {
                    platform.target.clearVelocity();
                }
            }
        }

        // The player is parented only while standing on it, so leaving clears the link; another
        // platform leaves the link alone.
        if (playerOn || platform.riderPresent) {
            platform.target.setParent(playerOn ? platform : null);
        }
        platform.riderPresent = playerOn;

        MovingPlatform carrier = platform;
        if (StageManager.sprites != null && StageManager.sprites.size() > 0) {
            for(int i = 0; i < StageManager.sprites.size(); ++i) {
                Entity entity;
                // Other sprites with pendingAttack 0 that touch the platform ride along at its y.
                if ((entity = (Actor)StageManager.sprites.elementAt(i)).pendingAttack == 0 && carrier.collidesWith(entity)) {
                    entity.statusFlags |= 4;
                    entity.posY = carrier.posY;
                }
            }
        }

    }

    public final void onDeath() {
        // Only a waiting platform starts; later calls do nothing.
        if (super.state == 0) {
            this.movingDown = true;
            this.setState((byte) 81);
        }

    }

    public final void setState(byte newState) {
        super.setState(newState);
        this.animId = 0;
        boolean looping = false;
        // States 77 and 81 loop animation 1, 78 plays 2, 79 plays 3, and the rest play 0.
        if (newState != 77 && newState != 81) {
            if (newState == 78) {
                this.animId = 2;
                // The slope is at the bottom end, also when a saved state puts it back.
                this.posY = this.maxY;
                int pendingId;
                // The id packs phase above state: phase 1 in state 78 gives 65614.
                StageManager.addPendingId(pendingId = this.phase << 16 | this.getState());
            } else if (newState == 79) {
                this.animId = 3;
            }
        } else {
            this.animId = 1;
            looping = true;
        }

        this.sprite.setAnimation(this.animId);
        this.sprite.setLooping(looping);
        // Stopping at the bottom records its id the same way.
        if (2 == newState) {
            this.posY = this.maxY;
            int pendingId;
            StageManager.addPendingId(pendingId = this.phase << 16 | this.getState());
        }

    }

    public final void render(Graphics g) {
        super.render(g);
    }
}
