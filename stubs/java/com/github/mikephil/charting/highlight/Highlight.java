/*
 * Stand-in for the chart view library (a renderer, served by no registry here): keeps what the
 * charts are given so that getters answer from it, and draws no more than a plain view.
 */
package com.github.mikephil.charting.highlight;

/**
 * Holds none of the library's highlight fields.
 */
public class Highlight {
}
