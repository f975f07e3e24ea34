/*
 * Drives the band-linking flows through MainActivity, using the AppHost rule to launch the app,
 * switch tabs and wait on the main looper. One test scans from the Settings tab and checks the row
 * the band appears as. It then lets the scan run out, restarts it with a refresh, and taps the row
 * to check that the connection, the stored deviceAddr preference and the Settings header all show
 * the bound band. The other tests cover scanning with Bluetooth disabled, removing a bound device
 * after a confirmation or with no connection, and reconnecting a band recorded before the host was
 * stopped and started again.
 */
package com.zaltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltator.AppHost;
import com.zaltator.app.ui.fragments.ScanningFragment;
import com.zaltator.app.ui.fragments.SettingsFragment;
import com.zaltator.app.ui.widgets.UIFakeTableView;
import com.zaltator.protocol.core.BHBondDeviceManager;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.util.BHUserPreference;
import com.oblarel.ominihr.R;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Finding, binding and removing the band from the Settings tab, and reconnecting at the next start. */
@RunWith(RobolectricTestRunner.class)
public class BandLinkJobsTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own AppHost with its
     * own app and band.
     */
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Each test sets this from host.launch, and the helpers below read views through it.
     */
    private MainActivity main;


    /**
     * The bond manager of the BHUartBinder singleton; tests use it to record a band before launch
     * and to read the record back after removal.
     */
    private BHBondDeviceManager bond() {
        return BHUartBinder.getInstance().getBondDeviceManager();
    }

    /**
     * The view is looked up on each call rather than cached, so it reads whatever Settings view
     * the activity holds at that moment.
     */
    private TextView header() {
        return main.findViewById(R.id.fragment_settings_devNameTextView);
    }

    @Test
    public void scanListsTheBandAndTappingItBindsIt() throws Exception {
        main = host.launch();
        host.openTab("Settings");
        // The scan entry shows only while no band is bound; the end of this test checks that it
        // turns GONE once binding succeeds.
        TextView scan = main.findViewById(R.id.fragment_settings_scanningTextView);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        // Lets queued main-thread work run so the switch to the scan page has happened before the
        // shown page is checked.
        AppHost.idle(50);
        assertTrue(host.shown() instanceof ScanningFragment);
        ListView list = main.findViewById(R.id.fragment_scanning_deviceListView);
        // Scan results arrive asynchronously, so the test waits until the adapter holds at least
        // one device before reading row 0.
        AppHost.waitFor(() -> list.getAdapter().getCount() > 0);
        // Builds row 0 straight from the adapter with no recycled view, so its fields show exactly
        // what the adapter binds for the first device.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(host.band.name, ((TextView) row.findViewById(R.id.item_deviceNameTextView)).getText().toString());
        assertEquals(host.band.address, ((TextView) row.findViewById(R.id.item_addressTextView)).getText().toString());
        ImageView signal = row.findViewById(R.id.item_rssiImageView);
        // The icon is identified by the drawable resource it was created from, which pins the
        // strength bucket the reported RSSI falls into.
        assertEquals(R.drawable.ic_signal_2, shadowOf(signal.getDrawable()).getCreatedFromResId());   // it advertises at -58 dBm

        // The scan ends by itself; a pull-down scans again.
        SwipeRefreshLayout swipe = main.findViewById(R.id.fragment_scanning_swipeRefreshLayout);
        // Advances the main looper clock by ten seconds so a scan timeout posted there has fired;
        // the refresh spinner must be off afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(swipe.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) host.shown()).onRefresh();
        AppHost.idle(10);
        // The shown ScanningFragment is itself the refresh listener, and calling its onRefresh
        // must turn the spinner back on after a short idle.
        assertTrue(swipe.isRefreshing());

        // Tapping the row binds the band, and the app returns to Settings on its own, which the
        // next wait relies on.
        list.performItemClick(row, 0, 0);
        AppHost.waitFor(() -> host.shown() instanceof SettingsFragment);
        assertTrue(BHUartBinder.getInstance().isConnected());
        // Binding stores the address under the deviceAddr key in the default preferences, which
        // the remove test later expects to be cleared.
        assertEquals(host.band.address, BHUserPreference.getDefaultPreference(host.app).getString("deviceAddr", null));
        AppHost.waitFor(() -> header().getVisibility() == View.VISIBLE);
        assertEquals(host.band.name, header().getText().toString());
        assertEquals(View.GONE, scan.getVisibility());
        // The tab bar must be visible again once the app is back on Settings.
        assertEquals(View.VISIBLE, main.findViewById(R.id.dw_tabhost).getVisibility());
    }

    @Test
    public void scanScreenLeavesWithBluetoothOff() throws Exception {
        main = host.launch();
        host.openTab("Settings");
        // Bluetooth is turned off through the default adapter before the tap, so the scan request
        // meets a disabled adapter.
        BluetoothAdapter.getDefaultAdapter().disable();
        main.findViewById(R.id.fragment_settings_scanningTextView).performClick();
        AppHost.idle(50);
        // The app explains with a toast and stays on Settings with the tab bar showing; no scan
        // page is left open.
        assertEquals(main.getString(R.string.prompt_bluetooth_off), ShadowToast.getTextOfLatestToast());
        assertTrue(host.shown() instanceof SettingsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.dw_tabhost).getVisibility());
    }

    @Test
    public void removeDeviceAsksThenUnbindsAndForgetsTheBand() throws Exception {
        // Recording the band before launch makes the start connect and begin its data sync, which
        // selects the syncing message in the dialog below.
        bond().recordDevice(host.app, host.band.address, host.band.name);
        main = host.launch();
        AppHost.waitFor(() -> BHUartBinder.getInstance().isSyncingData());   // connected, the start's sync running
        host.openTab("Settings");
        UIFakeTableView table = main.findViewById(R.id.fragment_settings_faketableview);
        // The cell at (3, 0) of the settings table is the remove-device entry this test exercises.
        table.getCellView(3, 0).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Because a sync is running, the confirmation shows the syncing variant of the remove
        // message.
        assertEquals(main.getString(R.string.message_RemoveDevice_Syncing), shadowOf(ask).getMessage().toString());
        // The positive button starts the unbind; success is reported only by a toast, so the test
        // waits for that text.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> main.getString(R.string.message_UnbindSuccess).equals(ShadowToast.getTextOfLatestToast()));
        // Both the bond manager's record and the stored deviceAddr must be cleared, or the next
        // start would reconnect as in nextStartReconnectsTheRecordedBand.
        assertNull(bond().getRecordDeviceAddress());
        assertNull(BHUserPreference.getDefaultPreference(host.app).getString("deviceAddr", null));
        // The scan entry comes back once no band is bound.
        AppHost.waitFor(() -> main.findViewById(R.id.fragment_settings_scanningTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void removeDeviceWithoutConnectionSaysSo() throws Exception {
        // Launched with no recorded band, so nothing is connected.
        main = host.launch();
        host.openTab("Settings");
        ((UIFakeTableView) main.findViewById(R.id.fragment_settings_faketableview)).getCellView(3, 0).performClick();
        // With no connection the row gives a toast and opens no dialog; a null latest dialog also
        // means no dialog at all was shown in this test.
        assertEquals(main.getString(R.string.message_NoConnection), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void nextStartReconnectsTheRecordedBand() throws Exception {
        // recordDevice stores the address and name that the next start reads back.
        bond().recordDevice(host.app, host.band.address, host.band.name);
        host.stop();
        host.start();   // the next start: a fresh process, the record only in the preferences
        main = host.launch();
        host.openTab("Settings");
        // The header appears only after the reconnect completes, so the test waits for it instead
        // of checking at once.
        AppHost.waitFor(() -> header().getVisibility() == View.VISIBLE);
        assertEquals(host.band.name, header().getText().toString());
        assertTrue(BHUartBinder.getInstance().isConnected());
    }
}
