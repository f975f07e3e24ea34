/*
 * Shows one day's exercise sessions as a list and reloads it whenever the date bar selection
 * changes. Each selection starts a worker thread. The thread builds rows from today's in-memory
 * info or from bytes read from the database and parsed. It then sends the rows in a message to the
 * handler, which replaces the shared list and notifies the adapter. A counter stamped on each
 * message lets the handler ignore results of selections that were replaced by newer ones. The
 * first load runs from onFragmentCreated and relies on onViewCreated having already set up the
 * date bar and the adapter.
 */
package com.zaltator.app.ui.fragments;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltator.app.ui.widgets.ExerciseItemData;
import com.zaltator.app.ui.widgets.UIDateSelectionBar;
import com.zaltator.app.ui.widgets.UIExerciseItemView;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHSQLiteOpenHelper;
import com.zaltator.protocol.objects.BHExerciseInfo;
import com.zaltator.protocol.objects.BHExerciseItem;
import com.zaltator.protocol.util.ImperialUtils;
import com.zaltator.protocol.util.MathUtils;
import com.zaltator.protocol.util.StringUtils;
import com.oblarel.ominihr.R;

import java.util.ArrayList;

public class ExerciseDetailFragment extends BaseFragment implements UIDateSelectionBar.IOnDateSelectionChangedListener
{
    private static final int MSG_WAHT_NORECORD       = 1;
    private static final int MSG_WHAT_ADAPTERCHANGED = 2;

    private UIDateSelectionBar dateSelectionBar;

    /**
     * The adapter's backing list, changed only inside the handler and replaced wholesale on each
     * accepted load.
     */
    private ArrayList<ExerciseItemData>             exerciseItemDataArrayList = new ArrayList<>();
    private ExerciseDetailFragment.ExerciseItemAdapter exerciseItemAdapter;
    // Counts the date selections; the handler takes only the rows of the latest one.
    private int loadCount;
    /**
     * All list updates go through this handler so that the list is changed and the adapter notified
     * only on the thread that created the handler, not on the loader threads.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WAHT_NORECORD:
                {

                }
                break;

                case MSG_WHAT_ADAPTERCHANGED:
                    // Rows of an earlier selection that arrive after a newer one's are dropped.
                    if (msg.arg1 != loadCount) {
                        break;
                    }
                    exerciseItemDataArrayList.clear();
                    // msg.obj is always the list a loader thread built just for this message, so
                    // the handler can copy from it without sharing it with that thread.
                    exerciseItemDataArrayList.addAll((ArrayList<ExerciseItemData>) msg.obj);
                    exerciseItemAdapter.notifyDataSetChanged();
                    break;
            }
            return true;
        }
    });

    @Override
    protected int onCreateView()
    {
        return R.layout.fragment_exercise_detail;
    }

    @Override
    protected void onViewCreated()
    {
        super.onViewCreated();

        dateSelectionBar = (UIDateSelectionBar)findViewById(R.id.fragment_exercise_detail_dateSelectionBar);
        dateSelectionBar.setDateSelectionBarDelegate(this);
        if (getArguments() != null)
        {
            // If arguments exist but lack this key, Bundle.getLong yields 0 and that value is
            // passed on as the date.
            long millies = getArguments().getLong(SportsFragment.EXTRA_TIME_MILLIES);
            dateSelectionBar.initializeWithDate(millies);
        }

        ListView listView = (ListView)findViewById(R.id.fragment_exercise_detail_lsitView);
        // The empty view appears whenever the adapter count is zero, for example for a day with no
        // stored record.
        listView.setEmptyView(((TextView)findViewById(android.R.id.empty)));

        exerciseItemAdapter = new ExerciseDetailFragment.ExerciseItemAdapter();
        listView.setAdapter(exerciseItemAdapter);
    }

    @Override
    protected void onFragmentCreated() {
        super.onFragmentCreated();

        // Loads the initial selection, which is either the date from the arguments or the bar's
        // own default.
        onDateSelectionChanged(dateSelectionBar);
    }

    @Override
    public void onDateSelectionChanged(UIDateSelectionBar dateSelectionBar)
    {
        // Worked example: the first call makes loadCount 1. If another day is picked during
        // today's one-second sleep, loadCount becomes 2, and today's later message with arg1 1 is
        // dropped by the handler.
        final int load = ++loadCount;
        if (dateSelectionBar.isTodaySelected())
        {
            // The sleep delays reading today's in-memory data by one second. The rows are built
            // on this worker thread and handed to the handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interruption is only logged, and loading continues without the delay.
                        e.printStackTrace();
                    }

                    // The rows replace the list, so if no items are added, the list for the newly
                    // picked day is empty instead of showing the previous day's rows.
                    ArrayList<ExerciseItemData> rows = new ArrayList<>();
                    BHDataManager dataManager = getDataManager();
                    // todayExerciseInfo is read here on the worker thread. A null value passes the
                    // guard in setExerciseData and yields an empty list.
                    setExerciseData(dataManager.todayExerciseInfo, rows);
                    mHandler.obtainMessage(MSG_WHAT_ADAPTERCHANGED, load, 0, rows).sendToTarget();
                }
            }).start();
        }
        else
        {
            final String dateStr = BHSQLiteOpenHelper.formatDateStr(dateSelectionBar.getNowTimeInMillis());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The database read runs off the UI thread. A null result means no record is
                    // stored for that day.
                    byte[] result = BHSQLiteOpenHelper.getInstance(getContext()).readSportInfo(dateStr, BHSQLiteOpenHelper.KEY_SPORT_Exercise);

                    ArrayList<ExerciseItemData> rows = new ArrayList<>();
                    if (result == null) {
                        mHandler.sendEmptyMessage(MSG_WAHT_NORECORD);
                    }
                    else {
                        BHExerciseInfo exerciseInfo = new BHExerciseInfo();
                        // Parsing fills exerciseItems and exerciseLength, which setExerciseData
                        // walks.
                        exerciseInfo.parseWithData(result);

                        setExerciseData(exerciseInfo, rows);
                    }
                    // This is sent on both branches, so a day without a record clears the list
                    // rather than leaving the previous rows.
                    mHandler.obtainMessage(MSG_WHAT_ADAPTERCHANGED, load, 0, rows).sendToTarget();
                }
            }).start();
        }
    }

    /**
     * Appends to rows one row per session, taken from the first exerciseLength items. Nothing is
     * added when the info is null, or when the screen has left its activity (the row texts come
     * from its strings).
     */
    private void setExerciseData(BHExerciseInfo exerciseInfo, ArrayList<ExerciseItemData> rows)
    {
        if (exerciseInfo != null && getActivity() != null)
        {
            BHExerciseItem[] exerciseItems = exerciseInfo.exerciseItems;

            // exerciseLength must not exceed exerciseItems.length, or the index below throws on
            // this worker thread and no message is sent.
            for (int j = 0; j < exerciseInfo.exerciseLength; j++) {

                BHExerciseItem exerciseItem = exerciseItems[j];

                int steps = exerciseItem.exerciseSteps;
                int durationtime = exerciseItem.exerciseMinutes;
                int avgStep = exerciseItem.averSPM;
                int highestStep = exerciseItem.maxSPM;

                int iconResId;
                String name;
                int stride;
                // exercise type: 1 = jogging, 2 = running, anything else = walking
                switch (exerciseItem.exerciseType) {
                    case BHExerciseItem.BHExerciseTypeJogging:
                    {
                        iconResId = R.drawable.ic_detail_walking;
                        name = this.getString(R.string.all_StepsType_Jogging);
                        stride = getDataManager().userInfo.walk_stride;
                    }
                    break;

                    case BHExerciseItem.BHExerciseTypeRunning:
                    {
                        iconResId = R.drawable.ic_detail_running;
                        name = this.getString(R.string.all_StepsType_Running);
                        stride = getDataManager().userInfo.run_stride;
                    }
                    break;

                    default:
                    {
                        iconResId = R.drawable.ic_detail_walking;
                        name = this.getString(R.string.all_StepsType_Walking);
                        stride = getDataManager().userInfo.walk_stride;
                    }
                    break;
                }

                // The distance comes from step count times the stride picked for the session type.
                // The formatting below treats it as kilometres.
                float distance = MathUtils.calcDistance(steps, stride);
                // Calories depend only on distance and the user's weight, not on the heart data.
                int calorie  = MathUtils.calcCalories(distance, getDataManager().userInfo.weight);

                int highestHeart = exerciseItem.maxHeart;
                int avgHeart = exerciseItem.averHeart;

                ExerciseItemData exerciseItemData = new ExerciseItemData();

                exerciseItemData.iconResId       = iconResId;
                exerciseItemData.exerciseName = name;
                exerciseItemData.exerciseTime = exerciseItem.getDurationString();
                exerciseItemData.steps           = steps;
                // For example, 35 minutes becomes "35" followed by a space and the localized
                // minute unit.
                exerciseItemData.durationtimeStr = StringUtils.format("%d %s", durationtime, this.getString(R.string.unit_min));
                exerciseItemData.calorieStr      = StringUtils.format("%d %s", calorie, this.getString(R.string.unit_Cal));
                // The unit setting changes only the displayed text. For example, 3.456 km shows as
                // "3.46" with the km unit, or is converted to miles first and then rounded to two
                // decimals.
                if (getDataManager().userInfo.isImperial())
                {
                    float imperialDistance = (float) ImperialUtils.kilometer_to_mile(distance);
                    exerciseItemData.distanceStr = StringUtils.format("%.2f %s", imperialDistance, this.getString(R.string.unit_mile));
                }
                else
                {
                    exerciseItemData.distanceStr = StringUtils.format("%.2f %s", distance, this.getString(R.string.unit_km));
                }

                exerciseItemData.avgStep     = avgStep;
                exerciseItemData.highestStep = highestStep;
                exerciseItemData.avgHeart     = avgHeart;
                exerciseItemData.highestHeart = highestHeart;

                // The session's heart samples feed the row's own small chart.
                exerciseItemData.setHeartChartData(exerciseItem.exerciseHearts);

                rows.add(exerciseItemData);
            }
        }
    }


    /**
     * The adapter reads the fragment's shared list directly, so it shows whatever the handler last
     * put there.
     */
    private class ExerciseItemAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return exerciseItemDataArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position yields null instead of throwing.
            if (position < 0 || position > exerciseItemDataArrayList.size() - 1) {
                return null;
            }

            return exerciseItemDataArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids do not identify a session across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is, and only its data is replaced below.
            if (convertView == null) {
                convertView = new UIExerciseItemView(getContext());
            }

            ExerciseItemData dataSourceItem = (ExerciseItemData) this.getItem(position);

            UIExerciseItemView exerciseItemView = (UIExerciseItemView)convertView;
            exerciseItemView.setExerciseData(dataSourceItem);

            return convertView;
        }
    }

}
