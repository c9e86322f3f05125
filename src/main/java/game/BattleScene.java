/*
 * Runs one lane-based timing battle: loadStep pulls in the stage's resources one per call, enter
 * resets the counters, and update and paint then step an integer state machine through fade-in,
 * player entry, dialog, optional tutorial, track play, defeat, exit run, results and fade-out,
 * plus pause and audio-prompt states. During play the current EventTrack, which is loaded with a
 * reference to this scene, draws its own content. This class draws the background, player, grade
 * popups, lane buttons, kill counter and health bar around it. Per-stage tables indexed by stage
 * hold positions and animation numbers, and the timing values are derived from each track's time
 * scale. loadStep must have returned true before enter runs, because resetBattle reads
 * playerSprite and tracks[0].
 */
package game;

import unnamed.EventTrack;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.Input;
import unnamed.MathUtil;
import unnamed.MusicManager;
import unnamed.ResourceLoader;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.TouchInput;
import unnamed.Viewport;

public final class BattleScene implements com.sega.mobile.framework.a {
   /**
    * Key codes checked per lane; the array index is the lane number that getPressedLane returns
    * and that buttonFrames uses.
    */
   private static final int[] LANE_KEYS = {1040, 2112, 4128};
   /**
    * Static, so the current track position is shared by every instance; resetBattle sets it to 0
    * and nextTrack advances it.
    */
   private static int trackIndex;
   /**
    * Scene state read by update and paint: 1 fade-in, 2 player entry, 3 dialog, 4 tutorial, 5
    * track play, 6 defeat, 7 player runs off, 8 fade-out, 10 results panel, 11 retry-or-quit after
    * pausing play, 12 audio prompt, 13 pause screen.
    */
   private int state;
   /**
    * Timing tolerance in track units, equal to four frameSteps; onAttack divides the hit offset by
    * a quarter of it to grade the hit, and drawEnemy uses it as the point where a passing enemy
    * starts counting frames.
    */
   private int hitWindow;
   /**
    * Track time covered by one update: 64000 / time scale, so a time scale of 1000 gives 64 and a
    * time scale of 500 gives 128.
    */
   private int frameStep;
   private int defeatTimer;
   /**
    * State restored when the pause screen is left; pauseGame does not overwrite it while already
    * in state 11 or 13, so a pause state is never saved here.
    */
   private int stateBeforePause;
   private int audioChoice = 0;
   private String[] audioPrompt = {"", "Enable Audio ?", ""};
   public static final String[] BONUS_TITLES = {"max batter", "god like", "killing spree", "sharp strike"};
   /**
    * Result breakdown written when the exit run ends: [0] max-combo points, [1] to [3] points for
    * the three hit grades.
    */
   public static int[] scoreParts = new int[5];
   /**
    * Retries taken from state 11; each one divides the starting health by three once more.
    */
   private int retryCount = 0;
   private static int[] TRACK_COUNTS = {3, 3, 3};
   /**
    * Per-stage index into Resources.resourcePaths of the data file passed to each EventTrack.load
    * for that stage.
    */
   private static int[] TRACK_DATA_RES = {25, 26, 27};
   private int[] noPalette = new int[0];
   private EventTrack[] tracks;
   private Sprite playerSprite;
   private Sprite enemySprite;
   private Image[] enemyImages;
   private Sprite hudSprite;
   private Sprite buttonSprite;
   private Sprite healthSprite;
   /**
    * Position in Resources.tileLayouts[stage]; loadStep loads one entry per call and
    * getLoadProgress turns it into a percentage.
    */
   private int loadIndex;
   private int stage;
   private Image backgroundImage;
   private Image groundImage;
   private Sprite sceneSprite;
   private Sprite hintSprite;
   private Image stripImage;
   private int scrollTick;
   private int bgOffsetX;
   private int bgOffsetY;
   private int groundScroll;
   private int fgFrame;
   private int fgOffset;
   /**
    * Per stage, the number of background tiles across and down beyond the one at -1;
    * drawBackground loops from -1, so {1,1} draws a 2x2 grid and {2,4} a 3x5 grid.
    */
   private static int[][] BG_TILES = {{1, 1}, {2, 4}, {1, 1}};
   /**
    * Per stage, for x then y, {period in updates, pixels to add}; stage 1 moves the background 2
    * px left and 1 px down each update, while the other stages add 0.
    */
   private static int[][][] BG_SCROLL = {{{1, 0}, {1, 0}}, {{1, -2}, {1, 1}}, {{1, 0}, {1, 0}}};
   private int entryFrame;
   private int playerShift;
   private int attackFrame;
   private int idleFrame;
   private int entryDelay;
   /**
    * Frame counters of the three fading copies drawn behind an attack, -1 when idle; copy 2 starts
    * first, then copy 1, then copy 0, each one update later.
    */
   private int[] afterimageFrames;
   /**
    * Column of ATTACK_ANIM and ATTACK_LENGTH; onAttack maps lanes 0, 1 and 2 to directions 1, 0
    * and 2.
    */
   private int attackDirection;
   private boolean hurtFlash;
   private static int[] IDLE_ANIM = {5, 5, 0};
   private static int[] ATTACK_OVERLAY_ANIM = {11, 11, 10};
   private static int[][] ATTACK_ANIM = {{7, 8, 9}, {7, 8, 9}, {2, 3, 4}};
   private static int[][] ATTACK_LENGTH = {{4, 4, 4}, {4, 4, 4}, {4, 4, 4}};
   private static int[][] PLAYER_POS = {{50, 50}, {44, 291}, {40, 200}};
   private static int[] AFTERIMAGE_ALPHA = {32, 64, 128};
   /**
    * Per [stage][copy] pixel offset of the three afterimages drawn while the player slides during
    * entry and exit.
    */
   private static int[][][] AFTERIMAGE_OFFSET = {{{-14, -24}, {-12, -21}, {-8, -14}}, {{-24, 14}, {-21, 12}, {-14, 8}},
         {{-28, 0}, {-24, 0}, {-16, 0}}};
   private static int[][] ENTRY_OFFSET = {{50, 15}, {15, -50}, {15, -50}};
   /**
    * Track time an enemy takes to cross the full APPROACH_VECTOR: 3000000 / time scale. That is
    * 46.875 frameSteps at any time scale, so about 47 updates.
    */
   private int approachTime;
   private static int[] ENEMY_RUN_ANIM = {2, 2, 0};
   private static int[] ENEMY_PASS_ANIM = {3, 3, 1};
   private static int[] ENEMY_DIE_ANIM = {5, 5, 4};
   private static int[] ENEMY_RUN_FRAMES = {6, 6, 6};
   private static int[] ENEMY_PASS_FRAMES = {6, 6, 6};
   private static int[] ENEMY_DIE_FRAMES = {5, 5, 5};
   /**
    * Per stage, the pixel offset from HIT_POS of an enemy at distance approachTime; positions
    * scale linearly, so at half that distance a stage 2 enemy is 200 px right of the hit point.
    */
   private static int[][] APPROACH_VECTOR = {{200, 346}, {346, -200}, {400, 0}};
   private static int[][] ENEMY_OFFSET = {{-6, 50}, {50, 35}, {14, 50}};
   /**
    * Grade shown at the hit point: 2 best, 1 middle, 0 lowest, 3 none; updateJudge sets 3 two
    * updates after a hit.
    */
   private int judgeType;
   private int judgeFrame;
   /**
    * Grades of the three ring-buffer popups, with 3 marking an empty slot; popupIndex points at
    * the newest one.
    */
   private int[] popupTypes;
   private int[] popupFrames;
   private int popupIndex;
   /**
    * Indexed by popup age 0..7, this table and the next two give the sprite frame, rise in pixels
    * and alpha, so a popup fades from 255 to 100 while rising 12 px.
    */
   private static int[] POPUP_FRAME = {0, 1, 2, 3, 4, 4, 4, 4, 4};
   private static int[] POPUP_RISE = {0, 0, 2, 4, 6, 8, 10, 12};
   private static int[] POPUP_ALPHA = {255, 255, 225, 200, 175, 150, 125, 100, 75};
   /**
    * Per-lane press animation counter; values 0 and 1 draw the pressed animation, and 2 or more
    * draws the resting frame. resetBattle starts them at 3.
    */
   private int[] buttonFrames;
   /**
    * Per button: {resting animation, pressed animation}.
    */
   private static int[][] BUTTON_ANIM = {{0, 1}, {2, 3}, {4, 5}};
   private static int[][][] BUTTON_POS = {{{40, 256}, {96, 240}, {152, 256}}, {{41, 60}, {97, 44}, {153, 60}},
         {{41, 39}, {97, 23}, {153, 39}}};
   private int combo;
   private int maxCombo;
   private int milestoneFrame;
   private int killCount;
   private int digitFrame;
   /**
    * Ranges from 0 to 100 during play and starts at 30; in the defeat state updateHealth sets -1
    * once the bar is empty, which marks that the empty-bar animation is running.
    */
   private int health;
   /**
    * Value shown by the trailing bar; it falls by one per update towards health and jumps straight
    * up when health rises.
    */
   private int displayedHealth;
   private Image dialogBoxImage;
   private Image speakerImage;
   private Sprite dialogSprite;
   private int reservedValue = 0;
   /**
    * Dialog panel slide position: 5 is off-screen and 0 is in place, and paint scales the panel
    * offsets by it.
    */
   private int dialogSlide;
   /**
    * 0 finished, 1 sliding in, 2 showing text, 3 sliding out.
    */
   private int dialogPhase;
   private boolean dialogDone;
   private int dialogLine;
   /**
    * Index of the first line on the current dialog page; while dialogLine equals it, only one row
    * is drawn.
    */
   private int dialogLineStart;
   private int dialogChars;
   /**
    * Pixels the two dialog rows have moved up, from 0 to 25, or -1 when not scrolling.
    */
   private int dialogScroll;
   private int dialogWait;
   /**
    * Per-stage screen point where enemies are hit; the grade sprite, popups, tutorial hint and
    * enemy paths are placed relative to it.
    */
   private static int[][] HIT_POS = {{88, 78}, {66, 219}, {65, 151}};
   /**
    * Tutorial progress, counted down from 1000 in units where an enemy's whole approach spans 800;
    * the tutorial ends at 0.
    */
   private int tutorialDistance;
   private int tutorialStep;
   private boolean tutorialWaiting;
   private boolean[] tutorialCleared;
   /**
    * Progress value at which each tutorial enemy reaches the hit point; enemy i is drawn at
    * (tutorialDistance - TUTORIAL_DISTANCE[i]) converted back to track time.
    */
   private static int[] TUTORIAL_DISTANCE = {600, 400, 200};
   private static byte[] TUTORIAL_LANE = {0, 2, 1};
   /**
    * How many frameSteps early the tutorial stops for each enemy; the press is then graded with
    * that many frameSteps as its offset.
    */
   private static int[] TUTORIAL_LEAD = {4, 2, 0};
   private static int[] TUTORIAL_HINT_ANIM = {8, 9, 2};
   private static int[] TUTORIAL_BUTTON = {0, 2, 1};
   private static int[] HINT_OFFSET = {42, -28};
   /**
    * Static per-attempt tally: [0] best, [1] middle and [2] lowest graded hits, [3] misses.
    */
   private static int[] hitCounts;
   private boolean tutorial;
   private Image hundredImage;
   /**
    * Dialog text per stage, typed out in paint; a "<n>" entry shows no text and starts a fresh
    * page.
    */
   private String[][] dialogLines = {{"!!An ambush?", "<n>", "Don't trifle with me!", "Come on!!"},
         {"!!Reinforcements?", "How could they be", "such fast?"},
         {"Come here!!", "Feel the formidable", "Ghost Shadow!"}};
   private int hundredFrame;
   /**
    * Value passed to setTint for the first nine banner frames.
    */
   private int hundredBrightness;
   private static int[] HUNDRED_FADE;
   private String leftSoftkey;
   private String rightSoftkey;

   static {
      // Percent of 255 taken off hundredBrightness as hundredFrame reaches 2 to 9, so the banner
      // tint over its first nine paints is 255, 179, 141, 116, 104, 94, 87, 82, 80.
      HUNDRED_FADE = new int[]{0, 30, 15, 10, 5, 4, 3, 2, 1, 0};
   }

   /**
    * Frame duration reported to the caller; the same 64 is the per-frame step used for entryDelay,
    * dialogWait and frameStep.
    */
   public final int getFrameTime() {
      return 64;
   }

   /**
    * Allocates the tally and button arrays that resetBattle fills, then resets; this needs
    * loadStep to have finished, because resetBattle reads playerSprite and tracks[0].
    */
   public final void enter() {
      this.judgeFrame = 0;
      hitCounts = new int[4];
      this.buttonFrames = new int[3];
      this.resetBattle();
      GameUtils.updateFade();
   }

   /**
    * Releases sprites and drops image and track references so they can be collected before
    * System.gc, then restores the music setting.
    */
   public final void exit() {
      // Reapplies GameMain.musicOn, which the muted choice in state 12 leaves unchanged even
      // though it enables MusicManager.
      MusicManager.setEnabled(GameMain.musicOn);
      GameUtils.playCue(GameMain.themeIndex);
      this.hundredImage = null;
      this.tracks = null;
      if (this.playerSprite != null) {
         this.playerSprite.release();
         this.playerSprite = null;
      }

      if (this.enemySprite != null) {
         this.enemySprite.release();
         this.enemySprite = null;
      }

      if (this.enemyImages != null) {
         for(int i = this.enemyImages.length - 1; i >= 0; --i) {
            this.enemyImages[i] = null;
         }

         this.enemyImages = null;
      }

      if (this.hudSprite != null) {
         this.hudSprite.release();
         this.hudSprite = null;
      }

      if (this.buttonSprite != null) {
         this.buttonSprite.release();
         this.buttonSprite = null;
      }

      if (this.healthSprite != null) {
         this.healthSprite.release();
         this.healthSprite = null;
      }

      this.backgroundImage = null;
      this.groundImage = null;
      if (this.sceneSprite != null) {
         this.sceneSprite.release();
         this.sceneSprite = null;
      }

      if (this.hintSprite != null) {
         this.hintSprite.release();
         this.hintSprite = null;
      }

      this.stripImage = null;
      this.dialogBoxImage = null;
      this.speakerImage = null;
      if (this.dialogSprite != null) {
         this.dialogSprite.release();
         this.dialogSprite = null;
      }

      System.gc();
      if (GameMain.skipIntro) {
         GameUtils.playMusic(0, true);
      }

      // The menu pictures that GameMain state 8 freed come back, in story play as in 100-kill mode.
      GameMain.instance.loadOpImages();

   }

   public final void pause() {
      this.pauseGame();
   }

   /**
    * Always stops music. Track play (5) goes to the retry-or-quit state 11; any other state except
    * 11 and 13 is saved and replaced by 13; a pause while already paused changes nothing.
    */
   private void pauseGame() {
      MusicManager.stopCurrent();
      if (this.state == 5) {
         this.state = 11;
      } else if (this.state != 11 && this.state != 13) {
         this.stateBeforePause = this.state;
         this.state = 13;
         this.rightSoftkey = "";
         this.leftSoftkey = "";
      }
   }

   /**
    * Clears the 240x320 screen, draws the layers for the current state back to front, then the
    * softkey labels. In state 3 it also advances the dialog text, so typing speed follows paint
    * calls, not update calls.
    */
   public final void paint(Graphics g) {
      // An exception ends this frame's drawing without a message, leaving every layer after the
      // failing call undrawn.
      try {
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 320);
         switch(this.state) {
         case 1:
            this.drawBackground(g);
            this.drawForeground(g);
            GameUtils.renderFade(g);
            break;
         case 2:
            this.drawBackground(g);
            this.drawPlayer(g);
            this.drawForeground(g);
            break;
         case 3:
            this.drawBackground(g);
            this.drawPlayer(g);
            this.drawForeground(g);
            // dialog panels slide in and out while dialogSlide runs between 5 and 0
            this.dialogSprite.setAnimation(0);
            // At dialogSlide 5 the lower panel sits 90 px lower and the side panel sits 180 px to
            // the left; both reach their rest positions at 0.
            this.dialogSprite.draw(g, 0, 320 + 90 * this.dialogSlide / 5);
            this.dialogSprite.setAnimation(1);
            this.dialogSprite.draw(g, 0 - 180 * this.dialogSlide / 5, 320);
            g.drawImage(this.dialogBoxImage, 0 - this.dialogBoxImage.getHeight() * this.dialogSlide / 5, 320, 36);
            if (this.dialogPhase == 2) {
               g.setClip(67, 244, 59, 14);
               g.drawImage(this.speakerImage, 96, 230, 17);
               g.setClip(85, 263, 140, 50);
               String[] lines = this.dialogLines[this.stage];
               g.setFont(0);
               g.setColor(0);
               // On the first row of a page only the line being typed is drawn; after that, the
               // finished line sits above the one being typed, and both are shifted up by
               // dialogScroll.
               if (this.dialogLine == this.dialogLineStart) {
                  g.drawString(lines[this.dialogLine].substring(0, this.dialogChars), 85, 288, 36);
               } else {
                  g.drawString(lines[this.dialogLine - 1], 85, 288 - (this.dialogScroll == -1 ? 0 : this.dialogScroll), 36);
                  g.drawString(lines[this.dialogLine].substring(0, this.dialogChars), 85, 313 - (this.dialogScroll == -1 ? 0 : this.dialogScroll), 36);
               }

               if (!this.dialogDone) {
                  // "<n>" starts a new page of text
                  if (lines[this.dialogLine].equals("<n>")) {
                     this.dialogScroll = -1;
                     ++this.dialogLine;
                     this.dialogLineStart = this.dialogLine;
                     this.dialogChars = 0;
                  }

                  // Adds one character per paint while the line is incomplete. A completed first
                  // row starts the scroll at once, or ends the dialog on the last line. A
                  // completed second row first waits 1000 units, which takes 16 paints of 64.
                  if (lines[this.dialogLine] != null && lines[this.dialogLine].length() > 0 && this.dialogChars < lines[this.dialogLine].length()) {
                     ++this.dialogChars;
                  } else if (this.dialogLine == this.dialogLineStart && this.dialogScroll == -1) {
                     if (this.dialogLine < lines.length - 1) {
                        this.dialogScroll = 0;
                     } else {
                        this.dialogDone = true;
                     }
                  } else {
                     this.dialogWait += 64;
                  }

                  if (this.dialogWait >= 1000) {
                     this.dialogWait = 0;
                     if (this.dialogLine < lines.length - 1) {
                        this.dialogScroll = 0;
                     } else {
                        this.dialogDone = true;
                     }
                  }

                  if (this.dialogScroll != -1) {
                     this.dialogScroll += 5;
                     if (this.dialogScroll >= 25) {
                        this.dialogScroll = -1;
                        ++this.dialogLine;
                        this.dialogChars = 0;
                     }
                  }
               }

               g.setClip(0, 0, 240, 320);
            }
            break;
         case 4:
            this.drawBackground(g);
            this.drawPlayer(g);
            this.drawButtons(g);
            // tutorial enemies, one per lane
            for(int lane = 0; lane < 3; ++lane) {
               // Tutorial enemies pass the same value as distance and death time, so a cleared
               // enemy keeps its dying animation until it is five frameSteps past the hit point.
               // At tutorialDistance 700 with approachTime 3000, enemy 0 is (700 - 600) * 3000 /
               // 800 = 375 units away.
               this.drawEnemy(g, (this.tutorialDistance - TUTORIAL_DISTANCE[lane]) * this.approachTime / 800, TUTORIAL_LANE[lane], this.tutorialCleared[lane],
                     (this.tutorialDistance - TUTORIAL_DISTANCE[lane]) * this.approachTime / 800, false);
            }

            // The hint is drawn only while the tutorial is stopped waiting for the lane press.
            if (this.tutorialWaiting) {
               this.hintSprite.draw(g, HIT_POS[this.stage][0] + HINT_OFFSET[0], HIT_POS[this.stage][1] + HINT_OFFSET[1]);
            }

            this.drawJudge(g);
            this.drawButtons(g);
            this.drawCombo(g);
            this.drawHealth(g);
            this.drawForeground(g);
            break;
         case 5:
            this.drawBackground(g);
            this.tracks[trackIndex].draw(g);
            this.drawPlayer(g);
            this.drawJudge(g);
            this.drawButtons(g);
            this.drawCombo(g);
            this.drawHealth(g);
            this.drawForeground(g);
            // "100" banner shown once the kill count reaches 100
            if (this.killCount == 100 && this.hundredFrame == 0) {
               this.hundredFrame = 1;
               this.hundredBrightness = 255;
            }

            // The banner runs for 41 paints once killCount is exactly 100. Only resetBattle clears
            // hundredFrame, so the banner shows once per attempt.
            if (this.hundredImage != null && this.hundredFrame >= 1 && this.hundredFrame <= 41) {
               g.save();
               if (this.hundredFrame <= 9) {
                  g.setTint(this.hundredBrightness, this.hundredBrightness, this.hundredBrightness);
               }

               g.drawImage(this.hundredImage, 120, 160, 3);
               g.restore();
               ++this.hundredFrame;
               if (this.hundredFrame <= 9) {
                  this.hundredBrightness -= HUNDRED_FADE[this.hundredFrame] * 255 / 100;
               }
            }
            break;
         case 6:
            this.drawBackground(g);
            this.tracks[trackIndex].draw(g);
            this.drawPlayer(g);
            this.drawCombo(g);
            this.drawHealth(g);
            this.drawForeground(g);
            break;
         case 7:
            this.drawBackground(g);
            this.drawPlayer(g);
            this.drawForeground(g);
            break;
         case 8:
            this.drawBackground(g);
            this.drawForeground(g);
            GameUtils.renderFade(g);
            break;
         case 10:
            this.drawBackground(g);
            Game.drawPanel(g);
            g.setColor(16777215);
            break;
         case 11:
         case 13:
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            g.setFont(0);
            g.setColor(0);
            g.drawString(GameMain.texts[39], 120, 136, 17);
            if (this.state == 13) {
               g.drawString(GameMain.texts[10], 120, 184, 17);
            }

            g.setColor(0);
            break;
         case 12:
            this.drawBackground(g);
            this.drawPlayer(g);
            Game.drawFrame(g);
            if (1 == Game.dialogState) {
               g.setFont(0);
               g.setColor(16777215);

               for(int i = 0; i < this.audioPrompt.length; ++i) {
                  g.drawString(this.audioPrompt[i], 120, 110 + i * 22, 17);
               }

               // The three prompt rows at y 110, 132 and 154 put the two choices at y 201, 40 px
               // either side of the centre.
               int choiceY = 110 + 22 * this.audioPrompt.length + 25;
               g.drawString(GameMain.texts[9], 80, choiceY, 17);
               g.drawString(GameMain.texts[13], 160, choiceY, 17);
               // Draws a 34 px box around the chosen option: x 63 for choice 0 at 80, and x 143
               // for choice 1 at 160.
               g.drawRect(120 + 40 * (this.audioChoice == 0 ? -1 : 1) - 12 - 5, choiceY - 2 - 5, 34, 34);
            }

            Game.endFrame();
            g.setColor(16777215);
            break;
         default:
            break;
         }

         // Softkey text colour is 0 only in state 11.
         g.setColor(this.state == 11 ? 0 : 16777215);
         g.setFont(0);
         if (this.leftSoftkey != null) {
            g.drawString(this.leftSoftkey, 0, 320, 36);
         }

         if (this.rightSoftkey != null) {
            g.drawString(this.rightSoftkey, 240, 320, 40);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Puts the per-attempt counters back to their start values, rewinds to the first track,
    * recomputes the timing from its time scale, and begins a fade-in in state 1. Both enter and
    * the retry in state 11 call it.
    */
   private void resetBattle() {
      this.afterimageFrames = new int[3];

      for(int i = 0; i < 3; ++i) {
         this.afterimageFrames[i] = -1;
      }

      this.playerSprite.setAnimation(IDLE_ANIM[this.stage]);
      this.playerSprite.setLooping(true);
      this.attackFrame = -1;
      this.digitFrame = 3;
      this.milestoneFrame = 2;
      trackIndex = 0;
      // With a time scale of 1000 this gives approachTime 3000, frameStep 64 and hitWindow 256.
      this.approachTime = 3000000 / this.tracks[trackIndex].getTimeScale();
      this.frameStep = 64 * 1000 / this.tracks[trackIndex].getTimeScale();
      this.hitWindow = this.frameStep << 2;

      for(int i = 0; i < hitCounts.length; ++i) {
         hitCounts[i] = 0;
      }

      this.maxCombo = 0;
      this.combo = 0;
      this.killCount = 0;
      this.health = 30;
      this.displayedHealth = 30;

      for(int i = 0; i < 3; ++i) {
         this.buttonFrames[i] = 3;
      }

      this.judgeType = 3;
      this.popupTypes = new int[3];
      this.popupFrames = new int[3];
      this.popupIndex = 0;

      for(int i = 0; i < 3; ++i) {
         this.popupTypes[i] = 3;
      }

      this.hurtFlash = false;
      GameUtils.startFade(1);
      this.state = 1;
      this.leftSoftkey = null;
      this.rightSoftkey = null;
      this.hundredFrame = 0;
   }

   /**
    * Advances one frame of the state machine: tallies, timers and transitions live here, while
    * drawing lives in paint. An exception ends the rest of this update without a message.
    */
   public final void update() {
      try {
         switch(this.state) {
         case 1:
            this.updateBackground();
            this.updateForeground();
            GameUtils.updateFade();
            // When the fade has finished, the player starts 200 track units back for the slide-in
            // of state 2.
            if (GameUtils.fadeMode == 0) {
               this.idleFrame = 0;
               this.playerShift = -200;
               this.entryFrame = -1;
               this.entryDelay = -1;
               this.state = 2;
            }
            break;
         case 2:
            this.updateBackground();
            this.updatePlayer();
            this.updateForeground();
            // The entry slides in one frameStep per update (4 updates at 64), waits until
            // entryDelay passes 2000 (32 updates of 64), then plays six entry frames before the
            // dialog.
            if (this.playerShift < 0) {
               this.playerShift += this.frameStep;
            }

            if (this.playerShift >= 0 && this.entryDelay == -1) {
               this.playerShift = 0;
               this.entryDelay = 0;
            }

            if (this.entryDelay != -1) {
               this.entryDelay += 64;
               if (this.entryDelay > 2000) {
                  this.entryFrame = 0;
                  this.entryDelay = -1;
               }
            }

            if (this.entryFrame != -1) {
               ++this.entryFrame;
               if (this.entryFrame == 6) {
                  this.entryFrame = -1;
                  this.dialogSlide = 5;
                  this.dialogPhase = 1;
                  this.state = 3;
               }
            }
            break;
         case 3:
            this.updateBackground();
            this.updatePlayer();
            switch(this.dialogPhase) {
            case 1:
               --this.dialogSlide;
               if (this.dialogSlide == 0) {
                  this.dialogLine = 0;
                  this.dialogLineStart = 0;
                  this.dialogChars = 0;
                  this.dialogDone = false;
                  this.dialogPhase = 2;
                  this.dialogScroll = -1;
               }
               break;
            case 2:
               // The key starts the slide-out only after the whole text has been typed.
               if (this.dialogDone && Input.wasPressed(2112)) {
                  this.dialogSlide = 0;
                  this.dialogPhase = 3;
               }
               break;
            case 3:
               ++this.dialogSlide;
               if (this.dialogSlide == 5) {
                  this.dialogPhase = 0;
               }
               break;
            default:
               break;
            }

            this.updateForeground();
            // Once the dialog is gone, the tutorial fields are prepared even if no tutorial
            // follows; with music off, the audio prompt comes before the battle.
            if (this.dialogPhase == 0) {
               this.tutorialDistance = 1000;
               this.tutorialWaiting = false;
               this.tutorialStep = 0;
               this.tutorialCleared = new boolean[3];

               for(int i = 0; i < 3; ++i) {
                  this.tutorialCleared[i] = false;
               }

               if (GameMain.musicOn) {
                  this.startBattle();
               } else {
                  this.state = 12;
                  Game.openDialog();
               }
            }
            break;
         case 4:
            // While the tutorial waits for a press, animation and scrolling updates are skipped so
            // the scene holds still; button animations keep running.
            if (!this.tutorialWaiting) {
               this.updateBackground();
               this.updatePlayer();
               this.updateJudge();
               this.updateComboFlash();
               this.updateHealth();
               this.updateForeground();
            }

            this.updateButtons();
            if (!this.tutorialWaiting) {
               // Moves about 17 per update: frameStep * 800 / approachTime is 64 * 800 / 3000 with
               // integer division at a time scale of 1000.
               this.tutorialDistance -= this.frameStep * 800 / this.approachTime;
               // Stops for tutorial step i when its enemy is TUTORIAL_LEAD[i] frameSteps short of
               // the hit point; for step 0 that is progress 600 + 4 * 17 = 668.
               if (this.tutorialStep < 3 && this.tutorialDistance - TUTORIAL_DISTANCE[this.tutorialStep] - TUTORIAL_LEAD[this.tutorialStep] * this.frameStep * 800 / this.approachTime <= 0
                     && !this.tutorialCleared[this.tutorialStep]) {
                  this.tutorialWaiting = true;
                  this.hintSprite.setAnimation(TUTORIAL_HINT_ANIM[this.tutorialStep]);
                  this.hintSprite.setLooping(true);
               }
            } else {
               this.hintSprite.update();
               // Only the taught lane counts and other presses are ignored. The lead is passed as
               // the offset, so steps 0 and 1 (4 and 2 frameSteps early) grade lowest and step 2
               // grades best.
               if (this.getPressedLane() == TUTORIAL_LANE[this.tutorialStep]) {
                  this.tutorialCleared[this.tutorialStep] = true;
                  this.onAttack(TUTORIAL_LEAD[this.tutorialStep] * this.frameStep, TUTORIAL_LANE[this.tutorialStep]);
                  this.buttonFrames[TUTORIAL_BUTTON[this.tutorialStep]] = 0;
                  ++this.tutorialStep;
                  this.tutorialWaiting = false;
               }
            }

            // With the tutorial over, the first track restarts and play begins.
            if (this.tutorialDistance <= 0) {
               this.tracks[trackIndex].reset();
               this.state = 5;
            }
            break;
         case 5:
            this.updateBackground();
            this.updatePlayer();
            this.updateJudge();
            this.updateButtons();
            this.updateComboFlash();
            this.updateHealth();
            this.updateForeground();
            this.tracks[trackIndex].update();
            // During play the pause key leads to the retry-or-quit screen through pauseGame.
            if (Input.wasPressed(2)) {
               this.pauseGame();
            }

            this.leftSoftkey = null;
            this.rightSoftkey = GameMain.texts[39];
            break;
         case 6:
            this.updateBackground();
            // Defeat lasts until defeatTimer exceeds 1.25 approachTimes, about 59 updates;
            // meanwhile drawEnemy moves enemies on by defeatTimer.
            if (this.state == 6 && this.defeatTimer * 800 / this.approachTime > 1000) {
               this.defeatTimer = 0;
               this.state = 7;
            }

            this.defeatTimer += this.frameStep;
            this.updatePlayer();
            this.updateComboFlash();
            this.updateHealth();
            this.updateForeground();
            break;
         case 7:
            this.updateBackground();
            this.updatePlayer();
            this.updateForeground();
            // The player runs off at 1.5 frameSteps per update; with frameStep 64 that is 96 per
            // update, which passes 800 after 9 updates.
            this.playerShift += this.frameStep * 3 / 2;
            if (this.playerShift > 800) {
               this.state = 10;
               Game.openDialog();
               MusicManager.stopCurrent();
               // Scoring gives 80 per best hit, 50 per middle, 30 per lowest and 200 per max-combo
               // step, and misses add nothing. For example, max combo 12 with 10/5/3 hits gives
               // 2400 + 800 + 250 + 90 = 3540.
               scoreParts[1] = hitCounts[0] * 80;
               scoreParts[2] = hitCounts[1] * 50;
               scoreParts[3] = hitCounts[2] * 30;
               scoreParts[0] = this.maxCombo * 200;
               int total = scoreParts[0] + scoreParts[1] + scoreParts[2] + scoreParts[3];
               // Without GameMain.skipIntro, the total is added to tempData[8]; reaching
               // StageManager.nextStepThreshold raises tempData[7] by one, capped at 9, and the
               // slot is saved. With it set, the total goes into the ranking table instead.
               if (!GameMain.skipIntro) {
                  GameMain.tempData[8] += total;
                  if (GameMain.tempData[8] >= StageManager.nextStepThreshold) {
                     ++GameMain.tempData[7];
                     if (GameMain.tempData[7] >= 9) {
                        GameMain.tempData[7] = 9;
                     }
                  }

                  GameMain.saveSlotData();
                  StageManager.scoreBreakdown[4] = total;
                  return;
               }

               StageManager.scoreBreakdown[4] = total;

               // insert the score into the ranking table, shifting lower entries down
               for(int rank = 0; rank < GameMain.rankThresholds[1].length; ++rank) {
                  // The first entry the total ties or beats takes it, and lower entries shift
                  // down, dropping the last: {500, 300, 100} with 350 becomes {500, 350, 300}.
                  // rankTypes moves in step and records the stage.
                  if (total >= GameMain.rankThresholds[1][rank]) {
                     if (rank <= GameMain.rankThresholds[1].length - 1) {
                        for(int i = GameMain.rankThresholds[1].length - 1; i > rank; --i) {
                           GameMain.rankThresholds[1][i] = GameMain.rankThresholds[1][i - 1];
                           GameMain.rankTypes[i] = GameMain.rankTypes[i - 1];
                        }
                     }

                     GameMain.rankThresholds[1][rank] = total;
                     GameMain.rankTypes[rank] = this.stage;
                     GameMain.saveRankings();
                     return;
                  }
               }
            }
            break;
         case 8:
            if (MusicManager.isActive()) {
               MusicManager.stopCurrent();
            }

            ResourceLoader.returnTo(GameMain.instance);
            break;
         case 10:
            this.leftSoftkey = GameMain.texts[27];
            this.rightSoftkey = null;
            // The results panel's key moves Game.dialogState from 1 to 2; when it reaches 3, the
            // scene fades out in state 8.
            if (Game.dialogState == 1) {
               if (Input.wasPressed(2113)) {
                  Game.dialogState = 2;
               }
               break;
            }

            if (Game.dialogState == 3) {
               this.playerShift = 0;
               this.state = 8;
               GameUtils.startFade(2);
            }
            break;
         case 11:
            this.rightSoftkey = "Quit";
            this.leftSoftkey = "Retry";
            if (Input.wasPressed(2)) {
               ResourceLoader.returnTo(GameMain.instance);
               break;
            }

            if (Input.wasPressed(2113)) {
               ++this.retryCount;
               this.resetBattle();
               GameUtils.updateFade();
               // each retry starts with a third of the previous health
               this.health = 30;

               // Health for retry n is 30 divided by 3 n times, then floored at 1: 10, 3, 1, and 1
               // for each later retry.
               for(int i = 0; i < this.retryCount; ++i) {
                  this.health /= 3;
               }

               this.health = this.health <= 0 ? 1 : this.health;
               this.displayedHealth = this.health;
            }
            break;
         case 12:
            this.leftSoftkey = GameMain.texts[27];
            this.rightSoftkey = null;
            if (1 == Game.dialogState) {
               // This key toggles between the two choices. Confirming choice 0 sets
               // GameMain.musicOn; choice 1 enables MusicManager at volume 0 and leaves musicOn as
               // it was.
               if (Input.wasPressed(5168)) {
                  this.audioChoice = this.audioChoice == 0 ? 1 : 0;
                  break;
               }

               if (Input.wasPressed(2113)) {
                  if (this.audioChoice == 0) {
                     GameMain.musicOn = true;
                     MusicManager.setEnabled(true);
                  } else {
                     MusicManager.setEnabled(true);
                     MusicManager.setVolume(0);
                  }

                  this.leftSoftkey = null;
                  this.rightSoftkey = null;
                  Game.dialogState = 2;
               }
               break;
            }

            if (3 == Game.dialogState) {
               this.startBattle();
            }
            break;
         case 13:
            this.leftSoftkey = null;
            this.rightSoftkey = null;
            if (!Input.wasPressed(-1) && !(null != null & ((TouchInput) null).isTapped())) {
               return;
            }

            // Leaving the pause screen restores the state saved by pauseGame.
            this.state = this.stateBeforePause;
            break;
         default:
            break;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Enters the tutorial if this scene was built with one; otherwise it restarts the current track
    * and enters play.
    */
   private void startBattle() {
      if (this.tutorial) {
         this.state = 4;
         return;
      }

      this.tracks[trackIndex].reset();
      this.state = 5;
   }

   /**
    * Has no caller in this class. It moves to the next track and recomputes the timing from that
    * track's time scale; after the last track it keeps the best combo and starts the run-off in
    * state 7.
    */
   public final void nextTrack() {
      if (trackIndex < this.tracks.length - 1) {
         ++trackIndex;
         this.approachTime = 3000000 / this.tracks[trackIndex].getTimeScale();
         this.frameStep = 64 * 1000 / this.tracks[trackIndex].getTimeScale();
         this.hitWindow = this.frameStep << 2;
         this.tracks[trackIndex].reset();
      } else {
         if (this.maxCombo < this.combo) {
            this.maxCombo = this.combo;
         }

         this.defeatTimer = 0;
         this.state = 7;
      }
   }

   /**
    * Returns the lowest-numbered lane whose key was pressed, or -1, so only one lane is reported
    * when several keys are pressed.
    */
   public final int getPressedLane() {
      for(int i = 0; i < LANE_KEYS.length; ++i) {
         if (Input.wasPressed(LANE_KEYS[i])) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Draws one enemy of the given lane at distance track units from the hit point, choosing the
    * run, pass or dying animation. It draws only while distance * 800 / approachTime lies strictly
    * between -200 and 800: from one approachTime away to a quarter of one past the hit point.
    */
   public final void drawEnemy(Graphics g, int distance, byte lane, boolean defeated, int deathTime, boolean passing) {
      // The three lane images share slot 0 of the one enemy sprite, so the image is set on each
      // call before drawing.
      switch(lane) {
      case 0:
         this.enemySprite.setImage(0, this.enemyImages[1]);
         break;
      case 1:
         this.enemySprite.setImage(0, this.enemyImages[0]);
         break;
      case 2:
         this.enemySprite.setImage(0, this.enemyImages[2]);
         break;
      default:
         break;
      }

      switch(this.stage) {
      case 0:
         this.enemySprite.setTransform(7);
         break;
      default:
         break;
      }

      if (distance * 800 / this.approachTime > -200 && distance * 800 / this.approachTime < 800) {
         if (this.state == 6) {
            // During defeat, enemies move on by defeatTimer after the visibility check.
            distance -= this.defeatTimer;
         }

         if (!defeated) {
            if (passing) {
               // Counts frameSteps since the enemy went more than hitWindow past the hit point;
               // the pass animation plays for six of them, and the run animation takes over after
               // that. With hitWindow 256, frameStep 64 and distance -448, the count is (448 -
               // 256) / 64 = 3.
               if (-(distance + this.hitWindow) / this.frameStep < ENEMY_PASS_FRAMES[this.stage]) {
                  this.enemySprite.setAnimation(ENEMY_PASS_ANIM[this.stage]);
                  this.enemySprite.setFrame((-(distance + this.hitWindow) / this.frameStep % ENEMY_PASS_FRAMES[this.stage] + ENEMY_PASS_FRAMES[this.stage]) % ENEMY_PASS_FRAMES[this.stage]);
                  this.enemySprite.draw(g, HIT_POS[this.stage][0] + distance * APPROACH_VECTOR[this.stage][0] / this.approachTime + ENEMY_OFFSET[this.stage][0],
                        HIT_POS[this.stage][1] + distance * APPROACH_VECTOR[this.stage][1] / this.approachTime + ENEMY_OFFSET[this.stage][1]);
                  return;
               }
            }

            this.enemySprite.setAnimation(ENEMY_RUN_ANIM[this.stage]);
            // Adding the frame count before the second modulo keeps the frame non-negative for
            // negative distances: -5 frameSteps gives (-5 % 6 + 6) % 6 = 1.
            this.enemySprite.setFrame((distance / this.frameStep % ENEMY_RUN_FRAMES[this.stage] + ENEMY_RUN_FRAMES[this.stage]) % ENEMY_RUN_FRAMES[this.stage]);
            this.enemySprite.draw(g, HIT_POS[this.stage][0] + distance * APPROACH_VECTOR[this.stage][0] / this.approachTime + ENEMY_OFFSET[this.stage][0],
                  HIT_POS[this.stage][1] + distance * APPROACH_VECTOR[this.stage][1] / this.approachTime + ENEMY_OFFSET[this.stage][1]);
            return;
         }

         // The dying animation lasts until deathTime is five frameSteps below zero, after which
         // nothing is drawn; deathTime -128 with frameStep 64 shows frame 2.
         if (-deathTime / this.frameStep < ENEMY_DIE_FRAMES[this.stage]) {
            this.enemySprite.setAnimation(ENEMY_DIE_ANIM[this.stage]);
            this.enemySprite.setFrame((-deathTime / this.frameStep % ENEMY_DIE_FRAMES[this.stage] + ENEMY_DIE_FRAMES[this.stage]) % ENEMY_DIE_FRAMES[this.stage]);
            this.enemySprite.draw(g, HIT_POS[this.stage][0] + distance * APPROACH_VECTOR[this.stage][0] / this.approachTime + ENEMY_OFFSET[this.stage][0],
                  HIT_POS[this.stage][1] + distance * APPROACH_VECTOR[this.stage][1] / this.approachTime + ENEMY_OFFSET[this.stage][1]);
         }
      }

   }

   /**
    * Returns hitWindow; it has no caller in this class.
    */
   public final int getScrollOffset() {
      return this.hitWindow;
   }

   /**
    * Has no caller in this class. It resets the combo, counts a miss, takes 10 health (floored at
    * 0) and tints the next player draw; health 0 during play makes updatePlayer switch to defeat.
    */
   public final void onMiss() {
      this.combo = 0;
      ++hitCounts[3];
      this.health -= 10;
      if (this.health < 0) {
         this.health = 0;
      }

      this.hurtFlash = true;
   }

   /**
    * Grades a hit by its absolute timing offset and starts the attack animation in the lane's
    * direction. Outside the tutorial it also raises the combo and kill count, starts the digit and
    * milestone flashes and adds health.
    */
   public final void onAttack(int timing, int lane) {
      int offset = MathUtil.abs(timing);
      if (this.state != 4) {
         ++this.combo;
         if (this.maxCombo < this.combo) {
            this.maxCombo = this.combo;
         }

         ++this.killCount;
         this.digitFrame = 0;
         // flash when the tens digit of the kill count changes
         if (this.killCount > 1 && this.killCount / 10 % 10 > (this.killCount - 1) / 10 % 10) {
            // The flash starts when the tens digit goes up: 19 to 20 and 109 to 110 trigger it,
            // but 99 to 100 does not, because the tens digit wraps to 0.
            this.milestoneFrame = 0;
         }

         this.judgeFrame = 0;
         // The newest popup takes the next of the three slots, overwriting the oldest.
         ++this.popupIndex;
         this.popupIndex %= 3;
         this.popupFrames[this.popupIndex] = 0;
         // (offset * 4) / hitWindow is offset / frameStep rounded down. With frameStep 64, offsets
         // 0 to 63 give best (+2 health), 64 to 127 give middle (+1), and 128 to 255 give lowest.
         // Larger offsets still count a kill but change no grade or tally.
         if ((offset << 2) / this.hitWindow == 0) {
            this.health += 2;
            ++hitCounts[0];
            this.judgeType = 2;
            this.popupTypes[this.popupIndex] = 2;
         } else if ((offset << 2) / this.hitWindow == 1) {
            ++this.health;
            this.judgeType = 1;
            this.popupTypes[this.popupIndex] = 1;
            ++hitCounts[1];
         } else if ((offset << 2) / this.hitWindow == 2 || (offset << 2) / this.hitWindow == 3) {
            this.health = this.health;
            ++hitCounts[2];
            this.judgeType = 0;
            this.popupTypes[this.popupIndex] = 0;
         }
      } else {
         this.judgeFrame = 0;
         ++this.popupIndex;
         this.popupIndex %= 3;
         this.popupFrames[this.popupIndex] = 0;
         if ((offset << 2) / this.hitWindow == 0) {
            ++hitCounts[0];
            this.judgeType = 2;
            this.popupTypes[this.popupIndex] = 2;
         } else if ((offset << 2) / this.hitWindow == 1) {
            this.judgeType = 1;
            this.popupTypes[this.popupIndex] = 1;
            ++hitCounts[1];
         } else if ((offset << 2) / this.hitWindow == 2 || (offset << 2) / this.hitWindow == 4 || (offset << 2) / this.hitWindow == 3) {
            ++hitCounts[2];
            this.judgeType = 0;
            this.popupTypes[this.popupIndex] = 0;
         }
      }

      // Health is capped at 100 whichever branch ran.
      if (this.health > 100) {
         this.health = 100;
      }

      switch(lane) {
      case 0:
         this.attackDirection = 1;
         break;
      case 1:
         this.attackDirection = 0;
         break;
      case 2:
         this.attackDirection = 2;
         break;
      default:
         break;
      }

      // Restarting at frame 0 also sets off the afterimage chain again in updatePlayer.
      this.attackFrame = 0;
      this.playerSprite.setLooping(false);
   }

   /**
    * Only stores the stage and tutorial flag; the resources arrive through loadStep.
    */
   public BattleScene(int stage, boolean tutorial) {
      this.hundredFrame = 0;
      this.hundredBrightness = 0;
      this.stage = stage;
      this.loadIndex = 0;
      this.tutorial = tutorial;
   }

   /**
    * Loads one entry of Resources.tileLayouts[stage] per call and returns false, then returns true
    * once the list is used up. A failing entry is skipped without a message, leaving its field
    * null.
    */
   public final boolean loadStep() {
      // The first call sizes the track array, sets up the scrolling map drawn in stage 2, and
      // loads the banner image.
      if (this.loadIndex == 0) {
         this.tracks = new EventTrack[TRACK_COUNTS[this.stage]];
         this.enemyImages = new Image[3];
         if (this.stage == 2) {
            Viewport.configure(new Screen(), 240, 320);

            try {
               Viewport.loadMap("/stage6");
            } catch (Exception e) {
            }
         }

         if (this.hundredImage == null) {
            this.hundredImage = Image.load(ResourceLoader.open("/100kill/ui/100.png"));
         }
      }

      if (this.loadIndex < Resources.tileLayouts[this.stage].length) {
         try {
            int resource = Resources.tileLayouts[this.stage][this.loadIndex];
            String path = Resources.resourcePaths[resource];
            SpriteData data;
            // The resource id picks the target field: ids 0/3/6, 1/4/7 and 2/5/8 fill tracks 0, 1
            // and 2, each loaded with this scene and the stage's data file.
            switch(resource) {
            case 0:
            case 3:
            case 6:
               this.tracks[0] = EventTrack.load(path, Resources.resourcePaths[TRACK_DATA_RES[this.stage]], this);
               break;
            case 1:
            case 4:
            case 7:
               this.tracks[1] = EventTrack.load(path, Resources.resourcePaths[TRACK_DATA_RES[this.stage]], this);
               break;
            case 2:
            case 5:
            case 8:
               this.tracks[2] = EventTrack.load(path, Resources.resourcePaths[TRACK_DATA_RES[this.stage]], this);
               break;
            case 9:
            case 10:
               (data = new SpriteData()).load(path, null, null);
               this.sceneSprite = new Sprite(data);
               break;
            case 11:
               (data = new SpriteData()).load(path, null, null);
               this.sceneSprite = new Sprite(data);
               break;
            case 12:
               (data = new SpriteData()).load(path, null, null);
               this.playerSprite = new Sprite(data);
               break;
            case 13:
               (data = new SpriteData()).load(path, null, this.noPalette);
               this.enemySprite = new Sprite(data);
               break;
            case 14:
               this.enemyImages[0] = Image.load(ResourceLoader.open(path));
               break;
            case 15:
               this.enemyImages[1] = ImageLoader.load(path);
               break;
            case 16:
               this.enemyImages[2] = ImageLoader.load(path);
               break;
            case 17:
               (data = new SpriteData()).load(path, null, null);
               this.hudSprite = new Sprite(data);
               break;
            case 18:
               (data = new SpriteData()).load(path, null, null);
               this.buttonSprite = new Sprite(data);
               break;
            case 19:
               (data = new SpriteData()).load(path, null, this.noPalette);
               this.healthSprite = new Sprite(data);
               this.healthSprite.setImage(0, Image.load(ResourceLoader.open(Resources.resourcePaths[28])));
               break;
            case 20:
            case 23:
            case 24:
               this.backgroundImage = Image.load(ResourceLoader.open(path));
               if (this.stage == 1) {
                  // crop the stage 1 background into a 240x130 image
                  Image cropped = Image.createBlank(240, 130);
                  // The stage 1 background is cut to 240x130 by drawing it 45 px higher into a
                  // blank image, and the 3x5 tiling of BG_TILES covers the screen with this size.
                  cropped.getGraphics().drawImage(this.backgroundImage, 0, -45, 0);
                  this.backgroundImage = null;
                  this.backgroundImage = cropped;
               }
               break;
            case 21:
               this.groundImage = Image.load(ResourceLoader.open(path));
               break;
            case 22:
               this.stripImage = Image.load(ResourceLoader.open(path));
               break;
            case 32:
               this.dialogBoxImage = Image.load(ResourceLoader.open(path));
               break;
            case 33:
               this.speakerImage = Image.load(ResourceLoader.open(path));
               break;
            case 34:
               (data = new SpriteData()).load(path, null, this.noPalette);
               this.dialogSprite = new Sprite(data);
               break;
            case 35:
               (data = new SpriteData()).load(path, null, null);
               this.hintSprite = new Sprite(data);
               break;
            default:
               break;
            }
         } catch (Exception e) {
         }

         ++this.loadIndex;
         return false;
      } else {
         return true;
      }
   }

   /**
    * Percentage of entries loaded, e.g. 5 of 20 gives 25, or 100 once done.
    */
   public final int getLoadProgress() {
      return this.loadIndex < Resources.tileLayouts[this.stage].length ? this.loadIndex * 100 / Resources.tileLayouts[this.stage].length : 100;
   }

   private void updateBackground() {
      this.groundScroll -= 9;
      // Keeps groundScroll between -661 and 0 while stepping 9 px left per update.
      this.groundScroll %= 662;
      ++this.scrollTick;
      if (this.scrollTick % BG_SCROLL[this.stage][0][0] == 0) {
         this.bgOffsetX += BG_SCROLL[this.stage][0][1];
      }

      if (this.scrollTick % BG_SCROLL[this.stage][1][0] == 0) {
         this.bgOffsetY += BG_SCROLL[this.stage][1][1];
      }

      // Wraps the offsets into 0 to size-1; adding the size first keeps the -2 step of stage 1
      // from going below zero.
      this.bgOffsetX = (this.bgOffsetX + this.backgroundImage.getWidth()) % this.backgroundImage.getWidth();
      this.bgOffsetY = (this.bgOffsetY + this.backgroundImage.getHeight()) % this.backgroundImage.getHeight();
      this.sceneSprite.update();
   }

   /**
    * Tiles the background around its scroll offset, then draws the stage's own layers.
    */
   private void drawBackground(Graphics g) {
      for(int col = -1; col < BG_TILES[this.stage][0]; ++col) {
         for(int row = -1; row < BG_TILES[this.stage][1]; ++row) {
            g.drawImage(this.backgroundImage, this.bgOffsetX + col * this.backgroundImage.getWidth(), this.bgOffsetY + row * this.backgroundImage.getHeight(), 20);
         }
      }

      switch(this.stage) {
      case 0:
         g.drawImage(this.groundImage, 0, 320, 36);

         for(int x = this.groundImage.getWidth(); x < 240; x += this.groundImage.getWidth()) {
            g.drawImage(this.groundImage, x, 320, 36);
         }

         for(int i = 0; i < 6; ++i) {
            g.drawRegion(this.stripImage, 0, i * 33, i * 33, 53, 0, 0, i * 53, 20);
         }

         this.sceneSprite.draw(g, 0, 0);
         return;
      case 1:
         this.sceneSprite.draw(g, 0, 320);
         return;
      case 2:
         // The map scroll argument is 0 while the tutorial waits for a press and 2 otherwise.
         Viewport.drawScrolling(g, this.state == 4 && this.tutorialWaiting ? 0 : 2);
         this.sceneSprite.setSequence(2);
         this.sceneSprite.setAnimation(1);
         this.sceneSprite.setFrame(0);
         // sceneSprite is shared with drawForeground, so sequence, animation and frame are all set
         // before each draw.
         this.sceneSprite.draw(g, this.groundScroll, 320);
         this.sceneSprite.draw(g, this.groundScroll + 662, 320);
         break;
      default:
         break;
      }

   }

   private void updateForeground() {
      if (this.stage == 2) {
         ++this.fgFrame;
         this.fgFrame = (this.fgFrame + 2) % 2;
         this.fgOffset -= 20;
         // The sprite is drawn at fgOffset + 240, so it enters at the right edge and moves 20 px
         // left per update, repeating every 192 updates; fgFrame alternates between 0 and 1.
         this.fgOffset %= 3840;
      }

   }

   private void drawForeground(Graphics g) {
      if (this.stage == 2) {
         this.sceneSprite.setSequence(1);
         this.sceneSprite.setAnimation(0);
         this.sceneSprite.setFrame(this.fgFrame);
         this.sceneSprite.draw(g, this.fgOffset + 240, 320);
      }

   }

   /**
    * Steps the 6-frame idle cycle, the attack and its afterimages, and switches play to defeat
    * once health reaches 0.
    */
   private void updatePlayer() {
      ++this.idleFrame;
      this.idleFrame %= 6;

      for(int i = 0; i < 3; ++i) {
         if (this.afterimageFrames[i] != -1) {
            ++this.afterimageFrames[i];
            if (this.afterimageFrames[i] >= ATTACK_LENGTH[this.stage][this.attackDirection]) {
               this.afterimageFrames[i] = -1;
            }
         }
      }

      // each afterimage starts one frame behind the next one
      for(int i = 0; i < 3; ++i) {
         // Trace after onAttack: in update 1 attackFrame becomes 1; update 2 starts copy 2, update
         // 3 copy 1, and update 4 copy 0, while attackFrame reaches 4 and ends.
         if (i == 2) {
            if (this.attackFrame == 1) {
               this.afterimageFrames[2] = 0;
            }
         } else if (this.afterimageFrames[i + 1] == 1) {
            this.afterimageFrames[i] = 0;
         }
      }

      if (this.attackFrame != -1) {
         ++this.attackFrame;
         if (this.attackFrame >= ATTACK_LENGTH[this.stage][this.attackDirection]) {
            this.attackFrame = -1;
         }
      }

      // The defeat check runs on the update after the health drop; it cancels the attack and
      // restarts the defeat timer.
      if (this.state == 5 && this.health <= 0) {
         this.attackFrame = -1;
         this.state = 6;
         this.defeatTimer = 0;
      }

      this.playerSprite.update();
   }

   /**
    * Draws the entry overlay, then either the idle pose or the attack with its afterimages;
    * hurtFlash is cleared by the draw that shows it.
    */
   private void drawPlayer(Graphics g) {
      if (this.entryFrame != -1) {
         this.playerSprite.setAnimation(12);
         this.playerSprite.setFrame(this.entryFrame);
         this.playerSprite.draw(g, PLAYER_POS[this.stage][0] + ENTRY_OFFSET[this.stage][0], PLAYER_POS[this.stage][1] + ENTRY_OFFSET[this.stage][1]);
      }

      switch(this.stage) {
      case 0:
         this.playerSprite.setTransform(7);
         break;
      default:
         break;
      }

      if (this.attackFrame == -1) {
         this.playerSprite.setAnimation(IDLE_ANIM[this.stage]);
         this.playerSprite.setFrame(this.idleFrame);
         // A nonzero playerShift means sliding in (negative) or running off (positive): three
         // translucent copies and the solid player move along APPROACH_VECTOR. At -200 with
         // approachTime 3000, stage 2 is shifted 26 px left.
         if (this.playerShift != 0) {
            g.save();

            for(int i = 0; i < 3; ++i) {
               g.setAlpha(AFTERIMAGE_ALPHA[i]);
               this.playerSprite.draw(g, PLAYER_POS[this.stage][0] + AFTERIMAGE_OFFSET[this.stage][i][0] + this.playerShift * APPROACH_VECTOR[this.stage][0] / this.approachTime,
                     PLAYER_POS[this.stage][1] + AFTERIMAGE_OFFSET[this.stage][i][1] + this.playerShift * APPROACH_VECTOR[this.stage][1] / this.approachTime);
            }

            g.restore();
            this.playerSprite.draw(g, PLAYER_POS[this.stage][0] + this.playerShift * APPROACH_VECTOR[this.stage][0] / this.approachTime,
                  PLAYER_POS[this.stage][1] + this.playerShift * APPROACH_VECTOR[this.stage][1] / this.approachTime);
            return;
         }

         // Applies a grey tint for one draw after a miss.
         if (this.hurtFlash) {
            g.save();
            g.setTint(200, 200, 200);
         }

         this.playerSprite.draw(g, PLAYER_POS[this.stage][0], PLAYER_POS[this.stage][1]);
         if (this.hurtFlash) {
            g.restore();
            this.hurtFlash = false;
         }
      } else {
         // Afterimages use the current attack animation at their own lagging frames, drawn at the
         // player's spot with alpha 32, 64 and 128.
         g.save();

         for(int i = 0; i < 3; ++i) {
            if (this.afterimageFrames[i] != -1) {
               g.setAlpha(AFTERIMAGE_ALPHA[i]);
               this.playerSprite.setAnimation(ATTACK_ANIM[this.stage][this.attackDirection]);
               this.playerSprite.setFrame(this.afterimageFrames[i]);
               this.playerSprite.draw(g, PLAYER_POS[this.stage][0], PLAYER_POS[this.stage][1]);
            }
         }

         g.restore();
         if (this.hurtFlash) {
            g.save();
            g.setTint(200, 200, 200);
         }

         this.playerSprite.setAnimation(ATTACK_ANIM[this.stage][this.attackDirection]);
         this.playerSprite.setFrame(this.attackFrame);
         this.playerSprite.draw(g, PLAYER_POS[this.stage][0], PLAYER_POS[this.stage][1]);
         // The overlay animation at the idle frame is drawn over the attack frame.
         this.playerSprite.setAnimation(ATTACK_OVERLAY_ANIM[this.stage]);
         this.playerSprite.setFrame(this.idleFrame);
         this.playerSprite.draw(g, PLAYER_POS[this.stage][0], PLAYER_POS[this.stage][1]);
         if (this.hurtFlash) {
            g.restore();
            this.hurtFlash = false;
         }
      }

   }

   /**
    * The grade sprite clears two updates after a hit, and each popup lives 7 updates before its
    * slot is marked empty.
    */
   private void updateJudge() {
      if (this.judgeFrame < 2) {
         ++this.judgeFrame;
      } else {
         this.judgeType = 3;
      }

      for(int i = 0; i < 3; ++i) {
         if (this.popupFrames[i] < 7) {
            ++this.popupFrames[i];
         } else {
            this.popupTypes[i] = 3;
         }
      }

   }

   /**
    * Draws the hit-point marker, using animation 0 when there is no grade, and the live popups 58
    * px to its right.
    */
   private void drawJudge(Graphics g) {
      this.hudSprite.setSequence(0);
      if (this.judgeType == 3) {
         this.hudSprite.setAnimation(0);
         this.hudSprite.setFrame(0);
      } else {
         this.hudSprite.setAnimation(1 + this.judgeType);
         this.hudSprite.setFrame(this.judgeFrame);
      }

      this.hudSprite.draw(g, HIT_POS[this.stage][0], HIT_POS[this.stage][1]);

      for(int i = 0; i < 3; ++i) {
         // Walks from the oldest slot to the newest so that the newest popup is drawn on top.
         int slot = (this.popupIndex + 1 + i) % 3;
         if (this.popupTypes[slot] != 3) {
            this.hudSprite.setSequence(1);
            // Grades 2, 1 and 0 map to popup animations 12, 13 and 14.
            this.hudSprite.setAnimation(14 - this.popupTypes[slot]);
            this.hudSprite.setFrame(POPUP_FRAME[this.popupFrames[slot]]);
            g.save();
            g.setAlpha(POPUP_ALPHA[this.popupFrames[slot]]);
            this.hudSprite.draw(g, HIT_POS[this.stage][0] + 58, HIT_POS[this.stage][1] - POPUP_RISE[this.popupFrames[slot]]);
            g.restore();
         }
      }

   }

   /**
    * Advances the button press animations and, outside the tutorial, restarts a button on its lane
    * key; the tutorial sets buttonFrames itself on the correct press.
    */
   private void updateButtons() {
      for(int i = 0; i < 3; ++i) {
         if (this.buttonFrames[i] < 2) {
            ++this.buttonFrames[i];
         }
      }

      if (this.state != 4) {
         if (Input.wasPressed(LANE_KEYS[0])) {
            this.buttonFrames[0] = 0;
         }

         if (Input.wasPressed(LANE_KEYS[1])) {
            this.buttonFrames[1] = 0;
         }

         if (Input.wasPressed(LANE_KEYS[2])) {
            this.buttonFrames[2] = 0;
         }
      }

   }

   private void drawButtons(Graphics g) {
      for(int i = 0; i < 3; ++i) {
         if (this.buttonFrames[i] < 2) {
            this.buttonSprite.setAnimation(BUTTON_ANIM[i][1]);
            this.buttonSprite.setFrame(this.buttonFrames[i]);
         } else {
            this.buttonSprite.setAnimation(BUTTON_ANIM[i][0]);
            this.buttonSprite.setFrame(0);
         }

         this.buttonSprite.draw(g, BUTTON_POS[this.stage][i][0], BUTTON_POS[this.stage][i][1]);
      }

   }

   /**
    * digitFrame counts up to 3 and milestoneFrame up to 2, the values at which each counts as
    * settled.
    */
   private void updateComboFlash() {
      if (this.digitFrame < 3) {
         ++this.digitFrame;
      }

      if (this.milestoneFrame < 2) {
         ++this.milestoneFrame;
      }

   }

   /**
    * Draws the kill counter right to left, one digit at a time, starting at x 154 and stepping 16
    * px per digit.
    */
   private void drawCombo(Graphics g) {
      this.hudSprite.setSequence(1);
      this.hudSprite.setAnimation(0);
      this.hudSprite.setFrame(0);
      this.hudSprite.draw(g, 170, 27);
      int value = this.killCount;
      int previous = this.killCount - 1;
      int x = 195;
      x -= 25;
      // Draws the milestone flash overlay while milestoneFrame is 0 or 1.
      if (this.milestoneFrame < 2) {
         this.hudSprite.setAnimation(11);
         this.hudSprite.setFrame(this.milestoneFrame);
         this.hudSprite.draw(g, 170, 27);
      }

      // digits right to left; only digits that changed flash
      do {
         x -= 16;
         this.hudSprite.setAnimation(1 + value % 10);
         // A digit that is unchanged from the previous count uses settled frame 3, and changed
         // digits use the shared digitFrame; 20 to 21 flashes only the ones digit, while 19 to 20
         // flashes both.
         this.hudSprite.setFrame(value % 10 == previous % 10 ? 3 : this.digitFrame);
         this.hudSprite.draw(g, x, 27);
         value /= 10;
         previous /= 10;
      } while(value > 0);

   }

   /**
    * A drop in health drains displayedHealth one point per update, which gives the trailing bar.
    * During defeat, an empty bar switches the sprite to its one-shot animation and sets health to
    * -1.
    */
   private void updateHealth() {
      if (this.displayedHealth > this.health) {
         --this.displayedHealth;
      } else if (this.displayedHealth < this.health) {
         this.displayedHealth = this.health;
      }

      if (this.state == 6) {
         if (this.health == 0 && this.displayedHealth == 0) {
            this.healthSprite.setAnimation(3);
            this.healthSprite.setLooping(false);
            this.healthSprite.setFrame(0);
            this.health = -1;
            return;
         }

         if (this.health == -1) {
            this.healthSprite.update();
         }
      }

   }

   /**
    * Bars are 80 px tall from y 11 at x 7, clipped from the top by the missing fraction, so health
    * 30 shows rows 67 to 90. Animation 2 shows displayedHealth behind animation 1, which shows
    * health.
    */
   private void drawHealth(Graphics g) {
      if (this.state == 6 && this.health == -1) {
         if (!this.healthSprite.isFinished()) {
            this.healthSprite.draw(g, 0, 0);
            return;
         }
      } else {
         this.healthSprite.setAnimation(0);
         this.healthSprite.draw(g, 0, 0);
         g.setClip(7, 11 + 80 * (100 - this.displayedHealth) / 100, 4, 80 - 80 * (100 - this.displayedHealth) / 100);
         this.healthSprite.setAnimation(2);
         this.healthSprite.draw(g, 0, 0);
         g.setClip(7, 11 + 80 * (100 - this.health) / 100, 4, 80 - 80 * (100 - this.health) / 100);
         this.healthSprite.setAnimation(1);
         this.healthSprite.draw(g, 0, 0);
         g.setClip(0, 0, 240, 320);
      }

   }
}
