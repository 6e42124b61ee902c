package com.pelmerio.airgood.Util;

import com.github.mikephil.charting.data.Entry;

/**
 * Custom entry class for use with the {@link CustomCoordinateMarkerView}
 */
public class CustomEntry extends Entry {

    /**
     * Selects the unit and precision that CustomCoordinateMarkerView shows; it must not be null.
     */
    private EntryType entryType;

    public enum EntryType
    {
        hum, temp, iaq, press
    }

    /**
     * data is read by the marker as a Long of epoch milliseconds.
     */
    public CustomEntry(float x, float y, Object data, EntryType entryType)
    {
        super(x, y, data);
        this.entryType = entryType;
    }


    /**
     * Returns the {@link EntryType} of this entry
     *
     * @return the entry type
     */
    public EntryType getEntryType()
    {
        return this.entryType;
    }
}
