/*
 * Unbinds the current device after the user confirms, and shows the removal's progress in the
 * parent fragment. start registers this object with BHDataManager for removing-device
 * notifications and stop unregisters it, so the two calls belong in pairs. tryingRemoveDevice
 * refuses when there is no connection, warns differently while data is syncing, and on Continue
 * asks BHDataManager to remove the device. The outcome comes back as notifications, which
 * receivedNotification turns into a progress dialog and toasts on the UI thread.
 */
package com.zaltator.app.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.zaltator.app.ui.fragments.BaseFragment;
import com.zaltator.protocol.ErrorMessages;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.jkvo.JKVObserver;
import com.oblarel.ominihr.R;

public class RemoveDeviceController implements JKVObserver {
    private BaseFragment mParentFragment;

    public RemoveDeviceController(BaseFragment fragment) {
        mParentFragment = fragment;
    }

    public void start() {
        BHDataManager.getInstance(mParentFragment.getContext())
                .registerNotificationForRemovingDevice(this);
    }

    public void stop() {
        BHDataManager.getInstance(mParentFragment.getContext())
                .unregisterNotificationForRemovingDevice(this);
    }

    public void tryingRemoveDevice() {
        // Without a connection only a toast appears; no dialog is built.
        if (!BHUartBinder.getInstance().isConnected()) {
            ErrorMessages.toastMsg(mParentFragment.getContext(), R.string.message_NoConnection);
            return;
        }
        boolean isSyncing = BHUartBinder.getInstance().isSyncingData();

        // Only the wording changes while syncing; Continue removes the device in both cases and
        // does not stop the sync here.
        int content = isSyncing ? R.string.message_RemoveDevice_Syncing : R.string.message_RemoveDevice_Confirm;
        AlertDialog.Builder builder = new AlertDialog.Builder(mParentFragment.getContext());
        builder.setMessage(content);
        builder.setPositiveButton(R.string.all_Continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeDevice();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.all_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void removeDevice() {
        // Nothing is shown from this call; progress and outcome appear only through the
        // notifications handled in receivedNotification.
        BHDataManager.getInstance(mParentFragment.getContext()).removeDevice();
    }

    @Override
    public void receivedNotification(final String notificationName, Object object) {
        // Posts to the fragment's UI thread so dialog and toast calls run there, whichever thread
        // delivered the notification.
        mParentFragment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The removing notice shows the progress dialog; success and failure both close it
                // and toast the matching message. Any other name is ignored.
                switch (notificationName) {
                    case BHDataManager.NOTIFICATION_REMOVING_DEVICE: {
                        mParentFragment.showProgressWithMessage(R.string.message_Unbinding);
                    }
                    break;
                    case BHDataManager.NOTIFICATION_REMOVING_DEVICE_SUCCESS: {
                        mParentFragment.dismissProgressDialog();

                        Toast.makeText(mParentFragment.getContext(), R.string.message_UnbindSuccess, Toast.LENGTH_SHORT).show();
                    }
                    break;
                    case BHDataManager.NOTIFICATION_REMOVING_DEVICE_FAILED: {
                        mParentFragment.dismissProgressDialog();

                        Toast.makeText(mParentFragment.getContext(), R.string.message_UnbindFailed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void observeValue(Object object, String keyPath, String value) {

    }
}
