package game;

import unnamed.Graphics;
import unnamed.Point;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.Viewport;

/**
 * The platform player: the Entity every actor targets and the camera follows in the platform
 * stages. It walks, jumps and falls on the tile map, swings the weapon of getWeaponType (a combo
 * of three swings on the ground, one in the air) and with a weapon level from souls fires that
 * weapon's shot: weapon 0 a Missile, weapon 1 a Wave wave (a Tether from the air), weapon 2 a
 * FlashEffect on the enemy struck. It takes the hits of enemy attack boxes and shots, picks up
 * the map items, and dies through StageManager.loseLife.
 * <p>
 * States (the animation of each is GameConfig.LOOKUP[state], from /p/player.dat): 0 stand, 1
 * walk, 2 land, 8 in the air, 10 climb, 15, 19 and 20 the ground swings, 18 dying, 21 riding a
 * sloped platform, 22 dropping in, 23 a scripted jump in, 24 the air swing, 25 hurt, 40 held by
 * a dog.
 */
final class Player extends Entity {
    /** Set while an experimental dog (LabDog) holds the player; other dogs then do not leap. */
    public boolean hasTarget;
    /** The LabDog holding the player, if any. */
    public LabDog holder;
    /** Hits do not count while set: after a hit, and for the stage-9 entry. */
    public boolean hitProof;
    /**
     * Ticks since the last hit. hitProof clears when this reaches INVULNERABLE_TICKS, and its bit
     * 2 drives the blink in render.
     */
    public int invulnerableTimer;
    /** Set on the stage clear walk's last step. */
    public boolean healFlash;
    /** Stage-6 climb points as x, y, and the height of each step that starts its climb. */
    public short[][] checkpoints;
    /**
     * Filled by initCheckpoints with each point's y minus 40, followed by Integer.MAX_VALUE.
     */
    public int[] cameraSteps;
    /** Shots of weapons 0 and 1, and the bombs of weapon 2; items refill them. */
    public int ammoCount = 30;
    public int bombCount = 6;
    /** Below 0 raises the stage-2 water overlay: the vertical speed. */
    public int moveDirection;
    /** 1 stops the stage-7 strip scrolling. */
    public int flyState;
    public boolean armed;
    /** 0 none, 3 auto-walk right, 4 auto-walk left, 5 climb, 6 scripted. */
    private byte actionMode;
    private boolean frozen;
    private boolean attackBlocked;
    private int weaponType;
    /** The platform the player stands on, or null. */
    private Entity parent;
    /**
     * Ticks in the current state. setState resets it only when the state actually changes, so
     * setting the same state again keeps the count going.
     */
    private int stateTicks;
    // The sides the last move met itself; a ground bit set since came from a mechanism.
    private byte ownFlags;
    // Stage 7: where the near clouds sweeping past are.
    private int flyScroll;
    // Index into the jump curve while rising, -1 while falling, and into the fall curve.
    private int jumpStep = -1;
    private int fallStep;
    // A swing was asked for during the one before.
    private boolean nextSwing;
    // The actors hit by the swing under way, each once.
    private java.util.Vector struck = new java.util.Vector();
    // Stage 6: the copy of the map the player runs in; -1 until its enemies are placed.
    private int round = -1;
    /**
     * Loaded once and shared by every Player. It survives reset.
     */
    private static SpriteData playerData;

    /** The body box, from the feet at (posX, posY). */
    private static final short[] BODY = {-9, -44, 18, 44};
    /** The blade's reach facing left; facing right it is mirrored. */
    private static final short[] BLADE = {-42, -38, 36, 28};
    private static final int WALK_SPEED = GameConfig.SPEED_TABLE_A[0];
    private static final int CLIMB_SPEED = GameConfig.SPEED_TABLE_A[1];
    /** Ticks of a swing, and the ticks its blade cuts. */
    private static final int SWING_TICKS = 6;
    /** Blade damage by weapon. */
    private static final short[] BLADE_DAMAGE = {20, 15, 25};
    /**
     * Both timers last two GameMain.frameDelay spans.
     */
    private static final int INVULNERABLE_TICKS = 2 * GameMain.frameDelay;
    private static final int DYING_TICKS = 2 * GameMain.frameDelay;

    public Player(int x, int y) {
        super(x, y);
        this.reset();
    }

    /**
     * Builds the sprite and stands the player afresh with full health, free of any hold, script
     * or platform; the stage setup then sets what it needs.
     */
    public void reset() {
        super.reset();
        if (playerData == null) {
            playerData = new SpriteData();
            playerData.load("/p/player.dat", null, null);
        }
        // The sprite is built once per player and kept across resets. Only its pause and animation
        // are reset.
        if (this.sprite == null) {
            this.sprite = new Sprite(playerData);
        }
        this.sprite.setPaused(false);
        this.hitbox = BODY;
        this.maxHealth = GameConfig.SPAWN_INTERVALS[GameMain.sizeLevel];
        this.health = this.maxHealth;
        this.dead = false;
        this.hitProof = false;
        this.invulnerableTimer = 0;
        this.releaseHold();
        this.parent = null;
        this.clearVelocity();
        this.actionMode = 0;
        this.frozen = false;
        this.attackBlocked = false;
        this.dirX = 0;
        this.healFlash = false;
        this.round = -1;
        // Direction 2 faces right and 8 faces left.
        this.direction = 2;
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.peakY = this.posY;
        this.segmentIndex = -1;
        this.setState((byte) 0);
    }

    /** The current weapon, 0 to 2, an index into StageManager.weaponLevels; Actor.team matches it. */
    public int getWeaponType() {
        return this.weaponType;
    }

    /** A frozen player takes no keys; action modes still move it. */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public void blockAttack(boolean blocked) {
        this.attackBlocked = blocked;
    }

    public void setActionMode(byte mode) {
        this.actionMode = mode;
    }

    public byte getActionMode() {
        return this.actionMode;
    }

    public void resetActionMode() {
        this.actionMode = 0;
    }

    public void setState(byte state) {
        if (state != this.state) {
            this.stateTicks = 0;
        }
        super.setState(state);
        // Entering an air state clears the jump. A caller that jumps must set jumpStep after this
        // call.
        if (state == 8 || state == 22 || state == 23) {
            this.jumpStep = -1;
            this.fallStep = 0;
        }
        if (this.sprite != null) {
            this.sprite.setAnimation(GameConfig.LOOKUP[state]);
            // Dying and landing play once. onAfterUpdate holds the landing for 3 ticks.
            this.sprite.setLooping(state != 18 && state != 2);
        }
    }

    /** Called after a life is lost: the stage is set up again for the retry. */
    public void onStart() {
        StageManager.reloadStage();
    }

    /** The time ran out: the player stops where it is. */
    public void onTimeOver() {
        super.onTimeOver();
        this.clearVelocity();
    }

    /** Input is taken away: the player stops walking and swinging. */
    public void resetControls() {
        this.nextSwing = false;
        // Hurt, dying and scripted movement keep their own horizontal speed.
        if (this.actionMode == 0 && this.state != 25 && this.state != 18) {
            this.velocityX = 0;
        }
    }

    /**
     * A hit of the given damage; none counts while hitProof or dying. It knocks the player
     * back (dirX 1 a long way up, 4 or while held not at all), and leaves it invulnerable for a
     * while.
     */
    public void handleDamage(int damage) {
        // Callers that force death clear hitProof first, because otherwise this check would
        // swallow the killing hit.
        if (this.hitProof || this.state == 18 || this.dead || Entity.godMode) {
            return;
        }
        this.takeDamage(damage);
        // Restarts the invulnerable window, which onAiTick counts down.
        this.hitProof = true;
        this.invulnerableTimer = 0;
        GameUtils.playSfx(2);
        if (this.health <= 0) {
            this.die();
        } else if (this.dirX != 4 && this.state != 40) {
            this.setState((byte) 25);
            // jumpStep 0 makes hurt() use the hop curve, and -1 makes it use the ground push.
            this.jumpStep = this.dirX == 1 ? 0 : -1;
        }
    }

    private void die() {
        this.health = 0;
        this.releaseHold();
        this.velocityX = 0;
        this.setState((byte) 18);
        StageManager.setHudFlags(0);
    }

    /** True while a swing is under way (the stage-9 dragon keeps guarding against it). */
    public boolean applyAttack() {
        return this.state == 15 || this.state == 19 || this.state == 20 || this.state == 24;
    }

    /** True while the player cannot act: hurt, held, dying or under a script. */
    public boolean isBusy() {
        return this.state == 25 || this.state == 40 || this.state == 18 || this.actionMode != 0;
    }

    /** The platform the player rides, or null. */
    public void setParent(Entity parent) {
        this.parent = parent;
    }

    /** A dog latched on: the player is held until it lets go. */
    public void grab(LabDog dog) {
        this.holder = dog;
        this.velocityX = 0;
        this.setState((byte) 40);
    }

    /** Frees the player from the LabDog holding it. */
    public void releaseHold() {
        this.holder = null;
        this.hasTarget = false;
    }

    /**
     * Settles the state after a move: on the ground the player walks while it has a speed and
     * stands otherwise, and off the ground it is in the air.
     */
    public void onAfterUpdate() {
        // Only stand, walk, land and ride are settled here. Swings, hurt, hold and the air states
        // handle their own exits.
        boolean free = this.state == 0 || this.state == 1 || this.state == 2 || this.state == 21;
        if (this.isOnGround()) {
            // Riding a sloped platform (21) lasts while the platform holds the player.
            if (free && (this.state != 2 || this.stateTicks >= 3) && (this.state != 21 || this.parent == null)) {
                this.setState(this.velocityX != 0 ? (byte) 1 : (byte) 0);
            }
        } else if (free && this.parent == null) {
            this.setState((byte) 8);
            this.fallStep = 0;
        }
    }

    /** Stage 7: the craft's deck the player stands on, across the view. */
    public void drawFlyScene(Graphics g) {
        StageManager.wallSprites[2].draw(g, 0, 294 - Viewport.getScroll().y);
    }

    /** Stage 7: while the craft flies, near clouds sweep past in front. */
    public void drawFlyOverlay(Graphics g) {
        if (this.flyState != 1) {
            // Java's % keeps the sign, so with a positive flyOffset the scroll runs down toward
            // -3840 and wraps back to 0.
            this.flyScroll = (this.flyScroll - 5 * StageManager.flyOffset) % 3840;
            StageManager.wallSprites[1].draw(g, this.flyScroll + GameConfig.VIEW_W, GameConfig.VIEW_H);
            StageManager.wallSprites[1].update();
        }
    }

    /**
     * Stage 6: the arena against the scroll. The ground strips, wallSprites 3 and 4 of 662 pixels,
     * take turns on the floor row that initWallSprites made solid; each copy of the map in view has
     * its rim, specialSprite, along the top the player climbs out of, and its base, wallSprites 0,
     * under the floor at the bottom.
     */
    public void drawBossScene(Graphics g) {
        Point scroll = Viewport.getScroll();
        // floorDiv keeps the first strip at or left of the view edge even when the scroll is
        // negative. Even strips use wallSprites 3 and odd strips use 4. For example, scroll.x 700
        // starts at strip 1, drawn at 662 - 700 = -38.
        for (int i = floorDiv(scroll.x, 662); i * 662 < scroll.x + GameConfig.VIEW_W; i++) {
            StageManager.wallSprites[3 + (i & 1)].draw(g, i * 662 - scroll.x, 318 - scroll.y);
        }
        int width = StageManager.tileMap.getWidth();
        // Starts at the left edge of the map copy that holds the scroll, which is at or left of
        // the view. A width of 800 and a scroll of 1000 give -200.
        for (int x = floorDiv(scroll.x, width) * width - scroll.x; x < GameConfig.VIEW_W; x += width) {
            StageManager.specialSprite.draw(g, x, 30 - scroll.y);
            StageManager.wallSprites[0].draw(g, x, StageManager.tileMap.getHeight() - scroll.y);
        }
        StageManager.specialSprite.update();
    }

    /** Stage 6: the arrow over the next climb point. */
    public void drawBossOverlay(Graphics g) {
        if (StageManager.targetMarker != null) {
            StageManager.targetMarker.render(g);
        }
    }

    /**
     * Fills checkpoints and cameraSteps for the stage-6 climb, in the copy of the map the player
     * is in, and puts the arrow on the first point. A step's climb starts once the player's top
     * reaches its height; the last one, past the points, leads out of the top.
     */
    public void initCheckpoints() {
        // Left edge of the map copy the player is in. All points are offsets from it.
        int x = floorDiv(this.posX, StageManager.tileMap.getWidth()) * StageManager.tileMap.getWidth();
        this.checkpoints = new short[][]{{(short) (x + 84), 288}, {(short) (x + 180), 192}, {(short) (x + 396), 120},
            {(short) (x + 612), 48}};
        this.cameraSteps = new int[this.checkpoints.length + 1];
        for (int i = 0; i < this.checkpoints.length; i++) {
            // The climb to each point starts 40 pixels below it, so 288 gives 248.
            this.cameraSteps[i] = this.checkpoints[i][1] - 40;
        }
        this.cameraSteps[this.checkpoints.length] = Integer.MAX_VALUE;
        // The old arrow is released before it is replaced.
        StageManager.releaseActor(StageManager.targetMarker);
        // The arrow starts on the second point. climb() searches from index 1 for the point whose
        // y matches the arrow.
        StageManager.targetMarker = new ClimbMarker(this.checkpoints[1][0], this.checkpoints[1][1], (byte) 0);
    }

    public int getCenterY() {
        return this.posY - 20;
    }

    public void onAiTick() {
        if (this.dead) {
            return;
        }
        this.stateTicks++;
        // The window does not count down while a dog holds the player, so the player stays
        // hit-proof for the whole hold.
        if (this.hitProof && this.state != 40 && ++this.invulnerableTimer >= INVULNERABLE_TICKS) {
            this.hitProof = false;
        }
        if (this.state == 18) {
            this.velocityX = 0;
            this.velocityY = GameConfig.CURVE_B[GameConfig.CURVE_B.length - 1];
            this.move();
            // Setting dead makes later ticks return at the top, so loseLife runs only once.
            if (this.stateTicks >= DYING_TICKS) {
                this.dead = true;
                StageManager.loseLife();
            }
            return;
        }
        if (StageManager.bossMode) {
            this.placeRound();
        }
        // A climb replaces control, movement and the hit checks, so the player takes no hits while
        // climbing.
        if (this.actionMode == 5 && this.state != 40) {
            this.climb();
            return;
        }
        // Order matters here. control sets the speed, move applies it and sets the ground bit,
        // onAfterUpdate settles the state from that bit, and the blade uses the new position.
        this.control();
        this.move();
        this.onAfterUpdate();
        if (this.applyAttack()) {
            this.swing();
        } else {
            this.attackBoxes = null;
        }
        this.takeHits();
        this.collectItems();
        this.applyFallDamage();
        // A mechanism's hold lasts the tick: it sets the ground bit again on each tick it holds.
        this.statusFlags &= this.ownFlags | ~4;
        // Outside boss mode, falling 100 pixels below the map kills the player.
        if (this.health <= 0 || StageManager.tileMap != null && !StageManager.bossMode
                && this.posY > StageManager.tileMap.getHeight() + 100) {
            this.hitProof = false;
            this.handleDamage(this.health);
        }
    }

    // Reads the keys, or the action mode, into the state and the speed.
    private void control() {
        boolean keys = !this.frozen && this.actionMode == 0;
        int walk = 0;
        if (this.actionMode == 3 || this.actionMode == 4) {
            walk = this.actionMode == 3 ? 1 : -1;
            // The walk into the stage, from the left, ends once the player stands inside it; the
            // stage-clear walk (StageManager.triggered) goes on to the edge, and the stage-9 walk
            // to the centre and the stage-4 scene's walk left until their scripts stop them.
            if (!StageManager.triggered && !StageManager.isPreloaded && !this.frozen && this.isOnGround()
                    && walk > 0 && this.posX >= 36) {
                this.resetActionMode();
                this.endEntry();
                walk = 0;
            }
        } else if (keys) {
            // If both are held, left wins over right.
            if (GameMain.isKeyHeld(StageManager.toKeyMask(4))) {
                walk = -1;
            } else if (GameMain.isKeyHeld(StageManager.toKeyMask(8))) {
                walk = 1;
            }
            // The weapon index wraps mod 3. A step of 2 goes back one (0 becomes 2) and a step of
            // 1 goes forward.
            if (GameMain.isKeyTapped(StageManager.toKeyMask(16))) {
                this.switchWeapon(2);
            } else if (GameMain.isKeyTapped(StageManager.toKeyMask(32))) {
                this.switchWeapon(1);
            }
        }
        switch (this.state) {
            case 40:
                this.velocityX = 0;
                // Held until the dog lets go or dies.
                if (this.holder == null || this.holder.getState() != 83 && this.holder.getState() != 84) {
                    this.releaseHold();
                    this.dirX = 0;
                    StageManager.setHudFlags(-1);
                    this.setState((byte) 0);
                }
                return;
            case 25:
                this.hurt();
                return;
            case 15:
            case 19:
            case 20:
            case 24:
                // A tap during a swing is buffered for the next swing in the combo.
                if (keys && GameMain.isKeyTapped(StageManager.toKeyMask(256))) {
                    this.nextSwing = true;
                }
                if (this.state == 24) {
                    this.steer(walk);
                    this.fall();
                    if (this.isOnGround() || this.stateTicks >= SWING_TICKS) {
                        this.setState(this.isOnGround() ? (byte) 2 : (byte) 8);
                    }
                } else {
                    this.velocityX = 0;
                    // A downward speed of 1 keeps the player pressed to the floor, so move() sets
                    // the ground bit.
                    this.velocityY = 1;
                    if (this.stateTicks >= SWING_TICKS) {
                        // The combo runs 15, 19, 20. Swing 20 ends the chain.
                        if (this.nextSwing && this.state != 20) {
                            this.startSwing(this.state == 15 ? (byte) 19 : (byte) 20);
                        } else {
                            this.setState((byte) 0);
                        }
                    }
                }
                return;
            case 8:
            case 22:
            case 23:
                // Scripted mode 6 keeps its own horizontal speed.
                if (walk != 0 && this.actionMode != 6) {
                    this.steer(walk);
                } else if (this.state == 8 && this.velocityX != 0) {
                    // Let go, the speed dies away.
                    this.velocityX -= this.velocityX > 0 ? 1 : -1;
                }
                // Letting the key go ends the rise, after the first steps.
                if (keys && this.jumpStep >= 3 && !GameMain.isKeyHeld(StageManager.toKeyMask(1))) {
                    this.jumpStep = -1;
                }
                if (keys && !this.attackBlocked && GameMain.isKeyTapped(StageManager.toKeyMask(256))) {
                    this.startSwing((byte) 24);
                    return;
                }
                this.fall();
                return;
            default:
                if (this.actionMode != 6) {
                    this.velocityX = walk * WALK_SPEED;
                }
                if (walk != 0) {
                    this.direction = walk < 0 ? (byte) 8 : (byte) 2;
                }
                this.velocityY = 1;
                if (keys && !this.attackBlocked && GameMain.isKeyTapped(StageManager.toKeyMask(256))) {
                    this.startSwing((byte) 15);
                } else if (keys && GameMain.isKeyTapped(StageManager.toKeyMask(1))) {
                    // Jumping leaves the platform. Without clearing parent, move() would pin the
                    // player to it.
                    this.parent = null;
                    this.setState((byte) 8);
                    // This must come after setState, because setState(8) resets jumpStep to -1.
                    this.jumpStep = 0;
                    // Called now so the rise starts on this same tick.
                    this.fall();
                }
        }
    }

    // The walk or jump into the stage is over: stages 1 and 2 start their timer.
    private void endEntry() {
        int type = StageManager.getStageType();
        if (type == 1 || type == 2) {
            StageManager.timerStopped = false;
        }
    }

    private void steer(int walk) {
        if (walk != 0) {
            this.velocityX = walk * WALK_SPEED;
            this.direction = walk < 0 ? (byte) 8 : (byte) 2;
        }
    }

    // The vertical speed in the air: up the jump curve while rising, then down the fall curve.
    private void fall() {
        // The rise lasts while the jump curve is negative. The first value of 0 or more switches
        // to the fall curve.
        if (this.jumpStep >= 0 && this.jumpStep < GameConfig.CURVE_A.length && GameConfig.CURVE_A[this.jumpStep] < 0) {
            this.velocityY = GameConfig.CURVE_A[this.jumpStep++];
        } else {
            this.jumpStep = -1;
            // fallStep stops at the curve's last entry, so long falls keep that speed.
            this.velocityY = GameConfig.CURVE_B[Math.min(this.fallStep++, GameConfig.CURVE_B.length - 1)];
        }
    }

    // Knocked back away from the facing: a short push, or with dirX 1 a hop up and over.
    private void hurt() {
        int away = this.isFacingLeft() ? 1 : -1;
        if (this.jumpStep >= 0) {
            this.velocityX = away * WALK_SPEED;
            if (this.jumpStep < GameConfig.CURVE_F.length) {
                this.velocityY = GameConfig.CURVE_F[this.jumpStep++];
            } else {
                this.velocityY = GameConfig.CURVE_B[Math.min(this.fallStep++, GameConfig.CURVE_B.length - 1)];
                if (this.isOnGround()) {
                    this.endHurt();
                }
            }
            return;
        }
        // onAiTick counts stateTicks up before control, so the first hurt tick reads table entry
        // 0.
        int step = this.stateTicks - 1;
        this.velocityX = step < GameConfig.ACCEL_TABLE.length ? -away * GameConfig.ACCEL_TABLE[step] : 0;
        this.velocityY = GameConfig.CURVE_B[Math.min(this.fallStep++, GameConfig.CURVE_B.length - 1)];
        // The push ends once the table runs out.
        if (step >= GameConfig.ACCEL_TABLE.length) {
            this.endHurt();
        }
    }

    private void endHurt() {
        this.dirX = 0;
        this.velocityX = 0;
        this.setState(this.isOnGround() ? (byte) 0 : (byte) 8);
    }

    private void switchWeapon(int step) {
        this.weaponType = (this.weaponType + step) % 3;
        StageManager.updateHudSprites();
    }

    // Starts a swing, and with a weapon level the weapon's shot: weapons 0 and 1 spend a shot,
    // weapon 2 a bomb when its blade strikes.
    private void startSwing(byte swing) {
        this.setState(swing);
        this.nextSwing = false;
        this.struck.removeAllElements();
        GameUtils.playSfx(1);
        int level = StageManager.weaponLevels[this.weaponType];
        // Air swings fire no shot, and weapon 2 never fires from here.
        if (level > 0 && this.weaponType < 2 && swing != 24 && this.ammoCount > 0) {
            this.ammoCount--;
            // The shot appears 24 pixels ahead of the player and 24 pixels up.
            int x = this.posX + (this.isFacingLeft() ? -24 : 24);
            if (this.weaponType == 0) {
                StageManager.addPlayerBullet(new Missile(x, this.posY - 24, this.direction, (byte) level));
            } else {
                StageManager.addPlayerBullet(new Wave(this.direction, x, this.posY - 24, (byte) level));
            }
        }
    }

    // The blade cuts from the second tick of a swing: the actors it meets and the stage-0 trunk.
    private void swing() {
        // The blade is live only on ticks 2, 3 and 4 of a swing.
        if (this.stateTicks < 2 || this.stateTicks > 4) {
            this.attackBoxes = null;
            return;
        }
        // Facing right the box runs from posX + 6 to posX + 42, and facing left from posX - 42 to
        // posX - 6.
        short[] blade = new short[]{(short) (this.posX + (this.isFacingLeft() ? BLADE[0] : -BLADE[0] - BLADE[2])),
            (short) (this.posY + BLADE[1]), BLADE[2], BLADE[3]};
        this.attackBoxes = new short[][]{blade};
        TrunkLevel trunk = StageManager.fogLayer;
        // struck allows each target one hit per swing. startSwing clears it.
        if (trunk != null && !this.struck.contains(trunk) && trunk.isStanding()
                && GameUtils.rectsOverlap(blade, trunk.getBody())) {
            this.struck.addElement(trunk);
            trunk.advance(true);
            GameUtils.playSfx(3);
        }
        if (!GameUtils.isNotEmpty(StageManager.sprites)) {
            return;
        }
        for (int i = 0; i < StageManager.sprites.size(); i++) {
            Actor actor = (Actor) StageManager.sprites.elementAt(i);
            // Shots and dead actors are not cut.
            if (actor.width == 2 || actor.width == 6 || actor.width == 8 || actor.width == 20
                    || actor.getState() == 3 || this.struck.contains(actor)
                    || !meets(blade, actor.getTiles())) {
                continue;
            }
            this.struck.addElement(actor);
            actor.setDirY((byte) 2);
            actor.setSpawnCode(this.weaponType);
            actor.setDirection(this.isFacingLeft() ? (byte) 2 : (byte) 8);
            // The third combo swing and the air swing give dirX 1, which sets up the long
            // knockback.
            actor.setDirX(this.state == 20 || this.state == 24 ? (byte) 1 : (byte) 0);
            actor.receiveHit(GameMain.scaleWidth(BLADE_DAMAGE[this.weaponType]));
            int level = StageManager.weaponLevels[this.weaponType];
            // The weapon's follow-up is given only to an actor that survived the cut.
            if (level > 0 && actor.health > 0) {
                if (this.weaponType == 2 && this.bombCount > 0) {
                    this.bombCount--;
                    StageManager.addPlayerBullet(new FlashEffect(actor, (byte) level));
                } else if (this.weaponType == 1 && this.state == 24 && this.ammoCount > 0) {
                    this.ammoCount--;
                    StageManager.addPlayerBullet(new Tether(actor, true, actor.posY));
                }
            }
        }
    }

    private static boolean meets(short[] box, short[][] boxes) {
        if (boxes != null) {
            for (int i = 0; i < boxes.length; i++) {
                if (GameUtils.rectsOverlap(box, boxes[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The attack boxes of the actors and the enemy shots that meet the body: a dog's leap lands
     * (LabDog.onPlayerContact), anything else strikes with its sprite layer as damage.
     */
    private void takeHits() {
        // This is the body box placed by move() earlier in this tick.
        short[] body = this.collisionBoxes[0];
        java.util.Vector[] lists = {StageManager.sprites, StageManager.enemyBullets};
        for (int l = 0; l < lists.length; l++) {
            java.util.Vector list = lists[l];
            for (int i = 0; list != null && i < list.size(); i++) {
                Actor actor = (Actor) list.elementAt(i);
                // Grenades (width 20) deal their own hits; a shot (width 8) hits with its body.
                if (actor.getState() == 3 || actor.width == 20
                        || !meets(body, actor.width == 8 ? actor.getTiles() : actor.getAttackBoxes())) {
                    continue;
                }
                if (actor.width == 43 && actor.getState() != 4) {
                    actor.onPlayerContact();
                } else if (!this.hitProof) {
                    actor.attacking = true;
                    this.dirX = 0;
                    // The player turns to face the attacker: an attacker on the left gives
                    // direction 8.
                    this.setDirection(actor.posX < this.posX ? (byte) 8 : (byte) 2);
                    this.handleDamage(GameMain.scaleWidth(actor.getSpriteLayer()));
                }
            }
        }
    }

    // Touching a map item collects it.
    private void collectItems() {
        java.util.Vector items = StageManager.droppedItems;
        for (int i = 0; items != null && i < items.size(); i++) {
            ItemPickup item = (ItemPickup) items.elementAt(i);
            if (meets(this.collisionBoxes[0], new short[][]{item.getBody()})) {
                item.collect(this);
            }
        }
    }

    // Stage 6: running into the next copy of the map places that copy's enemies and items.
    private void placeRound() {
        int current = floorDiv(this.posX, StageManager.tileMap.getWidth());
        // Each copy is placed once and only when moving right. round starts at -1, so copy 0 is
        // placed on the first tick.
        if (current > this.round) {
            this.round = current;
            StageManager.populateLevelItems(current);
        }
    }

    // Stage 6, action mode 5: the player climbs to the point the arrow marks, then the arrow
    // moves on; past the last point it climbs out of the top.
    private void climb() {
        int step = 1;
        // If no point matches the arrow's y, step reaches the end and the player climbs out past
        // the top.
        while (step < this.checkpoints.length && StageManager.targetMarker.posY != this.checkpoints[step][1]) {
            step++;
        }
        int toX = step < this.checkpoints.length ? this.checkpoints[step][0] : this.posX;
        int toY = step < this.checkpoints.length ? this.checkpoints[step][1] : -100;
        this.setState((byte) 10);
        // Each axis moves at most CLIMB_SPEED per tick, and never more than the distance left.
        this.velocityX = Math.max(-CLIMB_SPEED, Math.min(CLIMB_SPEED, toX - this.posX));
        this.velocityY = Math.max(-CLIMB_SPEED, Math.min(CLIMB_SPEED, toY - this.posY));
        if (this.velocityX != 0) {
            this.direction = this.velocityX < 0 ? (byte) 8 : (byte) 2;
        }
        this.advancePosition();
        this.keepInBounds();
        this.placeBoxes();
        // peakY follows the climb, so the climb never counts as a fall.
        this.peakY = this.posY;
        if (this.posX == toX && this.posY == toY) {
            StageManager.targetMarker.setPosition(step + 1 < this.checkpoints.length ? this.checkpoints[step + 1][0] : toX,
                step + 1 < this.checkpoints.length ? this.checkpoints[step + 1][1] : -100);
            this.clearVelocity();
            this.resetActionMode();
            this.setState((byte) 0);
        }
    }

    // Moves by the speed, pixel by pixel, stopped by walls, ceilings and floors; records the
    // sides met in statusFlags (8 left, 2 right, 1 up, 4 on the ground).
    private void move() {
        this.prevX = this.posX;
        this.prevY = this.posY;
        // A mechanism ticked before the player (a crumbling floor, a shuttle, a script) holds it
        // up by setting the ground bit on it after its last move.
        boolean held = (this.statusFlags & ~this.ownFlags & 4) != 0;
        this.keepInBounds();
        this.statusFlags = 0;
        int dx = this.velocityX;
        // Moves one pixel at a time, so a fast speed cannot skip past a thin wall.
        while (dx != 0) {
            int s = dx < 0 ? -1 : 1;
            if (this.wallAt(this.posX + s, s)) {
                this.statusFlags |= s < 0 ? 8 : 2;
                break;
            }
            this.posX += s;
            dx -= s;
        }
        this.keepInBounds();
        if (this.hitWall) {
            this.statusFlags |= this.velocityX < 0 ? 8 : 2;
        }
        int dy = this.velocityY;
        // On a platform, any downward move is replaced by standing.
        if (this.parent != null && dy >= 0) {
            dy = 0;
            this.statusFlags |= 4;
        }
        while (dy != 0) {
            int s = dy < 0 ? -1 : 1;
            if (s < 0 ? this.ceilingAt(this.posY - 1) : this.floorAt(this.posY)) {
                this.statusFlags |= s < 0 ? 1 : 4;
                // Hitting a ceiling ends the rise.
                if (s < 0) {
                    this.jumpStep = -1;
                }
                break;
            }
            this.posY += s;
            dy -= s;
        }
        // Standing still counts as being on the ground: with no downward move, the floor under the
        // feet is tested directly.
        if ((this.statusFlags & 4) == 0 && this.velocityY >= 0 && (this.parent != null || held || this.floorAt(this.posY))) {
            this.statusFlags |= 4;
        }
        // Scripted entry 23 lands straight into a stand. The other air states land into state 2.
        if ((this.statusFlags & 4) != 0 && (this.state == 8 || this.state == 22 || this.state == 23)) {
            this.velocityX = 0;
            this.setState(this.state == 23 ? (byte) 0 : (byte) 2);
            this.endEntry();
        }
        this.moveDirection = this.velocityY;
        this.pendingAttack = (this.statusFlags & 4) != 0 ? (byte) 0 : (byte) 1;
        // When held, the ground bit is left out, so the mask in onAiTick drops it next tick unless
        // the mechanism sets it again.
        this.ownFlags = held ? (byte) (this.statusFlags & ~4) : this.statusFlags;
        this.placeBoxes();
        // Tile 4096 under the feet kills at once.
        if (this.touches(4096)) {
            this.hitProof = false;
            this.handleDamage(this.health);
        }
    }

    private void placeBoxes() {
        this.collisionBoxes = new short[][]{{(short) (this.posX + BODY[0]), (short) (this.posY + BODY[1]), BODY[2], BODY[3]}};
    }

    // The tile at a pixel stops the player; a floor test lets one-way tiles (16) hold it from
    // above, and passes the marks with a low nibble.
    private static boolean solidAt(int x, int y, boolean floor) {
        int tile = StageManager.getTile(floorDiv(x, Screen.tileWidth), floorDiv(y, Screen.tileHeight));
        // These tile codes never block.
        if (tile == 0 || tile == 256 || tile == 8192 || tile == 16384 || tile == 4096) {
            return false;
        }
        if (tile == 16) {
            // A one-way tile stops a floor test only on its top pixel row. The double modulo keeps
            // negative y correct. With a tile height of 16, y 32 blocks and y 33 does not.
            return floor && (y % Screen.tileHeight + Screen.tileHeight) % Screen.tileHeight == 0;
        }
        return !(floor && (tile & 255) != 255 && (tile & 15) != 0);
    }

    // The body's side column at x + the edge meets a wall, the foot row left out.
    private boolean wallAt(int x, int side) {
        int edge = x + (side < 0 ? BODY[0] : BODY[0] + BODY[2] - 1);
        // Samples every 8 pixels from the head down, then posY - 2, so the lowest body row is
        // always tested. The foot row is skipped so a floor edge does not stop walking.
        for (int y = this.posY + BODY[1]; y < this.posY - 1; y += 8) {
            if (solidAt(edge, y, false)) {
                return true;
            }
        }
        return solidAt(edge, this.posY - 2, false);
    }

    private boolean floorAt(int y) {
        // Tests the left edge, the centre and the right edge of the feet.
        return solidAt(this.posX + BODY[0], y, true) || solidAt(this.posX, y, true)
            || solidAt(this.posX + BODY[0] + BODY[2] - 1, y, true);
    }

    private boolean ceilingAt(int y) {
        int top = y + BODY[1];
        return solidAt(this.posX + BODY[0], top, false) || solidAt(this.posX, top, false)
            || solidAt(this.posX + BODY[0] + BODY[2] - 1, top, false);
    }

    private boolean touches(int code) {
        return StageManager.getTile(floorDiv(this.posX, Screen.tileWidth), floorDiv(this.posY - 2, Screen.tileHeight)) == code;
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward negative infinity for a positive b: -1 / 16 gives -1, whereas Java's /
        // gives 0.
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /** Blinks while invulnerable, gone once dead; the art faces left and turns for direction 2. */
    public void render(Graphics g) {
        if (this.sprite == null || this.dead) {
            return;
        }
        this.sprite.setTransform(this.direction == 2 ? 2 : 0);
        // Skips drawing on 2 of every 4 ticks. The sprite is still updated so its animation keeps
        // time.
        if (this.hitProof && this.state != 18 && (this.invulnerableTimer & 2) != 0) {
            this.sprite.update();
            return;
        }
        super.render(g);
    }
}
