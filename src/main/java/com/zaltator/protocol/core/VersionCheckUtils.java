/*
 * Runs firmware or app update checks on a background thread and reports the results through
 * delegates. Each check stores the device type and its delegate, starts a thread that calls
 * NetUrlConnection.checkAppUpdate with checkHandler, and then calls onChecking. checkHandler
 * chooses the firmware or app branch from msg.arg1, takes the first table entry whose DeviceType
 * equals the stored type, and passes it to onResult, or calls onFailed. The device type and both
 * delegates are fields of the single shared instance.
 */
package com.zaltator.protocol.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.objects.BHUpgrateInfo;

public class VersionCheckUtils {

    private static final String TAG = "VersionCheckUtils";

    /**
     * When a check is started on the handler's own thread, onChecking always comes before onResult
     * or onFailed, because the handler's message cannot run until the starting method returns.
     */
    public interface IVersionCheckDelegate {
        public void onChecking();
        public void onResult(int orgWhat, Object object);
        public void onFailed(int orgWhat);
    }

    /**
     * Created on first use. checkHandler is built in this constructor through Handler(Callback),
     * so the calling thread must have a Looper, and all callbacks later run on that thread.
     */
    private static VersionCheckUtils ourInstance = null;
    public static VersionCheckUtils getInstance() {
        if (ourInstance == null) {
            ourInstance = new VersionCheckUtils();
        }
        return ourInstance;
    }
    private VersionCheckUtils() {

    }

    /**
     * Read by checkHandler when the reply arrives, so results are matched against the type from
     * the most recent call of either check.
     */
    private String deviceType = "bh_z3";

    public void checkingFMUpgrade(Context context, final String url, String deviceType, IVersionCheckDelegate delegate) {

        this.deviceType = deviceType;
        // The delegate is stored before the thread starts, so the reply is delivered to this
        // call's delegate unless another check replaces it.
        setFMCheckDelegate(delegate);

        new Thread(new Runnable() {
            @Override
            public void run() {
                NetUrlConnection.checkAppUpdate(NetUrlConnection.CHECK_CODE_FIRMWARE, url, checkHandler);
            }
        }).start();

        if (mFMCheckDelegate != null) {
            mFMCheckDelegate.onChecking();
        }
    }

    public void checkAppUpdate(final String url, String deviceType, IVersionCheckDelegate delegate) {

        this.deviceType = deviceType;
        setAppCheckDelegate(delegate);

        new Thread(new Runnable() {
            @Override
            public void run() {
                NetUrlConnection.checkAppUpdate(NetUrlConnection.CHECK_CODE_App, url, checkHandler);
            }
        }).start();

        if (mAppCheckDelegate != null) {
            mAppCheckDelegate.onChecking();
        }
    }

    /**
     * 回调接口
     */
    private IVersionCheckDelegate mFMCheckDelegate = null;
    /**
     * The delegate is replaced, not added to; setting null silences firmware callbacks.
     */
    public void setFMCheckDelegate(IVersionCheckDelegate delegate) {
        mFMCheckDelegate = delegate;
    }

    private IVersionCheckDelegate mAppCheckDelegate = null;
    /**
     * The delegate is replaced, not added to; setting null silences app callbacks.
     */
    public void setAppCheckDelegate(IVersionCheckDelegate delegate) {
        mAppCheckDelegate = delegate;
    }

    // arg1: 16 = 固件检测, 17 = App检测; what: 1 = 成功, 2 = 失败
    private Handler checkHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // arg1 selects the delegate. Messages with another arg1, or with a what other than
            // success or failure, are ignored, and true is still returned.
            switch (msg.arg1) {
                case NetUrlConnection.CHECK_CODE_FIRMWARE: {
                    if (msg.what == NetUrlConnection.HTTP_GET_SUCCESS) {
                        Log.i(TAG, "FirmWare版本检测成功");
                        BHUpgrateInfo upgradeInfo = (BHUpgrateInfo) msg.obj;
                        BHUpgrateInfo.BHUpgradeItem upgradeItem = null;
                        // 搜索是否存在
                        if (upgradeInfo != null && upgradeInfo.UpgradeTable != null) {
                            int nDeviceSize = upgradeInfo.UpgradeTable.size();
                            if (nDeviceSize > 0) {
                                for (BHUpgrateInfo.BHUpgradeItem item : upgradeInfo.UpgradeTable) {
                                    // DeviceType must be non-null for every item scanned before a
                                    // match, since equals is called on it. A null stored type
                                    // simply matches nothing.
                                    if ( item.DeviceType.equals(deviceType) ) {
                                        upgradeItem = item;
                                        break;
                                    }
                                }
                            }
                        }

                        if (mFMCheckDelegate != null) {
                            // A successful fetch with no matching entry is reported through
                            // onFailed, with msg.what as the code.
                            if (upgradeItem == null ) {
                                Logger.w("检测新版本固件：没有发现upgradeItem！device type  = %s", deviceType);
                                mFMCheckDelegate.onFailed(msg.what);
                            } else {
                                mFMCheckDelegate.onResult(msg.arg1, upgradeItem);
                            }
                        }

                    } else if (msg.what == NetUrlConnection.HTTP_GET_FAIL) {
                        Log.w(TAG, "FirmWare版本检测失败");
                        if (mFMCheckDelegate != null) {
                            mFMCheckDelegate.onFailed(msg.what);
                        }
                    }
                }
                break;
                case NetUrlConnection.CHECK_CODE_App: {
                    if (msg.what == NetUrlConnection.HTTP_GET_FAIL) {
                        Log.w(TAG, "App版本检测失败");
                        if (mAppCheckDelegate != null) {
                            mAppCheckDelegate.onFailed(msg.what);
                        }
                    } else if (msg.what == NetUrlConnection.HTTP_GET_SUCCESS) {
                        Log.i( TAG, "App版本检测成功");

                        // Uses the same lookup as the firmware branch: the first entry whose
                        // DeviceType equals the stored type.
                        BHUpgrateInfo upgradeInfo = (BHUpgrateInfo) msg.obj;
                        BHUpgrateInfo.BHUpgradeItem upgradeItem = null;
                        // 搜索是否存在
                        if (upgradeInfo != null && upgradeInfo.UpgradeTable != null) {
                            int nDeviceSize = upgradeInfo.UpgradeTable.size();
                            if (nDeviceSize > 0) {
                                for (BHUpgrateInfo.BHUpgradeItem item : upgradeInfo.UpgradeTable) {
                                    if ( item.DeviceType.equals(deviceType) ) {
                                        upgradeItem = item;
                                        break;
                                    }
                                }
                            }
                        }

                        // Nothing is reported if no app delegate is set.
                        if (mAppCheckDelegate != null) {
                            if (upgradeItem == null ) {
                                Logger.w("检测新版本App：没有发现upgradeItem！device type  = %s", deviceType);
                                mAppCheckDelegate.onFailed(msg.what);
                            } else {
                                mAppCheckDelegate.onResult(msg.arg1, upgradeItem);
                            }
                        }
                    }
                }
            }
            // Returning true marks the message as handled by this callback.
            return true;
        }
    });

}
