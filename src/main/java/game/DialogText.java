/*
 * Reveals a speaker's wrapped dialog text two lines at a time and scrolls on to later lines inside
 * a band near the bottom of the world area. The constructor wraps the selected label into lines.
 * Each frame the caller then calls draw, which prints the visible part and sets revealDone, and
 * advance, which steps a three-mode machine: 0 reveals one more character per call, 1 waits, and 2
 * scrolls the text up before loading the next line. advance reads revealDone, so draw must run
 * between advance calls for a reveal to end.
 */
package game;

import unnamed.Graphics;
import unnamed.PanelConfig;

public final class DialogText
{
	private boolean revealDone;
	private int charCount;
	private int baseX;
	private String[] lines;
	private short waitTicks;
	private byte lineIndex;
	private boolean finished;
	private static short scrollLimit;
	private byte mode;
	private String currentText;
	private int scrollY;
	/** The speakers' names, by the speaker numbers of the dialog lines. */
	static String[] characterNames;

	public DialogText(EffectPlayer host, PanelConfig config, int side) {
		this.revealDone = false;
		this.charCount = 0;
		this.baseX = 0;
		this.waitTicks = 0;
		this.lineIndex = 0;
		this.finished = false;
		this.mode = 0;
		this.scrollY = DialogText.scrollLimit;
		EffectPlayer.prepare();
		this.charCount = 0;
		this.lines = GameUtils.wrapText(EffectPlayer.labels[config.index], GameMain.layoutWidths[3]);
		this.baseX = ((side == 0) ? 86 : 12);
		this.lineIndex = 0;
		this.mode = 0;
		this.loadLine();
		// loadLine leaves charCount at the first line's length, so it is zeroed again to start the
		// reveal from an empty line.
		this.charCount = 0;
	}

	public final void draw(final Graphics graphics) {
		graphics.setFont(0);
		if (StageManager.getStageType() == 0 || StageManager.getStageType() == 9) {
			graphics.setColor(76, 0, 0);
		}
		else {
			graphics.setColor(153, 255, 255);
		}
		if (this.mode == 2) {
			// While scrolling, drawing is clipped to the 70-pixel band from scrollLimit down, so a
			// row pushed above scrollLimit disappears; the clip is reset to the whole world at the
			// end.
			graphics.setClip(0, DialogText.scrollLimit, GameConfig.WORLD_W, 70);
		}
		if (EffectPlayer.labels != null && this.currentText != null) {
			// Shows the current line and the one below it, cut off after charCount characters
			final String first = this.lines[this.lineIndex];
			int total = first.length();
			boolean hasNext = false;
			if (this.lineIndex < this.lines.length - 1) {
				total += this.lines[this.lineIndex + 1].length();
				hasNext = true;
			}
			// Example: lines of 10 and 8 characters give total 18; charCount 12 shows all of the
			// first and 2 characters of the second, and revealDone turns true from charCount 18.
			if (this.charCount >= total) {
				graphics.drawString(first, this.baseX, this.scrollY, 0);
				if (hasNext) {
					graphics.drawString(this.lines[this.lineIndex + 1], this.baseX, this.scrollY + 17, 0);
				}
			}
			else if (this.charCount < first.length()) {
				graphics.drawString(first.substring(0, this.charCount), this.baseX, this.scrollY, 0);
			}
			else {
				graphics.drawString(first, this.baseX, this.scrollY, 0);
				if (hasNext) {
					graphics.drawString(this.lines[this.lineIndex + 1].substring(0, this.charCount - first.length()), this.baseX, this.scrollY + 17, 0);
				}
			}
			this.revealDone = (this.charCount >= total);
		}
		graphics.setClip(0, 0, GameConfig.WORLD_W, GameConfig.WORLD_H);
	}

	private void loadLine() {
		this.currentText = this.lines[this.lineIndex];
		this.charCount = this.currentText.length();
		if (this.lineIndex < this.lines.length - 1) {
			this.currentText = new StringBuffer().append(this.currentText).append(this.lines[this.lineIndex + 1]).toString();
		}
	}

	public final boolean advance() {
		if (this.finished) {
			return this.finished;
		}
		if (this.mode == 0) {
			if (this.revealDone) {
				// The reveal is the last one when the current pair holds the final two lines or
				// the text has only one line; otherwise it waits one step before scrolling.
				if (this.lineIndex != this.lines.length - 2 && this.lines.length != 1) {
					this.mode = 1;
					this.waitTicks = 0;
				}
				else {
					this.finished = true;
				}
			}
			else {
				++this.charCount;
			}
		}
		else if (this.mode == 1) {
			++this.waitTicks;
			if (this.waitTicks >= 1) {
				// A following line that is a single space counts as no more text, so the wait ends
				// without scrolling.
				final boolean hasMore = this.lineIndex + 2 < this.lines.length && !this.lines[this.lineIndex + 2].equals(" ");
				if (hasMore) {
					this.mode = 2;
				}
				else {
					this.mode = 0;
					if (this.lineIndex == this.lines.length - 1) {
						this.finished = true;
					}
					else {
						// charCount takes the length of the line two ahead before single-space
						// lines are skipped, so that many characters show at once rather than
						// being revealed.
						this.lineIndex += 2;
						this.currentText = this.lines[this.lineIndex];
						this.charCount = this.currentText.length();
						while (this.currentText.equals(" ") && this.lineIndex < this.lines.length - 1) {
							this.currentText = this.lines[++this.lineIndex];
						}
						if (this.lineIndex < this.lines.length - 1) {
							this.currentText = new StringBuffer().append(this.currentText).append(this.lines[this.lineIndex + 1]).toString();
						}
					}
				}
			}
		}
		else if (this.mode == 2) {
			// Moves 2 pixels per call; from scrollLimit it takes 9 calls to rise 18 pixels, past
			// the 17-pixel row spacing, and then the next line becomes the top row and its reveal
			// restarts from zero.
			this.scrollY -= 2;
			if (this.scrollY + 17 <= DialogText.scrollLimit) {
				this.scrollY = DialogText.scrollLimit;
				this.mode = 0;
				++this.lineIndex;
				while (this.lineIndex < this.lines.length && this.lines[this.lineIndex].equals(" ")) {
					++this.lineIndex;
				}
				this.mode = 0;
				this.charCount = 0;
				this.loadLine();
				this.revealDone = false;
			}
		}
		return this.finished;
	}

	static {
		// Works out to HIDDEN_Y - 48, the y of the top text row; a row counts as scrolled away
		// once it rises 17 pixels above it.
		DialogText.scrollLimit = (short) (SlidePanel.HIDDEN_Y - 70 + 14 + 8);
		characterNames = new String[] { "\u94f6\u72d0\u5927\u5e08", "\u51ef\u745f\u7433", "Diana", "", "Dragon Mask", "", "Honoka" };
	}
}
