package com.ixtavik.bjcastsender;

import android.app.Application;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ixtavik.accessory.AccessoryModule;
import com.ixtavik.accessory.callback.AccessoryModuleCallback;
import com.ixtavik.accessory.common.CaptureConstants;
import com.ixtavik.accessory.core.BJCapturePara;
import com.ixtavik.project.sender.Resolution;

import org.greenrobot.eventbus.EventBus;

import unnamed.AoaStartEvent;
import unnamed.AppSettings;
import unnamed.DatagramSocketHolder;

/**
 * The application object declared in the manifest. It holds the app-wide state that the screens
 * and services reach through {@link #instance}.
 */
public class BJCastSenderApplication extends Application {
    private static final String TAG = "BJCastSenderApplication";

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
        AccessoryModule.getInstance().init(this, capturePara(), 2048 + 16);
        AccessoryModule.getInstance().setModuleCallback(new AccessoryModuleCallback() {
            @Override
            public void onOpenAccessory(int state) {
                eventBus.postSticky(new AoaStartEvent(state));
            }

            @Override
            public void onNotifyCtrlType(int msgType) {
                Log.i(TAG, "usb peer control message " + msgType);
            }
        });
    }

    /**
     * The USB capture follows the stored play settings: H.264 at the chosen resolution (the
     * screen's own size for ACTUAL), bitrate, frame rate and GOP.
     */
    private BJCapturePara capturePara() {
        AppSettings settings = AppSettings.getInstance();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (settings.getResolution() == Resolution.RESOLUTION_1080P) {
            width = 1920;
            height = 1080;
        } else if (settings.getResolution() == Resolution.RESOLUTION_720P) {
            width = 1280;
            height = 720;
        }
        return new BJCapturePara(width, height, CaptureConstants.VideoCodec_H264, settings.getBitrate(), settings.getFps(), settings.getGop());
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
