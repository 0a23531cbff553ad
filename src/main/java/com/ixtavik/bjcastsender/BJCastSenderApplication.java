package com.ixtavik.bjcastsender;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;

import unnamed.AppSettings;
import unnamed.DatagramSocketHolder;

/**
 * The application object declared in the manifest. It holds the app-wide state that the screens
 * and services reach through {@link #instance}.
 */
public class BJCastSenderApplication extends Application {

    public static BJCastSenderApplication instance;
    /** Set once MainActivity has started. */
    public static boolean alreadyStart;

    private EventBus eventBus;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        eventBus = EventBus.builder().build();
        AppSettings.init(this);
        DatagramSocketHolder.open(AppSettings.getInstance().getCollectionPort());
    }

    /** The one bus that the screens and services post to and subscribe on. */
    public EventBus getEventBus() {
        return eventBus;
    }

    /** The channel the build was published for: its product flavour. */
    public String getPubChannelName() {
        return BuildConfig.FLAVOR;
    }
}
