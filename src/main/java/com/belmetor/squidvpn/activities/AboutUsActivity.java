/*
 * Shows the about screen, with a toolbar whose navigation button closes the activity and a line
 * giving the app name and the version read through AppInfo.
 */
package com.belmetor.squidvpn.activities;

import android.widget.TextView;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.utils.AppInfo;
import com.google.android.material.appbar.MaterialToolbar;

public class AboutUsActivity  extends BaseActivity {
    private MaterialToolbar toolbar;

    @Override
    protected int setLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initView() {
        toolbar = findViewById(R.id.mt);
        toolbar.addView(getToolbarTitle(R.string.about_us, false, R.color.dark_gray));

        TextView tvVersion = findViewById(R.id.tv_version);
        // The format writes the app name, a space, "V" and then the version, so a version string
        // of 4.2.2 reads as the name followed by V4.2.2.
        tvVersion.setText(String.format("%s V%s", getString(R.string.app_name), AppInfo.getAppVersion(AboutUsActivity.this)));
    }

    @Override
    protected void setListener() {
        toolbar.setNavigationOnClickListener((v)-> finish());
    }
}
