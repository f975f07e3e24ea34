// Stand-in for MPAndroidChart, written for this app: only the members it calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Entries and colours shared by the bar and line data sets. Charts lock on the set while drawing. */
public abstract class DataSet<T extends Entry> {

    private List<T> mEntries;
    private final String mLabel;
    private boolean mDrawValues = true;
    protected List<Integer> mColors = new ArrayList<>();

    public DataSet(List<T> entries, String label) {
        mEntries = entries != null ? entries : new ArrayList<T>();
        mLabel = label;
    }

    public synchronized void setValues(List<T> entries) {
        mEntries = entries != null ? entries : new ArrayList<T>();
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public T getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setColors(int... colors) {
        List<Integer> list = new ArrayList<>();
        for (int color : colors) {
            list.add(color);
        }
        mColors = list;
    }

    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }
}
