/*
 * Plots a list of timed readings as a filled stepped chart of their CO2 values, using a LineChart
 * with id chart, a text view with id average and a view with id average_parent. setUpChart appends
 * the readings, scales each timestamp into a fixed 0..100 x range and widens a preset 400 to 2000
 * value range to cover every reading. It then calls initChart, setUpChartData and calculateAverage
 * in that order, and each of them relies on the fields it filled. A highlighted point hides the
 * average, which returns when the highlight clears or removeMarker runs.
 */
package com.pelmerio.airgood.Logging;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class CustomCo2Chart extends LinearLayout {
    /**
     * Only appended to, never emptied, so each call charts and averages all readings given so far.
     */
    private final List<TrafficLightData> historyData = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Lowest CO2 held but never above 400, and highest CO2 held but never below 2000; these set
     * the right axis range.
     */
    private int minValue;
    private int maxValue;
    private int minX;
    private int maxX;
    /**
     * First and last held timestamps, which bound the span only if the readings arrive in time
     * order.
     */
    private long minTs;
    private long maxTs;
    private ValueFormatter valueFormatter;

    public CustomCo2Chart(Context context) {
        super(context);
    }

    public CustomCo2Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCo2Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCo2Chart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * An empty list returns before any chart setup, which also spares calculateAverage a division
     * by zero.
     */
    public void setUpChart(List<TrafficLightData> rawHistory) {
        historyData.addAll(rawHistory);
        if (historyData.isEmpty())
            return;
        // Example: readings from 450 to 1200 keep 400 and 2000, giving an axis from 395 to 2005;
        // readings from 350 to 2600 give 345 to 2605.
        minValue = 400;
        maxValue = historyData.get(0).getCo2();
        if (maxValue < 2000)
            maxValue = 2000;
        minX = 0;
        maxX = 100;
        minTs = historyData.get(0).getTimestamp();
        maxTs = historyData.get(historyData.size() - 1).getTimestamp();
        // Built here so initChart can set it on the x axis.
        valueFormatter = new CustomXAxisFormatter(minTs, maxTs);
        // Every call replots all readings held, so the points of earlier calls are dropped first.
        entries.clear();

        for (TrafficLightData data : historyData) {
            // map the timestamp onto the range 0..maxX
            float x = (float) (data.getTimestamp() - minTs) * maxX / Math.max(1, maxTs - minTs);
            Entry entry = new Entry();
            entry.setX(x);
            entry.setY(data.getCo2());
            // Attaches the full reading to the point for code that receives the selected Entry.
            entry.setData(data);
            entries.add(entry);
            if (data.getCo2() < minValue)
                minValue = data.getCo2();
            if (data.getCo2() > maxValue)
                maxValue = data.getCo2();
        }
        // initChart, then setUpChartData for data and y range, then calculateAverage for the
        // label.
        initChart();
        setUpChartData();
        calculateAverage();
    }

    /**
     * Drops the current highlight and shows the average again, as onNothingSelected does;
     * exceptions, such as from views the layout lacks, are ignored.
     */
    public void removeMarker() {
        try {
            ((LineChart) findViewById(R.id.chart)).highlightValue(null);
            showAverage(true);
        } catch (Exception ignore) {
        }
    }

    /**
     * setDragEnabled(false) clears both x and y dragging, so the following setDragXEnabled(true)
     * leaves horizontal drag only. Touches more than 15 dp from a point highlight nothing.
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

        XAxis xAxis = ((LineChart) findViewById(R.id.chart)).getXAxis();
        xAxis.setTextColor(Color.BLACK);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Dashes of length 10 with gaps of 5, at phase 0.
        xAxis.enableGridDashedLine(1000 / 100f, 500 / 100f, 0f);
        xAxis.setGridColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        xAxis.setValueFormatter(valueFormatter);
        // Matches the 0..100 scaling used for point positions.
        xAxis.setAxisMinimum(minX);
        xAxis.setAxisMaximum(maxX);
        xAxis.setLabelCount(7);

        // This axis carries the data; unlike the IAQ chart it has no limit lines.
        YAxis rightAxis = ((LineChart) findViewById(R.id.chart)).getAxisRight();
        rightAxis.setTypeface(Typeface.DEFAULT);
        rightAxis.setDrawGridLines(true);
        rightAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        rightAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        rightAxis.setGridColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));

        ((LineChart) findViewById(R.id.chart)).getAxisLeft().setEnabled(false);
        ((LineChart) findViewById(R.id.chart)).setMarker(new CustomMarkerItem(getContext(), R.layout.chart_marker_item, CustomMarkerItem.MarkerType.markerCo2, ((LineChart) findViewById(R.id.chart)).getHeight()));
    }

    /**
     * The right axis runs from minValue minus 5, floored at 0, to maxValue plus 5.
     */
    private void setUpChartData() {
        LineDataSet dataSet = new LineDataSet(entries, "");
        // Each value is held flat until the next point's x, then the line jumps straight up or
        // down.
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
        dataSet.setDrawHorizontalHighlightIndicator(false);

        // Evaluated when drawing, so the fill reaches the axis minimum set later in this method.
        dataSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return ((LineChart) findViewById(R.id.chart)).getAxisRight().getAxisMinimum();
            }
        });

        LineData data = new LineData(dataSet);
        data.setValueTypeface(Typeface.DEFAULT);
        data.setValueTextSize(9f);
        data.setDrawValues(false);

        ((LineChart) findViewById(R.id.chart)).setData(data);

        ((LineChart) findViewById(R.id.chart)).getAxisRight().setAxisMaximum(maxValue + 5);
        ((LineChart) findViewById(R.id.chart)).getAxisRight().setAxisMinimum(Math.max(minValue - 5, 0));
        ((LineChart) findViewById(R.id.chart)).getAxisRight().setGranularity(1f);

        ((LineChart) findViewById(R.id.chart)).setMinOffset(0f);
        ((LineChart) findViewById(R.id.chart)).setExtraTopOffset(48f);
        ((LineChart) findViewById(R.id.chart)).setExtraBottomOffset(1f);
        ((LineChart) findViewById(R.id.chart)).setExtraLeftOffset(15f);
        ((LineChart) findViewById(R.id.chart)).setExtraRightOffset(6f);

        ((LineChart) findViewById(R.id.chart)).setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            // Hides the average for as long as a point stays highlighted.
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                showAverage(false);
            }

            @Override
            public void onNothingSelected() {
                showAverage(true);
            }
        });

        ((LineChart) findViewById(R.id.chart)).invalidate();
    }

    /**
     * At least one reading is held when this runs. Example: 400, 800 and 1200 ppm sum to 2400, and
     * 2400 / 3 shows as "800.0 ppm", with the locale's decimal separator.
     */
    private void calculateAverage() {
        int n = historyData.size();
        long sum = 0;
        for (TrafficLightData data : historyData) {
            sum += data.getCo2();
        }

        ((TextView) findViewById(R.id.average)).setText(String.format("%.1f", (float) sum / n) + " ppm");
    }

    /**
     * GONE removes the view from the layout as well as hiding it.
     */
    private void showAverage(boolean show) {
        findViewById(R.id.average_parent).setVisibility(show ? VISIBLE : GONE);
    }
}
