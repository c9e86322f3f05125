/*
 * Base for stage objects that test collisions against the player, which every instance takes as
 * its target. onStateEnter stores a world-space hitbox from the sprite data for the current
 * sequence, animation and position. The collision helpers copy the other box into one scratch
 * array before calling rectsOverlap.
 */
package game;

import unnamed.Graphics;

class StageObject extends Entity {
   public int spriteIndex = 0;
   /**
    * scratchBox is reused by every helper, so each copy overwrites the previous one.
    */
   private short[] scratchBox = new short[4];

   public StageObject(int x, int y, byte dir) {
      this.direction = dir;
      this.posX = x;
      this.posY = y;
      // reset runs before the player becomes the target.
      this.reset();
      this.target = StageManager.player;
   }

   public StageObject(int x, int y) {
      this(x, y, (byte)2);
   }

   public void onStateEnter() {
      // Without a sprite the previous hitbox is kept; otherwise facing direction 8 requests the
      // flipped box.
      if(this.sprite == null) return;
      this.hitbox = null;
      int flip = this.direction == 8 ? 2 : 0;
      this.hitbox = this.sprite.getData().getBox(this.spriteIndex, this.sprite.getAnimation(), 0, 0, this.posX, this.posY, flip, 0, 0);
   }

   public boolean collidesWithPlayer() {
      if(this.hitbox != null && this.target.hitbox != null) {
         // The player's box is relative to its position, so the copy is shifted by posX and posY;
         // this object's box already includes its own position.
         System.arraycopy(this.target.hitbox, 0, this.scratchBox, 0, 4);
         this.scratchBox[0] += this.target.posX;
         this.scratchBox[1] += this.target.posY;
         if(GameUtils.rectsOverlap(this.scratchBox, this.hitbox)) {
            return true;
         }
      }

      return false;
   }

   protected final boolean overlapsBox(short[] box, short[] other) {
      if(box != null && other != null) {
         // Neither box is shifted here, so both must already be in the same coordinates.
         System.arraycopy(other, 0, this.scratchBox, 0, 4);
         if(GameUtils.rectsOverlap(this.scratchBox, box)) {
            return true;
         }
      }

      return false;
   }

   protected final boolean overlapsAnyBox(short[] box, short[][] boxes) {
      if(box != null && boxes != null) {
         for(int i = 0; i < boxes.length; ++i) {
            if(boxes[i] != null) {
               System.arraycopy(boxes[i], 0, this.scratchBox, 0, 4);
               if(GameUtils.rectsOverlap(this.scratchBox, box)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   public final boolean collidesWith(Entity other) {
      if(this.hitbox != null && other.getHitbox() != null) {
         System.arraycopy(other.getHitbox(), 0, this.scratchBox, 0, 4);
         this.scratchBox[0] += other.posX;
         this.scratchBox[1] += other.posY;
         if(GameUtils.rectsOverlap(this.scratchBox, this.hitbox)) {
            return true;
         }
      }

      return false;
   }

   public void render(Graphics g) {
      int flip = 0;
      if(this.direction == 8) {
         flip = 2;
      }

      // Facing left mirrors the sprite (transform 2).
      this.sprite.setTransform(flip);
      super.render(g);
   }

   public void onAiTick() {
   }
}
