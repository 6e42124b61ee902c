/*
 * Plots a list of humidity readings as a stepped, filled line in the LineChart with id chart
 * inside this layout, and shows their mean in the average text. setUpChart is the single entry
 * point. It adds the readings to the held history, maps each timestamp onto an x range of 0 to 100
 * and tracks the lowest and highest humidity. It then runs initChart, setUpChartData and
 * calculateAverage in that order, and these read the fields it has just filled. Touching a point
 * opens a CustomMarkerItem and hides the average row. Clearing the selection, by touch or through
 * removeMarker, shows the row again.
 */
package com.pelmerio.airgood.Logging;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.pelmerio.airgood.Manager.AppData.TrafficLightData;
import com.pelmerio.airgood.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout must already hold views with the ids chart (a LineChart), average (a TextView) and
 * average_parent when setUpChart runs, because every step looks them up by id.
 */
public class CustomHumChart extends LinearLayout {

    /**
     * Every reading passed to setUpChart so far. It is only ever appended to, so a second call
     * plots, scales and averages the old and new readings together.
     */
    private final List<TrafficLightData> historyData;
    /**
     * One chart point per held reading, rebuilt on each setUpChart call and handed to the data set
     * by setUpChartData.
     */
    private final List<Entry> entries;
    /**
     * Highest and lowest humidity among the held readings, used by setUpChartData to pad the right
     * axis.
     */
    private int maxValue;
    private int minValue;

    private ValueFormatter valueFormatter;

    /**
     * Timestamps of the first and last held reading, which become the two ends of the x range.
     */
    private long minTs;
    private long maxTs;

    /**
     * The fixed x range, 0 to 100, that every timestamp is scaled into.
     */
    private int maxX;
    private int minX;

    public CustomHumChart(Context context) {
        super(context);
        this.historyData = new ArrayList<>();
        this.entries = new ArrayList<>();
    }

    public CustomHumChart(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.historyData = new ArrayList<>();
        this.entries = new ArrayList<>();
    }

    public CustomHumChart(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.historyData = new ArrayList<>();
        this.entries = new ArrayList<>();
    }

    public CustomHumChart(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.historyData = new ArrayList<>();
        this.entries = new ArrayList<>();
    }

    /**
     * Readings are taken as ordered oldest first: minTs comes from the first and maxTs from the
     * last, so an unsorted list yields x values outside 0 to 100. An empty history returns before
     * any chart setup, which also keeps calculateAverage from dividing by zero.
     */
    public void setUpChart(List<TrafficLightData> dataList) {
        historyData.addAll(dataList);
        if (historyData.isEmpty()) {
            return;
        }
        minValue = historyData.get(0).getHum();
        maxValue = historyData.get(0).getHum();
        minX = 0;
        maxX = 100;
        minTs = historyData.get(0).getTimestamp();
        maxTs = historyData.get(historyData.size() - 1).getTimestamp();
        // Built before initChart, which installs it on the x axis, and from the same minTs and
        // maxTs that the x scaling below uses.
        valueFormatter = new CustomXAxisFormatter(minTs, maxTs);
        // Every call replots all readings held, so the points of earlier calls are dropped first.
        entries.clear();

        for (TrafficLightData data : historyData) {
            long ts = data.getTimestamp();
            // Scales the time into 0 to 100. With minTs 1000, maxTs 5000 and ts 2000, x is 1000 *
            // 100 / 4000 = 25. When all readings share one timestamp, the divisor falls back to 1
            // and every point sits at x 0.
            float xValue = (float) (ts - minTs) * maxX / Math.max(1, maxTs - minTs);
            Entry entry = new Entry();
            entry.setX(xValue);
            entry.setY(data.getHum());
            // The reading rides along with the point so that CustomMarkerItem can show its time
            // and value.
            entry.setData(data);
            entries.add(entry);

            if (data.getHum() < minValue) {
                minValue = data.getHum();
            }
            if (data.getHum() > maxValue) {
                maxValue = data.getHum();
            }
        }

        // Order matters here. initChart sets the axis formatter and the marker, then
        // setUpChartData binds the entries and sets the y limits from minValue and maxValue.
        initChart();
        setUpChartData();
        calculateAverage();
    }

    /**
     * Clears any highlighted point and shows the average row again. Any exception is swallowed,
     * including the one raised when findViewById finds no chart.
     */
    public void removeMarker() {
        try {
            ((LineChart) findViewById(R.id.chart)).highlightValue(null);
            showAverage(true);
        } catch (Exception ignored) {

        }
    }

    /**
     * Turns touch on so points can be selected, with dragging, scaling and pinch zoom off. The
     * marker is given the chart height as measured at the moment this runs, and it later draws
     * itself at that y.
     */
    private void initChart() {
        ((LineChart) findViewById(R.id.chart)).setBackgroundColor(Color.TRANSPARENT);
        ((LineChart) findViewById(R.id.chart)).getDescription().setEnabled(false);
        ((LineChart) findViewById(R.id.chart)).getLegend().setEnabled(false);
        ((LineChart) findViewById(R.id.chart)).setTouchEnabled(true);
        ((LineChart) findViewById(R.id.chart)).setDragEnabled(false);
        ((LineChart) findViewById(R.id.chart)).setDragXEnabled(true);
        ((LineChart) findViewById(R.id.chart)).setScaleEnabled(false);
        ((LineChart) findViewById(R.id.chart)).setPinchZoom(false);
        ((LineChart) findViewById(R.id.chart)).setDrawGridBackground(false);
        ((LineChart) findViewById(R.id.chart)).setMaxHighlightDistance(15);

        // The x axis spans the fixed 0 to 100 range with 7 labels, whose text comes from the
        // formatter built in setUpChart.
        XAxis xAxis = ((LineChart) findViewById(R.id.chart)).getXAxis();
        xAxis.setTextColor(Color.BLACK);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.enableGridDashedLine(10, 5, 0);
        xAxis.setGridColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        xAxis.setValueFormatter(valueFormatter);
        xAxis.setAxisMinimum(minX);
        xAxis.setAxisMaximum(maxX);
        xAxis.setLabelCount(7);

        // Only the right axis is shown. The data set is bound to it in setUpChartData, so this
        // axis carries the humidity scale.
        YAxis yAxisRight = ((LineChart) findViewById(R.id.chart)).getAxisRight();
        yAxisRight.setTypeface(Typeface.DEFAULT);
        yAxisRight.setDrawGridLines(true);
        yAxisRight.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        yAxisRight.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        yAxisRight.setGridColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));

        ((LineChart) findViewById(R.id.chart)).getAxisLeft().setEnabled(false);

        ((LineChart) findViewById(R.id.chart)).setMarker(new CustomMarkerItem(getContext(), R.layout.chart_marker_item, CustomMarkerItem.MarkerType.markerHum, ((LineChart) findViewById(R.id.chart)).getHeight()));
    }

    /**
     * Stepped mode holds each humidity level flat until the next reading. The right axis is padded
     * by 5 on each side and clamped at 0, so readings from 3 to 60 give an axis of 0 to 65.
     */
    private void setUpChartData() {
        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setMode(LineDataSet.Mode.STEPPED);
        dataSet.setDrawFilled(true);
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(1f);
        dataSet.setCircleRadius(6f);
        dataSet.setCircleColor(Color.WHITE);
        dataSet.setHighLightColor(ContextCompat.getColor(((LineChart) findViewById(R.id.chart)).getContext(), android.R.color.black));
        dataSet.setColor(ContextCompat.getColor(((LineChart) findViewById(R.id.chart)).getContext(), android.R.color.black));
        dataSet.setFillColor(Color.WHITE);
        dataSet.setFillAlpha(100);
        dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        // draw no horizontal highlight lines
        dataSet.setDrawHorizontalHighlightIndicator(false);
        // set the filled area
        dataSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                // Reads the right axis minimum at draw time, so the fill reaches down to the
                // padded limit set below rather than to zero.
                return ((LineChart) findViewById(R.id.chart)).getAxisRight().getAxisMinimum();
            }
        });

        // No value labels are drawn next to the points; readings appear only through the marker.
        LineData data = new LineData(dataSet);
        data.setValueTypeface(Typeface.DEFAULT);
        data.setValueTextSize(9f);
        data.setDrawValues(false);


        ((LineChart) findViewById(R.id.chart)).setData(data);

        ((LineChart) findViewById(R.id.chart)).getAxisRight().setAxisMaximum(maxValue + 5);
        ((LineChart) findViewById(R.id.chart)).getAxisRight().setAxisMinimum(Math.max(minValue - 5, 0));
        ((LineChart) findViewById(R.id.chart)).getAxisRight().setGranularity(1);

        ((LineChart) findViewById(R.id.chart)).setMinOffset(0);

        ((LineChart) findViewById(R.id.chart)).setExtraTopOffset(48);

        ((LineChart) findViewById(R.id.chart)).setExtraBottomOffset(1);

        ((LineChart) findViewById(R.id.chart)).setExtraLeftOffset(15f);
        ((LineChart) findViewById(R.id.chart)).setExtraRightOffset(6f);

        ((LineChart) findViewById(R.id.chart)).setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // A selected point shows its value in the marker, so the average row is hidden.
                showAverage(false);
            }

            @Override
            public void onNothingSelected() {
                // With no point selected, the average row comes back.
                showAverage(true);
            }
        });

        ((LineChart) findViewById(R.id.chart)).invalidate();
    }

    /**
     * Sums into a long and divides as a float; it is only reached with at least one reading.
     * Readings 40, 45 and 50 give 135 / 3 = 45.0, shown as "45.0 %". String.format follows the
     * default locale, so the decimal mark may be a comma.
     */
    private void calculateAverage() {
        float avg = 0;
        long avgValue = 0;
        int numEntries = historyData.size();

        for (TrafficLightData data : historyData) {
            avgValue = avgValue + data.getHum();
        }
        avg = (float) avgValue / (float) numEntries;
        ((TextView) findViewById(R.id.average)).setText(String.format("%.1f", avg) + " %");
    }

    /**
     * GONE also removes the average row's layout space, not just its drawing.
     */
    private void showAverage(boolean show) {
        findViewById(R.id.average_parent).setVisibility(show ? VISIBLE : GONE);
    }
}
