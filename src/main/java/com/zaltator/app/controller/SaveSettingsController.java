/*
 * Saves user settings through BHDataManager and shows the save's progress in the parent fragment.
 * start and stop register and unregister this observer for saving-user-info notifications.
 * trySaveSettings hands BHUserInfo to saveUserInfo and passes the immediate result code to
 * ErrorUtility.alertRequestResult. Later notifications drive a progress dialog and success or
 * failure toasts on the UI thread.
 */
package com.zaltator.app.controller;

import android.util.Log;
import android.widget.Toast;

import com.zaltator.app.ui.fragments.BaseFragment;
import com.zaltator.app.utils.ErrorUtility;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.jkvo.JKVObserver;
import com.zaltator.protocol.objects.BHUserInfo;
import com.oblarel.ominihr.R;

public class SaveSettingsController extends BaseController implements JKVObserver {
    private BaseFragment mParentFragment;

    public SaveSettingsController(BaseFragment fragment) {
        mParentFragment = fragment;
    }

    @Override
    public void start() {
        BHDataManager.getInstance(mParentFragment.getContext()).registerNotificationForSavingUserInfo(this);
    }

    @Override
    public void stop() {
        BHDataManager.getInstance(mParentFragment.getContext()).unregisterNotificationForSavingUserInfo(this);
    }

    public void trySaveSettings(BHUserInfo userInfo) {
        int result = BHDataManager.getInstance(mParentFragment.getContext()).saveUserInfo(userInfo);
        // Every result code is passed on, success included; ErrorUtility decides what, if
        // anything, the user sees.
        ErrorUtility.alertRequestResult(mParentFragment.getContext(), result);
    }

    @Override
    public void receivedNotification(final String notificationName, Object object) {
        // Posts to the fragment's UI thread because notifications may come from another thread
        // while dialogs and toasts need the UI thread.
        mParentFragment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The saving notice opens the progress dialog; failed and success both close it
                // before their toast. Names not listed are ignored, and the last case needs no
                // break because nothing follows it.
                switch (notificationName) {
                    case BHDataManager.NOTIFICATION_SAVING_USERINFO: {
                        Log.d("ProfileFramgent", "Saving Userinfo");
                        mParentFragment.showProgressWithMessage(R.string.message_SavingSettings);
                    }
                    break;
                    case BHDataManager.NOTIFICATION_SAVING_USERINFO_FAILED: {
                        Log.d("ProfileFramgent", "Saving Userinfo failed");
                        mParentFragment.dismissProgressDialog();
                        Toast.makeText(mParentFragment.getContext(), R.string.message_SaveFailed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                    case BHDataManager.NOTIFICATION_SAVING_USERINFO_SUCCESS: {
                        Log.d("ProfileFramgent", "Saving Userinfo success");
                        mParentFragment.dismissProgressDialog();
                        Toast.makeText(mParentFragment.getContext(), R.string.message_SaveSuccess, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void observeValue(Object object, String keyPath, String value) {

    }
}
