/*
 * Checks the server for newer device firmware and leads the user into UpgradeFragment. There are
 * two entry points. checkNewVersionAndUpgrade picks a firmware flag from the device name and, if a
 * data sync is running, asks before stopping it. upgradeDfuTarg picks the flag from a Bluetooth
 * target's name and remembers that device. Both reach internalUpgrade, whose delegate compares the
 * returned Build with mLastFMVersion and, on confirmation, opens UpgradeFragment. mLastFMVersion
 * stays 0 unless checkNewVersionAndUpgrade set it, so a check made only through upgradeDfuTarg
 * treats any positive Build as newer.
 */
package com.zaltator.app.controller;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.zaltator.app.ProductConfig;
import com.zaltator.app.ui.fragments.BaseFragment;
import com.zaltator.app.ui.fragments.UpgradeFragment;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.core.VersionCheckUtils;
import com.zaltator.protocol.objects.BHUpgrateInfo;
import com.oblarel.ominihr.R;

public class FMUpgradeController {

    /**
     * Stays null unless upgradeDfuTarg was called on this instance; whatever it holds is handed to
     * UpgradeFragment.
     */
    private BluetoothDevice mDfuTarg;
    private BaseFragment mParentFragment;

    private int mLastFMVersion = 0;

    public FMUpgradeController(@NonNull BaseFragment fragment) {
        this.mParentFragment = fragment;
    }

    /**
     * Returns 4 for names starting with the Z4 or OH prefix and 3 for everything else, including
     * null or empty names. The Z3 prefix is tested first, so a name matching both Z3 and another
     * prefix yields 3. For example, "OH..." gives 4 and "ABC" gives 3.
     */
    public static int getDeviceType(String name) {
        if (TextUtils.isEmpty(name)) {
            return 3;
        }

        if (name.startsWith(ProductConfig.DEVICE_NAME_PREFIX_Z3)) {
            return 3;
        } else if (name.startsWith(ProductConfig.DEVICE_NAME_PREFIX_Z4)) {
            return 4;
        } else if (name.startsWith(ProductConfig.DEVICE_NAME_PREFIX_OH)) {
            return 4;
        } else {
            return 3;
        }
    }

    /*
     *检查是否有新固件
     */
    public void checkNewVersionAndUpgrade(String deviceName, int lastFMVersion) {
        mLastFMVersion = lastFMVersion;
        int deviceType = getDeviceType(deviceName);
        // Only type 4 selects the Z4 flag; every other type falls back to Z3.
        final String fmType = (deviceType == 4) ? ProductConfig.DEVICE_FLAG_Z4 : ProductConfig.DEVICE_FLAG_Z3;

        Boolean isSyncing = BHUartBinder.getInstance().isSyncingData();
        if (isSyncing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mParentFragment.getContext());
            builder.setMessage(R.string.message_UpgradeFM_Syncing);
            builder.setPositiveButton(R.string.all_Continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Continue stops the running sync before the version check starts; Cancel
                    // leaves the sync alone and checks nothing.
                    BHUartBinder.getInstance().stopSynchronizeData();
                    internalUpgrade(fmType);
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

        } else {
            internalUpgrade(fmType);
        }
    }

    public void upgradeDfuTarg(BluetoothDevice target) {
        this.mDfuTarg = target;
        String targName = target.getName();
        // The target's name decides the flag: the DFU_Z4 prefix means Z4, anything else means Z3.
        final String fmType = targName.startsWith(ProductConfig.DFU_Z4) ? ProductConfig.DEVICE_FLAG_Z4 : ProductConfig.DEVICE_FLAG_Z3;

        internalUpgrade(fmType);
    }

    private void internalUpgrade(String fmType) {
        // The outcome arrives through versionCheckDelegate: onChecking first, then onResult or
        // onFailed.
        VersionCheckUtils.getInstance().checkingFMUpgrade(mParentFragment.getContext(), ProductConfig.getServerUrl(ProductConfig.HTTP_URL_FIRMWARE_UPGRADE), fmType, versionCheckDelegate);
    }

    private VersionCheckUtils.IVersionCheckDelegate versionCheckDelegate = new VersionCheckUtils.IVersionCheckDelegate() {
        @Override
        public void onChecking() {
            mParentFragment.showProgressWithMessage(R.string.message_CheckingFmVersion);
        }

        @Override
        public void onResult(int result, Object info) {
            // The progress dialog from onChecking is closed on both result and failure.
            mParentFragment.dismissProgressDialog();

            final BHUpgrateInfo.BHUpgradeItem upgradeItem = (BHUpgrateInfo.BHUpgradeItem) info;
            // A null item, or a Build not above the recorded version, counts as up to date. For
            // example, with last version 5, Build "6" shows the dialog and "5" shows the
            // newest-version toast. Build must parse as a decimal integer.
            boolean canUpgrade = upgradeItem != null && Integer.valueOf(upgradeItem.Build) > mLastFMVersion;
            if (canUpgrade) {


                AlertDialog.Builder builder = new AlertDialog.Builder(mParentFragment.getActivity());
                builder.setMessage(R.string.message_NewVersionFound);
                builder.setPositiveButton(R.string.all_Continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToUpgrade(upgradeItem);
                    }
                });
                builder.setNegativeButton(R.string.all_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                Toast.makeText(mParentFragment.getContext(), R.string.message_NewestFmVersion, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailed(int errorCode) {
            mParentFragment.dismissProgressDialog();

            // Shows the same fixed text for every errorCode.
            Toast.makeText(mParentFragment.getContext(), "检测固件版本失败", Toast.LENGTH_SHORT).show();
        }
    };

    private void goToUpgrade(BHUpgrateInfo.BHUpgradeItem upgradeItem) {
        // Copies the item's fields under string keys; FileURL is stored under the key "UpdateUrl".
        Bundle bundle = new Bundle();
        bundle.putString("FileName", upgradeItem.FileName);
        bundle.putString("Version", upgradeItem.Version);
        bundle.putString("UpdateDate", upgradeItem.UpdateDate);
        bundle.putString("UpdateContent", upgradeItem.UpdateContent);
        bundle.putString("UpdateUrl", upgradeItem.FileURL);

        UpgradeFragment upgradeFragment = new UpgradeFragment();
        upgradeFragment.setArguments(bundle);
        upgradeFragment.setToUpgradeDfuTarg(mDfuTarg);
        // Tags the new fragment with UpgradeFragment's simple class name.
        mParentFragment.replaceWithAddToBack(upgradeFragment, UpgradeFragment.class.getSimpleName());
    }
}
