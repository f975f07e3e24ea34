package com.zaltator.protocol.core.interfaces;

import com.zaltator.protocol.core.BHMessage;

/**
 * A command's end: what = the operation id, arg1/arg2 = the command's type and id, arg3 = the
 * result (0 = success), obj = the reply's content bytes, or null.
 */
public interface ICommandCallback {
	void onCommandCallBack(BHMessage message);
}
