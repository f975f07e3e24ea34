package com.zaltator.app.ui.fragments.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;

/**
 * Maps an x value to a label by using its integer part as an index into a caller-supplied list, so
 * entries must sit at x = 0, 1, 2, and so on.
 */
public class ArrayXAxisValueFormatter implements IAxisValueFormatter
{

    /**
     * X轴 数字坐标 对应的字符串数组 
     */
    private ArrayList<String> xAxisValuesArray=null;


    /**
     * 设置数组
     */
    public void setxAxisValuesArray(ArrayList<String> xAxisValuesArray) {
        this.xAxisValuesArray = xAxisValuesArray;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) 
    {
        // The cast truncates toward zero, so 2.7 reads label 2 and -0.5 reads label 0.
        int index=(int) value;
        // A null list or an index before the start or past the end yields an empty label rather
        // than an exception.
        if(xAxisValuesArray!=null && index >= 0 && index < xAxisValuesArray.size())
            return xAxisValuesArray.get(index);
        else
            return "";
    }

}
