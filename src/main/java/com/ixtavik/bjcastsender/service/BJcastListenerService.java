/*
 * Runs as a bound Android service that owns the cast sender library for the app. onCreate
 * configures and initialises the BJCastSender singleton from AppSettings, registers the Wi-Fi
 * receiver and sets the starting volume, and onDestroy tears these down. An activity binds through
 * LocalBinder: it first hands over the screen-capture consent with setProjectionResult, then
 * starts a session, which turns the stored consent into a MediaProjection. The sender callbacks
 * implemented here are turned into application event-bus events, while the service stays in the
 * foreground with one ongoing notification whose buttons and foreground type follow whether a
 * share session exists. It also subscribes to upgrade events to show an update dialog and report
 * download progress to a server.
 */
package com.ixtavik.bjcastsender.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixtavik.accessory.AccessoryModule;
import com.ixtavik.bjcastsender.BJCastSenderApplication;
import com.ixtavik.bjcastsender.R;
import com.ixtavik.bjcastsender.receiver.WiFichangeReceiver;
import com.ixtavik.bjcastsender.ui.MainActivity;
import com.ixtavik.project.sender.BJCastExtPara;
import com.ixtavik.project.sender.BJCastProbeReceiverRsp;
import com.ixtavik.project.sender.BJCastRender;
import com.ixtavik.project.sender.BJCastSender;
import com.ixtavik.project.sender.BJCastSenderListener;
import com.ixtavik.project.sender.BJCastSenderPara;
import com.ixtavik.project.sender.BJCastSessionPara;
import com.ixtavik.project.sender.Resolution;
import com.ixtavik.project.sender.TranType;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CurrentDeviceInfo;
import unnamed.UpdateDialogConfig;
import unnamed.DestroySessionEvent;
import unnamed.NetworkState;
import unnamed.ErrorEvent;
import unnamed.DownloadListener;
import unnamed.MediaProjectionFailEvent;
import unnamed.FullScreenStatusEvent;
import unnamed.DownloadBuilder;
import unnamed.OpenCastingEvent;
import unnamed.ProbeResponseEvent;
import unnamed.RemoveDeviceEvent;
import unnamed.StopSenderEvent;
import unnamed.UpgradeEvent;
import unnamed.VolumeObserver;
import unnamed.NetworkMonitor;
import unnamed.SceneConfig;
import unnamed.AppSettings;
import unnamed.JsonObject;
import unnamed.HttpClient;
import unnamed.QueryBuilder;
import unnamed.ScreenOrientationMonitor;
import unnamed.AddDeviceEvent;
import unnamed.UpdatePrefs;

public class BJcastListenerService extends Service implements BJCastSenderListener, VolumeObserver.Listener {
    private static final String TAG = "BJcastListenerService";

    /**
     * Created lazily by setVolumeChangeObserver only when audio recording and volume sync are both
     * enabled, and released and nulled in onDestroy, so null means no volume sync is running.
     */
    public VolumeObserver volumeObserver;
    /** Registered at create, unregistered at destroy. */
    public NetworkMonitor networkMonitor;

    public MediaProjectionManager projectionManager;
    /**
     * Consent from the screen-capture request, set by LocalBinder.setProjectionResult; resultData
     * is cleared once startCastSession consumes it, and while it is non-null foregroundServiceType
     * picks the media projection type.
     */
    public int resultCode;
    public Intent resultData;

    public Notification.Builder notificationBuilder;
    /**
     * A single fixed id, so every startForeground call replaces the same notification instead of
     * adding another.
     */
    public int notificationId = 0x1235;
    public NotificationManager notificationManager;

    /**
     * Target receiver of the current session; title is shown in the notification while sharing,
     * and ip and title are copied into CurrentDeviceInfo when session creation succeeds.
     */
    public String ip;
    public int port;
    public String title;
    public String extraInfo;

    public int maxResolution;

    public int maxFramerate;

    public WiFichangeReceiver wifiChangeReceiver;

    @Override
    public void onVolumeChanged(int volume) {
        // Maps the observer's absolute level to the 0..1 fraction the sender and accessory take,
        // e.g. volume 9 of max 15 gives 0.6; nothing is forwarded when sync is off.
        if (AppSettings.getInstance().isVolumeSyncEnabled()) {
            float volumeFac = volume / (float)volumeObserver.getMaxVolume();
            Log.i(TAG, "onVolumeChanged: volume=" + volume + " volumeFac=" + volumeFac);
            // 通知底层修改音量百分比
            BJCastSender.getInstance().setVolume(volumeFac);
            AccessoryModule.getInstance().setVolume(volumeFac);
        }
    }


    /**
     * In-process binder returned by onBind; callers must call setProjectionResult before
     * startCastSession, because the session is built from the consent stored there.
     */
    public class LocalBinder extends Binder {
        public void startCastSession(String ip, int port, String title, String model,
                                     int maxResolution, int maxFramerate, int screenOrientation
        ) {
            Log.d(TAG, "createCtrlSession: " + ip);
            // Re-evaluated for each session so that audio or volume-sync setting changes made
            // since onCreate take effect, and the sender has a current volume before the session
            // starts.
            setVolumeChangeObserver();
            startCtrlSession(ip, port, title, model, maxResolution, maxFramerate, screenOrientation);
        }
        public void setProjectionResult(int resultCode, Intent resultData) {
            BJcastListenerService.this.resultCode = resultCode;
            BJcastListenerService.this.resultData = resultData;
            // With resultData now set, foregroundServiceType resolves to the media projection type
            // for this notification.
            startForegroundNotification(0);
        }
        public void startForegroundNotification(int mode) {
            Log.d(TAG, "initNotification: " + mode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The foreground type is chosen on each call from consent and session state;
                // before Q the overload without a type is used.
                startForeground(notificationId, buildNotification(mode), foregroundServiceType());
            } else {
                startForeground(notificationId, buildNotification(mode));
            }
        }
        /**
         * Stores the session details and re-posts the notification; unlike
         * startForegroundNotification, this passes the media projection type on Q and later
         * whatever the consent state.
         */
        public void updateNotificationSettings(String ip, int port, String title, String extraInfo, int maxResolution, int maxFramerate) {
            Log.d(TAG, "setNotification: " + ip);
            BJcastListenerService.this.ip = ip;
            BJcastListenerService.this.port = port;
            BJcastListenerService.this.title = title;
            BJcastListenerService.this.extraInfo = extraInfo;
            BJcastListenerService.this.maxResolution = maxResolution;
            BJcastListenerService.this.maxFramerate = maxFramerate;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId, buildNotification(0), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(notificationId, buildNotification(0));
            }
        }
    }

    public LocalBinder binder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        // Every binding receives the same LocalBinder instance.
        return binder;
    }

    public final void startCtrlSession(String ip, int port, String title, String model,
                                  int maxResolution, int maxFramerate, int screenOrientation
    ) {
        // Control sessions started through the binder carry an empty extra-info string.
        startCastSession(ip, port, title, model, maxResolution, maxFramerate, screenOrientation, "");
    }

    public final void startCastSession(String ip, int port, String title, String model,
                                  int maxResolution, int maxFramerate, int screenOrientation,
                                  String extInfo
    ) {
        // The consent is consumed here: resultData is cleared so foregroundServiceType no longer
        // counts it as pending, and a later session needs a new setProjectionResult.
        MediaProjection projection = projectionManager.getMediaProjection(resultCode, resultData);
        resultData = null;
        if (projection != null) {
            this.ip = ip;
            BJCastRender render = new BJCastRender();
            render.setIp(ip);
            render.setPort(port);
            render.setMaxResolution(maxResolution);
            render.setMaxFramerate(maxFramerate);
            // The frame type is read from a static field on MainActivity, so it reflects whatever
            // the activity last stored there.
            render.setFt(MainActivity.frameType);
            render.setScreenOrientation(screenOrientation);
            this.title = title;
            BJCastSessionPara sessionPara = new BJCastSessionPara(render, model, AppSettings.getInstance().getUserId());
            sessionPara.setExtInfo(extInfo);
            // The outcome is reported back through onCreateCtrlSessionSuccess or
            // onCreateCtrlSessionFailed.
            BJCastSender.getInstance().createCtrlSession(projection, sessionPara);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId, buildNotification(0), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(notificationId, buildNotification(0));
            }
        } else {
            // A null projection ends here: no session is attempted and listeners get
            // MediaProjectionFailEvent.
            BJCastSenderApplication.instance.getEventBus().post(new MediaProjectionFailEvent());
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int angle = wm.getDefaultDisplay().getRotation();//获得旋转的角度大小
        Log.e("change orientation to ", "手机屏幕的 angle 是多少 " + angle);
        // Rotation is forwarded only while sharing: both landscape rotations map to the 90
        // notification and 0 and 180 map to the 0 one, e.g. ROTATION_270 sends ROTAION_90.
        if (BJCastSender.getInstance().haveShareSession()) {
            switch (angle) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    BJCastSender.getInstance().modifyCtrlSession(BJCastSender.BJCAST_SENDER_CTRL_NOTIFY_ROTAION_90);
                    break;
                default:
                    BJCastSender.getInstance().modifyCtrlSession(BJCastSender.BJCAST_SENDER_CTRL_NOTIFY_ROTAION_0);
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        // Guarded so a re-created service does not register twice, which greenrobot EventBus
        // rejects with an exception.
        if (!BJCastSenderApplication.instance.getEventBus().isRegistered(this)) {
            BJCastSenderApplication.instance.getEventBus().register(this);
        }
        // stopSelf only requests a stop; the rest of onCreate still runs.
        if (!NetworkState.getInstance().isReady()) {
            stopSelf();
        }
        UpdatePrefs.getInstance().init(this);
        ScreenOrientationMonitor.getInstance().register(this);
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME , MediaFormat.MIMETYPE_VIDEO_HEVC);
        codecList.findEncoderForFormat(format);
        format.setString(MediaFormat.KEY_MIME , MediaFormat.MIMETYPE_VIDEO_AVC);
        codecList.findEncoderForFormat(format);


        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Log.d(TAG, "onCreate: " + (AppSettings.getInstance().getTranType() == TranType.TCP));
        // The TCP flag is taken from the stored transport setting, and H.264 is the only codec
        // advertised to receivers.
        BJCastExtPara extPara = new BJCastExtPara(
                AppSettings.getInstance().getTranType() == TranType.TCP
        );
        extPara.setSupportVideoCodecFlag(BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H264_FLAG);
        // The sender id is generated once, on the first run with an empty stored id, and persisted
        // so later runs reuse it.
        String senderId = AppSettings.getInstance().getSenderId();
        if (senderId.isEmpty()) {
            senderId = UUID.randomUUID().toString();
            AppSettings.getInstance().setSenderId(senderId);
        }
        extPara.setSenderId(senderId);
        BJCastSenderPara senderPara = new BJCastSenderPara(
                "sender" ,
                AppSettings.getInstance().getTranType(),
                AppSettings.getInstance().getSenderMode() ,
                30,
                AppSettings.getInstance().getBitrate(),
                Resolution.RESOLUTION_ACTUAL,
                true ,
                "BJ_TEST_KEY" ,
                10,
                extPara);
        Log.i(TAG, "onCreate: " + senderPara.toString() + "   ");
        // GOP and log level are set on the parameter object after construction, before init
        // consumes it.
        senderPara.setGop(AppSettings.getInstance().getGop());
        senderPara.setLogLevel(0);
        // This service is passed as the listener, so the sender callbacks below arrive here; the
        // settings that follow are applied to the initialised singleton.
        BJCastSender.getInstance().init(this, this, senderPara);
        BJCastSender.getInstance().setUserSceneConf(SceneConfig.createUserSceneConf(
                this ,AppSettings.getInstance().getScene()));

        // Only that publishing channel switches to fixed-framerate mode; the others keep the
        // sender's default.
        if (BJCastSenderApplication.instance.getPubChannelName().equals("renzhenzhe")) {
            BJCastSender.getInstance().setFpsMode(BJCastSender.BJCAST_FPS_FIXED_FRAMERATE);
        }
        BJCastSender.getInstance().setResolutionStrategy(AppSettings.getInstance().getResolutionStrategy());

        NetworkState.getInstance().init(this);
        //注册网络监听
        wifiChangeReceiver = new WiFichangeReceiver();
        networkMonitor = new NetworkMonitor(this);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiChangeReceiver, filter);
        // Sets the initial sender volume even before any session exists.
        setVolumeChangeObserver();
    }

    public final void setVolumeChangeObserver() {
        // Fallback fraction used when audio capture is unavailable or volume sync is off.
        float volumeFac = 0.7f;
        if (enableAudioRecording()) {
            if (AppSettings.getInstance().isVolumeSyncEnabled()) {
                // 支持音量同步
                if (volumeObserver == null) {
                    // create volume observer
                    volumeObserver = new VolumeObserver(this);
                    volumeObserver.start();
                    volumeObserver.setListener(this);
                }
                int volume = volumeObserver.getVolume();
                // Example: level 12 of max 15 yields 0.8, which is sent to both the sender and the
                // accessory module.
                volumeFac = volume / (float)volumeObserver.getMaxVolume();
                Log.i(TAG, "setVolumeChangeObserver: volume=" + volume + " volumeFac=" + volumeFac);
            }
        }
        // 设置底层音量
        BJCastSender.getInstance().setVolume(volumeFac);
        AccessoryModule.getInstance().setVolume(volumeFac);
    }

    /**
     * Returns true only on Q and later, with audio enabled in settings and the sender accepting
     * enableAudio; a refusal shows the permission toast and returns false, and below Q it returns
     * false without calling the sender.
     */
    public final boolean enableAudioRecording() {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppSettings.getInstance().isAudioEnabled()) {
            if (!BJCastSender.getInstance().enableAudio(AppSettings.getInstance().isAudioEnabled())) {
                Toast.makeText(this, R.string.audio_record_permission, Toast.LENGTH_SHORT).show();
            } else {
                hasPermission = true;
            }
        }
        return hasPermission;
    }

    @Override
    public void onCreateCtrlSessionFailed(int err) {
        Log.e(TAG, "onCreateCtrlSessionFailed: " + err);
        BJCastSenderApplication.instance.getEventBus().post(new ErrorEvent(err));
        // Authentication failures raise only the ErrorEvent; any other error also asks listeners
        // to stop the sender.
        if (err != BJCastSender.E_AUTH_FAILED) {
            // stop sender
            BJCastSenderApplication.instance.getEventBus().post(new StopSenderEvent());
        }
    }

    @Override
    public void onCreateCtrlSessionSuccess() {
        Log.e(TAG, "onCreateCtrlSessionSuccess: ");
        // Publishes the address and name saved when the session was started as the current device
        // before announcing casting.
        CurrentDeviceInfo.getInstance().setDeviceIp(this.ip);
        CurrentDeviceInfo.getInstance().setDeviceName(this.title);
        BJCastSenderApplication.instance.getEventBus().post(new OpenCastingEvent());
    }

    @Override
    public void onNotifyFullScreenStatus(int status) {
        Log.d(TAG, "onNotifyFullScreenStatus: " + status);
        BJCastSenderApplication.instance.getEventBus().post(new FullScreenStatusEvent(status));
    }

    @Override
    public int heartbeatLost(int i) {
        // Counts above 10 end the session: 10 returns 0 and nothing else happens, while 11 posts
        // DestroySessionEvent and returns 1.
        if (i > 10) {
            BJCastSenderApplication.instance.getEventBus().post(new DestroySessionEvent(1));
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void heartbeatRecovered() {

    }

    @Override
    public void onCaptureStop() {
        // Clearing the device ip marks that nothing is being cast; session destroy and sender stop
        // are then posted in that order.
        CurrentDeviceInfo.getInstance().setDeviceIp("");
        BJCastSenderApplication.instance.getEventBus().post(new DestroySessionEvent(1));
        BJCastSenderApplication.instance.getEventBus().post(new StopSenderEvent());
    }

    @Override
    public void onDiscoverRender(BJCastRender render) {
        Log.d(TAG, "onDiscoverRender: " + render.toString());
        // Discovered and lost receivers are relayed to device-list listeners, and removal is keyed
        // by the string the sender reports.
        BJCastSenderApplication.instance.getEventBus().post(new AddDeviceEvent(1, render));
    }

    @Override
    public void onLostRender(String s) {
        Log.i(TAG, "onLostRender: " + s);
        BJCastSenderApplication.instance.getEventBus().post(new RemoveDeviceEvent(s));
    }

    @Override
    public void onProbeErr(int i) {
        // Probe errors and successes share one event type; a success carries code 0 together with
        // the response.
        BJCastSenderApplication.instance.getEventBus().post(new ProbeResponseEvent(i));
    }

    @Override
    public void onProbeRsp(BJCastProbeReceiverRsp bjCastProbeReceiverRsp) {
        BJCastSenderApplication.instance.getEventBus().post(new ProbeResponseEvent(0, bjCastProbeReceiverRsp));
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate: volume observer, event bus, Wi-Fi receiver and network
        // callback, then the sender is uninitialised before the base class runs.
        if (volumeObserver != null) {
            volumeObserver.release();
            volumeObserver = null;
        }
        BJCastSenderApplication.instance.getEventBus().unregister(this);
        unregisterReceiver(wifiChangeReceiver);
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkMonitor);
        BJCastSender.getInstance().uninit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Each start command re-enters the foreground with whatever type foregroundServiceType
            // currently chooses, then returns the base class's default start mode.
            startForeground(notificationId, buildNotification(0), foregroundServiceType());
        } else {
            startForeground(notificationId, buildNotification(0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** mediaProjection only from the capture consent to the share's end: from SDK 34 the type needs the consent. */
    public final int foregroundServiceType() {
        // Example: on SDK 33 this always gives media projection; on SDK 34 with no pending consent
        // and no share session it gives connected device.
        return resultData != null || BJCastSender.getInstance().haveShareSession() || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
    }

    public final PendingIntent buildContentIntent() {
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity rather than stacking a
        // new one.
        Intent startActivityIntent = new Intent(this, MainActivity.class);
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final Notification buildNotification(int operation) {
        // The channel is created on every build; on O and later the builder is kept and reused, so
        // earlier settings carry over, while older versions get a fresh builder each time.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "default";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Primary Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setVibrationPattern(new long[] {0});
            notificationManager.createNotificationChannel(channel);
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
            }
        } else {
            notificationBuilder = new Notification.Builder(this);
        }

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_custom_button);
        // While sharing, the notification shows the receiver title with the stop icon, and
        // operation 1 selects the cast icon over the small one; otherwise it shows the app name
        // with the idle icons.
        if (BJCastSender.getInstance().haveShareSession()) {
            views.setTextViewText(R.id.tv_notif, title);
            views.setImageViewResource(R.id.iv_notif_sign, R.mipmap.icon_stop);
            views.setImageViewResource(R.id.iv_notif_magnify,
                    operation == 1 ? R.mipmap.icon_cast : R.mipmap.icon_small);
        } else {
            views.setTextViewText(R.id.tv_notif, getString(R.string.app_name));
            views.setImageViewResource(R.id.iv_notif_sign, R.mipmap.icon_no_play);
            views.setImageViewResource(R.id.iv_notif_magnify, R.mipmap.icon_no_small);
        }
        // Both buttons broadcast the same action with a ButtonId extra; distinct request codes 2
        // and 3 make two separate PendingIntents, so changing the extra to 3 afterwards leaves the
        // first button's intent unchanged.
        Intent intent = new Intent("com.notifications.intent.action.ButtonClick");
        intent.putExtra("ButtonId", 2);
        views.setOnClickPendingIntent(R.id.iv_notif_magnify, PendingIntent.getBroadcast(this, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("ButtonId", 3);
        views.setOnClickPendingIntent(R.id.iv_notif_sign, PendingIntent.getBroadcast(this, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        notificationBuilder.setContent(views)
                .setContentIntent(buildContentIntent())
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.bijie)
                .setVibrate(new long[]{0});
        Notification notification = notificationBuilder.build();
        //设置了一下大视图，需要兼容更高版本才能用的姿势
        notification.bigContentView = views;
        // The custom layout also serves as the expanded view, and this assignment replaces every
        // flag the builder set with the ongoing flag alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Reports one download status to the update server with the package id from the payload;
     * showUpdateDialog uses 0 start, 1 progress, 2 success, 3 cancel and 4 error.
     */
    public final void sendStatusRecord(String deviceId, int id, int status) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("packageId", id);
        params.put("status", status);
        final String POST_USER_RECORD_URL = AppSettings.getInstance().getUpdateAddress() + "/atm/record/status";
        HttpClient.post(POST_USER_RECORD_URL, QueryBuilder.build(params),null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUpdateDialog(UpgradeEvent e) {
        // Runs on the main thread because it shows toasts and a dialog; the latest and not-newer
        // results show a toast only when the event's context is not MainActivity, then stop.
        final int type = e.getType();
        final Context context = e.getContext();
        if (type == UpgradeEvent.TYPE_LATEST) {
            Log.i(TAG, "This is the latest version");
            if (!(context instanceof MainActivity)) {
                Toast.makeText(context, context.getString(R.string.is_latest_version), Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (type == UpgradeEvent.TYPE_NOT_NEWER) {
            if (!(context instanceof MainActivity)) {
                Toast.makeText(context, context.getString(R.string.is_latest_version), Toast.LENGTH_LONG).show();
            }
            return;
        }
        JsonObject payload = e.getPayload();
        if (payload == null) {
            return;
        }
        Log.i(TAG, payload.toString());
        // Strategy 2 shows nothing, 1 is an optional update that an ignored version can skip, and
        // 0 forces the update; the payload keys read below are expected to be present.
        final int strategy = payload.get("strategy").asInt();
        if (strategy == 2) {
            return;
        }
        final int versionCode = payload.get("versionCode").asInt();
        // An ignored version suppresses only optional updates, so with strategy 0 the dialog still
        // appears for the ignored versionCode.
        if (UpdatePrefs.getInstance().getIgnoredVersion() == versionCode && strategy == 1) {
            // 跳过的版本
            return;
        }
        final String description = payload.get("description").asString("");
        final String versionName = payload.get("versionName").asString();
        final String link = payload.get("link").asString();
        final long size = payload.get("size").asLong();
        final int id = payload.get("id").asInt();
        final String hash = payload.get("hash").asString();
        final String deviceId = AppSettings.getInstance().getDeviceId();

        final UpdateDialogConfig dialogConfig = new UpdateDialogConfig();
        //定义对话框各种配置
        dialogConfig.setWidthRatio(0.7f);
        dialogConfig.setTextSize(15f);
        dialogConfig.setStyle(ScreenOrientationMonitor.getInstance().getOrientation());
        // Forced updates remain cancellable here; only the force flag differs between the
        // strategies.
        if (strategy == 0) {
            dialogConfig.setForceUpdate(true);
            dialogConfig.setCancelable(true);
        } else {
            dialogConfig.setForceUpdate(false);
            dialogConfig.setCancelable(true);

        }
        dialogConfig.setButtonBackground(R.drawable.upgrade_dialog_button);
        dialogConfig.setButtonClickListener(i -> {
            // Choosing ignore records this versionCode, which the strategy-1 check above then
            // skips on later events.
            if (i == UpdateDialogConfig.BUTTON_IGNORE) {
                // ignore this version
                UpdatePrefs.getInstance().setIgnoredVersion(versionCode);
            }
        });

        dialogConfig.setDownloadListener(new DownloadListener() {
            // Starts at 0 so the first progress callback always reports; after that status 1 is
            // sent at most once per more than 10 seconds, e.g. callbacks at 0 s, 6 s and 10.5 s
            // send at 0 s and 10.5 s.
            long lastProgressTime = 0;
            @Override
            public void onProgress(int progress, int max) {
                long current = System.currentTimeMillis();
                if (current - lastProgressTime > 10000) {
                    sendStatusRecord(deviceId, id, 1);
                    lastProgressTime = current;
                }
            }
            @Override
            public void onError(Exception e) {
                sendStatusRecord(deviceId, id, 4);
            }
            @Override
            public void onSuccess(File file) {
                sendStatusRecord(deviceId, id, 2);
            }
            @Override
            public void cancel() {
                sendStatusRecord(deviceId, id, 3);
            }
            @Override
            public void start() {
                sendStatusRecord(deviceId, id, 0);
            }
        });
        // The download is saved as app.apk, and the dialog gets the payload's link, description,
        // version, size and hash along with the config above.
        DownloadBuilder downloadBuilder = DownloadBuilder.create(e.getContext());
        downloadBuilder.setFileName("app.apk");
        downloadBuilder.setDownloadUrl(link);
        downloadBuilder.setIcon(R.mipmap.bijie);
        downloadBuilder.setDescription(description);
        downloadBuilder.setVersionCode(versionCode);
        downloadBuilder.setVersionName(versionName);
        downloadBuilder.setFileSize(size);
        downloadBuilder.setDialogConfig(dialogConfig);
        downloadBuilder.setHash(hash);
        downloadBuilder.show();
    }
}
