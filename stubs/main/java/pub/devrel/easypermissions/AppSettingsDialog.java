// Stand-in for easypermissions (support-library version), written for this app: only the members it calls.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

/** Tells the user to grant the permissions by hand and offers the app's system settings page. */
public class AppSettingsDialog {

    public static class Builder {

        private final Activity mActivity;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder(Fragment fragment) {
            mActivity = fragment.getActivity();
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(mActivity);
        }
    }

    private final Activity mActivity;

    private AppSettingsDialog(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        new AlertDialog.Builder(mActivity)
                .setTitle("Permissions required")
                .setMessage("Some permissions were denied. Open the app settings to grant them.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", mActivity.getPackageName(), null));
                        // Started without a request code, so no result comes back to the activity;
                        // easypermissions starts the settings screen for a result, so the app
                        // learns when the user returns.
                        mActivity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
