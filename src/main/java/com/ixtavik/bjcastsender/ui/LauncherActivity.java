/*
 * A start screen that requires privacy consent and then moves on after two seconds. onCreate loads
 * the consent and first-run flags from the default shared preferences into static fields. onStart
 * either shows the consent dialog or schedules navigation at once. The scheduled message opens the
 * guide screen on the first run and the main screen afterwards, then finishes this activity.
 */
package com.ixtavik.bjcastsender.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;

import com.ixtavik.bjcastsender.R;

import com.ixtavik.bjcastsender.dialog.PrivacyDialog;

public class LauncherActivity extends Activity {

    public static Boolean privacyAccepted, notFirst;
    public static SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        privacyAccepted = preferences.getBoolean("PRIVACY_PERMISSION", false);
        notFirst = preferences.getBoolean("NotFirst", false);
    }

    @Override
    public void onStart() {
        super.onStart();
        onWindowFocusChanged(true);
        // The dialog's listeners run later, so on first display the check below still sees false
        // and only the agree handler schedules navigation.
        if (!privacyAccepted) {
            final PrivacyDialog privacy = new PrivacyDialog(this);
            privacy.requestWindowFeature(Window.FEATURE_NO_TITLE);
            privacy.show();
            privacy.setAgreeOnclickListener(new PrivacyDialog.onAgreeOnclickListener() {
                @Override
                public void onAgreeClick() {
                    privacyAccepted = true;
                    postNavigationDelayed();
                    privacy.dismiss();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("PRIVACY_PERMISSION", true);
                    editor.apply();
                }
            });
            privacy.setDisagreeOnclickListener(new PrivacyDialog.onDisagreeOnclickListener() {
                @Override
                public void onDisagreeClick() {
                    privacy.dismiss();
                    // Declining closes the launcher without navigating and without saving
                    // anything, so the dialog is shown again on the next launch.
                    finish();
                }
            });
        }
        if (privacyAccepted) {
            postNavigationDelayed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // Drops any pending navigation so it cannot open a screen after this activity is gone.
        handler.removeMessages(1001);
        super.onDestroy();
    }

    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1001) {
                if (checkAndMarkFirstRun()) {
                    LauncherActivity.this.startActivity(new Intent(LauncherActivity.this, GuideActivity.class));
                } else {
                    LauncherActivity.this.startActivity(new Intent(LauncherActivity.this, MainActivity.class));
                }
                finish();
            }
            return false;
        }
    });

    public final void postNavigationDelayed() {
        // Clearing first keeps at most one navigation pending when onStart runs again.
        handler.removeMessages(1001);
        handler.sendEmptyMessageDelayed(1001, 2000);
    }

    public final boolean checkAndMarkFirstRun() {
        // Marks the run in preferences only; the static notFirst keeps its value until the next
        // onCreate reloads it.
        if (!notFirst) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("NotFirst", true);
            editor.apply();
            return true;
        }
        return false;
    }

}
