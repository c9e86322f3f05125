/*
 * Drives a block that alternates between two animation states, and that shoves, supports or hurts
 * a target that touches it while also damaging any stage actor overlapping it. Each AI tick first
 * rebuilds the block's collision box through onStateEnter and advances the state once the current
 * animation ends. It then compares this tick's contact (sprite hitbox and collision box against
 * the target's tiles) with the previous tick's flags to pick one outcome. The static push and
 * result boxes are scratch arrays shared by every instance and are rewritten before each overlap
 * test. setState picks the animation for the new state and rebuilds the collision box.
 */
package game;

import unnamed.Graphics;
import unnamed.Sprite;

final class Crusher extends StageObject {
   /**
    * Contact flags from the previous tick; they are cleared whenever the target is out of range or
    * has no health, so coming back into range counts as fresh contact.
    */
   private boolean wasTouching = false;
   private boolean wasTouchingWall = false;
   /**
    * Box from the sprite data for the current animation, rebuilt on each state entry; it stays
    * null until onStateEnter runs with a sprite set.
    */
   private short[] collisionBox;
   /**
    * Shared scratch boxes: a two-pixel-wide strip along one side of the block, and the target's
    * hitbox in world space.
    */
   private static short[] pushBox = new short[4];
   private static short[] resultBox = new short[4];
   private short[] movedBox = new short[4];

   public Crusher(int x, int y, byte direction) {
      super(GameUtils.identity(x), GameUtils.identity(y), direction);
      this.width = 33;
      this.spriteLayer = 60000;
      // Direction 8 starts in state 78, and any other direction starts in state 77.
      if (direction == 8) {
         this.setState((byte)78);
      } else {
         this.setState((byte)77);
      }

   }

   public final void reset() {
      super.spriteIndex = 1;
      this.sprite = new Sprite(StageManager.enemyData);
      this.sprite.setSequence(1);
   }

   public final void render(Graphics g) {
      super.render(g);
   }

   public final void onStateEnter() {
      super.onStateEnter();
      // Without a sprite, the previous collision box is kept.
      if (this.sprite == null) {
         return;
      }

      this.collisionBox = null;
      // Direction 8 passes flip value 2 to the box lookup, and any other direction passes 0.
      int flip = this.direction == 8 ? 2 : 0;
      this.collisionBox = this.sprite.getData().getBox(super.spriteIndex, this.sprite.getAnimation(), 1, 0, this.posX, this.posY, flip, 0, 0);
   }

   public final void onAiTick() {
      // Rebuilds the collision box before the contact tests so it matches the current animation
      // frame.
      this.onStateEnter();
      // States 77 and 78 swap each time their non-looping animation ends, and state 79 returns to
      // 77.
      if (this.state == 77) {
         if (this.isAnimationDone()) {
            this.setState((byte)78);
         }
      } else if (this.state == 78) {
         if (this.isAnimationDone()) {
            this.setState((byte)77);
         }
      } else if (this.state == 79 && this.isAnimationDone()) {
         this.setState((byte)77);
      }

      // The window is asymmetric: with posX 500, the target counts only between x 400 and 700.
      int leftRange = 100;
      int rightRange = 200;
      boolean inRange;
      if (this.target.posX >= this.posX - leftRange && this.target.posX <= this.posX + rightRange) {
         inRange = true;
      } else {
         inRange = false;
      }

      if (inRange && ((Entity)this.target).health > 0) {
         // Lets the target refresh its derived data before its tiles are read.
         this.target.onStateEnter();
         boolean carried = false;
         boolean touching = this.overlapsAnyBox(this.hitbox, this.target.getTiles());
         boolean touchingWall = this.overlapsAnyBox(this.collisionBox, this.target.getTiles());
         boolean supported = false;
         boolean hurt = false;
         // Decide from the previous and current contact whether the target stands on, rides or is hit by the block
         if (!this.wasTouching && !this.wasTouchingWall) {
            if (touching) {
               supported = true;
            }
         } else if (!this.wasTouching && this.wasTouchingWall) {
            if (touching && touchingWall) {
               // Touching both boxes is harmless only in state 78 or on frame 0 of state 77; any
               // other frame hurts the target.
               if (this.getState() != 78 && (this.getState() != 77 || this.sprite.getFrame() != 0)) {
                  hurt = true;
               } else {
                  supported = true;
                  carried = true;
                  // Carrying sets status bit 1, moves the target two pixels along y and zeroes its
                  // vertical speed.
                  this.target.statusFlags |= 1;
                  this.target.posY += 2;
                  this.target.velocityY = 0;
               }
            } else if (touching && !touchingWall) {
               hurt = true;
            }
         } else if (this.wasTouching && !this.wasTouchingWall) {
            if (touching) {
               supported = true;
            }
         } else if (touching && touchingWall) {
            supported = true;
            // Carrying here also requires the block's hitbox bottom to be at or above the target's
            // hitbox top.
            if ((this.getState() == 78 || this.getState() == 77 && this.sprite.getFrame() == 0)
                  && this.hitbox[1] + this.hitbox[3] <= this.target.hitbox[1] + this.target.posY) {
               carried = true;
               this.target.posY += 2;
               this.target.velocityY = 0;
               this.target.statusFlags |= 1;
            }
         }

         if (hurt) {
            // The target is turned to direction 2 when the block lies right of the target's hitbox
            // left edge.
            if (this.posX > this.target.posX + this.target.hitbox[0]) {
               this.target.setDirection((byte)2);
            }

            if (((Entity)this.target).health > 0) {
               this.target.handleDamage(this.getSpriteLayer());
            }
         } else if (supported && !carried) {
            System.arraycopy(this.hitbox, 0, this.movedBox, 0, 4);
            this.movedBox[2] = 1;
            // Tests the target against a two-pixel strip at the block's left edge first, then
            // against one at the right edge.
            pushBox[0] = this.hitbox[0];
            pushBox[1] = this.hitbox[1];
            pushBox[2] = 2;
            pushBox[3] = this.hitbox[3];
            resultBox[0] = (short)(this.target.posX + this.target.getHitbox()[0]);
            resultBox[1] = (short)(this.target.posY + this.target.getHitbox()[1]);
            resultBox[2] = this.target.getHitbox()[2];
            resultBox[3] = this.target.getHitbox()[3];
            if (this.overlapsBox(resultBox, pushBox)) {
               // Places the target's right edge on the block's left edge: a block x of 100 with a
               // target hitbox offset of 4 and width of 20 gives posX 76.
               this.target.posX = this.hitbox[0] - (this.target.hitbox[0] + this.target.hitbox[2]);
            } else {
               pushBox[0] = (short)(this.hitbox[0] + this.hitbox[2] - 2);
               pushBox[1] = this.hitbox[1];
               if (this.overlapsBox(resultBox, pushBox)) {
                  // Places the target's hitbox left edge on the block's right edge.
                  this.target.posX = this.hitbox[0] + this.hitbox[2] - this.target.hitbox[0];
               }
            }
         } else if (supported) {
            this.target.statusFlags |= 1;
            this.target.velocityY = 0;
            // Puts the target's hitbox top two pixels past the block's hitbox bottom, replacing
            // the earlier two-pixel nudge, and copies the result to prevY.
            this.target.posY = this.hitbox[1] + this.hitbox[3] - this.target.hitbox[1] + 2;
            ((Entity)this.target).prevY = this.target.posY;
         }

         // Push the target out of the block's left or right edge
         if (!hurt && !supported && this.hitbox != null) {
            pushBox[0] = this.hitbox[0];
            pushBox[1] = this.hitbox[1];
            pushBox[2] = 2;
            pushBox[3] = this.hitbox[3];
            resultBox[0] = (short)(this.target.posX + this.target.getHitbox()[0]);
            resultBox[1] = (short)(this.target.posY + this.target.getHitbox()[1]);
            resultBox[2] = this.target.getHitbox()[2];
            resultBox[3] = this.target.getHitbox()[3];
            if (this.overlapsBox(resultBox, pushBox)) {
               // This is the same edge push as for support, but it leaves a one-pixel gap on
               // either side.
               this.target.posX = this.hitbox[0] - (this.target.hitbox[0] + this.target.hitbox[2] + 1);
            } else {
               pushBox[0] = (short)(this.hitbox[0] + this.hitbox[2] - 2);
               pushBox[1] = this.hitbox[1];
               if (this.overlapsBox(resultBox, pushBox)) {
                  this.target.posX = this.hitbox[0] + this.hitbox[2] - this.target.hitbox[0] + 1;
               }
            }
         }

         // Saved for the next tick's comparison.
         this.wasTouching = touching;
         this.wasTouchingWall = touchingWall;
      } else {
         this.wasTouching = false;
         this.wasTouchingWall = false;
      }

      if (GameUtils.isNotEmpty(StageManager.sprites)) {
         // Every stage actor with health left whose tiles overlap the block's hitbox takes a hit,
         // whether or not the target is in range.
         for(int i = 0; i < StageManager.sprites.size(); ++i) {
            Actor actor = (Actor)StageManager.sprites.elementAt(i);
            if (super.overlapsAnyBox(this.hitbox, actor.getTiles()) && actor.health > 0) {
               actor.receiveHit(this.getSpriteLayer());
            }
         }

      }
   }

   public final void setState(byte newState) {
      super.setState(newState);
      // Any state other than 78 or 79 uses animation 0.
      this.animId = 0;
      if (newState == 78) {
         this.animId = 1;
      } else if (newState == 79) {
         this.animId = 2;
      }

      this.sprite.setAnimation(this.animId);
      // Animations never loop, so isAnimationDone can end each state in onAiTick.
      this.sprite.setLooping(false);
      // Rebuilds the collision box for the new animation.
      this.onStateEnter();
   }
}
