/*
 * Controls an enemy that reads its movement and firing setup from the stage data stream, walks
 * left and can optionally orbit a moving centre. onAiTick dispatches on state: 1 moves, 2 is hurt,
 * 3 is dying, 4 is a timed attack while still moving, and 99 halts and fires repeatedly until
 * maxFrames runs out. Either a frame timer or crossing triggerX leads into an attack. spawnVolley
 * emits 1, 3 or 16 bullets depending on kind, and onStateEnter is rerun every tick so the
 * collision boxes follow the current position.
 */
package game;

import java.io.DataInputStream;

import unnamed.Graphics;
import unnamed.MathUtil;
import unnamed.Sprite;
import unnamed.SpriteData;

final class ShooterEnemy extends Actor {

  /* ===== Timing and control constants ===== */
  private int angle;
  /**
   * Angles use units in which halfSize is 90 degrees (see the constructor), so a full turn is 4 ×
   * halfSize and an orbit takes 4 × frameDelay ticks.
   */
  private final static int STEP = (GameUtils.halfSize << 2) / (4 * GameMain.frameDelay);
  private boolean fires = false;
  private int frameCounter = 0;
  private int fireInterval;

  /* ===== Attack parameters ===== */
  private int speed;
  private boolean stopsToFire;
  private int maxFrames = 0;
  private int triggerX = 0;

  /* ===== Power modifier list ===== */
  private static short[] contactDamage = new short[]
      {
          20,
          30,
          40
      };

  /* ===== Orbit movement ===== */
  private boolean orbiting;
  private int orbitRadius;

  /* ===== Position tracking ===== */
  private int baseX = 0;
  private int baseY = 0;

  /* ===== Enemy type ===== */
  private byte kind;
  /* Animation frame on which each kind fires */
  private static byte[] fireFrame = new byte[]{7, 7, 2};

  public ShooterEnemy(int x, int y, byte type, DataInputStream in) {
    width = 9;

    /* Read attack parameters from stage data */
    try {
      health = in.readInt();
      fires = in.readBoolean();
      stopsToFire = in.readBoolean();
      speed = in.readInt();
      fireInterval = in.readInt();

      orbiting = in.readBoolean();
      orbitRadius = in.readInt();
      // Degrees are converted to angle units: 180 gives 2 × halfSize.
      angle = GameUtils.halfSize * in.readInt() / 90;
      baseX = in.readInt();
      // The same 48 pixel offset as posY below, so orbit centre and position agree.
      baseY = in.readInt() + 48;
      maxFrames = in.readInt() * GameMain.frameDelay;
      triggerX = in.readInt();
    } catch (Exception e) {
    }

    direction = 8;

    this.kind = type;
    // power is the score for a kill and is separate from contactDamage: 20, 40 or 80 for kinds 0,
    // 1 and 2.
    power = 20;
    if (this.kind == 1) {
      power = 40;
    } else if (this.kind == 2) {
      power = 80;
    }
    super.posX = x;
    super.posY = y + 48;

    loadAnimation();
    frameCounter = 0;
    setState2((byte) 1);
  }

  /* ===== Load types animation ===== */
  public final void loadAnimation() {
    SpriteData spriteRes = StageManager.getCachedData(0);
    sprite = new Sprite(spriteRes);
    sprite.setSequence(kind);
    sprite.setAnimation(0);
    sprite.setLooping(true);
  }

  public final void onStateEnter() {
    if (sprite == null) {
      return;
    }

    // The old boxes are dropped and rebuilt from frame 0 at the current position. The first box
    // becomes hitbox, made relative to the actor, so a box at x 110 with posX 100 gives hitbox[0]
    // = 10.
    hitbox = null;
    if (collisionBoxes != null) {
      for (int i = 0; i < collisionBoxes.length; i++) {
        collisionBoxes[i] = null;
      }
      collisionBoxes = null;
    }
    collisionBoxes = sprite.getBoxes(0, super.posX, super.posY);
    if (collisionBoxes != null) {
      if (collisionBoxes.length > 0) {
        hitbox = new short[4];
        System.arraycopy(collisionBoxes[0], 0, hitbox, 0, 4);
      }
      if (hitbox != null) {
        hitbox[0] -= super.posX;
        hitbox[1] -= super.posY;
      }
    }
  }

  public final boolean isVisible() {
    // True once the death animation has finished or the enemy is left of, above or below the
    // world; the right edge is not checked.
    if ((state == 3 && isAnimationDone())
        || super.posX < 0
        || super.posY < 0
        || super.posY > GameConfig.WORLD_H
        ) {
      return true;
    }

    return false;
  }

  /* ===== State transitions ===== */
  public final void setState2(byte s) {
    super.setState2(s);
    boolean act = false;

    /* Animation with variation for idle state */
    switch (s) {
      case 1:
        // Only the moving animation loops; the hurt, death and fire animations play once.
        act = true;
        animId = 1;
        break;

      case 2:
        animId = 4;
        break;

      case 3:
        animId = 5;
        break;

      case 4:
      case 99:
        animId = 3;
        break;

      default:
        break;
    }

    sprite.setAnimation(animId);
    sprite.setLooping(act);
    sprite.setFrame(0);
    onStateEnter();
  }

  public final void onAiTick() {
    // Rerun every tick because the position changes each tick.
    onStateEnter();
    switch (getState()) {
      default:
        break;

      case 1:
        frameCounter++;

        // Moving enemies travel left by speed pixels per tick.
        super.velocityX = -speed;
        break;

      case 2:
        /* Hurt state: return to previous */
        if (isAnimationDone()) {
          setState2(prevState);
        }
        break;

      case 3:
        clearVelocity();
        break;

      case 4:
        // velocityX is still the movement speed set in state 1, so the enemy keeps drifting while
        // it attacks.
        super.posX += velocityX;

        // A volley is spawned on every tick the sprite sits on this kind's fire frame.
        if (sprite.getFrame() == fireFrame[kind]) {
          spawnVolley();
        }

        if (orbiting) {
          angle += STEP;
          super.posX = baseX + GameUtils.round(orbitRadius * MathUtil.sin(angle));
          super.posY = baseY + GameUtils.round(orbitRadius * MathUtil.cos(angle));
          baseX += velocityX;
        }

        if (sprite.isFinished()) {
          setState2((byte) 1);
          frameCounter = 0;
        }
        break;

      case 99:
        frameCounter++;

        if (orbiting) {
          angle += STEP;
          super.posX = baseX + GameUtils.round(orbitRadius * MathUtil.sin(angle));
          super.posY = baseY + GameUtils.round(orbitRadius * MathUtil.cos(angle));
        }

        // The fire animation restarts every fireInterval + holdFrames ticks: with 30 and 10 it
        // restarts at ticks 40, 80 and so on.
        int holdFrames = sprite.getData().getLastFrame(kind, animId);
        if (animId == 3 && sprite.getFrame() == fireFrame[kind]) {
          spawnVolley();
        }
        if (frameCounter % (fireInterval + holdFrames) == 0) {
          setState2((byte) 99);
        } else if (animId == 3 && isAnimationDone()) {
          animId = 1;
          sprite.setAnimation(animId);
          sprite.setLooping(true);
        }

        /* Timeout: return to moving state */
        if (frameCounter >= maxFrames) {
          frameCounter = 0;
          setState2((byte) 1);
        }

        break;
    }

    // Moving and hurt states share the orbit step, the trigger checks and the final movement.
    if (getState() == 2 || getState() == 1) {
      if (orbiting) {
        angle += STEP;
        super.posX = baseX + GameUtils.round(orbitRadius * MathUtil.sin(angle));
        super.posY = baseY + GameUtils.round(orbitRadius * MathUtil.cos(angle));
        baseX += velocityX;
      }

      if (fires) {
        /* Switch to the firing state when the target position is crossed */
        if (stopsToFire) {
          if (orbiting) {
            // This fires on the tick baseX passes triggerX while moving left, with the previous
            // baseX at or past the target.
            if (baseX < triggerX && baseX - velocityX >= triggerX) {
              setState2((byte) 99);
              frameCounter = 0;
              clearVelocity();
              return;
            }
          }
          else {
            // Tests the next position. With posX 102, velocity -3 and triggerX 100, the enemy
            // moves to 99 and halts there.
            if (super.posX > triggerX && super.posX + velocityX <= triggerX) {
              super.posX += velocityX;
              setState2((byte) 99);
              frameCounter = 0;
              clearVelocity();
              return;
            }
          }
        } else {
          /* Timer-based: attack once the interval has passed */
          if (frameCounter >= fireInterval) {
            setState2((byte) 4);
            frameCounter = 0;
            return;
          }
        }
      }

      /* Apply movement velocity */
      super.posX += velocityX;
    }
  }

  public final void applyAttack() {
    StageManager.addKillScore(power);
  }

  public final void receiveHit(int amount) {
    super.takeDamage(amount);
    if (super.health <= 0) {
      // Death gives the kill score and enters the death animation; a surviving hit enters the hurt
      // state, which returns to prevState when its animation ends.
      setState2((byte) 3);
      StageManager.addKillScore(power);
    } else {
      setState2((byte) 2);
      invulnerable = true;
    }
  }


  /**
   * Creates volley of bullets based on enemy type.
   * Different enemies fire different patterns.
   */
  private void spawnVolley() {
    // Bullet count follows kind: kind 0 fires 1 bullet, kind 1 fires 3, and any other kind fires
    // 16.
    AnimatedActor b = null;
    int i = 0;
    int icntI = 0;

    switch (kind) {
      default:
        icntI = 16;
        break;

      case 0:
        icntI = 1;
        break;

      case 1:
        icntI = 3;
        break;
    }

    /* Type 0: Single bullet forward */
    if (icntI == 1) {
      i = (GameUtils.halfSize << 1);

      b = new AnimatedActor(super.posX, super.posY, i, (byte) 0, 25);
      b.setState((byte) 1);
      StageManager.addSprite(b);
    }
    /* Type 1: Three bullets spread */
    else if (icntI == 3) {
      // In angle units these are 225, 135 and 180 degrees.
      int[] angles = new int[]
          {
              (GameUtils.halfSize << 1) + (GameUtils.halfSize / 2),
              GameUtils.halfSize + (GameUtils.halfSize / 2),
              (GameUtils.halfSize << 1)
          };

      for (i = 0; i < angles.length; i++) {
        b = new AnimatedActor(super.posX, super.posY, angles[i], (byte) 1, 35);
        b.setState((byte) 1);
        StageManager.addSprite(b);
      }
    }
    /* Type 2+: Full 360 degree bullets */
    else {
      // 16 bullets are spaced a sixteenth of a turn apart, 22.5 degrees, starting at angle 0.
      i = ((GameUtils.halfSize << 2) / icntI);
      for (int i2 = 0; i2 < icntI; i2++) {
        b = new AnimatedActor(super.posX, super.posY, i * i2, (byte) 2, 40);
        b.setState((byte) 1);
        StageManager.addSprite(b);
      }
    }
  }

  public final void release() {
    if (sprite != null) {
      sprite.release();
      sprite = null;
    }
  }

  public final void render(Graphics g) {
    if (sprite != null) {
      // The animation advances once per render.
      sprite.draw(g, super.posX, super.posY);
      sprite.update();
    }
  }

  /**
   * Returns 20, 30 or 40 for kinds 0, 1 and 2.
   */
  public final int getSpriteLayer() {
    // kind must be 0..2 to index contactDamage.
    return contactDamage[kind];
  }
}
