package game;

import java.util.Vector;

import unnamed.Graphics;
import unnamed.Sprite;
import unnamed.SpriteData;

/**
 * The side-view player of the shooter stages (stage types 3 and 8), drawn from /p/side.dat at
 * raw screen coordinates. State 8 flies in from the left to x 30; in state 0 the arrow keys move
 * it and fire, held, sends a shot to the right every few ticks (AnimatedActor with width 1, which
 * hits StageManager.sprites); a living sprite whose body touches the player's hurts it by its
 * spriteLayer. With no health left, state 4 plays the explosion, which freezes the boss, then
 * state 5 waits while StageManager.loseLife retries the stage, which resets the player.
 */
final class ShooterPlayer extends Entity {
    /** Pixels a tick in each direction. */
    private static final int SPEED = 5;
    /** Ticks between two shots while fire is held. */
    private static final int FIRE_DELAY = 3;
    /** Damage of one shot. */
    private static final int SHOT_DAMAGE = 10;
    /** The part of the screen the player may fly in, for its position. */
    private static final int MIN_X = 12;
    /**
     * With these limits the player stays 12 pixels from either side, 56 from the top and 24 from
     * the bottom of the world.
     */
    private static final int MAX_X = GameConfig.WORLD_W - 12;
    private static final int MIN_Y = 56;
    private static final int MAX_Y = GameConfig.WORLD_H - 24;

    /** The player's shots in flight. */
    private Vector shots = new Vector();
    /**
     * Ticks left before fire may send the next shot; at 0 a held fire key shoots on that tick.
     */
    private int fireDelay;
    /** Ticks left in which a hit is not taken, after one was; the player blinks meanwhile. */
    private int hurtTimer;

    public ShooterPlayer(int x, int y) {
        super(x, y);
        SpriteData data = new SpriteData();
        data.load("/p/side.dat", null, null);
        this.sprite = new Sprite(data);
        // reset leaves the player in state 0, so the fly-in state has to be set after it.
        this.reset();
        this.setState((byte) 8);
    }

    /** Back to play at the present position: full health, no shots, no hit pending. */
    public void reset() {
        super.reset();
        StageManager.releaseVector(this.shots);
        // Starting health depends on GameMain.sizeLevel.
        this.health = GameConfig.SPAWN_INTERVALS[GameMain.sizeLevel];
        this.hurtTimer = 0;
        this.fireDelay = 0;
        this.sprite.setAnimation(0);
        this.sprite.setLooping(true);
        this.sprite.setPaused(false);
        this.setState((byte) 0);
        // The body boxes are rebuilt at the reset position, so checkHits does not test a stale
        // frame.
        this.onStateEnter();
    }

    public void onAiTick() {
        switch (this.state) {
        case 8:
            this.posX += SPEED;
            // The clamp stops the fly-in exactly at x 30 whatever the start, even when a step of 5
            // would pass it.
            if (this.posX >= 30) {
                this.posX = 30;
                this.setState((byte) 0);
            }
            break;
        case 0:
            // When both keys of a pair are held, the one checked first wins.
            if (GameMain.isKeyHeld(1040)) {
                this.posX -= SPEED;
            } else if (GameMain.isKeyHeld(4128)) {
                this.posX += SPEED;
            }
            if (GameMain.isKeyHeld(260)) {
                this.posY -= SPEED;
            } else if (GameMain.isKeyHeld(16392)) {
                this.posY += SPEED;
            }
            this.posX = this.posX < MIN_X ? MIN_X : (this.posX > MAX_X ? MAX_X : this.posX);
            this.posY = this.posY < MIN_Y ? MIN_Y : (this.posY > MAX_Y ? MAX_Y : this.posY);
            // The delay counts down whether or not fire is held. With FIRE_DELAY 3, a held key
            // shoots on ticks 0, 4, 8 and so on.
            if (this.fireDelay > 0) {
                --this.fireDelay;
            } else if (GameMain.isKeyHeld(2112)) {
                // Variant 5 is none of the enemy shots', so the shot keeps the width-1 sequence.
                this.shots.addElement(new AnimatedActor(this.posX + 12, this.posY, 0, (byte) 5, SHOT_DAMAGE, (byte) 1));
                this.fireDelay = FIRE_DELAY;
            }
            // The boxes are rebuilt after the move and before checkHits, so hits are tested where
            // the player now is.
            this.onStateEnter();
            this.checkHits();
            break;
        case 4:
            if (this.sprite.isFinished()) {
                // State 5 is set before loseLife, which resets the player back to state 0.
                this.setState((byte) 5);
                StageManager.loseLife();
            }
            break;
        default:
            break;
        }

        // The loop runs backwards so removing a shot does not skip the next one. Shots keep moving
        // in every state, also during the explosion.
        for (int index = this.shots.size() - 1; index >= 0; --index) {
            AnimatedActor shot = (AnimatedActor) this.shots.elementAt(index);
            shot.onAiTick();
            // A shot reporting isVisible is done, so it is dropped from the list and released.
            if (shot.isVisible()) {
                this.shots.removeElementAt(index);
                shot.release();
            }
        }
    }

    // The first alive sprite whose body box touches the player's hurts it, and a shot among them
    // is told through attacking that it hit.
    private void checkHits() {
        // hurtTimer only counts down here, so only in state 0. At most one hit is taken per tick.
        if (this.hurtTimer > 0) {
            --this.hurtTimer;
            return;
        }
        // Without the player's boxes nothing can be tested.
        if (this.collisionBoxes == null || !GameUtils.isNotEmpty(StageManager.sprites)) {
            return;
        }
        for (int index = 0; index < StageManager.sprites.size(); ++index) {
            Actor actor = (Actor) StageManager.sprites.elementAt(index);
            if (actor.isDead() || actor.getTiles() == null) {
                continue;
            }
            for (int box = 0; box < actor.collisionBoxes.length; ++box) {
                // Only the player's first box, its body, is tested against every box of the
                // sprite.
                if (GameUtils.rectsOverlap(this.collisionBoxes[0], actor.collisionBoxes[box])) {
                    actor.attacking = true;
                    // The damage comes from the sprite's layer, scaled by GameMain.scaleWidth.
                    this.handleDamage(GameMain.scaleWidth(actor.getSpriteLayer()));
                    return;
                }
            }
        }
    }

    /** Takes the damage; with no health left the player explodes (state 4). */
    public void handleDamage(int damage) {
        this.health -= damage;
        if (this.health <= 0) {
            this.health = 0;
            this.setState((byte) 4);
            this.sprite.setAnimation(1);
            this.sprite.setLooping(false);
        } else {
            // After a hit the next one is ignored for GameMain.frameDelay ticks.
            this.hurtTimer = GameMain.frameDelay;
        }
    }

    /** The body boxes of the frame on show at the player's position; the first is its body. */
    public void onStateEnter() {
        this.collisionBoxes = this.sprite.getBoxes(0, this.posX, this.posY);
    }

    public void onTimeOver() {
        super.onTimeOver();
        for (int index = 0; index < this.shots.size(); ++index) {
            ((Entity) this.shots.elementAt(index)).onTimeOver();
        }
    }

    public void render(Graphics g) {
        // While a hit is not taken the player shows every other frame.
        if (this.hurtTimer % 2 == 0) {
            this.sprite.draw(g, this.posX, this.posY);
        }
        // The animation advances even on hidden frames, so blinking does not slow it.
        this.sprite.update();
        for (int index = 0; index < this.shots.size(); ++index) {
            ((Entity) this.shots.elementAt(index)).render(g);
        }
    }

    public void release() {
        // The shots are released before the player's own resources.
        StageManager.releaseVector(this.shots);
        super.release();
    }
}
