/*
 * Immutable once built; a dp size times density gives physical pixels, e.g. 360 dp at density 3.0
 * is 1080 px.
 */
package com.branevia.mobile.utils.ui;

/**
 * The screen's size in density-independent pixels and its density.
 */
public class ScreenMetrics {

    private final int width;
    private final int screenHeight;
    private final float density;

    public ScreenMetrics(int width, int screenHeight, float density) {
        this.width = width;
        this.screenHeight = screenHeight;
        this.density = density;
    }

    public int getWidth() {
        return width;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public float getDensity() {
        return density;
    }
}
