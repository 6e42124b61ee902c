/*
 * Stand-in for the chart view library (a renderer, served by no registry here): keeps what the
 * charts are given so that getters answer from it, and draws no more than a plain view.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    /**
     * Lacks the library's cubic and horizontal Bezier modes.
     */
    public enum Mode { LINEAR, STEPPED }

    private final List<Entry> entries;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public int getEntryCount() { return entries.size(); }
    public Entry getEntryForIndex(int index) { return entries.get(index); }
    /**
     * Only appends, where the library also widens the set's minimum and maximum.
     */
    public void addEntry(Entry entry) { entries.add(entry); }
    public void setMode(Mode mode) { }
    public void setColor(int color) { }
    public void setAxisDependency(YAxis.AxisDependency dependency) { }
    public void setFillFormatter(IFillFormatter formatter) { }
    public void setDrawFilled(boolean enabled) { }
    public void setDrawCircles(boolean enabled) { }
    public void setLineWidth(float width) { }
    public void setCircleRadius(float radius) { }
    public void setCircleColor(int color) { }
    public void setHighLightColor(int color) { }
    public void setFillColor(int color) { }
    public void setFillAlpha(int alpha) { }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { }
}
