/*
 * Shows one exercise record as a card. The constructor inflates a layout, caches its child views
 * and sets up the heart-rate line chart through ChartFactory. setExerciseData then copies an
 * ExerciseItemData into the icon, the text views and the attribute cells. Chart data is applied in
 * a posted task, after layout, so the gradient can span the chart's real height. Each call
 * overwrites every displayed value and posts a new chart update.
 */
package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.app.ui.fragments.chart.ChartFactory;
import com.zaltator.protocol.util.StringUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.oblarel.ominihr.R;

public class UIExerciseItemView extends LinearLayout {

    private ImageView iconImageView;
    private TextView sportnameTextView;
    private TextView durationTextView;
    private UIExerciseAttrCell stepsAttrCell;
    private UIExerciseAttrCell brifeAttrCell;
    private UIExerciseAttrCell avgStepAttrCell;
    private UIExerciseAttrCell highestStepAttrCell;
    private UIExerciseAttrCell avgHeartAttrCell;
    private UIExerciseAttrCell highestHeartAttrCell;
    private LineChart heartLineChart;

    public UIExerciseItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onViewCreated();
    }

    public UIExerciseItemView(Context context) {
        super(context);
        onViewCreated();
    }

    /**
     * Both constructors share this method. The inflate attaches the layout as children of this
     * view, so the findViewById lookups below search that tree and get null for any id the layout
     * lacks.
     */
    private void onViewCreated() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_uiexerciseitem, this, true);
        iconImageView = (ImageView) findViewById(R.id.view_uiexerciseitem_iconImageView);
        sportnameTextView = (TextView) findViewById(R.id.view_uiexercise_sportNameTextView);
        durationTextView = (TextView) findViewById(R.id.view_uiexercise_durationTextView);
        stepsAttrCell = (UIExerciseAttrCell) findViewById(R.id.view_uiexerciseitem_stepsAttrCell);
        brifeAttrCell = (UIExerciseAttrCell) findViewById(R.id.view_uiexerciseitem_brifeAttrCell);
        avgStepAttrCell = (UIExerciseAttrCell) findViewById(R.id.view_uiexerciseitem_avgStrideAttrCell);
        highestStepAttrCell = (UIExerciseAttrCell) findViewById(R.id.view_uiexerciseitem_highestStrideAttrCell);
        avgHeartAttrCell = (UIExerciseAttrCell) findViewById(R.id.view_uiexerciseitem_avgHeartAttrCell);
        highestHeartAttrCell = (UIExerciseAttrCell) findViewById(R.id.view_uiexerciseitem_highestHeartAttrCell);
        heartLineChart = (LineChart) findViewById(R.id.view_uiexerciseitem_heartLineChart);

        // The chart is set up once, before any data arrives, so setExerciseData only has to supply
        // the line data and the shader.
        ChartFactory.initExerciseHeartLineChart(getContext(), heartLineChart);
    }

    /**
     * A null argument is rejected outright rather than clearing the view. Count and heart-rate
     * fields go through a %d pattern, and the brief cell shows three ready-made strings in its
     * three slots.
     */
    public void setExerciseData(final ExerciseItemData exerciseData) {
        if (exerciseData == null) {
            throw new IllegalArgumentException("the exerciseData is NULL !");
        }

        iconImageView.setImageResource(exerciseData.iconResId);
        sportnameTextView.setText(exerciseData.exerciseName);
        durationTextView.setText(exerciseData.exerciseTime);

        stepsAttrCell.setText1(StringUtils.format("%d", exerciseData.steps));
        brifeAttrCell.setText1(exerciseData.durationtimeStr);
        brifeAttrCell.setText2(exerciseData.distanceStr);
        brifeAttrCell.setText3(exerciseData.calorieStr);
        avgStepAttrCell.setText1(StringUtils.format("%d", exerciseData.avgStep));
        highestStepAttrCell.setText1(StringUtils.format("%d", exerciseData.highestStep));
        avgHeartAttrCell.setText1(StringUtils.format("%d", exerciseData.avgHeart));
        highestHeartAttrCell.setText1(StringUtils.format("%d", exerciseData.highestHeart));

        // the gradient needs the chart's laid-out height
        heartLineChart.post(new Runnable() {
            @Override
            public void run() {

                int h = heartLineChart.getHeight();
                int colors[] = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00};
                // Stops are fractions of the chart height. With h = 200 px the three colours sit
                // at 0, 90 and 120 px, and the last colour fills the rest down to 200. REPEAT only
                // matters beyond h.
                float positions[] = {0.0f, 0.45f, 0.6f};
                Shader shader = new LinearGradient(0, 0, 0, h,
                        colors, positions,
                        Shader.TileMode.REPEAT);
                // The shader goes on the renderer's own paint, so it colours whatever that
                // renderer draws with it. Each setExerciseData call replaces it.
                Paint paint = heartLineChart.getRenderer().getPaintRender();
                paint.setShader(shader);

                // Data is set after the shader, so the invalidate redraws the new points with the
                // gradient in place. The Runnable captures exerciseData, which is why the
                // parameter is final.
                heartLineChart.setData(exerciseData.heartLineData);
                heartLineChart.invalidate();
            }
        });
    }


}
