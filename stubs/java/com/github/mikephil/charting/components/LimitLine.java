/*
 * Stand-in for the chart view library (a renderer, served by no registry here): keeps what the
 * charts are given so that getters answer from it, and draws no more than a plain view.
 */
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {
    public enum LimitLabelPosition { LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM }

    private final float limit;
    private final String label;
    private int lineColor;
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit) { this(limit, ""); }

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() { return limit; }
    public String getLabel() { return label; }
    public void setLineColor(int color) { this.lineColor = color; }
    public int getLineColor() { return lineColor; }
    public void setLineWidth(float width) { }
    public void setLabelPosition(LimitLabelPosition position) { this.labelPosition = position; }
    public LimitLabelPosition getLabelPosition() { return labelPosition; }
}
