/*
 * Settings menu screen whose public View-taking methods each start one other screen, with about
 * and help passing an "activity" extra that names the page to show. The title bar's back control
 * closes it. Each time the screen resumes, the server row is shown or hidden according to
 * HttpClient's enabled flag, so the flag is checked again after returning from a sub-screen.
 */
package com.ixtavik.bjcastsender.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixtavik.bjcastsender.R;
import com.ixtavik.bjcastsender.base.ActivityTitle;

import com.ixtavik.bjcastsender.base.BaseActivity;
import unnamed.HttpClient;

public class SettingActivity extends BaseActivity {
    private ActivityTitle titleBar;
    private ConstraintLayout serverLayout;

    public void about(View view) {
        Intent intent = new Intent(this, AboutAndHelpActivity.class);
        // AboutAndHelpActivity receives "about" here, while help() sends "help" to HelpActivity
        // under the same key.
        intent.putExtra("activity", "about");
        startActivity(intent);
    }

    public void help(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("activity", "help");
        startActivity(intent);
    }

    public void mediasetting(View v) {
        Intent intent = new Intent(this, PlaySettingsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ConstraintLayout layout = findViewById(R.id.phonemodel);
        serverLayout = findViewById(R.id.server);

        titleBar = findViewById(R.id.play_activity_Title);
        titleBar.setTitle(R.string.settings);
        titleBar.setTitleSize(20.0f);

        titleBar.setOnclickBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreate, so a change to the HttpClient flag is
        // reflected when this screen comes back to the front.
        serverLayout.setVisibility(HttpClient.getInstance().isEnabled() ? View.VISIBLE : View.GONE);
    }

    public void phonemodel(View view) {
        startActivity(new Intent(this, RenamePhoneModelActivity.class));
    }

    public void server(View view) {
        startActivity(new Intent(this, ServerSettingActivity.class));
    }
}
