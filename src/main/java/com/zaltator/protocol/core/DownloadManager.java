/*
 * Downloads one URL to a file on a new background thread and reports through an IDownloadDelegate.
 * downloadFile checks its arguments, then the worker reports Starting and prepares the target
 * directory and file. It then streams the body in 1 KB chunks with a progress call after each
 * chunk. It ends with Completed, carrying the saved path, or with Failed. Delegate callbacks
 * arrive on that worker thread, not the caller's. create builds an instance and sets the delegate,
 * whose setter is private.
 */
package com.zaltator.protocol.core;

import android.support.annotation.IntDef;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.net.URLConnection;

public class DownloadManager {

    private static final String TAG = "DownloadManager";


    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            DownloadStateStarting,
            DownloadStateLoading,
            DownloadStateCompleted,
            DownloadStateFailed})
    public @interface DownloadState {}

    /**
     * State codes for onDownloadStateChanged. The obj argument is the saved file path for
     * Completed and null for every other state.
     */
    public static final int DownloadStateStarting = 0x00;
    public static final int DownloadStateLoading = 0x01;
    public static final int DownloadStateCompleted = 0x02;
    public static final int DownloadStateFailed = 0x03;


    private IDownloadDelegate downloadDelegate;

    private void setDownloadDelegate(IDownloadDelegate delegate) {
        downloadDelegate = delegate;
    }

    public static DownloadManager create(IDownloadDelegate delegate) {
        DownloadManager downloadManager = new DownloadManager();
        downloadManager.setDownloadDelegate(delegate);
        return downloadManager;
    }

    /**
     * Download file.
     * @param httpUrl url.
     * @param toSavePath path.
     * @param fileName file name.
     */
    public void downloadFile(final String httpUrl,
                             final String toSavePath,
                             final String fileName) {


        // Empty or null arguments end here with only a log line; no delegate callback fires.
        if (TextUtils.isEmpty(httpUrl) || TextUtils.isEmpty(toSavePath) || TextUtils.isEmpty(fileName)) {
            Log.w(TAG, "IllegalArgument:the httpUrl or toSavePath or fileName is empty.");
            return;
        }


        // Each call starts its own thread, so the method returns before any download work is done.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    updateDownloadState(DownloadStateStarting, null);

                    File toSave = new File(toSavePath);

                    if (!toSave.exists()) {

                        // mkdirs also creates missing parent directories. If it fails, the
                        // download ends with Failed.
                        if (!toSave.mkdirs()) {
                            updateDownloadState(DownloadStateFailed, null);
                            Log.d(TAG, "Failed to mkdirs.");
                            return;
                        }
                    }

                    // The path is plain concatenation, so toSavePath needs a trailing separator.
                    // For example, "/a/b/" + "x.bin" gives /a/b/x.bin, but "/a/b" gives /a/bx.bin.
                    String zaltatorPath = toSavePath + fileName;
                    File zaltatorFile = new File(zaltatorPath);

                    if (zaltatorFile.exists()) {
                        // A failed delete is only logged. createNewFile then returns false for the
                        // existing file, and the download fails.
                        boolean result = zaltatorFile.delete();
                        if (!result) {
                            Log.d(TAG, "Failed to delete old file!");
                        }
                    }
                    final boolean newFile = zaltatorFile.createNewFile();
                    if (!newFile) {
                        updateDownloadState(DownloadStateFailed, null);
                        Log.d("Downloading FM file", "Failed to description new file!");
                        return;
                    }
                    URL url = new URL(httpUrl);
                    URLConnection connection = url.openConnection();
                    InputStream in = connection.getInputStream();

                    // getContentLength is -1 when the server sends no length, which leads to the
                    // failure branch below.
                    final long contentLength = connection.getContentLength();

                    if (contentLength > 0) {
                        int progressPercent = 0;

                        updateDownloadState(DownloadStateLoading, null);

                        byte[] buffer = new byte[1024];
                        OutputStream out = new FileOutputStream(zaltatorFile);
                        int len, writtenLen = 0;
                        // The loop stops at end of stream or once contentLength bytes are written.
                        // For contentLength 2500, reads of 1024, 1024 and 452 give writtenLen
                        // 1024, 2048 and 2500, and progress 40, 81 and 100.
                        while ((len = in.read(buffer)) != -1 && writtenLen < contentLength) {
                            out.write(buffer, 0, len);
                            writtenLen += len;
                            progressPercent = (int) ((writtenLen * 100) / contentLength);

                            updateDownloadProgress(progressPercent, writtenLen, contentLength);
                        }

                        // Half-second pause on the worker thread before the streams are closed and
                        // the result is reported.
                        Thread.sleep(500);

                        out.close();
                        in.close();

                        // Fewer bytes than announced, such as a stream that ended early, counts as
                        // Failed, and the partial file stays on disk.
                        if (writtenLen >= contentLength) {
                            Log.d(TAG, "Download completed.");
                            updateDownloadState(DownloadStateCompleted, zaltatorPath);

                        } else {
                            Log.d(TAG, "Download interrupt.");
                            updateDownloadState(DownloadStateFailed, null);
                        }

                    }
                    else {
                        Log.d(TAG, "Content file length <= 0.");
                        in.close();
                        updateDownloadState(DownloadStateFailed, null);
                    }
                } catch (Exception e) {
                    // Any exception, including network and file errors, is reported as Failed with
                    // a null object.
                    e.printStackTrace();
                    updateDownloadState(DownloadStateFailed, null);
                }

            }
        }).start();
    }

    private void updateDownloadState(@DownloadState int state, Object obj) {
        if (downloadDelegate != null)
            downloadDelegate.onDownloadStateChanged(state, obj);
    }

    private void updateDownloadProgress(int progress, long countSofar, long totalSize) {
        if (downloadDelegate != null)
            downloadDelegate.onDownloadProgressChanged(progress, countSofar, totalSize);
    }

    /**
     * Both callbacks are invoked on the download thread, so UI code must switch threads itself.
     */
    public interface IDownloadDelegate {
        void onDownloadStateChanged(@DownloadState int state, Object obj);
        void onDownloadProgressChanged(int percent, long countSofar, long countTotal);
    }
}
