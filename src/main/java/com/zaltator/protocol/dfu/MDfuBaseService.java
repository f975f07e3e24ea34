/*
 * Runs the DFU library's base service with its notifications pointed at NotificationActivity.
 */
package com.zaltator.protocol.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 继承自DfuBaseService，指定Notification的传递对象
 */
public class MDfuBaseService extends DfuBaseService {

	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return NotificationActivity.class;
	}
}
