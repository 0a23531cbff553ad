package com.ixtavik.bjcastsender;

import android.app.Application;

import unnamed.AppSettings;

/**
 * The application object declared in the manifest. It holds the app-wide state that the screens
 * and services reach through {@link #instance}.
 */
public class BJCastSenderApplication extends Application {

    public static BJCastSenderApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppSettings.init(this);
    }
}
