/*
 * Parses a page rectangle from a comma-separated coords string. The origin can be moved later, but
 * the size is fixed at construction.
 */
package de.seltatec.android.domain.book.hotspots;

import java.io.Serializable;

/**
 * A rectangle on the page, read from a coords attribute "x,y,width,height".
 */
public class Position implements Serializable {

    private float x;
    private float y;
    private final float width;
    private final float height;

    public Position(String coords) {
        // Each part is trimmed, so "10, 20, 30, 40" parses. Fewer than four parts throws
        // ArrayIndexOutOfBoundsException, and a part that is not a number throws
        // NumberFormatException.
        String[] values = coords.split(",");
        this.x = Float.parseFloat(values[0].trim());
        this.y = Float.parseFloat(values[1].trim());
        this.width = Float.parseFloat(values[2].trim());
        this.height = Float.parseFloat(values[3].trim());
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
