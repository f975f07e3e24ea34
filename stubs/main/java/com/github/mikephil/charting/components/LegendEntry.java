// Stand-in for MPAndroidChart, written for this app: only the members it calls.
package com.github.mikephil.charting.components;

public class LegendEntry {

    public String label;
    public int formColor;
}
