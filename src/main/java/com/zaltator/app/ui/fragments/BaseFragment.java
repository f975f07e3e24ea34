/*
 * Gives every fragment a template: subclasses return a layout id from onCreateView(), set up their
 * views in onViewCreated(), and finish in onFragmentCreated(), which runs from onActivityCreated.
 * Title bar buttons and the back key are routed to hooks that subclasses can override, and onExit
 * pops the back stack by default. Child fragments are pushed with the activity's bottom tab
 * hidden. The class also offers one reusable progress dialog and access to the activity's
 * BHDataManager.
 */
package com.zaltator.app.ui.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltator.app.MainActivity;
import com.zaltator.app.ui.widgets.UITitleBar;
import com.zaltator.protocol.core.BHDataManager;
import com.oblarel.ominihr.R;

public class BaseFragment extends Fragment implements UITitleBar.ITitleBarDelegate {

    protected MainActivity mFragActivity;
    protected ProgressDialog progressDialog = null;
    protected View contentView;
    protected UITitleBar titleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mFragActivity = (MainActivity) getActivity();
        // Cleared here so that a new instance inflates its view once, after which contentView is
        // reused.
        contentView = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int resId = onCreateView();
        // Inflates only while contentView is null and the subclass gave a nonzero id. When the
        // fragment returns from the back stack, the same view is returned with its state and
        // onViewCreated does not run again. A resId of 0 returns null, meaning no view.
        if (contentView == null && resId != 0) {
            contentView = inflater.inflate(resId, container, false);
            onViewCreated();
        }
        return contentView;
    }

    protected int onCreateView() {
        return 0;
    }

    protected void onViewCreated() {
        // The title bar is optional; layouts without fragment_base_titleBar get no title
        // callbacks.
        titleBar = (UITitleBar) findViewById(R.id.fragment_base_titleBar);
        if (titleBar != null)
            titleBar.setTitleBarDelegate(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so this hook can rely on the views found in onViewCreated.
        onFragmentCreated();
    }

    protected void onFragmentCreated() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces the fragment in the content container and records the step under fName, so
     * popBackStack in onExit brings back the previous fragment; the bottom tab is hidden for the
     * pushed page.
     */
    public void replaceWithAddToBack(Fragment fragment, String fName) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();// 开启一个事务
        transaction.replace(R.id.layout_fragment_content, fragment, fName);
        transaction.addToBackStack(fName);
        transaction.commit();// 提交
        mFragActivity.setTabVisibility(View.GONE);// 隐藏底部Tab
    }

    @Override
    public void didClickedTitle(View titleButton, int titleType) {
        // Maps the title bar's type codes to the three hooks; any other code is ignored.
        switch (titleType) {
            case 2:
                onLeftTitleClicked();
                break;
            case 1:
                onMainTitleClicked();
                break;
            case 4:
                onRightTitleClicked();
                break;
            default:
                break;
        }
    }

    protected void onLeftTitleClicked() {
        // By default the left button acts like the back key.
        onExit();
    }

    protected void onMainTitleClicked() {
    }

    protected void onRightTitleClicked() {
    }


    /**
     * Fragment has no such callback, so the back key reaches this only if the host forwards key
     * events to it. Only the key-up of BACK is consumed, which returns true.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    onExit();
                    return true;
            }
        }
        return false;
    }

    public BHDataManager getDataManager() {
        return mFragActivity.getDataManager();
    }

    /**
     * Skipped when the fragment has no activity, so callbacks that arrive after detach are dropped
     * instead of hitting a null activity.
     */
    public void runOnUiThread(Runnable runnable) {
        // Fragment 未附加到 Activity 时不执行
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(runnable);
    }

    protected void onExit() {
        // 执行退出操作
        getFragmentManager().popBackStack();
    }

    /**
     * Returns null before the view is inflated or when onCreateView() returned 0.
     */
    protected View findViewById(int id) {
        if (contentView != null) {
            return contentView.findViewById(id);
        }
        return null;
    }

    protected int getColor(int colorId) {
        return ContextCompat.getColor(getContext(), colorId);
    }

    protected Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(getContext(), drawableId);
    }


    public void showProgressWithMessage(int messageId) {
        showProgressWithMessage(messageId, true);
    }

    public void showProgressWithMessage(int messageId, boolean cancel) {
        // The single dialog is created on first use, so the first call fixes whether it can be
        // cancelled; a call while the dialog is showing keeps the old message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mFragActivity);
            progressDialog.setCancelable(cancel);
        }
        if (progressDialog.isShowing()) {
            return;
        }
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    public void changeProgressDialogMessage(int messageId) {
        if (progressDialog == null) {
            return;
        }
        if (!progressDialog.isShowing()) {
            return;
        }
        progressDialog.setMessage(getString(messageId));
    }

    /**
     * Does nothing when no dialog has been created or when it is already hidden.
     */
    public void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
