/*
 * Runs a boss as a byte-coded state machine. onTick performs the current state's per-tick logic
 * and calls setState2 to move on. setState2 resets the inherited height counter, picks and plays
 * the state's animation, and clears attacking and pendingAttack. In state 12 the boss walks, and
 * notifyListener, when called, turns it or starts an attack based on its distance to the player.
 * When the state-2 movement ends, returnToIdle chooses a screen transit, a teleport beside the
 * player, a knife attack or a short idle, using health, random numbers and tallies kept by
 * setState2. The transit moves the camera through StageManager.cameraTarget and leads to a dart
 * volley, whose SwoopEnemy darts are tracked in spawnedShots and removed once they are retreating.
 */
package game;

import unnamed.MathUtil;
import java.util.Vector;

import unnamed.RandomUtil;
import unnamed.Graphics;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.Viewport;

/**
 * Reuses its inherited height field as a per-state tick or step counter, which setState2 sets back
 * to 0 on every state change.
 */
final class BossEnemy extends Actor {

  /** 技能等待帧 */
  private static int cooldownLong;
  /** attacking 为真时的等待帧 */
  private static int cooldownAfterHit;
  /** 技能等待帧 */
  private static int cooldownNormal;

  /**
   * Values returned by getSpriteLayer, indexed by the current state: 0 for state 84 and for every
   * state not listed, 1 for 79, and 2 for 78.
   */
  private short[] damageTable = { 50, 120, 80 };

  /**
   * State entered from STATE_TRANSIT_2 once the camera settles; the transit sets it to
   * STATE_SHOOT.
   */
  private byte pendingState;
  
  /** ** 状态值 ** */
  /** 静止 */
  private final static byte STATE_IDLE = 0;
  /** 移动 */
  private final static byte STATE_MOVE = 2;
  private final static byte STATE_ATTACK = 12;
  private final static byte STATE_APPEAR = 89;
  /** 死亡 */
  private final static byte STATE_DIE = 3;
  private final static byte STATE_SHOOT = 86;
  /** [转场] 屏幕移动 */
  private final static byte STATE_TRANSIT = 87;
  /** 等待镜头就位 */
  private final static byte STATE_TRANSIT_2 = 91;
  private final static byte STATE_DASH_ATTACK = 82;
  /** 发射飞镖 */
  private final static byte STATE_THROW_DARTS = 83;
  private final static byte STATE_SWIFT_ATTACK = 84;
  private final static byte STATE_THROW_AXE = 79;
  private final static byte STATE_DOUBLE_KICK = 85;
  private final static byte STATE_SHOOT_KNIFE = 78;
  private final static byte STATE_APPEAR_SHOOT = 76;
  private final static byte STATE_APPEAR_2 = 77;
  private final static byte STATE_APPEAR_1 = 81;

  /**
   * Same value as STATE_DIE; onTick and updateMovement use this name for the death state.
   */
  private final static byte TMP_DIE = 3;
  /** 静止时间 */
  private int waitTimer = 0;
  
  /** 是否冲刺过 */
  private boolean hasDashed = false;

  /**
   * Per-tick speeds for state 2, indexed by height; updateMovement starts at index 1 and stays on
   * the last entry once it reaches it.
   */
  private byte[] stepDeltas = { 4, 4, 3, 3, 2, 2, 1, 1 };
  /**
   * Darts in the current volley: 3 when health is at most 20% of max, otherwise 1.
   */
  private byte shotCount;
  /**
   * Darts already thrown in the current volley; set to 0 when STATE_DASH_ATTACK hands over to
   * STATE_THROW_DARTS.
   */
  private byte shotIndex;
  /**
   * Darts spawned by this boss, newest last; the cleanup at the end of onTick kills and removes
   * them one at a time from the tail.
   */
  private Vector spawnedShots = new Vector();

  /** 清理最后一枚飞镖前的计数帧 */
  private int idleCounter = 0;
  /**
   * Entries into state 2 with dirY 2 since the last attack; at 4 or more, returnToIdle picks
   * STATE_SHOOT_KNIFE.
   */
  private byte kickCount = 0;
  /**
   * Entries into state 2 with dirY 1 since the last attack; at 3 or more, returnToIdle teleports
   * through STATE_APPEAR_2.
   */
  private byte burstCount = 0;
  /**
   * 0 until the first transit, then the number of ticks since it; returnToIdle blocks a new
   * transit while this is between 1 and 159.
   */
  private short ticksSinceTransit = 0;

  static {
    // All three cooldowns equal 2 * GameMain.frameDelay and are read once, when the class loads.
    cooldownLong = 2 * GameMain.frameDelay;
    cooldownAfterHit = 2 * GameMain.frameDelay;
    cooldownNormal = 2 * GameMain.frameDelay;
  }

  /**
   * Starts in STATE_APPEAR_1 with 700 max health on team -2; the sprite is built from cached data
   * set 3 only if the Actor constructor left it null.
   */
  public BossEnemy(int x, int y, byte dir, Player player) {
    super(x, y, (byte) 8);
    width = 40;
    target = player;

    SpriteData spriteData = StageManager.getCachedData(3);
    if (sprite == null) {
      sprite = new Sprite(spriteData);
    }
    setState2(BossEnemy.STATE_APPEAR_1);
    super.setMaxHealth(700);
    team = -2;
    power = 3000;
  }
  
  /**
   * For example, it returns 120 during STATE_THROW_AXE and 50 while idle.
   */
  public final int getSpriteLayer() {
    int ss=0;
    if (getState() == STATE_SWIFT_ATTACK) {
    	ss = 0;
    } else if (getState()==79) {
    	ss=1;
    }else if(getState()==78)  {
    	ss=2;
    }
    return damageTable[ss];
  } 

  /**
   * Keeps vertical speed within -50..50.
   */
  protected final void clampVelocity() {
    if (velocityY > 50) {
      velocityY = 50;
    } else if (velocityY < -50) {
      velocityY = -50;
    }
  }

  public final boolean isVisible() {
    return visible;
  }

  public final void onTick() {
    // Once returnToIdle sets ticksSinceTransit to 1, it counts up every tick; returnToIdle allows no
    // new transit until it reaches 160.
    if (ticksSinceTransit > 0) {
      ticksSinceTransit++;
    }
    onStateEnter();
    switch (getState()) {
      case 2:
        updateMovement();
        break;
      case STATE_IDLE:
        velocityX = 0;
        // timer counts idle ticks; once it reaches waitTimer, the boss starts walking in state 12.
        timer++;
        if (timer >= waitTimer) {
          setState2((byte) 12);
        }
        break;
      case 12:
        // Walks at 6 per tick, toward positive x when not facing left; a locked boss stays in
        // place.
        velocityX = (isFacingLeft() == false ? 6 : -6);
        if (locked == true) {
          velocityX = 0;
        }
        break;
      case STATE_APPEAR_SHOOT:
      	clearVelocity();
      	if (isAnimationDone()) {
      		// waitTimer is set after setState2, which leaves it unchanged, so the boss waits only
      		// 2 ticks after the teleport shot.
      		setState2(STATE_IDLE);waitTimer=2;
      	}
      	break;
      case STATE_APPEAR_2:
        clearVelocity();
        if (isAnimationDone() == true) { 
        	// height counts the ticks after the appear animation ends; at 32, the boss reappears
        	// beside the player.
        	++height;
        	if (height>=32) {
        		// k is a random signed distance of 32 to 64; a negative k aims for the player's
        		// left side.
        		int k=(RandomUtil.nextInt()%2 == 0) ? -1 : 1;
        		k*=RandomUtil.nextBetween(32,64);
        		if (k<0) {
        			// A spot within the margin GameUtils.identity(60) of the left bound is
        			// mirrored to the player's right. For example, with a margin of 60, the player
        			// at 100, the bound at 0 and k = -40, the spot 60 fails, so the boss lands at
        			// 140 with direction 8.
        			if (target.posX + k <= Viewport.boundLeft + GameUtils.identity(60)) {
        				posX = target.posX - k;
        				setDirection((byte)8);
        			}else{
        				posX = target.posX + k;
        				setDirection((byte)2);
        			}
        		}else{
        			// Mirror case for the right bound: a spot too close to it puts the boss on the
        			// player's left, with direction 2.
        			if (target.posX + k >= Viewport.boundRight - GameUtils.identity(60)) {
        				posX = target.posX - k;
        				setDirection((byte)2);
        			}else{
        				posX = target.posX + k;
        				setDirection((byte)8);
        			}        		}
          setState2(STATE_APPEAR_SHOOT);
        	}
        }
        break;
      case STATE_TRANSIT:
        clearVelocity();
        if (isAnimationDone() == true) {
          // Puts the boss 50 inside the screen edge farther from the player, facing back toward
          // it, then points the camera at that spot.
          if (target.posX < (Viewport.boundLeft + Viewport.boundRight) / 2) {
            setDirection((byte) 8);
            posX = Viewport.boundRight - 50;
          } else {
            setDirection((byte) 2);
            posX = Viewport.boundLeft + 50;
          }
          StageManager.cameraTarget.setPosition(posX, posY);
          Viewport.setTarget(StageManager.cameraTarget);
          // STATE_TRANSIT_2 keeps the boss undrawn until the camera settles, then enters
          // pendingState.
          setState2(STATE_TRANSIT_2);
          pendingState = STATE_SHOOT;
        }
        break;
      case STATE_TRANSIT_2:
        if (Viewport.isSettled() == true) {
          setState2(pendingState);
        }
        break;
      case STATE_SHOOT_KNIFE:
        velocityX = 0;
        if (isAnimationDone() == true) {
          if (isPlayerBehind() == true) {
            flipDirection();
          }
          // cooldownAfterHit applies only if attacking became true during this state, since
          // setState2 clears it on entry.
          waitTimer = cooldownNormal;
          if (attacking) {
             waitTimer = cooldownAfterHit;
          }
          setState2(STATE_IDLE);
        }
        break;
      case STATE_SWIFT_ATTACK: {
        velocityX = 0;
        if (isAnimationDone()) {
          if (isPlayerBehind()) {
            flipDirection();
          }
          setState2(STATE_IDLE);
          waitTimer = cooldownLong;
        }
      }
      break;
      case STATE_THROW_AXE:
        velocityX = 0;
        if (hasDashed == false) {
          // On the second-to-last frame of the axe animation the boss jumps 52 forward; hasDashed
          // limits this to one jump per throw even if that frame lasts several ticks.
          if ((sprite.getFrame() == sprite.getData()
            .getLastFrame(0, animId) - 1)) {
            posX += GameUtils.identity(52)
              * ((isFacingLeft() == false) ? 1 : (-1));
            hasDashed = true;
          }
        }
        if (isAnimationDone()) {
          // A final 12-step forward, then STATE_SHOOT_KNIFE. DOUBLE_KICK, THROW_AXE and this step
          // move the boss 20 + 52 + 12 = 84 forward in all.
          posX += GameUtils.identity(12)
            * ((isFacingLeft() == false) ? 1 : (-1));
          setState2(STATE_SHOOT_KNIFE);
        }
        break;
      case STATE_DOUBLE_KICK:
        velocityX = 0;
        if (isAnimationDone()) {
          posX += GameUtils.identity(20)
            * ((isFacingLeft() == false) ? 1 : (-1));
          // Resets hasDashed so that the coming axe throw can make its jump.
          setState2((byte)79);
          hasDashed = false;
        }
        break;
      case STATE_SHOOT: {
        if (isAnimationDone()) {
          setState2(STATE_DASH_ATTACK);
        }
      }
      break;
      case STATE_DASH_ATTACK: {
        if (isAnimationDone()) {
          setState2(STATE_THROW_DARTS);
          shotIndex = 0;
          // With 700 max health, 140 or less gives a three-dart volley.
          if (health <= (maxHealth * 20) / 100) {
            shotCount = 3;
          } else {
            shotCount = 1;
          }
        }
      }
      break;
      case STATE_THROW_DARTS: {
        // A dart spawns on each tick the sprite shows frame 1, 54 ahead of the boss and 70 above
        // posY, aimed at the player's position.
        if (sprite.getFrame() == 1) {
          int verticalOffset = 0;
          if (shotCount > 1) {
            // In a volley, each dart's aim x is shifted to a random side by a random amount from a
            // band 26 wide per index: dart 0 by about 0 to 26, dart 2 by about 52 to 78.
            verticalOffset = RandomUtil.nextBetween(shotIndex * 26, (shotIndex + 1) * 26)
              * (RandomUtil.nextBetween(-1000, 1000) <= 0 ? -1 : 1);
          }
          Entity smy = new SwoopEnemy(posX + (direction == 8 ?
            -2 * 27 : 2 * 27), posY - 70, direction, target.posX
            + verticalOffset, target.posY);
          // only the last shot of a volley gets this boss as owner
          if (shotCount > 1) {
            if (shotIndex == shotCount - 1) {
              smy.setOwner(this);
            }
          } else if (shotIndex == 0) {
            smy.setOwner(this);
          }
          StageManager.addSprite(smy);
          ++shotIndex;
          spawnedShots.addElement(smy);
        }
        if (isAnimationDone()) {
          // height counts the ticks on which the animation reports done; after 3 of them the throw
          // restarts, until every dart of the volley has been thrown.
          ++height;
          if (shotIndex >= shotCount) {
            setState2(STATE_IDLE);
            waitTimer = cooldownLong;
          }
          else if (height >= 3) {
            setState2(STATE_THROW_DARTS);
          }
        }
      }
      break;
      case TMP_DIE:
        velocityX = 0;
        break;
      default:
        break;
    }
    // Once darts exist, idleCounter counts ticks. From the 6th tick since the last removal, the
    // newest dart is checked each tick and is killed and dropped once it is retreating and either
    // shotCount is 1 or every dart of the current volley has been thrown.
    if (spawnedShots.size() > 0) {
      ++idleCounter;
      if (idleCounter >= 6) {
        SwoopEnemy smy = (SwoopEnemy) spawnedShots.elementAt(spawnedShots.size() - 1);
        boolean canRemovePendingShot = (shotCount == 1 && smy.isRetreating());
        boolean canRemoveOutgoingShot = (shotCount > 1 && shotIndex >= shotCount
          && smy.isRetreating());
        if ((canRemovePendingShot) || canRemoveOutgoingShot) {
          smy.onDeath();
          spawnedShots.removeElementAt(spawnedShots.size() - 1);
          idleCounter = 0;
        }
      }
    }
  }

  public final void updateMovement() {
    // height starts at 0 from setState2 and is bumped before use, so the speeds run 4, 3, 3, 2, 2,
    // 1, 1 and then stay at 1.
    ++height;
    if (height >= stepDeltas.length) {
      height = stepDeltas.length - 1;
    }
    // Direction 8 moves toward positive x; every other direction moves toward negative x.
    velocityX = stepDeltas[height]
      * ((direction == 8) ? 1 : (-1));
    // When the animation ends, the boss becomes hittable again and then either dies or picks its
    // next move.
    if (isAnimationDone() == true) {
      invulnerable = false;
      height = 0;
      if (health <= 0) {
        setState2(TMP_DIE);
      } else {
        returnToIdle();
      }
    }
  }

  public final void release() {
    // The null check makes a second call do nothing, because the first call sets the list to null.
    if (spawnedShots != null) {
      spawnedShots.removeAllElements();
      spawnedShots = null;
    }
  }

  public final void returnToIdle() {
    // A transit needs all three conditions: no transit yet or at least 160 ticks since one, health
    // at most 60% of max (420 of 700), and RandomUtil.nextInt() % 2 equal to 1.
    boolean shouldTrigger = !((ticksSinceTransit < 160 && ticksSinceTransit != 0)
      || health > maxHealth * 60 / 100 || RandomUtil.nextInt() % 2 != 1);
    if (shouldTrigger) {
      ticksSinceTransit = 1;
      setState2(STATE_TRANSIT);
      // Player input stays off until onDeath turns it back on.
      StageManager.setInputEnabled(false);
      StageManager.setEndingMode(true);
      locked = false;
      if (getParent() != null && ((Entity) getParent()).visible == false) {
        ((Entity) getParent()).visible = true;
      }
    } else if (burstCount >= 3) {
      burstCount = 0;
      setState2(STATE_APPEAR_2);
      locked = false;
    } else if (kickCount >= 4) {
      kickCount = 0;
      setState2(STATE_SHOOT_KNIFE);
    } else {
      waitTimer = 10;
      setState2(STATE_IDLE);
    }
  }

  public final boolean isActive() {
    // True only when not suspended and walking in state 12.
    return !(suspended == true || getState() != 12) ? true : false;
  }

  /**
   * Acts only while isActive; turning to face a player behind the boss takes precedence and is
   * followed by a 3-tick wait.
   */
  public final void notifyListener() {
    if (isActive() == false) {
      return;
    }
    if (isPlayerBehind() == true) {
      setState2(STATE_IDLE);
      flipDirection();
      waitTimer = 3;
      return;
    }
    // Outcomes by distance: when unlocked, a distance in (96, 152] keeps the boss walking and any
    // other distance starts STATE_DOUBLE_KICK. When locked, 72 or less starts state 84 if the
    // player has no pending attack, otherwise STATE_SHOOT_KNIFE, and anything farther keeps it
    // walking.
    boolean playerFar = (MathUtil.abs(posX - target.posX) > 96
      && MathUtil.abs(posX - target.posX) <= 152) ? true : false;
    if (locked == false && !playerFar) {
      setState2(STATE_DOUBLE_KICK);
      return;
    }
    boolean playerMid = (MathUtil.abs(posX - target.posX) > 72
      && MathUtil.abs(posX - target.posX) <= 96) ? true : false;
    boolean playerClose = (MathUtil.abs(posX - target.posX) <= 72) ? true
      : false;
    if (locked == false && playerMid) {
      setState2(STATE_SHOOT_KNIFE);
      return;
    }
    if (!playerClose) {
      return;
    }
    if (target.pendingAttack == 0) {
      setState2((byte) 84);
      return;
    }
    setState2(STATE_SHOOT_KNIFE);
  }
  
  public final void onDeath() {
    // Hands the camera back to the player and turns back on the input that a transit turned off.
    Viewport.setTarget(target);
    StageManager.setInputEnabled(true);
  }

  public final void setState2(byte state) {
    // Resetting height here gives every state a fresh counter for updateMovement, STATE_APPEAR_2
    // and STATE_THROW_DARTS.
    height = 0;
    super.setState2(state);
    // Only STATE_IDLE, state 12 and STATE_APPEAR loop; the others play once, so isAnimationDone
    // can end them.
    boolean loopFlag = false;
    switch (state) {
      case STATE_IDLE:
        animId = 2;
        loopFlag = true;
        break;
      case STATE_MOVE:
        animId = 10;
        // Each state-2 entry is tallied for returnToIdle: dirY 2 counts toward the knife, dirY 1
        // toward the teleport.
        if (dirY == 2) {
          ++kickCount;
        } else if (dirY == 1) {
          ++burstCount;
        }
        break;
      case STATE_DIE:
        animId = 11;
        applyAttack();
        break;
      case STATE_ATTACK:
        animId = 3;
        loopFlag = true;
        break;
      case STATE_APPEAR_SHOOT:
      case STATE_SHOOT:
        velocityX = 0;
        animId = 7;
        break;
      case STATE_APPEAR_2:
      case STATE_TRANSIT:
      case 94:
        animId = 6;
        break;
      case STATE_SHOOT_KNIFE:
        animId = 20;
        // Attack states clear both tallies, so returnToIdle only counts state-2 entries made since
        // the last attack.
        resetCounters();
        break;
      case STATE_THROW_AXE:
        animId = 19;
        resetCounters();
        break;
      case 80:
        animId = 1;
        break;
      case STATE_APPEAR_1:
        animId = 0;
        break;
      case STATE_DASH_ATTACK:
        animId = 8;
        resetCounters();
        break;
      case STATE_THROW_DARTS:
        animId = 9;
        break;
      case STATE_SWIFT_ATTACK:
        animId = 4;
        resetCounters();
        break;
      case STATE_DOUBLE_KICK:
        animId = 5;
        resetCounters();
        break;
      case STATE_APPEAR:
        animId = 12;
        loopFlag = true;
        break;
      default:
        break;
    }
    // Entering any state clears attacking and pendingAttack, so both reflect only what happens
    // within the new state.
    attacking = false;
    sprite.setAnimation(animId);
    sprite.setLooping(loopFlag);
    pendingAttack = 0;
  }

  private void resetCounters() {
    burstCount = 0;
    kickCount = 0;
  }

  /**
   * True when the boss is right of the player with direction 2, or left of it with direction 8;
   * callers turn the boss around in these cases.
   */
  private boolean isPlayerBehind() {
    boolean localFlag = false;
    if (
    (posX > target.posX && direction == 2)
      || (posX < target.posX && direction == 8)) {
      localFlag = true;
    }
    return localFlag;
  }
  
  public final void render(Graphics graphics) {
	    // The boss is not drawn while the camera pans during STATE_TRANSIT_2.
	    if (getState() != STATE_TRANSIT_2) {
	      super.render(graphics);
	    }
	  }
	}
