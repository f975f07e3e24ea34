/*
 * Checks the Alarm tab end to end: times and week days are set on the alarm's two sub-pages, saved
 * through the title button and compared with the alarm bytes the band received. One test starts
 * without the band bound and expects the no-connection toast on save, and another saves, waits for
 * the sync to end, restarts the host with the band unrecorded and expects the saved time still
 * listed. syncedAlarmTab waits for the band's alarms to be read before any change, so the sync
 * cannot overwrite edits made meanwhile.
 */
package com.zaltator.app;

import static com.zaltator.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zaltator.AppHost;
import com.zaltator.app.ui.fragments.AlarmsTimeSetFragment;
import com.zaltator.app.ui.fragments.AlarmsWeekSetFragment;
import com.zaltator.app.ui.widgets.UIFakeTableView;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.jkvo.JKVObserver;
import com.oblarel.ominihr.R;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

/** The Alarm tab's job, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * A fresh app host per test, giving the app, the band and the shown fragment.
     */
    @Rule
    public final AppHost host = new AppHost();
    private MainActivity main;

    @Test
    public void alarmsSetOnTheirPagesAreSavedToTheBand() throws Exception {
        UIFakeTableView table = syncedAlarmTab();
        check(table, 0);                   // on, then set on the pages, which keep the on bit
        check(table, 1);
        setAlarm(table, 0, 6, 45, 1, 5);   // Monday, Friday
        setAlarm(table, 1, 21, 5, 0, 6);   // Sunday, Saturday
        check(table, 1);                   // off again
        save();

        // The band's alarm bytes must equal this exact array after the save.
        assertArrayEquals(new byte[]{(byte) 0xA2, 6, 45, 0x41, 21, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0}, host.band.alarms());
        assertEquals("06:45", title(table, 0));
        assertEquals("21:05", title(table, 1));
        // Row 0 was ticked once and stays on; row 1 was ticked twice and ends off.
        assertTrue(box(table, 0).isChecked());
        assertFalse(box(table, 1).isChecked());
    }

    @Test
    public void savingWithoutABandSaysSo() throws Exception {
        main = host.launch();
        alarmTab();
        // The title's right button saves; without a linked band it only shows the toast.
        host.shown().getView().findViewById(R.id.view_uititlebar_rightButton).performClick();
        assertEquals(main.getString(R.string.message_NoConnection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmsSavedToTheBandShowAtAStartWithoutIt() throws Exception {
        setAlarm(syncedAlarmTab(), 0, 7, 30);
        save();
        // The sync must end before the host stops, so the save is fully done.
        waitFor(() -> !BHUartBinder.getInstance().isSyncingData());
        host.stop();
        host.start();
        // Forgetting the recorded band makes the next launch start without it, so the time shown
        // comes from what the app kept.
        BHUartBinder.getInstance().getBondDeviceManager().removeRecordDevice(host.app);
        main = host.launch();
        assertEquals("07:30", title(alarmTab(), 0));
    }

    /** Starts the app with the band bound and opens the Alarm tab once the sync has read the band's alarms. */
    private UIFakeTableView syncedAlarmTab() throws Exception {
        AtomicBoolean read = new AtomicBoolean();
        // Registered before the launch so the notice of the first alarm read cannot be missed.
        BHDataManager.getInstance(host.app).addObserverForKey(new JKVObserver() {
            @Override public void observeValue(Object value, String key, String kind) { read.set(true); }
            @Override public void receivedNotification(String name, Object obj) { }
        }, "AlarmsInfo");
        main = host.launchBound();
        waitFor(read::get);
        return alarmTab();
    }

    private void save() throws Exception {
        host.shown().getView().findViewById(R.id.view_uititlebar_rightButton).performClick();
        // Saving is done once the success toast appears.
        waitFor(() -> main.getString(R.string.message_SaveSuccess).equals(ShadowToast.getTextOfLatestToast()));
    }

    private UIFakeTableView alarmTab() throws Exception {
        return host.openTab("Alarm").getView().findViewById(R.id.fragment_alarms_fakeTableView);
    }

    private CheckBox box(UIFakeTableView table, int row) {
        return table.getCellView(0, row).findViewById(R.id.tableviewcell_clockitem_checkBox);
    }

    private String title(UIFakeTableView table, int row) {
        return ((TextView) table.getCellView(0, row).findViewById(R.id.tableviewcell_clockitem_titleTextView)).getText().toString();
    }

    private void check(UIFakeTableView table, int row) {
        box(table, row).performClick();
    }

    /** Taps the row, picks the time, ticks the given days (0 = Sunday) on the week page, and comes back. */
    private void setAlarm(UIFakeTableView table, int row, int hour, int minute, int... days) throws Exception {
        // Idling lets the page change take place before the shown fragment is read.
        table.getCellView(0, row).performClick();
        AppHost.idle(50);
        Fragment timePage = host.shown();
        assertTrue(timePage instanceof AlarmsTimeSetFragment);
        TimePicker picker = timePage.getView().findViewById(R.id.fragment_alarms_timeselec_timePicker);
        assertTrue(picker.is24HourView());   // the band's user info asks for the 24-hour clock
        picker.setHour(hour);
        picker.setMinute(minute);
        timePage.getView().findViewById(R.id.ui_frag_alarmset_btn_week).performClick();
        AppHost.idle(50);
        Fragment weekPage = host.shown();
        assertTrue(weekPage instanceof AlarmsWeekSetFragment);
        UIFakeTableView week = weekPage.getView().findViewById(R.id.fragment_alarms_weekset_fakeTableView);
        // Each tap toggles that day's switch, so a day listed twice would end off.
        for (int day : days) ((Switch) week.getCellView(0, day).findViewById(R.id.tableviewcell_switch_switchView)).performClick();
        // Pages are left in reverse order, week page first, to land back on the Alarm tab.
        back(weekPage);
        back(timePage);
    }

    private void back(Fragment page) throws Exception {
        page.getView().findViewById(R.id.view_uititlebar_leftButton).performClick();
        AppHost.idle(50);
    }
}
