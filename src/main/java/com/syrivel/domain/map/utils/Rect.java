/*
 * Immutable rectangle given by its four edges; width and height are plain differences, with no
 * check that right and bottom exceed left and top.
 */
package com.syrivel.domain.map.utils;

/**
 * An axis-aligned rectangle in map pixels.
 */
public class Rect {
    private final float left;
    private final float top;
    private final float right;
    private final float bottom;

    public Rect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }
}
