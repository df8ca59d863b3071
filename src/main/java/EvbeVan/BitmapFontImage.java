package EvbeVan;

import javax.microedition.lcdui.Image;

/**
 * A glyph sheet: printable ASCII from the space on, one cell each in a single row, and a black
 * copy of it for the shadow.
 */
public final class BitmapFontImage {

    public Image image;
    public Image shadow;

    public BitmapFontImage(String name) {
        image = ResourceLoader.loadImage(name);
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int idx = 0; idx < pixels.length; idx++) {
            pixels[idx] &= 0xFF000000;
        }
        shadow = Image.createRGBImage(pixels, width, height, true);
    }
}
