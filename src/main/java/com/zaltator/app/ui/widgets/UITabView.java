/*
 * Builds a tab indicator view from a layout, with its icon set from a drawable resource id and its
 * label from the given text.
 */
package com.zaltator.app.ui.widgets;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.ominihr.R;

/**
 *  TabView
 */
public class UITabView {

    @SuppressLint("InflateParams")
    public static View createTabView(LayoutInflater inflater, int imgId, String tvContent) {

        // Inflated with no parent, so the caller must attach the returned view itself.
        View tabView = inflater.inflate(R.layout.view_uitabview, null);

        ImageView imgIcon = (ImageView) tabView.findViewById(R.id.tab_img_icon);
        TextView tvName = (TextView) tabView.findViewById(R.id.tab_tv_name);

        imgIcon.setImageResource(imgId);
        tvName.setText(tvContent);

        return tabView;
    }
}
