/*
 * Simulates up to ten falling sprites in parallel arrays, with alive marking the used slots and
 * the caller's state value choosing the spawn pattern. Each update spawns at most one sprite per
 * group into its first free slot. It then moves every live sprite down 4 pixels with a
 * side-to-side drift and frees it once it passes the world's bottom.
 */
package game;

import unnamed.RandomUtil;

final class SpriteField
{
	private short spawnMaxX;
	private short killY;
	private int tick;
	public int state;
	public int aux;
	public boolean[] alive;
	public int[] xs;
	public int[] ys;
	public int[] frames;
	private int[] velocities;

	public SpriteField() {
		this.spawnMaxX = (short) GameConfig.WORLD_W;
		this.killY = (short) GameConfig.WORLD_H;
		this.tick = 0;
		this.state = 0;
		this.aux = 0;
		this.alive = new boolean[10];
		this.xs = new int[10];
		this.ys = new int[10];
		this.frames = new int[10];
		this.velocities = new int[10];
		this.tick = 0;
		this.state = 0;
	}

	public final void update() {
		++this.tick;
		switch (this.state) {
			case 0:
			case 1: {
				if (this.state == 0) {
					// State 0 fills slots 0 to 4 every 25 ticks at y 0 and slots 5 to 9 every 16
					// ticks at y -10; state 1 fills only the second group, at y 0.
					if (this.tick % 25 == 0) {
						for (int i = 0; i < 5; ++i) {
							if (!this.alive[i]) {
								this.frames[i] = RandomUtil.nextBelow(7);
								// x adds 60 to a random draw bounded by WORLD_W - 120.
								this.xs[i] = (short)(RandomUtil.nextBelow(this.spawnMaxX - 120) + 60);
								this.ys[i] = 0;
								this.velocities[i] = (short)((RandomUtil.nextBelow(20) + 20) * ((RandomUtil.nextBelow(2) == 0) ? 1 : -1));
								this.alive[i] = true;
								break;
							}
						}
					}
					if (this.tick % 16 == 0) {
						for (int j = 5; j < 10; ++j) {
							if (!this.alive[j]) {
								this.frames[j] = RandomUtil.nextBelow(7);
								this.xs[j] = (short)(RandomUtil.nextBelow(this.spawnMaxX - 120) + 60);
								this.ys[j] = -10;
								this.velocities[j] = (short)((RandomUtil.nextBelow(20) + 20) * ((RandomUtil.nextBelow(2) == 0) ? 1 : -1));
								this.alive[j] = true;
								break;
							}
						}
					}
					break;
				}
				if (this.tick % 16 == 0) {
					for (int k = 5; k < 10; ++k) {
						if (!this.alive[k]) {
							this.frames[k] = RandomUtil.nextBelow(7);
							this.xs[k] = (short)(RandomUtil.nextBelow(this.spawnMaxX - 120) + 60);
							this.ys[k] = 0;
							this.velocities[k] = (short)((RandomUtil.nextBelow(20) + 20) * ((RandomUtil.nextBelow(2) == 0) ? 1 : -1));
							this.alive[k] = true;
							break;
						}
					}
				}
				break;
			}
			case 2: {
				break;
			}
			// Clears every slot and falls through to return, so no motion step runs; state 2
			// spawns nothing but keeps moving the live sprites.
			case 3: {
				for (int i = 0; i < 10; ++i) {
					this.alive[i] = false;
				}
			}
			default: {
				return;
			}
		}
		for (int i = 0; i < 10; ++i) {
			if (this.alive[i]) {
				this.ys[i] += 4;
				// velocity is a countdown: each tick moves x 2 pixels against its sign and steps
				// it toward 0, so 20 drifts x by -40 over 20 ticks; at 0 a new, smaller countdown
				// with a random sign is drawn.
				if (this.velocities[i] == 0) {
					this.velocities[i] = (short)((RandomUtil.nextBelow(4) + 5) * ((RandomUtil.nextBelow(2) == 0) ? 1 : -1));
				}
				else if (this.velocities[i] > 0) {
					--this.velocities[i];
					this.xs[i] -= 2;
				}
				else if (this.velocities[i] < 0) {
					++this.velocities[i];
					this.xs[i] += 2;
				}
				if (this.ys[i] > this.killY) {
					this.alive[i] = false;
				}
				if (this.tick % 2 == 1) {
					// Advances the frame every second tick, wrapping 6 back to 0.
					this.frames[i] = (++this.frames[i] + 7) % 7;
				}
			}
		}
	}
}
