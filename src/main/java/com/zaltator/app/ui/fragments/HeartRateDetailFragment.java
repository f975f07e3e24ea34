/*
 * Shows one day's heart-rate summary (average, highest and lowest) and a line chart of that day's
 * samples, refreshed on every date-bar change. Today's data comes from memory on the calling
 * thread. A past day is read and parsed on a worker thread and applied on the UI thread only if
 * that day is still selected. setHeartRateInfo turns missing data into zeros and passes the values
 * to the three cells and the chart. The chart's data set is built on the first call only, and
 * later calls just replace its values.
 */
package com.zaltator.app.ui.fragments;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.Log;

import com.zaltator.app.ui.fragments.chart.ChartFactory;
import com.zaltator.app.ui.fragments.chart.MyLineChart;
import com.zaltator.app.ui.fragments.chart.MyLineDataSet;
import com.zaltator.app.ui.widgets.UIDateSelectionBar;
import com.zaltator.app.ui.widgets.UISportAttributeCell;
import com.zaltator.protocol.core.BHSQLiteOpenHelper;
import com.zaltator.protocol.objects.BHHeartInfo;
import com.zaltator.protocol.util.StringUtils;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.oblarel.ominihr.R;

import java.util.ArrayList;

public class HeartRateDetailFragment extends BaseFragment implements UIDateSelectionBar.IOnDateSelectionChangedListener
{
    private UIDateSelectionBar dateSelectionBar;

    private MyLineChart lineChartView;

    private UISportAttributeCell avgHeartCell;

    private UISportAttributeCell highestCell;
    private UISportAttributeCell lowestCell;

    @Override
    protected int onCreateView() {
        return R.layout.fragment_heartrate_detail;
    }

    @Override
    protected void onViewCreated()
    {
        super.onViewCreated();

        dateSelectionBar = (UIDateSelectionBar)findViewById(R.id.fragment_detailed_heartrate_dateSelectionBar);
        dateSelectionBar.setDateSelectionBarDelegate(this);
        if (getArguments() != null)
        {
            long millies = getArguments().getLong(SportsFragment.EXTRA_TIME_MILLIES);
            dateSelectionBar.initializeWithDate(millies);
        }

        lineChartView = ((MyLineChart)findViewById(R.id.fragment_detailed_heartrate_lineChartView));
        // The chart is styled here, before any data set exists.
        ChartFactory.initHeartLineChart(getContext(), lineChartView);

        avgHeartCell  = (UISportAttributeCell)findViewById(R.id.fragment_detailed_heartrate_averageCell);
        highestCell = (UISportAttributeCell)findViewById(R.id.fragment_detailed_heartrate_highestCell);
        lowestCell  = (UISportAttributeCell)findViewById(R.id.fragment_detailed_heartrate_lowestCell);
    }

    @Override
    protected void onFragmentCreated() {
        super.onFragmentCreated();

        // Loads the initial selection, from the arguments or the bar's default.
        onDateSelectionChanged(dateSelectionBar);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onDateSelectionChanged(UIDateSelectionBar dateSelectionBar)
    {
        if (dateSelectionBar.isTodaySelected())
        {
            // Today's data is read in memory on the calling thread; other days are read from
            // storage on a worker thread. Both paths end in setHeartRateInfo on the UI thread.
            setHeartRateInfo(getDataManager().todayWalkHeartInfo);
        }
        else {
            final String dateStr = BHSQLiteOpenHelper.formatDateStr(dateSelectionBar.getNowTimeInMillis());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BHHeartInfo heartInfo = null;
                    byte[] result = BHSQLiteOpenHelper.getInstance(getContext()).readSportInfo(dateStr, BHSQLiteOpenHelper.KEY_SPORT_HEART);
                    if (result != null) {
                        heartInfo = new BHHeartInfo();
                        // A null result leaves heartInfo null, which setHeartRateInfo shows as
                        // zeros and a flat line.
                        heartInfo.parseWithBytes(result);
                    }

                    // The day is shown on the UI thread, and only while it is still the one
                    // selected: a slower read of an earlier pick is dropped.
                    final BHHeartInfo heartInfoFinal = heartInfo;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The comparison uses formatted day strings, so two picks of the same
                            // day count as the same selection and its result is applied.
                            if (dateStr.equals(BHSQLiteOpenHelper.formatDateStr(dateSelectionBar.getNowTimeInMillis()))) {
                                setHeartRateInfo(heartInfoFinal);
                            }
                        }
                    });
                }
            }).start();
        }
    }


    /**
     * Runs on the UI thread. Missing data shows zeros and a flat chart.
     */
    private void setHeartRateInfo(BHHeartInfo heartInfo)
    {
        int[] staticHearts = null;
        int averageHeart = 0;
        int lowestHeart = 0;
        int highestHeart = 0;

        if (heartInfo != null)
        {
            // Each value in the static heart array becomes one chart point, in array order.
            staticHearts   = heartInfo.getStaticHearts();
            lowestHeart  = heartInfo.lowestHeart;
            highestHeart = heartInfo.highestHeart;
            averageHeart = heartInfo.averHeart;
        }

        // The cell texts are posted for the UI thread before the chart data is replaced.
        invalitdateHeartInfo(averageHeart, highestHeart, lowestHeart);
        setChartData(staticHearts);
    }


    /**
     * Posts the updates to the UI thread.
     */
    private void invalitdateHeartInfo(final int avgHeart, final int highest, final int lowest)
    {
        // The values are final so the posted runnable can capture them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                avgHeartCell.setSportValue(StringUtils.format("%d", avgHeart));
                highestCell.setSportValue(StringUtils.format("%d", highest));
                lowestCell.setSportValue(StringUtils.format("%d", lowest));
            }
        });
    }

    private void setChartData(int[] heartArray)
    {
        ArrayList<Entry> entries = new ArrayList<>();


        // With no data, the chart still gets 144 points at zero, which draws a flat line across
        // that span.
        final int heartGroupCount = 144;

        if (heartArray == null)
        {
            for (int i = 0; i < heartGroupCount; ++i) {
                entries.add(new Entry(i, 0));
            }
        }
        else
        {
            // The x value is the sample index. For example, the array {70, 72, 68} gives the
            // points (0,70), (1,72) and (2,68).
            for (int i = 0, count = heartArray.length; i < count; ++i) {
                entries.add(new Entry(i, heartArray[i]));
            }
        }


        // Once a data set exists, only its values are swapped and both the data and the chart are
        // told to recompute. The styling and gradient below are therefore applied on the first
        // call only.
        if (lineChartView.getData() != null &&
                lineChartView.getData().getDataSetCount() > 0)
        {
            ((MyLineDataSet)lineChartView.getData().getDataSetByIndex(0)).setValues(entries);
            lineChartView.getData().notifyDataChanged();
            lineChartView.notifyDataSetChanged();
        } else {
            MyLineDataSet myLineDataSet = new MyLineDataSet(entries, "Heart Rate");

            myLineDataSet.setDrawValues(false);

            // Cubic Bézier mode draws a smoothed curve through the points instead of straight
            // segments.
            myLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            // the gradient needs the chart's laid-out height, so it is applied after layout
            lineChartView.post(new Runnable() {
                @Override
                public void run() {
                    // The height is read after layout so the gradient spans the chart's real drawn
                    // height. Before layout it could be zero.
                    int height = lineChartView.getHeight();
                    Log.d("HeartRateDetailFragment", "setChartData: lineChartView.height = " + height);
                    Log.d("HeartRateDetailFragment", "run: measuredHeight = " + lineChartView.getMeasuredHeight());
                    int colors[] = {0xffff0000, 0xffffff00, 0xff00ff00};
                    // The colour stops sit at 0, 45 and 60 percent of the height. From 0.6 down to
                    // the bottom, the last colour fills the rest, and REPEAT applies only outside
                    // the 0 to height span.
                    float positions[] = {0.0f, 0.45f, 0.6f};
                    Shader shader = new LinearGradient(0, 0, 0, height, colors, positions, Shader.TileMode.REPEAT);
                    // The shader is set on the renderer's paint rather than on the data set.
                    lineChartView.getRenderer().getPaintRender().setShader(shader);
                }
            });

            myLineDataSet.setColors(Color.GREEN, Color.YELLOW, Color.RED);

            myLineDataSet.setDrawCircles(false);
            myLineDataSet.setLineWidth(1.5f);
            myLineDataSet.setDrawCircleHole(false);
            myLineDataSet.setValueTextSize(9f);
            myLineDataSet.setDrawFilled(false);
            myLineDataSet.setFormLineWidth(1f);
            myLineDataSet.setFormSize(15.f);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(myLineDataSet);

            LineData lineData = new LineData(dataSets);

            // The chart takes the new data set here, once, and later calls reuse it.
            lineChartView.setData(lineData);
        }

        // The animation runs on the UI thread, where the chart data is set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The X animation replays on every call, including updates for a newly picked day.
                lineChartView.animateX(1000);
            }
        });
    }
}
