/*
 * Shows a short-lived bubble effect near an anchor entity using the two sprites shared through
 * EffectPlayer. The constructor derives a lifetime from the spawn scale and picks the bottom
 * animation from the spawn index. For some indices it also picks a top-layer animation and frame,
 * then fixes the anchor point from the owner's anchor and the spawn anchor type. Each draw call
 * advances age by one, retreat steps it back, and isExpired compares age to lifetime unless the
 * bubble was dismissed. Because the sprites are static, constructing a bubble changes the
 * animation any other bubble draws with.
 */
package game;

import unnamed.Graphics;
import unnamed.Point;
import unnamed.SpawnInfo;
import unnamed.Viewport;

final class Bubble {
   private SpawnInfo spawnData;
   private EffectPlayer owner;
   private static byte[] bottomAnimations;
   private static short[] offsetXs;
   private static short[] offsetYs;
   private int drawX = 0;
   private int drawY = 0;
   private int anchorX = 100;
   private int anchorY = 100;
   private int age = 0;
   private int lifetime;
   private boolean dismissed;
   private int frame = -1;
   private boolean hasTopLayer;
   private int extraX;
   private int extraY;

   public Bubble(EffectPlayer owner, SpawnInfo spawn) {
      // Default lifetime is one and a half frameDelays; a non-zero spawn scale replaces it with
      // scale frameDelays, and the result is never below 24, e.g. frameDelay 10 with scale 0 gives
      // 15, raised to 24.
      this.lifetime = 3 * GameMain.frameDelay / 2;
      this.hasTopLayer = false;
      this.extraX = 0;
      this.extraY = 0;
      this.owner = owner;
      this.spawnData = spawn;
      // On stage type 0 a player in state 22 overrides the per-kind offsets; kinds not listed keep
      // 0,0.
      if(StageManager.getStageType() == 0) {
         if(StageManager.player.getState() == 22) {
            this.drawX = 40;
            this.drawY = 40;
         } else if(spawn.kind == 112) {
            this.drawX = 16;
            this.drawY = -12;
         } else if(spawn.kind == 114) {
            this.drawX = -28;
         } else if(spawn.kind == 116) {
            this.drawX = 32;
         } else if(spawn.kind == 147) {
            this.drawX = -28;
         }
      }

      if(spawn.scale != 0) {
         this.lifetime = GameMain.frameDelay * spawn.scale;
      }

      this.lifetime = this.lifetime > 24?this.lifetime:24;
      EffectPlayer.prepare();
      EffectPlayer.bottomSprite.setFrame(0);
      // spawnData.index selects from bottomAnimations and so must be 0 to 10.
      EffectPlayer.bottomSprite.setAnimation(bottomAnimations[this.spawnData.index]);
      if(this.spawnData.index != 0 && this.spawnData.index != 1 && this.spawnData.index != 4 && this.spawnData.index != 5) {
         if(this.spawnData.index != 2 && this.spawnData.index != 3) {
            if(this.spawnData.index == 8) {
               EffectPlayer.bottomSprite.setAnimation(1);
               EffectPlayer.bottomSprite.setFrame(3);
               this.extraX -= 16;
               this.extraY += 16;
            } else if(this.spawnData.index == 10) {
               EffectPlayer.bottomSprite.setAnimation(15);
            }
         } else {
            EffectPlayer.topSprite.setAnimation(1);
            this.hasTopLayer = true;
            this.frame = 0;
            this.extraX = 0;
            if(this.spawnData.index == 3) {
               this.frame = 2;
            }
         }
      } else {
         // Indices 0 and 1 use top animation 14 and indices 4 and 5 use animation 0; the frame and
         // extra offset then differ per index, with index 4 keeping frame 0 and no offset.
         if(this.spawnData.index != 0 && this.spawnData.index != 1) {
            EffectPlayer.topSprite.setAnimation(0);
         } else {
            EffectPlayer.topSprite.setAnimation(14);
         }

         this.hasTopLayer = true;
         this.frame = 0;
         this.extraX = 0;
         this.extraY = 0;
         if(this.spawnData.index == 0) {
            this.extraX = 2;
         } else if(this.spawnData.index == 1) {
            this.frame = 2;
            this.extraX = -2;
         } else if(this.spawnData.index == 5) {
            this.frame = 6;
            this.extraX = 0;
         }
      }

      // spawn.anchorType indexes both offset tables and must be 0 to 5; for types 2 to 4 the
      // height comes from the anchor's hitbox top less 20 when a hitbox exists. With no anchor the
      // point stays at 100,100.
      if(owner.anchor != null) {
         this.anchorX = owner.anchor.posX + offsetXs[spawn.anchorType];
         if(spawn.anchorType != 2 && spawn.anchorType != 3 && spawn.anchorType != 4) {
            this.anchorY = owner.anchor.posY + offsetYs[spawn.anchorType];
         } else if(owner.anchor.getHitbox() != null) {
            this.anchorY = owner.anchor.posY + owner.anchor.getHitbox()[1] - 20;
         } else {
            this.anchorY = owner.anchor.posY + offsetYs[spawn.anchorType];
         }
      }

      this.dismissed = false;
   }

   public final boolean retreat() {
      --this.age;
      return false;
   }

   public final void markDismissed(boolean z) {
      this.dismissed = true;
   }

   /**
    * Both sprites are shared through EffectPlayer, so each draw sets the frame it needs and moves
    * the sprite on a tick afterwards.
    */
   public final void draw(Graphics graphics) {
      Point point = Viewport.getScroll();
      if(EffectPlayer.topSprite != null && this.hasTopLayer) {
         EffectPlayer.topSprite.setFrame(this.frame);
         EffectPlayer.topSprite.draw(graphics, -point.x + this.anchorX + this.extraX + this.drawX, this.drawY - point.y + this.anchorY + this.extraY);
         EffectPlayer.topSprite.update();
         EffectPlayer.topSprite.setLooping(true);
      }

      if(EffectPlayer.bottomSprite != null) {
         EffectPlayer.bottomSprite.draw(graphics, -point.x + this.anchorX + this.drawX, this.drawY - point.y + this.anchorY);
         EffectPlayer.bottomSprite.update();
         EffectPlayer.bottomSprite.setLooping(true);
      }

      ++this.age;
   }

   /**
    * A dismissed bubble never reports expiry, whatever its age.
    */
   public final boolean isExpired() {
      return !this.dismissed && this.age >= this.lifetime;
   }

   static {
      byte[] indices = new byte[11];
      indices[0] = 9;
      indices[1] = 8;
      indices[2] = 7;
      indices[3] = 5;
      indices[4] = 6;
      indices[5] = 11;
      indices[6] = 2;
      indices[7] = 3;
      indices[8] = 1;
      indices[9] = 0;
      indices[10] = 15;
      bottomAnimations = indices;
      short[] offsets = new short[6];
      offsetXs = offsets;
      offsets[0] = -30;
      offsetXs[1] = 30;
      offsetXs[2] = -30;
      offsetXs[3] = 30;
      offsetXs[4] = 0;
      offsetXs[5] = 0;
      offsetYs = new short[]{-20, -20, -80, -80, -80, 10};
   }
}
