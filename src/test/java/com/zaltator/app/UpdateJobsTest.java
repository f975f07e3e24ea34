package com.zaltator.app;

import static com.zaltator.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltator.AppHost;
import com.zaltator.app.ui.fragments.UpgradeFragment;
import com.zaltator.app.ui.widgets.AppUpdateDialog;
import com.zaltator.app.ui.widgets.UIFakeTableView;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.dfu.MDfuBaseService;
import com.zaltator.updateserver.UpdateServer;
import com.oblarel.ominihr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import no.nordicsemi.android.dfu.DfuBaseService;

/** The app and firmware updates, from the app's start, against the stand-in update server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * Root the server serves from; the firmware test also reads the expected zip straight from
     * here to compare bytes.
     */
    private static final File WWW = new File("stubs/updateserver/www");
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Started fresh for every test in phone() and stopped in leave().
     */
    private UpdateServer server;
    /**
     * Value of "update.server" before the test, or null if it was unset, so leave() can restore it
     * exactly.
     */
    private String before;
    private MainActivity main;

    @Before
    public void phone() throws Exception {
        server = new UpdateServer(0, WWW);
        before = System.getProperty("update.server");
        // From here on, every request the app makes for updates goes to this server's url.
        System.setProperty("update.server", server.url);
    }

    @After
    public void leave() {
        server.stop();
        // System.setProperty throws on a null value, so an unset property has to be cleared
        // instead.
        if (before == null) System.clearProperty("update.server");
        else System.setProperty("update.server", before);
    }

    @Test
    public void aNewerAppIsOfferedAndItsDownloadIsNotInstalledUnlessItIsThisApp() throws Exception {
        main = host.launch();
        // The update check finishes off the main flow, so the test polls until the offer dialog is
        // the latest one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The release notes come from the served data; their lines must appear joined by a
        // newline.
        assertEquals("Faster sync with the band;\nSleep page shows naps",
                ((TextView) dialog.findViewById(R.id.appupdate_tv_updateContent)).getText().toString());
        // Accepting must close the dialog before any download is seen.
        dialog.findViewById(R.id.dialog_btn_positive).performClick();
        assertFalse(dialog.isShowing());

        // The system runs the service, whose request its download manager (Robolectric's) carries out.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started(DownloadService.class));
        // Delivers the last recorded start intent of DownloadService with flags 0 and start id 1;
        // handling it queues the request with DownloadManager.
        service.create().startCommand(0, 1);
        DownloadManager downloads = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id;
        // The first queued download is the app's; its id is what the completion broadcasts must
        // carry.
        try (Cursor queued = downloads.query(new DownloadManager.Query())) {
            assertTrue(queued.moveToFirst());
            id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // Both the request URI and the destination file name come from the server's newest app
        // file.
        assertEquals(server.url + "/files/ominihr-1.3.0.apk", shadowOf(request).getUri().toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        assertEquals("ominihr-1.3.0.apk", apk.getName());
        // The test downloads the file itself and writes it where the request asks, so a real file
        // is there when completion is reported.
        apk.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        while (shadowOf(host.app).getNextStartedActivity() != null) continue;   // what the start opened
        // A completion for a different id (id + 1) must not be taken as this download's.
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        // Lets the main looper deliver the broadcast to the service's receiver.
        AppHost.idle(50);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());   // another download finished: the service waits on
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.idle(50);

        // Only the completion carrying its own id makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(host.app).getNextStartedActivity());   // the placeholder is not this app's package: no installer

        // The system restarts the service after killing it, without its intent.
        DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
        // Given a null intent there is nothing to wait for, so the service must stop itself at
        // once.
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void newerFirmwareIsDownloadedAndUploadedToTheBandInDfuMode() throws Exception {
        // Firmware is only checked once today's totals are in and no sync is running.
        connectAndSync();
        upgradeRow();
        // The check first shows a ProgressDialog; once the latest alert dialog is something else,
        // the check has answered.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(main.getString(R.string.message_NewVersionFound), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Accepting the offer opens UpgradeFragment, which the idle lets happen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(50);

        Fragment page = host.shown();
        assertTrue(page instanceof UpgradeFragment);
        // Every field must come from the firmware info the server returns; the last one uses a
        // different format ("V 38") from the offered "V1.0.41".
        assertEquals("omni_z4_v41.zip", text(page, R.id.dfu_tv_filename));
        assertEquals("V1.0.41", text(page, R.id.dfu_tv_fmversion));
        assertEquals("2019-06-18", text(page, R.id.dfu_tv_updatetime));
        assertEquals("Heart rate read more steadily;Longer battery life", text(page, R.id.dfu_tv_content));
        assertEquals("V 38", text(page, R.id.dfu_tv_new_fmversion));

        page.getView().findViewById(R.id.dfu_btn_download).performClick();
        // The download runs off the main thread, so the test polls the status text until it
        // reports completion.
        waitFor(() -> main.getString(R.string.dfu_status_DownloadComplete).equals(text(page, R.id.dfu_tv_download_status)));
        File zip = new File(host.app.getFilesDir(), "firmware/omni_z4_v41.zip");
        // The zip is kept under the app's files directory, in firmware/, byte for byte equal to
        // the served file.
        assertArrayEquals(Files.readAllBytes(new File(WWW, "files/omni_z4_v41.zip").toPath()), Files.readAllBytes(zip.toPath()));

        // One button serves two steps: it first reads OpenDfu and, once the DFU target is found,
        // it reads Upload.
        TextView upload = page.getView().findViewById(R.id.dfu_btn_upload);
        assertEquals(main.getString(R.string.dfu_btn_OpenDfu), upload.getText().toString());
        upload.performClick();
        waitFor(() -> main.getString(R.string.dfu_status_DfuTarg_Found).equals(text(page, R.id.dfu_tv_upgrade_status)));
        assertEquals(main.getString(R.string.dfu_btn_Upload), upload.getText().toString());
        upload.performClick();

        // The upload starts MDfuBaseService with the band's address, its name prefixed with
        // "DFU_", and the saved zip's path.
        Intent dfu = started(MDfuBaseService.class);
        assertEquals(host.band.address, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DFU_" + host.band.name, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(zip.getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        // The transfer fails: the user can upload again.
        assertFalse(upload.isEnabled());
        // The failure comes through LocalBroadcastManager with the band's address and
        // ERROR_DEVICE_DISCONNECTED, and it must re-enable the button and show the error text.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, host.band.address).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED));
        AppHost.idle(50);
        assertTrue(upload.isEnabled());
        assertEquals("DFU DEVICE DISCONNECTED", text(page, R.id.dfu_tv_upgrade_status));
    }

    @Test
    public void aFailedFirmwareCheckClosesTheProgressAndSaysSo() throws Exception {
        // Overrides the value set in phone() for this test only; leave() still puts back the value
        // from before the test.
        System.setProperty("update.server", server.url + "/nothing-here");   // the server answers 404
        connectAndSync();
        upgradeRow();
        // The progress dialog is already showing when the click returns.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        assertEquals("检测固件版本失败", ShadowToast.getTextOfLatestToast());
        // The latest alert dialog is still the progress one, so no offer dialog was created after
        // the failure.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());   // no offer followed
    }

    private void connectAndSync() throws Exception {
        main = host.launchBound();
        // Polls until today's totals exist and the binder has stopped syncing.
        waitFor(() -> BHDataManager.getInstance(host.app).todayTotalInfo != null && !BHUartBinder.getInstance().isSyncingData());
    }

    /** Settings, section 3, row 1: the firmware upgrade. */
    private void upgradeRow() throws Exception {
        UIFakeTableView table = host.openTab("Settings").getView().findViewById(R.id.fragment_settings_faketableview);
        // Cells are addressed by section and row.
        table.getCellView(3, 1).performClick();
    }

    /** The last start of the given service, as the system saw it. */
    private Intent started(Class<?> service) {
        // Drains every recorded service start and keeps the last one for the class; later calls
        // see only newer starts, and null means there were none.
        Intent last = null;
        for (Intent next; (next = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) last = next;
        }
        return last;
    }

    private static String text(Fragment page, int id) {
        // Assumes the view with that id is a TextView.
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }
}
