/*
 * Checks that notifications posted to BHNotifyService and ringing calls reported through the
 * telephony shadow are forwarded to the band held by the AppHost rule. Setup registers a contacts
 * provider that knows one number, launches the app already bound and waits for the connection. It
 * then creates the listener service from the start intent MainActivity issued, so the service goes
 * through the same lifecycle a system start would give it. Tests post notifications or change the
 * call state, then read what the band received from host.band.messages and host.band.calls.
 */
package com.zaltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.zaltator.AppHost;
import com.zaltator.protocol.core.BHNotifyService;
import com.zaltator.protocol.core.BHUartBinder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;

/** Phone notifications and incoming calls reach the band, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class NotifyJobsTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Created in setup from the intent MainActivity sent; tests call its callbacks directly.
     */
    private BHNotifyService notifier;

    /** The phone's contacts: one person. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and MatrixCursor.addRow throws unless that
            // projection has exactly five columns to match the row below.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a lookup whose last path segment is 5550123 finds the contact; any other number
            // gets an empty cursor and so no name.
            if (uri.getLastPathSegment().equals("5550123")) {
                cursor.addRow(new Object[]{1, "5550123", "Anna Berg", 2, null});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Reports the provider as loaded; the type and write methods below do nothing and
            // return empty results.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void startWithTheBand() throws Exception {
        // Registered under the contacts authority before launch, so the app's caller-name lookup
        // reaches the provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        host.launchBound();
        // Forwarding needs a live connection, so setup waits for it before anything is posted.
        AppHost.waitFor(() -> BHUartBinder.getInstance().isConnected());
        // the system starts the listener service that MainActivity asked for
        Intent started;
        // Consumes started-service intents in order, skipping other services, until it reaches the
        // one for BHNotifyService.
        do started = shadowOf(host.app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(BHNotifyService.class.getName()));
        // Runs the service through create and then onStartCommand, using the exact intent
        // MainActivity sent.
        notifier = Robolectric.buildService(BHNotifyService.class, started).create().startCommand(0, 1).get();
    }

    private void post(String ticker) {
        // Every post uses the same package, id 1 and the given ticker as its only text.
        Notification notification = new Notification.Builder(host.app, "chat").setTicker(ticker).setShowWhen(true).build();
        notifier.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 0));
    }

    @Test
    public void messageReachesTheBandCutAt120Bytes() throws Exception {
        // The service forwards the ticker text, so a null ticker must produce no message.
        post(null);   // no ticker text: nothing is sent
        host.app.sendBroadcast(new Intent(BHNotifyService.ACTION_NOTIFYCATION_SMS)
                .putExtra(BHNotifyService.EXTRA_TOSEND, "Call me".getBytes(StandardCharsets.UTF_8)));   // another app's broadcast: nothing is sent
        String text = "Dinner moved to eight tonight, bring the tickets and the map; we meet at the north gate of the park, by the old stone fountain at six.";
        post(text);
        AppHost.waitFor(() -> !host.band.messages.isEmpty());
        // The band receives the first 120 bytes of the UTF-8 text; this text is all ASCII, so the
        // cut falls on a character boundary and decodes to the first 120 characters.
        assertEquals(new String(text.getBytes(StandardCharsets.UTF_8), 0, 120, StandardCharsets.UTF_8), host.band.messages.get(0));
        // After more idle time exactly one message has arrived: the null ticker and the outside
        // broadcast sent nothing, and the long text did not produce a second message.
        AppHost.idle(300);
        assertEquals(1, host.band.messages.size());
    }

    @Test
    public void incomingCallReachesTheBandWithTheContactName() throws Exception {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550123");
        // Setting the shadow to RINGING with 5550123 reaches the app's call listener; the band
        // gets the contact's name followed by the incoming-call string.
        AppHost.waitFor(() -> !host.band.calls.isEmpty());
        assertEquals("Anna Berg" + host.app.getString(com.oblarel.ominihr.R.string.notifyService_InComingCall), host.band.calls.get(0));
        // A call goes only to the call channel, never to messages.
        assertTrue(host.band.messages.isEmpty());
        notifier.onDestroy();   // the listener service ends: calls are no longer forwarded
        // Returns to idle first, so the next RINGING counts as a new call.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550123");
        AppHost.idle(300);
        // Waits until the link is no longer syncing, so anything queued for the band has gone out
        // before the count is checked.
        AppHost.waitFor(() -> !BHUartBinder.getInstance().isSyncingData());   // all sent
        // Only the call from before onDestroy was forwarded.
        assertEquals(1, host.band.calls.size());
    }
}
