/*
 * Checks the Activity tab and the detail screens it opens against values worked out from the
 * band's own records. Each test starts the app through the AppHost rule with the band bound, waits
 * for the link and the sync, then drives the screens by tapping rows, date arrows and title
 * buttons. Expected strings come from host.band.record(slot, kind) run through the app's parsers
 * (kind 0 total, 1 steps, 2 heart, 3 sleep, 4 exercise). Seen strings are read from the shown
 * fragment's views in the same order and format. shows polls until the two match, since screens
 * fill in from their own threads; slot 0 is checked first and slot 1 after one tap of the left
 * arrow.
 */
package com.zaltator.app;

import static com.zaltator.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zaltator.AppHost;
import com.zaltator.app.ui.widgets.UIFakeTableView;
import com.zaltator.app.ui.fragments.ExerciseDetailFragment;
import com.zaltator.app.ui.fragments.HeartRateDetailFragment;
import com.zaltator.app.ui.fragments.SleepDetailFragment;
import com.zaltator.app.ui.fragments.SportsFragment;
import com.zaltator.app.ui.fragments.StepsCalendarFragment;
import com.zaltator.app.ui.fragments.StepsDetailFragment;
import com.zaltator.app.ui.widgets.UICircularProgressBar;
import com.zaltator.app.ui.widgets.UIExerciseItemView;
import com.zaltator.protocol.core.BHAlarmTaskManager;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHSQLiteOpenHelper;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.jkvo.BaseJKVOObserver;
import com.zaltator.protocol.objects.BHExerciseInfo;
import com.zaltator.protocol.objects.BHExerciseItem;
import com.zaltator.protocol.objects.BHHeartInfo;
import com.zaltator.protocol.objects.BHSleepInfo;
import com.zaltator.protocol.objects.BHStepsInfo;
import com.zaltator.protocol.objects.BHStepsRecordItem;
import com.zaltator.protocol.objects.BHTotalSportInfo;
import com.zaltator.protocol.objects.BHUserInfo;
import com.zaltator.protocol.objects.BaseSportInfo;
import com.zaltator.protocol.util.ImperialUtils;
import com.zaltator.protocol.util.MathUtils;
import com.oblarel.ominihr.R;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runner.RunWith;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/** The Activity tab and the five screens it opens, from the app's start with the stand-in band's data. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * A fresh host per test: host.app is the application, host.band the band the app talks to, and
     * host.shown() the fragment on screen.
     */
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Both fields are set by launch() and read by the helpers below, so every test calls launch()
     * or open() first.
     */
    private MainActivity main;
    private BHDataManager data;


    /** Starts with the band recorded, as an earlier run's bind left it. */
    private void launch() {
        // The band is already recorded, so the start reconnects and syncs without a bind.
        main = host.launchBound();
        data = BHDataManager.getInstance(host.app);
    }

    /** Waits until today's details are in memory and every day the band holds is stored. */
    private void synced() throws InterruptedException {
        // Today (slot 0) is checked through the in-memory fields below; older days must be in the
        // database, so the loop starts at slot 1.
        BHSQLiteOpenHelper db = BHSQLiteOpenHelper.getInstance(host.app);
        // One stored record per day for each of the five kinds the band sends.
        String[] keys = {"SportTotal", "SportWalk", "SportHeart", "SportSleep", "SportExercise"};
        waitFor(() -> {
            for (int slot = 1; slot < host.band.slots(); slot++) {
                // Any missing day or kind returns false at once, and waitFor polls again.
                for (String key : keys) if (db.readSportInfo(date(slot), key) == null) return false;
            }
            return data.todayTotalInfo != null && data.todayWalkStepInfo != null && data.todayWalkHeartInfo != null
                    && data.todaySleepActionInfo != null && data.todayExerciseInfo != null;
        });
    }

    @Test
    public void activityTabShowsTheDayAndFollowsTheLink() throws Exception {
        launch();
        waitFor(() -> BHUartBinder.getInstance().isConnected());
        // The title icon must already match the state the binder reports.
        assertEquals("connected", link());
        synced();
        // Today first, then the day before after one tap of the left arrow.
        shows(tab(0), this::tabShown);
        leftArrow();
        shows(tab(1), this::tabShown);
        // the user leaves the app and comes back to today
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        shows(tab(0), this::tabShown);
        leftArrow();
        shows(tab(1), this::tabShown);
        // midnight: the alarm's broadcast moves the tab to the (new) day
        host.app.sendBroadcast(new Intent(BHAlarmTaskManager.ACTION_ALARM_DATE_CHANGED));
        shows(tab(0), this::tabShown);
        assertEquals(LocalDate.now().toString(), text(host.shown().getView(), R.id.view_ui_selectdatebar_dateTextView));
        // the date picker opens on the day shown, each time
        View label = host.shown().getView().findViewById(R.id.view_ui_selectdatebar_dateTextView);
        // The first picker is just dismissed; the check is that the second one, opened after
        // moving back a day, starts on that earlier day rather than on the first one's day.
        label.performClick();
        ShadowDialog.getLatestDialog().dismiss();
        leftArrow();
        label.performClick();
        assertEquals(LocalDate.now().minusDays(1).getDayOfMonth(), ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
        ShadowDialog.getLatestDialog().dismiss();
        // Back to today so the units check below compares slot 0.
        rightArrow();
        // imperial units, saved as the Settings tab saves them: back on the tab, the distance is in miles
        BHUserInfo user = data.userInfo.copy();
        user.setImperialEnabled(true);
        data.saveUserInfo(user);
        waitFor(() -> data.userInfo.isImperial());
        TabHost tabs = main.findViewById(R.id.dw_tabhost);
        // Leaving the tab and coming back makes it redraw with the new units.
        tabs.setCurrentTabByTag("Settings");
        tabs.setCurrentTabByTag("Activity");
        shows(tab(0), this::tabShown);
        // the icon as each state reaches the app (the tab's observer comes first)
        List<String> icons = new CopyOnWriteArrayList<>();
        BHUartBinder.getInstance().observeConnectionState(new BaseJKVOObserver() {
            @Override
            public void observeValue(Object state, String key, String kind) {
                String now = link();
                // Only changes are recorded, so a repeated notice of the same state does not add
                // an entry.
                if (icons.isEmpty() || !icons.get(icons.size() - 1).equals(now)) icons.add(now);   // the state may be told twice
            }

            @Override
            public void receivedNotification(String name, Object value) {
            }
        });
        BHUartBinder.getInstance().disconnect();
        waitFor(() -> icons.contains("not connected"));
        BHUartBinder.getInstance().connect(host.band.address);
        waitFor(() -> BHUartBinder.getInstance().isConnected());
        // The icon must pass through exactly these states in this order while the link drops and
        // comes back.
        assertEquals(Arrays.asList("not connected", "connecting", "connected"), icons);
    }

    /** The link icon in the title. */
    private String link() {
        // Index 0 of the compound drawables is the one drawn at the start of the text.
        Drawable icon = ((TextView) host.shown().getView().findViewById(R.id.view_uititlebar_rightButton)).getCompoundDrawables()[0];
        // The resource the drawable was created from tells which state icon is set.
        int shape = shadowOf(icon).getCreatedFromResId();
        // The connecting icon counts only while its animation runs; anything else, including a
        // stopped animation, gives "other".
        return shape == R.drawable.ic_status_connected ? "connected" : shape == R.drawable.ic_status_noconnection ? "not connected"
                : shape == R.drawable.anim_connecting && ((AnimationDrawable) icon).isRunning() ? "connecting" : "other";
    }

    /**
     * Builds the tab text for a slot from its total record. Distance is meters over 1000, so 1500
     * gives "1.50 km", or that distance in miles once imperial is on. Progress is steps over goal
     * capped at 1: 5000 of 10000 gives 0.50, 12000 of 10000 gives 1.00. Sleep of 450 minutes gives
     * "7 h 30 min".
     */
    private String tab(int slot) {
        BHTotalSportInfo total = parsed(new BHTotalSportInfo(), slot, 0);
        float km = total.getOriginDistance() / 1000f;
        boolean miles = data.userInfo.isImperial();
        return format("%d steps %d kcal %.2f %s %.2f | %d bpm | %d min | %d h %d min", total.todaySteps, total.todayCalories,
                miles ? ImperialUtils.kilometer_to_mile(km) : km, miles ? "mi" : "km",
                Math.min(1f, total.todaySteps / (float) data.userInfo.stepsGoal), total.latesHeart, total.todayExerciseMinutes,
                total.todaySleepMinutes / 60, total.todaySleepMinutes % 60);
    }

    /**
     * Reads the same values from the tab in the same order as tab(); rows 1, 2 and 3 are the
     * heart, exercise and sleep rows, and progress comes from the circular bar as a float.
     */
    private String tabShown() {
        View tab = host.shown().getView();
        return format("%s steps %s kcal %s %s %.2f | %s bpm | %s min | %s h %s min", text(tab, R.id.tableviewcell_sportbrief_textview_steps),
                text(tab, R.id.tableviewcell_sportbrief_textview_calorie), text(tab, R.id.tableviewcell_sportbrief_textview_distance),
                text(tab, R.id.tableviewcell_sportbrief_textview_distance_unit),
                ((UICircularProgressBar) tab.findViewById(R.id.tableviewcell_sportbrief_circularprogressbar)).getProgress(),
                text(row(1), R.id.tableviewcell_sportitem_numberTextView), text(row(2), R.id.tableviewcell_sportitem_numberTextView),
                text(row(3), R.id.tableviewcell_sleep_hourTextView), text(row(3), R.id.tableviewcell_sleep_minuteTextView));
    }

    /**
     * For today and the day before, compares the hourly bar chart, the day's steps, the goal
     * percentage and one line per walk that analyzeStepsRecords finds.
     */
    @Test
    public void stepsDetailShowsHoursTotalGoalAndWalks() throws Exception {
        open(0, StepsDetailFragment.class);
        for (int slot = 0; slot < 2; slot++) {
            BHStepsInfo steps = parsed(new BHStepsInfo(), slot, 1);
            BHTotalSportInfo total = parsed(new BHTotalSportInfo(), slot, 0);
            // The percentage is the fraction times 100 with one decimal, so 0.4567 shows as
            // "45.7%".
            StringBuilder expected = new StringBuilder(format("%s | %d | %.1f%% |", bars(steps.getHourStepsArray()), total.todaySteps,
                    total.getStepsArchivedPercent(data.userInfo.stepsGoal) * 100));
            for (BHStepsRecordItem walk : steps.analyzeStepsRecords()) {
                expected.append(format(" %s %d %d", walk.getDurationString(), walk.stepsCount, walk.durationMinutes));
            }
            shows(expected.toString(), () -> {
                View screen = host.shown().getView();
                StringBuilder seen = new StringBuilder(format("%s | %s | %s |", bars(chart(R.id.fragment_detailed_steps_barChartView)),
                        text(screen, R.id.fragment_detailed_steps_stepsNumTextView), text(screen, R.id.fragment_detailed_steps_goalPercentTextView)));
                ListView walks = screen.findViewById(R.id.fragment_detailed_steps_exerciseListView);
                // Only the list's child views are read, so every walk cell must be laid out on
                // screen for the strings to match.
                for (int i = 0; i < walks.getChildCount(); i++) {
                    View cell = walks.getChildAt(i);
                    seen.append(format(" %s %s %s", text(cell, R.id.tableviewcell_detailed_steps_periodTextView),
                            text(cell, R.id.tableviewcell_detailed_steps_stepsTextView),
                            text(cell, R.id.tableviewcell_detailed_steps_walkingTimeTextView)));
                }
                return seen.toString();
            });
            leftArrow();
        }
    }

    /**
     * For the day, week and month modes, rebuilds the calendar chart by adding each slot's totals
     * into bars and compares them and the last bar's figures with the screen.
     */
    @Test
    public void stepsCalendarShowsDaysWeeksAndMonths() throws Exception {
        open(0, StepsDetailFragment.class);
        host.shown().getView().findViewById(R.id.view_uititlebar_rightButton).performClick();
        waitFor(() -> host.shown() instanceof StepsCalendarFragment);
        LocalDate today = LocalDate.now();
        int[] radios = {R.id.radio_calendar_day, R.id.radio_calendar_week, R.id.radio_calendar_month};
        // Bars per mode: 8 days, 5 weeks, 4 months, the last bar being the current period.
        int[] counts = {8, 5, 4};
        // Days so far in the last bar's period, since steps and active minutes are shown as daily
        // averages; on a Wednesday the week mode divides by 3 (Monday is 1).
        int[] days = {1, today.getDayOfWeek().getValue(), today.getDayOfMonth()};   // the last bar's days, for its averages
        for (int mode = 0; mode < 3; mode++) {
            int[][] sums = new int[4][counts[mode]];   // steps, kcal, meters, active minutes per bar
            for (int slot = 0; slot < host.band.slots(); slot++) {
                BHTotalSportInfo total = parsed(new BHTotalSportInfo(), slot, 0);
                LocalDate day = LocalDate.of(total.year, total.month, total.day);
                // Weeks are counted between the Mondays of both dates and months between their
                // first days, so whole periods are compared: a Sunday record seen on a Tuesday
                // lies one week back.
                long ago = mode == 0 ? ChronoUnit.DAYS.between(day, today)
                        : mode == 1 ? ChronoUnit.WEEKS.between(day.with(DayOfWeek.MONDAY), today.with(DayOfWeek.MONDAY))
                        : ChronoUnit.MONTHS.between(day.withDayOfMonth(1), today.withDayOfMonth(1));
                // Periods ago map onto bars from the right: in day mode a record from 2 days ago
                // lands in bar 5 of 0 to 7.
                int bar = counts[mode] - 1 - (int) ago;
                // Records older than the chart's window are left out.
                if (bar < 0) continue;
                sums[0][bar] += total.todaySteps;
                sums[1][bar] += total.todayCalories;
                sums[2][bar] += total.getOriginDistance();
                sums[3][bar] += total.todayExerciseMinutes;
            }
            int last = counts[mode] - 1;
            // Steps and active minutes are divided (integer division) by the days so far, while
            // calories stay summed and distance goes from meters to km: 9000 steps by Wednesday
            // show as 3000.
            String expected = format("%s | %d %d %.2f %d", bars(sums[0]), sums[0][last] / days[mode], sums[1][last],
                    sums[2][last] / 1000f, sums[3][last] / days[mode]);
            host.shown().getView().findViewById(radios[mode]).performClick();
            shows(expected, () -> {
                View screen = host.shown().getView();
                return format("%s | %s %s %s %s", bars(chart(R.id.fragment_detailed_steps_calendar_barChartView)),
                        value(screen, R.id.fragment_detailed_steps_calendar_stepsCell),
                        value(screen, R.id.fragment_detailed_steps_calendar_caloriesCell),
                        value(screen, R.id.fragment_detailed_steps_calendar_distanceCell),
                        value(screen, R.id.fragment_detailed_steps_calendar_activeTimeCell));
            });
        }
    }

    /**
     * For today and the day before, compares average, highest and lowest heart rate and the line
     * chart's points with the parsed heart record.
     */
    @Test
    public void heartRateDetailShowsAverageHighestLowestAndLine() throws Exception {
        open(1, HeartRateDetailFragment.class);
        for (int slot = 0; slot < 2; slot++) {
            BHHeartInfo heart = parsed(new BHHeartInfo(), slot, 2);
            shows(format("%d %d %d | %s", heart.averHeart, heart.highestHeart, heart.lowestHeart, bars(heart.getStaticHearts())), () -> {
                View screen = host.shown().getView();
                return format("%s %s %s | %s", value(screen, R.id.fragment_detailed_heartrate_averageCell),
                        value(screen, R.id.fragment_detailed_heartrate_highestCell), value(screen, R.id.fragment_detailed_heartrate_lowestCell),
                        bars(chart(R.id.fragment_detailed_heartrate_lineChartView)));
            });
            leftArrow();
        }
    }

    /**
     * Walks back through every slot the band holds, comparing one card per exercise, or the empty
     * view on days without any.
     */
    @Test
    public void exerciseDetailShowsACardPerExercise() throws Exception {
        open(2, ExerciseDetailFragment.class);
        String[] names = {"Walking", "Jogging", "Running"};
        for (int slot = 0; slot < host.band.slots(); slot++) {
            BHExerciseInfo exercises = new BHExerciseInfo();
            // Exercise records go through parseWithData rather than parseWithBytes.
            exercises.parseWithData(host.band.record(slot, 4));
            StringBuilder expected = new StringBuilder(exercises.exerciseLength == 0 ? "empty" : "");
            for (int i = 0; i < exercises.exerciseLength; i++) {
                BHExerciseItem item = exercises.exerciseItems[i];
                // Type 2 uses the run stride and every other type the walk stride; calories then
                // follow from that distance and the user's weight.
                float km = MathUtils.calcDistance(item.exerciseSteps, item.exerciseType == 2 ? data.userInfo.run_stride : data.userInfo.walk_stride);
                // The type indexes names, so types 0 to 2 read Walking, Jogging and Running.
                expected.append(format("%s %s %d | %d min %.2f km %d kcal | %d %d | %d %d | %s;", names[item.exerciseType], item.getDurationString(),
                        item.exerciseSteps, item.exerciseMinutes, km, MathUtils.calcCalories(km, data.userInfo.weight), item.averSPM, item.maxSPM,
                        item.averHeart, item.maxHeart, bars(item.exerciseHearts)));
            }
            shows(expected.toString(), () -> {
                View screen = host.shown().getView();
                ListView list = screen.findViewById(R.id.fragment_exercise_detail_lsitView);
                // "empty" stands for the list's empty view being visible, matching the expected
                // string for a day with no exercise.
                StringBuilder seen = new StringBuilder(list.getEmptyView().getVisibility() == View.VISIBLE ? "empty" : "");
                for (int i = 0; i < list.getChildCount(); i++) {
                    UIExerciseItemView card = (UIExerciseItemView) list.getChildAt(i);
                    seen.append(format("%s %s %s | %s %s %s | %s %s | %s %s | %s;", text(card, R.id.view_uiexercise_sportNameTextView),
                            text(card, R.id.view_uiexercise_durationTextView), line(card, R.id.view_uiexerciseitem_stepsAttrCell, 1),
                            line(card, R.id.view_uiexerciseitem_brifeAttrCell, 1), line(card, R.id.view_uiexerciseitem_brifeAttrCell, 2),
                            line(card, R.id.view_uiexerciseitem_brifeAttrCell, 3), line(card, R.id.view_uiexerciseitem_avgStrideAttrCell, 1),
                            line(card, R.id.view_uiexerciseitem_highestStrideAttrCell, 1), line(card, R.id.view_uiexerciseitem_avgHeartAttrCell, 1),
                            line(card, R.id.view_uiexerciseitem_highestHeartAttrCell, 1),
                            bars((Chart<?>) card.findViewById(R.id.view_uiexerciseitem_heartLineChart))));
                }
                return seen.toString();
            });
            leftArrow();
        }
    }

    /**
     * Checks that a slow load never overwrites a later choice of day, and that leaving a screen
     * mid-load does not crash.
     */
    @Test
    public void aLoadGivesWayToTheUsersNextStep() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the app's threads are collected so the test can report them instead
        // of losing them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));   // on the phone, such an exception ends the app
        try {
            // heart rate: the day before is read from storage while today, picked back at once, comes from memory
            open(1, HeartRateDetailFragment.class);
            // Back a day and straight forward again: the screen must end on today's average, not
            // on the older day's read arriving late.
            leftArrow();
            rightArrow();
            AppHost.idle(500);
            shows(String.valueOf(parsed(new BHHeartInfo(), 0, 2).averHeart), () -> value(host.shown().getView(), R.id.fragment_detailed_heartrate_averageCell));
            back();
            // sleep and exercise read today a second late: the day before, picked meanwhile, stays
            row(3).performClick();
            waitFor(() -> host.shown() instanceof SleepDetailFragment);
            leftArrow();
            // The sleep read for today is slow, so after waiting it must still show the day before
            // (slot 1).
            AppHost.idle(1500);
            BHSleepInfo sleep = parsed(new BHSleepInfo(), 1, 3);
            shows(sleep.totalSleepMinutes / 60 + " " + sleep.totalSleepMinutes % 60, () -> {
                View total = host.shown().getView().findViewById(R.id.fragment_sleepdetail_totalSleepCell);
                return text(total, R.id.view_uisleepdetail_cell1_hourTextView) + " " + text(total, R.id.view_uisleepdetail_cell1_minuteTextView);
            });
            back();
            row(2).performClick();
            waitFor(() -> host.shown() instanceof ExerciseDetailFragment);
            leftArrow();
            AppHost.idle(1500);
            BHExerciseInfo exercises = new BHExerciseInfo();
            exercises.parseWithData(host.band.record(1, 4));
            // Expects the day before to hold at least one exercise, whose duration must still be
            // shown after today's slow read finishes.
            shows(exercises.exerciseItems[0].getDurationString(), () -> {
                ListView list = host.shown().getView().findViewById(R.id.fragment_exercise_detail_lsitView);
                return list.getChildCount() == 0 ? "empty" : text(list.getChildAt(0), R.id.view_uiexercise_durationTextView);
            });
            // leaving while today is read
            rightArrow();
            back();
            // Gives the read started by the right arrow time to finish after the screen is gone.
            AppHost.idle(1500);
        } finally {
            // Restored in finally so later tests keep the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Compared as a string so a failure prints every collected exception.
        assertEquals("[]", crashes.toString());
    }

    /**
     * Compares the night's totals, start and end times and the stage of every bar, read back from
     * its colour.
     */
    @Test
    public void sleepDetailShowsTheNightAndItsColouredBars() throws Exception {
        open(3, SleepDetailFragment.class);
        // Indexed by stage: 0 has no colour, 1 deep, 2 light, 3 wake.
        int[] colours = {0, ContextCompat.getColor(main, R.color.color_sleep_deep), ContextCompat.getColor(main, R.color.color_sleep_light),
                ContextCompat.getColor(main, R.color.color_sleep_wake)};
        for (int slot = 0; slot < 2; slot++) {
            BHSleepInfo sleep = parsed(new BHSleepInfo(), slot, 3);
            StringBuilder stages = new StringBuilder();
            // Stages are joined into digits, such as "1122331", to compare with the bars.
            for (int stage : sleep.sleepStatusArray) stages.append(stage);
            shows(format("%d h %d min, deep %d h %d min, light %d h %d min, wake %d min, %s-%s | %s", sleep.totalSleepMinutes / 60,
                    sleep.totalSleepMinutes % 60, sleep.deepSleepMinutes / 60, sleep.deepSleepMinutes % 60, sleep.lightSleepMinutes / 60,
                    sleep.lightSleepMinutes % 60, sleep.wakeMinutes, sleep.getStartTimeString(), sleep.getEndTimeString(), stages), () -> {
                View screen = host.shown().getView();
                ChartData<?> chart = chart(R.id.fragment_sleepdetail_barChartView).getData();
                DataSet<?> bars = chart == null ? null : (DataSet<?>) chart.getDataSetByIndex(0);
                StringBuilder seen = new StringBuilder();
                for (int i = 0; bars != null && i < bars.getEntryCount(); i++) {
                    // A bar of height 0 counts as colour 0, so it reads as stage 0 whatever colour
                    // it holds.
                    int colour = bars.getEntryForIndex(i).getY() > 0 ? bars.getColor(i) : 0;
                    // A colour matching none of the four adds no digit, so the lengths then differ
                    // and the compare fails.
                    for (int stage = 0; stage < 4; stage++) if (colours[stage] == colour) seen.append(stage);
                }
                View total = screen.findViewById(R.id.fragment_sleepdetail_totalSleepCell);
                View deep = screen.findViewById(R.id.fragment_sleepdetail_deepSleepCell);
                View light = screen.findViewById(R.id.fragment_sleepdetail_lightSleepCell);
                return format("%s h %s min, deep %s h %s min, light %s h %s min, wake %s min, %s-%s | %s",
                        text(total, R.id.view_uisleepdetail_cell1_hourTextView), text(total, R.id.view_uisleepdetail_cell1_minuteTextView),
                        text(deep, R.id.view_uisleepdetail_cell1_hourTextView), text(deep, R.id.view_uisleepdetail_cell1_minuteTextView),
                        text(light, R.id.view_uisleepdetail_cell1_hourTextView), text(light, R.id.view_uisleepdetail_cell1_minuteTextView),
                        value(screen, R.id.fragment_sleepdetail_wakeTimeCell),
                        text(screen.findViewById(R.id.fragment_sleepdetail_sleepStartFromCell), R.id.view_uisleepdetail_cell2_timeTextView),
                        text(screen.findViewById(R.id.fragment_sleepdetail_sleepEndOfCell), R.id.view_uisleepdetail_cell2_timeTextView), seen);
            });
            leftArrow();
        }
    }

    // ---- the screens as the user sees and taps them

    /** After the sync, taps the Activity tab's row that opens the given screen. */
    private void open(int row, Class<? extends Fragment> screen) throws InterruptedException {
        // Launches, waits for the link and the full sync, so the screen opens on complete data.
        launch();
        waitFor(() -> BHUartBinder.getInstance().isConnected());
        synced();
        row(row).performClick();
        waitFor(() -> screen.isInstance(host.shown()));
    }

    /** The Activity tab's row. */
    private View row(int row) {
        // Column 0 of the tab's table; row 0 opens steps, 1 heart rate, 2 exercise, 3 sleep.
        return ((UIFakeTableView) host.shown().getView().findViewById(R.id.sports_faketableview)).getCellView(0, row);
    }

    /** The day before the one the shown screen's date bar holds. */
    private void leftArrow() {
        host.shown().getView().findViewById(R.id.view_ui_selectdatebar_leftArrowImageView).performClick();
    }

    /**
     * The day after the one the shown screen's date bar holds.
     */
    private void rightArrow() {
        host.shown().getView().findViewById(R.id.view_ui_selectdatebar_rightArrowImageView).performClick();
    }

    /** Back from a screen to the Activity tab. */
    private void back() throws InterruptedException {
        host.shown().getView().findViewById(R.id.view_uititlebar_leftButton).performClick();
        // Waits until the Activity tab is on screen again, so the next row tap finds it.
        waitFor(() -> host.shown() instanceof SportsFragment);
    }

    private Chart<?> chart(int id) {
        return host.shown().getView().findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A UISportAttributeCell's value. */
    private static String value(View parent, int id) {
        // The value text inside the cell with the given id.
        return text(parent.findViewById(id), R.id.view_uisportattribute_cell_attrValueTextView);
    }

    /** One of a UIExerciseAttrCell's three lines. */
    private static String line(View parent, int id, int line) {
        int[] lines = {R.id.view_uiexerciseattrcell_textView1, R.id.view_uiexerciseattrcell_textView2, R.id.view_uiexerciseattrcell_textView3};
        return text(parent.findViewById(id), lines[line - 1]);
    }

    /** The y values a chart draws, in order. */
    private static String bars(Chart<?> chart) {
        ChartData<?> data = chart.getData();
        // A chart with no data reads as "none".
        if (data == null) return "none";
        DataSet<?> set = (DataSet<?>) data.getDataSetByIndex(0);
        int[] values = new int[set.getEntryCount()];
        // Only the first data set is read, with each y cut to an int: 72.9 gives 72.
        for (int i = 0; i < values.length; i++) values[i] = (int) set.getEntryForIndex(i).getY();
        return bars(values);
    }

    private static String bars(int[] values) {
        StringBuilder out = new StringBuilder();
        for (int value : values) out.append(value).append(' ');
        // Values are joined by single spaces; the trim drops the last one, and an empty array
        // gives "".
        return out.toString().trim();
    }

    /** Waits until the screen shows what is expected (it loads on its own threads), then compares. */
    private static void shows(String expected, Supplier<String> screen) throws InterruptedException {
        // Up to 1000 rounds of 10 ms idling; the final assert reads the screen once more so a
        // failure shows what was last on it.
        for (int i = 0; i < 1000 && !expected.equals(screen.get()); i++) AppHost.idle(10);
        assertEquals(expected, screen.get());
    }

    // ---- the band's data, through the app's own parsers

    private <T extends BaseSportInfo> T parsed(T info, int slot, int kind) {
        // Parses the band's record for a slot and kind into the given object and returns it.
        info.parseWithBytes(host.band.record(slot, kind));
        return info;
    }

    private String date(int slot) {
        BHTotalSportInfo total = parsed(new BHTotalSportInfo(), slot, 0);
        // The database key for a slot is built from the date inside its own total record.
        return BHSQLiteOpenHelper.formatDateStr(total.year, total.month, total.day);
    }

    private static String format(String format, Object... args) {
        // Locale.US fixes the decimal point, so "%.2f" always writes a dot.
        return String.format(Locale.US, format, args);
    }
}
