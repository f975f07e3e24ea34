/*
 * Downloads an APK through the system DownloadManager into the public Downloads directory. When
 * that download finishes, it opens the package installer, but only if the archive has this app's
 * package name and the same signature set as the installed app. Callers use the static
 * startDownload, which starts the service with URL and file-name extras. onStartCommand registers
 * for the download-complete broadcast and enqueues the request, saving the file name and download
 * ID in fields the receiver reads later. The receiver ignores other IDs, then installs and stops
 * the service; onDestroy unregisters the receiver.
 */
package com.zaltator.app;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.oblarel.ominihr.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class DownloadService extends Service {

    /**
     * The download request and the install intent both use this type, so the file is treated as an
     * Android package.
     */
    private static final String MINETYPE_APK = "application/vnd.android.package-archive";

    private static final String EXTRA_DOWNLOAD_URL = "EXTRA_DOWNLOAD_URL";
    private static final String EXTRA_DOWNLOAD_FILENAME  = "EXTRA_DOWNLOAD_FILENAME";

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != mDownloadId) {   // another download on the device
                return;
            }
            install(context);
            stopSelf();
        }
    };
    private String mFileName;
    /**
     * Stays -1 until enqueue returns a real ID.
     */
    private long mDownloadId = -1;

    /**
     * Public entry point: packs the URL and file name into extras, which onStartCommand reads
     * back.
     */
    public static void startDownload(Context context, String downloadURL, String filename) {
        Intent intent  = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_DOWNLOAD_URL, downloadURL);
        intent.putExtra(EXTRA_DOWNLOAD_FILENAME, filename);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered before the null check so that, when the service stops at once, onDestroy
        // still has a registered receiver to remove; unregistering one that was never registered
        // throws.
        registerReceiver(DownloadService.this.receiver, filter);
        if (intent == null) {   // restarted after the system killed it: the download it waited for is not known
            stopSelf();
            return START_NOT_STICKY;
        }
        startDownload(intent.getStringExtra(EXTRA_DOWNLOAD_URL), intent.getStringExtra(EXTRA_DOWNLOAD_FILENAME));
        // START_STICKY lets the system restart the service after killing it; the restart delivers
        // a null intent, which the branch above handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void startDownload(String url, String fileName) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {  // 传递的参数无效退出
            return;
        }

        mFileName = fileName;
        DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(MINETYPE_APK);
        // The file name is resolved against public Downloads, the same path install later rebuilds
        // from mFileName.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(getString(R.string.notification_Title));
        // 将下载请求放入队列
        mDownloadId = downloadManager.enqueue(request);
    }

    public void install(Context context) {
        // Rebuilds the destination from mFileName, so it depends on startDownload having run in
        // this same service instance.
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mFileName);
        if (!isSignedAsThisApp(context, apkFile)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //表示一个新的任务的开始
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile),
                MINETYPE_APK);
        context.startActivity(intent);
    }

    /**
     * Compares signatures as sets, so order and duplicates are ignored. For example, archive {A,B}
     * against installed {B,A} is true, while {A} against {A,B} is false. An archive that can't be
     * parsed, has no signatures or names another package is rejected before any comparison.
     */
    private static boolean isSignedAsThisApp(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The service is started only, never bound, so there is no binder.
     */
    @Nullable @Override public IBinder onBind(Intent intent) {
        return null;
    }

}
