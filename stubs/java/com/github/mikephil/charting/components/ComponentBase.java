/*
 * Stand-in for the chart view library (a renderer, served by no registry here): keeps what the
 * charts are given so that getters answer from it, and draws no more than a plain view.
 */
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class ComponentBase {
    /**
     * All settings are dropped here, unlike the library.
     */
    public void setEnabled(boolean enabled) { }
    public void setTextColor(int color) { }
    public void setTypeface(Typeface typeface) { }
}
