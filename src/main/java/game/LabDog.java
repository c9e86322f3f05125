/*
 * Runs a dog enemy as a state machine: it idles or walks, leaps at a target ahead of it, latches
 * onto it, then retreats or walks off. onTick sets velocities and position for the current state
 * and moves between states through setState2, which also clears attack flags and chooses the
 * animation and its looping. Callbacks for sighting, losing and touching the target start or end
 * the walk and the grab. The leap and grab states test key code 2112, the same value set as a HUD
 * flag when a grab starts. A static counter is raised by reset and lowered by release.
 */
package game;

import unnamed.Attributes;
import unnamed.MathUtil;
import unnamed.RandomUtil;
import unnamed.Screen;
import unnamed.Sprite;

final class LabDog extends Actor {
   /**
    * Ticks counted on every onTick; only the grab states read it and clear it.
    */
   private int stateTicks;
   private static int activeCount;
   /**
    * Vertical speed for each leap tick, indexed by timer.
    */
   private static byte[] jumpOffsets;
   /**
    * Tick limits derived from GameMain.frameDelay in the static block.
    */
   private static int recoverLimit;
   private static int climbLimit;

   public final boolean canFire() {
      return this.animId == 0 || this.animId == 1 || this.animId == 13;
   }

   public final void onTick() {
      ++this.stateTicks;
      switch(this.state) {
      case 0:
         ++this.timer;
         this.velocityX = 0;
         // Recovery lasts recoverLimit ticks, three frame delays, and then the dog idles in state
         // 87.
         if (this.timer >= recoverLimit) {
            this.setState2((byte)87);
            return;
         }
         break;
      case 1:
         if (!this.locked) {
            // Walking speed varies each tick between 3 and 7 pixels in the facing direction.
            int sign = this.isFacingLeft() ? -1 : 1;
            int jitter = RandomUtil.nextBetween(-2, 2);
            this.velocityX = (5 + jitter) * sign;
            LabDog self = this;
            // While the target is already held by a dog, nothing but walking happens here.
            if (self.target.hasTarget) {
               return;
            }

            // The dog leaps only when the target is 38 to 92 pixels ahead and isPathClear passes;
            // for example, facing 8 with posX 300, the target must be at x 208 to 261.
            if (self.direction == 8 && self.target.posX >= self.posX - 92 && self.target.posX < self.posX - 38 && self.isPathClear()) {
               self.setState2((byte)80);
               return;
            }

            if (self.direction == 2 && self.target.posX <= self.posX + 92 && self.target.posX > self.posX + 38 && self.isPathClear()) {
               self.setState2((byte)80);
               return;
            }

            return;
         }

         // A locked dog stands still in state 1.
         this.velocityX = 0;
         return;
      case 2:
         this.updateMovement();
         return;
      case 9:
         this.tickTimeout();
         return;
      case 4:
         this.velocityX = 0;
         if (this.sprite.isFinished()) {
            // Only an attacking, unlocked dog turns away after the animation; otherwise it returns
            // straight to idle.
            if (this.attacking && !this.locked) {
               // After a bite the dog turns away and walks off (88), then turns back to idle.
               this.flipDirection();
               this.setState2((byte)88);
               return;
            }

            this.setState2((byte)87);
            return;
         }
         break;
      case 80:
         this.velocityX = 0;
         if (this.isAnimationDone()) {
            this.setState2((byte)81);
            return;
         }
         break;
      case 81:
         // Holding the key drops out of the leap; moving down 20 pixels pulls the dog clear of
         // the target.
         if (GameMain.isKeyHeld(2112)) {
            this.setState2((byte)85);
            this.posY += 20;
            return;
         }

         // The leap ends in state 82 once timer is above zero and status bit 4 is set.
         if (this.timer > 0 && (this.statusFlags & 4) != 0) {
            this.setState2((byte)82);
            return;
         }

         ++this.timer;
         // Clamping keeps the last table entry as the vertical speed for the rest of the leap.
         if (this.timer >= jumpOffsets.length) {
            this.timer = jumpOffsets.length - 1;
         }

         int jumpSign = this.direction == 8 ? -1 : 1;
         // Horizontal leap speed is a fixed 8 pixels per tick in the facing direction.
         this.velocityX = 8 * jumpSign;
         this.velocityY = jumpOffsets[this.timer];
         return;
      case 82:
         if (this.isAnimationDone()) {
            this.setState2((byte)87);
            return;
         }
         break;
      case 83:
      case 84:
         this.velocityY = 0;
         this.velocityX = 0;
         // Stick to the target's side while grabbing it
         int value;
         int offset;
         // Facing 8, posX is the target's x plus this dog's hitbox right offset plus 7; otherwise
         // it is the target's x plus the dog's hitbox left offset minus 7.
         if (this.direction == 8) {
            value = this.hitbox[0] + this.hitbox[2] + 7;
            offset = this.target.posX;
            this.posX = value + offset;
         } else {
            value = this.target.posX + this.hitbox[0];
            offset = -7;
            this.posX = value + offset;
         }

         value = this.target.posY;
         offset = this.target.hitbox[1];
         // Aligns the dog's hitbox top with the target's hitbox top.
         this.posY = value + offset + -this.hitbox[1];
         // Target state 18 or a tap of key 2112 ends the grab, with the same 20-pixel shift used
         // when leaving the leap.
         if (this.target.getState() == 18 || GameMain.isKeyTapped(2112)) {
            this.setState2((byte)85);
            value = this.posY + GameUtils.identity(20);
            this.posY = value;
            return;
         }

         // Every climbLimit ticks, once the animation has ended, state 84 is entered again, which
         // restarts its animation and the tick count.
         if (this.stateTicks >= climbLimit && this.isAnimationDone()) {
            this.setState2((byte)84);
            this.stateTicks = 0;
            return;
         }
         break;
      case 85:
         value = 10;
         // Retreat moves 10 pixels per tick against the facing direction.
         int retreatSign = this.direction == 8 ? 1 : -1;
         this.velocityX = value * retreatSign;
         // Status bit 4 switches to recovery, but the locked check below still runs this tick.
         if ((this.statusFlags & 4) != 0) {
            this.setState2((byte)0);
         }

         if (this.locked) {
            this.velocityX = 0;
            return;
         }
         break;
      case 87:
         this.velocityX = 0;
         return;
      case 88:
         int walkSign = this.direction == 8 ? -1 : 1;
         int walkJitter = RandomUtil.nextBetween(-2, 2);
         this.velocityX = (5 + walkJitter) * walkSign;
         ++this.timer;
         boolean finished;
         // Walking off stops when the dog is locked, after 10 ticks, or when status bits 2 or 8
         // are set; the dog then turns back and idles.
         if (!this.locked && this.timer < 10 && (this.statusFlags & 10) == 0) {
            finished = false;
         } else {
            finished = true;
         }

         if (finished) {
            this.flipDirection();
            this.setState2((byte)87);
            return;
         }
      }

   }

   /**
    * Both shifts apply before onStateEnter refreshes derived data.
    */
   public final void translate(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
      this.onStateEnter();
   }

   public final byte getLayer() {
      return 2;
   }

   // Checks the tiles between this and the target for walls above and hazards below
   private boolean isPathClear() {
      // Columns span the dog and the target; rows run from the one above posY's row to one past
      // the row 72 pixels higher, stopping at row 0. With tileHeight 16 and posY 160, the scan
      // covers rows 9 down to 4.
      int minCol = MathUtil.min(this.posX, this.target.posX) / Screen.tileWidth;
      int maxCol = MathUtil.max(this.posX, this.target.posX) / Screen.tileWidth;
      int topRow = (this.posY - 72) / Screen.tileHeight;
      int bottomRow = this.posY / Screen.tileHeight;
      boolean clear = true;

      for(int col = minCol; col <= maxCol; ++col) {
         for(int row = bottomRow - 1; row >= 0 && row >= topRow - 1; --row) {
            // A tile whose low byte has all bits set blocks the leap; break leaves only the row
            // loop, and clear stays false.
            if ((StageManager.getTile(col, row) & 255) == 255) {
               clear = false;
               break;
            }
         }
      }

      if (clear) {
         // With no wall found, four rows starting at posY's row, widened by one column on each
         // side, are checked for the bits in 24576; any hit forbids the leap.
         for(int row = bottomRow; row < bottomRow + 4; ++row) {
            for(int col = minCol - 1; col <= maxCol + 1; ++col) {
               if ((StageManager.getTile(col, row) & 24576) != 0) {
                  return false;
               }
            }
         }
      }

      return clear;
   }

   public final int getSpriteLayer() {
      // Reading the layer also calls setDirX(4) on the target, so every damage call made through
      // it has that side effect.
      this.target.setDirX((byte)4);
      return this.spriteLayer;
   }

   public final boolean isActive() {
      // Only an unsuspended dog idling in state 87 or walking in state 1 counts as active.
      return !this.suspended && (this.state == 87 || this.state == 1);
   }

   public final boolean canClimb() {
      return true;
   }

   public final void playEffect() {
      GameUtils.playSfx(8);
   }

   public LabDog(Player player, Attributes attributes) {
      super(player, attributes);
      this.width = 43;
      // reset creates the sprite, which setState2 needs in order to set the animation, so reset
      // must run first.
      this.reset();
      this.setState2((byte)87);
      this.setListener(new AutoController(this));
      this.initCooldown();
   }

   public final void reset() {
      super.reset();
      // A new Sprite is built from monster data 2 on every reset.
      this.sprite = new Sprite(StageManager.getMonsterData(2));
      // Counts live dogs; release decrements it, so each reset should be matched by a release.
      ++activeCount;
      this.pendingAttack = 1;
   }

   public final void release() {
      super.release();
      --activeCount;
   }

   public final boolean overlaps() {
      // Both rectangles get the same fixed horizontal values, so they differ only in their
      // vertical spans, each taken from posY plus the hitbox offset and height.
      return GameUtils.rectsOverlap(1000, this.posY + this.hitbox[1], 1000, this.hitbox[3], 1000, this.target.posY + this.target.hitbox[1], 1000, this.target.hitbox[3]);
   }

   public final boolean seesTarget() {
      if (this.state == 1) {
         return false;
      } else {
         // Facing 8, the window covers 112 pixels left and 64 right of posX; otherwise it covers
         // 64 left and 112 right. A walking dog never reports a sighting.
         int range = this.direction == 8 ? 112 : 64;
         return this.target.posX >= this.posX - range && this.target.posX <= this.posX - range + 176;
      }
   }

   public final void onTargetLost() {
      if (this.state == 1) {
         this.setState2((byte)87);
      }

   }

   public final boolean isTargetInReach() {
      if (this.direction == 8) {
         // Reach is 38 pixels in the facing direction, with both ends inclusive.
         if (this.posX >= this.target.posX && this.posX - 38 <= this.target.posX) {
            return true;
         }
      } else if (this.direction == 2 && this.posX <= this.target.posX && this.posX + 38 >= this.target.posX) {
         return true;
      }

      return false;
   }

   public final boolean snapToTarget() {
      return false;
   }

   public final void onTargetSighted() {
      this.setState2((byte)1);
   }

   public final void onPlayerContact() {
      // Landing the leap onto the target: damage applies, then the grab starts unless the target
      // is in state 40, in which case it keeps hitProof and the dog does not latch on.
      if (this.state == 81) {
         boolean facingLeft = this.isFacingLeft();
         this.target.setDirection(facingLeft ? (byte)2 : (byte)8);
         // Damage is the layer value scaled by GameMain.scaleWidth.
         int damage = GameMain.scaleWidth(this.getSpriteLayer());
         this.target.handleDamage(damage);
         this.target.setDirX((byte)4);
         this.target.hitProof = false;
         if (this.target.getState() != 40) {
            this.target.grab(this);
            // HUD flag 2112 is the same key code that the leap and grab states test to let the
            // target break free.
            StageManager.setHudFlags(2112);
            this.setState2((byte)84);
            this.target.hasTarget = true;
            this.velocityY = 0;
            this.velocityX = 0;
         } else {
            this.target.hitProof = true;
         }
      } else if (this.state == 83 || this.state == 84) {
         this.target.hitProof = false;
      }

   }

   public final void setState2(byte newState) {
      super.setState2(newState);
      boolean looping = false;
      // Each transition clears pendingAttack and attacking; only states 81 and 83 set
      // pendingAttack again.
      this.pendingAttack = 0;
      this.attacking = false;
      switch(newState) {
      case 0:
      case 87:
         this.animId = 0;
         looping = true;
         break;
      case 1:
      case 88:
         looping = true;
         this.animId = 1;
         break;
      case 2:
         this.animId = 8;
         break;
      case 3:
         this.animId = 9;
         this.applyAttack();
         // Entering state 3 frees the target only when this dog is the one recorded in its
         // holder.
         if (this.target.holder != null && this.target.holder.equals(this)) {
            this.target.releaseHold();
         }
         break;
      case 4:
         this.animId = 10;
         break;
      case 80:
         this.animId = 2;
         break;
      case 81:
         this.animId = 3;
         this.pendingAttack = 1;
         // Idle, walking, leaping and holding loop; other animations end so that isAnimationDone
         // can advance the state.
         looping = true;
         break;
      case 82:
         this.animId = 4;
         break;
      case 83:
         this.animId = 5;
         this.pendingAttack = 1;
         break;
      case 84:
         this.animId = 6;
         looping = true;
         break;
      case 85:
         this.animId = 7;
      }

      this.sprite.setAnimation(this.animId);
      this.sprite.setLooping(looping);
   }

   static {
      jumpOffsets = new byte[]{-22, -16, -10, -5, -3, -2, -1, 1, 2, 3, 5, 10, 16, 22};
      // If frameDelay were 10, recovery would last 30 ticks and each grab cycle 40.
      recoverLimit = GameMain.frameDelay * 3;
      climbLimit = GameMain.frameDelay << 2;
      activeCount = 0;
   }
}
