/*
 * Stand-in for the chart view library (a renderer, served by no registry here): keeps what the
 * charts are given so that getters answer from it, and draws no more than a plain view.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    private float left;
    private float right;

    public void setOffsets(float left, float top, float right, float bottom) {
        this.left = left;
        this.right = right;
    }

    public float contentLeft() { return left; }
    /**
     * Returns the right offset itself, not the chart width minus it.
     */
    public float contentRight() { return right; }
}
