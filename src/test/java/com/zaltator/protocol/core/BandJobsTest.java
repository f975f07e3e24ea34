/*
 * Runs the app's band work (scanning, connecting, reconnecting, syncing, writing and reading
 * settings, forgetting the band, handling disconnects and forwarding calls and messages) through
 * the app's own classes against AppHost's Wristband. startApp repeats MainActivity's lifecycle
 * calls on the BHDataManager and BHUartBinder singletons, and stopApp makes the matching stop and
 * destroy calls after each test. Seen gathers everything reported to it in one list that band
 * threads can write while the test polls it.
 */
package com.zaltator.protocol.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zaltator.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.zaltator.AppHost;
import com.zaltator.app.ProductConfig;
import com.zaltator.band.Wristband;
import com.zaltator.protocol.core.interfaces.ICommandCallback;
import com.zaltator.protocol.jkvo.BaseJKVOObserver;
import com.zaltator.protocol.objects.BHExerciseInfo;
import com.zaltator.protocol.objects.BaseSportInfo;
import com.zaltator.protocol.objects.BHHeartInfo;
import com.zaltator.protocol.objects.BHSleepInfo;
import com.zaltator.protocol.objects.BHStepsInfo;
import com.zaltator.protocol.objects.BHTotalSportInfo;
import com.zaltator.protocol.objects.BHUserInfo;
import com.zaltator.protocol.scanner.BluetoothScanner;
import com.zaltator.protocol.scanner.ExtendedBluetoothDevice;
import com.zaltator.protocol.scanner.IBluetoothScannerDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/** The band jobs, through the app's own classes and the stand-in band (stubs/band). */
@RunWith(RobolectricTestRunner.class)
public class BandJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppHost host = new AppHost();
    private Wristband band;
    private BHUartService service;

    /** Records what the app reports: values, notifications and command answers. */
    static class Seen extends BaseJKVOObserver implements ICommandCallback {
        /**
         * Values, notification names and command answers go into one list in arrival order.
         */
        final List<Object> all = new CopyOnWriteArrayList<>();

        @Override
        public void observeValue(Object value, String key, String kind) {
            all.add(key + "=" + value);
        }

        @Override
        public void receivedNotification(String name, Object obj) {
            all.add(name);
        }

        @Override
        public void onCommandCallBack(BHMessage message) {
            // Only the answer's data is kept, so readers get raw reply bytes.
            all.add(message.obj);
        }
    }

    @Before
    public void switchOnPhoneAndBand() {
        band = host.band;
        service = host.service;
    }

    /** What MainActivity's onStop and onDestroy call; then the system ends the service (the host). */
    @After
    public void stopApp() {
        // The data manager stops before the binder is destroyed, as onStop comes before onDestroy.
        BHDataManager.getInstance(app).onMainActivityStop();
        BHUartBinder.getInstance().onMainActivityDestroy(app);
    }

    /** What MainActivity's onCreate and onStart call. */
    private void startApp() {
        // Keeps MainActivity's order: create before start, and the data manager before the binder
        // each time.
        BHDataManager.getInstance(app).onMainActivityCreated();
        BHUartBinder.getInstance().onMainActivityCreated(app);
        BHDataManager.getInstance(app).onMainActivityStart();
        BHUartBinder.getInstance().onMainActivityStart(app);
    }

    /** The start after a run that recorded the band. */
    private void startWithRecordedBand() throws InterruptedException {
        // With a record saved before startApp, the start connects to that band by itself.
        BHUartBinder.getInstance().getBondDeviceManager().recordDevice(app, band.address, band.name);
        startApp();
        waitFor(() -> BHUartBinder.getInstance().isConnected());
    }

    @Test
    public void scannedBandConnectsAndIsRecorded() throws Exception {
        startApp();
        List<ScanResult> found = new CopyOnWriteArrayList<>();
        // Only devices whose names match the product's scanning filter are reported.
        BluetoothScanner scanner = BluetoothScanner.create(ProductConfig.SCANNING_FILTER_NAMES_PRE, new IBluetoothScannerDelegate() {
            @Override
            public void onScanStateChanged(int state) {
            }

            @Override
            public void onScanResult(ScanResult result) {
                found.add(result);
            }
        });
        scanner.startScan();
        waitFor(() -> !found.isEmpty());
        scanner.stopScan();   // ScanningFragment's pick: stop scanning, connect, record the band once connected
        ExtendedBluetoothDevice picked = new ExtendedBluetoothDevice(found.get(0));
        BHUartBinder binder = BHUartBinder.getInstance();
        // Records the band as soon as the connected state is reported, as the pick in
        // ScanningFragment does.
        binder.observeConnectionState(new Seen() {
            @Override
            public void observeValue(Object state, String key, String kind) {
                if (state.equals(UartBindingManager.UART_PROFILE_CONNECTED))
                    binder.getBondDeviceManager().recordDevice(app, picked.device.getAddress(), picked.name);
            }
        });
        binder.connect(picked.device.getAddress());
        // A record appears only after the connected state, so the checks below can read it at
        // once.
        waitFor(() -> binder.getBondDeviceManager().hasRecord());
        assertEquals(UartBindingManager.UART_PROFILE_CONNECTED, binder.getUartConnectionState());
        assertEquals(band.address, binder.getBondDeviceManager().getRecordDeviceAddress());
        assertEquals(band.name, binder.getBondDeviceManager().getRecordDeviceName());
    }

    @Test
    public void startReconnectsTheRecordedBand() throws Exception {
        startWithRecordedBand();
        assertEquals(band.address, service.mBluetoothDevice.getAddress());
    }

    @Test
    public void syncStoresTodayAndThePastDays() throws Exception {
        startWithRecordedBand();
        BHSQLiteOpenHelper db = BHSQLiteOpenHelper.getInstance(app);
        String[] keys = {"SportTotal", "SportWalk", "SportHeart", "SportSleep", "SportExercise"};
        // Slot 0 is today; the highest slot is the oldest day the band holds.
        int last = band.slots() - 1;
        // The test takes the oldest day's exercise record as the last thing a sync stores.
        waitFor(() -> db.readSportInfo(date(last), keys[4]) != null);
        BHTotalSportInfo total = parsed(new BHTotalSportInfo(), 0);
        // today's details are read for the kinds that its total shows
        boolean[] today = {true, total.todaySteps > 0, total.latesHeart > 0, total.todaySleepMinutes > 0, total.todayExerciseMinutes > 0};
        for (int slot = 0; slot <= last; slot++) {
            for (int kind = 0; kind < keys.length; kind++) {
                // Past days are stored for every kind, whatever their totals show.
                byte[] expected = slot > 0 || today[kind] ? band.record(slot, kind) : null;
                assertArrayEquals(keys[kind] + slot, expected, db.readSportInfo(date(slot), keys[kind]));
            }
        }
        BHDataManager data = BHDataManager.getInstance(app);
        // Compared through toString, which covers every field it prints.
        assertEquals(total.toString(), data.todayTotalInfo.toString());
        if (today[1]) assertArrayEquals(parsed(new BHStepsInfo(), 1).getHourStepsArray(), data.todayWalkStepInfo.getHourStepsArray());
        if (today[2]) assertArrayEquals(parsed(new BHHeartInfo(), 2).allHeartData, data.todayWalkHeartInfo.allHeartData);
        if (today[3]) assertEquals(parsed(new BHSleepInfo(), 3).sleepStatusArray, data.todaySleepActionInfo.sleepStatusArray);
        if (today[4]) {
            BHExerciseInfo exercise = new BHExerciseInfo();
            // Exercise data is parsed with parseWithData, not parseWithBytes, so parsed() cannot
            // be used here.
            exercise.parseWithData(band.record(0, 4));
            assertArrayEquals(exercise.exerciseItems[0].exerciseHearts, data.todayExerciseInfo.exerciseItems[0].exerciseHearts);
        }
    }

    /**
     * Parses today's record (slot 0) of the given kind into the object passed in.
     */
    private <T extends BaseSportInfo> T parsed(T info, int kind) {
        info.parseWithBytes(band.record(0, kind));
        return info;
    }

    private String date(int slot) {
        byte[] total = band.record(slot, 0);
        // The first value is little-endian in bytes 0 and 1, e.g. 0x34 then 0x12 gives 0x1234;
        // bytes 2 and 3 pass as they are.
        return BHSQLiteOpenHelper.formatDateStr((total[0] & 0xFF) | (total[1] & 0xFF) << 8, total[2], total[3]);
    }

    @Test
    public void writtenUserInfoAndAlarmsAreReadBack() throws Exception {
        startWithRecordedBand();
        BHDataManager data = BHDataManager.getInstance(app);
        Seen saved = new Seen(), readBack = new Seen();
        data.registerNotificationForSavingUserInfo(saved);
        data.registerNotificationForSavingAlarms(saved);
        BHUserInfo user = data.userInfo.copy();
        user.stepsGoal = 12345;
        user.weight = 72;
        user.set12HourSystemEnabled(true);
        byte[] alarms = {(byte) 0xBE, 6, 45, (byte) 0x81, 9, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        data.saveUserInfo(user);
        data.saveAlarms(alarms);
        // Both saves must be confirmed before reading back, or the reads could see old values.
        waitFor(() -> saved.all.contains(BHDataManager.NOTIFICATION_SAVING_USERINFO_SUCCESS)
                && saved.all.contains(BHDataManager.NOTIFICATION_SAVING_ALARMS_SUCCESS));
        BHUartBinder.getInstance().readUserInfo(readBack);
        BHUartBinder.getInstance().readAlarmsInfo(readBack);
        // The two answers come back in request order: user info first, then alarms.
        waitFor(() -> readBack.all.size() == 2);
        BHUserInfo read = new BHUserInfo();
        read.parseWithBytes((byte[]) readBack.all.get(0));
        assertEquals(12345, read.stepsGoal);
        assertEquals(72, read.weight);
        assertTrue(read.is12HourSystem());
        assertArrayEquals(alarms, (byte[]) readBack.all.get(1));
    }

    @Test
    public void removeDeviceForgetsTheRecordedBand() throws Exception {
        startWithRecordedBand();
        BHBondDeviceManager bond = BHUartBinder.getInstance().getBondDeviceManager();
        BHDataManager.getInstance(app).removeDevice();
        waitFor(() -> !bond.hasRecord());
        // the field goes first, the stored record right after it on the band's thread
        waitFor(() -> {
            bond.resumeRecordDevice(app);   // as the next start reads it
            return bond.getRecordDeviceAddress() == null;
        });
    }

    @Test
    public void disconnectWhileServicesAreAwaitedIsReportedOnce() throws Exception {
        // a bonded band: the app waits 1.6 s before it discovers the services
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(band.address)).setBondState(BluetoothDevice.BOND_BONDED);
        BHUartBinder.getInstance().getBondDeviceManager().recordDevice(app, band.address, band.name);
        Seen seen = new Seen();
        startApp();
        // Waits for the GATT link only, during the 1.6 s wait and before services are discovered;
        // the observer comes after, so only later states count.
        waitFor(() -> service.mUartManager.getConnectionState() == BluetoothGatt.STATE_CONNECTED);
        BHUartBinder.getInstance().observeConnectionState(seen);
        service.disconnect();
        // Long enough to pass the 1.6 s wait; a DISCONNECTED reported twice would show up in the
        // count.
        AppHost.idle(2000);
        assertTrue(!service.isConnected());
        assertEquals(1, seen.all.stream().filter(("VARNAME_CONNECTIONSTATE=" + UartBindingManager.UART_PROFILE_DISCONNECTED)::equals).count());
    }

    @Test
    public void lostLinkIsNotReconnectedAfterTheUsersDisconnect() throws Exception {
        startWithRecordedBand();
        shadowOf(service.mUartManager.mBluetoothGatt).notifyDisconnection(band.address);   // the band goes out of reach
        waitFor(() -> !service.isConnected());
        service.disconnect();
        // Gives any reconnect attempt time to happen; the link must stay down after the user's
        // disconnect.
        AppHost.idle(3000);
        assertTrue(!service.isConnected());
    }

    @Test
    public void commandAfterTheLinkIsClosedIsNotWritten() throws Exception {
        startWithRecordedBand();
        service.mUartManager.close();   // as disconnect does while the link is going down
        // A command written after close must not bring the link back up.
        service.onCommandSend(BHCommandsFactory.createReadUserInfoCMD(null));
        assertTrue(!service.isConnected());
    }

    @Test
    public void callAndMessageReachTheBandAsText() throws Exception {
        startWithRecordedBand();
        BHNotifyService notifier = Robolectric.setupService(BHNotifyService.class);
        // A ringing call must reach the band as the number followed by "Incoming Call".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550123");
        Notification message = new Notification.Builder(app, "chat").setTicker("Lunch at one? Table for two is booked").setShowWhen(true).build();
        // The ticker text of a posted notification is sent to the band as the message.
        notifier.onNotificationPosted(new StatusBarNotification(app.getPackageName(), app.getPackageName(), 1, null,
                Process.myUid(), 0, message, Process.myUserHandle(), null, 0));
        waitFor(() -> !band.calls.isEmpty() && !band.messages.isEmpty());
        assertEquals("5550123Incoming Call", band.calls.get(0));
        assertEquals("Lunch at one? Table for two is booked", band.messages.get(0));
    }
}
