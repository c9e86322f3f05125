/*
 * Keeps every part of a running stage in static fields and drives it through a stepwise load, a
 * per-frame update and a per-frame draw. With stageType set, each runLoadStep call raises loadStep
 * by one and does one slice of work: free the old stage, read saved progress, load the map, create
 * the player, build mechanisms, preload sprite data, HUD art and sounds, and finally create the
 * stage script; getProgressPercent reports that counter. tick then runs the countdown, extra
 * lives, stage script, weather, actors, player and the per-stage exit checks, while render draws
 * background layers, map, entities and HUD in a fixed order. Progress persists through
 * GameMain.tempData slots that saveStageState, saveWeaponState, resetState and loseLife write and
 * loadStageStateFromData reads back. reloadStage restarts the current stage in place, while
 * advanceToNextStage and unloadStage tear it down.
 */
package game;

import java.util.Vector;

import unnamed.Attributes;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.Input;
import unnamed.ItemSpawn;
import unnamed.MusicManager;
import unnamed.Point;
import unnamed.ResourceLoader;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.Viewport;

/**
 * Every member is static, so only one stage exists at a time and any class can read or change the
 * public fields directly.
 */
public final class StageManager implements GameConfig {
    /**
     * Pixel width of the loaded map, taken from tileMap in loadStage.
     */
    public static int stageWidth;
    /**
     * Actors updated and drawn this frame. In normal stages updateActors refills it every tick
     * from mapActors; in boss, fly or preloaded stages it instead holds what spawnSection and
     * populateLevelItems add, and entries leave when they finish or the stage is released.
     */
    public static Vector sprites;
    /**
     * Ids of collected items as Integer objects; saveStageState stores them as bits of one int, so
     * only ids 0 to 31 survive a save and reload.
     */
    private static Vector collectedItems = new Vector();
    /**
     * Indexed by map spawn index; loadStageStateFromData sets the bits of the saved collected
     * mask, and spawnFromMap never creates a spawn whose flag is set.
     */
    private static boolean[] collectedFlags = new boolean[32];
    /**
     * Per-item-index flags restored from save slot 18; buildItemList leaves out unlocked items
     * except type 3, which it adds in state 26.
     */
    public static boolean[] unlockedFlags = new boolean[32];
    /**
     * Saved mechanism states, each an Integer holding an entity phase shifted left 16 bits with
     * its state in the low bits; buildMechanisms applies them to newly built mechanisms.
     */
    private static Vector pendingIds = new Vector();
    public static Vector particles;
    /**
     * Level of each of the three weapons, from 0 up to 3; addWeaponHit raises it and save slots 9
     * to 11 keep it.
     */
    public static byte[] weaponLevels = new byte[3];
    private static Vector playerBullets;
    private static Vector effects;
    public static Vector enemyBullets;
    public static Image[] soulImages;
    public static Entity cameraTarget = new Entity(0, 0);
    /**
     * One flag per map spawn, created lazily by spawnFromMap and dropped by resetStageState, so
     * each spawn yields at most one actor per load however often it scrolls into view.
     */
    private static boolean[] spawnedFlags;
    /**
     * Frames of stage time used so far; the remaining time is getTimeLimit() minus this, and save
     * slot 6 keeps it so a restart resumes the countdown.
     */
    public static int startTick;
    public static int frameCount;
    /**
     * Remaining ticks at the time the score breakdown was taken; the time bonus is computed from
     * it.
     */
    public static int elapsedTicks = 0;
    private static int killScore;
    private static int itemScore;
    private static int bonusScore;
    /**
     * Counter shown in the HUD item slot and read by the stage exit checks; advanceLevel caps it
     * at 9 and render clamps any value of 10 or more to 9.
     */
    public static byte level;
    public static boolean active;
    /**
     * Weapon whose level-up animation is playing in the HUD, or -1 for none; while it is 0 or more
     * render draws hudSprites[3] in place of the normal weapon sprites.
     */
    private static int levelUpWeapon = -1;
    private static int[] weaponHits = new int[3];
    private static boolean showLevelBanner = false;
    public static boolean endRequested = false;
    /**
     * Packs the levelled weapon in bits 8 to 14 and a frame counter in bits 0 to 6; the banner
     * hides once the counter reaches 20.
     */
    private static short blinkPhase = 0;
    public static Vector enemies;
    public static Vector deadEnemies;
    private static Vector reserveList = new Vector();
    public static SpriteData enemyData = null;
    /**
     * -1 until setStageType or advanceToNextStage sets it; it indexes timeLimits and, through
     * loadStage, stageSuffixes, so it must lie within those arrays before a load or a timer read.
     */
    private static byte stageType = -1;
    public static Screen tileMap;
    public static Vector droppedItems;
    /**
     * Maps stage type to map file suffix; entries 6 and 7 are swapped, so stage type 6 loads
     * "/stage7" and type 7 loads "/stage6".
     */
    private static String[] stageSuffixes = new String[]{"0", "1", "2", "3", "4", "5", "7", "6", "8", "9"};
    /**
     * Receives screen state changes such as 1, 21, 23 and 32 from tick and loseLife;
     * setScreenManager must run before tick, reloadStage or initStageLogic use it.
     */
    static Game screenManager = null;
    private static Sprite[] hudSprites;
    private static Image itemIcon;
    public static Image[] hudImages = null;
    private static Sprite[] gaugeSprites;
    /**
     * Last index passed to loadStage; render draws the map 48 pixels lower when it is 8.
     */
    private static int loadedStageIndex = 0;
    public static Player player = null;
    public static ShooterPlayer sidePlayer = null;
    public static TrunkLevel fogLayer = null;
    private static Image backgroundImage;
    private static Image farBackground;
    private static Image nearBackground;
    private static int backgroundOffset;
    private static Sprite stageLayer;
    /**
     * Number of the last load step run; runLoadStep increments it before acting, so the first call
     * after a reset to 0 runs step 1.
     */
    public static int loadStep;
    /**
     * Resource bases for getCachedData, which appends ".dat"; indices past these seven entries
     * return null even though cachedData has nine slots.
     */
    private static String[] dataPaths = new String[]{"/monster/e456", "/i/item", "/monster/dragon", "/monster/snake", "/monster/f",
            "/ef/effect", "/d/Arrow"};
    /**
     * Lazily created cache matching dataPaths; entries stay loaded until unloadStage releases
     * them.
     */
    private static SpriteData[] cachedData;
    public static boolean flyMode;
    public static boolean bossMode;
    public static boolean isFreshStart;
    /**
     * Twenty slots, of which preloadMonsterData fills only indices below the six monsterFiles
     * names.
     */
    private static SpriteData[] monsterData;
    private static String[] monsterFiles;
    public static Sprite[] wallSprites;
    public static SpriteData layoutData;
    public static Sprite specialSprite;
    public static int flyOffset;
    public static boolean isPreloaded;
    public static byte lives;
    public static boolean levelComplete;
    public static boolean timerStopped;
    /**
     * Read by the stage 6 climb check in tick to find the matching checkpoint row; released with
     * the stage.
     */
    public static ClimbMarker targetMarker;
    public static boolean triggered;
    public static int flashCounter;
    /**
     * Results after a stage: 0 kills, 1 bonus, 2 items, 3 time bonus, 4 the round total, 5 the
     * time bonus plus the running score.
     */
    public static int[] scoreBreakdown;
    /**
     * Health restored from save slot 19; zero means no value was saved.
     */
    private static int savedHealth;
    /**
     * Saved player position from slots 15 and 16; the pair (0, 0) means start at the stage's
     * default position.
     */
    private static int spawnX;
    private static int spawnY;
    /**
     * Running score across stages, saved in slot 8; each add method puts the same scaled points
     * here and in its own category.
     */
    private static int totalScore;
    /**
     * Score at which the next extra life is granted, kept at a multiple of the size level's
     * threshold.
     */
    public static int nextStepThreshold;
    /**
     * Horizontal distance past the camera at which spawnSection places a new section's contents.
     */
    static final int offsetX;
    /**
     * Phase lists used by populateLevelItems; round n uses row n mod 4.
     */
    private static byte[][] phaseGroups;
    /**
     * Actor phases for which isRewardType returns true.
     */
    private static byte[] rewardPhases;
    /**
     * On rounds after the first, populateLevelItems respawns only items whose y is smaller than
     * this.
     */
    static final short spawnLimit;
    /**
     * Every actor spawned from the map; in normal stages sprites is rebuilt from the visible part
     * of it.
     */
    public static Vector mapActors;
    /**
     * 0 for stages run with player and the lists here, 1 for stages 3 and 8, which run through
     * ShooterStage with sidePlayer.
     */
    public static byte stageKind;
    /**
     * Per-stage controller chosen by initStageLogic, ticked in tick and drawn in render.
     */
    private static StageScript stageScript;
    /**
     * While true, tick clears input each frame and takes the reduced update path.
     */
    private static boolean inputLocked;
    /**
     * While true, tick skips actor and player updates in either path.
     */
    public static boolean isStopped;
    /**
     * Set when the countdown reaches zero; loseLife then clears the saved timer.
     */
    public static boolean gameOver;
    /**
     * Trigger rectangles as x, y, width, height for the exits of stages 1, 2 and 4, in that order.
     */
    private static short[][] checkpointRects;
    /**
     * Item ids that must all be collected before the stage 2 (row 0) or stage 4 (row 1) exit
     * opens; row 0 also marks the stage 2 actors that get a fall limit of 430.
     */
    private static int[][] requiredPhases;
    /**
     * While true, actors keep updating on the reduced path.
     */
    private static boolean endingMode;
    /**
     * Horizontal offsets of four parallax strips, advanced each frame by render through
     * drawTiledRow.
     */
    private static int layerScrollA;
    private static int layerScrollB;
    private static int layerScrollC;
    private static int layerScrollD;
    /**
     * While false, the single near background of other stages stops scrolling.
     */
    public static boolean scrollEnabled;
    /**
     * Vertical offset of the near layer in stage 2, moved 2 pixels per frame with the player's
     * direction.
     */
    private static int nearOffsetY;
    /**
     * Created by updateHud only when the map lists effects; while active it keeps tick on the
     * reduced path.
     */
    public static EffectPlayer weatherEffect;
    public static boolean loaded;
    /**
     * Scratch digits for the timer, item slot and lives; the value 10 picks the cell after 9 in a
     * digit strip.
     */
    private static int[] digitBuffer;
    /**
     * Health shown by the lagging gauge trail; render eases it toward the real health.
     */
    private static int displayedHealth;
    public static boolean hideItemIcon;
    /**
     * True for stage types 1 and 6; selects the item icon and whether the item slot is drawn.
     */
    private static boolean hasItemSlot;
    public static boolean showAltIcon;
    /**
     * Minutes allowed per stage type; getTimeLimit multiplies them by 60 and by frameDelay.
     */
    private static byte[] timeLimits;
    public static boolean hudVisible;
    private static int extraLifeFlash;
    /**
     * Entities on layer 2, gathered during render and drawn after the player so they appear over
     * it.
     */
    private static Vector deferredSprites;

    /**
     * Lists are created on first use and set to null when a stage is released, so the add methods
     * recreate them.
     */
    public static void addEffect(Entity entity) {
        if (effects == null) {
            effects = new Vector();
        }

        effects.addElement(entity);
    }

    public static void addPlayerBullet(Entity entity) {
        if (playerBullets == null) {
            playerBullets = new Vector();
        }

        playerBullets.addElement(entity);
    }

    public static void addEnemyBullet(Actor actor) {
        if (enemyBullets == null) {
            enemyBullets = new Vector();
        }

        enemyBullets.addElement(actor);
    }

    /**
     * Walks backwards so removals do not shift entries still to visit. An entity whose isVisible
     * returns true is released and dropped without drawing; every other one is drawn. Ticking
     * these lists happens in updateActors, drawing and pruning here.
     */
    private static void drawAndUpdateList(Graphics g, Vector list) {
        if (GameUtils.isNotEmpty(list)) {
            for(int index = list.size() - 1; index >= 0; --index) {
                Entity entity;
                if ((entity = (Entity)list.elementAt(index)).isVisible()) {
                    entity.release();
                    list.removeElementAt(index);
                } else {
                    entity.render(g);
                }
            }
        }
    }

    public static void addParticle(Soul particle) {
        if (particles == null) {
            particles = new Vector();
        }

        particles.addElement(particle);
    }

    public static void addCollectedItem(int id) {
        if (collectedItems == null) {
            collectedItems = new Vector();
        }

        collectedItems.addElement(new Integer(id));
    }

    /**
     * Skips a value already present; the compare is on the whole packed value, so one phase with a
     * new state, such as phase 100 with states 2 and 3, gives two entries and buildMechanisms
     * applies the first it finds.
     */
    public static void addPendingId(int id) {
        boolean found = false;

        for(int index = 0; index < pendingIds.size(); ++index) {
            Integer value;
            if ((value = (Integer)pendingIds.elementAt(index)).intValue() == id) {
                found = true;
                break;
            }
        }

        if (!found) {
            pendingIds.addElement(Integer.valueOf(id + ""));
        }
    }

    public static void setActive(boolean flag) {
        active = flag;
    }

    /**
     * Points pass through GameMain.scaleHeight before they count, and each of the three add
     * methods adds the result to both its category and totalScore.
     */
    public static void addKillScore(int points) {
        points = GameMain.scaleHeight(points);
        killScore += points;
        totalScore += points;
    }

    public static void setLevelComplete(boolean flag) {
        levelComplete = true;
    }

    public static void addBonusScore(int points) {
        points = GameMain.scaleHeight(points);
        bonusScore += points;
        totalScore += points;
    }

    /**
     * Example: level 8 becomes 9, and 9 stays 9.
     */
    public static void advanceLevel() {
        ++level;
        level = level >= 9 ? 9 : level;
    }

    public static void addItemScore(int points) {
        points = GameMain.scaleHeight(points);
        itemScore += points;
        totalScore += points;
    }

    /**
     * Counts a hit for weapon and levels it up once the hits reach the threshold
     * GameConfig.LANE_OFFSETS[weapon][next level]; the hit count then restarts at 0 and the level
     * never passes 3. blinkPhase gets the weapon in its high byte, e.g. weapon 2 gives 512, which
     * render turns into banner row 2.
     */
    public static void addWeaponHit(byte weapon) {
        ++weaponHits[weapon];
        if (weaponLevels[weapon] + 1 <= 3 && weaponHits[weapon] >= GameConfig.LANE_OFFSETS[weapon][weaponLevels[weapon] + 1]) {
            weaponHits[weapon] = 0;
            ++weaponLevels[weapon];
            blinkPhase = (short)(weapon << 8);
            // The HUD and banner change only when the levelled weapon is the one the player holds;
            // other weapons level without a banner.
            if (weapon == player.getWeaponType()) {
                showLevelBanner = true;
                levelUpWeapon = weapon;
                // The level sprite shows frame 6 plus the new level and plays once.
                hudSprites[1].setAnimation(6 + weaponLevels[weapon]);
                hudSprites[1].setLooping(false);
                hudSprites[3].setAnimation(weapon * 2 + 1);
            }
        }

    }

    /**
     * Position of type in Game.stageOrder; an unknown type returns 0, the same as the first entry.
     */
    public static byte findStageIndex(int type) {
        byte result = 0;

        for(int index = 0; index < Game.stageOrder.length; ++index) {
            if (type == Game.stageOrder[index]) {
                result = (byte)index;
                break;
            }
        }

        return result;
    }

    /**
     * The entry after the current stageType in Game.stageOrder; when the current type is last or
     * missing, for example still -1, the first entry is returned.
     */
    public static byte nextStageType() {
        byte result = Game.stageOrder[0];

        for(int index = 0; index < Game.stageOrder.length - 1; ++index) {
            if (stageType == Game.stageOrder[index]) {
                result = Game.stageOrder[index + 1];
                break;
            }
        }

        return result;
    }

    /**
     * Unloads the whole stage and resets the load counter before choosing what comes next. If the
     * story was not shown and the next type is listed in Game.storyStages, it records the story
     * index, raises storyPending and returns false with stageType unchanged; otherwise stageType
     * moves on and true is returned.
     */
    public static boolean advanceToNextStage() {
        unloadStage();
        loadStep = 0;
        byte nextType = nextStageType();
        boolean hasStory = false;
        if (!GameMain.storyShown) {
            for(int index = 0; index < Game.storyStages.length; ++index) {
                if (Game.storyStages[index] == nextType) {
                    GameMain.storyIndex = index;
                    GameMain.storyPending = true;
                    hasStory = true;
                    break;
                }
            }
        }

        // Clearing storyShown lets the next stage boundary check for a story again.
        if (!hasStory) {
            stageType = nextStageType();
            GameMain.storyShown = false;
        }

        return !hasStory;
    }

    /**
     * Tests a world point against the view grown by half a world size on every side. With scroll
     * (0, 0), x passes from -HALF_WORLD_W up to WORLD_W + HALF_WORLD_W and y from -HALF_WORLD_H up
     * to WORLD_H + HALF_WORLD_H, all bounds included.
     */
    public static boolean isVisibleArea(int x, int y) {
        return x - Viewport.scroll.x > GameConfig.HALF_WORLD_W + GameConfig.WORLD_W ? false : (x - Viewport.scroll.x < -GameConfig.HALF_WORLD_W ? false : (y - Viewport.scroll.y > GameConfig.HALF_WORLD_H + GameConfig.WORLD_H ? false : y - Viewport.scroll.y >= -GameConfig.HALF_WORLD_H));
    }

    /**
     * A null actor is ignored and not added.
     */
    public static void addMapActor(Actor actor) {
        if (actor != null) {
            // In stage 2, actors whose phase is one of the required item ids get a fall limit of
            // 430.
            if (stageType == 2) {
                for(int index = 0; index < requiredPhases[0].length; ++index) {
                    if (actor.phase == requiredPhases[0][index]) {
                        actor.fallLimit = (short)GameUtils.identity(430);
                        break;
                    }
                }
            }

            mapActors.addElement(actor);
        }

    }

    /**
     * In normal stages, creates each map spawn that is neither spawned nor collected once it
     * enters the visible margin; the all flag does not matter there. In boss or fly stages it does
     * nothing unless all is true, and then it creates an actor for every spawn on each call, with
     * no spawnedFlags check.
     */
    private static void spawnFromMap(boolean all) {
        if (tileMap.spawns != null) {
            if (!flyMode && !bossMode) {
                if (spawnedFlags == null) {
                    spawnedFlags = new boolean[tileMap.spawns.length];
                }

                for(int index = 0; index < tileMap.spawns.length; ++index) {
                    Attributes spawn;
                    if (!collectedFlags[index] && (spawn = tileMap.spawns[index]) != null && !spawnedFlags[index]) {
                        // angle carries the spawn index into createEntity and the actor it builds.
                        spawn.angle = (short)index;
                        if (isVisibleArea(spawn.offsetX, spawn.offsetY)) {
                            spawnedFlags[index] = true;
                            Actor actor = createEntity(spawn);
                            // In stage 0, actors of phase 5, 6 or 7 start landed.
                            if (stageType == 0 && (actor.phase == 5 || actor.phase == 6 || actor.phase == 7)) {
                                actor.landed = true;
                            }

                            addMapActor(actor);
                        }
                    }
                }

            } else if (all) {
                for(int index = 0; index < tileMap.spawns.length; ++index) {
                    Attributes spawn;
                    if ((spawn = tileMap.spawns[index]) != null) {
                        spawn.angle = (short)index;
                        addMapActor(createEntity(spawn));
                    }
                }

            }
        }
    }

    /**
     * Maps a spawn name to an entity type by exact match against nine fixed names, giving 11 to
     * 19; any other name gives 0.
     */
    private static byte entityTypeOf(String name) {
        byte type = 0;
        if (name.equals("手枪警卫")) {
            type = 12;
        } else if (name.equals("失败的研究体A")) {
            type = 18;
        } else if (name.equals("失败的研究体B")) {
            type = 19;
        } else if (name.equals("警棍警卫")) {
            type = 11;
        } else if (name.equals("机关枪警卫")) {
            type = 13;
        } else if (name.equals("侦察机A")) {
            type = 14;
        } else if (name.equals("侦察机B")) {
            type = 15;
        } else if (name.equals("侦察机C")) {
            type = 16;
        } else if (name.equals("实验犬")) {
            type = 17;
        }

        return type;
    }

    /**
     * Builds the actor class for the type; some types share a class and differ by a variant byte
     * (11 and 12 give Guard 0 and 1, 14, 15 and 16 give Patroller 0, 1 and 2). Type 0 and any
     * unlisted type return null.
     */
    private static Actor createEntity(Attributes spawn) {
        byte type = entityTypeOf(spawn.name);
        Actor actor = null;
        int variant;
        switch(type) {
        case 11:
        case 12:
            variant = 0;
            if (type == 12) {
                variant = 1;
            }

            actor = new Guard(player, spawn, (byte)variant);
            break;
        case 13:
            actor = new MachineGunGuard(player, spawn);
            break;
        case 14:
        case 15:
        case 16:
            variant = 0;
            if (type == 15) {
                variant = 1;
            } else if (type == 16) {
                variant = 2;
            }

            actor = new Patroller(player, spawn, (byte)variant);
            break;
        case 17:
            actor = new LabDog(player, spawn);
            break;
        case 18:
            actor = new Monster(player, spawn);
            break;
        case 19:
            actor = new SnakeEnemy(player, spawn);
            break;
        default:
            break;
        }

        return actor;
    }

    public static void setScreenManager(Game game) {
        screenManager = game;
    }

    /**
     * Drops any previous weather effect and builds a new one around the active player only when
     * the map defines effects, so stages without effects end with weatherEffect null.
     */
    public static void updateHud() {
        if (weatherEffect != null) {
            weatherEffect.release();
            weatherEffect = null;
        }

        if (tileMap != null && tileMap.effects != null) {
            weatherEffect = new EffectPlayer(getActivePlayer());
        }

    }

    /**
     * Puts the five HUD sprites back on their idle frames for the current weapon; only stageKind 0
     * has them. The weapon icon frame is twice the weapon type, the level frame 6 plus its level,
     * the bar 10 plus the type.
     */
    private static void resetHudSprites() {
        if (stageKind == 0) {
            hudSprites[0].setSequence(0);
            hudSprites[0].setAnimation(2 * player.getWeaponType());
            hudSprites[0].setPlayMode(2);
            hudSprites[1].setSequence(0);
            hudSprites[1].setAnimation(6 + weaponLevels[player.getWeaponType()]);
            hudSprites[2].setSequence(0);
            hudSprites[2].setAnimation(10 + player.getWeaponType());
            hudSprites[2].setPlayMode(2);
            hudSprites[3].setSequence(0);
            hudSprites[3].setAnimation(1);
            hudSprites[3].setPlayMode(2);
            hudSprites[4].setSequence(0);
            hudSprites[4].setAnimation(13);
        }

    }

    /**
     * Starts the weapon switch display: hudSprites[0] moves to sequence 1 with the weapon type as
     * animation, and render returns it to sequence 0 at twice that value when it finishes. Needs
     * hudSprites, which exist only in stageKind 0.
     */
    public static void updateHudSprites() {
        hudSprites[0].setSequence(1);
        hudSprites[0].setAnimation(player.getWeaponType());
        hudSprites[2].setAnimation(10 + player.getWeaponType());
        hudSprites[1].setAnimation(6 + weaponLevels[player.getWeaponType()]);
        hudSprites[4].setAnimation(13 + player.getWeaponType());
    }

    /**
     * A new Screen becomes the viewport's map before loading, so tileMap always refers to this map
     * even if loading throws; index -1 loads "/stage3a". Load errors are caught, and stageWidth is
     * read from whatever the Screen then holds.
     */
    public static void loadStage(byte index) {
        loadedStageIndex = index;
        Viewport.configure(tileMap = new Screen(), GameConfig.WORLD_W, GameConfig.WORLD_H);

        try {
            if (index == -1) {
                Viewport.loadMap("/stage3a");
            } else {
                Viewport.loadMap("/stage" + stageSuffixes[index]);
            }
        } catch (Exception e) {
        }

        stageWidth = tileMap.getWidth();
        // frameCount restarts with each map.
        frameCount = 0;
    }

    /**
     * Load progress out of 20 steps; step 16, where initStageLogic runs, reports 80.
     */
    public static int getProgressPercent() {
        return loadStep * 100 / 20;
    }

    public static void addSprite(Object sprite) {
        if (sprites == null) {
            sprites = new Vector();
        }

        sprites.addElement(sprite);
    }

    static {
        int[][][] rectGroups = {{{167, 432, 120, 48}, {287, 432, 120, 48}, {672, 432, 120, 48}, {804, 432, 132, 48},
                {1248, 432, 132, 48}, {1380, 432, 132, 48}, {1848, 432, 132, 48}, {1980, 432, 132, 48}},
                {{96, 2256, 552, 48}}};
        int[][][] pointGroups = {{{144, 326}, {432, 400}, {632, 400}, {964, 400}, {1212, 400}, {1540, 400}, {1808, 400},
                {1980, 350}}, {{300, 2170}}};
        int[][][] altRectGroups = {{{48, 1296, 432, 48}, {624, 1872, 552, 48}}, {{552, 336, 408, 48}, {600, 1104, 576, 48}}};
        int[][][] altPointGroups = {{{148, 1150}, {975, 1700}}, {{980, 230}, {822, 1010}}};
        int[][] regionRects = {{187, 182, 285, 101}, {1227, 192, 184, 76}, {970, 596, 464, 117}};
        int[][] regionPoints = {{519, 205}, {1195, 215}, {1430, 625}};
        (new int[1][])[0] = new int[]{390, 0, 190, 0};
        (new int[1][])[0] = new int[]{619, 1016};
        // Only the first six slots match monsterFiles; preloadMonsterData checks against that
        // length.
        monsterData = new SpriteData[20];
        monsterFiles = new String[]{"e01", "e3", "e7", "e8", "e456", "icon"};
        flyOffset = 0;
        lives = 0;
        levelComplete = false;
        timerStopped = false;
        targetMarker = null;
        triggered = false;
        flashCounter = 0;
        scoreBreakdown = new int[10];
        savedHealth = 0;
        spawnX = 0;
        spawnY = 0;
        totalScore = 0;
        nextStepThreshold = 0;
        offsetX = GameConfig.WORLD_W + GameUtils.identity(200);
        phaseGroups = new byte[][]{{4, 8, 16}, {1, 15}, {5, 6, 7, 10}, {2, 12, 13, 14}};
        rewardPhases = new byte[]{0, 17, 18, 21, 22, 23, 26, 27, 28, 19, 20, 24, 25};
        boolean[] stageFlags = new boolean[]{true, true, true, true, false, false, false};
        spawnLimit = (short)GameUtils.identity(200);
        mapActors = null;
        stageKind = 0;
        inputLocked = false;
        isStopped = false;
        gameOver = false;
        checkpointRects = new short[][]{{2265, 264, 30, 30}, {352, 286, 30, 30}, {1136, 1710, 30, 30}};
        requiredPhases = new int[][]{{6, 7, 8, 9}, {3, 5}};
        endingMode = false;
        scrollEnabled = true;
        nearOffsetY = 0;
        short[][][] colors = new short[][][]{{{137, 81, 154}, {223, 122, 91}, {158, 57, 76}, {105, 40, 78}}, {{179, 71, 132}, {191, 100, 96}, {78, 31, 51}}};
        short[][] colorOffsets = new short[][]{{0, 80, 144, 0}, {0, 112, 0}};
        loaded = false;
        digitBuffer = new int[5];
        displayedHealth = 0;
        hideItemIcon = false;
        hasItemSlot = false;
        showAltIcon = false;
        // Eleven entries cover stage types 0 to 10; type 5, for example, allows 5 minutes.
        timeLimits = new byte[]{3, 3, 3, 3, 3, 5, 4, 5, 3, 3, 3};
        hudVisible = true;
        extraLifeFlash = 0;
        int[][] panelPositions = new int[][]{{456, 231}, {456, 231}, {408, 302}};
        int[] fadeLevels = new int[]{150, 110, 55, 0};
        int[] fadeOffsets = new int[]{0, -6, -12, -18};
        deferredSprites = new Vector();
        new Vector();
    }

    /**
     * Loads dataPaths[index] plus ".dat" on the first request and returns the same SpriteData
     * afterwards; an index outside 0 to 6 returns null. unloadStage releases the cache.
     */
    public static SpriteData getCachedData(int index) {
        if (cachedData == null) {
            cachedData = new SpriteData[9];
        }

        if (index >= 0 && index < dataPaths.length) {
            if (cachedData[index] == null) {
                cachedData[index] = new SpriteData();
                cachedData[index].load(dataPaths[index] + ".dat", null, null);
            }

            return cachedData[index];
        } else {
            return null;
        }
    }

    /**
     * Loads /i/soul0.png to /i/soul2.png once; unloadStage clears them, so the next stage loads
     * them again.
     */
    public static void loadSoulImages() {
        if (soulImages == null) {
            soulImages = new Image[3];

            for(int index = 0; index < soulImages.length; ++index) {
                soulImages[index] = Image.load(ResourceLoader.open("/i/soul" + index + ".png"));
            }
        }

    }

    /**
     * Restart counterpart of load step 5: instead of creating players it repositions the existing
     * ones and reapplies each stage's starting states, using the saved position when there is one.
     * It ends the same way as load step 6, pointing the camera at player and restoring
     * savedHealth.
     */
    private static void placePlayer() {
        // Same test as in runLoadStep: the stage starts at its default position when no position
        // was saved.
        boolean freshStart = spawnX == 0 && spawnY == 0;
        Viewport.resetBounds();
        // keyMask becomes -1, every bit set; stage 0 narrows it again to 4130 plus the fixed bits.
        setHudFlags(-1);
        switch(stageType) {
        case 0:
            player.setPosition(GameUtils.identity(-30), GameUtils.identity(886));
            player.reset();
            fogLayer.reset();
            player.setFrozen(true);
            player.blockAttack(true);
            setHudFlags(4130);
            player.setActionMode((byte)3);
            break;
        case 1:
            if (freshStart) {
                player.setPosition(GameUtils.identity(40), GameUtils.identity(331));
            } else {
                player.setPosition(spawnX, spawnY);
            }

            player.reset();
            timerStopped = false;
            break;
        case 2:
            if (freshStart) {
                player.setPosition(GameUtils.identity(36), GameUtils.identity(2112));
                player.setState((byte)8);
            } else {
                player.setPosition(spawnX, spawnY);
            }

            player.reset();
            backgroundOffset = 0;
            timerStopped = false;
            break;
        case 3:
            // Shooter stages always restart at (30, 142) with no saved position.
            sidePlayer.setPosition(30, 142);
            backgroundOffset = 0;
            timerStopped = false;
            sidePlayer.reset();
            break;
        case 4:
            if (freshStart) {
                player.setPosition(GameUtils.identity(36), GameUtils.identity(0));
                timerStopped = false;
            } else {
                player.setPosition(spawnX, spawnY);
            }

            player.reset();
            // Resuming stage 4 from a saved position marks it complete; a start at the default
            // position leaves levelComplete as resetStageState left it.
            if (!freshStart) {
                levelComplete = true;
            }
            break;
        case 5:
            if (freshStart) {
                player.setPosition(GameUtils.identity(30), GameUtils.identity(240));
                timerStopped = false;
                player.reset();
            } else {
                player.setPosition(spawnX, spawnY);
                player.reset();
                // On a stage 5 resume, player state 2 applies only when the stage is not
                // preloaded.
                if (!isPreloaded) {
                    player.setState((byte)2);
                }
            }
            break;
        case 6:
            bossMode = true;
            player.setPosition(GameUtils.identity(100), GameUtils.identity(140));
            player.reset();
            timerStopped = false;
            break;
        case 7:
            flyMode = true;
            player.setPosition(GameUtils.identity(70), 164);
            player.reset();
            player.setState((byte)8);
            timerStopped = false;
            break;
        case 8:
            sidePlayer.setPosition(30, 142);
            sidePlayer.reset();
            resetScrollOffsets();
            timerStopped = false;
            break;
        case 9:
            // Stage 9 keeps the player's x, moving it 16 pixels right when at or left of 96 or 20
            // pixels left when at or past 818, sets y to 168, and makes the player hit-proof with
            // the timer stopped.
            player.posY = GameUtils.identity(168);
            if (player.posX <= GameUtils.identity(96)) {
                player.posX += GameUtils.identity(16);
            } else if (player.posX >= GameUtils.identity(818)) {
                player.posX -= GameUtils.identity(20);
            }

            player.reset();
            player.setState((byte)8);
            player.hitProof = true;
            player.invulnerableTimer = 0;
            elapsedTicks = 0;
            timerStopped = true;
            break;
        default:
            break;
        }

        // Shooter stages have no player, so the camera target stays as it was.
        if (player != null) {
            Viewport.setTarget(player);
            Viewport.setPaused(false);
        }

        Viewport.updateTarget();
        // Zero means nothing was saved, so the health set by the reset is kept.
        if (savedHealth > 0) {
            getActivePlayer().health = savedHealth;
        }

    }

    /**
     * Restarts the current stage without reloading the map or art. Stage 9 only rereads the saved
     * state and repositions. Other stages release actors and the script, reset state from the
     * save, reposition, rebuild items (not in boss or fly mode) and mechanisms or the shooter
     * stage, then recreate weather and script and reset the HUD.
     */
    public static void reloadStage() {
        if (stageType == 9) {
            loadStageStateFromData();
            placePlayer();
            gaugeSprites[1].setSequence(0);
            resetHudSprites();
        } else {
            releaseVector(sprites);
            sprites = null;
            releaseVector(mapActors);
            mapActors = null;
            if (stageScript != null) {
                stageScript.release();
                stageScript = null;
            }

            // resetStageState clears isPreloaded, so its value is read first; mechanisms are
            // rebuilt only when the stage was not preloaded before the reset.
            boolean wasPreloaded = isPreloaded;
            resetStageState();
            placePlayer();
            if (!bossMode && !flyMode) {
                buildItemList();
            }

            if (stageKind == 0) {
                if (!wasPreloaded) {
                    releaseVector(enemies);
                    buildMechanisms();
                }
            } else {
                ShooterStage.load(screenManager, stageType);
            }

            updateHud();
            initStageLogic();
            gaugeSprites[1].setSequence(0);
            resetHudSprites();
            System.gc();
        }
    }

    /**
     * Weapon levels go to slots 9 to 11 and hit counts to slots 12 to 14, weapon 0 first.
     */
    public static void saveWeaponState() {
        for(int index = 0; index <= 2; ++index) {
            GameMain.tempData[index + 9] = weaponLevels[index + 0];
            GameMain.tempData[index + 12] = weaponHits[index + 0];
        }

    }

    /**
     * Writes progress into GameMain.tempData and persists it: 6 timer, 7 lives, 8 score, 9 to 14
     * weapons, 15 and 16 position, 17 collected mask, 18 unlocked mask, 19 health, 20 level, 23
     * pending count and 24 onward the pending values. loadStageStateFromData reads the same layout
     * back.
     */
    public static void saveStageState() {
        GameMain.tempData[7] = lives;
        GameMain.tempData[8] = totalScore;
        GameMain.tempData[6] = startTick;
        saveWeaponState();
        GameMain.tempData[15] = getActivePlayer().posX;
        GameMain.tempData[16] = getActivePlayer().posY;
        int collectedMask = 0;
        if (GameUtils.isNotEmpty(collectedItems)) {
            for(int index = 0; index < collectedItems.size(); ++index) {
                // Each id becomes one bit, e.g. ids 3 and 5 give 40; Java uses only the low five
                // bits of a shift count, so ids must stay within 0 to 31 to round-trip.
                collectedMask |= 1 << ((Integer)collectedItems.elementAt(index)).intValue();
            }
        }

        GameMain.tempData[17] = collectedMask;
        GameMain.tempData[19] = getActivePlayer().health;
        int unlockedMask = 0;

        for(int index = 0; index < unlockedFlags.length; ++index) {
            if (unlockedFlags[index]) {
                unlockedMask |= 1 << index;
            }
        }

        GameMain.tempData[18] = unlockedMask;
        GameMain.tempData[20] = level;
        int pendingCount = pendingIds.size();
        GameMain.tempData[23] = pendingCount;

        int index;
        // Slots 24 to 30 are zeroed first so values from a longer earlier list do not remain.
        for(index = 24; index < 31; ++index) {
            GameMain.tempData[index] = 0;
        }

        if (pendingCount > 0) {
            for(index = 0; index < pendingCount; ++index) {
                Integer value = (Integer)pendingIds.elementAt(index);
                GameMain.tempData[index + 24] = value;
            }
        }

        GameMain.saveSlotData();
    }

    /**
     * Performs one step of stage loading per call, so a caller can spread the load across several
     * calls. Step 1 frees and resets, 4 loads the map, 5 creates player and backgrounds, 6 sets
     * the camera, 7 builds mechanisms, 8 to 13 preload data, 14 builds the HUD, 15 preloads sounds
     * and 16 creates the stage script; steps 2 and 3 do nothing, and unlisted numbers only run the
     * garbage collector.
     */
    public static void runLoadStep() {
        ++loadStep;
        // Only a saved position of (0, 0) counts as a fresh start.
        isFreshStart = spawnX == 0 && spawnY == 0;
        switch(loadStep) {
        case 1:
            // The fresh-start test above still reflects the earlier spawn position here;
            // resetStageState loads the saved spawnX and spawnY, and step 5 recomputes the test
            // from them.
            releaseStageResources();
            backgroundImage = null;
            System.gc();
            resetStageState();
            endRequested = false;
            break;
        case 2:
            break;
        case 3:
            break;
        case 4:
            // The stage type doubles as the map index, so stageSuffixes picks the file.
            loadStage(stageType);
            Entity.paused = false;
            Entity.godMode = false;
            break;
        case 5:
            // Each branch creates player or sidePlayer and its backgrounds; stage types 3 and 8
            // switch stageKind to 1.
            stageKind = 0;
            setHudFlags(GameMain.lastIndex);
            switch(stageType) {
            case 0:
                player = new Player(GameUtils.identity(-30), GameUtils.identity(886));
                backgroundImage = Image.load(ResourceLoader.open("/stage0_bg.png"));
                // Tile (28, 4) is overwritten, and fogLayer is placed on that same tile in pixel
                // coordinates.
                tileMap.tiles[28][4] = 8194;
                fogLayer = new TrunkLevel(28 * Screen.tileWidth, 4 * Screen.tileHeight);
                player.setFrozen(true);
                player.blockAttack(true);
                setHudFlags(4130);
                player.setActionMode((byte)3);
                break;
            case 1:
                if (isFreshStart) {
                    // A stage 1 start at the default position begins left of the map at x -40 with
                    // velocityX 20 and the timer held.
                    player = new Player(GameUtils.identity(-40), GameUtils.identity(130));
                    player.setState((byte)8);
                    player.velocityX = 20;
                    timerStopped = true;
                } else {
                    player = new Player(spawnX, spawnY);
                }

                backgroundImage = Image.load(ResourceLoader.open("/stage1_bg.png"));
                break;
            case 2:
                if (isFreshStart) {
                    player = new Player(GameUtils.identity(-60), GameUtils.identity(2160));
                    player.setActionMode((byte)3);
                    timerStopped = true;
                } else {
                    player = new Player(spawnX, spawnY);
                }

                backgroundImage = Image.load(ResourceLoader.open("/stage1_bg.png"));
                farBackground = Image.load(ResourceLoader.open("/stage3_bg0.png"));
                nearBackground = Image.load(ResourceLoader.open("/stage3_bg1.png"));
                backgroundOffset = 0;
                break;
            case 3:
                stageKind = 1;
                sidePlayer = new ShooterPlayer(-60, 142);
                backgroundImage = Image.load(ResourceLoader.open("/stage3_bg0.png"));
                nearBackground = Image.load(ResourceLoader.open("/stage3_bg1.png"));
                backgroundOffset = 0;
                break;
            case 4:
                loadStageBackground(4);
                if (isFreshStart) {
                    player = new Player(GameUtils.identity(36), 0);
                    player.setState((byte)8);
                    timerStopped = true;
                } else {
                    player = new Player(spawnX, spawnY);
                }

                if (!isFreshStart) {
                    levelComplete = true;
                }
                break;
            case 5:
                loadStageBackground(4);
                tileMap.tiles[30][5] = 8194;
                if (isFreshStart) {
                    player = new Player(GameUtils.identity(30), GameUtils.identity(233));
                    player.setState((byte)8);
                } else {
                    player = new Player(spawnX, spawnY);
                    // A saved position at or past (1032, 1028) stops the timer; any other resume
                    // puts the player in state 2.
                    if (spawnX >= 1032 && spawnY >= 1028) {
                        timerStopped = true;
                    } else {
                        player.setState((byte)2);
                    }
                }
                break;
            case 6:
                // bossMode is set before initWallSprites, which therefore uses the 288-pixel wall
                // row and builds specialSprite.
                bossMode = true;
                isFreshStart = true;
                player = new Player(GameUtils.identity(168), GameUtils.identity(88));
                player.setState((byte)22);
                initWallSprites();
                break;
            case 7:
                // flyMode is set before initWallSprites, which therefore uses the 264-pixel wall
                // row.
                flyMode = true;
                player = new Player(-10, 264);
                backgroundImage = Image.load(ResourceLoader.open("/stage8_bg.png"));
                nearBackground = Image.load(ResourceLoader.open("/stage8.png"));
                resetScrollOffsets();
                initWallSprites();
                player.setActionMode((byte)3);
                timerStopped = true;
                isFreshStart = true;
                break;
            case 8:
                stageKind = 1;
                backgroundImage = Image.load(ResourceLoader.open("/stage8_bg.png"));
                nearBackground = Image.load(ResourceLoader.open("/stage8.png"));
                resetScrollOffsets();
                sidePlayer = new ShooterPlayer(-60, 142);
                break;
            case 9:
                backgroundImage = Image.load(ResourceLoader.open("/stage8_bg.png"));
                nearBackground = Image.load(ResourceLoader.open("/stage8.png"));
                resetScrollOffsets();
                // Stage 9 marks itself preloaded, which makes updateActors tick sprites directly
                // and updateScoreBreakdown keep elapsedTicks.
                isPreloaded = true;
                setHudFlags(0);
                player = new Player(GameUtils.identity(-40), GameUtils.identity(80));
                player.pendingAttack = 1;
                elapsedTicks = 0;
                timerStopped = true;
                break;
            default:
                break;
            }
            break;
        case 6:
            // Shooter stages have no player, so the camera is cleared and paused.
            if (player != null) {
                Viewport.setTarget(player);
                Viewport.setPaused(false);
            } else {
                Viewport.setTarget(null);
                Viewport.setPaused(true);
            }

            Viewport.updateTarget();
            if (savedHealth > 0) {
                getActivePlayer().health = savedHealth;
            }
            break;
        case 7:
            if (stageKind == 0) {
                buildMechanisms();
            } else {
                ShooterStage.load(screenManager, stageType);
            }

            // Step 7 has no break, so it continues into the default branch and runs the garbage
            // collector.
            MusicManager.reset();
        default:
            System.gc();
            break;
        case 8:
            if (stageType == 9) {
                getCachedData(2);
            }

            System.gc();
            break;
        // Preloads monster sprite data for every map spawn by type: 7, 14, 15 and 16 use index 4,
        // 11 and 12 index 0, 13 index 1, 17 index 2 and 18 index 3; every other type gives -1,
        // which preloadMonsterData ignores.
        case 9:
            if (stageKind == 0) {
                if (tileMap.spawns != null) {
                    for(int index = 0; index < tileMap.spawns.length; ++index) {
                        Attributes spawn = tileMap.spawns[index];
                        byte type = entityTypeOf(spawn.name);
                        int monsterIndex;
                        switch(type) {
                        case 7:
                        case 14:
                        case 15:
                        case 16:
                            monsterIndex = 4;
                            break;
                        case 11:
                        case 12:
                            monsterIndex = 0;
                            break;
                        case 13:
                            monsterIndex = 1;
                            break;
                        case 17:
                            monsterIndex = 2;
                            break;
                        case 18:
                            monsterIndex = 3;
                            break;
                        default:
                            monsterIndex = -1;
                            break;
                        }

                        preloadMonsterData(monsterIndex);
                    }
                }

                // Index 5 is loaded for every stage except 9.
                if (stageType != 9) {
                    preloadMonsterData(5);
                }
            }

            System.gc();
            break;
        case 10:
            if (stageKind == 0) {
                getCachedData(5);
            }

            if (stageType != 9) {
                getCachedData(4);
            }
            break;
        case 11:
            updateHud();
            if (weatherEffect != null) {
                EffectPlayer.preloadGraphics();
                EffectPlayer.preloadData();
            }
            break;
        case 12:
            if (weatherEffect != null) {
                EffectPlayer.preloadGraphics();
                EffectPlayer.preloadData();
            }
            break;
        case 13:
            // Item graphics load only when the map lists items.
            if (tileMap.items != null && tileMap.items.length > 0) {
                getCachedData(1);
            }
            break;
        case 14:
            if (!bossMode && !flyMode && stageType != 9) {
                buildItemList();
            }

            // hudImages survives reloads until unloadStage; slots 0, 1, 3 and 4 come from no_0 to
            // no_4 with 2 skipped, slots 5 to 9 from t_0 to t_4, and the rest of the 30 stay null.
            if (hudImages == null) {
                hudImages = new Image[30];

                for(int index = 0; index < 5; ++index) {
                    if (index != 2) {
                        hudImages[index] = Image.load(ResourceLoader.open("/gui/no_" + index + ".png"));
                    }
                }

                for(int index = 5; index < 10; ++index) {
                    hudImages[index] = Image.load(ResourceLoader.open("/gui/t_" + (index - 5) + ".png"));
                }
            }

            // All four gauge sprites share /gui/u.dat and differ by sequence; render draws sprite
            // 1 as the base and clips sprite 0 for the health fill.
            if (gaugeSprites == null) {
                gaugeSprites = new Sprite[4];
                SpriteData gaugeData;
                (gaugeData = new SpriteData()).load("/gui/u.dat", null, null);

                for(int index = 0; index < gaugeSprites.length; ++index) {
                    gaugeSprites[index] = new Sprite(gaugeData);
                }

                gaugeSprites[0].setSequence(0);
                gaugeSprites[1].setSequence(0);
                gaugeSprites[2].setSequence(2);
                gaugeSprites[2].setLooping(true);
                gaugeSprites[3].setSequence(3);
                gaugeSprites[3].setPlayMode(2);
            }

            // hasItemSlot was set by resetStageState in step 1, so the icon matches the stage; it
            // loads once and stays until unloadStage.
            if (itemIcon == null) {
                if (hasItemSlot) {
                    itemIcon = Image.load(ResourceLoader.open("/i/item_0.png"));
                } else {
                    itemIcon = Image.load(ResourceLoader.open("/i/item_5.png"));
                }
            }

            // Each load of a stageKind 0 stage builds five HUD sprites from the sword data and
            // sets their idle frames.
            if (stageKind == 0) {
                SpriteData swordData;
                (swordData = new SpriteData()).load("/p/sword.dat", null, null);
                hudSprites = new Sprite[5];

                for(int index = 0; index < hudSprites.length; ++index) {
                    hudSprites[index] = new Sprite(swordData);
                }

                resetHudSprites();
            }
            break;
        case 15:
            System.gc();

            // Preloads /au/1.wav to /au/4.wav.
            for(int index = 1; index != 5; ++index) {
                MusicManager.preload("/au/" + index + ".wav");
            }
            break;
        case 16:
            // Last step; it needs player, enemies and screenManager already in place.
            initStageLogic();
            break;
        }

    }

    /**
     * Ignores -1 and indices beyond monsterFiles, and loads each file at most once until
     * releaseMonsterData.
     */
    private static void preloadMonsterData(int index) {
        if (index >= 0 && index < monsterFiles.length && monsterData[index] == null) {
            monsterData[index] = new SpriteData();
            monsterData[index].load("/monster/" + monsterFiles[index] + ".dat", null, null);
        }

    }

    public static void releaseMonsterData() {
        for(int index = 0; index < monsterData.length; ++index) {
            releaseData(monsterData[index]);
            monsterData[index] = null;
        }

        System.gc();
    }

    /**
     * Returns null for an index that was never preloaded.
     */
    public static SpriteData getMonsterData(int index) {
        return monsterData[index];
    }

    /**
     * Prefers player; shooter stages have only sidePlayer; null when neither exists.
     */
    public static Entity getActivePlayer() {
        if (player != null) {
            return player;
        } else {
            return sidePlayer != null ? sidePlayer : null;
        }
    }

    /**
     * Rebuilds droppedItems from the map's items, giving each pickup its map index so the unlock
     * flags line up. Unlocked items are skipped except type 3, which is added in state 26; a map
     * with no items leaves droppedItems null.
     */
    private static void buildItemList() {
        droppedItems = null;
        if (tileMap.items != null && tileMap.items.length > 0) {
            droppedItems = new Vector();

            for(int index = 0; index < tileMap.items.length; ++index) {
                if (!unlockedFlags[index] || unlockedFlags[index] && tileMap.items[index].type == 3) {
                    ItemPickup item = new ItemPickup(tileMap.items[index].type, tileMap.items[index].x, tileMap.items[index].y, index);
                    if (unlockedFlags[index]) {
                        item.setState((byte)26);
                    }

                    droppedItems.addElement(item);
                }
            }
        }

    }

    /**
     * Fills one tile row across the map with 255, the row at pixel 264 in fly mode and 288
     * otherwise; 255 is also what getTile returns off the map in normal stages. Then builds five
     * sprites from /L/S6.dat: indices 0 and 1 use sequences 0 and 1, indices 2 to 4 sequence 2
     * with animations 0 to 2, plus a sequence 3 sprite in boss mode.
     */
    private static void initWallSprites() {
        int row = (flyMode ? 264 : 288) / Screen.tileHeight;

        for(int column = 0; column < tileMap.tiles.length; ++column) {
            tileMap.tiles[column][row] = 255;
        }

        (layoutData = new SpriteData()).load("/L/S6.dat", null, null);
        wallSprites = new Sprite[5];

        for(int index = 0; index < wallSprites.length; ++index) {
            wallSprites[index] = new Sprite(layoutData);
            wallSprites[index].setSequence(index >= 2 ? 2 : index);
            wallSprites[index].setAnimation(index >= 2 ? index - 2 : index);
        }

        // Sprite 1 ends on animation 0 and loops.
        wallSprites[1].setAnimation(0);
        wallSprites[1].setLooping(true);
        if (bossMode) {
            (specialSprite = new Sprite(layoutData)).setSequence(3);
        }

    }

    /**
     * Clears per-attempt flags and counters, then loadStageStateFromData overwrites the saved ones
     * (timer, level, score, lives, weapons, position, masks); values set here act only as defaults
     * for what the save does not hold.
     */
    private static void resetStageState() {
        if (mapActors == null) {
            mapActors = new Vector();
        }

        if (sprites == null) {
            sprites = new Vector();
        }

        flashCounter = 0;
        isStopped = false;
        spawnedFlags = null;
        isPreloaded = false;
        setInputEnabled(true);
        scrollEnabled = true;
        startTick = 0;
        frameCount = 0;
        elapsedTicks = 0;
        killScore = 0;
        itemScore = 0;
        bonusScore = 0;
        level = 0;
        active = true;
        displayedHealth = GameConfig.SPAWN_INTERVALS[GameMain.sizeLevel];
        hudVisible = true;
        hideItemIcon = false;
        hasItemSlot = false;
        levelComplete = false;
        // Only stage types 1 and 6 show the item slot.
        if (stageType == 1 || stageType == 6) {
            hasItemSlot = true;
        }

        nearOffsetY = 0;
        triggered = false;
        levelUpWeapon = -1;
        showLevelBanner = false;
        flyMode = false;
        bossMode = false;
        unlockedFlags = null;
        pendingIds.removeAllElements();
        showAltIcon = false;
        // Stage types 0 and 9 start with the countdown stopped.
        timerStopped = stageType == 0 || stageType == 9;
        gameOver = false;
        scoreBreakdown = null;
        scoreBreakdown = new int[10];
        loadStageStateFromData();
    }

    /**
     * Reads the slots written by saveStageState back into the fields.
     */
    private static void loadStageStateFromData() {
        startTick = GameMain.tempData[6];
        weaponLevels[0] = (byte)GameMain.tempData[9];
        weaponLevels[1] = (byte)GameMain.tempData[10];
        weaponLevels[2] = (byte)GameMain.tempData[11];
        weaponHits[1] = GameMain.tempData[13];
        weaponHits[2] = GameMain.tempData[14];
        weaponHits[0] = GameMain.tempData[12];
        lives = (byte)(GameMain.tempData[7]);
        totalScore = GameMain.tempData[8];
        // The threshold becomes the first multiple above the score: with a threshold of 10000 and
        // a score of 25000 it is 30000, and a score of exactly 30000 gives 40000.
        nextStepThreshold = GameConfig.THRESHOLDS[GameMain.sizeLevel] * (totalScore / GameConfig.THRESHOLDS[GameMain.sizeLevel] + 1);
        // A stored health of zero means "no saved value", so both the displayed gauge and
        // savedHealth fall back to the full health for the current size level; savedHealth stays
        // zero, which keeps placePlayer and load step 6 from overwriting the player's health.
        displayedHealth = (savedHealth = GameMain.tempData[19]) == 0 ? GameConfig.SPAWN_INTERVALS[GameMain.sizeLevel] : savedHealth;
        spawnX = GameMain.tempData[15];
        spawnY = GameMain.tempData[16];
        int collectedMask = GameMain.tempData[17];
        if (collectedItems != null) {
            collectedItems.removeAllElements();
        }

        collectedFlags = null;
        collectedFlags = new boolean[32];
        int bit;
        // The mask is tested with != 0, so a mask with bit 31 set, which is negative, is restored
        // too; the same holds for the unlocked mask below.
        if (collectedMask != 0) {
            for(bit = 0; bit < collectedFlags.length; ++bit) {
                if ((collectedMask & 1 << bit) != 0) {
                    collectedItems.addElement(Integer.valueOf(bit + ""));
                    collectedFlags[bit] = true;
                }
            }
        }

        // The saved level replaces the 0 set by resetStageState.
        level = (byte)GameMain.tempData[20];
        unlockedFlags = null;
        unlockedFlags = new boolean[32];
        int unlockedMask;
        if ((unlockedMask = GameMain.tempData[18]) != 0) {
            for(bit = 0; bit < unlockedFlags.length; ++bit) {
                if ((unlockedMask & 1 << bit) != 0) {
                    unlockedFlags[bit] = true;
                }
            }
        }

        // Values sit in slots 24 up to 23 plus the count, matching saveStageState.
        int pendingCount = GameMain.tempData[23];
        pendingIds.removeAllElements();
        if (pendingCount > 0) {
            for(int index = 1; index <= pendingCount; ++index) {
                int value = GameMain.tempData[index + 23];
                pendingIds.addElement(Integer.valueOf(value + ""));
            }
        }

    }

    /**
     * Builds the end-of-stage tally. Unless the stage is preloaded, elapsedTicks becomes the
     * remaining ticks, and entry 3 grants scaleHeight(20) per whole remaining second: with 3
     * minutes, frameDelay 10 and 600 ticks used, 1200 ticks or 120 seconds remain. Entry 4 ends as
     * the three categories plus the time bonus, entry 5 as the time bonus plus totalScore, capped
     * at 999999.
     */
    public static void updateScoreBreakdown() {
        if (!isPreloaded) {
            elapsedTicks = getTimeLimit() - startTick;
        }

        scoreBreakdown[4] = level;
        scoreBreakdown[0] = killScore;
        scoreBreakdown[2] = itemScore;
        scoreBreakdown[1] = bonusScore;
        scoreBreakdown[3] = GameMain.scaleHeight(20) * (elapsedTicks / GameMain.frameDelay);
        scoreBreakdown[4] = killScore + itemScore + bonusScore + scoreBreakdown[3];
        scoreBreakdown[5] = scoreBreakdown[3] + totalScore;
        if (scoreBreakdown[5] >= 999999) {
            scoreBreakdown[5] = 999999;
        }

    }

    /**
     * Places the contents of one 18-tile map section ahead of the camera. Even sections bound the
     * camera from the current scroll to past the new section; odd ones unbound it and suspend
     * their actors. Spawn x is moved from section-relative to baseX (plus 80 for odd sections) to
     * build the actor, then moved back so the map data stays as loaded. With tileWidth 16, section
     * 1 covers 288 to 576 and a spawn at 300 is built at baseX + 92.
     */
    public static void spawnSection(int section) {
        Point scroll = Viewport.getScroll();
        int sectionStart = section * 18 * Screen.tileWidth;
        int sectionEnd = (section + 1) * 18 * Screen.tileWidth;
        int baseX = scroll.x + offsetX;
        if (section % 2 == 0) {
            Viewport.bounded = true;
            Viewport.setBounds(scroll.x, 0, scroll.x + offsetX + 18 * Screen.tileWidth + 400, tileMap.getHeight());
        } else {
            Viewport.bounded = false;
            int cameraX = Viewport.scroll.x;
            Viewport.setTarget(null);
            // Clearing and setting the target again resets the camera's tracking, and scroll.x is
            // put back so the view does not jump.
            Viewport.setTarget(player);
            Viewport.scroll.x = cameraX;
        }

        int shiftX;
        if (tileMap.spawns != null) {
            for(int index = 0; index < tileMap.spawns.length; ++index) {
                Attributes spawn;
                // Both bounds are inclusive, so a spawn exactly on a boundary belongs to two
                // sections.
                if ((spawn = tileMap.spawns[index]).offsetX >= sectionStart && spawn.offsetX <= sectionEnd) {
                    spawn.angle = (short)index;
                    if (section % 2 == 0) {
                        shiftX = baseX;
                    } else {
                        shiftX = baseX + GameUtils.identity(80);
                    }

                    spawn.offsetX -= sectionStart;
                    spawn.offsetX += shiftX;
                    Actor actor = createEntity(spawn);
                    spawn.offsetX += sectionStart;
                    spawn.offsetX -= shiftX;
                    if (section % 2 == 1) {
                        actor.setSuspended(true);
                    }

                    addSprite(actor);
                }
            }
        }

        if (tileMap.items != null) {
            for(int index = 0; index < tileMap.items.length; ++index) {
                ItemSpawn itemSpawn;
                if ((itemSpawn = tileMap.items[index]).x >= sectionStart && itemSpawn.x <= sectionEnd) {
                    // Items are new pickups, so only their own x is moved and nothing is restored.
                    Entity entity = new ItemPickup(tileMap.items[index].type, tileMap.items[index].x, tileMap.items[index].y, index);
                    if (section % 2 == 0) {
                        shiftX = baseX;
                    } else {
                        shiftX = baseX + GameUtils.identity(80);
                    }

                    entity.posX -= sectionStart;
                    entity.posX += shiftX;
                    ItemPickup item = (ItemPickup)entity;
                    if (droppedItems == null) {
                        droppedItems = new Vector();
                    }

                    droppedItems.addElement(item);
                }
            }
        }

    }

    /**
     * Also false when sprites is null or empty.
     */
    public static boolean isRewardType(Actor actor) {
        if (actor != null && GameUtils.isNotEmpty(sprites)) {
            for(int index = 0; index < rewardPhases.length; ++index) {
                if (actor.phase == rewardPhases[index]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds one looping round. It clears mapActors, spawns again from the map, then adds to
     * sprites the actors whose phase is in row round mod 4 of phaseGroups, moving each right by
     * round map widths. Round 0 also adds actors at posY 288 or more and rebuilds items; later
     * rounds, while level is below 9, add pickups for items above y 200 shifted the same way,
     * skipping type 2 once ammoCount reaches 30 and type 1 once bombCount reaches 6. Later rounds
     * need droppedItems to exist already.
     */
    public static void populateLevelItems(int round) {
        if (mapActors != null) {
            mapActors.removeAllElements();
        }

        // In boss or fly mode this creates every spawn anew; in other stages it spawns only what
        // is visible and not yet spawned.
        spawnFromMap(true);
        if (GameUtils.isNotEmpty(mapActors) && sprites == null) {
            sprites = new Vector();
        }

        int groupCount = phaseGroups.length;

        int group;
        int index;
        for(group = 0; group < phaseGroups[round % groupCount].length; ++group) {
            for(index = 0; index < mapActors.size(); ++index) {
                Entity entity;
                if ((entity = (Actor)mapActors.elementAt(index)).phase == phaseGroups[round % groupCount][group]) {
                    entity.posX += round * tileMap.getWidth();
                    addSprite(entity);
                }
            }
        }

        if (round == 0) {
            for(index = 0; index < mapActors.size(); ++index) {
                Actor actor;
                if ((actor = (Actor)mapActors.elementAt(index)).posY >= 288) {
                    addSprite(actor);
                }
            }

            buildItemList();
        } else {
            int type;
            if (level < 9) {
                for(index = 0; index < tileMap.items.length; ++index) {
                    if (tileMap.items[index].y < spawnLimit) {
                        type = tileMap.items[index].type;
                        if (player.ammoCount >= 30 && type == 2 || player.bombCount >= 6 && type == 1) {
                            continue;
                        }

                        ItemPickup item = new ItemPickup(tileMap.items[index].type, tileMap.items[index].x + round * tileMap.getWidth(), tileMap.items[index].y, index);
                        droppedItems.addElement(item);
                    }
                }
            }
        }

    }

    /**
     * Builds the stage 4 or 5 mechanisms from the inline tables into enemies; other stages leave
     * enemies as they are. Column 0 is the kind and the rest depend on it: 30 x, y, phase in
     * column 4; 31 x, y, column 3, a flag, phase; 32 x, y, byte, value, phase, owner phase, byte;
     * 33 and 35 x, y, byte, phase; 34 x, y, phase; 36 x, y, byte, phase, owner phase; 37 x, y,
     * byte, value, phase.
     */
    private static void buildMechanisms() {
        int[][] rawData = null;
        if (stageType == 4) {
            rawData = new int[][]{{30, 876, 1320, 2, 99}, {30, 396, 398, 2, 100}, {30, 396, 552, 2, 101}, {30, 242, 888, 2, 103}, {30, 396, 960, 2, 104}, {30, 900, 1440, 2, 105}, {30, 876, 1644, 2, 106}, {30, 1020, 1344, 8, 107}, {35, 660, 1033, 2, 108}, {32, 570, 1072, 8, 366, 109, 108, 2}, {36, 48, 1070, 2, 110, 109}, {30, 264, 1200, 2, 120}, {30, 796, 1644, 2, 121}, {30, 716, 1644, 2, 122}};
        } else if (stageType == 5) {
            rawData = new int[][]{{33, 216, 244, 2, 100}, {33, 288, 244, 8, 101}, {33, 360, 244, 2, 102}, {33, 1272, 244, 8, 104}, {33, 1008, 652, 8, 105}, {33, 1080, 652, 2, 106}, {33, 1152, 652, 8, 107}, {33, 1224, 652, 2, 108}, {33, 1296, 652, 8, 109}, {31, 1704, 240, 648, 0, 111}, {31, 624, 648, 864, 1, 112}, {36, 1800, 86, 8, 110, 111}, {36, 620, 507, 2, 113, 112}, {34, 1704, 252, 116}, {34, 1704, 396, 117}, {34, 1704, 540, 118}, {34, 624, 659, 119}, {34, 624, 827, 120}, {32, 584, 280, 2, 684, 125, -1, 3}, {32, 843, 280, 8, 929, 126, -1, 3}, {37, 1045, 239, 2, 108, 127}, {37, 1153, 239, 2, 108, 128}, {37, 1496, 239, 8, 108, 129}, {37, 1013, 648, 2, 111, 130}, {37, 1251, 648, 8, 112, 131}, {37, 719, 1032, 8, 120, 132}, {37, 960, 1032, 8, 120, 133}};
        }

        if (rawData != null) {
            if (enemyData == null) {
                (enemyData = new SpriteData()).load("/monster/DYO.dat", null, null);
            }

            if (enemies == null) {
                enemies = new Vector();
                deadEnemies = new Vector();
            } else {
                enemies.removeAllElements();
                deadEnemies.removeAllElements();
            }

            for(int row = 0; row < rawData.length; ++row) {
                int kind = rawData[row][0];
                Entity entity = null;
                if (kind == 30) {
                    (entity = new ProximityTrigger(rawData[row][1], rawData[row][2])).setPhase(rawData[row][4]);
                } else if (kind == 32) {
                    (entity = new Shuttle(rawData[row][1], rawData[row][2], (byte)rawData[row][3], rawData[row][4], (byte)rawData[row][7])).setPhase(rawData[row][5]);
                    // row[6] is the phase of the object the shuttle's first ride activates (-1: none).
                    Entity owner;
                    // findByPhase searches only rows already built, so an owner must come earlier
                    // in the table; in stage 4 the shuttle names the door of phase 108 built
                    // before it, and the switch names that shuttle, phase 109.
                    if ((owner = findByPhase(enemies, rawData[row][6])) != null) {
                        entity.setOwner(owner);
                    }
                } else if (kind == 36) {
                    (entity = new Switch(rawData[row][1], rawData[row][2], (byte)rawData[row][3])).setPhase(rawData[row][4]);
                    Entity owner;
                    if ((owner = findByPhase(enemies, rawData[row][5])) != null) {
                        entity.setOwner(owner);
                    }
                } else if (kind == 35) {
                    (entity = new Door(rawData[row][1], rawData[row][2], (byte)rawData[row][3])).setPhase(rawData[row][4]);
                } else if (kind == 33) {
                    (entity = new Crusher(rawData[row][1], rawData[row][2], (byte)rawData[row][3])).setPhase(rawData[row][4]);
                } else if (kind == 31) {
                    (entity = new MovingPlatform(rawData[row][1], rawData[row][2], rawData[row][3], rawData[row][4] != 0)).setPhase(rawData[row][5]);
                } else if (kind == 34) {
                    (entity = new Jet(rawData[row][1], rawData[row][2])).setPhase(rawData[row][3]);
                } else if (kind == 37) {
                    (entity = new Indicator(rawData[row][1], rawData[row][2], (byte)rawData[row][3], rawData[row][4])).setPhase(rawData[row][5]);
                }

                // pending ids keep the entity id in the high half and its saved state in the low half
                if (pendingIds.size() > 0) {
                    for(int index = 0; index < pendingIds.size(); ++index) {
                        int value;
                        // Example: phase 108 saved in state 2 is 108 << 16 | 2 = 7077890; the mask
                        // leaves out the sign bit, and the low half is cast to a byte.
                        if (((value = ((Integer)pendingIds.elementAt(index)).intValue()) & 0x7fff0000) == entity.phase << 16) {
                            entity.setState((byte)(value & 0xffff));
                            break;
                        }
                    }
                }

                if (entity != null) {
                    enemies.addElement(entity);
                }
            }

        }
    }

    /**
     * First entity with that phase, or null for a null or empty list.
     */
    private static Entity findByPhase(Vector list, int phase) {
        if (list != null && list.size() != 0) {
            for(int index = 0; index < list.size(); ++index) {
                Entity entity;
                if ((entity = (Entity)list.elementAt(index)).phase == phase) {
                    return entity;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * The path uses stageSuffixes[4] whatever index is, so stage types 4 and 5 both load
     * /stage4_bg.dat; the looping sprite is drawn over the background every frame.
     */
    private static void loadStageBackground(int index) {
        SpriteData backgroundData;
        (backgroundData = new SpriteData()).load("/stage" + stageSuffixes[4] + "_bg.dat", null, null);
        (stageLayer = new Sprite(backgroundData)).setLooping(true);
    }

    public static void setStageType(int type) {
        stageType = (byte)type;
    }

    /**
     * True if the rectangle meets any sprite's hitbox; hitbox offsets are relative to the entity
     * position and the sums are cast to short. Entities of width 1 or with no hitbox are skipped.
     */
    public static boolean overlapsSprite(short x, short y, short width, short height) {
        if (sprites != null && sprites.size() >= 1) {
            for(int index = sprites.size() - 1; index >= 0; --index) {
                Entity entity;
                if ((entity = (Entity)sprites.elementAt(index)).width != 1 && entity.hitbox != null && GameUtils.rectsOverlap(x, y, width, height, (short)(entity.posX + entity.hitbox[0]), (short)(entity.posY + entity.hitbox[1]), entity.hitbox[2], entity.hitbox[3])) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * In normal stages sprites is rebuilt each tick: new visible spawns are created, finished
     * actors leave mapActors, and only actors inside the visible margin are ticked. In boss, fly
     * or preloaded stages sprites is ticked directly and finished actors are released after their
     * tick.
     */
    private static void updateActors() {
        Actor actor;
        if (!bossMode && !flyMode && !isPreloaded) {
            sprites.removeAllElements();
            spawnFromMap(false);

            for(int index = mapActors.size() - 1; index >= 0; --index) {
                // Same convention: isVisible marks an actor to release. The sprites list is
                // rebuilt each tick from mapActors, keeping only actors inside the visible
                // margin.
                if ((actor = (Actor)mapActors.elementAt(index)).isVisible()) {
                    mapActors.removeElementAt(index);
                    actor.release();
                } else if (isVisibleArea(actor.posX, actor.posY)) {
                    sprites.addElement(actor);
                }
            }
        }

        if (GameUtils.isNotEmpty(sprites)) {
            for(int index = sprites.size() - 1; index >= 0; --index) {
                (actor = (Actor)sprites.elementAt(index)).onAiTick();
                if ((bossMode || flyMode || isPreloaded) && actor.isVisible()) {
                    sprites.removeElementAt(index);
                    actor.release();
                }
            }
        }

        if (fogLayer != null) {
            fogLayer.onAiTick();
        }

        // The mechanisms, shots, effects, souls and items are drawn by render, and ticked here.
        tickList(enemies);
        tickList(playerBullets);
        tickList(effects);
        tickList(enemyBullets);
        tickList(particles);
        tickList(droppedItems);
        // Souls taken and items collected are done, and go.
        pruneList(particles);
        pruneList(droppedItems);
    }

    /**
     * Releases and removes entries whose isVisible returns true, from the end so removals do not
     * skip entries.
     */
    private static void pruneList(Vector list) {
        if (GameUtils.isNotEmpty(list)) {
            for(int index = list.size() - 1; index >= 0; --index) {
                Entity entity = (Entity)list.elementAt(index);
                if (entity.isVisible()) {
                    entity.release();
                    list.removeElementAt(index);
                }
            }
        }
    }

    /**
     * Ticks only; removal of finished entries is left to pruneList or drawAndUpdateList.
     */
    private static void tickList(Vector list) {
        if (GameUtils.isNotEmpty(list)) {
            for(int index = list.size() - 1; index >= 0; --index) {
                ((Entity)list.elementAt(index)).onAiTick();
            }
        }
    }

    private static void updatePlayer() {
        if (getActivePlayer() != null) {
            getActivePlayer().onAiTick();
        }

    }

    public static int getStageType() {
        return stageType;
    }

    /**
     * Integer division truncates toward zero, so pixels from -1 down to -(tileWidth - 1) still map
     * to column or row 0.
     */
    public static short getTileAtPixel(int x, int y) {
        return getTile(x / Screen.tileWidth, y / Screen.tileHeight);
    }

    /**
     * Normal stages return 255 for cells outside the map. Boss and fly maps wrap: with 40 columns,
     * column -1 reads column 39 and 85 reads column 5, but only one width is added, so -50 stays
     * negative after % and returns 0.
     */
    public static short getTile(int column, int row) {
        if (!bossMode && !flyMode) {
            return column >= 0 && column < tileMap.columns && row >= 0 && row < tileMap.rows ? tileMap.tiles[column][row] : 255;
        } else {
            if (column < 0) {
                column += tileMap.columns;
            }

            column %= tileMap.columns;
            if (row < 0) {
                row += tileMap.rows;
            }

            row %= tileMap.rows;
            return column >= 0 && row >= 0 ? tileMap.tiles[column][row] : 0;
        }
    }

    public static boolean isWeatherDone() {
        weatherEffect.update();
        return false;
    }

    /**
     * Translates each set flag bit into fixed key bits and ORs them: 4 gives 1040 (bits 4 and 10),
     * 8 gives 4128, 1 gives 260, 2 gives 16392, 256 gives 2112, 64 gives 8192, 16 gives 128, 128
     * gives 32768, 32 gives 512 and 512 gives 65536. Any other bit is ignored.
     */
    public static int toKeyMask(int flags) {
        int mask = 0;
        if ((flags & 4) != 0) {
            mask = 1040;
        }

        if ((flags & 8) != 0) {
            mask |= 4128;
        }

        if ((flags & 1) != 0) {
            mask |= 260;
        }

        if ((flags & 2) != 0) {
            mask |= 16392;
        }

        if ((flags & 256) != 0) {
            mask |= 2112;
        }

        if ((flags & 64) != 0) {
            mask |= 8192;
        }

        if ((flags & 16) != 0) {
            mask |= 128;
        }

        if ((flags & 128) != 0) {
            mask |= 32768;
        }

        if ((flags & 32) != 0) {
            mask |= 512;
        }

        if ((flags & 512) != 0) {
            mask |= 65536;
        }

        return mask;
    }

    /**
     * Indices wrap by the map size, so column 45 of a 40-column map writes column 5.
     */
    public static void setTile(int column, int row, short tile) {
        if (tileMap != null && tileMap.tiles != null) {
            tileMap.tiles[column % tileMap.columns][row % tileMap.rows] = tile;
        }

    }

    /**
     * Bits 2 and 131072 are always added, so setHudFlags(0) stores 131074 and setHudFlags(-1)
     * stores -1.
     */
    public static void setHudFlags(int flags) {
        GameMain.keyMask = flags | 2 | 131072;
    }

    /**
     * Picks the stage script by type: 0, 2, 3, 4, 5 and 9 each have one, and type 7 gets one
     * through flyMode; types 1, 6 and 8 get none. Needs player, screenManager and, for stage 4,
     * enemies set beforehand.
     */
    private static void initStageLogic() {
        if (stageType == 2) {
            stageScript = new NpcScene(screenManager, player);
        } else if (stageType == 0) {
            stageScript = new IntroScript(player);
        } else if (stageType == 5) {
            stageScript = new Stage5Script(player);
        } else if (stageType == 3) {
            stageScript = new ShooterScript();
        } else {
            Entity block;
            if (stageType == 4) {
                block = null;

                // The loop stops at the first enemy with width 35; if none is found, block ends up
                // as the last enemy, which is then cast to Door.
                for(int index = 0; index < enemies.size() && (block = (Entity)enemies.elementAt(index)).width != 35; ++index) {
                }

                if (block != null) {
                    stageScript = new EventScript(player, (Door)block);
                }
            } else if (stageType == 9) {
                stageScript = new BattleStage(player, screenManager.main);
            } else if (flyMode) {
                stageScript = new Stage7Script(player);
            }
        }

    }

    public static void setInputEnabled(boolean enabled) {
        inputLocked = !enabled;
    }

    /**
     * Per-frame update in a fixed order: countdown, extra life, stage script, weather, then either
     * the full update with exit checks or, while input is locked or weather is active, the reduced
     * path.
     */
    public static void tick() {
        ++frameCount;
        if (!timerStopped) {
            ++startTick;
            // When the countdown reaches zero, the screen switches to state 32 and every player,
            // actor, enemy bullet and mechanism gets onTimeOver; gameOver stays set until
            // resetStageState clears it.
            if (getTimeLimit() - startTick <= 0) {
                gameOver = true;
                screenManager.setState(32);
                if (player != null) {
                    player.onTimeOver();
                }

                if (sidePlayer != null) {
                    sidePlayer.onTimeOver();
                }

                int index;
                if (GameUtils.isNotEmpty(sprites)) {
                    for(index = 0; index < sprites.size(); ++index) {
                        ((Entity)sprites.elementAt(index)).onTimeOver();
                    }
                }

                if (GameUtils.isNotEmpty(enemyBullets)) {
                    for(index = 0; index < enemyBullets.size(); ++index) {
                        ((Entity)enemyBullets.elementAt(index)).onTimeOver();
                    }
                }

                if (GameUtils.isNotEmpty(enemies)) {
                    for(index = 0; index < enemies.size(); ++index) {
                        ((Entity)enemies.elementAt(index)).onTimeOver();
                    }
                }

                if (GameUtils.isNotEmpty(ShooterStage.enemies)) {
                    for(index = 0; index < ShooterStage.enemies.size(); ++index) {
                        ((Entity)ShooterStage.enemies.elementAt(index)).onTimeOver();
                    }
                }
            }
        }

        // extra life once the score passes the next threshold
        if (totalScore >= nextStepThreshold) {
            // Lives stop at 9; once capped, nothing changes and the threshold stays where it is.
            byte previousLives = lives;
            ++lives;
            lives = lives >= 9 ? 9 : lives;
            if (previousLives < lives) {
                // The new life count is written to the save right away.
                GameMain.tempData[7] = lives;
                GameMain.saveSlotData();
                nextStepThreshold += GameConfig.THRESHOLDS[GameMain.sizeLevel];
                extraLifeFlash = 1;
            }
        }

        if (stageScript != null) {
            stageScript.onAiTick();
        }

        if (weatherEffect != null) {
            weatherEffect.update();
            weatherEffect.advance();
        }

        if (!inputLocked && (weatherEffect == null || !weatherEffect.isActive())) {
            // The full path runs only with input unlocked and no active weather.
            if (!isStopped) {
                if (stageKind == 0) {
                    updateActors();
                } else {
                    ShooterStage.update();
                }

                updatePlayer();
                // Exit checks run only while the screen state is 1.
                if (screenManager.getState() == 1) {
                    switch(stageType) {
                    case 1:
                        // After the stage 1 trigger, the player walks in action mode 3 until 20
                        // pixels short of the map's right edge, then the screen moves to state 23;
                        // nothing else is checked while walking.
                        if (triggered && player.getActionMode() == 3) {
                            if (player.posX >= tileMap.getWidth() - 20) {
                                player.resetActionMode();
                                player.healFlash = true;
                                screenManager.setState(23);
                            }

                            return;
                        }

                        // The stage 1 exit opens at level 3, and level is then held at 3.
                        if (level >= 3) {
                            level = 3;
                            checkCheckpoint(checkpointRects[0]);
                            return;
                        }
                        break;
                    case 2:
                        // In stage 2 after the trigger, the screen changes once pendingAttack is
                        // 0.
                        if (triggered) {
                            if (player.pendingAttack == 0) {
                                screenManager.setState(23);
                                return;
                            }
                            break;
                        }

                        // When items 6, 7, 8 and 9 are collected and the player reaches the
                        // rectangle, the player stops.
                        if (hasAllItems(requiredPhases[0])) {
                            if (checkCheckpoint(checkpointRects[1])) {
                                player.resetActionMode();
                                player.velocityX = 0;
                            }

                            return;
                        }
                        break;
                    case 4:
                        // Stage 4 mirrors stage 1 with a 40-pixel margin, and its exit needs items
                        // 3 and 5.
                        if (triggered && player.getActionMode() == 3) {
                            if (player.posX >= tileMap.getWidth() - 40) {
                                player.resetActionMode();
                                player.healFlash = true;
                                screenManager.setState(23);
                            }

                            return;
                        }

                        if (hasAllItems(requiredPhases[1])) {
                            checkCheckpoint(checkpointRects[2]);
                            return;
                        }
                        break;
                    case 6:
                        // Stage 6 triggers once level reaches 9 and hands the climb over to the
                        // player's checkpoints.
                        if (!triggered) {
                            if (level >= 9) {
                                level = 9;
                                triggered = true;
                                player.initCheckpoints();
                                return;
                            }
                            break;
                        }

                        if (player.getActionMode() == 0) {
                            // Finds the first checkpoint from index 1 whose y equals the target
                            // marker's y, and switches to action mode 5 when the hitbox top rises
                            // to that step's camera line.
                            int step;
                            for(step = 1; step < player.checkpoints.length && targetMarker.posY != player.checkpoints[step][1]; ++step) {
                            }

                            if (player.posY + player.getHitbox()[1] <= player.cameraSteps[step]) {
                                player.setActionMode((byte)5);
                            }

                            return;
                        }

                        // Once the hitbox top passes y 0 the stage ends and the player is moved
                        // above the view.
                        if (player.posY + player.hitbox[1] <= 0) {
                            screenManager.setState(23);
                            player.posY = -100;
                        }
                        break;
                    default:
                        break;
                    }
                }
            }

            return;
        }

        // Reduced path: input and controls are cleared every frame, actors update only in ending
        // mode, the player still updates, and action mode 3 is reset.
        Input.reset();
        if (player != null) {
            player.resetControls();
        }

        if (!isStopped) {
            if (endingMode && (weatherEffect == null || !weatherEffect.isActive())) {
                if (stageKind == 0) {
                    updateActors();
                } else {
                    ShooterStage.update();
                }
            }

            updatePlayer();
            if (player != null && player.getActionMode() == 3) {
                player.resetActionMode();
            }
        }

    }

    /**
     * True only when every id appears in collectedItems in any order, e.g. ids {3, 5} with 5 then
     * 3 collected; with nothing collected the answer is false even for an empty id list.
     */
    private static boolean hasAllItems(int[] ids) {
        if (!GameUtils.isNotEmpty(collectedItems)) {
            return false;
        } else {
            for(int index = 0; index < ids.length; ++index) {
                boolean found = false;

                for(int itemIndex = 0; itemIndex < collectedItems.size(); ++itemIndex) {
                    if (ids[index] == ((Integer)collectedItems.elementAt(itemIndex)).intValue()) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Copies the hitbox so the player's own array stays relative, moves the copy into world
     * coordinates and tests it against rect. On a hit the player enters action mode 3, keyMask
     * drops to the fixed bits and triggered is set, which the exit checks test first from then on.
     * Returns false while an attack is pending.
     */
    private static boolean checkCheckpoint(short[] rect) {
        if (player.pendingAttack != 0) {
            return false;
        } else if (player != null && player.getHitbox() != null) {
            short[] hitbox = new short[4];
            System.arraycopy(player.getHitbox(), 0, hitbox, 0, hitbox.length);
            hitbox[0] += player.posX;
            hitbox[1] += player.posY;
            if (GameUtils.rectsOverlap(hitbox, rect)) {
                player.setActionMode((byte)3);
                setHudFlags(0);
                triggered = true;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void setEndingMode(boolean flag) {
        endingMode = flag;
    }

    /**
     * Pauses the animation of every sprite in normal stages; unlockCoins resumes them.
     */
    public static void lockCoins() {
        setSpritesPaused(true);
    }

    private static void setSpritesPaused(boolean paused) {
        if (stageKind == 0 && sprites != null) {
            for(int index = sprites.size() - 1; index >= 0; --index) {
                ((Entity)sprites.elementAt(index)).sprite.setPaused(paused);
            }
        }

    }

    public static void unlockCoins() {
        setSpritesPaused(false);
    }

    /**
     * Releases and drops both actor lists; resetStageState and the add methods recreate them.
     */
    public static void clearSprites() {
        releaseVector(sprites);
        sprites = null;
        releaseVector(mapActors);
        mapActors = null;
    }

    /**
     * Releases and removes each non-null entry from the end, leaving the Vector allocated; null
     * entries stay in place.
     */
    public static void releaseVector(Vector list) {
        if (GameUtils.isNotEmpty(list)) {
            for(int index = list.size() - 1; index >= 0; --index) {
                Entity entity;
                if ((entity = (Entity)list.elementAt(index)) != null) {
                    entity.release();
                    list.removeElementAt(index);
                }
            }

        }
    }

    /**
     * Clears the entries only; callers set their own array reference to null.
     */
    public static void releaseImages(Image[] images) {
        if (images != null) {
            for(int index = images.length - 1; index >= 0; --index) {
                images[index] = null;
            }

        }
    }

    public static void releaseSprite(Sprite sprite) {
        if (sprite != null) {
            sprite.release();
        }

    }

    public static void releaseData(SpriteData data) {
        if (data != null) {
            data.release();
        }

    }

    public static void releaseActor(Entity entity) {
        if (entity != null) {
            entity.release();
        }

    }

    public static void releaseSprites(Sprite[] spriteList) {
        if (spriteList != null) {
            for(int index = spriteList.length - 1; index >= 0; --index) {
                releaseSprite(spriteList[index]);
            }

        }
    }

    public static void clearEnemies() {
        releaseVector(enemies);
    }

    /**
     * Releases the per-attempt objects: players, actors, shots, effects, souls, script, marker and
     * backgrounds. The map, cached data, monster data, HUD art and weather stay for unloadStage.
     * enemies is released but its Vector kept, so buildMechanisms reuses it; deadEnemies and
     * reserveList are only emptied.
     */
    private static void releaseStageResources() {
        releaseVector(droppedItems);
        droppedItems = null;
        clearSprites();
        ShooterStage.release();
        releaseActor(sidePlayer);
        sidePlayer = null;
        releaseActor(player);
        player = null;
        releaseActor(fogLayer);
        fogLayer = null;
        backgroundImage = null;
        farBackground = null;
        nearBackground = null;
        releaseSprite(stageLayer);
        stageLayer = null;
        releaseVector(enemies);
        if (reserveList != null) {
            reserveList.removeAllElements();
        }

        if (deadEnemies != null) {
            deadEnemies.removeAllElements();
        }

        releaseVector(playerBullets);
        playerBullets = null;
        releaseVector(effects);
        effects = null;
        releaseVector(enemyBullets);
        enemyBullets = null;
        releaseVector(particles);
        particles = null;
        releaseActor(stageScript);
        stageScript = null;
        releaseActor(targetMarker);
        targetMarker = null;
        if (cameraTarget != null) {
            cameraTarget.setPosition(0, 0);
        }

        System.gc();
    }

    /**
     * Only the weather effect is released here.
     */
    public static void releaseStageObjects() {
        if (weatherEffect != null) {
            weatherEffect.release();
            weatherEffect = null;
        }

    }

    /**
     * Full teardown: map and viewport first, then per-attempt objects, then every cache and HUD
     * asset, ending with loaded false and keyMask reset to GameMain.lastIndex plus the fixed bits.
     * A new load then starts again from step 1.
     */
    public static void unloadStage() {
        unloadMap();
        releaseStageResources();
        releaseData(enemyData);
        enemyData = null;
        releaseImages(soulImages);
        soulImages = null;
        releaseMonsterData();
        if (cachedData != null) {
            for(int index = 0; index < cachedData.length; ++index) {
                releaseData(cachedData[index]);
                cachedData[index] = null;
            }

            cachedData = null;
        }

        releaseSprites(hudSprites);
        hudSprites = null;
        releaseImages(hudImages);
        hudImages = null;
        releaseSprites(gaugeSprites);
        gaugeSprites = null;
        itemIcon = null;
        releaseStageObjects();
        loaded = false;
        setHudFlags(GameMain.lastIndex);
    }

    /**
     * Unloads the viewport's map and the wall and layout sprites built by initWallSprites.
     */
    public static void unloadMap() {
        Viewport.unload();
        tileMap = null;
        releaseSprites(wallSprites);
        wallSprites = null;
        releaseSprite(specialSprite);
        specialSprite = null;
        releaseData(layoutData);
        layoutData = null;
    }

    /**
     * Draws a horizontal strip from source row srcY repeated from x until past WORLD_W, and
     * returns x moved right by width once the first copy is wholly off the left edge, so the strip
     * loops. Callers subtract their speed from the result: with width 240, -240 comes back as 0
     * and -238 unchanged.
     */
    private static int drawTiledRow(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        g.drawRegion(image, 0, srcY, width, height, 0, x, y, 0);

        for(int tileX = x; tileX < GameConfig.WORLD_W; tileX += width) {
            g.drawRegion(image, 0, srcY, width, height, 0, tileX + width, y, 0);
        }

        if (x + width <= 0) {
            x += width;
        }

        return x;
    }

    private static void resetScrollOffsets() {
        layerScrollA = 0;
        layerScrollB = 0;
        layerScrollC = 0;
        layerScrollD = 0;
    }

    /**
     * Draws the image at x and a second copy right after it when the first does not reach the
     * right edge of the world view.
     */
    private static void drawNearBackground(Graphics g, int x, int y, int anchor) {
        GameUtils.drawImage(g, nearBackground, x, y, 36);
        if (x + nearBackground.getWidth() < GameConfig.WORLD_W) {
            GameUtils.drawImage(g, nearBackground, x + nearBackground.getWidth(), y, 36);
        }

    }

    /**
     * Chooses the camera mode first: shooter stages idle, normal stages centre, boss and fly
     * stages follow. Then draws background, map, entities, shots, items, overlays, HUD and weather
     * in that order, each covering the ones before.
     */
    public static void render(Graphics g) {
        if (stageKind == 1) {
            Viewport.idle();
        } else if (!bossMode && !flyMode) {
            Viewport.centerView();
        } else {
            Viewport.follow();
        }

        try {
            if (stageType == 2) {
                // In stage 2, while the view top is at or above y 300 and that line is on screen,
                // backgroundImage is drawn clipped to the part below the line, then the far and
                // near layers; once the view top is below 300, the layers are chosen by horizontal
                // scroll instead.
                int waterTop = GameUtils.identity(300);
                if (Viewport.getScroll().y <= waterTop) {
                    if (Viewport.getScroll().y + GameConfig.WORLD_H - waterTop >= 0) {
                        g.setClip(0, waterTop - Viewport.getScroll().y, GameConfig.VIEW_W, GameConfig.VIEW_H);
                        GameUtils.drawImage(g, backgroundImage, 0, waterTop - Viewport.getScroll().y - 80, 0);
                        g.setClip(0, 0, GameConfig.VIEW_W, GameConfig.VIEW_H);
                        // The near layer drifts 2 pixels per frame with moveDirection, never above
                        // 0, and snaps back to 0 when no attack is pending.
                        if (player.moveDirection < 0) {
                            nearOffsetY += 2;
                        } else {
                            nearOffsetY -= 2;
                        }

                        nearOffsetY = nearOffsetY < 0 ? 0 : nearOffsetY;
                        if (player.pendingAttack == 0) {
                            nearOffsetY = 0;
                        }

                        g.drawImage(farBackground, 0, 0, 0);
                        drawNearBackground(g, 0, nearOffsetY + GameConfig.WORLD_H, 36);
                    } else {
                        g.drawImage(farBackground, 0, 0, 0);
                        drawNearBackground(g, 0, GameConfig.WORLD_H, 36);
                    }
                } else if (Viewport.getScroll().x + GameConfig.WORLD_W >= 20 * Screen.tileWidth) {
                    int overflow = Viewport.getScroll().x + GameConfig.WORLD_W - 20 * Screen.tileWidth;
                    g.drawImage(backgroundImage, -overflow, 0, 0);
                    g.drawImage(farBackground, GameConfig.WORLD_W - overflow, 0, 0);
                    drawNearBackground(g, GameConfig.WORLD_W - overflow, GameConfig.WORLD_H, 36);
                } else {
                    GameUtils.drawImage(g, backgroundImage, 0, 0, 0);
                }
            } else {
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, 0);
                }

                if (nearBackground != null) {
                    if (stageType != 8 && stageType != 7) {
                        if (stageType == 9) {
                            // Stage 9 scrolls three strips at 4, 11 and 16 pixels per frame; the
                            // lowest strip is drawn at three heights with one shared offset.
                            layerScrollB = drawTiledRow(g, nearBackground, 0, 49, 264, 26, layerScrollB, 200) - 4;
                            layerScrollC = drawTiledRow(g, nearBackground, 0, 75, 312, 48, layerScrollC, 226) - 11;
                            drawTiledRow(g, nearBackground, 0, 123, 360, 15, layerScrollD, 274);
                            drawTiledRow(g, nearBackground, 0, 123, 360, 15, layerScrollD, 289);
                            layerScrollD = drawTiledRow(g, nearBackground, 0, 123, 360, 15, layerScrollD, 304) - 16;
                        } else {
                            // Other stages tile the near layer along the bottom and move it 1
                            // pixel left per frame while scrollEnabled, wrapping to 0 once a full
                            // image width has passed.
                            int imageWidth = nearBackground.getWidth();
                            g.drawImage(nearBackground, backgroundOffset, GameConfig.WORLD_H - nearBackground.getHeight(), 0);

                            for(int x = backgroundOffset; x + imageWidth < GameConfig.WORLD_W; x += imageWidth) {
                                g.drawImage(nearBackground, x + imageWidth, GameConfig.WORLD_H - nearBackground.getHeight(), 0);
                            }

                            if (backgroundOffset + imageWidth <= 0) {
                                backgroundOffset = 0;
                            } else if (scrollEnabled) {
                                --backgroundOffset;
                            }
                        }
                    } else {
                        // Stages 7 and 8 scroll four strips at 2, 6, 16 and 25 pixels per frame;
                        // in stage 7 the top strip halts while flyState is 1.
                        layerScrollA = drawTiledRow(g, nearBackground, 0, 0, 240, 49, layerScrollA, 181);
                        if (stageType == 7) {
                            if (player.flyState != 1) {
                                layerScrollA -= 2;
                            }
                        } else {
                            layerScrollA -= 2;
                        }

                        layerScrollB = drawTiledRow(g, nearBackground, 0, 49, 264, 26, layerScrollB, 230) - 6;
                        layerScrollC = drawTiledRow(g, nearBackground, 0, 75, 312, 48, layerScrollC, 256) - 16;
                        layerScrollD = drawTiledRow(g, nearBackground, 0, 123, 360, 15, layerScrollD, 304) - 25;
                    }
                }
            }

            if (stageType == 2 && stageScript != null) {
                stageScript.render(g);
            }

            if (stageLayer != null) {
                stageLayer.draw(g, 0, 0);
                stageLayer.update();
            }

            if (flyMode) {
                Viewport.drawScrolling(g, flyOffset);
                if (player != null) {
                    player.drawFlyScene(g);
                }
            } else if (bossMode) {
                Viewport.drawTiled(g);
                if (player != null) {
                    player.drawBossScene(g);
                }
            } else if (stageKind == 1) {
                ShooterStage.drawBackground(g);
            } else {
                int mapOffsetY = 0;
                // Map index 8 is drawn 48 pixels lower.
                if (loadedStageIndex == 8) {
                    mapOffsetY = 48;
                }

                Viewport.drawView(g, 0, mapOffsetY);
                if (stageType == 5) {
                    Viewport.drawStatic(g);
                }
            }
        } catch (Exception e) {
        }

        if (fogLayer != null) {
            fogLayer.render(g);
        }

        boolean scriptDrawnEarly;
        // Scripts of stages other than 0, 2 and 5 that are not looping draw here, under the
        // entities; the stage 2 script drew right after the background, and the rest draw at the
        // end.
        if ((scriptDrawnEarly = stageScript != null && stageType != 0 && stageType != 5 && stageType != 2 && !stageScript.isLooping())) {
            stageScript.render(g);
        }

        // Draw order: entries of enemies in list order, actors from the end of sprites, then the
        // player, then layer 2 entities over the player.
        deferredSprites.removeAllElements();
        if (stageKind == 1) {
            ShooterStage.draw(g);
            if (sidePlayer != null) {
                sidePlayer.render(g);
            }
        } else {
            Entity entity;
            if (enemies != null && enemies.size() > 0) {
                for(int index = 0; index < enemies.size(); ++index) {
                    if ((entity = (Entity)enemies.elementAt(index)).getLayer() == 2) {
                        deferredSprites.addElement(entity);
                    } else {
                        entity.render(g);
                    }
                }
            }

            if (GameUtils.isNotEmpty(StageManager.sprites)) {
                for(int index = StageManager.sprites.size() - 1; index >= 0; --index) {
                    if ((entity = (Entity)StageManager.sprites.elementAt(index)).getLayer() == 2) {
                        deferredSprites.addElement(entity);
                    } else {
                        entity.render(g);
                    }
                }
            }

            if (player != null) {
                player.render(g);
            }

            if (deferredSprites != null && deferredSprites.size() > 0) {
                for(int index = deferredSprites.size() - 1; index >= 0; --index) {
                    entity = (Entity)deferredSprites.elementAt(index);
                    entity.render(g);
                }
            }
        }

        // These three lists are drawn and pruned here; items and souls are pruned in updateActors
        // and drawn only inside the visible margin.
        drawAndUpdateList(g, playerBullets);
        drawAndUpdateList(g, effects);
        drawAndUpdateList(g, enemyBullets);
        if (GameUtils.isNotEmpty(droppedItems)) {
            for(int index = 0; index < droppedItems.size(); ++index) {
                Entity item;
                if (isVisibleArea((item = (ItemPickup)droppedItems.elementAt(index)).posX, item.posY)) {
                    item.render(g);
                }
            }
        }

        if (GameUtils.isNotEmpty(particles)) {
            for(int index = 0; index < particles.size(); ++index) {
                Soul particle;
                if (isVisibleArea(GameUtils.round((particle = (Soul)particles.elementAt(index)).posX), GameUtils.round(particle.posY))) {
                    particle.render(g);
                }
            }
        }

        if (flyMode && player != null) {
            player.drawFlyOverlay(g);
        }

        if (stageType != 5) {
            Viewport.drawStatic(g);
        }

        if (bossMode) {
            player.drawBossOverlay(g);
        }

        if (hudVisible) {
            if (stageKind == 0 && active) {
                if (hudSprites != null) {
                    // While a level-up plays, hudSprites[3] replaces the weapon display until it
                    // finishes.
                    if (levelUpWeapon >= 0) {
                        hudSprites[3].draw(g, 0, GameConfig.WORLD_H);
                        hudSprites[3].update();
                        if (hudSprites[3].isFinished()) {
                            levelUpWeapon = -1;
                        }
                    } else {
                        hudSprites[0].draw(g, 0, GameConfig.WORLD_H);
                        hudSprites[0].update();
                        // When the switch animation ends, the icon returns to sequence 0 at twice
                        // its animation index, the idle frame resetHudSprites uses.
                        if (hudSprites[0].getSequence() == 1 && hudSprites[0].isFinished()) {
                            int frame = hudSprites[0].getAnimation();
                            hudSprites[0].setSequence(0);
                            hudSprites[0].setAnimation(frame * 2);
                        }

                        if (weaponLevels[player.getWeaponType()] < 3) {
                            // Fill width is 36 pixels times hits over the next threshold, e.g. 25
                            // of 50 hits gives 18; the clip trims the bar sprite to that width. At
                            // level 3 the bar is drawn unclipped.
                            int barWidth = 36 * weaponHits[player.getWeaponType()] / GameConfig.LANE_OFFSETS[player.getWeaponType()][weaponLevels[player.getWeaponType()] + 1];
                            g.setClip(20, GameConfig.WORLD_H - 5, barWidth, 6);
                        }

                        hudSprites[2].draw(g, 0, GameConfig.WORLD_H);
                        hudSprites[2].update();
                        g.setClip(0, 0, GameConfig.VIEW_W, GameConfig.VIEW_H);
                        hudSprites[1].draw(g, 0, GameConfig.WORLD_H);
                        hudSprites[1].update();
                        hudSprites[4].draw(g, 0, GameConfig.WORLD_H);
                        hudSprites[4].update();
                    }
                }

                if (showLevelBanner) {
                    // Counts banner frames in the low bits; the banner shows on alternate
                    // half-seconds of the system clock.
                    ++blinkPhase;
                    if (System.currentTimeMillis() / 500L % 2L == 0L) {
                        g.setColor(16777215);
                        // the high byte of blinkPhase holds the weapon that levelled up
                        int row = (blinkPhase & 0x7f00) >> 8;
                        int bannerWidth = hudImages[5].getWidth();
                        int rowHeight = hudImages[5].getHeight() / 4;
                        // Centres the two pieces, the weapon's row and row 3 beside it, with 63
                        // pixels added to the width.
                        int bannerX = GameConfig.HALF_VIEW_W - (bannerWidth + 63) / 2;
                        g.drawRegion(hudImages[5], 0, row * rowHeight, bannerWidth, rowHeight, 0, bannerX, 104, 20);
                        g.drawRegion(hudImages[5], 0, rowHeight * 3, bannerWidth, rowHeight, 0, bannerX + bannerWidth, 104, 20);
                    }

                    // After 20 frames the banner hides and the weapon bits are cleared.
                    if ((blinkPhase & 0x7f) >= 20) {
                        blinkPhase = 0;
                        showLevelBanner = false;
                    }
                }

                // Any positive value runs the flash each frame until the counter reaches 32.
                if (flashCounter > 0) {
                    Game.drawFlash(g);
                    ++flashCounter;
                    if (flashCounter >= 32) {
                        flashCounter = 0;
                    }
                }

                // Image 6 shows for 19 frames after an extra life.
                if (extraLifeFlash > 0) {
                    ++extraLifeFlash;
                    if (extraLifeFlash >= 20) {
                        extraLifeFlash = 0;
                    }

                    g.drawImage(hudImages[6], GameConfig.HALF_VIEW_W, 65, 17);
                }
            }

            int x = 0;
            // The timer shows the minutes ones digit, cell 10 and two seconds digits; the tens of
            // minutes are not drawn. Example: 1250 ticks left with frameDelay 10 is 125 seconds,
            // buffer 0, 2, 10, 0, 5, drawn as 2, cell 10, 0, 5. Nothing is drawn when stopped or
            // negative.
            int remaining = getTimeLimit() - startTick;
            if (!timerStopped && remaining >= 0) {
                int totalSeconds;
                int seconds = (totalSeconds = remaining / GameMain.frameDelay) % 60;
                int minutes = totalSeconds / 60 % 60;
                digitBuffer[0] = minutes / 10;
                digitBuffer[1] = minutes % 10;
                digitBuffer[2] = 10;
                digitBuffer[3] = seconds / 10;
                digitBuffer[4] = seconds % 10;
                x = -14 + GameConfig.HALF_VIEW_W;

                for(int digit = 1; digit < 5; ++digit) {
                    if (hudImages != null) {
                        g.drawRegion(hudImages[0], digitBuffer[digit] * 7, 0, 7, 7, 0, x + 7 * (digit - 1), 40, 20);
                    }
                }
            }

            // Stages after type 0 draw the score from its last digit leftwards in 9-pixel cells,
            // capped at 999999; the do loop draws a single 0 for zero. x ends left of the score,
            // where the alternate icon goes.
            if (stageType > 0) {
                int score = totalScore >= 999999 ? 999999 : totalScore;
                x = GameConfig.VIEW_W - 4;
                int rest = score;

                do {
                    int digit = rest % 10;
                    rest /= 10;
                    g.drawRegion(hudImages[1], digit * 9, 0, 9, 11, 0, x, 2, 24);
                    x -= 9;
                } while(rest > 0);
            }

            // Item slot: three 11-pixel cells drawn right to left, so digitBuffer[0] (3, or 9 in
            // boss mode) is rightmost, cell 10 in the middle and the level digit leftmost. A level
            // of 10 or more is set to 9 here.
            if (hasItemSlot) {
                int right = GameConfig.VIEW_W - 4;
                digitBuffer[0] = 3;
                if (bossMode) {
                    digitBuffer[0] = 9;
                }

                digitBuffer[1] = 10;
                digitBuffer[2] = level % 10;
                if (level >= 10) {
                    level = 9;
                    digitBuffer[1] = 10;
                    digitBuffer[2] = level % 10;
                }

                for(int index = 0; index < 3; ++index) {
                    g.drawRegion(hudImages[4], digitBuffer[index] * 11, 0, 11, 12, 0, right - index * 11, 23, 24);
                }

                if (!hideItemIcon) {
                    g.drawRegion(itemIcon, 0, 0, 20, 21, 0, right - 33 - 8 + 6, 34, 40);
                }
            } else if (showAltIcon) {
                g.drawRegion(itemIcon, 0, 0, 26, 22, 0, x - 6, 38, 40);
            }

            int gaugeWidth = 0;
            int health;
            // Lagging trail: displayedHealth drops by a fifth of the gap per frame while more than
            // 4 above health, e.g. 100 over 50 becomes 90; a gap of 4 or less stays, and then
            // gaugeWidth is 0 so no trail shows. Full health fills 83 pixels.
            if ((health = getActivePlayer().health) > 0) {
                if (displayedHealth > health + 4) {
                    displayedHealth -= (displayedHealth - health) / 5;
                    displayedHealth = displayedHealth < health + 4 ? health : displayedHealth;
                    gaugeWidth = displayedHealth * 83 / GameConfig.SPAWN_INTERVALS[GameMain.sizeLevel];
                }

                gaugeSprites[1].draw(g, 0, 0);
                gaugeSprites[1].update();
                if (displayedHealth > health) {
                    g.setClip(50, 13, gaugeWidth, 5);
                    gaugeSprites[0].setAnimation(2);
                    gaugeSprites[0].draw(g, 0, 0);
                    g.setClip(0, 0, GameConfig.VIEW_W, GameConfig.VIEW_H);
                }

                g.setClip(50, 13, health * 83 / GameConfig.SPAWN_INTERVALS[GameMain.sizeLevel], 5);
                gaugeSprites[0].setAnimation(1);
                gaugeSprites[0].draw(g, 0, 0);
                g.setClip(0, 0, GameConfig.VIEW_W, GameConfig.VIEW_H);
                // Lives show as cell 10 followed by the last digit of lives.
                if (lives >= 0) {
                    digitBuffer[0] = 10;
                    digitBuffer[1] = lives % 10;

                    for(int index = 0; index < 2; ++index) {
                        g.drawRegion(hudImages[3], digitBuffer[index] * 11, 0, 11, 12, 0, 46 + index * 11, 33, 20);
                    }
                }
            } else {
                // At zero health the gauge switches once to animation 3 and plays it without
                // looping.
                if (gaugeSprites[0].getAnimation() != 3) {
                    gaugeSprites[0].setAnimation(3);
                    gaugeSprites[0].setLooping(false);
                }

                gaugeSprites[0].draw(g, 0, 0);
                gaugeSprites[0].update();
            }

            gaugeSprites[3].draw(g, GameConfig.VIEW_W, 0);
            gaugeSprites[3].update();
        }

        if (stageScript != null && !scriptDrawnEarly && stageType != 2) {
            stageScript.render(g);
        }

        if (weatherEffect != null) {
            weatherEffect.draw(g);
        }

    }

    /**
     * Ticks allowed for the stage: minutes times 60 times frameDelay, e.g. 3 minutes with
     * frameDelay 10 gives 1800.
     */
    public static int getTimeLimit() {
        return timeLimits[stageType] * 60 * GameMain.frameDelay;
    }

    /**
     * Writes a fresh save: no lives, full health, score and timer 0, current weapons kept, then
     * persists.
     */
    public static void resetState() {
        GameMain.tempData[7] = 0;
        GameMain.tempData[19] = GameConfig.SPAWN_INTERVALS[GameMain.sizeLevel];
        GameMain.tempData[8] = 0;
        GameMain.tempData[6] = 0;
        saveWeaponState();
        GameMain.saveSlotData();
    }

    /**
     * lives is a byte, so losing the last one gives -1 and a full reset with screen state 21.
     * Otherwise lives and full health are saved, the timer slot is cleared only after a time-out,
     * and play resumes in state 1 through the player or, in shooter stages, by raising
     * endRequested and reloading the stage.
     */
    public static void loseLife() {
        --lives;
        if (lives < 0) {
            resetState();
            screenManager.setState(21);
        } else {
            GameMain.tempData[7] = lives;
            GameMain.tempData[19] = GameConfig.SPAWN_INTERVALS[GameMain.sizeLevel];
            if (gameOver) {
                GameMain.tempData[6] = 0;
            }

            saveWeaponState();
            GameMain.saveSlotData();
            screenManager.setState(1);
            if (player != null) {
                player.onStart();
            } else if (sidePlayer != null) {
                endRequested = true;
                reloadStage();
            }

        }
    }
}
