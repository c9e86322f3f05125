/*
 * A platform that moves 2 per tick between two x limits. At one end it makes an animated turn, and
 * at the other it makes a plain timed wait. It carries the player standing on it, calls its
 * owner's onDeath on the first contact, and launches the player in state 71 if they were aboard
 * the tick before. Each onAiTick refreshes the boxes, advances the state and then handles the
 * player. onDeath switches a platform in state 2 to moving and queues an id.
 */
package game;

import unnamed.Sprite;

final class Shuttle extends StageObject {
    private static byte WAIT_FRAMES = GameMain.frameDelay;
    private int waitCounter = 0;
    private int minPos;
    private int maxPos;
    private boolean wasTouching = false;

    public Shuttle(int x, int y, byte facing, int endX, byte initialState) {
        super(GameUtils.identity(x), GameUtils.identity(y), facing);
        int end = GameUtils.identity(endX);
        this.width = 32;
        int start = GameUtils.identity(x);
        // The limits are the sorted pair of start and end, and moveFlags starts pointing toward
        // the end. Example: x 50 and endX 20 give minPos 20, maxPos 50 and moveFlags -1.
        this.minPos = start > end ? end : start;
        this.maxPos = start < end ? end : start;
        this.moveFlags = (byte) (start > end ? -1 : 1);
        this.velocityX = 0;
        this.velocityY = 0;
        this.setState(initialState);
        this.onStateEnter();
    }

    public final void reset() {
        this.spriteIndex = 2;
        this.sprite = new Sprite(StageManager.enemyData);
        this.sprite.setSequence(2);
    }

    public final void onDeath() {
        if (super.state == 2) {
            this.setState((byte) 3);
            // Packs phase above the low 16 bits and the state into them, so phase 5 with state 3
            // gives 327683.
            StageManager.addPendingId(this.phase << 16 | this.getState());
        }

    }

    public final void setState(byte newState) {
        super.setState(newState);
        this.animId = 0;
        boolean looping = false;
        if (newState == 3) {
            this.animId = 1;
            // Only state 3 loops, so the animations of the other states can finish for
            // isAnimationDone.
            looping = true;
        } else if (newState == 74) {
            this.animId = 1;
        } else if (newState == 71) {
            this.animId = 2;
        } else if (newState == 72) {
            this.animId = 3;
        } else if (newState == 73) {
            this.animId = 4;
        }

        this.sprite.setAnimation(this.animId);
        this.sprite.setLooping(looping);
    }

    public final void onAiTick() {
        this.onStateEnter();
        boolean touching;
        if (super.state == 3) {
            // -1 << 1 = -2 and 1 << 1 = 2, so the speed is 2 per tick.
            this.velocityX = this.moveFlags << 1;
            this.posX += this.velocityX;
            if (this.moveFlags == -1) {
                if (this.posX <= this.minPos) {
                    this.posX = this.minPos;
                    // When the facing matches the end reached, it goes to 73 for the animated
                    // turn; otherwise it goes to 74 for a wait of WAIT_FRAMES ticks.
                    if (this.direction == 8) {
                        this.setState((byte) 73);
                    } else {
                        this.setState((byte) 74);
                    }
                }
            } else if (this.posX >= this.maxPos) {
                this.posX = this.maxPos;
                if (this.direction == 2) {
                    this.setState((byte) 73);
                } else {
                    this.setState((byte) 74);
                }
            }
        } else if (((Entity) this).state == 71) {
            this.velocityX = 0;
            if (this.isAnimationDone()) {
                this.setState((byte) 72);
            }
        } else if (((Entity) this).state == 72) {
            this.velocityX = 0;
            if (this.isAnimationDone()) {
                this.setState((byte) 73);
                this.moveFlags = (byte) (-this.moveFlags);
            }
        } else if (((Entity) this).state == 74) {
            this.velocityX = 0;
            ++this.waitCounter;
            if (this.waitCounter >= WAIT_FRAMES) {
                this.waitCounter = 0;
                this.setState((byte) 3);
                this.moveFlags = (byte) (-this.moveFlags);
            }
        } else if (73 == ((Entity) this).state) {
            this.clearVelocity();
            ++this.waitCounter;
            if (this.waitCounter >= WAIT_FRAMES) {
                this.waitCounter = 0;
                // State 73 is entered twice during the turn. Coming from 3 it leads into 71, and
                // coming from 72 it leads back to 3, with moveFlags already reversed on leaving
                // 72.
                if (this.prevState == 3) {
                    this.setState((byte) 71);
                } else if (this.prevState == 72) {
                    this.setState((byte) 3);
                }
            }
        }

        // grounded makes the owner's onDeath a one-time call on first contact outside state 2.
        if ((touching = this.collidesWithPlayer()) && !this.grounded
                && ((Entity) this).state != 2) {
            if (this.owner != null) {
                this.owner.onDeath();
            }

            this.grounded = true;
        }

        this.target.onStateEnter();
        // carry the player standing on top
        if (touching) {
            this.target.statusFlags |= 4;
            // The target is placed so its hitbox bottom, posY + hitbox[1] + hitbox[3], lands on
            // this platform's hitbox[1]. With 200, -40 and 40, the target's posY becomes 200.
            this.target.posY = this.hitbox[1]
                    - (this.target.hitbox[1] + this.target.hitbox[3]);
            // The target is carried sideways only while it is not moving on its own.
            if (this.target.velocityX == 0) {
                this.target.posX += this.velocityX;
            }
        }

        // This uses the previous tick's contact, so a player who was aboard when state 71 began
        // gets velocityX 4 or -4 by facing and velocityY 10.
        if (((Entity) this).state == 71 && this.wasTouching) {
            this.target.setState((byte) 8);
            if (this.direction == 2) {
                this.target.velocityX = 4;
            } else {
                this.target.velocityX = -4;
            }

            this.target.velocityY = 10;
        }

        this.wasTouching = touching;
    }
}
