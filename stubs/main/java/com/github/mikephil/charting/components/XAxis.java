// Stand-in for MPAndroidChart, written for this app: only the members it calls.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    private XAxisPosition mPosition;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }
}
