// Stand-in for MPAndroidChart, written for this app: only the members it calls.
package com.github.mikephil.charting.highlight;

/** Passed with a selected value; the app reads nothing from it. */
public class Highlight {
}
