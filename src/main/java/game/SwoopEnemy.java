/*
 * Drives a one-shot enemy through states set by setState2: 23 flies up and away until it is off
 * the view, and 27 keeps it hidden. onDeath moves it to a screen edge and starts 24, which dives
 * toward a target point with growing speed. States 25 and 26 then wait on a tick counter before
 * visible is set. The height field serves as that counter, and setState2 zeroes it on every
 * change.
 */
package game;

import unnamed.Graphics;
import unnamed.MathUtil;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.Viewport;

final class SwoopEnemy extends Actor
{
	private int swoopSpeed;
	private int chargeSpeed;
	private int targetX;
	private int targetY;
	private int entryTicks;
	private int exitTicks;
	private int lastVelX;

	public SwoopEnemy(final int x, final int y, final byte direction, final int targetX, final int targetY) {
		super(x, y, direction);
		this.swoopSpeed = 40;
		this.chargeSpeed = 3;
		// Both waits scale with frameDelay and are counted in onTick calls.
		this.entryTicks = 3 * GameMain.frameDelay;
		this.exitTicks = 2 * GameMain.frameDelay;
		this.lastVelX = 0;
		Entity entity = this;
		final SpriteData cachedData = StageManager.getCachedData(3);
		if (entity.sprite == null) {
			entity.sprite = new Sprite(cachedData);
		}
		this.spriteLayer = 80;
		this.setState2((byte)23);
		this.targetX = targetX;
		this.targetY = targetY;
		this.width = 6;
		this.team = -1;
		this.frozen = true;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final void render(final Graphics graphics) {
		boolean draw = true;
		// Blink while waiting to leave
		if (this.getState() == 26 && this.height % 2 == 1) {
			draw = false;
		}
		// State 27 is never drawn.
		if (27 == this.getState()) {
			draw = false;
		}
		if (draw) {
			super.render(graphics);
		}
	}

	protected final void clampVelocity() {
	}

	public final void onDeath() {
		this.setState2((byte)24);
		if (this.owner != null) {
			this.owner.onDeath();
		}
		// Re-enters from the side it flew toward: after a leftward swoop the hitbox's left edge is
		// placed at the view's right edge, otherwise its right edge is placed at the view's left
		// edge.
		if (this.lastVelX < 0) {
			this.posX = Viewport.scroll.x + GameConfig.WORLD_W;
			this.posX -= this.hitbox[0];
		}
		else {
			this.posX = Viewport.scroll.x;
			this.posX -= this.hitbox[0] + this.hitbox[2];
		}
	}

	public final void onTick() {
		if (this.getState() == 23) {
			this.velocityX = ((this.direction == 8) ? -1 : 1) * this.swoopSpeed;
			// With swoopSpeed 40 it rises 50 per tick while moving 40 sideways.
			this.velocityY = -5 * this.swoopSpeed / 4;
			final boolean aboveView = this.posY + this.hitbox[1] + this.hitbox[3] <= Viewport.scroll.y;
			final boolean offScreen = !GameUtils.rectsOverlap(this.posX + this.hitbox[0], this.posY + this.hitbox[1], this.hitbox[2], this.hitbox[3], Viewport.scroll.x, Viewport.scroll.y, GameConfig.WORLD_W, GameConfig.WORLD_H);
			if (aboveView && offScreen) {
				this.lastVelX = this.velocityX;
				this.setState2((byte)27);
			}
		}
		else if (this.getState() == 24) {
			final int dx = MathUtil.abs(this.targetX - this.posX);
			final int dy = MathUtil.abs(this.targetY - this.posY);
			// A targetX of 0, or a shot right above its target, uses a fixed scaled divisor so the
			// vertical speed does not depend on horizontal distance.
			final int divisor = (this.targetX == 0 || dx == 0) ? GameUtils.identity(20) : dx;
			this.velocityX = ((this.direction == 8) ? -1 : 1) * this.chargeSpeed;
			// Vertical speed keeps the dy:dx slope, so dx 100, dy 50 and chargeSpeed 3 give 1;
			// chargeSpeed grows by 1 each tick, so both components accelerate.
			this.velocityY = this.chargeSpeed * dy / divisor;
			++this.chargeSpeed;
			// Once the hitbox bottom reaches targetY, the bottom is snapped exactly onto targetY
			// and motion stops.
			if (this.posY + this.hitbox[1] + this.hitbox[3] >= this.targetY) {
				this.setState2((byte)25);
				this.posY = this.targetY - (this.hitbox[1] + this.hitbox[3]);
				this.clearVelocity();
			}
		}
		else if (this.getState() == 25) {
			this.clearVelocity();
			++this.height;
			if (this.height >= this.entryTicks) {
				this.setState2((byte)26);
			}
		}
		else if (this.getState() == 26) {
			this.clearVelocity();
			++this.height;
			if (this.height >= this.exitTicks) {
				this.visible = true;
			}
		}
		else {
			this.clearVelocity();
		}
	}

	public final boolean isRetreating() {
		if (this.getState() == 27) {
			return true;
		}
		return false;
	}

	public final void setState2(final byte state) {
		// Zeroing height here restarts the wait counter of states 25 and 26 on each state change.
		this.height = 0;
		this.pendingAttack = 1;
		super.setState2(state);
		this.animId = 18;
		// Animation 14 plays for state 23, 16 for 24 and 18 for every other state, always without
		// looping.
		if (state == 23) {
			this.animId = 14;
		}
		else if (state == 24) {
			this.animId = 16;
		}
		this.sprite.setAnimation(this.animId);
		this.sprite.setLooping(false);
		this.onStateEnter();
	}
}
