/*
 * Overrides BaseFragment's onExit, so the back key and left title ask MainActivity to exit the
 * app.
 */
package com.zaltator.app.ui.fragments;

/**
 * 该类用于处理Tab页面中的返回事件：
 * 返回时尝试退出应用，而不是回退Fragment栈
 */

public class BaseTabFragment extends BaseFragment {
    @Override
    protected void onExit() {
        mFragActivity.tryToExitApp();
    }


}
