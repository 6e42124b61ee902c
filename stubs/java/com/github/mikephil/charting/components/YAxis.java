/*
 * Stand-in for the chart view library (a renderer, served by no registry here): keeps what the
 * charts are given so that getters answer from it, and draws no more than a plain view.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    /**
     * Lacks the library's LEFT, leaving only RIGHT.
     */
    public enum AxisDependency { RIGHT }

    public enum YAxisLabelPosition { INSIDE_CHART }

    public void setPosition(YAxisLabelPosition position) { }
}
