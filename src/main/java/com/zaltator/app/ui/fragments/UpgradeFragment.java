/*
 * Shows a firmware package described by the fragment's arguments, downloads its file into the
 * app's private storage, and then guides the device through a firmware update with a single button
 * that moves through three stages. downloadDelegate reports download results and stores the file
 * path in newFMFilePath. dfuManagerDelegate reports DFU-mode switching and target scanning and
 * moves the button from open to scan to upload. mDfuProgressListener reports the Nordic DFU
 * service's upload progress, but only while it is registered between onResume and onPause. The
 * button's tag records which action the next tap runs. On success the DFU notification is
 * cancelled and the app restarts at SplashActivity.
 */
package com.zaltator.app.ui.fragments;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltator.app.SplashActivity;
import com.zaltator.protocol.ErrorMessages;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.core.DownloadManager;
import com.zaltator.protocol.dfu.DfuManager;
import com.zaltator.protocol.dfu.IDfuManagerDelegate;
import com.oblarel.ominihr.R;

import java.util.Locale;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class UpgradeFragment extends BaseFragment implements View.OnClickListener
{
    private static final String TAG = "UpgradeFragment";

    // For use in bundles
    public static final String EXTRA_UPDATE_URL = "UpdateUrl";
    /**
     * Argument keys read by updateUpgradeInfos with getString, so callers must store each value as
     * a String. The version key is shown as text, not parsed.
     */
    public static final String EXTRA_UPDATE_DATE = "UpdateDate";
    public static final String EXTRA_UPDATE_CONTENT = "UpdateContent";
    public static final String EXTRA_FM_VERSION = "Version";
    public static final String EXTRA_FILE_NAME = "FileName";

    private TextView fileNameTextView;
    private TextView fmVersionTextView;
    private TextView updateTimeTextView;
    private TextView contentTextView;

    private TextView downloadStatusTextView;
    private TextView downloadBtn;
    private ProgressBar downloadProgressBar;

    private TextView deviceNameTextView;
    private TextView oldFmVersionTextView;

    private TextView upgradeStatusTextView;
    /**
     * Upload progress bar. Only mDfuProgressListener drives it: it is indeterminate for connect,
     * start, validate and disconnect phases and shows a percentage during transfer.
     */
    private ProgressBar upwnloadProgressBar;
    private TextView uploadBtn;

    /**
     * Stage values stored as the upload button's tag by updateUpLoadBtnState and read back in
     * onClick. Each one selects the action for the next tap: switch to DFU mode, scan for the DFU
     * target, or upload.
     */
    private static final int UPLOAD_BTN_TAG_OPEN_DFU = 0;
    private static final int UPLOAD_BTN_TAG_SCAN_DFUTARG = 1;
    private static final int UPLOAD_BTN_TAG_UPLOAD = 2;

    private DownloadManager downloadManager;
    private String fileHttpUrl;
    /**
     * Local path of the downloaded firmware. It is set only when a download completes, reset to
     * null when a download fails, and passed to dfuManager.onUpload. It stays null until a
     * download succeeds.
     */
    private String newFMFilePath;

    private DfuManager dfuManager;

    /**
     * When set before the download finishes, readyToOpenDFU hands this device straight to
     * dfuManager instead of enabling the open-DFU button.
     */
    private BluetoothDevice mToUpgradeDfuTarg = null;

    public void setToUpgradeDfuTarg(BluetoothDevice toUpgradeDfuTarg)
    {
        mToUpgradeDfuTarg = toUpgradeDfuTarg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int onCreateView()
    {
        return R.layout.fragment_firmware_upgrade;
    }

    @Override
    protected void onViewCreated()
    {
        super.onViewCreated();

        fileNameTextView = (TextView) findViewById(R.id.dfu_tv_filename);
        fmVersionTextView = (TextView) findViewById(R.id.dfu_tv_fmversion);
        updateTimeTextView = (TextView) findViewById(R.id.dfu_tv_updatetime);
        contentTextView = (TextView) findViewById(R.id.dfu_tv_content);

        downloadStatusTextView = (TextView) findViewById(R.id.dfu_tv_download_status);
        downloadBtn = (TextView) findViewById(R.id.dfu_btn_download);
        downloadProgressBar = (ProgressBar) findViewById(R.id.dfu_dl_progressbar);
        downloadBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDownloadFile();
            }
        });

        deviceNameTextView = (TextView) findViewById(R.id.dfu_tv_devicename);
        // Although bound to the dfu_tv_new_fmversion view, this field is filled with the connected
        // device's current firmware version in updateUpgradeInfos.
        oldFmVersionTextView = (TextView) findViewById(R.id.dfu_tv_new_fmversion);

        upgradeStatusTextView = (TextView) findViewById(R.id.dfu_tv_upgrade_status);
        upwnloadProgressBar = (ProgressBar) findViewById(R.id.dfu_upload_progressbar);
        uploadBtn = (TextView) findViewById(R.id.dfu_btn_upload);
        uploadBtn.setOnClickListener(this);
        // The upload button starts disabled at the open-DFU stage, with its tag set, so the cast
        // in onClick always finds an Integer. It stays disabled until a download completes or a
        // DfuManager callback changes it.
        updateUpLoadBtnState(false, UPLOAD_BTN_TAG_OPEN_DFU);

        // The DfuManager is created after every view is bound, because its delegate callbacks
        // update these views.
        initialize();
    }

    private void initialize()
    {
        dfuManager = DfuManager.create(dfuManagerDelegate);
    }

    @Override
    protected void onFragmentCreated()
    {
        super.onFragmentCreated();
        // updateUpgradeInfos writes to views bound in onViewCreated, so those views must already
        // exist when it runs.
        updateUpgradeInfos();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The progress listener is registered on resume and removed on pause. DFU service events
        // that arrive while the fragment is paused never reach it.
        DfuServiceListenerHelper.registerProgressListener(mFragActivity, mDfuProgressListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(mFragActivity, mDfuProgressListener);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    private void updateUpgradeInfos()
    {
        // A missing arguments bundle makes the getString calls below throw, because the code never
        // checks it for null. The URL may be absent, which onDownloadFile handles.
        Bundle bundle = getArguments();
        fileNameTextView.setText(bundle.getString(EXTRA_FILE_NAME));
        fmVersionTextView.setText(bundle.getString(EXTRA_FM_VERSION));
        updateTimeTextView.setText(bundle.getString(EXTRA_UPDATE_DATE));
        contentTextView.setText(bundle.getString(EXTRA_UPDATE_CONTENT));
        fileHttpUrl = bundle.getString(EXTRA_UPDATE_URL);
        // Download is enabled even when no URL was supplied. In that case onDownloadFile logs and
        // returns without doing anything.
        updateDownloadBtnState(true);

        deviceNameTextView.setText(BHUartBinder.getInstance().getBondDeviceManager().getRecordDeviceName());
        // dev_version is formatted as an integer, so a version of 12 appears as "V 12".
        oldFmVersionTextView.setText(String.format(Locale.getDefault(), "V %d", this.getDataManager().deviceInfo.dev_version));
    }

    private void updateDownloadBtnState(boolean enable)
    {
        downloadBtn.setEnabled(enable);
        if(enable)
        {
            downloadBtn.setTextColor(getColor(R.color.white));
        }
        else
        {
            downloadBtn.setTextColor(getColor(android.R.color.darker_gray));
        }
    }

    /**
     * Colour, enabled flag, tag and label are set together so the stage that onClick reads always
     * matches the visible text. A tagState outside the three constants still sets the tag but
     * leaves the label unchanged.
     */
    private void updateUpLoadBtnState(boolean enable, int tagState)
    {
        if(enable)
        {
            uploadBtn.setTextColor(getColor(R.color.white));
        }
        else
        {
            uploadBtn.setTextColor(getColor(android.R.color.darker_gray));
        }
        uploadBtn.setEnabled(enable);
        uploadBtn.setTag(tagState);
        if(tagState == UPLOAD_BTN_TAG_OPEN_DFU)
        {
            uploadBtn.setText(R.string.dfu_btn_OpenDfu);
        }
        else if(tagState == UPLOAD_BTN_TAG_SCAN_DFUTARG)
        {
            uploadBtn.setText(R.string.dfu_btn_ScanDfu);
        }
        else if(tagState == UPLOAD_BTN_TAG_UPLOAD)
        {
            uploadBtn.setText(R.string.dfu_btn_Upload);
        }
    }

    /**
     * 下载
     */
    private void onDownloadFile()
    {
        if(TextUtils.isEmpty(fileHttpUrl))
        {
            Log.d(TAG, "The fileHttpUrl is empty.");
            return;
        }

        // The DownloadManager is created lazily on the first tap and reused for retries, so each
        // later download reports through the same downloadDelegate.
        if(downloadManager == null)
        {
            downloadManager = DownloadManager.create(downloadDelegate);
        }
        String fileDir = mFragActivity.getFilesDir() + "/firmware/";
        String fileName = fileHttpUrl.substring(fileHttpUrl.lastIndexOf("/") + 1);
        downloadManager.downloadFile(fileHttpUrl, fileDir, fileName);
    }

    @Override
    public void onClick(View v)
    {
        int i = v.getId();
        if (i == R.id.dfu_btn_upload)
        {
            // This unboxes the Integer that updateUpLoadBtnState stored as the tag. A tag value
            // outside the three stages makes the tap do nothing.
            int btnTag = (int) v.getTag();
            if(btnTag == UPLOAD_BTN_TAG_OPEN_DFU)
            {
                onOpenDfu();
            }
            else if(btnTag == UPLOAD_BTN_TAG_SCAN_DFUTARG)
            {
                // The scan result comes back asynchronously through onScannerStateChanged, which
                // moves the button to the upload stage or back to the scan stage.
                dfuManager.searchDfuTarget();
            }
            else if(btnTag == UPLOAD_BTN_TAG_UPLOAD)
            {
                onUpload();
            }
        }
    }

    /**
     * Runs after a successful download. With a preset target it skips straight to
     * dfuManager.setDfuTarg. Otherwise it enables the first stage so the user can switch the
     * device into DFU mode.
     */
    private void readyToOpenDFU()
    {
        if(mToUpgradeDfuTarg != null)
        {
            dfuManager.setDfuTarg(mToUpgradeDfuTarg);
        }
        else
        {
            updateUpLoadBtnState(true, UPLOAD_BTN_TAG_OPEN_DFU);
        }
    }

    private void readyToUpload()
    {
        updateUpLoadBtnState(true, UPLOAD_BTN_TAG_UPLOAD);
    }

    private void onOpenDfu()
    {
        // The outcome comes back asynchronously through onOpenDfuStateChanged, including the
        // syncing and not-connected failures.
        dfuManager.attemptOpenDfuMode();
    }

    public void onUpload()
    {
        Log.d(TAG, ".onUpload()-->mFilePath = " + newFMFilePath);
        // The button is disabled before the upload starts so repeated taps cannot begin a second
        // transfer. readyToUpload enables it again after an abort or an error.
        updateUpLoadBtnState(false, UPLOAD_BTN_TAG_UPLOAD);
        dfuManager.onUpload(this.getContext(), newFMFilePath);
    }

    private void restartApp()
    {
        // The splash activity is started in a new task and the current activity is finished, so
        // the app comes back up from its entry screen after the update.
        Intent intent = new Intent(mFragActivity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        mFragActivity.finish();
    }

    private void complete()
    {
        // new Handler() binds to the calling thread's looper. After 200 ms it cancels the DFU
        // service notification by its fixed id and then restarts the app.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                NotificationManager notificationManager = (NotificationManager) mFragActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                restartApp();
            }
        }, 200L);
    }

    //********************************下载文件代理类**************************************
    private DownloadManager.IDownloadDelegate downloadDelegate = new DownloadManager.IDownloadDelegate()
    {
        @Override
        public void onDownloadStateChanged(final int state, final Object result)
        {
            // Every state branch changes views, so the whole switch is posted to the UI thread.
            // States not listed here are ignored.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (state)
                    {
                        case DownloadManager.DownloadStateStarting: // download started
                            downloadStatusTextView.setText(R.string.dfu_status_DownloadStart);
                            downloadProgressBar.setProgress(0);
                            updateDownloadBtnState(false);
                            break;
                        case DownloadManager.DownloadStateLoading: // downloading
                            downloadStatusTextView.setText(R.string.dfu_status_Downloading);
                            break;
                        case DownloadManager.DownloadStateFailed: // download failed
                            downloadStatusTextView.setText(R.string.dfu_status_DownloadFailed);
                            downloadProgressBar.setProgress(0);
                            updateDownloadBtnState(true);
                            // Clearing the path stops a stale file from being uploaded. Enabling
                            // the button allows a retry.
                            newFMFilePath = null;
                            break;
                        case DownloadManager.DownloadStateCompleted: // download complete, result is the file path
                            downloadStatusTextView.setText(R.string.dfu_status_DownloadComplete);
                            updateDownloadBtnState(false);
                            // For the completed state, result is the saved file's path. The
                            // download button stays disabled so the same package is not fetched
                            // again before the flow moves on to the DFU stage.
                            newFMFilePath = (String) result;
                            readyToOpenDFU();
                            Log.d(TAG, "下载完成：" + newFMFilePath);
                            break;
                    }
                }
            });
        }

        @Override
        public void onDownloadProgressChanged(final int percent, long downSize, long totalSize)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The percentage fills the placeholder in the string resource, and the same
                    // value drives the bar, whose progress range is defined in the layout.
                    String message = getString(R.string.dfu_status_DownloadingProgress, percent);
                    downloadStatusTextView.setText(message);
                    downloadProgressBar.setProgress(percent);
                }
            });
        }
    };

    //********************************升级文件代理类**************************************
    private IDfuManagerDelegate dfuManagerDelegate = new IDfuManagerDelegate()
    {

        @Override
        public void onOpenDfuStateChanged(final int state)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The button stays disabled while the switch is in progress. Success moves it
                    // to the scan stage, and each failure returns it to the open stage so the user
                    // can retry.
                    switch (state)
                    {
                        case DfuManager.DfuManagerOpenDfuStateOpenning: // opening DFU mode
                            upgradeStatusTextView.setText(R.string.dfu_status_OpenningDfu);
                            updateUpLoadBtnState(false, UPLOAD_BTN_TAG_OPEN_DFU);
                            break;
                        case DfuManager.DfuManagerOpenDfuStateSuccess: // DFU mode opened
                            upgradeStatusTextView.setText(R.string.dfu_status_OpenDfuSuccessed);
                            updateUpLoadBtnState(true, UPLOAD_BTN_TAG_SCAN_DFUTARG);
                            break;
                        case DfuManager.DfuManagerOpenDfuStateFailed: // opening DFU mode failed
                            upgradeStatusTextView.setText(R.string.dfu_status_OpenDfuFailed);
                            updateUpLoadBtnState(true, UPLOAD_BTN_TAG_OPEN_DFU);
                            break;
                        case DfuManager.DfuManagerOpenDfuStateFailed_Syncing: // device still has data to sync
                            // Syncing and no-connection failures are reported with a toast rather
                            // than in the status text, so the earlier status message stays on
                            // screen.
                            ErrorMessages.toastMsg(getContext(), R.string.message_SyncingData);
                            updateUpLoadBtnState(true, UPLOAD_BTN_TAG_OPEN_DFU);
                            break;
                        case DfuManager.DfuManagerOpenDfuStateFailed_NotConnected: // no connection
                            ErrorMessages.toastMsg(getContext(), R.string.message_NoConnection);
                            updateUpLoadBtnState(true, UPLOAD_BTN_TAG_OPEN_DFU);
                            break;
                    }
                }
            });
        }

        @Override
        public void onScannerStateChanged(final int state)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Finding the target is the only way the button reaches the upload stage.
                    // Not-found and stopped both re-enable scanning.
                    switch (state)
                    {
                        case DfuManager.DfuManagerScannerStateScanning: // searching for the DFU target
                            upgradeStatusTextView.setText(getString(R.string.dfu_status_SearchingDfuTarg));
                            updateUpLoadBtnState(false, UPLOAD_BTN_TAG_SCAN_DFUTARG);
                            break;
                        case DfuManager.DfuManagerScannerStateDiscovered: // DFU target found
                            upgradeStatusTextView.setText(getString(R.string.dfu_status_DfuTarg_Found));
                            updateUpLoadBtnState(true, UPLOAD_BTN_TAG_UPLOAD);
                            break;
                        case DfuManager.DfuManagerScannerStateNotFound: // DFU target not found
                            upgradeStatusTextView.setText(getString(R.string.dfu_status_DfuTarg_NotFound));
                            updateUpLoadBtnState(true, UPLOAD_BTN_TAG_SCAN_DFUTARG);
                            break;
                        // A stopped scan re-enables scanning but leaves the status text unchanged.
                        case DfuManager.DfuManagerScannerStateStoped:
                             updateUpLoadBtnState(true, UPLOAD_BTN_TAG_SCAN_DFUTARG);
                            break;
                    }
                }
            });
        }


    };

    //********************************升级文件进度监听类**************************************
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter()
    {
        @Override
        public void onDeviceConnecting(final String deviceAddress)
        {
            Log.d(TAG, "onDeviceConnecting: deviceAddress = " + deviceAddress);
            upwnloadProgressBar.setIndeterminate(true);
            upgradeStatusTextView.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress)
        {
            upwnloadProgressBar.setIndeterminate(true);
            upgradeStatusTextView.setText(R.string.dfu_status_starting);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress)
        {
            upwnloadProgressBar.setIndeterminate(true);
            upgradeStatusTextView.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal)
        {
            // The bar switches to determinate mode on each progress event and back to
            // indeterminate for the phases before and after the transfer.
            upwnloadProgressBar.setIndeterminate(false);
            upwnloadProgressBar.setProgress(percent);
            upgradeStatusTextView.setText(getString(R.string.dfu_UploadingPercentage, percent));
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress)
        {
            upwnloadProgressBar.setIndeterminate(true);
            upgradeStatusTextView.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress)
        {
            upwnloadProgressBar.setIndeterminate(true);
            upgradeStatusTextView.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress)
        {
            upgradeStatusTextView.setText(R.string.dfu_status_completed);
            // Completion cancels the DFU notification and restarts the app through complete. The
            // button is not re-enabled.
            complete();
        }

        @Override
        public void onDfuAborted(final String deviceAddress)
        {
            upgradeStatusTextView.setText(R.string.dfu_status_aborted);
            // An abort returns the button to the upload stage and keeps newFMFilePath, so the same
            // file can be sent again without downloading it again.
            readyToUpload();
            //取消通知
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    NotificationManager notificationManager = (NotificationManager) mFragActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200L);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message)
        {
            // The status view shows the service's error message as given. The numeric error and
            // errorType values are not used.
            upgradeStatusTextView.setText(message);
            readyToUpload();
            //取消通知
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    NotificationManager notificationManager = (NotificationManager) mFragActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200L);
        }
    };

}
