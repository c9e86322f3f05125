/*
 * Plays a one-shot sprite animation pinned to an owner entity. Each render draws it at the owner's
 * position, steps the animation, and sets visible once the animation finishes, or at once when
 * there is no owner. Palette images are cached in a static array shared by all effects and counted
 * by paletteUsers, so that release can clear slots 1 and 2 when the count falls to zero.
 */
package game;

import unnamed.Graphics;
import unnamed.Image;
import unnamed.Point;
import unnamed.Sprite;
import unnamed.Viewport;

final class Effect extends Entity {

  /* ===== References ===== */
  private Entity owner;
  private static int paletteUsers;
  /**
   * Indexed by palette id, so only ids 1 and 2 can be cached; slot 0 is never filled here.
   */
  private static Image[] palettes = new Image[3];

  /* ===== Initialization ===== */
  public Effect(Entity owner, byte dir, int anim, int paletteId) {
    this.owner = owner;
    direction = dir;
    sprite = new Sprite(StageManager.getCachedData(5));

    // An id of 0 or less, or a disabled effect, keeps the sprite's own image and is not counted as
    // a palette user.
    if (paletteId > 0 && enabled) {
      paletteUsers++;
      if (palettes[paletteId] == null) { //Dont Load several times
        palettes[paletteId] = ImageLoader.load("/ef/effect_" + paletteId + ".pal");
      }

      sprite.setImage(0, palettes[paletteId]);
    }

    sprite.setSequence(0);
    sprite.setAnimation(anim);
  }

  public final void onAiTick() {
  }

  public final void release() {
    /* Drop the shared palettes once the last effect using them is gone */
    if (paletteUsers > 0 && --paletteUsers <= 0) {
      paletteUsers = 0;
      palettes[1] = null;
      palettes[2] = null;
    }

    super.release();
  }

  public final void render(Graphics g) {
    Point cp = Viewport.getScroll();
    if (owner != null && !visible) {
      int pt = 0;
      if (direction == 2) {
        // Direction 2 mirrors the effect (transform 2). Every other direction uses 0.
        pt = 2;
      }
      sprite.setTransform(pt);

      // Centres the effect vertically on the owner's hitbox. For example, posY 100 with hitbox top
      // -20 and height 16 gives 100 - 20 + 8 = 88; without a hitbox posY is used.
      int drawY = owner.posY;
      if (owner.getHitbox() != null) {
        drawY = owner.posY + owner.getHitbox()[1] + (owner.getHitbox()[3] / 2);
      }
      // World coordinates become screen coordinates by subtracting the viewport scroll.
      sprite.draw(g, owner.posX - cp.x, drawY - cp.y);
      sprite.update();
      if (sprite.isFinished()) {
        visible = true;
      }
      return;
    }
    visible = true;
  }
}
