/*
 * Stand-in for the chart view library (a renderer, served by no registry here): keeps what the
 * charts are given so that getters answer from it, and draws no more than a plain view.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Extends a plain View, not the library's chart view group, so it draws no chart at all.
 */
public class LineChart extends View {
    protected Transformer mLeftAxisTransformer;
    protected ViewPortHandler mViewPortHandler;
    private XAxis xAxis;
    private YAxis axisLeft;
    private YAxis axisRight;
    private ComponentBase description;
    private ComponentBase legend;
    private LineData data;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        mViewPortHandler = new ViewPortHandler();
        axisLeft = new YAxis();
        axisRight = new YAxis();
        mLeftAxisTransformer = new Transformer(mViewPortHandler, axisLeft);
        xAxis = new XAxis();
        description = new ComponentBase();
        legend = new ComponentBase();
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public ComponentBase getDescription() { return description; }
    public ComponentBase getLegend() { return legend; }

    /**
     * Only stores the data, where the library's setData also recalculates the axes and offsets.
     */
    public void setData(LineData data) { this.data = data; }
    public LineData getData() { return data; }
    public void clear() { data = null; invalidate(); }
    public void notifyDataSetChanged() { }

    /**
     * The marker is dropped, where the library keeps it and draws it on a highlight.
     */
    public void setMarker(MarkerView marker) { }

    public void highlightValue(Highlight highlight) { invalidate(); }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { }

    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setDragXEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setDrawGridBackground(boolean enabled) { }
    public void setMaxHighlightDistance(float distance) { }
    public void setMinOffset(float offset) { }
    public void setExtraTopOffset(float offset) { }
    public void setExtraBottomOffset(float offset) { }
    public void setExtraLeftOffset(float offset) { }
    public void setExtraRightOffset(float offset) { }
    /**
     * Passes the offsets on at once, where the library posts the change to run later.
     */
    public void setViewPortOffsets(float left, float top, float right, float bottom) { mViewPortHandler.setOffsets(left, top, right, bottom); }
    public void animateXY(int durationX, int durationY) { }
}
