package unnamed;

import java.io.InputStream;

/**
 * A picture the game draws, over the phone's lcdui image.
 */
public final class Image
{
    final javax.microedition.lcdui.Image image;

    private Image(final javax.microedition.lcdui.Image image) {
        this.image = image;
    }

    /**
     * Decodes a PNG stream; a missing stream or bad data gives null, as callers test the result
     * rather than catch.
     */
    public static Image load(final InputStream stream) {
        try {
            // A null stream makes createImage throw, and the catch turns that into null as well.
            return new Image(javax.microedition.lcdui.Image.createImage(stream));
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * A mutable image to draw into, white, as lcdui makes it.
     */
    public static Image createBlank(final int width, final int height) {
        return new Image(javax.microedition.lcdui.Image.createImage(width, height));
    }

    static Image fromRgb(final int[] argb, final int width, final int height) {
        // Passing true keeps each pixel's top byte as its transparency.
        return new Image(javax.microedition.lcdui.Image.createRGBImage(argb, width, height, true));
    }

    public final Graphics getGraphics() {
        // Each call gives a new Graphics with its own alpha, tint and stack, a clip over the whole
        // image and font 0.
        return new Graphics(this.image.getGraphics(), this.image.getWidth(), this.image.getHeight());
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }
}
