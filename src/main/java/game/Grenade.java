/*
 * A thrown projectile. The constructor sets its horizontal velocity and enters state 4. Each AI
 * tick in state 4 takes the vertical velocity from bobOffsets, moves, and resolves collisions. It
 * then tests its attack box along the path travelled this frame against the target's boxes. A
 * terrain contact or a hit on the target switches it to state 3, and later ticks do nothing. Every
 * setState2 call changes the animation and then calls onStateEnter, which rebuilds the attack box
 * from the new frame.
 */
package game;

import unnamed.Sprite;

/**
 * A projectile whose vertical velocity follows {@link #bobOffsets} frame by
 * frame while it moves horizontally.  When its box overlaps one of the
 * {@link #target} stage's boxes it deals damage and switches to state 3
 * (animation 7).
 */
final class Grenade extends Actor {

    // -------------------------------------------------------------------------
    // Class State
    // -------------------------------------------------------------------------
    /** Vertical velocity per frame; the last entry repeats once reached. */
    private static short[] bobOffsets = {
        (short) -19, (short) -12, (short) -8,  (short) -4,  (short) -2,
        (short)   3, (short)   6, (short)  11, (short)  17, (short)  22,
        (short)  24, (short)  27
    };

    /** Scratch rectangle used for per-step overlap testing. */
    private short[] hitBox = new short[4];

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public Grenade(int x, int y, byte direction, boolean unusedFlag,
                       Player stage, int unusedValue, int speed) {
        super(x, y, direction);
        this.width              = 20;
        this.spriteLayer          = 20;
        this.frozen          = false;
        this.target              = stage;
        Grenade self = this;

        if (self.sprite == null) {
            self.sprite = new Sprite(StageManager.getCachedData(4));
        }

        self.setState2((byte) 4);
        // Direction 8 gives a negative velocity and any other direction a positive one. For
        // example, speed 5 with direction 8 gives -5.
        self.velocityX = (direction == 8 ? -1 : 1) * speed;
    }

    // -------------------------------------------------------------------------
    // Actor Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public final void onAiTick() {
        if (this.getState() != 4) {
            return;
        }

        Grenade self = this;

        // Take the vertical velocity from the table.
        if (self.timer >= bobOffsets.length) {
            // Clamping stops the table index from overflowing. From the twelfth tick on, velocityY
            // stays at 27, a steady fall.
            self.timer = bobOffsets.length - 1;
        }
        self.velocityY = bobOffsets[self.timer];
        self.timer++;

        self.updateMoveFlags();
        self.advancePosition();
        self.resolveCollisions();

        // A nonzero statusFlags after resolveCollisions ends the flight unless frozen is set, and
        // the check below then skips the hit test.
        if (!self.frozen && self.statusFlags != 0) {
            self.setState2((byte) 3);
        }

        if (self.getState() != 4) {
            return;
        }

        if (!self.target.isBlocking()
                && !self.target.hitProof
                && !self.target.dead) {

            short[][] targetBoxes = self.target.getTiles();
            if (targetBoxes != null) {

                // Box layer 1 is read at offset 0,0, so bx and by are offsets from the actor's
                // position. Width and height are copied once because they do not change between
                // sub-steps.
                short bx       = self.attackBoxes[0][0];
                short by       = self.attackBoxes[0][1];
                self.hitBox[2] = self.attackBoxes[0][2];
                self.hitBox[3] = self.attackBoxes[0][3];

                // Test at the midpoint and at the end of this frame's movement.
                for (int subStep = 1; subStep <= 2; subStep++) {
                    // Testing the midpoint as well as the end keeps a fast move from jumping past
                    // a narrow box. For example, with bx -4, prevX 100 and posX 120, sub-step 1
                    // gives 106 and sub-step 2 gives 116. On odd moves the integer division
                    // truncates.
                    self.hitBox[0] = (short) (bx + self.prevX + (self.posX - self.prevX) * subStep / 2);
                    self.hitBox[1] = (short) (by + self.prevY + (self.posY - self.prevY) * subStep / 2);

                    for (int i = 0; i < targetBoxes.length; i++) {
                        if (GameUtils.rectsOverlap(targetBoxes[i], self.hitBox)) {
                            // The damage comes from the spriteLayer the constructor set to 20.
                            int damage = GameMain.scaleWidth(self.getSpriteLayer());
                            self.target.handleDamage(damage);
                            self.setState2((byte) 3);
                            self.attacking         = true;
                            break;
                        }
                    }

                    // Leaving both loops after a hit means handleDamage runs at most once per
                    // tick. State 3 then stops further ticks at the first check.
                    if (self.attacking) {
                        break;
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Overrides
    // -------------------------------------------------------------------------

    @Override
    public final boolean canClimb() {
        return true;
    }

    // -------------------------------------------------------------------------
    // State Management
    // -------------------------------------------------------------------------

    @Override
    public final void onStateEnter() {
        if (this.sprite == null) {
            return;
        }

        this.hitbox = null;

        if (this.attackBoxes != null) {
            for (int i = 0; i < this.attackBoxes.length; i++) {
                this.attackBoxes[i] = null;
            }
        }
        // With fewer than two box layers, attackBoxes and hitbox both stay null after this.
        this.attackBoxes = null;

        if (this.sprite.getBoxLayerCount() >= 2) {
            this.attackBoxes = (short[][]) this.sprite.getBoxes(1, 0, 0);
        }

        if (this.attackBoxes != null && this.attackBoxes.length > 0) {
            this.hitbox = new short[4];
            System.arraycopy(this.attackBoxes[0], 0, this.hitbox, 0, 4);
        }
    }

    @Override
    public final void setState2(byte state) {
        super.setState2(state);

        // State 3 plays animation 7 once; other states loop animation 2.
        int animId  = 2;
        boolean loop = true;

        if (this.getState() == 3) {
            animId = 7;
            loop  = false;
        }

        this.pendingAttack = 1;
        // The local animId picks the sequence, the field this.animId the animation.
        this.sprite.setSequence(animId);
        this.sprite.setAnimation(this.animId);
        this.sprite.setLooping(loop);
        // The boxes are rebuilt after the sequence changes, so they match the frame now shown.
        this.onStateEnter();
    }
}
