/*
 * A one-shot switch that the player triggers with certain actions on stage types 4 and 5. It
 * starts in state 2, and onAiTick moves it to state 3 on contact. State 3 plays animation 1,
 * queues phase<<16|state with StageManager (e.g. phase 2 gives 131075) and notifies the owner.
 */
package game;

import unnamed.Sprite;

final class Switch extends StageObject {
   public Switch(int x, int y, byte dir) {
      super(GameUtils.identity(x), GameUtils.identity(y), dir);
      this.width = 36;
   }

   public final void reset() {
      this.spriteIndex = 7;
      this.sprite = new Sprite(StageManager.enemyData);
      this.setState((byte)2);
   }

   public final void setState(byte newState) {
      super.setState(newState);
      this.animId = 0;
      if(newState == 3) {
         this.animId = 1;
         StageManager.addPendingId(this.phase << 16 | this.getState());
      }

      this.sprite.setSequence(this.spriteIndex);
      this.sprite.setAnimation(this.animId);
      this.sprite.setLooping(false);
      this.onStateEnter();
   }

   public final void onAiTick() {
      boolean stageFourHit = StageManager.getStageType() == 4 && this.target.getState() == 24;
      boolean stageFiveHit = StageManager.getStageType() == 5 && (this.target.getState() == 15 || this.target.getState() == 19);
      if(this.state == 2 && (stageFourHit || stageFiveHit) && this.collidesWithPlayer()) {
         this.setState((byte)3);
         if(this.owner != null) {
            this.owner.onDeath();
         }
      }

   }
}
