/*
 * Requests a fixed set of runtime permissions for one activity through EasyPermissions and reacts
 * to the outcome. requestPermission asks only when some permission is missing. The platform then
 * delivers the result to the activity, which must forward it to onRequestPermissionsResult.
 * EasyPermissions then sorts grants and denials into the two callbacks, and any denial opens the
 * app settings dialog.
 */
package com.zaltator.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.oblarel.ominihr.R;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionHelper implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = "PermissionHelper";

    private static final int REQUEST_CODE_PERMISSION = 0x8141;

    /**
     * All entries are checked and requested as one batch, so a single missing permission triggers
     * a prompt for the whole set.
     */
    public static final String[] Needs_Permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,         // 定位

            Manifest.permission.ACCESS_FINE_LOCATION,

            Manifest.permission.READ_CONTACTS,                  // 读取联系人

            Manifest.permission.PROCESS_OUTGOING_CALLS,         // 处理拨出电话

            Manifest.permission.READ_PHONE_STATE,               // 读取电话状态

            Manifest.permission.READ_CALL_LOG,                  // 读取通话记录

            Manifest.permission.READ_EXTERNAL_STORAGE,          // 读取外部存储文件

            Manifest.permission.WRITE_EXTERNAL_STORAGE,         // 写入外部文件

    };

    /**
     * Returns false on the first denied entry; an empty array returns true.
     */
    public static boolean isAllGranted(@NonNull int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Static overloads let an activity or fragment open the same settings dialog without an
     * instance.
     */
    public static void showSettingsDialog(@NonNull Activity activity) {
        new AppSettingsDialog.Builder(activity).build().show();
    }

    public static void showSettingsDialog(@NonNull Fragment fragment) {
        new AppSettingsDialog.Builder(fragment).build().show();
    }

    private Activity mActivity;

    public PermissionHelper(Activity activity) {
        this.mActivity = activity;
    }

    private Context getContext() {
        // Used both for the permission check and for loading the rationale string.
        return mActivity.getBaseContext();
    }

    public void requestPermission() {
        if (!EasyPermissions.hasPermissions(getContext(), Needs_Permissions)) { //if need permissions

            EasyPermissions.requestPermissions(mActivity,
                    getContext().getString(R.string.rationale_ask),//dialog message
                    REQUEST_CODE_PERMISSION,                       //request code
                    Needs_Permissions);//Request Permissions

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Delegates to EasyPermissions, which calls back onPermissionsGranted and
        // onPermissionsDenied on this object with the granted and denied subsets.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsGranted: ");
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.w(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Runs for any request code and any number of denied permissions, and sends the user to
        // system settings to grant them by hand.
        new AppSettingsDialog.Builder(mActivity).build().show();
    }


}
