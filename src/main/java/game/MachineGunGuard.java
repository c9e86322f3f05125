/*
 * Runs an enemy as a byte-coded state machine: onTick advances the current state each tick, and
 * setState2 picks the animation and spawns the close shot on entering state 4. Idle (82) counts to
 * idleLimit, then turns (81) and flips direction. Sighting the target leads through state 6 or
 * straight into chooseNextAction, which picks close fire (4) or, under stricter conditions, a
 * Grenade throw (83). After three close shots the guard pauses in state 79 before idling again,
 * and losing the target mid-fire starts a timed retreat (80). A shared static counter tracks
 * instances across reset and release.
 */
package game;

import unnamed.Attributes;
import unnamed.MathUtil;
import unnamed.RandomUtil;
import unnamed.Sprite;

final class MachineGunGuard extends Actor {
   /**
    * False until the first sighting, which plays state 6 before attacking; later sightings go
    * straight to chooseNextAction. It is cleared when the retreat times out and set by halt.
    */
   private boolean turnedBack;
   private int idleTimer;
   /**
    * Ticks since the last ranged attack was chosen; chooseNextAction requires it to reach
    * attackDelay, so ranged attacks are at least attackDelay ticks apart.
    */
   private int frameCount;
   private static int idleLimit = 5 * GameMain.frameDelay;
   /**
    * Close shots since the last pause; it is incremented on each entry to state 4 and cleared in
    * state 79 once that animation ends.
    */
   private int shotsFired;
   private static int attackDelay = 4 * GameMain.frameDelay + 6;
   private static int retreatLimit = 3 * GameMain.frameDelay;
   /**
    * activeCount goes up in reset and down in release.
    */
   private static int activeCount = 0;

   public MachineGunGuard(Player stage, Attributes attributes) {
      super(stage, attributes);
      this.width = 13;
      this.variant = 0;
      this.mode = 144;
      this.reset();
      this.setState2((byte)82);
      this.setListener(new EnemyUpdater(this));
      this.initCooldown();
   }

   @Override
   public final void playEffect() {
      GameUtils.playSfx(6);
   }

   @Override
   public final boolean overlaps() {
      // Vertical window, inclusive: the target must be from 40 above to 20 below this posY, so
      // posY 100 accepts 60 through 120.
      return this.target.posY >= this.posY - 40 && this.target.posY <= this.posY + 20;
   }

   /**
    * Direction 2 looks toward larger X and any other direction toward smaller X, up to mode pixels
    * (144 from the constructor), inclusive at both ends.
    */
   private boolean isPlayerInAttackRange() {
      boolean inRange = false;
      if (this.direction == 2) {
         inRange = this.target.posX >= this.posX && this.target.posX <= this.posX + this.mode;
      } else {
         inRange = this.target.posX <= this.posX && this.target.posX + this.mode >= this.posX;
      }

      return inRange && this.overlaps();
   }

   /**
    * Same horizontal test as the attack range but without the vertical window, and false for any
    * direction other than 8 or 2.
    */
   public final boolean isTargetInReach() {
      return this.direction == 8 && this.posX >= this.target.posX && this.posX - this.target.posX <= this.mode
         || this.direction == 2 && this.posX <= this.target.posX && this.target.posX - this.posX <= this.mode;
   }

   @Override
   public final boolean isActive() {
      return !this.suspended && (this.state == 5 || this.state == 82 || this.state == 80 || this.state == 4 && this.isAnimationDone());
   }

   @Override
   public final void onTargetLost() {
      // Only a close attack whose target has left the range is aborted; other states ignore the
      // loss.
      if (this.getState() == 4 && !this.isPlayerInAttackRange()) {
         this.setState2((byte)80);
      }
   }

   @Override
   public final boolean seesTarget() {
      if (this.state == 4) {
         return false;
      } else {
         return this.isPlayerInAttackRange() ? true : false;
      }
   }

   public final boolean canFire() {
      return this.animId == 0 || this.animId == 3 || this.animId == 6 || this.animId == 7 || this.animId == 9 || this.animId == 8;
   }

   @Override
   public final void onTick() {
      // Horizontal velocity is cleared every tick before the state runs.
      this.velocityX = 0;
      this.frameCount++;
      switch (this.getState()) {
         case 2:
            super.updateMovement();
            // Frame 5 of the ranged attack spawns the projectile, once for each tick that the
            // frame is showing. Its speed of 20 and its step count, the horizontal distance
            // divided by 12, are passed to Grenade. For example, a target 130 pixels away
            // gives 10 steps.
            return;
         case 3:
         case 5:
         case 7:
         case 8:
         default:
            return;
         case 4:
            this.timer++;
            if (this.isAnimationDone()) {
               // After the third close shot the guard pauses in state 79. Otherwise, once the
               // animation ends and timer reaches 6, it chooses again, which may re-enter state 4
               // and fire another shot.
               if (this.shotsFired >= 3) {
                  this.setState2((byte)79);
                  return;
               }

               if (this.timer >= 6) {
                  this.chooseNextAction();
                  return;
               }
            }
            break;
         case 6:
            if (this.isAnimationDone()) {
               this.chooseNextAction();
               return;
            }
            break;
         case 9:
            this.tickTimeout();
            return;
         case 10:
            super.startJump();
            return;
         case 79:
            if (this.isAnimationDone()) {
               this.shotsFired = 0;
               // Here height serves as a tick counter: setState2 zeroes it, and it grows by one
               // each tick after the animation ends, so the guard idles again on the 48th such
               // tick.
               this.height++;
            }

            if (this.height >= 48) {
               this.setState2((byte)82);
               return;
            }
            break;
         case 80:
            this.timer++;
            if (this.timer >= retreatLimit) {
               // Clearing turnedBack makes the next sighting play state 6 again.
               this.turnedBack = false;
               this.setState2((byte)82);
               return;
            }
            break;
         case 81:
            if (this.isAnimationDone()) {
               this.flipDirection();
               this.setState2((byte)82);
               return;
            }
            break;
         case 82:
            this.idleTimer++;
            if (this.idleTimer >= idleLimit) {
               this.idleTimer = 0;
               this.setState2((byte)81);
               return;
            }
            break;
         case 83:
            if (this.sprite.getFrame() == 5) {
               // Facing 8 puts the spawn 12 pixels toward smaller X and any other facing 12 toward
               // larger X, so posX 200 gives 188 or 212. It is also 54 pixels above posY.
               int spawnX = this.posX + (this.direction == 8 ? 1 : -1) * -12;
               int spawnY = this.posY - 54;
               int distanceSteps = MathUtil.abs(this.target.posX - this.posX) / 12;
               Grenade bullet = new Grenade(spawnX, spawnY, this.direction, false, this.target, 20, distanceSteps);
               // Fly and preloaded stages take the projectile as a plain sprite; otherwise it
               // joins the enemy bullet list.
               if (StageManager.flyMode || StageManager.isPreloaded) {
                  StageManager.addSprite(bullet);
               } else {
                  StageManager.addEnemyBullet(bullet);
               }
            }

            if (this.isAnimationDone()) {
               this.chooseNextAction();
               return;
            }
      }
   }

   public final void returnToIdle() {
      this.setState2((byte)6);
   }

   @Override
   public final void reset() {
      super.reset();
      activeCount++;
      this.sprite = new Sprite(StageManager.getMonsterData(1));
      this.pendingAttack = 0;
   }

   @Override
   public final void onTargetSighted() {
      if (!this.turnedBack) {
         this.turnedBack = true;
         this.setState2((byte)6);
      } else {
         this.chooseNextAction();
      }
   }

   @Override
   public final void halt() {
      this.chooseNextAction();
      this.turnedBack = true;
   }

   // Now and then uses the ranged attack when the target is far away, otherwise the close attack.
   private void chooseNextAction() {
      int nextState = 4;
      int distance;
      // The ranged attack needs all four conditions: more than 80 pixels of horizontal distance,
      // attackDelay ticks since the last one, no boss mode, and a random draw whose remainder by 5
      // is 1. A distance of 60 therefore always gives state 4.
      if ((distance = MathUtil.abs(this.posX - this.target.posX)) > 80
         && this.frameCount >= attackDelay
         && !StageManager.bossMode
         && RandomUtil.nextBelow(54321) % 5 == 1) {
         nextState = 83;
         // Restarting frameCount restarts the ranged cooldown.
         this.frameCount = 0;
      }

      this.setState2((byte)nextState);
   }

   @Override
   public final void release() {
      activeCount--;
      super.release();
   }

   @Override
   public final void setState2(byte newState) {
      // This is zeroed on every state change, so state 79 starts its count from 0.
      this.height = 0;
      super.setState2(newState);
      boolean looping = false;
      switch (newState) {
         case 0:
            this.animId = 1;
            looping = true;
            break;
         case 1:
         case 5:
         case 7:
         case 8:
         default:
            break;
         case 2:
            this.animId = 10;
            if (this.dirX == 1) {
               this.animId = 12;
            }
            break;
         case 3:
            this.animId = 11;
            break;
         case 4:
            this.animId = 6;
            // Facing 8 uses angle halfSize times two and spawns the shot 20 pixels toward smaller
            // X. Other facings use angle 0 and +20. In both cases the shot is 30 pixels above
            // posY.
            int angle = 0;
            if (this.direction == 8) {
               angle = GameUtils.halfSize << 1;
            }

            AnimatedActor effect = new AnimatedActor(this.posX + (this.direction == 8 ? -20 : 20), this.posY - 30, angle, (byte)3, 25);
            // Unlike the grenade path, boss mode also routes this effect through addSprite.
            if (StageManager.flyMode || StageManager.bossMode || StageManager.isPreloaded) {
               StageManager.addSprite(effect);
            } else {
               StageManager.addEnemyBullet(effect);
            }

            // The shot is counted on entry, so each entry to state 4, including repeats chosen
            // from onTick, counts as one shot.
            this.shotsFired++;
            break;
         case 6:
            this.animId = 4;
            break;
         case 9:
            this.animId = 11;
            break;
         case 10:
            this.animId = 13;
            break;
         case 79:
            this.animId = 8;
            break;
         case 80:
            this.animId = 7;
            break;
         case 81:
            this.animId = 0;
            break;
         case 82:
            this.animId = 3;
            looping = true;
            break;
         case 83:
            this.animId = 9;
      }

      // Every state change clears attacking and restarts the sprite on animId. States with no case
      // keep the previous animId but still stop looping.
      this.attacking = false;
      this.sprite.setAnimation(this.animId);
      this.sprite.setLooping(looping);
   }
}
