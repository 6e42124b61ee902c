/*
 * Stand-in for the chart view library (a renderer, served by no registry here): keeps what the
 * charts are given so that getters answer from it, and draws no more than a plain view.
 */
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {
    public enum LimitLabelPosition { RIGHT_TOP }

    /**
     * The limit and label are ignored, unlike the library.
     */
    public LimitLine(float limit) { }

    public LimitLine(float limit, String label) { }

    public void setLineColor(int color) { }
    public void setLineWidth(float width) { }
    public void setLabelPosition(LimitLabelPosition position) { }
}
