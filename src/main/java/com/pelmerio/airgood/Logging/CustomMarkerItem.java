/*
 * Draws the pop-up shown over a selected chart point. refreshContent fills the time and value
 * texts from the TrafficLightData carried by the entry. draw places the marker at a fixed height
 * and keeps it inside the display width. The MarkerType given at construction decides which of
 * five readings is shown and with what unit.
 */
package com.pelmerio.airgood.Logging;

import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.pelmerio.airgood.Manager.AppData.TrafficLightData;
import com.pelmerio.airgood.R;

import java.text.DateFormat;

public class CustomMarkerItem extends MarkerView {
    private final MarkerType markerType;
    /**
     * Display width in pixels, read once in the constructor and used to keep the marker on screen.
     */
    private final int screenWidth;
    /**
     * Chart height passed in by the creating chart; draw uses it as the y position instead of the
     * point's own y.
     */
    private float parentHeight;

    public CustomMarkerItem(Context context, int layoutResource, MarkerType markerType, float height) {
        super(context, layoutResource);
        this.markerType = markerType;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        this.parentHeight = height;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Entries without attached data leave the texts untouched and skip super, so the marker
        // keeps its previous content.
        if (e.getData() == null) {
            return;
        }

        // The timestamp is formatted as milliseconds since the epoch, in the default locale's
        // short date and time style.
        TrafficLightData tData = (TrafficLightData) e.getData();
        ((TextView) findViewById(R.id.time)).setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(tData.getTimestamp()));

        // Every type sets the same black background and shows its own reading with a unit; the air
        // type shows the bare number.
        switch (markerType) {
            case markerCo2:
                findViewById(R.id.marker_background).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.black));
                ((TextView) findViewById(R.id.value)).setText(String.valueOf(tData.getCo2()) + "ppm");
                break;

            case markerTemp:
                findViewById(R.id.marker_background).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.black));
                ((TextView) findViewById(R.id.value)).setText(String.valueOf(tData.getTemp()) + " °C");
                break;

            case markerHum:
                findViewById(R.id.marker_background).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.black));
                ((TextView) findViewById(R.id.value)).setText(String.valueOf(tData.getHum()) + "%");
                break;

            case markerAir:
                findViewById(R.id.marker_background).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.black));
                ((TextView) findViewById(R.id.value)).setText(String.valueOf(tData.getIaq()));
                break;

            case markerPress:
                findViewById(R.id.marker_background).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.black));
                ((TextView) findViewById(R.id.value)).setText(String.valueOf(tData.getPress()) + " hPA");
                break;
        }

        // Lets MarkerView re-measure and lay out the view after the texts change, so getWidth in
        // draw matches the new content.
        super.refreshContent(e, highlight);
    }

    /**
     * The point's posY is ignored and the marker is drawn at parentHeight.
     */
    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        float height = this.parentHeight;

        float halfWidth = screenWidth / 2f;
        // Points in the left half of the display use MarkerView's own drawing at posX.
        if (halfWidth > posX) {
            super.draw(canvas, posX, height);
            return;
        }

        int markerWidth = getWidth();

        // shift the marker left if it would run past the right screen edge
        if ((screenWidth - posX) < markerWidth) {
            // On a display 1080 wide with a marker 300 wide, a point at x 900 has only 180 left,
            // so the marker is drawn from 600 instead.
            posX = posX - markerWidth;
        }

        // Translates to the target corner, draws, then undoes the translation so later drawing on
        // the same canvas is not shifted.
        canvas.translate(posX, height);
        draw(canvas);
        canvas.translate(-posX, -height);
    }

    /**
     * Picks which reading and unit refreshContent shows.
     */
    public enum MarkerType {
        markerTemp,
        markerHum,
        markerAir,
        markerPress,
        markerCo2,
    }
}
