/*
 * Hosts the four-tab main screen (sports, alarms, settings, profile) in a fragment tab host. It
 * forwards onCreate, onStart, onStop and onDestroy to both the data-manager and UART-binder
 * singletons. While started, it watches Bluetooth through a broadcast receiver plus a one-time
 * check one second after onStart. Either can show a single reusable warning dialog: its positive
 * button asks the system to enable Bluetooth, and its negative button finishes the activity.
 * Back-key releases go to the BaseFragment on top of the back stack. Fragments can call
 * tryToExitApp for press-twice-to-exit and setTabVisibility to hide or show the tab bar.
 */
package com.zaltator.app;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.zaltator.app.controller.AppUpdateController;
import com.zaltator.app.ui.fragments.AlarmsFragment;
import com.zaltator.app.ui.fragments.BaseFragment;
import com.zaltator.app.ui.fragments.ProfileFragment;
import com.zaltator.app.ui.fragments.SettingsFragment;
import com.zaltator.app.ui.fragments.SportsFragment;
import com.zaltator.app.ui.widgets.UIFragmentTabHost;
import com.zaltator.app.ui.widgets.UITabView;
import com.zaltator.app.utils.AppUtils;
import com.zaltator.app.utils.PermissionHelper;
import com.zaltator.protocol.Logger;
import com.zaltator.protocol.ProtocolUtils;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHNotifyService;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.util.LogCatHelper;
import com.oblarel.ominihr.R;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";

    /**
     * One tab's fragment class, label and indicator drawable. tabName also becomes the tab spec
     * tag and is matched against back stack entry names.
     */
    private class TabItem {
        Class<?> tabClass;
        String tabName;
        int tabDrawable;
    }

    private ArrayList<TabItem> tabItemArrayList;
    private UIFragmentTabHost fragmentTabHost;
    private FragmentManager fragmentManager;

    /**
     * Time in ms of the last back press that showed the exit toast. It starts at 0, so the first
     * press always prompts.
     */
    private long backfristtime = 0;

    /**
     * Kept while hidden so it can be shown again; cleared only when Bluetooth turns on while it is
     * showing.
     */
    private AlertDialog bltWarningDialog = null;
    private PermissionHelper permissionHelper;
    /**
     * Request code for the enable-Bluetooth activity, checked again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLE = 0x1001;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initializeTabHost();
        // Logging follows ProductConfig.DEBUG_ENABLE.
        Logger.getLoggerOptions().setLoggable(ProductConfig.DEBUG_ENABLE);
        Log.d(TAG, "Logger is enabled = " + Logger.getLoggerOptions().isLoggable());

        /* 初始化数据管理 */
        BHDataManager.getInstance(getApplicationContext()).onMainActivityCreated();
        // Each lifecycle step in this class is forwarded to the data manager first, then to the
        // UART binder.
        BHUartBinder.getInstance().onMainActivityCreated(getApplicationContext());

        /* 检查版本更新 */
        new AppUpdateController(this).start();

        permissionHelper = new PermissionHelper(this);
        permissionHelper.requestPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PermissionHelper, which started the request in onCreate.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d("onStart: YES!");
        IntentFilter bltChangedFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onStop, so Bluetooth changes are seen only while the
        // activity is started. The two calls must stay paired, because unregistering a receiver
        // that isn't registered throws.
        registerReceiver(bltStateChangedReceiver, bltChangedFilter);

        /* 解决蓝牙通信协议关闭但是没有发送广播问题,主动查询蓝牙通信开启状态 */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs once, 1000 ms later, on a Handler created on the main thread. A device with
                // no adapter is treated like one with Bluetooth off.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    bluetoothNotEnabledWarning();
                }
            }
        }, 1000);

        /* 启动数据管理 */
        BHDataManager.getInstance(getApplicationContext()).onMainActivityStart();

        /* 启动蓝牙服务 */
        BHUartBinder.getInstance().onMainActivityStart(getApplicationContext());

        /* 运行消息服务 */
        checkNotifyService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d("onStop: YES!");
        unregisterReceiver(bltStateChangedReceiver);

        /* 停止数据管理 */
        BHDataManager.getInstance(getApplicationContext()).onMainActivityStop();

        BHUartBinder.getInstance().onMainActivityStop(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An exception in any step is printed and the remaining steps are skipped, rather than
        // failing teardown.
        try {
            fragmentManager.removeOnBackStackChangedListener(backStackChangedListener);
            /*End the services*/
            BHDataManager.getInstance(getApplicationContext()).onMainActivityDestroy();

            BHUartBinder.getInstance().onMainActivityDestroy(getApplicationContext());

            /* 日志停止 */
            LogCatHelper.getInstance(getApplicationContext(), null).stop();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initializeTabHost() {
        fragmentManager = getSupportFragmentManager();
        // Added here and removed in onDestroy.
        fragmentManager.addOnBackStackChangedListener(backStackChangedListener);

        tabItemArrayList = new ArrayList<TabItem>();

        TabItem tabItem = new TabItem();
        tabItem.tabClass = SportsFragment.class;
        tabItem.tabName = getString(R.string.main_tabname_Activity);
        tabItem.tabDrawable = R.drawable.selector_tabbar_activity;
        tabItemArrayList.add(tabItem);

        tabItem = new TabItem();
        tabItem.tabClass = AlarmsFragment.class;
        tabItem.tabName = getString(R.string.main_tabname_Alarm);
        tabItem.tabDrawable = R.drawable.selector_tabbar_reminders;
        tabItemArrayList.add(tabItem);

        tabItem = new TabItem();
        tabItem.tabClass = SettingsFragment.class;
        tabItem.tabName = getString(R.string.main_tabname_Settings);
        tabItem.tabDrawable = R.drawable.selector_tabbar_setting;
        tabItemArrayList.add(tabItem);

        tabItem = new TabItem();
        tabItem.tabClass = ProfileFragment.class;
        tabItem.tabName = getString(R.string.main_tabname_Me);
        tabItem.tabDrawable = R.drawable.selector_tabbar_profile;
        tabItemArrayList.add(tabItem);

        fragmentTabHost = (UIFragmentTabHost) findViewById(R.id.dw_tabhost);
        // Tab fragments are placed into the layout_fragment_content container.
        fragmentTabHost.setup(this, fragmentManager, R.id.layout_fragment_content);

        int count = tabItemArrayList.size();
        for (int i = 0; i < count; i++) {
            TabItem item = tabItemArrayList.get(i);
            if (item != null) {
                // The tab name serves as the spec tag, which is why the back stack listener and
                // onKeyUp look up entries by this name.
                TabHost.TabSpec tabSpec = fragmentTabHost.newTabSpec(item.tabName);
                tabSpec.setIndicator(
                        UITabView.createTabView(LayoutInflater.from(this), item.tabDrawable, item.tabName));
                fragmentTabHost.addTab(tabSpec, item.tabClass, null);
            }
        }

        TabWidget tabWidget = fragmentTabHost.getTabWidget();
        // A null drawable removes the dividers between tab indicators.
        tabWidget.setDividerDrawable(null);

    }

    /**
     * Only ever shows the tab bar; hiding it is left to setTabVisibility callers. For example, if
     * the top entry is named with the Settings tab label, the bar becomes visible. A non-matching
     * name or an empty back stack changes nothing.
     */
    private FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            int entryCount = fragmentManager.getBackStackEntryCount();
            if (entryCount > 0) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(entryCount - 1);
                String backStackName = entry.getName();
                for (TabItem item : tabItemArrayList) {
                    if (backStackName.equals(item.tabName)) {
                        // 主界面：活动、提醒、设置、我
                        setTabVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
        }
    };

    /**
     * v is a View visibility constant such as VISIBLE or GONE.
     */
    public void setTabVisibility(int v) {
        fragmentTabHost.setVisibility(v);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Uses the top back stack entry's name as a fragment tag, so fragments must be added with
        // the same tag and back stack name. The BaseFragment's answer becomes the activity's
        // answer.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragmentManager != null) {
            int entryCount = fragmentManager.getBackStackEntryCount();
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(entryCount - 1);
            String backStackName = entry.getName();
            BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentByTag(backStackName);
            return fragment.onKeyUp(keyCode, event);
        }

        // Other keys, or a key released before fragmentManager is set, get default handling.
        return super.onKeyUp(keyCode, event);
    }

    public void tryToExitApp() {
        // Two presses within 2000 ms exit. For example, a first press at t=10000 shows the toast
        // and stores 10000. A second press at 11500 gives 1500 ≤ 2000 and finishes. A second press
        // at 12500 instead gives 2500, shows the toast again and restarts the window.
        long backsecondtime = Calendar.getInstance().getTimeInMillis();
        if (backsecondtime - backfristtime > 2000) {
            backfristtime = backsecondtime;
            Toast.makeText(this, R.string.main_exit_promt, Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    public BHDataManager getDataManager() {
        // Fragments reach the shared data manager through this method; it always returns the
        // singleton for the application context.
        return BHDataManager.getInstance(getApplicationContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable-Bluetooth result is handled; the toast reports whether the user turned
        // Bluetooth on.
        if (requestCode == REQUEST_ENABLE_BLE) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, R.string.prompt_bluetooth_on, Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this, R.string.prompt_bluetooth_off, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void bluetoothNotEnabledWarning() {
        this.runOnUiThread(new Runnable() {
            @Override public void run() {
                // A hidden existing dialog is shown again, a missing one is built through
                // AppUtils.showWarning, and one already showing is left alone. runOnUiThread runs
                // this at once on the UI thread and posts it otherwise.
                if (bltWarningDialog != null && !bltWarningDialog.isShowing()) {
                    bltWarningDialog.show();
                } else if (bltWarningDialog == null) {
                    bltWarningDialog = AppUtils.showWarning(MainActivity.this, R.string.bltclosed_warning_msg,
                            R.string.all_AlertTitle, R.string.bltclosed_warning_positive,
                            R.string.bltclosed_warning_negative, btnsListener, false);
                }
            }
        });
    }

    private DialogInterface.OnClickListener btnsListener = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, REQUEST_ENABLE_BLE);
                MainActivity.this.startActivityForResult(intent, REQUEST_ENABLE_BLE);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // Declining to enable Bluetooth closes the main screen.
                finish();
            }
        }
    };

    private BroadcastReceiver bltStateChangedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to 0, which is neither STATE_OFF nor STATE_ON, so such
                // a broadcast does nothing.
                int bltState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (bltState == BluetoothAdapter.STATE_OFF) {
                    bluetoothNotEnabledWarning();
                }
                // Clearing the field makes the next warning build a fresh dialog. A dialog that is
                // hidden when Bluetooth turns on is kept for reuse.
                if (bltState == BluetoothAdapter.STATE_ON && bltWarningDialog != null && bltWarningDialog.isShowing()) {
                    bltWarningDialog.dismiss();
                    bltWarningDialog = null;
                }
            }
        }
    };


    private void checkNotifyService() {
        String bhNotifyServiceName = BHNotifyService.getServiceName();
        // Starts the notification service only when it isn't already running, passing the
        // localized incoming-call text as the TextInComingCall extra.
        boolean isServiceRunning = ProtocolUtils.checkServiceRunning(getBaseContext(), bhNotifyServiceName);
        if(!isServiceRunning) {
            Logger.d("BHNotifyService没有运行");
            Intent i = new Intent(getBaseContext(), BHNotifyService.class);
            i.putExtra("TextInComingCall",getString(R.string.notifyService_InComingCall));
            startService(i);
        }
    }

}
