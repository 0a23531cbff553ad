/*
 * Shows either the help section or the about section of one layout, chosen by the "activity"
 * string extra. The value "help" shows the help view. Any other value, a missing key or no extras
 * at all shows the about view with the app's version. The remaining public methods take a View,
 * the signature android:onClick handlers use; they open the privacy page, open the website page or
 * start a manual update check.
 */
package com.ixtavik.bjcastsender.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtavik.bjcastsender.R;
import com.ixtavik.bjcastsender.base.ActivityTitle;

import unnamed.ActivityRegistrar;
import com.ixtavik.bjcastsender.base.BaseActivity;
import unnamed.UpdateCheckConfig;

public class AboutAndHelpActivity extends BaseActivity {

    public ActivityTitle titleBar;
    public TextView versionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_help);
        titleBar = findViewById(R.id.play_activity_Title);
        String activity_name = "";
        if (getIntent().getExtras() != null) {
            activity_name = getIntent().getExtras().getString("activity");
        }
        versionText = findViewById(R.id.version);
        // Calling equals on the constant also covers a null extra, which then takes the about
        // branch.
        if ("help".equals(activity_name)) {
            titleBar.setTitle(R.string.help_setting_title);
            titleBar.setTitleSize(20);
            findViewById(R.id.help).setVisibility(View.VISIBLE);
            findViewById(R.id.about_us).setVisibility(View.GONE);
        } else {
            titleBar.setTitle(R.string.about_setting_title);
            titleBar.setTitleSize(20);
            // The version is prefixed with V, so versionName 2.1.0 shows as V2.1.0.
            versionText.setText("V" + getVersionName());
            findViewById(R.id.help).setVisibility(View.GONE);
            findViewById(R.id.about_us).setVisibility(View.VISIBLE);
        }
        titleBar.setOnclickBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    public void privacy_web(View view) {
        Intent intent = new Intent(this, PrivacyActivity.class);
        // Each target page receives its own "activity" extra.
        intent.putExtra("activity", "activity_privacy");
        startActivity(intent);
    }

    public void Official_website(View view) {
        Intent intent = new Intent(this, Official_website.class);
        intent.putExtra("activity", "Official_website");
        startActivity(intent);
    }

    /**
     * Reads versionName for this package and returns null if the package manager cannot find it.
     */
    public String getVersionName() {
        PackageManager packageManager = getPackageManager();
        String version = null;
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public void checkUpdate(View view) {
        UpdateCheckConfig.getInstance().setCheckType(UpdateCheckConfig.MANUAL);
        ActivityRegistrar.register(this);
    }
}
