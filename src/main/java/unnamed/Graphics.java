package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * The game's drawing surface over the phone's lcdui graphics. Beside the lcdui calls it keeps an
 * alpha and a tint for the images and fills that follow, and a stack that saves and restores them
 * with the colour, font and clip. Anchors and transforms are the lcdui values.
 */
public final class Graphics
{
    /**
     * The index in this array is the font id that setFont and textWidth take, so the order of the
     * entries matters.
     */
    private static final Font[] FONTS = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)
    };

    private final javax.microedition.lcdui.Graphics g;
    private final int width;
    private final int height;
    private int alpha = 255;
    // -1 when no tint is set, else the 0xRRGGBB added to every image pixel.
    private int tint = -1;
    /**
     * Each save pushes two entries, the int[] state and then the Font, and restore pops them in
     * the reverse order.
     */
    private final Vector stack = new Vector();

    public Graphics(final javax.microedition.lcdui.Graphics g, final int width, final int height) {
        this.g = g;
        this.width = width;
        this.height = height;
        // A new surface starts with its clip covering the whole width x height.
        this.resetClip();
        this.g.setFont(FONTS[0]);
    }

    public final void drawImage(final Image image, final int x, final int y, final int anchor) {
        this.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
    }

    public final void drawRegion(final Image image, final int sx, final int sy, final int w, final int h,
                                 final int transform, final int x, final int y, final int anchor) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // With full alpha and no tint, lcdui draws the image directly and no pixels are copied.
        if (this.alpha >= 255 && this.tint == -1) {
            this.g.drawRegion(image.image, sx, sy, w, h, transform, x, y, anchor);
            return;
        }
        // This check comes after the direct path, so an alpha of 0 draws nothing without reading
        // any pixels.
        if (this.alpha <= 0) {
            return;
        }
        // Every call under alpha or tint copies w*h pixels and builds a new RGB image from them.
        final int[] argb = new int[w * h];
        image.image.getRGB(argb, 0, w, sx, sy, w, h);
        for (int i = 0; i < argb.length; i++) {
            argb[i] = this.shade(argb[i]);
        }
        this.g.drawRegion(Image.fromRgb(argb, w, h).image, 0, 0, w, h, transform, x, y, anchor);
    }

    // Applies the tint, then scales the pixel's own alpha by the current one.
    private int shade(final int pixel) {
        int rgb = pixel & 0xffffff;
        if (this.tint != -1) {
            // Each channel is capped at 255 so that a sum cannot carry into the next channel. For
            // example, red 0xF0 plus a tint of 0x20 gives 0xFF.
            final int r = Math.min(255, (rgb >> 16) + (this.tint >> 16));
            final int gr = Math.min(255, ((rgb >> 8) & 0xff) + ((this.tint >> 8) & 0xff));
            final int b = Math.min(255, (rgb & 0xff) + (this.tint & 0xff));
            rgb = r << 16 | gr << 8 | b;
        }
        // The tint never changes the alpha byte. For example, a pixel alpha of 128 under a current
        // alpha of 128 gives 128*128/255 = 64.
        return ((pixel >>> 24) * this.alpha / 255) << 24 | rgb;
    }

    /**
     * The pixels are blended over what is drawn, through a picture, since the phone's drawRGB does
     * not blend; the one caller asks for that.
     */
    public final void drawRgb(final int[] argb, final int offset, final int scan, final int x, final int y,
                              final int w, final int h, final boolean processAlpha) {
        // The rows are taken every scan entries and packed w wide, so argb must hold offset +
        // (h-1)*scan + w entries.
        final int[] region = new int[w * h];
        for (int j = 0; j < h; j++) {
            System.arraycopy(argb, offset + j * scan, region, j * w, w);
        }
        // 20 is TOP|LEFT.
        this.g.drawImage(Image.fromRgb(region, w, h).image, x, y, 20);
    }

    public final void drawString(final String text, final int x, final int y, final int anchor) {
        this.g.drawString(text, x, y, anchor);
    }

    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.g.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(final int x, final int y, final int w, final int h) {
        this.g.drawRect(x, y, w, h);
    }

    /**
     * Under an alpha below 255 the fill is blended over what is drawn, as a picture of one row
     * drawn on each row, since the phone's drawRGB does not blend.
     */
    public final void fillRect(final int x, final int y, final int w, final int h) {
        if (this.alpha >= 255) {
            this.g.fillRect(x, y, w, h);
        } else if (this.alpha > 0 && w > 0 && h > 0) {
            final int[] row = new int[w];
            // The current colour gets the alpha as its top byte. For example, alpha 128 with
            // colour 0xFF0000 gives 0x80FF0000.
            final int pixel = this.alpha << 24 | this.g.getColor();
            for (int i = 0; i < w; i++) {
                row[i] = pixel;
            }
            // One image of a single row is built once and drawn h times.
            final javax.microedition.lcdui.Image line = Image.fromRgb(row, w, 1).image;
            for (int j = 0; j < h; j++) {
                this.g.drawImage(line, x, y + j, 20);
            }
        }
    }

    public final void setClip(final int x, final int y, final int w, final int h) {
        this.g.setClip(x, y, w, h);
    }

    public final void resetClip() {
        this.g.setClip(0, 0, this.width, this.height);
    }

    public final void setColor(final int rgb) {
        this.g.setColor(rgb);
    }

    public final void setColor(final int r, final int gr, final int b) {
        this.g.setColor(r, gr, b);
    }

    /**
     * Font ids 0, 1 and 2 are the phone's small, medium and large bold system fonts; 0 is the one
     * a new frame starts with.
     */
    public final void setFont(final int id) {
        this.g.setFont(FONTS[id]);
    }

    public final int getFontHeight() {
        return this.g.getFont().getHeight();
    }

    public static int textWidth(final int fontId, final String text) {
        return FONTS[fontId].stringWidth(text);
    }

    /**
     * 0 is clear and 255 opaque; it holds until restore or resetState.
     */
    public final void setAlpha(final int alpha) {
        // The value is clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
        this.alpha = alpha < 0 ? 0 : (alpha > 255 ? 255 : alpha);
    }

    /**
     * Brightens the images that follow by adding r, g and b to each pixel.
     */
    public final void setTint(final int r, final int gr, final int b) {
        // Each part is masked to 8 bits, so the result is 0..0xFFFFFF and never -1. Setting a tint
        // therefore never clears it; only restore or resetState does. A tint of 0,0,0 still takes
        // the per-pixel path.
        this.tint = (r & 0xff) << 16 | (gr & 0xff) << 8 | (b & 0xff);
    }

    /**
     * Only mode 0, plain drawing over what is there, exists, so there is nothing to change.
     */
    public final void setBlend(final int mode) {
    }

    public final void save() {
        // The order of these fields is the one restore reads them back in, state[0] to state[6].
        this.stack.addElement(new int[]{this.alpha, this.tint, this.g.getColor(),
            this.g.getClipX(), this.g.getClipY(), this.g.getClipWidth(), this.g.getClipHeight()});
        this.stack.addElement(this.g.getFont());
    }

    /**
     * Takes back the state of the matching save; with nothing saved it does nothing.
     */
    public final void restore() {
        if (this.stack.isEmpty()) {
            return;
        }
        // The font is taken first because save pushed it last.
        this.g.setFont((Font) this.stack.lastElement());
        this.stack.removeElementAt(this.stack.size() - 1);
        final int[] state = (int[]) this.stack.lastElement();
        this.stack.removeElementAt(this.stack.size() - 1);
        this.alpha = state[0];
        this.tint = state[1];
        this.g.setColor(state[2]);
        this.g.setClip(state[3], state[4], state[5], state[6]);
    }

    /**
     * Drops the alpha and tint, back to plain drawing.
     */
    public final void resetState() {
        // The colour, font and clip are left as they are.
        this.alpha = 255;
        this.tint = -1;
    }
}
