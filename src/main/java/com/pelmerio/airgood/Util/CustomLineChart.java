/*
 * Draws a line chart with colored horizontal bands behind the data. For each band in the list set
 * through setYRangeList, onDraw converts its lower and upper values to screen pixels with the left
 * axis transformer and fills the content width with a gradient, then lets the normal chart drawing
 * run on top.
 */
package com.pelmerio.airgood.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;

import java.util.List;

public class CustomLineChart extends LineChart {
    List<YRange> yRangeList = null;
    List<LimitLine> limitLines = null;
    protected Paint yRangePaint;

    public CustomLineChart(Context context)
    {
        super(context);
    }

    public CustomLineChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomLineChart(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init()
    {
        // The fill paint is created before super.init so it is ready for drawing; onDraw replaces
        // its shader for each band.
        yRangePaint = new Paint();
        yRangePaint.setStyle(Paint.Style.FILL);
        super.init();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (this.yRangeList != null)
        {
            for (YRange yRange : this.yRangeList)
            {
                // The array holds x,y pairs, so indexes 1 and 3 carry the two y limits while the x
                // slots stay 0; pointValuesToPixel overwrites them in place with pixel values.
                float[] preCalculatedY = new float[4];
                preCalculatedY[1] = yRange.lowerLimit;
                preCalculatedY[3] = yRange.upperLimit;
                //Transform to screen pixel values
                mLeftAxisTransformer.pointValuesToPixel(preCalculatedY);
                yRangePaint.setShader(EasyHelper.getColorGradient(yRange.colorFrom, yRange.colorTo,
                        (int) preCalculatedY[1], (int) preCalculatedY[3]));
                //Draw background
                canvas.drawRect(mViewPortHandler.contentLeft(), preCalculatedY[1], mViewPortHandler.contentRight(), preCalculatedY[3], yRangePaint);
            }
        }
        // Bands are painted first so the line and fill drawn by super.onDraw appear over them.
        super.onDraw(canvas);
    }

    public void setYRangeList(List<YRange> yRangeList) {
        this.yRangeList = yRangeList;
    }


    /**
     * A band on the left axis between lowerLimit and upperLimit in chart values, shaded from
     * colorFrom to colorTo.
     */
    public static class YRange {
        public int colorFrom;
        public int colorTo;
        public final float lowerLimit;
        public final float upperLimit;

        public YRange(int colorFrom, int colorTo, float lowerLimit, float upperLimit) {
            this.colorFrom = colorFrom;
            this.colorTo = colorTo;
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
        }
    }
}
