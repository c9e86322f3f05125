package game;

import unnamed.Sprite;
import unnamed.SpriteData;

/**
 * The arrow (cached sprite data 6, "/d/Arrow") over the next point of the stage-6 climb:
 * StageManager.targetMarker, placed and moved by Player.
 */
final class ClimbMarker extends Entity {
   /**
    * type is not used; every marker shows looping animation 0 from cached sprite data 6.
    */
   public ClimbMarker(int x, int y, byte type) {
      this.posX = x;
      this.posY = y;
      this.state = 0;
      // state is always 0 here, so every marker plays animation 0.
      Entity entity = this;
      SpriteData data = StageManager.getCachedData(6);
      entity.sprite = new Sprite(data);
      // No width or layer is set; only the position and sprite are.
      entity.sprite.setAnimation(entity.state);
      entity.sprite.setLooping(true);
   }
}
