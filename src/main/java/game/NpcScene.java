/*
 * Drives a scripted scene step. Once the player's posY is at most GameUtils.identity(316) and no
 * attack is pending, it creates an NPC and two looping sprites, and the NPC drifts every tick
 * after that. Separately, the script waits for game state 22, puts the player in action mode 3,
 * and waits until the player touches a fixed trigger rectangle. It then starts weather effect 14
 * and sets game state 17 when that effect reports -1. render and release do work only after the
 * NPC exists.
 */
package game;

import unnamed.Graphics;
import unnamed.Point;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.Viewport;

final class NpcScene extends StageScript {
  private Game game;
  private Player player;
  private byte npcPhase;
  private BossMonster npc;
  private Sprite npcSprite;
  private Sprite effectSprite;
  /**
   * Trigger rectangle as x, y, width and height, in the same space as player positions plus their
   * hitbox offsets.
   */
  private final short[] hitBox = new short[] { 446, 305, 30, 20 };
  public NpcScene(Game game, Player player) {
    this.game = game;
    this.player = player;
  }
  public final void release() {
    // Only phase 1 has anything to free; before the spawn, all three references are still unset.
    if (npcPhase == 1) {
      this.effectSprite.release();
      this.effectSprite = null;
      this.npcSprite.release();
      this.npcSprite = null;
      this.npc.release();
      this.npc = null;
    }
  }
  public final void onAiTick() {
    if (npcPhase == 1) {
      // Moves the NPC by +3 in x and -2 in y on every tick.
      this.npc.posX += 3;
      this.npc.posY -= 2;
    } else {
      int shouldSpawn = player.posY <= GameUtils.identity(316) && player.pendingAttack == 0 
    		  ? 1 
    		  : 0;
      // Spawns only once, because npcPhase 1 sends every later tick to the drift branch.
      if (shouldSpawn != 0) {
        this.npcPhase = 1;
        this.npc = new BossMonster(GameUtils.identity(106), GameUtils.identity(350), (byte) 2, 0);
        this.npc.setState2((byte) 77);
        SpriteData spriteData = new SpriteData();
        spriteData.load("/npc/n1.dat", null, null);
        this.npcSprite = new Sprite(spriteData);
        this.npcSprite.setAnimation(0);
        this.npcSprite.setLooping(true);
        // Both sprites share one loaded SpriteData and differ only in their animation.
        this.effectSprite = new Sprite(spriteData);
        this.effectSprite.setAnimation(1);
        this.effectSprite.setLooping(true);
      }
    }
    switch (getState()) {
      case 0: {
        if (this.game.getState() == 22) {
          this.player.setActionMode((byte) 3);
          setState((byte) 23);
        }
        break;
      }
      case 23: {//检查碰撞
        if (GameUtils.rectsOverlap(player.posX + player
          .getHitbox()[0], player.posY + player.getHitbox()[1],
          player.getHitbox()[2],
          player.getHitbox()[3], hitBox[0], hitBox[1],
          hitBox[2], hitBox[3])) {
          setState((byte) 24);
          player.resetActionMode();
          player.velocityX = 0;
          // Touching the rectangle returns the player to its normal action mode, stops it and
          // starts weather effect 14, which state 24 waits on.
          StageManager.weatherEffect.start(14);
        }
        break;
      }
      case 24: {//检测天气效果
        if (StageManager.weatherEffect.getStatus() == -1) {
          this.game.setState(17);
          setState((byte) 3);
        }
        break;
      }
    }
  }
  public final void render(Graphics graphics) {
    Point cameraPos = Viewport.getScroll();
    if (npcPhase == 1) {
      int screenX = this.npc.posX - cameraPos.x;
      int screenY = this.npc.posY - cameraPos.y;
      // npcSprite is drawn before the NPC and effectSprite after it, both at offset (-28, +14)
      // from the NPC's screen position; each update call advances a sprite once per render.
      this.npcSprite.draw(graphics, screenX - 28, screenY + 14);
      this.npcSprite.update();
      this.npc.render(graphics);
      this.effectSprite.draw(graphics, screenX - 28, screenY + 14);
      this.effectSprite.update();
    }
  }
}
