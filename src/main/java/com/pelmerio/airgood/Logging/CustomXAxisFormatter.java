/*
 * Turns x positions from 0 to 100, a percentage of the span between two timestamps, back into
 * HH:mm clock labels, but only for the whole values 0, 20, 40, 60, 80 and 100. All other values
 * get an empty label.
 */
package com.pelmerio.airgood.Logging;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomXAxisFormatter extends ValueFormatter {

    private long maxTs;
    private long minTs;

    public CustomXAxisFormatter(long min, long max) {
        this.minTs = min;
        this.maxTs = max;
    }

    @Override
    public String getFormattedValue(float value) {
        final int INT_NULL = 0;
        final int INT_20 = 20;
        final int INT_40 = 40;
        final int INT_60 = 60;
        final int INT_80 = 80;
        final int INT_100 = 100;
        int intValue = (int) value;

        if (value - intValue != 0)
            return "";

        switch (intValue) {
            case INT_NULL:
            case INT_20:
            case INT_40:
            case INT_60:
            case INT_80:
            case INT_100:
                // Roughly minTs plus intValue percent of the span, with each timestamp divided by
                // 100 first. For example, min 1,000,000 and max 2,000,000 at 40 give 800,000 -
                // 400,000 + 1,000,000 = 1,400,000 ms, formatted in the default time zone.
                long timestamp = (maxTs / INT_100) * intValue - (minTs / INT_100) * intValue + minTs;

                return new SimpleDateFormat("HH:mm").format(new Date(timestamp));
        }

        return "";
    }
}
