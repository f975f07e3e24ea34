package com.zaltator.protocol.core.interfaces;

import com.zaltator.protocol.core.BHMessage;

/**
 * Data that the band pushed by itself: arg1/arg2 = the tags of its last packet, obj = its content.
 */
public interface IBHNotifyIndication {
	void onNotifyDataReceived(BHMessage message);
}
