package com.pelmerio.airgood.Util;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.pelmerio.airgood.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * MarkerView showing the date and the formatted value of the highlighted entry in two TextViews.
 */
public class CustomCoordinateMarkerView extends MarkerView
{


    /**
     * Constructor. Sets up the MarkerView with a custom layout resource.
     *
     * @param context       the context
     * @param layoutResource the layout resource to use for the MarkerView
     */
    public CustomCoordinateMarkerView(final Context context, final int layoutResource)
    {
        super(context, layoutResource);
    }

    /**
     * Refreshes the contents of the MarkerView whenever a data point is highlighted.
     *
     * @param entry     the Entry that is currently highlighted
     * @param highlight the Highlight object that describes the highlighting
     */
    @Override
    public void refreshContent(final Entry entry, final Highlight highlight)
    {
        super.refreshContent(entry, highlight);

        // The marker layout must provide R.id.date and R.id.value.
        TextView txtTime = this.findViewById(R.id.date);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Entry data must be a Long holding epoch milliseconds; the unboxing cast throws for any
        // other type or null.
        txtTime.setText(df.format(new Date((long) entry.getData())));

        // Every highlighted entry must be a CustomEntry, or the cast throws. A null entry type
        // makes the switch throw a NullPointerException.
        switch (((CustomEntry) entry).getEntryType())
        {
            // Formats use the default locale, e.g. humidity 45.6 shows as "46 %" and temperature
            // 21.46 as "21.5 °C".
            case hum:
                ((TextView) this.findViewById(R.id.value)).setText(String.format(Locale.getDefault(), "%.0f %%", entry.getY()));
                break;
            case temp:
                ((TextView) this.findViewById(R.id.value)).setText(String.format(Locale.getDefault(), "%.1f °C", entry.getY()));
                break;
            case iaq:
                ((TextView) this.findViewById(R.id.value)).setText(String.format(Locale.getDefault(), "%.0f IAQ", entry.getY()));
                break;
            case press:
                ((TextView) this.findViewById(R.id.value)).setText(String.format(Locale.getDefault(), "%.0f hPa", entry.getY()));
                break;
            // Reached by none of the four current EntryType values; it prints the raw float.
            default:
                ((TextView) this.findViewById(R.id.value)).setText(String.valueOf(entry.getY()));
                break;
        }
    }
}
