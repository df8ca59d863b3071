package EvbeVan;

/**
 * A position. Ring and camera points use fixed point with 8 fraction bits, screen points pixels.
 */
public class Point {

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point p) {
        this(p.x, p.y);
    }

    public Point toPixels() {
        return new Point(x >> 8, y >> 8);
    }

    // The point at offset p from this one
    public Point project(Point p) {
        return new Point(x + p.x, y + p.y);
    }
}
