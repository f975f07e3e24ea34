/*
 * Checks the server for a newer app build and offers to download it. The constructor reads the
 * installed versionCode and prepares a progress notification. start() waits one second, then asks
 * VersionCheckUtils for the latest item. The delegate compares that item's Build number with the
 * installed code; if the server build is newer, it shows AppUpdateDialog, whose button passes the
 * file URL and name to DownloadService. Progress messages sent to mHandler redraw the notification
 * on the thread that built the controller.
 */
package com.zaltator.app.controller;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.zaltator.app.DownloadService;
import com.zaltator.app.ProductConfig;
import com.zaltator.app.ui.widgets.AppUpdateDialog;
import com.zaltator.protocol.core.DownloadManager;
import com.zaltator.protocol.core.VersionCheckUtils;
import com.zaltator.protocol.objects.BHUpgrateInfo;
import com.oblarel.ominihr.R;

public class AppUpdateController {
	private Context mContext;

	private static final int WAHT_UPDATE_PROGRESS = 1;

	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotificationBuilder;
	/**
	 * Falls back to 1 when the package lookup fails, so any server Build above 1 then counts as
	 * newer.
	 */
	private int mAppBuildCode = 1;
	/**
	 * Bound to the Looper of the thread that constructs the controller, so construction needs a
	 * thread with a Looper. Each progress message sets the bar to arg1 out of 100 and reposts
	 * notification id 1, replacing the previous one. Returning false lets the Handler's own
	 * handleMessage run as well.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == WAHT_UPDATE_PROGRESS) {
				mNotificationBuilder.setProgress(100, msg.arg1, false);
				mNotificationManager.notify(1,mNotificationBuilder.build());
			}
			return false;
		}
	});

	public AppUpdateController(Context context) {
		mContext = context;
		init();
	}

	private void init() {
		try{
			// A NameNotFoundException here leaves the default build code of 1 in place.
			mAppBuildCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionCode;
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mAppBuildCode = 1;
		}

		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		Resources res = mContext.getResources();
		// The text stays at "0%" because only the progress bar is updated later. setProgress(100,
		// 0, false) makes the bar determinate and empty.
		mNotificationBuilder = new NotificationCompat.Builder(mContext);
		mNotificationBuilder.setContentTitle(res.getString(R.string.notification_Title))
				.setAutoCancel(false)
				.setContentText("下载进度：0%")
				.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setProgress(100,0,false);
	}

	public void start() {
		Handler handler = new Handler();
		// The one-second delay runs on the calling thread's Looper, so start() must also be called
		// from a Looper thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				VersionCheckUtils.getInstance().checkAppUpdate(ProductConfig.getServerUrl(ProductConfig.HTTP_URL_APPUPDATE), ProductConfig.getAppCheckDeviceFlag(), mAppVersionCheckDelegate);
			}
		}, 1000);

	}

	private VersionCheckUtils.IVersionCheckDelegate mAppVersionCheckDelegate = new VersionCheckUtils.IVersionCheckDelegate() {
		@Override
		public void onChecking() {

		}

		@Override
		public void onResult(int result, Object info) {
			// A null item means no update information, so nothing is shown.
			if(info == null) {
				return ;
			}

			final BHUpgrateInfo.BHUpgradeItem upgradeItem = (BHUpgrateInfo.BHUpgradeItem)info;
			// Build must parse as a decimal integer. For example, with installed code 12, a Build
			// of "13" shows the dialog, while "12" or lower does nothing.
			int versionCode = Integer.valueOf(upgradeItem.Build);
			if(versionCode>mAppBuildCode){

				final AppUpdateDialog appUpdateDialog = new AppUpdateDialog(mContext, R.style.DialogUpdate);
				appUpdateDialog.setUpdateContent(upgradeItem.UpdateContent);
				appUpdateDialog.setUpdateBtnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog closes before the download service starts.
						appUpdateDialog.dismiss();
						DownloadService.startDownload(mContext, upgradeItem.FileURL, upgradeItem.FileName);
					}
				});
				appUpdateDialog.show();
			}
		}

		@Override
		public void onFailed(int err) {

		}
	};

	/**
	 * Turns download callbacks into handler messages so the notification is rebuilt on the
	 * handler's thread; sumSize travels in arg1 as the progress value.
	 */
	private DownloadManager.IDownloadDelegate mIDownloadDelegate = new DownloadManager.IDownloadDelegate() {
		@Override
		public void onDownloadStateChanged(int state, Object param) {

		}

		@Override
		public void onDownloadProgressChanged(int sumSize, long downloadSize, long downloadSpeed) {
			Message msg = Message.obtain();
			msg.what = WAHT_UPDATE_PROGRESS;
			msg.arg1 = sumSize;
			mHandler.sendMessage(msg);
		}
	};
}
