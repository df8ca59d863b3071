package EvbeVan;

import java.util.Random;

/**
 * Random numbers and directions. Angles are degrees << 8, with y growing down the screen.
 */
public final class MathUtil {

    private static final Random generator = new Random();

    public static void reseed() {
        generator.setSeed(System.currentTimeMillis());
    }

    // 0 to n - 1
    public static int random(int n) {
        return generator.nextInt(n);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    // radius * (cos, sin) of angle, in 8-bit fixed point
    public static Point polar(int angle, int radius) {
        double rad = Math.toRadians(angle / 256.0);
        return new Point((int) (Math.cos(rad) * radius * 256), (int) (Math.sin(rad) * radius * 256));
    }

    /**
     * The direction of (dx, dy), 0 up to 360 << 8, so that polar of it points along (dx, dy).
     * CLDC has no atan, so the first octant uses 45z + 15.64z(1 - z), within a quarter degree.
     */
    public static int direction(int dx, int dy) {
        int ax = abs(dx);
        int ay = abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        double z = ax > ay ? (double) ay / ax : (double) ax / ay;
        double degrees = 45 * z + 15.64 * z * (1 - z);
        if (ay > ax) {
            degrees = 90 - degrees;
        }
        if (dx < 0) {
            degrees = 180 - degrees;
        }
        if (dy < 0) {
            degrees = 360 - degrees;
        }
        int angle = (int) (degrees * 256);
        return angle >= 360 << 8 ? 0 : angle;
    }
}
