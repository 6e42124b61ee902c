/*
 * Stand-in for the chart view library (a renderer, served by no registry here): keeps what the
 * charts are given so that getters answer from it, and draws no more than a plain view.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase extends ComponentBase {
    private float axisMinimum;
    private float axisMaximum;

    public void setAxisMinimum(float min) { this.axisMinimum = min; }
    /**
     * Gives 0 until set, where the library's getter also answers a minimum computed from the data.
     */
    public float getAxisMinimum() { return axisMinimum; }
    public void setAxisMaximum(float max) { this.axisMaximum = max; }
    public float getAxisMaximum() { return axisMaximum; }
    public void setValueFormatter(ValueFormatter formatter) { }
    public void addLimitLine(LimitLine line) { }
    public void setLabelCount(int count) { }
    public void setLabelCount(int count, boolean force) { }
    public void setDrawGridLines(boolean enabled) { }
    public void setGridColor(int color) { }
    public void setAxisLineColor(int color) { }
    public void setGranularity(float granularity) { }
    public void setDrawLimitLinesBehindData(boolean enabled) { }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { }
}
