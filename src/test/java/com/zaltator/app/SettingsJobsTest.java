/*
 * Walks the Settings, Me and About pages as a user would, then checks what reaches the band and
 * the stored profile. The open helper launches the app, bound or not, waits for BHDataManager to
 * load user info, and opens a tab. The pick helper finds the UIPickerView inside a table row,
 * opens it with a tap if needed, and turns each NumberPicker column to a displayed value, calling
 * onValueChange itself. The save helper taps the title bar's right button and waits for a toast,
 * after which bandUser decodes the band's stored user bytes so tests can check the fields the band
 * received.
 */
package com.zaltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaltator.AppHost;
import com.zaltator.app.ui.TableViewCells.UITableViewCell;
import com.zaltator.app.ui.fragments.AboutFragment;
import com.zaltator.app.ui.widgets.UIFakeTableView;
import com.zaltator.app.ui.widgets.UIPickerView;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHNotifyService;
import com.zaltator.protocol.core.BHTimeSystem;
import com.zaltator.protocol.objects.BHUserInfo;
import com.oblarel.ominihr.R;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The Settings, Me and About jobs from the app's start, with the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Set by open; save and the assertions read strings, resources and activity results through
     * it.
     */
    private MainActivity main;


    /** Starts the app (with the band recorded when connected), waits for the band's user info, and opens the tab. */
    private View open(String tab, boolean connected) throws Exception {
        main = connected ? host.launchBound() : host.launch();
        // User info is loaded even without a band, so both cases wait for it before the tab is
        // opened.
        AppHost.waitFor(() -> BHDataManager.getInstance(host.app).userInfo != null);
        // When bound, the loaded steps goal must also match the band's 8000, which shows the
        // values read from the band have arrived before the page reads them.
        if (connected) AppHost.waitFor(() -> BHDataManager.getInstance(host.app).userInfo.stepsGoal == 8000);
        return host.openTab(tab).getView();
    }

    /**
     * Depth-first search for the first UIPickerView in the tree; it returns null when there is
     * none, and a non-group view ends the loop at once because the instanceof test fails.
     */
    private static UIPickerView pickerOf(View view) {
        if (view instanceof UIPickerView) return (UIPickerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            UIPickerView found = pickerOf(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The user opens a picker row (if closed) and turns each column to the given option. */
    private static void pick(UITableViewCell row, String... options) throws Exception {
        UIPickerView picker = pickerOf(row);
        // A closed picker is opened by tapping its row; a picker that is already open is left
        // alone.
        if (picker.getVisibility() != View.VISIBLE) {
            row.performClick();
            AppHost.idle(250);   // the row opens its picker
        }
        for (int column = 0; column < options.length; column++) {
            NumberPicker wheel = (NumberPicker) picker.getChildAt(column);
            // Each option is matched against the wheel's displayed strings, so it must be spelled
            // exactly as shown; indexOf gives -1 for an option that is not shown.
            int old = wheel.getValue(), now = Arrays.asList(wheel.getDisplayedValues()).indexOf(options[column]);
            wheel.setValue(now);
            // NumberPicker.setValue does not notify the change listener, so the picker's handler
            // is called by hand with the old and new index, as a user turn would do.
            picker.onValueChange(wheel, old, now);
        }
        AppHost.idle(50);
    }

    private void save() throws Exception {
        // Clearing first means the wait below can only be ended by a toast that this save
        // produced.
        ShadowToast.reset();
        // The right button of the shown page's title bar is the save action.
        host.shown().getView().findViewById(R.id.view_uititlebar_rightButton).performClick();
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private BHUserInfo bandUser() {
        BHUserInfo user = new BHUserInfo();
        // Decodes the raw user bytes the band holds, so assertions see what was actually written
        // rather than the app's own copy.
        user.parseWithBytes(host.band.userInfo());
        return user;
    }

    @Test
    public void settingsReachTheBand() throws Exception {
        View page = open("Settings", true);
        TextView version = page.findViewById(R.id.fragment_settings_devVersionTextView);
        // The version text is filled in asynchronously; the test waits until it reads v38.
        AppHost.waitFor(() -> "v38".equals(version.getText().toString()));
        assertEquals(host.band.name, ((TextView) page.findViewById(R.id.fragment_settings_devNameTextView)).getText().toString());
        ImageView battery = page.findViewById(R.id.fragment_settings_batteryImageView);
        // The battery icon is identified by its source resource, and the band's reported level
        // must map to the 75 icon.
        assertEquals(R.drawable.ic_battery_75, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, page.findViewById(R.id.fragment_settings_scanningTextView).getVisibility());

        UIFakeTableView table = page.findViewById(R.id.fragment_settings_faketableview);
        // Index 1 of the AM/PM strings is the PM label, used both to turn the wheels and to build
        // the expected range text.
        String pm = BHTimeSystem.getAmPmStrings()[1];
        // In the first section, rows 0 to 5 hold the hour system, units, walk stride, run stride,
        // steps goal and sedentary alarm, as the sent values below confirm.
        pick(table.getCellView(0, 0), "12");
        pick(table.getCellView(0, 1), main.getResources().getStringArray(R.array.array_values_units_type)[1]);
        // Switching to imperial shows the walk stride in feet and inches: 65 cm is 25.6 in, shown
        // as 26 in, that is 2 ft 2 in.
        assertEquals("2 ft 2 in", table.getCellView(0, 2).getValue());   // the band's 65 cm
        pick(table.getCellView(0, 3), "3", "1");
        pick(table.getCellView(0, 4), "10000");
        pick(table.getCellView(0, 5), "90");
        // The switch at (1, 0) controls call notifications; after this tap the band receives them
        // as off.
        table.getCellView(1, 0).findViewById(R.id.tableviewcell_switch_switchView).performClick();
        // The four wheels are start period, start hour, end period and end hour, giving 1 PM to 11
        // PM; the band receives 13 to 23 as message hours.
        pick(table.getCellView(1, 3), pm, "1", pm, "11");
        assertEquals("1:00" + pm + "~11:00" + pm, table.getCellView(1, 3).getValue());
        // The (1, 4) row set to 0 reaches the band as heartRateHighAlarm 0.
        pick(table.getCellView(1, 4), "0");
        save();
        assertEquals(main.getString(R.string.message_SaveSuccess), ShadowToast.getTextOfLatestToast());
        // The latest dialog must no longer be showing once the success toast has appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        BHUserInfo sent = bandUser();
        assertTrue(sent.is12HourSystem());
        assertTrue(sent.isImperial());
        // The walk stride was never picked, yet it changes: 2 ft 2 in is 26 × 2.54 = 66.04 cm,
        // stored as 66, so the round trip through imperial moved it from 65 to 66.
        assertEquals(66, sent.walk_stride);
        // 3 ft 1 in is 37 in, and 37 × 2.54 = 93.98 cm rounds to 94.
        assertEquals(94, sent.run_stride);   // 3 ft 1 in
        assertEquals(10000, sent.stepsGoal);
        assertEquals(90, sent.sedentaryAlarm);
        assertFalse(sent.isTelNotificationEnabled());
        assertTrue(sent.isMsgNotificationEnabled());
        // The call window was not picked and keeps its 8 to 22 hours.
        assertEquals(8, sent.comingCallStartHour);
        assertEquals(22, sent.comingCallEndHour);
        assertEquals(13, sent.messageStartHour);
        assertEquals(23, sent.messageEndHour);
        assertEquals(0, sent.heartRateHighAlarm);
    }

    @Test
    public void notificationAccessRowOpensTheSystemSettings() throws Exception {
        View page = open("Settings", true);
        UITableViewCell row = ((UIFakeTableView) page.findViewById(R.id.fragment_settings_faketableview)).getCellView(2, 0);
        // Before access is granted, the row reads Unauthorized.
        assertEquals(main.getString(R.string.settings_Unauthorized), row.getValue());
        row.performClick();
        // The tap starts an activity for result with the notification-listener settings action.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", asked.intent.getAction());
        // Access is granted by putting BHNotifyService's flattened component name into the secure
        // setting that lists enabled listeners.
        Settings.Secure.putString(main.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(main, BHNotifyService.class).flattenToString());
        // The result code is CANCELED, yet the row turns to Authorized, so the app reads the
        // setting again on return rather than relying on the code.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.settings_Authorized), row.getValue());
    }

    @Test
    public void profileAndPortraitReachTheBand() throws Exception {
        // Switching units on Settings first makes the Me page show height and weight in imperial.
        View settings = open("Settings", true);
        pick(((UIFakeTableView) settings.findViewById(R.id.fragment_settings_faketableview)).getCellView(0, 1),
                main.getResources().getStringArray(R.array.array_values_units_type)[1]);
        save();   // the stored unit is now imperial
        View page = host.openTab("Me").getView();
        UIFakeTableView table = page.findViewById(R.id.fragment_profile_fakeTableView);
        // 170 cm is 66.9 in, shown as 67 in, that is 5 ft 7 in.
        assertEquals("5 ft 7 in", table.getCellView(0, 2).getValue());   // 170 cm
        // 60 × 2.2046 = 132.3, shown as 132.
        assertEquals("132 lb", table.getCellView(0, 3).getValue());      // the band's 60 kg
        EditText name = table.getCellView(0, 0).findViewById(R.id.editcell_editview);
        // The name field drops the emoji, as the next assertion shows, and keeps only the plain
        // characters.
        name.setText("Ann Lee 2\uD83D\uDE00");
        assertEquals("Ann Lee 2", name.getText().toString());
        pick(table.getCellView(0, 1), main.getResources().getStringArray(R.array.array_values_sex)[1]);
        // 6 ft 1 in is 73 in, and 73 × 2.54 = 185.42 cm, kept as 185.
        pick(table.getCellView(0, 2), "6", "1");
        // The two weight wheels read 150 and 4, giving 154 lb, which the band gets as 70 kg
        // because 154 / 2.2046 = 69.85.
        pick(table.getCellView(0, 3), "150", "4");

        page.findViewById(R.id.fragment_profile_portraitImageView).performClick();
        // Tapping the portrait opens a popup with the photo choices, read here through the
        // application shadow.
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.takePhotoBtn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's output URI is a file path; the test writes a red picture there as the
        // photo.
        writePicture((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.RED);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A successful photo leads straight to a crop request.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // A blue crop result is written, so the final portrait can be told apart from the red
        // photo.
        writePicture((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.BLUE);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);
        ImageView portrait = page.findViewById(R.id.fragment_profile_portraitImageView);
        // The portrait shows the cropped blue image, not the red photo.
        assertEquals(Color.BLUE, ((BitmapDrawable) portrait.getDrawable()).getBitmap().getPixel(5, 5));
        while (shadowOf(main).getNextStartedActivityForResult() != null) continue;   // the start's permission request
        // Pending for-result starts were drained just above, so the next read sees only the camera
        // request.
        portrait.performClick();
        popup.getContentView().findViewById(R.id.takePhotoBtn).performClick();
        // Cancelling the camera must not lead to a crop request.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivityForResult());   // a cancelled photo is not cropped

        save();
        assertEquals(main.getString(R.string.message_SaveSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(70, bandUser().weight);   // 154 lb
        // The profile is also stored in preferences, where the name, gender, height and portrait
        // path are checked.
        BHUserInfo kept = BHUserInfo.readFromPreference(host.app);
        assertEquals("Ann Lee 2", kept.userName);
        assertEquals(BHUserInfo.GENDER_FEMALE, kept.userGender);
        assertEquals(185, kept.height);   // 6 ft 1 in
        // The portrait is kept as portrait.jpg in the app's files directory.
        assertEquals(new File(main.getFilesDir(), "portrait.jpg").getPath(), kept.portraitPath);
    }

    private static void writePicture(Uri uri, int color) throws Exception {
        // A 40×40 bitmap in a single colour, compressed as PNG.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        // Writes straight to the URI's path, so the URI must name a file the test can open.
        try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theSettingsListStretchesPastItsTopWhenDragged() throws Exception {
        // Runs without a band, since dragging the list needs no connection.
        UIFakeTableView table = open("Settings", false).findViewById(R.id.fragment_settings_faketableview);
        long now = SystemClock.uptimeMillis();
        // A down at y 100 and moves to 150 and 300 share one timestamp, dragging 200 pixels
        // downward while the list sits at its top.
        for (int y : new int[]{100, 150, 300}) {
            table.dispatchTouchEvent(MotionEvent.obtain(now, now, y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // A negative scrollY means the table has been pulled past its top edge.
        assertTrue(table.getScrollY() < 0);
    }

    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        View page = open("Settings", true);
        ((UIFakeTableView) page.findViewById(R.id.fragment_settings_faketableview)).getCellView(3, 2).performClick();
        // Cell (3, 2) opens About; the idle lets the page switch run.
        AppHost.idle(100);
        assertEquals(AboutFragment.class, host.shown().getClass());
        // The version name and the version code appear together in one string.
        assertEquals("Version 1.2.0 (38)", ((TextView) host.shown().getView().findViewById(R.id.about_appversion)).getText().toString());
    }

    @Test
    public void savingWithoutTheBandSaysSo() throws Exception {
        View page = open("Settings", false);
        // Without a band, the scan entry shows and the device name is hidden.
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_settings_scanningTextView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.fragment_settings_devNameTextView).getVisibility());
        // Saving with nothing connected reports that there is no connection.
        save();
        assertEquals(main.getString(R.string.message_NoConnection), ShadowToast.getTextOfLatestToast());
    }
}
