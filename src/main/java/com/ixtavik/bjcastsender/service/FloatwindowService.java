/*
 * Keeps a one-pixel overlay window on screen for as long as the service lives. onCreate adds a
 * blue Button as a 1x1 overlay at the top centre, but only on API 23 and later and only when
 * overlay permission has been granted; otherwise nothing is added and the fields stay null.
 * onDestroy removes the view if it was added. onBind returns null, so the service can only be
 * started, not bound.
 */
package com.ixtavik.bjcastsender.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

public class FloatwindowService extends Service {

    public Button floatButton;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;

    public final void addFloatWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                floatButton = new Button(getApplicationContext());
                floatButton.setBackgroundColor(Color.BLUE);
                layoutParams = new WindowManager.LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 an overlay window must use TYPE_APPLICATION_OVERLAY; older
                    // versions use TYPE_PHONE.
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.width = 1;
                layoutParams.height = 1;
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                // The window never takes focus, and touches outside its one pixel pass to the
                // windows beneath.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                windowManager.addView(floatButton, layoutParams);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        addFloatWindow();
        Log.i("FloatwindowService", "FloatwindowService onCreate !");
    }

    @Override
    public void onDestroy() {
        // Both fields are still null when addFloatWindow skipped the overlay, and in that case
        // there is no view to remove.
        if (windowManager != null && floatButton != null) {
            windowManager.removeView(floatButton);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
