/*
 * Draws a stepped line chart of logged temperatures with an average readout, inside an inflated
 * layout that must contain a LineChart with id chart and the average views. setUpChart is the only
 * entry point. It turns readings into points whose x is the reading's place in the time span
 * scaled to 0..100, then configures the chart and axes, loads the data and fills in the average.
 * Selecting a point hides the average row, and clearing the selection, by tap or removeMarker,
 * shows it again.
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

public class CustomTempChart extends LinearLayout {

    /**
     * Readings to plot. setUpChart appends to this list and nothing in the class removes from it,
     * so it holds every list passed in so far.
     */
    private final List<TrafficLightData> historyData = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    private ValueFormatter valueFormatter;
    /**
     * The x axis runs from minX to maxX, 0 to 100, so each x is a percentage of the time between
     * minTs and maxTs. CustomXAxisFormatter labels the multiples of 20.
     */
    private int minX;
    private int maxX;
    /**
     * Lowest and highest temperature among the readings, used to pad the right axis by one degree
     * each way.
     */
    private int minValue;
    private int maxValue;
    /**
     * Timestamps of the first and last reading in historyData, taken as the two ends of the time
     * span.
     */
    private long minTs;
    private long maxTs;

    public CustomTempChart(Context context) {
        super(context);
    }

    public CustomTempChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTempChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomTempChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * With an empty list nothing is configured or drawn. Points stay inside 0..100 only when the
     * first reading is the earliest and the last is the latest, because minTs and maxTs come from
     * list positions rather than a search.
     */
    public void setUpChart(List<TrafficLightData> trafficLightData) {
        historyData.addAll(trafficLightData);

        if (historyData.isEmpty())
            return;

        minValue = historyData.get(0).getTemp();
        maxValue = historyData.get(0).getTemp();
        minX = 0;
        maxX = 100;
        minTs = historyData.get(0).getTimestamp();
        maxTs = historyData.get(historyData.size() - 1).getTimestamp();

        // Built before initChart, which hands it to the x axis.
        valueFormatter = new CustomXAxisFormatter(minTs, maxTs);

        // Every call replots all readings held, so the points of earlier calls are dropped first.
        entries.clear();

        for (TrafficLightData data : historyData) {
            // Map the timestamp onto the 0..maxX range of the x axis
            long tsDiff = data.getTimestamp() - minTs;
            // Example: minTs 1000, maxTs 5000 and a reading at 3000 give 100 * 2000 / 4000 = 50.
            // Math.max keeps the divisor at least 1, so a single reading, or readings that share
            // one timestamp, all land at x 0.
            float perCnt = (float) maxX * tsDiff  / Math.max(1, maxTs - minTs);
            Entry entry = new Entry();

            entry.setX(perCnt);
            entry.setY(data.getTemp());
            // The reading rides along with its point and can be read back with Entry.getData.
            entry.setData(data);


            entries.add(entry);

            if (data.getTemp() < minValue)
                minValue = data.getTemp();

            if (data.getTemp() > maxValue)
                maxValue = data.getTemp();
        }

        // Order matters: initChart installs the formatter, and setUpChartData then sets the axis
        // bounds from minValue and maxValue. calculateAverage relies on the empty-list return
        // above to avoid dividing by zero.
        initChart();
        setUpChartData();
        calculateAverage();
    }

    /**
     * Clears any highlighted point and shows the average row again, the same end state as tapping
     * empty space. Any exception, such as a missing chart view, is swallowed.
     */
    public void removeMarker() {
        try {
            LineChart chart = findViewById(R.id.chart);

            chart.highlightValue(null);
            showAverage(true);
        } catch (Exception ignored) {

        }
    }

    /**
     * setDragEnabled(false) turns off both drag directions before setDragXEnabled(true) turns
     * horizontal dragging back on, so the order of those two calls matters. Taps more than 15 dp
     * from a point select nothing.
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
        ((LineChart) findViewById(R.id.chart)).setMaxHighlightDistance(15f);

        XAxis xAxis = ((LineChart) findViewById(R.id.chart)).getXAxis();

        xAxis.setTextColor(Color.BLACK);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.enableGridDashedLine(10f, 5f, 0f);
        xAxis.setGridColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        xAxis.setValueFormatter(valueFormatter);
        // Fixed to 0..100 to match the percentage x values rather than the data's own extent.
        xAxis.setAxisMinimum(minX);
        xAxis.setAxisMaximum(maxX);
        xAxis.setLabelCount(7);

        // Values are drawn against the right axis, matching the data set's RIGHT dependency, and
        // the left axis is disabled below.
        YAxis leftAxis = ((LineChart) findViewById(R.id.chart)).getAxisRight();

        leftAxis.setTypeface(Typeface.DEFAULT);
        leftAxis.setDrawGridLines(true);
        leftAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        leftAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));
        leftAxis.setGridColor(ContextCompat.getColor(getContext(), R.color.colorMiddleGray));

        ((LineChart) findViewById(R.id.chart)).getAxisLeft().setEnabled(false);

        CustomMarkerItem markerItem = new CustomMarkerItem(
                getContext(),
                R.layout.chart_marker_item,
                CustomMarkerItem.MarkerType.markerTemp,
                ((LineChart) findViewById(R.id.chart)).getHeight()
        );

        ((LineChart) findViewById(R.id.chart)).setMarker(markerItem);
    }

    private void setUpChartData() {
        LineDataSet set1 = new LineDataSet(entries, "");

        // Stepped mode holds each temperature flat until the next reading instead of drawing a
        // slope between them.
        set1.setMode(LineDataSet.Mode.STEPPED);
        set1.setDrawFilled(true);
        set1.setDrawCircles(false);
        set1.setLineWidth(1f);
        set1.setCircleRadius(6f);
        set1.setCircleColor(Color.WHITE);
        set1.setHighLightColor(ContextCompat.getColor(((LineChart) findViewById(R.id.chart)).getContext(), android.R.color.black));
        set1.setColor(ContextCompat.getColor(((LineChart) findViewById(R.id.chart)).getContext(), android.R.color.black));
        set1.setFillColor(Color.WHITE);
        set1.setFillAlpha(100);
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set1.setDrawHorizontalHighlightIndicator(false);
        // The fill reaches down to the right axis minimum, which is minValue - 1, so the area
        // under the steps is shaded to the bottom of the plot.
        set1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return ((LineChart) findViewById(R.id.chart)).getAxisRight().getAxisMinimum();
            }
        });

        LineData data = new LineData(set1);


        data.setValueTypeface(Typeface.DEFAULT);
        data.setValueTextSize(9f);
        data.setDrawValues(false);

        ((LineChart) findViewById(R.id.chart)).setData(data);
        ((LineChart) findViewById(R.id.chart)).getAxisRight().setAxisMaximum(maxValue + 1);
        ((LineChart) findViewById(R.id.chart)).getAxisRight().setAxisMinimum(minValue - 1);
        ((LineChart) findViewById(R.id.chart)).getAxisRight().setGranularity(1f);
        ((LineChart) findViewById(R.id.chart)).setMinOffset(0f);
        ((LineChart) findViewById(R.id.chart)).setExtraTopOffset(48f);
        ((LineChart) findViewById(R.id.chart)).setExtraBottomOffset(1f);
        ((LineChart) findViewById(R.id.chart)).setExtraLeftOffset(15f);
        ((LineChart) findViewById(R.id.chart)).setExtraRightOffset(6f);

        ((LineChart) findViewById(R.id.chart)).setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // While a point is selected the average row is removed from the layout, and
                // deselecting brings it back.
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
     * Example: temperatures 21, 22 and 24 sum to 67, and 67 / 3 prints as 22.3 °C. cnt is not zero
     * here because setUpChart returns early on an empty list. String.format uses the default
     * locale, so the decimal mark may be a comma.
     */
    private void calculateAverage() {
        int cnt = historyData.size();
        long sum = 0;

        for (TrafficLightData entry: historyData) {
            sum += entry.getTemp();
        }

        ((TextView) findViewById(R.id.average)).setText(String.format("%.1f", (float) sum / cnt) + " °C");
    }

    private void showAverage(boolean show) {
        findViewById(R.id.average_parent).setVisibility(show
                ?
                VISIBLE
                :
                GONE
        );
    }
}
