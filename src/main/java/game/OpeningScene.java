/*
 * Scripted intro sequence keyed to the current frame of a Timeline-driven Engine. update reads the
 * frame and advances motion (scroll offsets, spawning and moving explosion particles) only when
 * the frame value changes. It also loads or drops images at fixed frames, then ticks the engine.
 * render reads the same frame and picks one drawing branch by frame range, layering the engine
 * output with preloaded sprites, lane strips, particles and alpha fades. The sprites array and
 * offsets are shared: update moves and frees them and render draws them, so an image may be
 * released only after the last range that draws it.
 */
package game;

import java.util.Vector;

import unnamed.Graphics;
import unnamed.Image;
import unnamed.MathUtil;
import unnamed.RandomUtil;
import unnamed.ResourceLoader;

public final class OpeningScene {
    Engine engine;
    Timeline atlas;
    private int width = 240;
    private int height = 320;
    Image[] sprites;
    /**
     * Starts at -1 so the first update treats its frame as new.
     */
    private int lastState = -1;
    /**
     * Row 2 gives 104..119 for the downward slide of sprites[4] and 104..124 for drawing it. Row 3
     * gives 112..139 for the climb of sprites[3].
     */
    private short[][] stateRanges = {{}, {}, {104, 119, 124}, {112, 139}, {161, 165}, {167}};
    private int frameCount = 0;

    /**
     * Row 0 holds one value per frame for 94..103, subtracted from 255 to give the black overlay's
     * alpha. Row 2 holds the white flash alpha for frames 161..165.
     */
    private int[][] alphaTable = {{69, 92, 115, 139, 162, 185, 208, 231, 255, 255}, {19}, {127, 255, 191, 127, 63}};
    /**
     * speeds[0] is the pixels per frame the near layers scroll from frame 104; speeds[2] is the
     * per-frame step of offsets[4].
     */
    private short[] speeds = {15, 20, 1};
    /**
     * Vertical positions: [0] sprites[0], [1] lane strips, [2] sprites[2], [3] sprites[4] and [4]
     * sprites[3]. Update moves the last two, and [4] is clamped at 0.
     */
    private int[] offsets = {118, 243, 202, -120, -26};
    /**
     * Source rectangles (x, y, width, height) inside sprites[1]. laneIndex maps each of the five
     * lanes to one of them, laneOffsets gives the x of the plain copy and laneX the x of the
     * mirrored copy.
     */
    private final short[][] laneRects = {{0, 0, 50, 138}, {53, 18, 43, 120}, {107, 35, 34, 102}, {161, 50, 26, 87}, {213, 68, 23, 69}};
    private final int[] laneOffsets = {43, 26, 0, -25, 68};
    /**
     * Field initialisers run in declaration order, so width is already 240 here, giving x values
     * 180, 204, 225, 234 and 188.
     */
    private final int[] laneX = {this.width - 60, this.width - 36, this.width - 15, this.width - 6, this.width / 2 + 68};
    private final short[] laneIndex = {2, 1, 0, 0, 3};
    private int bannerY = 80;
    /**
     * Live Slope particles, spawned during frames 130..139, moved in update and drawn by
     * renderSlopes.
     */
    private Vector slopes = new Vector();
    /**
     * Source rectangles in sprites[7]; renderSlopes picks one at random for each particle on each
     * draw.
     */
    private final short[][] explosionFrames = {{3, 0, 15, 11}, {18, 0, 8, 12}, {26, 0, 10, 12}, {0, 11, 13, 13}, {13, 12, 13, 11}, {29, 13, 9, 10}};

    public OpeningScene() {
        // The engine is built on the timeline, so the atlas must exist first.
        this.atlas = new Timeline("/op/op.kti");
        this.engine = new Engine(this.atlas);
        this.engine.loadDirectory("/op/pictures");

        // Slots are filled from numbered pictures in no fixed order, and slot 7 stays empty until
        // frame 128. If a load throws, the loads after it are skipped and those slots remain null.
        this.sprites = new Image[12];
        try {
            this.sprites[0] = Image.load(ResourceLoader.open("/op/pictures/" + 3 + ".png"));
            this.sprites[1] = Image.load(ResourceLoader.open("/op/pictures/" + 4 + ".png"));
            this.sprites[2] = Image.load(ResourceLoader.open("/op/pictures/" + 5 + ".png"));
            this.sprites[3] = Image.load(ResourceLoader.open("/op/pictures/" + 2 + ".png"));
            this.sprites[4] = Image.load(ResourceLoader.open("/op/pictures/" + 6 + ".png"));
            this.sprites[5] = Image.load(ResourceLoader.open("/op/pictures/" + 13 + ".png"));
            this.sprites[6] = Image.load(ResourceLoader.open("/op/pictures/" + 8 + ".png"));
            this.sprites[11] = Image.load(ResourceLoader.open("/op/pictures/" + 11 + ".png"));
            this.sprites[8] = Image.load(ResourceLoader.open("/op/pictures/" + 10 + ".png"));
            this.sprites[10] = Image.load(ResourceLoader.open("/op/pictures/" + 12 + ".png"));
            this.sprites[9] = Image.load(ResourceLoader.open("/op/pictures/" + 9 + ".png"));
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    public final void update() {
        final int currentStage = this.engine.getFrame();
        // Motion and spawning advance once per distinct frame value, so repeated update calls on
        // the same frame don't move anything twice.
        if (this.lastState != currentStage) {
            if (currentStage >= this.stateRanges[3][0] && currentStage <= this.stateRanges[3][1]) {
                // Moves sprites[3] down 1 pixel per frame, capped at 0. Starting from -26 it
                // reaches 0 after 26 of the frames in 112..139 and stays there.
                this.offsets[4] += this.speeds[2];
                this.offsets[4] = ((this.offsets[4] >= 0) ? 0 : this.offsets[4]);
            }
            if (currentStage >= this.stateRanges[2][0] && currentStage <= this.stateRanges[2][1]) {
                // Slides sprites[4] down 13 pixels per frame across 104..119.
                this.offsets[3] += 13;
            }
            // Each frame from 130 to 139 adds a burst of between 4 and 9 particles. Particle i
            // takes its x from the i-th of count equal slices of roughly 0..50, and its height
            // above the bottom edge from the i-th slice of -40..160. For count 5 the slices are 10
            // and 40 wide, so particle 2 gets x in 20..30 and y = 320 - (40..80).
            if (currentStage >= 130 && currentStage < 140) {
                final int count = RandomUtil.nextBetween(4, 9);
                final int[] yBand = {-40, 160};
                final int[] xBand = {-50, 0};
                final int ySlice = (yBand[1] - yBand[0]) / count;
                final int xSlice = (xBand[1] - xBand[0]) / count;
                for (int i = 0; i < count; ++i) {
                    final Slope e = new Slope(this, this, RandomUtil.nextBetween(xSlice * i, xSlice * (i + 1)), this.height - RandomUtil.nextBetween(yBand[0] + ySlice * i, yBand[0] + ySlice * (i + 1)), this.width + RandomUtil.nextBetween(20, 80), -RandomUtil.nextBetween(-10, 40));
                    this.slopes.addElement(e);
                }
            }
            if (this.slopes != null && this.slopes.size() > 0) {
                // Walks backwards so removeElementAt doesn't shift particles not yet visited.
                // Positions are fixed-point, hence the comparison with toFixed(width). A particle
                // is dropped once x reaches the right edge or y is no longer above 0; otherwise
                // incrX is added to x and incrY subtracted from y.
                for (int j = this.slopes.size() - 1; j >= 0; --j) {
                    final Slope slope;
                    if ((slope = (Slope) this.slopes.elementAt(j)).baseX < MathUtil.toFixed(this.width) && slope.baseY > 0) {
                        slope.baseX += slope.incrX;
                        slope.baseY -= slope.incrY;
                    } else {
                        this.slopes.removeElementAt(j);
                    }
                }
            }
        }
        // sprites[7] holds the explosion frames that renderSlopes draws, so it is loaded before
        // particles first spawn at 130.
        if (currentStage == 128) {
            this.sprites[7] = Image.load(ResourceLoader.open("/op/pictures/hua.png"));
        }
        this.lastState = currentStage;
        // Each image is released after the last range that draws it: sprites[9] fades during
        // 32..48, [8] during 42..58, [11] during 52..68 and [10] during 62..78, and [5] is drawn
        // during 89..93.
        if (currentStage == 52) {
            this.sprites[9] = null;
        }
        if (currentStage == 62) {
            this.sprites[8] = null;
        }
        if (currentStage == 72) {
            this.sprites[11] = null;
        }
        if (currentStage == 82) {
            this.sprites[10] = null;
        }
        if (currentStage == 100) {
            this.sprites[5] = null;
        }
        // Ticked last, so everything above works on the frame value read before the engine
        // advances.
        this.engine.tick();
    }

    public final void render(final Graphics graphics) {
        ++this.frameCount;
        final int currentStage = this.engine.getFrame();
        // Frames 94..103 draw the three near layers on a dark fill under a black overlay. The
        // overlay alpha is 255 minus the table value, e.g. 186 at frame 94 and 0 at frames 102 and
        // 103.
        if (currentStage >= 94 && currentStage <= 103) {
            if (currentStage >= 94 && currentStage <= 119) {
                graphics.setColor(25, 29, 51);
                graphics.fillRect(0, 0, this.width, this.height);
            }
            graphics.drawImage(this.sprites[0], 0, this.offsets[0], 0);
            this.renderLanes(graphics, currentStage, this.offsets[1]);
            graphics.drawImage(this.sprites[2], 0, this.offsets[2], 0);
            final int n = 0;
            graphics.save();
            graphics.setColor(n);
            graphics.setAlpha(255 - this.alphaTable[0][currentStage - 94]);
            graphics.fillRect(n, n, this.width, this.height);
            graphics.restore();
        } else if (currentStage >= 104 && currentStage <= 111) {
            this.engine.render(graphics);
            this.renderSprite(graphics, currentStage);
            graphics.drawImage(this.sprites[0], 0, this.offsets[0] + this.speeds[0] * (currentStage - 104), 0);
            this.renderLanes(graphics, currentStage, this.offsets[1] + this.speeds[0] * (currentStage - 104));
            graphics.drawImage(this.sprites[2], 0, this.offsets[2] + this.speeds[0] * (currentStage - 104), 0);
        } else if (currentStage >= 112 && currentStage <= 119) {
            this.engine.render(graphics);
            this.renderSprite(graphics, currentStage);
            this.renderFade(graphics, currentStage);
            graphics.drawImage(this.sprites[0], 0, this.offsets[0] + this.speeds[0] * (currentStage - 104), 0);
            this.renderLanes(graphics, currentStage, this.offsets[1] + this.speeds[0] * (currentStage - 104));
            graphics.drawImage(this.sprites[2], 0, this.offsets[2] + this.speeds[0] * (currentStage - 104), 0);
        } else if (currentStage >= 120 && currentStage <= 124) {
            this.engine.render(graphics);
            this.renderSprite(graphics, currentStage);
            this.renderFade(graphics, currentStage);
        } else if (currentStage >= 125 && currentStage <= 160) {
            this.renderHighlight(graphics, currentStage);
            this.engine.render(graphics);
            this.renderSlopes(graphics);
        } else if (currentStage >= 161 && currentStage <= 165) {
            this.engine.render(graphics);
            this.renderHighlight(graphics, currentStage);
            this.renderSlopes(graphics);
            final int flashAlpha = this.alphaTable[2][currentStage - 161];
            graphics.save();
            graphics.setColor(16777215);
            graphics.setAlpha(flashAlpha);
            graphics.fillRect(0, 0, GameConfig.VIEW_W, GameConfig.VIEW_H);
            graphics.restore();
        } else {
            this.renderHighlight(graphics, currentStage);
            // Four images fade in and out ten frames apart, placed at x 0, 60, 120 and 180
            // (quarters of the 240 width).
            renderTinted(graphics, this.sprites[9], currentStage, 32, 39, 40, 48, 0);
            renderTinted(graphics, this.sprites[8], currentStage, 42, 49, 50, 58, this.width >> 2);
            renderTinted(graphics, this.sprites[11], currentStage, 52, 59, 60, 68, (this.width >> 2) << 1);
            renderTinted(graphics, this.sprites[10], currentStage, 62, 69, 70, 78, (this.width >> 2) * 3);
            this.engine.render(graphics);
            // sprites[5] is a strip of 12 equal frames. Its three rows use frames k, k+4 and k+8,
            // with k taken from array2, and the first and last of these five frames use alpha 127.
            // At frame 91, n3 is 2, so frames 1, 5 and 9 are drawn fully opaque.
            if (currentStage >= 89 && currentStage <= 93) {
                final int[] array = {127, 255, 255, 255, 127};
                final int[] array2 = {0, 0, 1, 2, 3};
                final int[] array3 = {0, 0, 0};
                final int n3 = currentStage - 89;
                final Image image = this.sprites[5];
                final int n4 = image.getWidth() / 12;
                final int n5 = image.getHeight();
                if (array[n3] != 255) {
                    graphics.save();
                    graphics.setAlpha(array[n3]);
                    graphics.drawRegion(image, array2[n3] * n4, 0, n4, n5, 0, 48 + array3[0], this.height, 36);
                    graphics.restore();
                } else {
                    graphics.drawRegion(image, array2[n3] * n4, 0, n4, n5, 0, 48 + array3[0], this.height, 36);
                }
                if (array[n3] != 255) {
                    graphics.save();
                    graphics.setAlpha(array[n3]);
                    graphics.drawRegion(image, (array2[n3] + 4) * n4, 0, n4, n5, 1, 118 + array3[1], 0, 0);
                    graphics.restore();
                } else {
                    graphics.drawRegion(image, (array2[n3] + 4) * n4, 0, n4, n5, 1, 118 + array3[1], 0, 0);
                }
                if (array[n3] != 255) {
                    graphics.save();
                    graphics.setAlpha(array[n3]);
                    graphics.drawRegion(image, (array2[n3] + 8) * n4, 0, n4, n5, 0, 173 + array3[2], this.height, 36);
                    graphics.restore();
                } else {
                    graphics.drawRegion(image, (array2[n3] + 8) * n4, 0, n4, n5, 0, 173 + array3[2], this.height, 36);
                }
            }
            this.renderSlopes(graphics);
            // Banner alpha rises 31 per frame from 169: 0 at 169 and 248 at 177. From 178 the
            // product exceeds 255 and the banner is drawn without alpha.
            if (currentStage >= 169) {
                if ((currentStage - 169) * 31 <= 255) {
                    graphics.save();
                    graphics.setAlpha((currentStage - 169) * 31);
                    graphics.drawImage(this.sprites[6], GameConfig.HALF_VIEW_W, this.bannerY, 17);
                    graphics.restore();
                } else {
                    graphics.drawImage(this.sprites[6], GameConfig.HALF_VIEW_W, this.bannerY, 17);
                }
            }
            if (currentStage >= 168 && currentStage <= 183) {
                // The shift binds after the subtraction, so fade is (frame - 167) * 16. Frame 168
                // gives alpha 239 on the white-tinted copy; frame 183 gives 256, clamped so the
                // alpha is 0, leaving only the plain banner.
                final int fade = currentStage - 167 << 4;
                graphics.save();
                graphics.setTint(255, 255, 255);
                graphics.setAlpha(255 - (fade >= 255 ? 255 : fade));
                graphics.drawImage(this.sprites[6], GameConfig.HALF_VIEW_W, this.bannerY, 17);
                graphics.restore();
            }
        }
    }

    private void renderLanes(final Graphics graphics, final int state, final int y) {
        // lane cycles through the five strips with the frame, and a second copy two lanes ahead is
        // drawn with transform 2 at laneX. At frame 95, lane 2 draws rect 0 at x 0 and lane 4
        // draws rect 3 at x 188.
        if (state >= 93 && state <= 118) {
            final Image image = this.sprites[1];
            final int lane = (state - 93) % this.laneOffsets.length;
            graphics.drawRegion(image, this.laneRects[this.laneIndex[lane]][0], this.laneRects[this.laneIndex[lane]][1], this.laneRects[this.laneIndex[lane]][2], this.laneRects[this.laneIndex[lane]][3], 0, this.laneOffsets[lane], y, 36);
            final int mirroredLane = (state - 93 + 2) % this.laneOffsets.length;
            graphics.drawRegion(image, this.laneRects[this.laneIndex[mirroredLane]][0], this.laneRects[this.laneIndex[mirroredLane]][1], this.laneRects[this.laneIndex[mirroredLane]][2], this.laneRects[this.laneIndex[mirroredLane]][3], 2, this.laneX[mirroredLane], y, 36);
        }
    }

    /**
     * Clamps alpha into 0..255 before drawing at (x, 0).
     */
    private static void drawTinted(final Graphics graphics, final Image image, int alpha, final int x, final int unusedA, final int unusedB) {
        graphics.save();
        if (!(alpha > 0)) {
            alpha = 0;
        }
        graphics.setAlpha(alpha < 255 ? alpha : 255);
        graphics.drawImage(image, x, 0, 0);
        graphics.restore();
    }

    // Fades the image in over the first state range and out over the second one.
    private static void renderTinted(final Graphics graphics, final Image image, final int state, final int fadeInStart, final int fadeInEnd, final int fadeOutStart, final int fadeOutEnd, final int x) {
        boolean visible = false;
        int alpha = 0;
        if (state >= fadeInStart && state <= fadeInEnd) {
            // Fade-in steps 85 per frame (85, 170, 255; higher values are clamped by drawTinted).
            // Fade-out drops 25 per frame from 230, reaching 30 on the last frame of a range such
            // as 40..48.
            alpha = 85 * (state - fadeInStart + 1);
            visible = true;
        } else if (state >= fadeOutStart && state <= fadeOutEnd) {
            alpha = 255 - 25 * (state - fadeOutStart + 1);
            visible = true;
        }
        if (visible) {
            drawTinted(graphics, image, alpha, x, 0, 0);
        }
    }

    private void renderFade(final Graphics graphics, final int state) {
        // Alpha grows 18 per frame from 0 at frame 112. At 124, the last frame that calls this, it
        // is 216, so the 255 cap is not reached.
        final int alpha = 18 * (state - 112);
        graphics.save();
        graphics.setAlpha(alpha >= 255 ? 255 : alpha);
        graphics.drawImage(this.sprites[3], 0, this.offsets[4], 0);
        graphics.restore();
    }

    private void renderHighlight(final Graphics graphics, final int state) {
        // Only from frame 125, at the y that update climbs toward 0.
        if (state >= 125) {
            graphics.drawImage(this.sprites[3], 0, this.offsets[4], 0);
        }
    }

    private void renderSprite(final Graphics graphics, final int state) {
        // Draws sprites[4] during 104..124 at the y that update slides down.
        if (state >= this.stateRanges[2][0] && state <= this.stateRanges[2][2]) {
            graphics.drawImage(this.sprites[4], 0, this.offsets[3], 0);
        }
    }

    private void renderSlopes(final Graphics graphics) {
        if (this.slopes != null && this.slopes.size() > 0) {
            // Fixed-point positions are rounded to pixels, and each draw picks a random explosion
            // frame, so particles flicker. Sprites and frames are read through the scene held in
            // the particle's bounds field.
            for (int i = this.slopes.size() - 1; i >= 0; --i) {
                final Slope slope;
                if ((slope = (Slope) this.slopes.elementAt(i)) != null) {
                    final Slope slope2 = slope;
                    final OpeningScene source = slope2.bounds;
                    final int round = MathUtil.round(slope2.baseX);
                    final int round2 = MathUtil.round(slope2.baseY);
                    final int n = 0;
                    final int nextBetween = RandomUtil.nextBetween(n, source.explosionFrames.length - 1);
                    graphics.drawRegion(slope2.bounds.sprites[7], slope2.bounds.explosionFrames[nextBetween][0], slope2.bounds.explosionFrames[nextBetween][1], slope2.bounds.explosionFrames[nextBetween][2], slope2.bounds.explosionFrames[nextBetween][3], n, round, round2, n);
                }
            }
        }
    }
}
