/*
 * Turns incoming phone calls and posted status-bar notifications into short UTF-8 byte payloads
 * and passes them to the rest of the app as local broadcasts in the app. Call events come from a
 * PhoneStateListener registered in onCreate. On ringing, the number is resolved to a contact name
 * when possible and the incoming-call text is appended. Notification events come from
 * onNotificationPosted, which forwards the ticker text. Both paths meet in handlerNotification,
 * which encodes the text, caps it at 120 bytes and broadcasts it under the matching action with
 * the bytes in EXTRA_TOSEND.
 */
package com.zaltator.protocol.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.util.StringUtils;

import java.nio.charset.StandardCharsets;

public class BHNotifyService extends NotificationListenerService {

    /**
     * 广播通知的action + value
     */
    public static final String ACTION_NOTIFYCATION_CALL = "com.zaltator.action.CALLNOTIFY";

    /**
     * 广播通知的action + value
     */
    public static final String ACTION_NOTIFYCATION_SMS = "com.zaltator.action.SMSNOTIFY";
    /**
     * Intent extra read in onStartCommand; its value replaces the text appended after the caller
     * name or number.
     */
    public static final String EXTRA_TEXT_INCOMINGCALL = "TextInComingCall";
    /**
     * Key under which broadcast carries the encoded payload bytes.
     */
    public static final String EXTRA_TOSEND = "EXTRA_TOSEND";
    /**
     * Default text appended to call messages; it is kept until onStartCommand delivers a non-empty
     * replacement.
     */
    private String mIncomingCallText = "Incoming Call";

    /**
     * Only the ringing state produces output; off-hook and idle are received and ignored.
     */
    private PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Logger.d("onCallStateChanged: state = %s, incomingNumber = %s", state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING: //响铃

                    onIncomingCall(incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK://接听
                    break;
                case TelephonyManager.CALL_STATE_IDLE:    //通话结束
                    break;
            }
        }
    };

    public static String getServiceName() {
        return BHNotifyService.class.getPackage().getName() + "." + BHNotifyService.class.getSimpleName();
    }

    /**
     * Receivers register with this filter to get both the call and the message broadcasts sent by
     * broadcast.
     */
    public static IntentFilter getNotifyIntentfilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NOTIFYCATION_CALL);
        intentFilter.addAction(ACTION_NOTIFYCATION_SMS);
        return intentFilter;
    }

    public BHNotifyService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering here ties call monitoring to the service lifetime. Without a
        // TelephonyManager no call broadcasts are ever sent, while notification forwarding still
        // works.
        TelephonyManager mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(Service.TELEPHONY_SERVICE);
        if (mTelephonyMgr != null) {
            mTelephonyMgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE); //动态内部类
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.d("onStartCommand");
        // A null intent or an empty extra leaves the current text unchanged, so a custom text from
        // an earlier start survives later starts.
        if (intent != null) {
            String inComingCallText = intent.getStringExtra(EXTRA_TEXT_INCOMINGCALL);
            if (!TextUtils.isEmpty(inComingCallText)) {
                mIncomingCallText = inComingCallText;
            }
        }
        // START_STICKY asks the system to restart the service after it is killed; the restart
        // intent may be null, which the check above allows for.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The initMsgPacks hook runs on every bind, before the listener binder is returned. It is
        // empty here, so subclasses supply any work.
        initMsgPacks();
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TelephonyManager mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(Service.TELEPHONY_SERVICE);
        if (mTelephonyMgr != null) {
            mTelephonyMgr.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public StatusBarNotification[] getActiveNotifications() {
        return super.getActiveNotifications();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        try {
            Bundle bundle = statusBarNotification.getNotification().extras;
            // Notifications whose extras lack showWhen, or have it set to false, are dropped
            // before any logging.
            if (!bundle.getBoolean("android.showWhen", false))
                return;
            Logger.i("onNotificationPosted: notification.extras = %s", bundle.toString());
            CharSequence tickerText = statusBarNotification.getNotification().tickerText;
            // Ticker text is the only content forwarded. A notification without it is skipped, and
            // every forwarded notification goes out under the message action.
            if (TextUtils.isEmpty(tickerText)) {
                Logger.e("onNotificationPosted: notification.tickerText is null.");
                return;
            }
            handlerNotification(ACTION_NOTIFYCATION_SMS, tickerText.toString());
        } catch (Exception e) {
            // Any failure while reading the notification is printed and swallowed, so the listener
            // keeps receiving later notifications.
            e.printStackTrace();
        }
    }

    /**
     * 从联系人中取出来电号码的 联系人名 或者 号码
     */
    private void onIncomingCall(String incomingNumber) {
        // Stays null if the lookup throws; the broadcast line then falls back to the raw number.
        String content = null;
        try {
            Context context = getApplicationContext();
            // PhoneLookup matches the encoded number against contacts; only DISPLAY_NAME is read
            // back from the projection.
            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(incomingNumber)),
                    new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
                            ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.TYPE,
                            ContactsContract.PhoneLookup.LABEL},
                    null, null, null);
            if (cursor != null) {
                // The first matching contact row wins. When there is no match, the number itself
                // is used.
                if (cursor.moveToFirst()) {
                    content = getInComingCallMsg(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                } else {
                    content = getInComingCallMsg(incomingNumber);
                }
                cursor.close();
            } else {
                Logger.d("the cursor is null ");
                content = getInComingCallMsg(incomingNumber);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The call broadcast is sent once per ringing event, even when the lookup failed.
        handlerNotification(ACTION_NOTIFYCATION_CALL, content == null ? getInComingCallMsg(incomingNumber) : content);

    }

    /**
     * Joins the name or number and the current text with the pattern %s%s, so any separator has to
     * be part of the text itself.
     */
    private String getInComingCallMsg(String name) {
        return StringUtils.format("%s%s", name, mIncomingCallText);
    }

    private void broadcast(String action, byte[] bytes) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Sent through LocalBroadcastManager, so only receivers inside this app's process get it.
        intent.putExtra(EXTRA_TOSEND, bytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    protected void initMsgPacks() {
    }

    private void handlerNotification(String type, String value) {
        // The cap counts bytes, not characters. A 50-character Chinese string encodes to 150 UTF-8
        // bytes and only the first 120 are sent, while a 40-character ASCII string goes out whole.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        switch (type) {
            case ACTION_NOTIFYCATION_CALL:
                Logger.d("来电通知.");
                broadcast(ACTION_NOTIFYCATION_CALL, bytes.length > BHCommands.CALLNOTIFY_MAX ? StringUtils.subByte(bytes, 0, BHCommands.CALLNOTIFY_MAX) : bytes);
                break;
            case ACTION_NOTIFYCATION_SMS:
                Logger.d("消息通知.");
                broadcast(ACTION_NOTIFYCATION_SMS, bytes.length > BHCommands.MSGNOTIFY_MAX ? StringUtils.subByte(bytes, 0, BHCommands.MSGNOTIFY_MAX) : bytes);
                break;
            // Any other type sends nothing.
            default:
                break;
        }

    }
}
