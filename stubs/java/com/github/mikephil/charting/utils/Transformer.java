/*
 * Stand-in for the chart view library (a renderer, served by no registry here): keeps what the
 * charts are given so that getters answer from it, and draws no more than a plain view.
 */
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.components.YAxis;

public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private final YAxis axis;

    public Transformer(ViewPortHandler viewPortHandler, YAxis axis) {
        this.viewPortHandler = viewPortHandler;
        this.axis = axis;
    }

    /** Maps axis values onto pixel rows of a 100 px high content area, top row for the axis maximum. */
    public void pointValuesToPixel(float[] points) {
        // Leaves x values as they are, where the library maps both through its matrices.
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        for (int i = 1; i < points.length; i += 2) {
            points[i] = range == 0 ? 0 : 100f * (axis.getAxisMaximum() - points[i]) / range;
        }
    }
}
