/*
 * Shows the help layout under a title bar with the help title at size 20 in black; the bar's back
 * button calls onBackPressed.
 */
package com.ixtavik.bjcastsender.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtavik.bjcastsender.R;
import com.ixtavik.bjcastsender.base.ActivityTitle;

import com.ixtavik.bjcastsender.base.BaseActivity;

public class HelpActivity extends BaseActivity {

    public ActivityTitle titleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        titleBar = findViewById(R.id.play_activity_Title);
        String activity_name = "";
        if (getIntent().getExtras() != null) {
            activity_name = getIntent().getExtras().getString("activity");
        }
        TextView versionText = findViewById(R.id.version);
        titleBar.setTitle(R.string.help_setting_title);
        titleBar.setTitleSize(20);
        // getColor(int) on a Context exists only from API 23.
        titleBar.setTitleColor(getColor(R.color.black));
        titleBar.setOnclickBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
