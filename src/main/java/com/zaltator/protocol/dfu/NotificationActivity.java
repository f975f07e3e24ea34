/*
 * Finishes inside onCreate in every case, so it never stays on screen.
 */
package com.zaltator.protocol.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Notification target for the DFU service. When it is the task root,
 * it opens the main activity class if one is set.
 */
public class NotificationActivity extends Activity {
	private Class<? extends Activity> mainActivityClass;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When this activity is not the root of its task, finishing returns to the activity
		// beneath it, so no launch is needed.
		if (isTaskRoot()) {
			if (mainActivityClass != null) {
				final Intent parentIntent = new Intent(this, mainActivityClass);
				parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(parentIntent);
			}
		}
		finish();
	}

	/**
	 * Has effect only if set on this same instance before onCreate runs.
	 */
	public void setMainActivityClass(Class<? extends Activity> mainActivityClass) {
		this.mainActivityClass = mainActivityClass;
	}

}
