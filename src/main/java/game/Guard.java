/*
 * Drives a patrolling enemy as a state machine keyed on the state byte. onTick runs the behaviour
 * for the current state, setState2 maps each state to a sprite animation and looping flag, and
 * onAfterUpdate handles wall turns, idle timeouts and falling. Patrol (state 1) walks toward a
 * point a few variants ahead and pauses (state 5) on arrival or when blocked. A target level with
 * the guard triggers a charge (state 12), and weapon type 1 guards in range fire bursts through
 * states 71, 67 and 68. The ducking and ready flags gate sighting and firing across ticks.
 */
package game;

import unnamed.Attributes;
import unnamed.RandomUtil;
import unnamed.Sprite;

final class Guard extends Actor {
   private static byte kickSpeed = (byte)GameUtils.identity(4);
   private static int slowInterval;
   private static int fastInterval;
   private static int pauseTime;
   private static short patrolStep;
   private static short hitRange;
   private static short strikeReach;
   private static short nearDistance;
   private static short farDistance;
   /**
    * ducking is set once the guard commits to the target, on sighting or charging; while set,
    * seesTarget reports nothing and the end of onTick may switch to firing.
    */
   private boolean ducking = false;
   private byte weaponType;
   /**
    * ready is cleared when a patrol is blocked and set again when the following pause ends;
    * seesTarget needs it.
    */
   private boolean ready = true;
   /**
    * shotCount counts projectiles spawned in state 67; reaching 3 ends the burst through state 68,
    * which resets it.
    */
   private int shotCount;
   private static int instanceCount;
   private short fireTimer = 0;
   /**
    * fireTimer counts ticks in state 67 and must reach fireInterval, two frameDelays, before the
    * next firing decision.
    */
   private int fireInterval = 2 * GameMain.frameDelay;

   /**
    * Builds an enemy that patrols, charges when level with its target and, with weapon type 1, fires
    * bursts of three shots; the weapon type picks the idle wait (0 uses slowInterval, anything else
    * fastInterval).
    */
   public Guard(Player player, Attributes attributes, byte weaponType) {
      super(player, attributes);
      this.width = 11;
      this.weaponType = weaponType;
      this.reset();
      this.variant = patrolStep;
      this.mode = strikeReach;
      this.setState2((byte)1);
      // The first patrol point lies one variant (patrolStep, 48) ahead in the facing direction,
      // e.g. posX 200 facing left gives a target of 152.
      super.setTarget(this.posX + (this.isFacingLeft()?-1:1) * this.variant, this.posY);
      this.chooseSpeed();
      this.setListener(new AutoController(this));
      this.initCooldown();
   }

   public final void playEffect() {
      GameUtils.playSfx(6);
   }

   public final void onStep() {
      // Re-aims the target one variant ahead along the current direction, where direction 8 counts
      // as negative x.
      super.setTarget(this.posX + (this.direction == 8?-1:1) * this.variant, this.posY);
   }

   public final void reset() {
      super.reset();
      // instanceCount rises in each reset and falls in release.
      ++instanceCount;
      this.sprite = new Sprite(StageManager.getMonsterData(0));
      this.invulnerable = false;
   }

   /**
    * State 9 moves on to state 10; any other state returns to patrol with a target two variants
    * ahead, after turning if blocked.
    */
   public final void returnToIdle() {
      if(this.getState() == 9) {
         this.setState2((byte)10);
      } else {
         if(this.blocked) {
            this.flipDirection();
         }

         this.ready = true;
         this.setState2((byte)1);
         super.setTarget(this.posX + this.variant * (this.direction == 8?-2:2), this.posY);
      }
   }

   /**
    * Only states 1 and 12 get a new random speed signed by direction; other states keep their
    * velocity.
    */
   private void chooseSpeed() {
      if(this.state == 1) {
         this.velocityX = this.randomSpeed() * (this.direction == 8?-1:1);
      } else if(this.state == 12) {
         this.velocityX = this.randomSpeed() * (this.direction == 8?-1:1);
      }

   }

   public final void onTargetSighted() {
      this.ducking = true;
      this.setState2((byte)6);
   }

   public final void onTargetLost() {
      this.ducking = false;
   }

   public final void onAfterUpdate() {
      // Bits 2 or 8 of statusFlags count like a wall: the guard turns, reverses speed and aims two
      // variants ahead in the new direction.
      if(this.hitWall || (this.statusFlags & 10) != 0) {
         this.flipDirection();
         this.velocityX = -this.velocityX;
         this.setTarget(this.posX + (this.variant << 1) * (this.direction == 8?-1:1), this.posY);
         this.ducking = false;
      } else if(this.state == 0) {
         // Idle time before acting: a full frameDelay for weapon type 0, half of it for others.
         int idleTime = this.weaponType == 0?slowInterval:fastInterval;
         if(this.timer >= idleTime) {
            this.timer = 0;
            this.ducking = false;
            if(this.blocked) {
               this.flipDirection();
               this.setState2((byte)1);
               this.setTarget(this.posX + this.variant * (this.direction == 8?-2:2), this.posY);
            } else if(!this.blocked) {
               if(this.overlaps()) {
                  if(this.posX >= this.target.posX) {
                     this.direction = 8;
                  } else {
                     this.direction = 2;
                  }

                  this.ducking = true;
                  this.setState2((byte)12);
               } else {
                  this.setState2((byte)1);
                  this.setTarget(this.posX + this.variant * (this.direction == 8?-2:2), this.posY);
                  this.chooseSpeed();
               }
            }
         }
      }

      // Falling starts when the guard is alive, not invulnerable and off the ground; in state 2 it
      // is skipped while animId is 14 or dirX is 2. State 14 sets invulnerable, so this does not
      // trigger again until reset clears it.
      if(!this.invulnerable && this.health > 0 && !this.isOnGround() && (this.getState() != 2 || this.animId != 14 && this.dirX != 2)) {
         this.setState2((byte)14);
      }

   }

   /**
    * Shifts x and the target point by dx while y stays put, then runs onStateEnter at the new
    * position.
    */
   public final void translate(int dx, int dy) {
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.posX += dx;
      this.posY += 0;
      this.setTarget(this.targetPos[0] + dx, this.targetPos[1]);
      this.onStateEnter();
   }

   public final boolean canFire() {
      return this.animId == 0 || this.animId == 1 || this.animId == 3 || this.animId == 4 || this.animId == 5 || this.animId == 6 || this.animId == 9 || this.animId == 10 || this.animId == 12;
   }

   public final void onTick() {
      switch(this.state) {
      case 0:
         ++super.timer;
         this.velocityX = 0;
         break;
      case 1:
         this.chooseSpeed();
         if(this.locked) {
            this.velocityX = 0;
         }

         // Being blocked clears ready, so seesTarget reports nothing until the pause ends and
         // ready is set again.
         if(this.blocked) {
            this.setState2((byte)5);
            this.ready = false;
            this.velocityX = 0;
            super.timer = 0;
         } else if(this.velocityX == 0) {
            this.setState2((byte)5);
            this.velocityX = 0;
            super.timer = 0;
         }

         if(this.snapToTarget()) {
            this.onPostMove();
         }
         break;
      case 2:
         this.updateMovement();
         break;
      case 4:
         // After a strike animation ends, an attacking guard with animId 4 repeats the strike on
         // an even roll of nextBelow(100) and otherwise idles; a non-attacking guard idles with a
         // fresh timer.
         if(this.sprite.isFinished()) {
            if(!this.attacking) {
               this.setState2((byte)0);
               super.timer = 0;
            } else {
               if(this.animId == 4 && RandomUtil.nextBelow(100) % 2 == 0) {
                  this.setState2((byte)4);
               } else {
                  this.setState2((byte)0);
               }

               super.timer = 0;
               this.attacking = false;
            }
         }
         break;
      case 5:
         // super.height serves as the pause counter; pauseTime is four frameDelays, e.g. 40 ticks
         // when frameDelay is 10, after which the guard turns round and patrols again.
         this.velocityX = 0;
         ++super.height;
         if(super.height >= pauseTime) {
            super.height = 0;
            super.flipDirection();
            this.setState2((byte)1);
            this.chooseSpeed();
            this.setTarget(this.posX + this.variant * (this.direction == 8?-2:2), this.posY);
            if(!this.ready) {
               this.ready = true;
            }
         }
         break;
      case 6:
         // Holds still until the wind-up animation finishes, then charges at kickSpeed, positive
         // for direction 2 and negative otherwise.
         this.velocityX = 0;
         if(this.isAnimationDone()) {
            this.setState2((byte)12);
            this.velocityX = (this.direction == 2?1:-1) * kickSpeed;
         }
         break;
      case 9:
         this.tickTimeout();
         break;
      case 10:
         super.startJump();
         break;
      case 12:
         this.chooseSpeed();
         if(this.locked) {
            this.velocityX = 0;
         }

         if(this.blocked) {
            // A blocked charge undoes this tick's move before turning back to patrol with a target
            // 2*variant+10 ahead.
            this.posX -= this.velocityX;
            super.flipDirection();
            this.setState2((byte)1);
            this.ready = true;
            super.setTarget(this.posX + (this.direction == 8?-2 * this.variant - 10:2 * this.variant + 10), this.posY);
            this.ducking = false;
         } else {
            // A ducking charge continues until it passes the target's x in its direction of
            // travel, then turns and patrols; a charge without ducking turns back at once.
            if(this.ducking) {
               if(this.velocityX < 0 && this.posX < this.target.posX) {
                  super.flipDirection();
                  this.setState2((byte)1);
                  this.ducking = false;
                  super.setTarget(this.posX + (2 * this.variant + 10), this.posY);
               } else if(this.velocityX > 0 && this.posX > this.target.posX) {
                  super.flipDirection();
                  this.setState2((byte)1);
                  this.ducking = false;
                  super.setTarget(this.posX + -2 * this.variant - 10, this.posY);
               }

               break;
            }

            super.flipDirection();
            this.setState2((byte)1);
            this.setTarget(this.posX + (this.direction == 8?-2 * this.variant - 10:2 * this.variant + 10), this.posY);
         }
         break;
      case 14:
         this.velocityY = GameUtils.identity(20);
         if(this.isOnGround()) {
            this.setState2((byte)0);
         }
         break;
      case 67:
         this.velocityX = 0;
         ++this.fireTimer;
         // Each tick the sprite shows frame 1 spawns one projectile 44 pixels ahead and 55 above
         // posY and counts one shot.
         if(this.sprite.getFrame() == 1) {
            // spawn a projectile in front of the body, aimed by facing
            int angle = this.direction == 8?GameUtils.halfSize << 1:0;
            AnimatedActor projectile = new AnimatedActor(this.posX + (this.isFacingLeft()?-1:1) * 44, this.posY - 55, angle, (byte)3, 25);
            // As MachineGunGuard does: the general sprite list in fly, boss and preloaded modes,
            // otherwise the enemy bullet list.
            if(StageManager.flyMode || StageManager.bossMode || StageManager.isPreloaded) {
               StageManager.addSprite(projectile);
            } else {
               StageManager.addEnemyBullet(projectile);
            }

            ++this.shotCount;
         }

         // Once the animation ends and fireTimer reaches fireInterval, a full burst of 3 winds
         // down in state 68 and a target still in range draws another shot. A level target is
         // struck if within reach or charged otherwise; anything else resumes patrol.
         if(this.isAnimationDone() && this.fireTimer >= this.fireInterval) {
            this.fireTimer = 0;
            if(this.shotCount == 3) {
               this.setState2((byte)68);
            } else if(this.isInFireRange()) {
               this.setState2((byte)67);
            } else if(this.overlaps()) {
               if(this.isTargetInReach()) {
                  this.setState2((byte)4);
               } else {
                  this.setState2((byte)12);
               }
            } else {
               this.setState2((byte)1);
               this.setTarget(this.posX + this.variant * (this.direction == 8?-2:2), this.posY);
            }
         }
         break;
      case 68:
         if(this.isAnimationDone()) {
            // Clearing shotCount here lets a fresh burst of three start if the target is still in
            // range.
            this.shotCount = 0;
            if(this.isInFireRange()) {
               this.setState2((byte)67);
            } else {
               this.setState2((byte)1);
               this.chooseSpeed();
               this.setTarget(this.posX + this.variant * (this.direction == 8?-2:2), this.posY);
            }
         }
         break;
      case 71:
         this.velocityX = 0;
         if(this.isAnimationDone()) {
            this.setState2((byte)67);
         }
      }

      // A ducking guard walking or charging stops as soon as the target is in fire range: state 71
      // prepares a shot, or state 68 if the burst is already full.
      if(this.ducking && (this.state == 1 || this.state == 12) && this.isInFireRange()) {
         this.velocityX = 0;
         if(this.shotCount == 3) {
            this.setState2((byte)68);
            return;
         }

         this.setState2((byte)71);
      }

   }

   public final void onPostMove() {
      this.posX = this.targetPos[0];
      this.setState2((byte)5);
   }

   public final boolean overlaps() {
      // Vertical overlap of the two hitboxes, with hitbox[1] the top offset and hitbox[3] the
      // extent; e.g. spans 50..100 and 80..130 overlap, while 50..100 and 101..150 do not.
      return this.posY + this.hitbox[1] <= this.target.posY + this.target.hitbox[1] + this.target.hitbox[3] && this.posY + this.hitbox[1] + this.hitbox[3] >= this.target.posY + this.target.hitbox[1];
   }

   public final boolean seesTarget() {
      // Looks ahead along the sign of velocityX, with zero checked to the left: the target's x
      // must be within hitRange, vertically level and the guard ready, and a hit stops the guard.
      if(!this.ducking) {
         boolean inReach = false;
         if(this.velocityX > 0) {
            inReach = this.target.posX >= this.posX && this.target.posX <= this.posX + hitRange;
         } else {
            inReach = this.target.posX <= this.posX && this.target.posX + hitRange >= this.posX;
         }

         inReach = inReach && this.overlaps();
         if(inReach && this.ready) {
            this.velocityX = 0;
            return true;
         }
      }

      return false;
   }

   private boolean isInFireRange() {
      // Only weapon type 1 fires: the target must be level and in front, more than nearDistance
      // and at most farDistance away; e.g. with 64 and 160 a gap of 64 is refused and one of 160
      // accepted.
      if(this.overlaps() && this.weaponType == 1) {
         boolean leftInRange = this.direction == 8 && this.posX - this.target.posX <= farDistance && this.posX - this.target.posX > nearDistance;
         boolean rightInRange = this.direction == 2 && -this.posX + this.target.posX <= farDistance && -this.posX + this.target.posX > nearDistance;
         if(leftInRange || rightInRange) {
            return true;
         }
      }

      return false;
   }

   public final boolean isActive() {
      return !super.suspended && (this.state == 1 || this.state == 5 || this.state == 12);
   }

   private int randomSpeed() {
      // State 1 yields nextBetween(1, 2) plus 1 and state 12 kickSpeed plus it; any other state
      // gives 0.
      int speed = RandomUtil.nextBetween(1, 2);
      if(this.getState() == 1) {
         return speed + 1;
      } else {
         return this.getState() == 12?kickSpeed + speed:0;
      }
   }

   public final boolean isTargetInReach() {
      // True when the target is within mode (strikeReach, 48) pixels in front along x.
      if(this.direction == 8 && this.posX >= this.target.posX && this.posX - this.target.posX <= mode) {
         return true;
      } else {
         return this.direction == 2 && this.posX <= this.target.posX && this.target.posX - this.posX <= mode;
      }
   }

   /**
    * Snapping to the target point only counts while patrolling in state 1; onTick then ends the
    * walk through onPostMove.
    */
   public final boolean snapToTarget() {
      if(this.state == 1 && super.snapToTarget()) {
         return true;
      } else {
         return false;
      }
   }

   public final void setState2(byte newState) {
      super.setState2(newState);
      boolean looping = false;
      // States 1, 5 and 12 loop their animation and all others play once; state 3 also applies the
      // attack, state 14 makes the guard invulnerable and state 67 restarts fireTimer.
      switch(newState) {
      case 0:
         this.animId = 6;
         break;
      case 1:
         looping = true;
         this.animId = 0;
         this.chooseSpeed();
         break;
      case 2:
         this.animId = 7;
         if(this.dirX == 1) {
            this.animId = 14;
         }
         break;
      case 3:
         this.animId = 8;
         super.applyAttack();
         break;
      case 4:
         if(!this.attacking) {
            this.animId = 4;
         } else {
            this.animId = 5;
         }
         break;
      case 5:
         looping = true;
         this.animId = 1;
         break;
      case 6:
         this.animId = 2;
         break;
      case 9:
         this.animId = 8;
         break;
      case 10:
         this.animId = 15;
         break;
      case 12:
         looping = true;
         this.animId = 3;
         break;
      case 14:
         this.animId = 16;
         this.invulnerable = true;
         break;
      case 67:
         this.fireTimer = 0;
         this.animId = 9;
         break;
      case 68:
         this.animId = 10;
         break;
      case 71:
         this.animId = 12;
      }

      this.sprite.setAnimation(this.animId);
      super.setState2(newState);
      this.sprite.setLooping(looping);
   }

   public final void release() {
      super.release();
      --instanceCount;
   }

   static {
      // The wait and pause lengths scale with GameMain.frameDelay, read once when the class
      // initialises.
      slowInterval = GameMain.frameDelay;
      fastInterval = GameMain.frameDelay / 2;
      pauseTime = GameMain.frameDelay << 2;
      patrolStep = (short)GameUtils.identity(48);
      hitRange = (short)GameUtils.identity(144);
      strikeReach = (short)GameUtils.identity(48);
      nearDistance = (short)GameUtils.identity(64);
      farDistance = (short)GameUtils.identity(160);
      instanceCount = 0;
   }
}
