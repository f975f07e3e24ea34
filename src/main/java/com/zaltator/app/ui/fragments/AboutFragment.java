/*
 * Shows the app's version name and version code in the about_appversion text view once the
 * fragment is created, reading both from PackageManager for the app's own package.
 */
package com.zaltator.app.ui.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.oblarel.ominihr.R;

public class AboutFragment extends BaseFragment {

    @Override
    protected int onCreateView() {
        return R.layout.fragment_about;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
    }

    @Override
    protected void onFragmentCreated() {
        super.onFragmentCreated();
        // 设置App的版本，通过 PackageManager 获取
        TextView appVersionTxt = (TextView) findViewById(R.id.about_appversion);
        // These are the fallbacks if the package lookup fails, so the text then shows "--" and
        // code 0.
        String appversion="--";
        int versionCode=0;
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
            versionCode=packageInfo.versionCode;
            appversion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The format string is given the name first and the code second, so for name "1.2" and
        // code 12 they fill its placeholders in that order.
        appVersionTxt.setText(getString(R.string.about_AppVersion,appversion,versionCode));
    }
}
