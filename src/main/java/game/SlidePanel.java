/*
 * Animates a dialog panel on and off screen: a background strip rises from below, a portrait
 * slides in from the side given by config.side, and then a name plate slides from x = -180 to 0.
 * update moves each part by a fixed step per call and returns true once the current opening or
 * closing has finished. close re-arms the same flags so that update runs the reverse motions. draw
 * shows the name plate and label only after both the strip and the portrait have arrived.
 */
package game;

import unnamed.Graphics;
import unnamed.PanelConfig;

final class SlidePanel
{
	private byte stage;
	protected PanelConfig config;
	private EffectPlayer host;
	private int side;
	private boolean showColBox;
	private boolean showLabel;
	private int portraitHeight;
	private int screenY;
	/**
	 * Resting y of the background strip; the strip starts 70 pixels lower, and DialogText derives
	 * its text rows from this value.
	 */
	static final short HIDDEN_Y = GameConfig.WORLD_H;
	private int startX;
	private int targetX;
	private int phase;
	private int delta;
	private int limit;
	private byte line;
	private boolean closing;
	private short labelOffset;
	private short[] sideOffsets;

	public SlidePanel(EffectPlayer host, PanelConfig config) {
		this.stage = 0;
		this.side = 0;
		this.showColBox = true;
		this.showLabel = true;
		this.portraitHeight = 0;
		this.screenY = GameConfig.WORLD_H + 70;
		this.startX = 0;
		this.targetX = 0;
		this.phase = 0;
		this.delta = 0;
		this.limit = 0;
		this.line = 0;
		this.closing = false;
		this.labelOffset = (short) (GameConfig.WORLD_H - 73);
		this.sideOffsets = new short[] { 88, 37 };
		this.config = config;
		this.host = host;
		this.line = (byte) this.config.index;
		EffectPlayer.select(this.config.index);
		EffectPlayer.init();
		// Without an image portraitHeight stays 0, so the start and target x of the portrait both
		// fall on the screen edge of its side.
		if (EffectPlayer.panelImage != null) {
			this.portraitHeight = EffectPlayer.panelImage.getHeight();
		}
		this.side = this.config.side;
		if (this.side == 0) {
			this.startX = -this.portraitHeight / 2;
		}
		else {
			this.startX = GameConfig.WORLD_W + this.portraitHeight;
		}
		// delta is the name plate's x; limit keeps the starting -180 so that closing knows when
		// the plate has slid back out.
		this.delta = -180;
		this.limit = this.delta;
		this.targetX = this.side == 1 ? GameConfig.WORLD_W - this.portraitHeight / 2 : this.portraitHeight / 2;
	}

	public final void close(final int value) {
		if (this.closing) {
			return;
		}
		// Re-arms both slide flags and resets stage so that update runs the exit motions and
		// reports done only after they finish; any later call returns at once.
		this.closing = true;
		if (this.closing) {
			this.showColBox = true;
			this.showLabel = true;
			this.stage = 0;
		}
	}

	public final void draw(final Graphics graphics) {
		int firstFrame = 3;
		int labelShift = 1;
		if (StageManager.getStageType() == 0 || StageManager.getStageType() == 9) {
			firstFrame = 0;
			labelShift = -3;
		}
		EffectPlayer.sprite.setFrame(firstFrame + 0);
		EffectPlayer.sprite.draw(graphics, 0, this.screenY);
		if (!this.showLabel && !this.showColBox) {
			// Frames firstFrame+1 and firstFrame+2 serve sides 0 and 1; stage types 0 and 9 use
			// frames 0 to 2, others use 3 to 5.
			EffectPlayer.sprite.setFrame(firstFrame + ((this.side == 0) ? 1 : 2));
			EffectPlayer.sprite.draw(graphics, this.delta, GameConfig.WORLD_H);
			this.host.drawLabel(graphics, this.delta + this.sideOffsets[this.side] + 8, this.labelOffset + labelShift, EffectPlayer.labelId(this.line), 17);
		}
		GameUtils.drawImage(graphics, EffectPlayer.panelImage, this.startX, GameConfig.WORLD_H, 33);
	}

	public final boolean update() {
		if (!this.closing) {
			if (this.showColBox) {
				// Starting from WORLD_H + 70 in steps of 8, the strip arrives after 9 calls and is
				// clamped to HIDDEN_Y.
				this.screenY -= 8;
				if (this.screenY <= HIDDEN_Y) {
					this.screenY = HIDDEN_Y;
					this.showColBox = false;
				}
			}
			if (this.showLabel) {
				if (this.side == 0) {
					this.startX += 13;
					if (this.startX >= this.targetX) {
						this.startX = this.targetX;
						this.showLabel = false;
					}
				}
				else {
					this.startX -= 13;
					if (this.startX <= this.targetX) {
						this.startX = this.targetX;
						this.showLabel = false;
					}
				}
			}
			if (!this.showColBox && !this.showLabel) {
				// Starting from -180 in steps of 13, the plate reaches 0 after 14 calls; stage -1
				// then lets update return true.
				this.delta += 13;
				if (this.delta >= 0) {
					this.delta = 0;
					this.stage = -1;
				}
			}
		}
		else {
			if (this.showColBox) {
				this.screenY += 8;
				if (this.screenY >= GameConfig.WORLD_H + 70) {
					this.showColBox = false;
				}
			}
			if (this.showLabel) {
				if (this.side == 1) {
					this.startX += 13;
					if (this.startX - this.portraitHeight / 2 > GameConfig.WORLD_W) {
						this.showLabel = false;
					}
				}
				else {
					this.startX -= 13;
					if (this.startX < -this.portraitHeight / 2) {
						this.showLabel = false;
					}
				}
			}
			// The plate moves out by 26 per call from the first closing call, taking 7 calls from
			// 0 back to limit, whether or not the other two flags have cleared.
			this.delta -= 26;
			if (this.delta <= this.limit) {
				this.stage = -1;
			}
		}
		return !this.showLabel && !this.showColBox && this.stage < 0;
	}
}
