/*
 * Drives a scripted boss stage as a tick-by-tick state machine. onAiTick switches on the stage
 * state to move the camera, the player's actor and the scripted Shooter figures, and many steps
 * wait for Viewport.isSettled or for StageManager.weatherEffect to report status -1 before going
 * on. The states run in this order: 0, 77, 78, 80 to 84, 76, 74, 75, 85, then 90, 92 and 91 as a
 * walk back and forth, then 93, 86, 94, 87, 95, 96, 88, 97, 98, 89, 99, and finally 100, 101 and
 * 103, which render finishes by fading, loading stage 8 and at last setting the host to state 11.
 * Every call to onAiTick ends with the shake, updateBombs and the last-enemy hit check, and render
 * draws whatever figures, shots, effect and bombs the current state uses. release and
 * releaseSprites drop the stage's Shooters, sprites and static bomb resources.
 */
package game;

import java.util.Vector;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.Point;
import unnamed.ResourceLoader;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.Viewport;

final class BattleStage extends StageScript {
    /**
     * Entries 0 and 1 are camera targets that the intro pans between. Entry 2 is where the first
     * Shooter is created in state 78.
     */
    private short[][] anchorPoints = new short[][]{{365, 313}, {574, 313}, {576, 336}};
    /**
     * Arena x limits, each used with a 50 margin: entrance step 2 keeps shots only while 398 < x <
     * 514, and clamps the two figures to exactly 398 and 514.
     */
    private short[] bounds = new short[]{348, 564};
    /**
     * Seven bomb spawn points as (x, y). updateBombs walks indices 0 to 6 and then back down from
     * 5 to 0, and a bomb's point index also picks its follow-up animation.
     */
    private static short[][] pathPoints = new short[][]{{640, 492}, {512, 372}, {366, 432}, {478, 526}, {300, 468}, {288, 332}, {160, 512}};
    /**
     * Draw offsets indexed by a bomb sprite's animation number 0 to 3 and subtracted from the bomb
     * position in render; for example, animation 1 at x 512 draws at 512 - 237 - scroll.x.
     */
    static final short[] shiftX = new short[]{0, 237, 43, 133};
    static final short[] shiftY = new short[]{0, 294, 218, 300};
    /**
     * Two-phase flag for states 80 to 82: false while waiting for the camera to settle, true once
     * a weather effect has started and the state waits for its status -1. States 78, 80 and 81
     * clear it as they move on.
     */
    private boolean waiting;
    /**
     * Main scripted Shooter. It is created in state 78 and used in both acts until releaseSprites
     * in state 97 drops it.
     */
    private Shooter player;
    /**
     * Second Shooter, built at the end of entrance step 1 from the main Shooter's position, state
     * and animation timer. State 75 releases and nulls it.
     */
    private Shooter partner;
    /**
     * Five Shooters built by resetEnemies in state 94, which brings them in one at a time through
     * enemyCount.
     */
    private Shooter[] enemies;
    private Sprite warning;
    /**
     * Index of the next bomb wave; spawning stops once it reaches 13.
     */
    private int waveIndex = 0;
    /**
     * Ticks between bomb waves, indexed by waveIndex and counted from lastSpawnTick. Wave 0 comes
     * 4 ticks after the start, and wave 1 comes 8 ticks after wave 0.
     */
    private short[] spawnIntervals = new short[]{4, 8, 16, 8, 8, 4, 16, 16, 4, 4, 8, 16, 8, 8, 4, 4, 8, 16};
    private int lastSpawnTick = 0;
    /**
     * Indexed by a running bomb's animation number: a bomb in animation 1, 2 or 3 adds a mirrored
     * copy when its sprite timer equals 3, 5 or 8.
     */
    private short[] laneOffsets = new short[]{0, 3, 5, 8};
    /**
     * Number of enemies placed so far, which is also the index of the next enemy to enter.
     */
    private int enemyCount = 0;
    /**
     * Tables that run in parallel with enemies, one entry for each of the five enemies.
     */
    private short[] enemyStartY = new short[]{180, 190, 220, 210, 200};
    private short[] enemyVelocityX = new short[]{-10, -10, -13, -12, -11};
    private Player actor;
    /**
     * phaseCounter value at the final enemy hit. The 21-tick end wait in state 94 and the screen
     * flash in render both count from it.
     */
    private int hitTick = 0;
    /**
     * Bomb clock. At zero, updateBombs does nothing; state 87 sets it to 1, and after that it
     * counts up once per tick.
     */
    private int timer = 0;
    private boolean finished = false;
    /**
     * Zero turns the shake off. Once state 87 sets it to 1, it counts up each tick and its parity
     * picks the shake direction.
     */
    private int shakeTimer = 0;
    /**
     * Gates bomb drawing in render; state 87 sets it together with the bomb clock.
     */
    private boolean spawning;
    /**
     * Live Bomb entries, including both path bombs and their mirrored copies. updateBombs adds and
     * removes entries, and render draws them.
     */
    private Vector bombs = new Vector();
    /**
     * Told to go to state 11 when the final fade in render ends.
     */
    private GameMain stageHost;
    /**
     * Set from state 98 onward. render both draws and updates effect only while this is true, so
     * the effect's animation advances only on frames where it is drawn.
     */
    private boolean showEffect;
    /**
     * Carry-over value for the effect's fall in states 101 and 103.
     */
    private int fallSpeed;
    /**
     * Sub-step 0 to 4 of state 74; state 76 resets it to 0 before entering.
     */
    private byte entranceStep;
    /**
     * Ticks spent in state 83, counted from 1.
     */
    private int phaseTicks;
    /**
     * Counter shared by the states from 85 onward. It is a tick count in most states, stays 0
     * until a stop is seen in 91 and 92, and goes negative in 99 to index the movement tables.
     */
    private int phaseCounter;
    /**
     * Per-tick effect movement in state 99, indexed by -phaseCounter and clamped to the last
     * entry. The motion therefore settles at 12 in x and 30 in y per tick.
     */
    private static short[] moveStepX = new short[]{10, 10, 10, 12, 12};
    private static short[] moveStepY = new short[]{-24, -18, -14, -6, 2, 9, 15, 24, 30};
    /**
     * Sprite loaded from /npc/n3.dat in state 97. Its animations 0 to 4 are stepped through by
     * states 98, 89, 99 and then the switch to 101.
     */
    private Sprite effect;
    /**
     * World coordinates; render subtracts the scroll before drawing.
     */
    private int effectX;
    private int effectY;
    /**
     * Thirteen sprites that share bombData and bombImage. Wave spawns use entries 0 to 6, picked
     * by path index.
     */
    private Sprite[] bombSprites = null;
    /**
     * Entries 0 to 12 give each bombSprites entry its starting animation. Entry duration + 7 is
     * the animation a path bomb takes after its first one; for example, a bomb from point 4 gets
     * bombFrames[11] = 2.
     */
    private short[] bombFrames;
    /**
     * Static, like bombImage, so these are shared by every BattleStage. loadBombs replaces them
     * and release clears them.
     */
    private static SpriteData bombData;
    private static Image bombImage;
    /**
     * Pool of six shot Shooters for the entrance volleys. Shots 2k and 2k+1 form volley k from the
     * main and second Shooter, and the same six objects are reused in steps 2 and 3.
     */
    private Shooter[] bossShots;
    /**
     * Entrance shots in flight, with the newest inserted at index 0.
     */
    private Vector projectiles;
    /**
     * Volleys fired in the current entrance step, from 0 to 3, at one volley per tick.
     */
    private byte volleyCount;
    /**
     * Horizontal spawn distances from the firing Shooter for volleys 0 to 2 in entrance step 2.
     */
    private static short[] volleyOffsetX;
    /**
     * Step 3 spawn distances: x toward the facing side, and y above the firing Shooter.
     */
    private static short[] fallingVolleyOffsetX;
    private static short[] fallingVolleyOffsetY;
    static {
        volleyOffsetX = new short[]{8, 20, 33};
        fallingVolleyOffsetX = new short[]{12, 25, 38};
        fallingVolleyOffsetY = new short[]{14, 28, 43};
    }

    /**
     * Keeps the actor that the script moves and the host that receives the final state change.
     */
    public BattleStage(Player actor, GameMain stageHost) {
        this.bombFrames = new short[]{0, 0, 0, 0, 0, 0, 0, 3, 1, 1, 3, 2, 2};
        this.volleyCount = 0;
        this.actor = actor;
        this.stageHost = stageHost;
    }

    /**
     * Advances the script by one tick. The switch handles the current state, and then the shake,
     * the bomb update and the last-enemy hit check run on every call in every state. A state that
     * waits on the camera or a weather effect can repeat for many ticks.
     */
    public final void onAiTick() {
        switch (this.getState()) {
            case 0:
                // Starts the intro pan toward anchor 0; state 77 waits for it to settle.
                StageManager.cameraTarget.setPosition(this.anchorPoints[0][0], this.anchorPoints[0][1]);
                Viewport.setTarget(StageManager.cameraTarget);
                this.setState((byte) 77);
                break;
            case 74:
                if (this.entranceStep == 0) {
                    // Waits until the scroll set up by state 76 sits at the top with x at
                    // (stageWidth - WORLD_W) / 2. Only then does the main Shooter appear at the
                    // top centre of the stage.
                    if (Viewport.scroll.x == (StageManager.stageWidth - GameConfig.WORLD_W) / 2 && Viewport.scroll.y == 0) {
                        ++this.entranceStep;
                        this.player.posX = StageManager.stageWidth >> 1;
                        this.player.posY = 0;
                        this.player.setState2((byte) 27);
                    }
                } else if (this.entranceStep == 1) {
                    if (this.player.getState() == 27) {
                        // The Shooter drops 10 per tick while the camera target follows at 8, and
                        // reaching the landing height switches it to state 28.
                        this.player.posY += 10;
                        StageManager.cameraTarget.posY += 8;
                        int landingY = GameUtils.identity(220);
                        if (this.player.posY >= landingY) {
                            this.player.setState2((byte) 28);
                        }
                    } else if (this.player.getState() == 28) {
                        // In state 28 the Shooter sinks 3 per tick until its animation ends, and
                        // only then is the second Shooter made.
                        this.player.posY += 3;
                        if (this.player.isAnimationDone()) {
                            this.player.setDirection((byte) 2);
                            this.player.setMaxHealth(1200);
                            this.player.role = 2;
                            this.partner = new Shooter(this.player.posX, this.player.posY, (byte) 8);
                            // Copying the state and sprite timer lets the two figures animate in
                            // step from the first frame.
                            this.partner.setState2(this.player.getState());
                            this.partner.sprite.setTimer(this.player.sprite.getTimer());
                            this.partner.setArena(this.actor);
                            this.partner.setMaxHealth(800);
                            this.partner.role = 1;
                            Shooter.enraged = true;
                            this.projectiles = new Vector();
                            this.bossShots = new Shooter[6];

                            // Six pooled shots, two for each of the three volleys.
                            for (int i = 0; i < this.bossShots.length; ++i) {
                                this.bossShots[i] = new Shooter(0, 0, (byte) 8);
                                this.bossShots[i].setState2((byte) 40);
                            }

                            this.volleyCount = 0;
                            ++this.entranceStep;
                        }
                    }
                } else if (this.entranceStep == 2) {
                    // The two figures slide apart by 16 each per tick while firing.
                    this.player.posX -= 16;
                    this.partner.posX += 16;
                    if (GameUtils.isNotEmpty(this.projectiles)) {
                        // Walks from the end so that removeElementAt does not skip the following
                        // shot.
                        for (int i = this.projectiles.size() - 1; i >= 0; --i) {
                            Entity shot = (Actor) this.projectiles.elementAt(i);
                            shot.posX += shot.velocityX;
                            // shots leaving the arena are dropped
                            if (!(shot.posX > this.bounds[0] + 50 && shot.posX < this.bounds[1] - 50)) {
                                this.projectiles.removeElementAt(i);
                            }
                        }
                    }

                    // One volley per tick for the first three ticks of the step. Shot 2k comes
                    // from the main Shooter and 2k+1 from the second, each placed volleyOffsetX[k]
                    // toward its facing side; for example, k = 1 places it 20 away. Velocity is
                    // +16 when the shooter faces left and -16 otherwise.
                    if (this.volleyCount < 3) {
                        this.bossShots[2 * this.volleyCount].posX = this.player.posX + (this.player.isFacingLeft() ? -1 : 1) * volleyOffsetX[this.volleyCount];
                        this.bossShots[2 * this.volleyCount].posY = this.player.posY;
                        this.bossShots[2 * this.volleyCount].setDirection(this.player.direction);
                        this.bossShots[2 * this.volleyCount].velocityX = (this.player.isFacingLeft() ? 1 : -1) << 4;
                        // Inserting at 0 keeps the newest shot first, so render draws it before
                        // older shots.
                        this.projectiles.insertElementAt(this.bossShots[2 * this.volleyCount], 0);
                        this.bossShots[2 * this.volleyCount + 1].posX = this.partner.posX + (this.partner.isFacingLeft() ? -1 : 1) * volleyOffsetX[this.volleyCount];
                        this.bossShots[2 * this.volleyCount + 1].posY = this.partner.posY;
                        this.bossShots[2 * this.volleyCount + 1].setDirection(this.partner.direction);
                        this.bossShots[2 * this.volleyCount + 1].velocityX = (this.partner.isFacingLeft() ? 1 : -1) << 4;
                        this.projectiles.insertElementAt(this.bossShots[2 * this.volleyCount + 1], 0);
                        ++this.volleyCount;
                    }

                    // The step ends only when the main Shooter has reached the left limit and
                    // every shot has left the arena; until then both figures stay clamped at 398
                    // and 514.
                    if (this.player.posX <= this.bounds[0] + 50) {
                        this.player.posX = this.bounds[0] + 50;
                        this.partner.posX = this.bounds[1] - 50;
                        if (!GameUtils.isNotEmpty(this.projectiles)) {
                            this.volleyCount = 0;
                            ++this.entranceStep;
                            this.player.setState2((byte) 29);
                            // Both figures rise 30 as the state 29 animation begins.
                            this.player.posY -= 30;
                            this.partner.setState2((byte) 29);
                            this.partner.posY -= 30;
                        }
                    }
                } else if (this.entranceStep == 3) {
                    // Step 3: both fall 12 per tick, and while in state 29 they also spread apart
                    // by 12 per tick.
                    this.partner.posY += 12;
                    this.player.posY += 12;
                    if (this.player.getState() == 29) {
                        this.player.posX -= 12;
                        this.partner.posX += 12;
                    }

                    if (GameUtils.isNotEmpty(this.projectiles)) {
                        for (int i = this.projectiles.size() - 1; i >= 0; --i) {
                            // Here shots move diagonally by 12 per tick and are dropped when their
                            // state 41 animation ends, not by position.
                            Entity shot = (Actor) this.projectiles.elementAt(i);
                            shot.posY += 12;
                            shot.posX += 12 * (shot.isFacingLeft() ? 1 : -1);
                            if (shot.isAnimationDone()) {
                                this.projectiles.removeElementAt(i);
                            }
                        }
                    }

                    // Same three volleys as step 2, now set to state 41 and placed above the
                    // shooter by fallingVolleyOffsetY. This relies on volleyCount being reset to 0
                    // when step 2 ended.
                    if (this.volleyCount < 3) {
                        this.bossShots[2 * this.volleyCount].posX = this.player.posX + (this.player.isFacingLeft() ? -1 : 1) * fallingVolleyOffsetX[this.volleyCount];
                        this.bossShots[2 * this.volleyCount].posY = this.player.posY - fallingVolleyOffsetY[this.volleyCount];
                        this.bossShots[2 * this.volleyCount].setDirection(this.player.direction);
                        this.bossShots[2 * this.volleyCount].setState2((byte) 41);
                        this.projectiles.insertElementAt(this.bossShots[2 * this.volleyCount], 0);
                        this.bossShots[2 * this.volleyCount + 1].posX = this.partner.posX + (this.partner.isFacingLeft() ? -1 : 1) * fallingVolleyOffsetX[this.volleyCount];
                        this.bossShots[2 * this.volleyCount + 1].posY = this.partner.posY - fallingVolleyOffsetY[this.volleyCount];
                        this.bossShots[2 * this.volleyCount + 1].setDirection(this.partner.direction);
                        this.bossShots[2 * this.volleyCount + 1].setState2((byte) 41);
                        this.projectiles.insertElementAt(this.bossShots[2 * this.volleyCount + 1], 0);
                        ++this.volleyCount;
                    }

                    // When state 29 ends the figures go to state 30 and drop 40. After that the
                    // fall is clamped at y 336, and reaching it in state 30 starts the landing
                    // state 31.
                    if (this.player.getState() == 29 && this.player.isAnimationDone()) {
                        this.player.setState2((byte) 30);
                        this.player.posY += 40;
                        this.partner.setState2((byte) 30);
                        this.partner.posY += 40;
                    } else if (this.player.posY >= 336) {
                        this.player.posY = 336;
                        this.partner.posY = 336;
                        if (this.player.getState() == 30) {
                            this.player.setState2((byte) 31);
                            this.partner.setState2((byte) 31);
                        }
                    }

                    // When landing state 31 ends, the figures take states 20 and 23, and step 4
                    // waits for both of those animations to finish.
                    if (this.player.getState() == 31 && this.player.isAnimationDone()) {
                        ++this.entranceStep;
                        this.player.setState2((byte) 20);
                        this.partner.setState2((byte) 23);
                    }
                } else if (this.entranceStep == 4 && this.player.isAnimationDone() && this.partner.isAnimationDone()) {
                    // Only now do both Shooters join the sprite list and the camera return to the
                    // actor.
                    Viewport.setTarget(this.actor);
                    StageManager.addSprite(this.partner);
                    StageManager.addSprite(this.player);
                    this.setState((byte) 75);
                    StageManager.setHudFlags(-1);
                }
                break;
            case 75:
                // The fight ends only when both Shooters are at zero health or below with their
                // animations finished, and the actor has no pending attack.
                if (this.player.isAnimationDone() && this.player.health <= 0 && this.partner.isAnimationDone() && this.partner.health <= 0 && this.actor.pendingAttack == 0) {
                    this.player.applyAttack();
                    StageManager.triggered = true;
                    StageManager.releaseActor(this.partner);
                    this.partner = null;
                    StageManager.screenManager.setState(23);
                    this.setState((byte) 85);
                    // Clears the sprite list after the second Shooter is released. State 85 then
                    // waits for the screen manager to report 22.
                    StageManager.sprites.removeAllElements();
                }
                break;
            case 76: {
                // The actor walks in the action mode set in state 84 until it crosses the tile
                // map's horizontal centre in its facing direction. For example, facing left at x
                // 700 on a map 1000 wide, it stops once x <= 500.
                int centerX = StageManager.tileMap.getWidth() >> 1;
                boolean passedLeft = this.actor.isFacingLeft() && centerX >= this.actor.posX;
                boolean passedRight = !this.actor.isFacingLeft() && centerX <= this.actor.posX;
                if (passedLeft || passedRight) {
                    this.actor.velocityX = 0;
                    this.actor.onAfterUpdate();
                    this.actor.resetActionMode();
                    this.setState((byte) 74);
                    this.entranceStep = 0;
                    // Aims the camera at the top centre; entrance step 0 waits for the scroll to
                    // arrive there.
                    StageManager.cameraTarget.setPosition(StageManager.stageWidth / 2, 0);
                    Viewport.setTarget(StageManager.cameraTarget);
                }
                break;
            }
            case 77:
                // After the pan settles, the actor is put into action mode 6 with speed 10 and
                // state 23, and state 78 waits for its state to return to 0.
                if (Viewport.isSettled()) {
                    this.setState((byte) 78);
                    this.actor.posX = (short) GameUtils.identity(280);
                    this.actor.posY = (short) GameUtils.identity(250);
                    this.actor.setActionMode((byte) 6);
                    this.actor.setState((byte) 23);
                    this.actor.velocityX = 10;
                }
                break;
            case 78:
                if (this.actor.getState() == 0) {
                    this.actor.onAfterUpdate();
                    this.actor.resetActionMode();
                    // Created at anchor 2 but not added to the sprite list until state 83, so
                    // meanwhile only render draws it.
                    this.player = new Shooter(this.anchorPoints[2][0], this.anchorPoints[2][1], (byte) 8);
                    this.player.setState2((byte) 19);
                    this.player.setArena(this.actor);
                    StageManager.cameraTarget.setPosition(this.anchorPoints[1][0], this.anchorPoints[1][1]);
                    Viewport.setTarget(null);
                    Viewport.setTarget(StageManager.cameraTarget);
                    this.setState((byte) 80);
                    this.waiting = false;
                }
                break;
            case 80:
                // Each of states 80 to 82 runs in two phases. First it waits for the camera,
                // starts a weather effect and sets waiting; then it waits for the effect's status
                // -1 before the next pan.
                if (!this.waiting) {
                    if (Viewport.isSettled()) {
                        StageManager.weatherEffect.start(1);
                        this.setState((byte) 80);
                        this.waiting = true;
                    }
                } else if (StageManager.weatherEffect.getStatus() == -1) {
                    StageManager.cameraTarget.setPosition(this.anchorPoints[0][0], this.anchorPoints[0][1]);
                    Viewport.setTarget(null);
                    Viewport.setTarget(StageManager.cameraTarget);
                    this.setState((byte) 81);
                    this.waiting = false;
                }
                break;
            case 81:
                if (!this.waiting) {
                    if (Viewport.isSettled()) {
                        StageManager.weatherEffect.start(7);
                        this.waiting = true;
                        // The warning reuses the actor's sprite data at animation 50. render draws
                        // it above the actor only in state 81, and it is released when the state
                        // moves on.
                        this.warning = new Sprite(this.actor.sprite.getData());
                        this.warning.setAnimation(50);
                    }
                } else if (StageManager.weatherEffect.getStatus() == -1) {
                    StageManager.cameraTarget.setPosition(this.anchorPoints[1][0], this.anchorPoints[1][1]);
                    Viewport.setTarget(null);
                    Viewport.setTarget(StageManager.cameraTarget);
                    this.setState((byte) 82);
                    this.waiting = false;
                    StageManager.releaseSprite(this.warning);
                    this.warning = null;
                }
                break;
            case 82:
                if (!this.waiting) {
                    if (Viewport.isSettled()) {
                        this.waiting = true;
                        StageManager.weatherEffect.start(13);
                    }
                } else if (StageManager.weatherEffect.getStatus() == -1) {
                    this.player.setState2((byte) 13);
                    this.setState((byte) 83);
                    this.phaseTicks = 0;
                }
                break;
            case 83:
                ++this.phaseTicks;
                // After seven ticks in state 13 the Shooter switches to 32. Otherwise, any
                // finished animation moves it to state 12 and starts the fight in state 84.
                if (this.player.getState() == 13 && this.phaseTicks >= 7) {
                    this.player.setState2((byte) 32);
                } else if (this.player.isAnimationDone()) {
                    this.player.setState2((byte) 12);
                    StageManager.addSprite(this.player);
                    this.setState((byte) 84);
                    Viewport.setTarget(this.actor);
                    StageManager.setHudFlags(GameMain.lastIndex);
                }
                break;
            case 84:
                // Clears the HUD flags as soon as the Shooter is down, even while the stage waits
                // for the enemy shots to go.
                if (this.player.health <= 0 && this.player.isAnimationDone()) {
                    StageManager.setHudFlags(0);
                    // The stage is cleared once all enemy shots are gone, so the fight waits for
                    // them.
                    if (!GameUtils.isNotEmpty(StageManager.enemyBullets)) {
                        StageManager.sprites.removeAllElements();
                        this.setState((byte) 76);
                        // Mode 4 when the actor is right of the map centre and 3 otherwise; state
                        // 76 stops the actor once it reaches the centre.
                        this.actor.setActionMode(this.actor.posX > StageManager.tileMap.getWidth() / 2 ? (byte) 4 : (byte) 3);
                        StageManager.setHudFlags(0);
                        Viewport.bounded = false;
                    }
                }
                break;
            case 85:
                // Waits for the screen manager, which state 75 set to 23, to report 22 before the
                // second act starts.
                if (StageManager.screenManager.getState() == 22) {
                    this.phaseCounter = 0;
                    this.setState((byte) 90);
                    this.actor.posX = (short) GameUtils.identity(660);
                    this.actor.posY = (short) GameUtils.identity(409);
                    this.actor.setDirection((byte) 2);
                    this.actor.setState((byte) 0);
                    // The second act is played out: the script walks the player.
                    this.actor.setActionMode((byte) 6);
                }
                break;
            case 86:
                if (StageManager.weatherEffect.getStatus() == -1) {
                    this.setState((byte) 94);
                    this.phaseCounter = 0;
                    this.player.setState2((byte) 28);
                }
                break;
            case 87:
                if (StageManager.weatherEffect.getStatus() == -1) {
                    // The scroll is captured before the target is cleared and written back
                    // afterwards, so the manual pans in states 95 and 96 start from the current
                    // view.
                    int scrollX = Viewport.getScroll().x;
                    int scrollY = Viewport.getScroll().y;
                    Viewport.setTarget(null);
                    Viewport.scroll.x = scrollX;
                    Viewport.scroll.y = scrollY;
                    this.setState((byte) 95);
                    // Starts the shake and the bomb clock together. The updateBombs call on this
                    // same tick raises timer to 2, so wave 0, with interval 4, spawns when timer
                    // reaches 5.
                    this.shakeTimer = 1;
                    this.spawning = true;
                    this.timer = 1;
                    this.lastSpawnTick = 1;
                    this.loadBombs();
                }
                break;
            case 88:
                if (StageManager.weatherEffect.getStatus() == -1) {
                    this.player.setState2((byte) 43);
                    this.setState((byte) 97);
                }
                break;
            case 89:
                this.showEffect = true;
                if (StageManager.weatherEffect.getStatus() == -1) {
                    this.effect.setAnimation(2);
                    this.phaseCounter = 1;
                    this.actor.dead = true;
                    StageManager.isStopped = true;
                    this.setState((byte) 99);
                }
                break;
            case 90:
                // The actor stands still for 36 ticks, then walks at speed 7.
                ++this.phaseCounter;
                if (this.phaseCounter >= 36) {
                    this.phaseCounter = 0;
                    this.actor.velocityX = 7;
                    this.actor.setState((byte) 1);
                    this.setState((byte) 92);
                }
                break;
            case 91:
                // Mirrors state 92 with flag 8 and the other direction. Its ending brings in the
                // Shooter in state 43 instead of starting another walk.
                if (this.phaseCounter > 0) {
                    ++this.phaseCounter;
                }

                if ((this.actor.statusFlags & 8) != 0) {
                    this.actor.velocityX = 0;
                    this.phaseCounter = 1;
                }

                if (this.actor.getState() == 0) {
                    this.actor.setDirection((byte) 2);
                    if (this.phaseCounter >= 16) {
                        this.phaseCounter = 0;
                        this.setState((byte) 93);
                        this.player.posX = (short) GameUtils.identity(756);
                        this.player.posY = (short) GameUtils.identity(312);
                        this.player.setState2((byte) 43);
                    }
                }
                break;
            case 92:
                // phaseCounter stays 0 while the actor walks. It is set to 1 on each tick the flag
                // bit is seen, so the 16-tick wait counts from the last such tick and ends only
                // with the actor back in state 0.
                if (this.phaseCounter > 0) {
                    ++this.phaseCounter;
                }

                if ((this.actor.statusFlags & 2) != 0) {
                    this.actor.velocityX = 0;
                    this.phaseCounter = 1;
                }

                if (this.actor.getState() == 0) {
                    this.actor.setDirection((byte) 8);
                    if (this.phaseCounter >= 16) {
                        this.phaseCounter = 0;
                        this.actor.velocityX = -7;
                        this.actor.setState((byte) 1);
                        this.setState((byte) 91);
                    }
                }
                break;
            case 93:
                // When arrival animation 43 ends, the Shooter turns to direction 8 in state 19,
                // and 32 ticks in state 19 then start weather effect 19.
                if (this.player.isAnimationDone() && this.player.getState() == 43) {
                    this.player.setDirection((byte) 8);
                    this.player.setState2((byte) 19);
                }

                if (this.player.getState() == 19) {
                    ++this.phaseCounter;
                    if (this.phaseCounter >= 32) {
                        StageManager.weatherEffect.start(19);
                        this.setState((byte) 86);
                    }
                }
                break;
            case 94:
                if (this.player.isAnimationDone() && this.player.getState() == 28) {
                    this.player.setState2((byte) 45);
                }

                // phaseCounter counts only while the Shooter is in state 45. Enemies are built at
                // 10 and then enter where (phaseCounter - 11) % 9 == 2, that is at 13, 22, 31, 40
                // and 49, one at a time until all five are out.
                if (this.player.getState() == 45) {
                    ++this.phaseCounter;
                    if (this.phaseCounter == 10) {
                        this.resetEnemies();
                    }

                    if (this.phaseCounter > 10 && (this.phaseCounter - 11) % 9 == 2 && this.enemyCount < this.enemies.length) {
                        this.enemies[this.enemyCount].posX = (short) GameUtils.identity(780);
                        // Each enemy enters at its own height and horizontal speed.
                        this.enemies[this.enemyCount].posY = this.enemyStartY[this.enemyCount];
                        this.enemies[this.enemyCount].velocityX = this.enemyVelocityX[this.enemyCount];
                        this.enemies[this.enemyCount].velocityY = (short) GameUtils.identity(13);
                        StageManager.addSprite(this.enemies[this.enemyCount]);
                        ++this.enemyCount;
                    }

                    // The scene ends 21 ticks after the last enemy is hit, tracked by hitTick.
                    if (this.enemies != null && this.enemyCount >= this.enemies.length && this.finished && this.phaseCounter - this.hitTick >= 21) {
                        this.phaseCounter = 0;
                        StageManager.weatherEffect.start(25);
                        this.setState((byte) 87);
                        // Returning frameDelay to 16 ends the flashing that render draws while it
                        // is 8.
                        GameMain.frameDelay = 16;
                    }
                }
                break;
            case 95: {
                // Pans left by 8 per tick down to the left limit, counts 16 ticks there, then
                // state 96 pans right.
                Viewport.scroll.x -= 8;
                int leftLimit = GameUtils.identity(80);
                if (Viewport.scroll.x <= leftLimit) {
                    Viewport.scroll.x = leftLimit;
                    ++this.phaseCounter;
                    if (this.phaseCounter >= 16) {
                        this.phaseCounter = 0;
                        this.setState((byte) 96);
                    }
                }
                break;
            }
            case 96: {
                Viewport.scroll.x += 8;
                int rightMargin = GameUtils.identity(100);
                // The right pan stops when the view's right edge comes within rightMargin of the
                // map's right edge. scroll.x is clamped there, and after 16 ticks weather effect
                // 31 starts.
                if (Viewport.scroll.x + rightMargin + GameConfig.WORLD_W >= StageManager.tileMap.getWidth()) {
                    Viewport.scroll.x = -rightMargin - GameConfig.WORLD_W + StageManager.tileMap.getWidth();
                    ++this.phaseCounter;
                    if (this.phaseCounter >= 16) {
                        this.phaseCounter = 0;
                        StageManager.weatherEffect.start(31);
                        this.setState((byte) 88);
                    }
                }
                break;
            }
            case 97:
                // The Shooter rises 12 per tick until it is 5 above the top of the view, and then
                // 16 more ticks pass before it is released.
                this.player.posY -= 12;
                if (this.player.posY <= Viewport.scroll.y - 5) {
                    ++this.phaseCounter;
                    if (this.phaseCounter >= 16) {
                        this.phaseCounter = 0;
                        // Drops the main and second Shooters, the shot pool and the enemies;
                        // render's list of states that draw the main Shooter stops before 98.
                        this.releaseSprites();
                        this.setState((byte) 98);
                        // The effect gets its own sprite data. It is placed 20 to the left of the
                        // actor with transform 2.
                        SpriteData effectData = new SpriteData();
                        effectData.load("/npc/n3.dat", null, null);
                        this.effect = new Sprite(effectData);
                        this.effect.setAnimation(0);
                        this.effectX = this.actor.posX - 20;
                        this.effectY = this.actor.posY;
                        this.effect.setTransform(2);
                    }
                }
                break;
            case 98:
                this.showEffect = true;
                // Animation 0 runs to its end and switches to 1, and the end of 1 starts weather
                // effect 37. Both checks depend on render updating the effect, which showEffect
                // allows.
                if (this.effect.getAnimation() == 0) {
                    if (this.effect.isFinished()) {
                        this.effect.setAnimation(1);
                    }
                    break;
                }
                if (this.effect.isFinished()) {
                    StageManager.weatherEffect.start(37);
                    this.setState((byte) 89);
                }
                break;
            case 99:
                this.showEffect = true;
                // Arrives here from state 89 with phaseCounter 1. It counts to 16 while animation
                // 2 plays, switches to animation 3 with the counter at 0, and from the next tick
                // the counter goes negative.
                if (this.phaseCounter > 0) {
                    ++this.phaseCounter;
                    if (this.phaseCounter >= 16) {
                        this.phaseCounter = 0;
                        this.effect.setAnimation(3);
                    }
                    break;
                }
                // the counter runs negative to step through the movement tables
                --this.phaseCounter;
                // On the first move tick phaseCounter is -1, so x += moveStepX[1] = 10 and y +=
                // moveStepY[1] = -18. From -4 on, x uses 12, and from -8 on, y uses 30; entry 0 of
                // each table is not reached because the decrement comes first.
                this.effectX += moveStepX[-this.phaseCounter >= moveStepX.length ? moveStepX.length - 1 : -this.phaseCounter];
                this.effectY += moveStepY[-this.phaseCounter >= moveStepY.length ? moveStepY.length - 1 : -this.phaseCounter];
                // Once the effect is 50 below the bottom of the view, render runs fade 2 in state
                // 100.
                if (this.effectY >= Viewport.scroll.y + GameConfig.WORLD_H + 50) {
                    this.phaseCounter = 0;
                    GameUtils.startFade(2);
                    this.setState((byte) 100);
                }
                break;
            case 101:
            case 103:
                this.showEffect = true;
                // States 101 and 103 share one motion: the view scrolls right 10 per tick while
                // the effect moves right 16.
                Viewport.scroll.x += 10;
                this.effectX += 16;
                // The fall per tick is fallSpeed / 1800, and step times 1000 is taken back off.
                // Starting from 0: 6000 gives a step of 3 and leaves 3000; 9000 gives 5 and leaves
                // 4000; 10000 gives 5 and leaves 5000; 11000 gives 6 and leaves 5000 again, so the
                // fall settles at 6 per tick.
                this.fallSpeed += 6000;
                this.effectY += this.fallSpeed / 1800;
                this.fallSpeed -= this.fallSpeed / 1800 * 1000;
                // Only state 101 switches, so the fade starts once. State 103 keeps moving while
                // render fades and then unloads.
                if (this.effectX >= GameUtils.identity(360) && 101 == this.getState()) {
                    this.setState((byte) 103);
                    GameUtils.startFade(2);
                }
                break;
            default:
                break;
        }

        // shakeTimer 2 moves scroll.y by +2 and 3 moves it by -2, so the view jitters up and down
        // around its position each tick.
        if (this.shakeTimer > 0) {
            ++this.shakeTimer;
            Viewport.scroll.y += ((this.shakeTimer & 1) == 0 ? 1 : -1) << 1;
        }

        this.updateBombs();
        // Last-enemy hit check for state 94. It needs all five enemies spawned and exactly five
        // entries in the sprite list; then the last entry's attacking flag, with the actor in
        // state 25 and dirX 0, marks the final hit.
        if (94 == this.getState() && this.enemies != null && this.enemyCount == this.enemies.length && StageManager.sprites.size() == this.enemies.length) {
            Entity lastSprite = (Actor) StageManager.sprites.elementAt(StageManager.sprites.size() - 1);
            if (lastSprite.attacking && this.actor.getState() == 25 && this.actor.dirX == 0) {
                this.actor.setDirection((byte) 8);
                this.actor.setDirX((byte) 1);
                this.actor.setState((byte) 25);
                // frameDelay 8 makes render flash the screen, and hitTick marks where both the
                // flash and the 21-tick end wait begin.
                GameMain.frameDelay = 8;
                this.hitTick = this.phaseCounter;
                GameUtils.playSfx(3);
                // Clearing attacking makes the hit register once.
                lastSprite.attacking = false;
                this.finished = true;
            }
        }

    }

    /**
     * Builds five fresh Shooters in state 49 at the origin, which state 94 positions and adds as
     * they enter. It also clears actor.armed and the static Entity.paused.
     */
    private void resetEnemies() {
        this.enemies = new Shooter[5];

        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i] = new Shooter(0, 0, (byte) 8);
            this.enemies[i].setState2((byte) 49);
        }

        this.actor.armed = false;
        Entity.paused = false;
    }

    /**
     * Does nothing until state 87 starts timer. Each tick it may spawn the next wave bomb, then
     * walks the bombs from the end. A finished bomb either moves to its follow-up animation or is
     * removed, and a running bomb in animation 1 to 3 adds a mirrored copy when its sprite timer
     * equals laneOffsets for that animation.
     */
    private void updateBombs() {
        if (this.timer > 0) {
            ++this.timer;
            if (this.waveIndex < 13 && this.timer - this.lastSpawnTick == this.spawnIntervals[this.waveIndex]) {
                // past the last path point the waves walk the points backwards
                int pointIndex = this.waveIndex < pathPoints.length ? this.waveIndex : 2 * (pathPoints.length - 1) - this.waveIndex;
                this.bombs.addElement(new Bomb(this, this.bombSprites[pointIndex], pathPoints[pointIndex][0], pathPoints[pointIndex][1], pointIndex));
                this.lastSpawnTick = this.timer;
                ++this.waveIndex;
                GameUtils.playSfx(9);
            }

            if (GameUtils.isNotEmpty(this.bombs)) {
                // Walking from the end keeps removals from shifting entries not yet visited.
                // Copies appended during the walk are first examined on the next tick.
                for (int i = this.bombs.size() - 1; i >= 0; --i) {
                    Bomb frame = (Bomb) this.bombs.elementAt(i);
                    if (frame.sprite.isFinished()) {
                        // Only animation 0 has a follow-up, and point 6 has none, so a bomb from
                        // point 6 is removed after its first animation. The others take
                        // bombFrames[duration + 7]; for example, point 0 gets 3 and point 1 gets
                        // 1.
                        if (frame.sprite.getAnimation() == 0 && frame.duration < pathPoints.length - 1) {
                            frame.sprite.setAnimation(this.bombFrames[frame.duration + pathPoints.length]);
                        } else {
                            this.bombs.removeElementAt(i);
                        }
                    } else {
                        int spriteTimer = frame.sprite.getTimer();
                        int frameIndex = frame.sprite.getAnimation();
                        if (frameIndex > 0 && spriteTimer == this.laneOffsets[frameIndex]) {
                            // The copy shares the sprite data and bombImage and keeps the
                            // original's offsets and duration, so it draws at the same spot with
                            // the opposite transform.
                            Sprite copy = new Sprite(frame.sprite.getData());
                            copy.setImage(0, bombImage);
                            copy.setAnimation(frameIndex);
                            // A copy of an unmirrored bomb is mirrored (transform 2), and the other
                            // way round.
                            copy.setTransform(frame.sprite.getDirection() == 0 ? 2 : 0);
                            this.bombs.addElement(new Bomb(this, copy, frame.offsetX, frame.offsetY, frame.duration));
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the bomb data and image into the static fields and builds 13 sprites over them, each
     * starting on bombFrames[i]. The first seven start on animation 0.
     */
    private void loadBombs() {
        bombData = new SpriteData();
        bombData.load("/npc/bomb.dat", new int[]{0}, new int[]{0});
        this.bombSprites = new Sprite[13];
        bombImage = Image.load(ResourceLoader.open("/monster/e456_1.png"));

        for (int i = 0; i < this.bombSprites.length; ++i) {
            this.bombSprites[i] = new Sprite(bombData);
            this.bombSprites[i].setImage(0, bombImage);
            this.bombSprites[i].setAnimation(this.bombFrames[i]);
        }

    }

    /**
     * Passes the main and second Shooters and every bossShots entry to StageManager.releaseActor
     * and nulls them. enemies entries are only nulled, not passed to releaseActor. Ends with a
     * request for garbage collection.
     */
    private void releaseSprites() {
        StageManager.releaseActor(this.player);
        this.player = null;
        StageManager.releaseActor(this.partner);
        this.partner = null;
        if (this.bossShots != null) {
            for (int i = 0; i < this.bossShots.length; ++i) {
                StageManager.releaseActor(this.bossShots[i]);
                this.bossShots[i] = null;
            }

            this.bossShots = null;
        }

        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                this.enemies[i] = null;
            }

            this.enemies = null;
        }

        System.gc();
    }

    /**
     * Frees the bomb data, the effect, the Shooters through releaseSprites, the superclass state,
     * the warning, the bomb image and the bomb sprites, then resets frameDelay to 16 in case the
     * final hit left it at 8.
     */
    public final void release() {
        StageManager.releaseData(bombData);
        bombData = null;
        StageManager.releaseSprite(this.effect);
        this.effect = null;
        this.releaseSprites();
        super.release();
        StageManager.releaseSprite(this.warning);
        this.warning = null;
        bombImage = null;
        StageManager.releaseSprites(this.bombSprites);
        this.bombSprites = null;
        this.bombs = null;
        GameMain.frameDelay = 16;
    }

    public final boolean isLooping() {
        // Non-short-circuit ORs; all five checks run every call. State 103 draws last, over the
        // HUD, as its render unloads the stage the rest of the frame would draw.
        return this.getState() == 95 | this.getState() == 96 | this.getState() == 97 | this.getState() == 98
            | this.getState() == 103;
    }

    /**
     * Draws in a fixed order: the flash fill, entrance shots, the main and second Shooters, the
     * effect, the warning, the bombs, and then the fades that also drive the last stage changes.
     */
    public final void render(Graphics g) {
        Point scroll = Viewport.getScroll();
        if (GameMain.frameDelay == 8) {
            // While frameDelay is 8, the fill alternates every two ticks counted from hitTick.
            // Differences of 0 and 1 fill with 0, and 2 and 3 fill with 16777215.
            GameUtils.fillScreen(g, (this.phaseCounter - this.hitTick) % 4 < 2 ? 0 : 16777215);
        }

        if (GameUtils.isNotEmpty(this.projectiles)) {
            for (int i = 0; i < this.projectiles.size(); ++i) {
                Shooter shot = (Shooter) this.projectiles.elementAt(i);
                shot.render(g);
            }
        }

        // The main Shooter is drawn here only in these states. In 84 and 75 it is in the sprite
        // list instead.
        if ((this.getState() == 79 || 80 == this.getState() || 81 == this.getState() || 82 == this.getState() || 83 == this.getState() || 93 == this.getState() || 86 == this.getState() || 94 == this.getState() || 97 == this.getState() || 95 == this.getState() || 96 == this.getState() || 88 == this.getState() || 74 == this.getState() || 87 == this.getState()) && this.player != null) {
            this.player.render(g);
        }

        if (74 == this.getState() && this.partner != null) {
            this.partner.render(g);
        }

        if (this.showEffect) {
            this.effect.draw(g, this.effectX - scroll.x, this.effectY - scroll.y);
            this.effect.update();
        }

        if (81 == this.getState() && this.warning != null) {
            this.warning.draw(g, this.actor.posX + GameUtils.identity(40) - scroll.x, this.actor.posY - GameUtils.identity(50) - scroll.y);
            this.warning.update();
        }

        if (this.spawning && GameUtils.isNotEmpty(this.bombs)) {
            for (int i = this.bombs.size() - 1; i >= 0; --i) {
                Bomb frame = (Bomb) this.bombs.elementAt(i);
                int drawX = -shiftX[frame.sprite.getAnimation()] + frame.offsetX - Viewport.scroll.x;
                int drawY = -shiftY[frame.sprite.getAnimation()] + frame.offsetY - Viewport.scroll.y;
                frame.sprite.draw(g, drawX, drawY);
                frame.sprite.update();
            }
        }

        // The fade drives the final changes. When it finishes (fadeMode 0) in state 100, the map
        // is unloaded, stage 8 is loaded, fade 1 starts and the effect takes animation 4 at its
        // new start for state 101. When it finishes in state 103, the stage is unloaded and the
        // host is set to 11.
        if (100 == this.getState() || 103 == this.getState()) {
            GameUtils.updateFade();
            GameUtils.renderFade(g);
            if (GameUtils.fadeMode == 0) {
                if (100 == this.getState()) {
                    StageManager.unloadMap();
                    StageManager.loadStage((byte) 8);
                    this.setState((byte) 101);
                    GameUtils.startFade(1);
                    this.effect.setAnimation(4);
                    this.effectX = GameUtils.identity(5);
                    this.effectY = GameUtils.identity(90);
                } else {
                    StageManager.unloadStage();
                    this.stageHost.setState(11);
                }
            }
        }

        // Keeps the incoming fade running in state 101 while the effect moves.
        if (101 == this.getState()) {
            GameUtils.updateFade();
            GameUtils.renderFade(g);
        }

    }
}
