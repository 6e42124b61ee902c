/*
 * Stand-in for the chart view library (a renderer, served by no registry here): keeps what the
 * charts are given so that getters answer from it, and draws no more than a plain view.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class AxisBase extends ComponentBase {
    private final List<LimitLine> limitLines = new ArrayList<>();
    private ValueFormatter valueFormatter;
    private float axisMinimum;
    private float axisMaximum;
    private int labelCount;

    public void setAxisMinimum(float min) { this.axisMinimum = min; }
    public float getAxisMinimum() { return axisMinimum; }
    public void setAxisMaximum(float max) { this.axisMaximum = max; }
    public float getAxisMaximum() { return axisMaximum; }
    public void setValueFormatter(ValueFormatter formatter) { this.valueFormatter = formatter; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void addLimitLine(LimitLine line) { limitLines.add(line); }
    public List<LimitLine> getLimitLines() { return limitLines; }
    public void setLabelCount(int count) { this.labelCount = count; }
    public void setLabelCount(int count, boolean force) { this.labelCount = count; }
    public int getLabelCount() { return labelCount; }
    public void setDrawGridLines(boolean enabled) { }
    public void setGridColor(int color) { }
    public void setAxisLineColor(int color) { }
    public void setGranularity(float granularity) { }
    public void setDrawLimitLinesBehindData(boolean enabled) { }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { }
}
