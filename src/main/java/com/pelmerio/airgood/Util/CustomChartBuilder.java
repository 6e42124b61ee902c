package com.pelmerio.airgood.Util;

import android.graphics.Color;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.pelmerio.airgood.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart Builder class used to initialize and refresh the chart. One instance for every chart.
 */
public class CustomChartBuilder
{

    /**
     * Each builder drives exactly one chart; all calls below modify this instance.
     */
    private CustomLineChart lineChart;
    private String bluetoothAddress;
    private List<LimitLine> limitLines;

    /**
     * Constructor for LineChart initialization. Used to init charts with multiple limit lines and a custom y range.
     *
     * @param lineChart        Where to add data
     * @param entries          List of entries to add
     * @param bluetoothAddress The address of the bluetooth device
     * @param YRangeList       List of YRanges for the graph
     * @param limitLines       List of the limitlines to show
     */
    public CustomChartBuilder(CustomLineChart lineChart, List<Entry> entries, String bluetoothAddress, List<CustomLineChart.YRange> YRangeList, List<LimitLine> limitLines)
    {
        this.bluetoothAddress = bluetoothAddress;
        this.lineChart = lineChart;
        // The chart keeps this list and paints the colored bands from it in every onDraw.
        this.lineChart.setYRangeList(YRangeList);
        // Only this constructor sets limitLines; the other two leave it null, so initLineChart
        // adds no limit lines for them.
        this.limitLines = limitLines;
        // Must stay after the field assignments, since initLineChart reads limitLines and the
        // chart's y ranges.
        this.initLineChart(entries);
    }

    /**
     * Constructor for LineChart initialization. Used to init charts without limit lines but with a custom y range.
     *
     * @param lineChart        Where to add data
     * @param entries          List of entries to add
     * @param bluetoothAddress The address of the bluetooth device
     * @param YRangeList       List of YRanges for the graph
     */
    public CustomChartBuilder(CustomLineChart lineChart, List<Entry> entries, String bluetoothAddress, List<CustomLineChart.YRange> YRangeList)
    {
        this.bluetoothAddress = bluetoothAddress;
        this.lineChart = lineChart;
        this.lineChart.setYRangeList(YRangeList);
        this.initLineChart(entries);
    }

    /**
     * Constructor for LineChart initialization. Used to init charts with no limit line.
     *
     * @param lineChart where to add data
     * @param entries   list of entries to add
     */
    public CustomChartBuilder(CustomLineChart lineChart, List<Entry> entries, String bluetoothAddress)
    {
        this.bluetoothAddress = bluetoothAddress;
        this.lineChart = lineChart;
        this.initLineChart(entries);
    }

    /**
     * Sets the basic look and interaction of the chart, formats the x axis labels as whole numbers,
     * adds the limit lines if present and adds the data.
     */
    private void initLineChart(List<Entry> dataEntries)
    {
        // Zero offsets let the content fill the whole view. The axis labels are placed inside the
        // chart (BOTTOM_INSIDE, INSIDE_CHART), so they need no margin.
        this.lineChart.setViewPortOffsets(0f, 0f, 0f, 0f);
        this.lineChart.setBackgroundColor(Color.WHITE);
        this.lineChart.getDescription().setEnabled(false);

        this.lineChart.setTouchEnabled(true);

        this.lineChart.setDragEnabled(true);
        this.lineChart.setScaleEnabled(true);
        this.lineChart.setPinchZoom(false);
        this.lineChart.setDrawGridBackground(false);
        // Taps farther than this distance from a value do not highlight it.
        this.lineChart.setMaxHighlightDistance(300);

        XAxis x = this.lineChart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        x.setTypeface(Typeface.DEFAULT);
        // Asks for about 10 labels without forcing the count; the library may pick fewer.
        x.setLabelCount(10, false);
        x.setTextColor(Color.GRAY);
        x.setDrawGridLines(false);
        // The int cast truncates toward zero, so 3.9 shows as "3" and -0.5 as "0".
        x.setValueFormatter(new ValueFormatter()
        {
            @Override
            public String getFormattedValue(float value)
            {
                // show the x value as a whole number
                return String.valueOf((int) value);
            }
        });


        YAxis leftAxis = this.lineChart.getAxisLeft();
        leftAxis.setTypeface(Typeface.DEFAULT);
        leftAxis.setLabelCount(6, false);
        leftAxis.setTextColor(Color.GRAY);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisLineColor(Color.WHITE);

        // Null only for charts built without limit lines.
        if (limitLines != null) {
            leftAxis.setDrawLimitLinesBehindData(true);
            for (LimitLine limitLine : limitLines) {
                leftAxis.addLimitLine(limitLine);
            }
        }

        this.lineChart.getAxisRight().setEnabled(false);
        this.lineChart.getLegend().setEnabled(false);

        // Animates both axes for 1000 ms, once at initialization.
        this.lineChart.animateXY(1000, 1000);

        // The chart has no data yet on this first call, so addData always goes through
        // prepareDataSet here.
        this.addData(dataEntries);

        // update the whole lineChart and notify changes
        this.lineChart.invalidate();

        // The listener only prints. The visible value popup comes from the marker set in
        // setUpMarker.
        this.lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
        {
            @Override
            public void onValueSelected(Entry e, Highlight h)
            {
                System.out.println("Click");
            }

            @Override
            public void onNothingSelected()
            {

            }
        });
    }

    /**
     * Clear the chart
     */
    public void clearChart()
    {
        this.lineChart.clear();
    }

    /**
     * Refresh the yRange of the y-Axis. Pass null for a bound if you don't want to change it.
     *
     * @param yAxisMin Lowest y-Value to display.
     * @param yAxisMax Highest y-Value to display.
     */
    public void refreshYRange(Float yAxisMin, Float yAxisMax)
    {
        // A null bound leaves that side unchanged; passing both null does nothing. The chart is
        // not invalidated here, so the new bounds appear on the next redraw.
        if (yAxisMin != null)
        {
            this.lineChart.getAxisLeft().setAxisMinimum(yAxisMin);
        }
        if (yAxisMax != null)
        {
            this.lineChart.getAxisLeft().setAxisMaximum(yAxisMax);
        }
    }

    /**
     * Set the viewport offsets.
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setViewPortOffsets(float left, float top, float right, float bottom)
    {
        this.lineChart.setViewPortOffsets(left, top, right, bottom);
    }

    /**
     * Prepares the LineDataSet and adds the data to the chart.
     *
     * @param dataEntries the entries to add
     */
    private void prepareDataSet(List<Entry> dataEntries)
    {

        // Copies the list, so later changes to the caller's list do not alter the data set.
        LineDataSet dataSet = new LineDataSet(new ArrayList<>(dataEntries), "DataSet 1");
        dataSet.setMode(LineDataSet.Mode.LINEAR);
        dataSet.setDrawFilled(true);
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(1.8f);
        dataSet.setCircleRadius(4f);
        dataSet.setCircleColor(Color.WHITE);
        dataSet.setHighLightColor(Color.rgb(244, 117, 117));
        dataSet.setColor(ContextCompat.getColor(this.lineChart.getContext(), R.color.colorGraph1));
        dataSet.setFillColor(Color.WHITE);
        dataSet.setFillAlpha(100);
        dataSet.setDrawHorizontalHighlightIndicator(false);
        // The fill reaches down to the axis minimum read at draw time, so it follows later
        // refreshYRange calls.
        dataSet.setFillFormatter((dataSet1, dataProvider) -> CustomChartBuilder.this.lineChart.getAxisLeft().getAxisMinimum());
        LineData data = new LineData(dataSet);
        data.setValueTypeface(Typeface.DEFAULT);
        data.setValueTextSize(9f);
        data.setDrawValues(false);
        this.lineChart.setData(data);
        // A new marker is attached every time a fresh data set is created.
        this.setUpMarker();

    }

    /**
     * Add data to the chart
     *
     * @param dataEntries the entries to add
     */
    public void addData(List<Entry> dataEntries)
    {
        // With existing data, entries are appended to the first data set only; a second set is
        // never created here.
        if (this.lineChart.getData() != null &&
                this.lineChart.getData().getDataSetCount() > 0)
        {
            LineDataSet set1 = (LineDataSet) this.lineChart.getData().getDataSetByIndex(0);
            for (Entry newData : dataEntries)
            {
                set1.addEntry(newData);
            }
            // The order matters. The data recomputes its min and max, the chart then recomputes
            // axes and scaling, and only after that is the view redrawn.
            this.lineChart.getData().notifyDataChanged();
            this.lineChart.notifyDataSetChanged();
            this.lineChart.invalidate();
        } else
        {
            // create a dataset and give it a type
            this.prepareDataSet(dataEntries);
        }
    }

    /**
     * Set up the CustomCoordinateMarkerView to replace the default marker when clicking on a line.
     */
    private void setUpMarker()
    {
        // The marker_coordinate layout must contain the views with ids date and value that the
        // marker looks up.
        CustomCoordinateMarkerView mv = new CustomCoordinateMarkerView(this.lineChart.getContext(), R.layout.marker_coordinate);
        this.lineChart.setMarker(mv); // Set the marker to the chart
    }
}
