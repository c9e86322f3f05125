/*
 * Holds a sprite with a short x/y offset and a duration, each copied from the constructor
 * arguments.
 */
package game;

import unnamed.Sprite;

final class Bomb {

	Sprite sprite;

  public short offsetX;
  public short offsetY;
  public int duration;

  public Bomb(BattleStage battleStage, Sprite sprite, short offsetX, short offsetY,
    int duration) {
    this.sprite = sprite;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.duration = duration;
  }
}
