package EvbeVan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the game canvas: full screen, since the game draws its own soft-key footer, with the
 * held keys kept as bits in keyBits and the last pressed key code in lastKey.
 */
public abstract class InputCanvas extends Canvas implements Runnable {

    /**
     * One bit per held key: 1 up, 2 down, 4 left, 8 right, 16 fire, 256 left soft key, 512 right
     * soft key, and 1024 << i for keyCodes[i].
     */
    public static int keyBits;
    public int lastKey;
    public int[] keyCodes = new int[12];

    // Kept by paintBase for fillQuad, which is called without a Graphics
    private Graphics graphics;

    public InputCanvas() {
        setFullScreenMode(true);
    }

    public int getScreenHeight() {
        return getHeight();
    }

    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        keyBits |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyBits &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        if (keyCode == -6) {
            return 256;
        }
        if (keyCode == -7) {
            return 512;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                break;
        }
        // A key of its own, so that a held punch key keeps keyBits non-zero
        for (int idx = 0; idx < keyCodes.length; idx++) {
            if (keyCodes[idx] == keyCode) {
                return 1024 << idx;
            }
        }
        return 0;
    }

    public void paintBase(Graphics g) {
        graphics = g;
    }

    /**
     * Fills the n-point polygon from xs[xOffset] and ys[yOffset] on as a fan of triangles, in the
     * RGB of argb.
     */
    public void fillQuad(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        graphics.setColor(argb & 0xFFFFFF);
        for (int idx = 1; idx < n - 1; idx++) {
            graphics.fillTriangle(xs[xOffset], ys[yOffset], xs[xOffset + idx], ys[yOffset + idx], xs[xOffset + idx + 1], ys[yOffset + idx + 1]);
        }
    }
}
