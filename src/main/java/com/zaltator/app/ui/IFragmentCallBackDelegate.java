/*
 * Callback through which a child fragment hands a Bundle of data back.
 */
package com.zaltator.app.ui;

import android.os.Bundle;

/**
 * 子Fragment数据回调
 */
public interface IFragmentCallBackDelegate {
    void onFragmentCallBack(Bundle data);
}
