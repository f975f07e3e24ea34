package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

/**
 * Tab host whose tabs are fragments shown in a container outside the host (the activity's
 * content area), so the host can be hidden while child pages show. Each tab switch is committed
 * with the tab name as fragment tag and back-stack name, the first tab included: MainActivity
 * finds the fragment on top of the back stack by that name.
 */
public class UIFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private static final class TabInfo {
        String tag;
        Class<?> clss;
        Bundle args;
        Fragment fragment;
    }

    private final ArrayList<TabInfo> tabs = new ArrayList<>();
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private TabInfo lastTab;
    private boolean attached;

    public UIFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        ensureHierarchy(context);
        super.setup();
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        super.setOnTabChangedListener(this);
    }

    /**
     * TabHost needs a TabWidget @android:id/tabs and a FrameLayout @android:id/tabcontent; they
     * are added when the layout has none. The tab content itself stays empty.
     */
    private void ensureHierarchy(Context context) {
        if (findViewById(android.R.id.tabs) != null) {
            return;
        }
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        addView(ll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TabWidget tw = new TabWidget(context);
        tw.setId(android.R.id.tabs);
        tw.setOrientation(TabWidget.HORIZONTAL);
        ll.addView(tw, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (findViewById(android.R.id.tabcontent) == null) {
            FrameLayout fl = new FrameLayout(context);
            fl.setId(android.R.id.tabcontent);
            ll.addView(fl, new LinearLayout.LayoutParams(0, 0));
        }
    }

    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        });
        TabInfo info = new TabInfo();
        info.tag = tabSpec.getTag();
        info.clss = clss;
        info.args = args;
        tabs.add(info);
        super.addTab(tabSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After the activity is recreated the fragment manager already holds the tabs' fragments:
        // the current one stays, the others are detached.
        String currentTag = getCurrentTabTag();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (TabInfo tab : tabs) {
            tab.fragment = fragmentManager.findFragmentByTag(tab.tag);
            if (tab.fragment != null && !tab.fragment.isDetached()) {
                if (tab.tag.equals(currentTag)) {
                    lastTab = tab;
                } else {
                    ft.detach(tab.fragment);
                }
            }
        }
        ft.commit();
        attached = true;
        doTabChanged(currentTag);
        fragmentManager.executePendingTransactions();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (attached) {
            doTabChanged(tabId);
        }
    }

    private void doTabChanged(String tabId) {
        TabInfo newTab = null;
        for (TabInfo tab : tabs) {
            if (tab.tag.equals(tabId)) {
                newTab = tab;
            }
        }
        if (newTab == null || newTab == lastTab) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (lastTab != null && lastTab.fragment != null) {
            ft.detach(lastTab.fragment);
        }
        if (newTab.fragment == null) {
            newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
            ft.add(containerId, newTab.fragment, newTab.tag);
        } else {
            ft.attach(newTab.fragment);
        }
        ft.addToBackStack(newTab.tag);
        ft.commit();
        lastTab = newTab;
    }
}
