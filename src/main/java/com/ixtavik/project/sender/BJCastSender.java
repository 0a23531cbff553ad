/*
 * Runs the sender side of screen casting as one lazily created instance. Receivers are found by
 * DNS-SD discovery, whose resolve callbacks fill the renders map and notify the listener, or by a
 * probe task that reports back through the handler. A control session is opened through the native
 * module. When the module reports an opened media channel, setState moves to MEDIAOPENED_STAT and
 * onSessionStateChaned starts a media session and a screen recorder, whose frames return through
 * onVideoCaptured and onAudioCaptured. init must run first, because it sets the context and builds
 * confVideoTrack, which the setters and resolution code read.
 */
package com.ixtavik.project.sender;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.ixtavik.project.ctrl.BJCastModule;
import com.ixtavik.project.ctrl.BJCastModuleCallback;
import com.ixtavik.project.media.VideoTrackInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;
import com.ixtavik.project.media.MediaSession;
import com.ixtavik.project.media.MediaStreamInfo;
import com.ixtavik.project.media.ScreenCaptureCallback;
import unnamed.SceneConfigReader;

/**
 * BJCastSender 类是用于提供 BJCast 功能的主要接口类。
 * 该类提供了发现接收端、创建和销毁屏幕共享会话、发送视频帧和音频数据等功能。
 * 它还负责处理与 BJCast 模块的反馈回调。
 */
public class BJCastSender implements BJCastModuleCallback, ScreenCaptureCallback {
    private static final String TAG = "BJCastSender";
    /**
     * Receiver orientation values; remoteReceiverScreenOrientation holds one of them, and
     * calcTargetResolution and onUpdateMediaChannel compare it with the sender landscape constant,
     * which has the same value 0.
     */
    public static final int BJCAST_RENDER_SCREENORIENTATION_LANDSCAPE = 0;
    public static final int BJCAST_RENDER_SCREENORIENTATION_PORTRAIT = 1;

    /**
     * Return codes for onUpdateMediaChannel: OK on acceptance, FRAMERATE when fps is outside
     * 3..60, BITRATE when kbps is outside 200..20000, and CODEC when neither codec bit is set.
     */
    public static final int BJCAST_NEGOTIATION_OK = 0;
    public static final int BJCAST_NEGOTIATION_FAILED_FRAMERATE = 1;
    public static final int BJCAST_NEGOTIATION_FAILED_BITRATE = 2;
    public static final int BJCAST_NEGOTIATION_FAILED_CODEC = 3;
    public static final int BJCAST_NEGOTIATION_FAILED_RESOLUTION = 4;
    public static final int BJCAST_NEGOTIATION_FAILED_RESOLUTION_WIDTH = 5;
    public static final int BJCAST_NEGOTIATION_FAILED_RESOLUTION_HEIGHT = 6;
    public static final int BJCAST_NEGOTIATION_FAILED_NO_USEFUL_PARAM = 7;

    /**
     * Keys for the Properties handed to the native stack in init; every value there is a string,
     * so numbers go through Integer.toString and the weak-network flag becomes "1" or "0".
     */
    public static final String BJCAST_PROP_NAME = "name";
    public static final int BJCAST_TRAN_TYPE_UDP = 0;
    public static final int BJCAST_TRAN_TYPE_TCP = 1;
    public static final String BJCAST_PROP_TRAN_TYPE = "tran_type";
    public static final String BJCAST_PROP_PLAYER_MODE = "player_mode";
    private static final String BJCAST_PROP_LICENSE_KEY = "license_key";
    private static final String BJCAST_PROP_SENDER_ID = "sender_id";
    private static final String BJCAST_PROP_VIDEO_SUPPORT_CODEC = "video_codec_flag";
    private static final String BJCAST_PROP_TEST_MEDIA_VIDEO_LOSTRATE_DEN = "test_media_video_lost_den";
    private static final String BJCAST_PROP_TEST_MEDIA_AUDIO_LOSTRATE_DEN = "test_media_audio_lost_den";
    private static final String BJCAST_PROP_TEST_CTRL_LOSTRATE_DEN = "test_ctrl_lost_den";
    private static final String BJCAST_PROP_NAME_ENABLE_WARKNET_OPT_FT = "enable_weak_network_ft";
    /**
     * Codec bit flags, combined and tested with bitwise AND, so 3 means both H.264 and H.265;
     * onGetSupportVideoCodecInfo intersects the receiver's flags with supportVideCodecFlags.
     */
    public static final int BJCAST_SUPPORT_VIDEO_CDDEC_H264_FLAG = 1;
    public static final int BJCAST_SUPPORT_VIDEO_CDDEC_H265_FLAG = 2;
    public static final int BJCAST_SUPPORT_AUDIO_CDDEC_AAC_FLAG = 1;
    /**
     * Written once by getInstance under the class lock; volatile makes the fully built object
     * visible to threads that take the unlocked fast path.
     */
    private static volatile BJCastSender instance;
    private BJCastSenderListener callback;
    /**
     * Kept as passed to setConfBitrate, while confVideoTrack receives the value divided by 1000 as
     * kbps.
     */
    private int confBitrate;
    private int confGop = 10;
    private int confFps = 30;
    private int fpsMode = 0;
    /**
     * Gain factor driven by setVolume; setAgcFactor keeps it at or below 1.0, and it starts at
     * 0.7.
     */
    private double agcFactor = 0.7;
    private String confResolution;
    private String localIP;
    private boolean DEBUG = false;
    /**
     * Receiver addresses are filled in two steps: control address and port by createCtrlSession,
     * media address and ports by onOpenMediaChannel, which onSessionStateChaned then uses to build
     * the stream configs.
     */
    private String remoteMediaReceiverIP;
    private int remoteReceiverVideoPort;
    private int remoteReceiverAudioPort;
    private String remoteReceiverIP;
    private int remoteReceiverCtrlPort;
    /**
     * Current media session, or null while no media channel is open; the capture callbacks read it
     * under their send lock, and destroyCtrlSession and onCloseMediaChannel destroy it with both
     * locks held.
     */
    private MediaSession mediaSession = null;

    /**
     * Commands for modifyCtrlSession; the two rotation notices are filtered by resolutionStrategy
     * there, while the full-screen commands go to the native session whenever a handle exists.
     */
    public static final int BJCAST_SENDER_CTRL_FULL_SCREEN_REQUEST = 0;
    public static final int BJCAST_SENDER_CTRL_EXIT_FULL_SCREEN_REQUEST = 1;
    public static final int BJCAST_SENDER_CTRL_NOTIFY_ROTAION_0 = 3;
    public static final int BJCAST_SENDER_CTRL_NOTIFY_ROTAION_90 = 4;

    /**
     * Receiver maximum-resolution codes, turned into pixel sizes by
     * getRemoteReceiverMaxResolution: 1920x1080, 1280x720, 2560x1600, 3840x2160, and for ADA the
     * sender's own display size with the longer side as width.
     */
    public static final int BJCAST_RENDER_MAX_RESOLUTION_1080P = 0;
    public static final int BJCAST_RENDER_MAX_RESOLUTION_720P = 1;
    public static final int BJCAST_RENDER_MAX_RESOLUTION_2560X1600 = 2;
    public static final int BJCAST_RENDER_MAX_RESOLUTION_4K = 3;
    public static final int BJCAST_RENDER_MAX_RESOLUTION_ADA = 100;
    /**
     * After createCtrlSession this is one of 0..3 or ADA, since any other input is stored as the
     * 1080P code; before any session it is 0, which is also 1080P.
     */
    private int remoteReceiverMaxResotion;

    public static final int  BJCAST_ENDER_MAX_RESOLUTION_ASPECTRATIO_16_9 = 0;
    public static final int BJCAST_ENDER_MAX_RESOLUTION_ASPECTRATIO_16_10 = 1;
    public static final int BJCAST_ENDER_MAX_RESOLUTION_ASPECTRATIO_4_3 = 2;

    /**
     * onCreateCtrlSessionFailed keeps the control session on this code, so reAuthCtrlSession still
     * has a non-zero handle to act on.
     */
    public static final int E_AUTH_FAILED = -0x10;
    public static final int BJCAST_FPS_AUTO_FRAMERATE = 0;
    public static final int BJCAST_FPS_FIXED_FRAMERATE = 1;
    /**
     * The receiver's ft value, set only by the BJCastSessionPara overload of createCtrlSession; 3
     * until then.
     */
    private int remoteReceiverft = 3;
    /**
     * Clamped to 10..60 by both createCtrlSession overloads.
     */
    private int remoteReceiverMaxFps = 60;
    private int remoteReceiverScreenOrientation = BJCastSender.BJCAST_RENDER_SCREENORIENTATION_LANDSCAPE;
    private MediaProjection mediaProjection = null;
    /**
     * Separate locks for the video and audio send paths, so one stream's send never waits on the
     * other; teardown takes video first, then audio, in both destroyCtrlSession and
     * onCloseMediaChannel.
     */
    private ReentrantLock videoSendLock = new ReentrantLock();
    private ReentrantLock audioSendLock = new ReentrantLock();

    /**
     * Read when the recorder is built in onSessionStateChaned, so a change applies to the next
     * media channel, not to one already running.
     */
    private boolean enableAudio = false;
    /**
     * True from the start of createCtrlSession until that call fails or destroyCtrlSession runs;
     * haveShareSession returns it.
     */
    private boolean isSharing = false;
    /**
     * Native control-session handle; 0 means no session, and modifyCtrlSession, reAuthCtrlSession
     * and destroyCtrlSession do nothing native while it is 0.
     */
    private long jniSessionHandle;

    private Context context;
    private NsdManager mNsdManager;
    private static final String BJCASTV2_SERVICE_TYPE = "_bjcast2._tcp.";
    /**
     * Screen recorder for the open media channel; created only in onSessionStateChaned, and
     * stopped and nulled by createCtrlSession and onCloseMediaChannel.
     */
    private ScreenShareSession recoder;
    private DiscoveryState discoveryState = DiscoveryState.DiscoveryNotStart;


    /**
     * Probe task behind probeReceiver; it reports through handler, which the constructor gives it.
     */
    private BJCastProbeTask task;

    /**
     * Receivers found by DNS-SD, keyed by device id; a later resolve with the same id replaces the
     * entry, and the whole map is cleared when discovery stops.
     */
    private ConcurrentHashMap<String, BJCastRender> renders = new ConcurrentHashMap<>();

    /**
     * videoTrack is the track negotiated with the receiver and is null while no media channel is
     * open; confVideoTrack holds the locally configured settings that the native module reads
     * through onGetConfVideoTrackInfo.
     */
    private VideoTrackInfo videoTrack = null;
    private VideoTrackInfo confVideoTrack = null;
    /**
     * Codecs this sender offers, taken from the ext parameters in init; H.264 only until then.
     */
    private int supportVideCodecFlags = BJCAST_SUPPORT_VIDEO_CDDEC_H264_FLAG;

    /**
     * Encoder scene tables; a user scene from setUserSceneConf is preferred over the default one
     * read in init.
     */
    private BJCastVideoScene defaultScene = null;
    private BJCastVideoScene userScene = null;

    /**
     * Chooses how orientation is handled: RENDER_PFEFER follows the receiver orientation,
     * WITH_ROTATION follows the recorder's initial size, and WITH_RESOULTIONCHANGED follows the
     * sender display and also keeps rotation notices local.
     */
    private int resolutionStrategy = BJCAST_SENDER_RESOLUTION_STRATEGY_RENDER_PFEFER;
    public static final int BJCAST_SENDER_RESOLUTION_STRATEGY_RENDER_PFEFER = 0;
    public static final int BJCAST_SENDER_RESOLUTION_STRATEGY_SENDER_PFEFER_WITH_ROTATION = 1;
    public static final int BJCAST_SENDER_RESOLUTION_STRATEGY_SENDER_PFEFER_WITH_RESOULTIONCHANGED = 2;

    public static final int BJCAST_SENDER_SCREENORIENTATION_LANDSCAPE = 0;
    public static final int BJCAST_SENDER_SCREENORIENTATION_PORTRAIT = 1;


    public static final int BJCAST_RENDER_PLAYER_MODE_REALTIME = 0;
    public static final int BJCAST_RENDER_PLAYER_MODE_NORMAL = 1;
    public static final int BJCAST_RENDER_PLAYER_MODE_MEDIA = 2;

    /**
     * Discovery progress as stored by setDiscoveryState; only onDiscoveryStarted reaches
     * DiscoveryStarted, and uninit stops discovery only from that state.
     */
    public enum DiscoveryState {
        DiscoveryNotStart("DiscoveryNotStart"),
        DiscoveryStartIng("DiscoveryStartIng"),
        DiscoveryStarted("DiscoveryStarted"),
        DiscoveryFailed("DiscoveryFailed"),
        DiscoveryStoped("DiscoveryStoped");

        private String desc;

        private DiscoveryState(String desc) {
            this.desc = desc;
        }

        @Override
        public String toString() {
            return "DiscoveryState{" +
                    "desc='" + desc + '\'' +
                    '}';
        }
    }

    /**
     * Control-session lifecycle: INIT, then WAIT_MEDIAINFO_STAT once a native session exists, then
     * MEDIAOPENED_STAT when the receiver opens the media channel; closing or destroying returns to
     * INIT.
     */
    public enum SessionState {
        INIT("init"),
        WAIT_MEDIAINFO_STAT("WAIT_MEDIAINFO_STAT"),
        MEDIAOPENED_STAT("MEDIAOPENED_STAT");

        private String desc;

        private SessionState(String desc) {
            this.desc = desc;
        }

        @Override
        public String toString() {
            return "SessionState{" +
                    "desc='" + desc + '\'' +
                    '}';
        }
    }

    /**
     * lastState holds the value before the most recent change made by setState.
     */
    private SessionState state, lastState;


    /**
     * Private, so getInstance is the only way in. Instance field initializers run before this
     * body, so the handler field already exists when task receives it.
     */
    private BJCastSender() {
        this.isSharing = false;
        this.jniSessionHandle = 0;
        state = lastState = SessionState.INIT;
        this.localIP = "0.0.0.0";
        task = new BJCastProbeTask();
        task.setHandler(handler);
    }

    /**
     * Double-checked locking: the unlocked check keeps later calls cheap, and the second check
     * under the class lock stops two threads from each building an instance.
     */
    public static BJCastSender getInstance() {
        if (instance == null) {
            synchronized (BJCastSender.class) {
                if (instance == null) {
                    instance = new BJCastSender();
                }
            }
        }
        return instance;
    }

    /**
     * Order matters: context is set before initDefaultScene and any ACTUAL resolution lookup, and
     * confVideoTrack is created before setResolution, setConfBitrate and setConfFps, which write
     * into it and would throw on null. The result is the native stack's init result.
     */
    public boolean init(Context context, BJCastSenderListener callback, BJCastSenderPara senderPara) {
        this.context = context;
        this.callback = callback;
        this.initDefaultScene();

        this.mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // The state changes before the autodiscover check, so it becomes DiscoveryStartIng even
        // when no discovery is started; onDiscoveryStarted later moves it to DiscoveryStarted.
        setDiscoveryState(DiscoveryState.DiscoveryStartIng);
        if (senderPara.getAutodiscover()) this.mNsdManager.discoverServices(BJCASTV2_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this.mDiscoveryListener);

        getInstance().confVideoTrack = new VideoTrackInfo();
        this.confVideoTrack.setVideoCodecType(senderPara.getExtPara().getSupportVideoCodecFlag());
        this.supportVideCodecFlags = senderPara.getExtPara().getSupportVideoCodecFlag();
        getInstance().setResolution(senderPara.getResolution());
        getInstance().setConfBitrate(senderPara.getBitrate());
        getInstance().setPlayerMode(senderPara.getPlayerMode());
        getInstance().setConfGop(senderPara.getGop());
        getInstance().setConfFps(senderPara.getFrameRate());
        Logger.setLogLevel(senderPara.getLogLevel());
        Properties props = new Properties();
        props.setProperty(BJCAST_PROP_LICENSE_KEY, senderPara.getLicenseKey());
        props.setProperty(BJCAST_PROP_VIDEO_SUPPORT_CODEC, Integer.toString(senderPara.getExtPara().getSupportVideoCodecFlag()));
        props.setProperty(BJCAST_PROP_TEST_CTRL_LOSTRATE_DEN, Integer.toString(senderPara.getExtPara().getTestLostCtrlRateDen()));
        props.setProperty(BJCAST_PROP_TEST_MEDIA_VIDEO_LOSTRATE_DEN, Integer.toString(senderPara.getExtPara().getTestLostVideoRateDen()));
        props.setProperty(BJCAST_PROP_SENDER_ID, senderPara.getExtPara().getSenderId());
        props.setProperty("log_level", ""+senderPara.getLogLevel());
        Log.e(TAG, "init:log_level :" + senderPara.getLogLevel());
        setResolutionStrategy(senderPara.getResolutionStrategy());
        props.setProperty(BJCAST_PROP_NAME_ENABLE_WARKNET_OPT_FT, senderPara.getExtPara().isEnableWeakNetFeature()?"1":"0");

        return this.initBJCastStack(props);
    }

    /**
     * Discovery is stopped only from DiscoveryStarted; in any other state the NSD stop call is
     * skipped, and the native stack is shut down either way.
     */
    public void uninit() {
        Logger.d(TAG, "uninit BJCast sender sdk");
        if (this.discoveryState == DiscoveryState.DiscoveryStarted) {
            setDiscoveryState(DiscoveryState.DiscoveryStoped);
            this.mNsdManager.stopServiceDiscovery(this.mDiscoveryListener);
        }
        unInitBJCastStack();
    }

    public double getAgcFactor() {
        return agcFactor;
    }

    public int getConfBitrate() {
        return confBitrate;
    }

    public int getConfFps() {
        return confFps;
    }

    public int getConfGop() {
        return confGop;
    }

    public String getConfResolution() {
        return confResolution;
    }

    public int getFpsMode() {
        return fpsMode;
    }

    public boolean isDEBUG() {
        return DEBUG;
    }

    public void setDEBUG(boolean debug) {
        DEBUG = debug;
    }

    /**
     * Stores and logs only real changes, so setting the same state twice does nothing.
     */
    public void setDiscoveryState(DiscoveryState discoveryState) {
        if (this.discoveryState != discoveryState) {
            Logger.d(TAG, "setDiscoveryState: from :" + this.discoveryState + " to:" + discoveryState);
            this.discoveryState = discoveryState;
        }
    }

    /**
     * Values above 1.0 are ignored and the old factor stays, with no lower bound here. Example:
     * 1.2 leaves 0.7 in place; 0.5 sets 0.5.
     */
    private void setAgcFactor(double agcFactor) {
        if(agcFactor > 1.0f) return;
        if( agcFactor != this.agcFactor){
            Logger.d(TAG, "setAgcFactor: from " +  this.agcFactor + " to " + agcFactor);
            this.agcFactor = agcFactor;
        }
    }

    /**
     * Takes bits per second: 4000000 becomes 4000 kbps in confVideoTrack, while the native module
     * gets the raw value. confVideoTrack must already exist, which init ensures.
     */
    public void setConfBitrate(int confBitrate) {
        this.confBitrate = confBitrate;
        Logger.d(TAG, "setConfBitrate: " + confBitrate);
        this.confVideoTrack.setBitrateKbps(this.confBitrate /1000);
        BJCastModule.getInstance().nativeSetConfBitrate(confBitrate);
    }

    public void setConfGop(int confGop) {
        this.confGop = confGop;
    }

    /**
     * Only stops a running discovery; the renders map is emptied later, when onDiscoveryStopped
     * arrives.
     */
    public void discoverRender(String deviceName) {
        if (this.discoveryState == DiscoveryState.DiscoveryStarted){
            this.mNsdManager.stopServiceDiscovery(this.mDiscoveryListener);
        }
    }
    /**
     * Updates both the native frame rate and confVideoTrack; like setConfBitrate it needs
     * confVideoTrack to exist.
     */
    public void setConfFps(int confFps) {
        this.confFps = confFps;
        Logger.d(TAG, "setConfFps: " + confFps);
        BJCastModule.getInstance().nativeSetConfFrameRate(confFps);
        this.confVideoTrack.setFrameRate(this.confFps);
    }

    public void setPlayerMode(PlayMode playMode) {
        BJCastModule.getInstance().nativeSetPlayerMode(playMode.getValue());
    }

    public void setFpsMode(int fpsMode) {
        this.fpsMode = fpsMode;
        Logger.d(TAG, "setFpsMode: " + fpsMode);
    }

    public void setResolution(Resolution resolution) {
        setConfResolution(resolution.getDesc());
    }

    /**
     * Only "1920*1080", "1280*720" and "ACTUAL" change confVideoTrack; any other string is still
     * stored in confResolution but leaves the track size unchanged. ACTUAL takes the current
     * display size from getDefaultDisplayRes, with sides rounded up to even.
     */
    private void setConfResolution(String confResolution) {
        this.confResolution = confResolution;
        Logger.d(TAG, "setConfResolution: " + this.confResolution);
        if (this.confResolution.equals("1920*1080")) {
            Logger.d(TAG, "setConfResolution: set height: " + 1080 + " width: " + 1920);
            this.confVideoTrack.setHeight(1080);
            this.confVideoTrack.setWidth(1920);
        }else if (this.confResolution.equals("1280*720")) {
            Logger.d(TAG, "setConfResolution: set height: " + 720 + " width: " + 1280);
            this.confVideoTrack.setHeight(720);
            this.confVideoTrack.setWidth(1280);
        } else if (this.confResolution.equals("ACTUAL")){
            ResolutionPara defaultDisplayRes = getDefaultDisplayRes();
            this.confVideoTrack.setHeight(defaultDisplayRes.getHeight());
            this.confVideoTrack.setWidth(defaultDisplayRes.getWidth());
            Logger.d(TAG, "setConfResolution: set height: " + defaultDisplayRes.getWidth() + " width: " + defaultDisplayRes.getHeight());
        } else {
            Logger.warn(TAG, "setConfResolution: invalid resolution: " + this.confResolution);
        }
    }

    /**
     * Falls back to 60 when there is no context, window manager or display.
     */
    public float getSysRefreshRate(){
        float frameRate = 60;
        if (this.context != null) {
            WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null){
                Display display = windowManager.getDefaultDisplay();
                if (display != null){
                    frameRate = display.getRefreshRate();
                }
            }
        }
        return frameRate;
    }

    /**
     * Resolves a found service into a BJCastRender. The name is split on "@": the second part is
     * the device name, and the third, when present, is the id; otherwise the id is the hash of the
     * name. Example: "BJCastReceiver@Room@42" gives name "Room" and id "42".
     */
    private void startDiscoverResolveService(NsdServiceInfo service){

        NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                switch (errorCode) {
                    // Retries at once by calling this method again with a new listener; other
                    // listed codes are only logged, and unlisted codes are ignored.
                    case NsdManager.FAILURE_ALREADY_ACTIVE:
                        startDiscoverResolveService(serviceInfo);
                        break;
                    case NsdManager.FAILURE_INTERNAL_ERROR:
                        Logger.error(TAG, "FAILURE_INTERNAL_ERROR");
                        break;
                    case NsdManager.FAILURE_MAX_LIMIT:
                        Logger.error(TAG, "FAILURE_MAX_LIMIT");
                        break;
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {

                Logger.d(TAG, "Service Resolved: " + serviceInfo);
                int port = serviceInfo.getPort();
                String ip = serviceInfo.getHost().getHostAddress();
                String deviceName = serviceInfo.getServiceName();
                String[] s = deviceName.split("@");
                if (s.length < 2) {
                    Logger.warn(TAG, "onServiceResolved: unexpected service name: " + deviceName);
                    return;
                }
                // Defaults used when a TXT attribute is missing or not an integer: max_resolution
                // 0 (the 1080P code), max_framerate 60, ft 3, orientation 0.
                int maxResolution = 0, maxFramerate = 60, ft = 3, screen_orientation =0;
                Map<String, byte[]> attr = serviceInfo.getAttributes();
                maxResolution = parseIntAttribute(attr, "max_resolution", maxResolution);
                maxFramerate = parseIntAttribute(attr, "max_framerate", maxFramerate);
                ft = parseIntAttribute(attr, "ft", ft);
                String deviceId = "";
                if (s.length >= 3) {
                    deviceId = s[2];
                } else if (s.length > 1) {
                    deviceId = Integer.toString(s[1].hashCode());
                }

                BJCastRender render = new BJCastRender(deviceId, s[1], ip, port, serviceInfo.getServiceType(), 0, maxResolution, maxFramerate);
                render.setFt(ft);
                // Orientation is set on the render only when the attribute exists, so otherwise
                // the render keeps whatever its constructor gave it.
                if (attr.containsKey("screen_orientation")){
                    screen_orientation = parseIntAttribute(attr, "screen_orientation", screen_orientation);
                    render.setScreenOrientation(screen_orientation);
                }

                Logger.d(TAG, "onServiceResolved: ip:" + ip + " port:" + port + " max_resolution=" + maxResolution + " max_framerate=" + maxFramerate + " ft=" + ft + " screen_orientation="+screen_orientation);
                // The map is already concurrent; locking on it as well serializes put, remove and
                // clear across the NSD callbacks.
                synchronized (renders){
                    renders.put(render.getDeviceId(), render);
                }
                if (callback != null){
                    callback.onDiscoverRender(render);
                }

            }
        };
        mNsdManager.resolveService(service, resolveListener);
    }

    /**
     * Reads a TXT attribute as UTF-8 decimal text; a null map, a missing key or a non-numeric
     * value gives defaultValue. Example: the bytes of "2" give 2, while "4k" gives the default
     * plus a warning.
     */
    private static int parseIntAttribute(Map<String, byte[]> attr, String key, int defaultValue) {
        if (attr == null) return defaultValue;
        byte[] value = attr.get(key);
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(new String(value, StandardCharsets.UTF_8));
        } catch (NumberFormatException e) {
            Logger.warn(TAG, "parseIntAttribute: invalid value for " + key);
            return defaultValue;
        }
    }

    /**
     * Resolves a service and reports it as lost. Unlike the found path, it needs three
     * "@"-separated parts and returns silently otherwise; an empty third part falls back to the
     * name hash, and the listener is told before the entry leaves renders.
     */
    private void startLostResolveService(NsdServiceInfo service){
        Logger.d(TAG, "startLostResolveService Service : " + service);
        NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {

                switch (errorCode) {
                    case NsdManager.FAILURE_INTERNAL_ERROR:
                        Logger.error(TAG, "FAILURE_INTERNAL_ERROR");
                        break;
                    case NsdManager.FAILURE_MAX_LIMIT:
                        Logger.error(TAG, "FAILURE_MAX_LIMIT");
                        break;
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {

                Logger.d(TAG, "startLostResolveService Service Resolved: " + serviceInfo);
                int port = serviceInfo.getPort();
                String ip = serviceInfo.getHost().getHostAddress();
                String deviceName = serviceInfo.getServiceName();
                String deviceId = "";
                String[] s = deviceName.split("@");
                if (s.length >= 3) {
                    deviceId = s[2];
                    if (deviceId == null || deviceId.isEmpty()) {
                        deviceId = Integer.toString(s[1].hashCode());
                    }
                } else {
                    return;
                }

                Logger.d(TAG, "startLostResolveService onServiceResolved: deviceid:" + deviceId + " ip:" + ip + " port:" + port);
                if (callback != null){
                    callback.onLostRender(deviceId);
                }
                synchronized (renders){
                    renders.remove(deviceId);
                }
            }
        };
        mNsdManager.resolveService(service, resolveListener);
    }

    /**
     * Handles DNS-SD events only for the "_bjcast2._tcp." type with names containing
     * "BJCastReceiver", and keeps discoveryState in step with the NSD callbacks.
     */
    public NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {

        @Override
        public void onDiscoveryStarted(String regType) {
            Logger.d(TAG, "onDiscoveryStarted: " + regType);
            setDiscoveryState(DiscoveryState.DiscoveryStarted);
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            Logger.d(TAG, "onServiceFound: " + service);
            if (service.getServiceType().equals(BJCASTV2_SERVICE_TYPE)) {
                if (service.getServiceName().contains("BJCastReceiver")) {
                    startDiscoverResolveService(service);
                }
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            Logger.d(TAG, "onServiceLost: " + service);
            if (service.getServiceType().equals(BJCASTV2_SERVICE_TYPE)) {
                if (service.getServiceName().contains("BJCastReceiver")) {
                    // The id comes from the name by the same rules as onServiceResolved, so it
                    // matches the key stored in renders. With fewer than two parts it stays the
                    // empty string, and the listener is still called with it.
                    String deviceId = "";
                    String[] s = service.getServiceName().split("@");
                    if (s.length >= 3) {
                        deviceId = s[2];
                    } else if (s.length > 1) {
                        deviceId = Integer.toString(s[1].hashCode());
                    }
                    if (deviceId != null) {
                        Logger.d(TAG, "onServiceLost deviceid:" + deviceId);
                        if (callback != null){
                            callback.onLostRender(deviceId);
                        }
                        synchronized (renders){
                            renders.remove(deviceId);
                        }
                    }
                }
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Logger.d(TAG, "onDiscoveryStopped: " + serviceType);
            setDiscoveryState(DiscoveryState.DiscoveryNotStart);
            synchronized (renders){
                renders.clear();
            }
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Logger.d(TAG, "onStartDiscoveryFailed: " + serviceType);
            // Passes through DiscoveryFailed, which only shows in the log, and ends in
            // DiscoveryNotStart.
            setDiscoveryState(DiscoveryState.DiscoveryFailed);
            setDiscoveryState(DiscoveryState.DiscoveryNotStart);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Logger.d(TAG, "onStopDiscoveryFailed: " + serviceType);
            setDiscoveryState(DiscoveryState.DiscoveryNotStart);
        }
    };

    // Call back init
    private boolean initBJCastStack(Properties props) {
        return BJCastModule.getInstance().init(this.context, this, props);
    }

    private void unInitBJCastStack() {
        BJCastModule.getInstance().uninit();
    }

    public void enableWeakNetworkFt(boolean enable){
        BJCastModule.getInstance().nativeEnableWeakNetworkFt(enable);
    }

//  MARK: 发现回调
    @Override
    public void onDiscoverRender(String nodeId, int ctrlPort, String nodeName, int transType) {
        // Receivers reported by the native module use nodeId as both device id and IP; they go to
        // the listener only and are not added to renders.
        Logger.d(TAG, "onDiscoverRender: ip:" + nodeId + " port:" + ctrlPort + " mask:" + transType + " deviceName:" + nodeName);
        if (callback != null) {
            BJCastRender render = new BJCastRender(nodeId, nodeName, nodeId, ctrlPort, BJCASTV2_SERVICE_TYPE, transType);
            callback.onDiscoverRender(render);
        }
    }

    public void probe(String deviceId){
        BJCastModule.getInstance().probe(deviceId);
    }
    /**
     * Returns -1 while a probe is still in PROCESS_STATE and 0 after starting a new one; the
     * answer comes later as message 0 or -1 on handler.
     */
    public int probeReceiver(String serviceName){
        int ret = 0;
        if (task.getState() == BJCastProbeTask.PROCESS_STATE){
            ret = -1;
        } else {
            task.start(serviceName);
        }

        return ret;
    }

    /**
     * Rotation notices depend on resolutionStrategy: with WITH_RESOULTIONCHANGED the recorder
     * handles them and nothing is sent, with WITH_ROTATION they go to the native session, and with
     * RENDER_PFEFER they are dropped. Other commands are sent whenever a handle exists.
     */
    public void modifyCtrlSession(int ctrlCmd) {
        if (this.jniSessionHandle != 0) {
            if((BJCAST_SENDER_CTRL_NOTIFY_ROTAION_0 == ctrlCmd||BJCAST_SENDER_CTRL_NOTIFY_ROTAION_90 == ctrlCmd)){
                if(BJCAST_SENDER_RESOLUTION_STRATEGY_SENDER_PFEFER_WITH_RESOULTIONCHANGED == resolutionStrategy){
                    if(null != recoder){
                        recoder.updateRotation(ctrlCmd);
                    }
                    return;
                }
                else if(BJCAST_SENDER_RESOLUTION_STRATEGY_SENDER_PFEFER_WITH_ROTATION != resolutionStrategy){
                    return;
                }
            }
            BJCastModule.getInstance().modifyCtrlSession(this.jniSessionHandle, ctrlCmd);
        }
    }

    // 请求关键帧
    public void reqIFrame() {
        // A key-frame request is acted on only while media is open and a recorder exists;
        // otherwise it is dropped.
        if (this.state == SessionState.MEDIAOPENED_STAT && null != this.recoder) {
            this.recoder.reqIFrame();
        }
    }

    /**
     * Only a real change runs onSessionStateChaned, so a second onOpenMediaChannel while already
     * in MEDIAOPENED_STAT stores the new address but does not restart the media session.
     */
    public void setState(SessionState des) {
        if (this.state != des) {
            Logger.d(TAG, "setState: from " + this.state.toString() + " to " + des.toString());
            lastState = this.state;
            this.state  = des;
            onSessionStateChaned(lastState,this.state);
        }
    }

    /**
     * Acts only on entering MEDIAOPENED_STAT. Any earlier media session is destroyed, a new one is
     * built from the media address and ports stored by onOpenMediaChannel, and a recorder starts
     * on the stored projection. If create fails, the state stays MEDIAOPENED_STAT with no
     * recorder.
     */
    private void onSessionStateChaned(SessionState before, SessionState after) {
        if (after == SessionState.MEDIAOPENED_STAT) {
            if(null != this.mediaSession){
                this.mediaSession.destroy();
                this.mediaSession = null;
            }
            MediaSession session = new MediaSession();
            // Each stream config combines fixed numeric settings with the receiver's media address
            // and port; the audio config also gets a fixed two-byte codec config and two channels.
            MediaStreamInfo videoStreamConfig = new MediaStreamInfo(90000, 30002 , this.remoteMediaReceiverIP, this.remoteReceiverVideoPort, 96);
            MediaStreamInfo audioStreamConfig = new MediaStreamInfo(48000, 30004 , this.remoteMediaReceiverIP, this.remoteReceiverAudioPort, 37);
            byte[] config = {0x12,0x10};
            audioStreamConfig.setCodecConfig(config);
            audioStreamConfig.setChannelCount(2);
            boolean isCreateOk = session.create(videoStreamConfig, audioStreamConfig);
            if(!isCreateOk){
                Logger.error(TAG, "mediaSession.create failed");
                return;
            }
            mediaSession = session;
            // H.265 is chosen only when the negotiated codec type equals the H.265 flag. Any other
            // value, or no track (a channel opened without one), starts the H.264 encoder.
            boolean h265Flag = null != this.videoTrack && BJCAST_SUPPORT_VIDEO_CDDEC_H265_FLAG == this.videoTrack.getVideoCodecType();
            recoder = new ScreenShareSession(this.mediaProjection, this, this.enableAudio, h265Flag);
            // The start result only decides whether the listener hears onCreateCtrlSessionSuccess;
            // after a failed start the recorder field stays set.
            boolean result = recoder.start();
            if(result){
                if(null != callback){
                    callback.onCreateCtrlSessionSuccess();
                }
            }
        }
    }

    // 发送音频数据的实现
    @Override
    public void onAudioCaptured(byte[] buffer, int length, long timestamp) {
        // The unlocked null check avoids locking when no session is open; the check is repeated
        // under audioSendLock because teardown may null the session in between.
        if(null != mediaSession){
            try {
                audioSendLock.lock();
                if(null != mediaSession){
                    mediaSession.sendAudio(buffer,length,timestamp);
                }
            }finally {
                audioSendLock.unlock();
            }
        }
    }

    // 发送视频数据的实现
    @Override
    public void onVideoCaptured(byte[] buffer, int length, long timestamp) {
        // Same double check as the audio path, but under videoSendLock; buffer, length and
        // timestamp go to the session unchanged.
        if(null != this.mediaSession){
            try{
                videoSendLock.lock();
                if(null != this.mediaSession){
                    this.mediaSession.send(buffer,length,timestamp);
                }
            }finally {
                videoSendLock.unlock();
            }
        }
    }
    // 创建控制会话
    public void createCtrlSession(String deviceName, int port, String deviceId, MediaProjection mediaProjection, String licenseKey){
        // Uses the 1080P limit and 60 fps as the receiver defaults.
        createCtrlSession(deviceName, port, deviceId, mediaProjection, licenseKey, BJCAST_RENDER_MAX_RESOLUTION_1080P, 60);
    }

    // 创建控制会话
    public void createCtrlSession(String deviceName, int port, String deviceId, MediaProjection mediaProjection, String licenseKey
            , int maxResolution , int maxFramerate) {
        // A session still open is destroyed first, with its media session and projection.
        if (this.jniSessionHandle != 0) destroyCtrlSession();
        // Stops a recorder left from an earlier session, so its capture no longer feeds frames
        // while the new session is set up.
        if(null != recoder){
            recoder.stop();
            recoder = null;
        }

        this.remoteReceiverIP = deviceName;
        this.remoteReceiverCtrlPort = port;
        // Codes 0..3 and ADA are kept, and anything else becomes the 1080P code. Example: 7
        // becomes 0, while 100 stays 100.
        if (maxResolution >= BJCAST_RENDER_MAX_RESOLUTION_1080P && maxResolution <= BJCAST_RENDER_MAX_RESOLUTION_4K){
            this.remoteReceiverMaxResotion = maxResolution;
        } else {
            if (maxResolution == BJCAST_RENDER_MAX_RESOLUTION_ADA){
                this.remoteReceiverMaxResotion = BJCAST_RENDER_MAX_RESOLUTION_ADA;
            } else {
                this.remoteReceiverMaxResotion = BJCAST_RENDER_MAX_RESOLUTION_1080P;
            }
        }

        // Clamped to 10..60: 5 becomes 10, 120 becomes 60, and 30 stays 30.
        if (maxFramerate < 10) {
            this.remoteReceiverMaxFps = 10;
        } else if (maxFramerate > 60) {
            this.remoteReceiverMaxFps = 60;
        } else {
            this.remoteReceiverMaxFps = maxFramerate;
        }
        // This overload takes no orientation, so the receiver is always treated as landscape.
        this.remoteReceiverScreenOrientation = BJCAST_RENDER_SCREENORIENTATION_LANDSCAPE;
        // isSharing and the projection are set before the native call; on failure both are reset
        // and the projection is stopped, so the caller must pass a non-null projection.
        this.isSharing = true;
        this.mediaProjection = mediaProjection;
        // A non-zero handle moves the state to WAIT_MEDIAINFO_STAT; media starts only later, when
        // the module calls onOpenMediaChannel.
        this.jniSessionHandle = BJCastModule.getInstance().nativeCreateCtrlSession(deviceName, port, deviceId, licenseKey);
        if (this.jniSessionHandle != 0) {
            Logger.d(TAG, "createCtrlSession: success serviceIP:" + deviceName +
                    " remoteReceiverMaxResotion:" + this.remoteReceiverMaxResotion +
                    " remoteReceiverScreenOrientation:" + this.remoteReceiverScreenOrientation);
            setState(SessionState.WAIT_MEDIAINFO_STAT);
        } else {
            Logger.error(TAG, "createCtrlSession: failed serviceIP:" + deviceName +
                    " remoteReceiverMaxResotion:" + this.remoteReceiverMaxResotion +
                    " remoteReceiverScreenOrientation:" + this.remoteReceiverScreenOrientation);
            isSharing = false;
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
    }

    // 创建控制会话
    public void createCtrlSession(MediaProjection mediaProjection, BJCastSessionPara sessionPara) {
        // A session still open is destroyed first, with its media session and projection.
        if (this.jniSessionHandle != 0) destroyCtrlSession();
        if(null != recoder){
            recoder.stop();
            recoder = null;
        }
        // All receiver limits come from the render in sessionPara; unlike the other overload, ft
        // and screen orientation are taken from it as well.
        this.remoteReceiverIP = sessionPara.getReceiverRender().getIp();
        this.remoteReceiverCtrlPort = sessionPara.getReceiverRender().getPort();
        this.remoteReceiverft = sessionPara.getReceiverRender().getFt();

        int maxResolution = sessionPara.getReceiverRender().getMaxResolution();
        Logger.d(TAG, "createCtrlSession: maxResolution:" + maxResolution);
        if (maxResolution >= BJCAST_RENDER_MAX_RESOLUTION_1080P && maxResolution <= BJCAST_RENDER_MAX_RESOLUTION_4K){
            this.remoteReceiverMaxResotion = maxResolution;
        } else {
            if (maxResolution == BJCAST_RENDER_MAX_RESOLUTION_ADA){
                this.remoteReceiverMaxResotion = BJCAST_RENDER_MAX_RESOLUTION_ADA;
            } else {
                this.remoteReceiverMaxResotion = BJCAST_RENDER_MAX_RESOLUTION_1080P;
            }
        }
        Logger.d(TAG, "createCtrlSession: remoteReceiverMaxResotion:" + this.remoteReceiverMaxResotion);
        int maxFramerate = sessionPara.getReceiverRender().getMaxFramerate();
        if (maxFramerate < 10) {
            this.remoteReceiverMaxFps = 10;
        } else if (maxFramerate > 60) {
            this.remoteReceiverMaxFps = 60;
        } else  {
            this.remoteReceiverMaxFps = maxFramerate;
        }
        this.remoteReceiverScreenOrientation = sessionPara.getReceiverRender().getScreenOrientation();
        this.isSharing = true;
        this.mediaProjection = mediaProjection;
        // The whole sessionPara goes to the native call, which builds the session from it instead
        // of separate address, port and key arguments.
        this.jniSessionHandle = BJCastModule.getInstance().nativeCreateCtrlSessionEx(sessionPara);
        if (this.jniSessionHandle != 0) {
            Logger.d(TAG, "createCtrlSession: success serviceIP:" + this.remoteReceiverIP +
                    " remoteReceiverMaxResotion:" + this.remoteReceiverMaxResotion +
                    " remoteReceiverScreenOrientation:" + this.remoteReceiverScreenOrientation);
            setState(SessionState.WAIT_MEDIAINFO_STAT);
        } else {
            Logger.error(TAG, "createCtrlSession: failed serviceIP:" + this.remoteReceiverIP +
                    " remoteReceiverMaxResotion:" + this.remoteReceiverMaxResotion +
                    " remoteReceiverScreenOrientation:" + this.remoteReceiverScreenOrientation);
            isSharing = false;
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
    }



    // 销毁控制会话
    public void destroyCtrlSession() {
        // isSharing is cleared first, then the native session is closed and the handle zeroed, so
        // a repeated call skips the native destroy. The rest depends on state: MEDIAOPENED_STAT
        // goes through onCloseMediaChannel, WAIT_MEDIAINFO_STAT stops only the projection, and
        // INIT needs nothing more.
        this.isSharing = false;
        if (this.jniSessionHandle != 0) {
            BJCastModule.getInstance().nativeDestroyCtrlSession(this.jniSessionHandle);
            this.jniSessionHandle = 0;
        }
        if(null != mediaSession){
            try {
                // Locks are taken video first, then audio, and released in reverse, the same order
                // onCloseMediaChannel uses, so the two teardown paths never hold one lock each
                // while waiting for the other.
                videoSendLock.lock();
                audioSendLock.lock();
                // mediaSession is checked again after taking the locks. onVideoCaptured and
                // onAudioCaptured hold them while sending, so close() cannot run in the middle of a
                // send.
                if(null != mediaSession) {
                    mediaSession.destroy();
                    mediaSession = null;
                }
            }finally {
                audioSendLock.unlock();
                videoSendLock.unlock();
            }
        }
        if (state == SessionState.MEDIAOPENED_STAT) {
            onCloseMediaChannel();
        }else if (state == SessionState.WAIT_MEDIAINFO_STAT) {
            if (null != this.mediaProjection) {
                this.mediaProjection.stop();
                this.mediaProjection = null;
            }
            setState(SessionState.INIT);
        }
    }

    /**
     * Acts only while a handle exists, which is why onCreateCtrlSessionFailed keeps the session on
     * E_AUTH_FAILED.
     */
    public void reAuthCtrlSession(String licenseKey) {
        if (this.jniSessionHandle != 0) {
            Logger.d(TAG, "reAuthCtrlSession");
            BJCastModule.getInstance().reAuth(jniSessionHandle, licenseKey);
        }
    }
    /**
     * The flag changes only when checkAudioSupport passes, and the result says whether it did; on
     * an unsupported device even disabling returns false and leaves the flag unchanged.
     */
    public boolean enableAudio(boolean enableAudio){
        boolean result = false;
        if(checkAudioSupport(this.context)){
            this.enableAudio = enableAudio;
            result = true;
        }
        return result;
    }
    public boolean isEnableAudio(){
        return this.enableAudio ;
    }

    // 查询会话是否存在
    public boolean haveShareSession() {
        return this.isSharing;
    }

    // 音频采集是否支持
    private boolean checkAudioSupport(Context context){
        // Needs Android 10 (API 29) or later and a granted RECORD_AUDIO permission; both must
        // hold.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }

    @Override
    public void onCaptureStop() {
        // Only forwards the recorder's stop to the listener; session state and handles are left as
        // they are.
        if(null != callback){
            callback.onCaptureStop();
        }
    }

    @Override
    public void onCloseMediaChannel() {
        // The recorder is stopped before the media session is closed, so capture stops feeding
        // frames first. Its capture stops the projection; a projection that no recorder took (no
        // media info yet, or a media session that failed to start) is stopped below.
        if(null != recoder){
            recoder.stop();
            recoder = null;
            this.mediaProjection = null;
        }
        if(null != mediaSession){
            try {
                videoSendLock.lock();
                audioSendLock.lock();
                if(null != mediaSession) {
                    mediaSession.destroy();
                    mediaSession = null;
                }
            }finally {
                audioSendLock.unlock();
                videoSendLock.unlock();
            }
        }else {
            if (null != this.mediaProjection) {
                this.mediaProjection.stop();
                this.mediaProjection = null;
            }
        }
        // With the negotiated track cleared, onGetVideoTrackInfo returns null until a channel is
        // opened with a new track.
        if(null != this.videoTrack) this.videoTrack = null;
        setState(SessionState.INIT);
    }

    @Override
    public void onCreateCtrlSessionFailed(int errCode) {
        // On E_AUTH_FAILED the session is kept, so reAuthCtrlSession can retry with a new key; any
        // other code tears the session down first. The listener is told in both cases.
        if (errCode != E_AUTH_FAILED)destroyCtrlSession();
        if(null != callback){
            callback.onCreateCtrlSessionFailed(errCode);
        }
    }

    @Override
    public VideoTrackInfo onGetConfVideoTrackInfo() {
        // Returns the shared object itself, so later setConfBitrate, setConfFps or setResolution
        // calls change what the module reads through it.
        return this.confVideoTrack;
    }

    @Override
    public VideoTrackInfo[] onGetSupportVideoCodecInfo( int codecFlags) {
        // Offers one track per codec both sides support, all at the same target size. Example:
        // receiver flags 3 and local flags 1 leave 1, so only an H.264 track is returned, while an
        // empty intersection returns null. Frame rate and bitrate come from the scene's best
        // config, or else 30 with 3000 (H.264) or 1500 (H.265).
        Logger.d(TAG, "onGetSupportVideoTrackInfo: codecTypes:" + codecFlags + " supportVideCodecFlags:" + this.supportVideCodecFlags);
        codecFlags = codecFlags & this.supportVideCodecFlags;
        if (codecFlags == 0) {
            Logger.d(TAG, "onGetSupportVideoTrackInfo: targetCodecTypes is 0");
            return null;
        }
        List<VideoTrackInfo> tracks = new ArrayList<>();
        ResolutionPara srcRes = getInstance().getSrcResolution();
        ResolutionPara defaultDisplayRes = getDefaultDisplayRes();
        ResolutionPara remoteMaxRes = getInstance().getRemoteReceiverMaxResolution();
        // The target size is the configured source size fitted to the receiver limit by
        // calcTargetResolution; the display size is only logged.
        ResolutionPara dstRes = getInstance().calcTargetResolution(srcRes, remoteMaxRes);
        Logger.d(TAG, "onGetSupportVideoTrackInfo: srcRes:" + srcRes.toString() + " displayRes="+defaultDisplayRes+" dstRes:" + dstRes.toString() + " remoteMaxRes:" + remoteMaxRes);
        int dw = dstRes.getWidth();
        int dh = dstRes.getHeight();
        BJCastVideoScene scene = getVideoScene();
        if (scene == null) {
            Logger.d(TAG, "onGetSupportVideoTrackInfo: scene is null");
            if ((codecFlags & BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H264_FLAG) != 0) {
                VideoTrackInfo h264 = new VideoTrackInfo(dw, dh, BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H264_FLAG, 30, 3000);
                tracks.add(h264);
                Logger.d(TAG, "onGetSupportVideoCodecInfo: h264Track+" + h264.toString());
            }
            if ((codecFlags & BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H265_FLAG) != 0) {
                VideoTrackInfo h265 = new VideoTrackInfo(dw, dh, BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H265_FLAG, 30, 1500);
                tracks.add(h265);
                Logger.d(TAG, "onGetSupportVideoCodecInfo: h265Track+" + h265.toString());
            }

        } else {
            if ((codecFlags & BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H264_FLAG) != 0) {
                BJCastEncoderConfig h264 = scene.GetBestConfig(dw, dh, BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H264_FLAG);
                int fps = 30;
                int bitrate = 3000;

                if (h264 != null) {
                    fps = h264.getFramerate();
                    bitrate = h264.getBitrate();
                }
                tracks.add(new VideoTrackInfo(dw, dh, BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H264_FLAG, fps, bitrate));
            }
            if ((codecFlags & BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H265_FLAG) != 0) {
                BJCastEncoderConfig h265 = scene.GetBestConfig(dw, dh, BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H265_FLAG);
                int fps = 30;
                int bitrate = 1500;
                if (h265 != null) {
                    fps = h265.getFramerate();
                    bitrate = h265.getBitrate();
                }
                tracks.add(new VideoTrackInfo(dw, dh, BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H265_FLAG, fps, bitrate));
            }
        }

        return tracks.toArray(new VideoTrackInfo[tracks.size()]);
    }

    @Override
    public int onOpenMediaChannel(String destIp) {
        // Only the address changes here; the media ports keep the values from an earlier open, and
        // onSessionStateChaned reads them as soon as the state changes.
        this.remoteMediaReceiverIP = destIp;
        Logger.info(TAG, "openMediaChannel: ip:");
        setState(SessionState.MEDIAOPENED_STAT);
        return 0;
    }

    @Override
    public int onOpenMediaChannel(String destIp, int port, int audPort) {
        // Address and ports are stored before setState, because entering MEDIAOPENED_STAT builds
        // the stream configs from them at once.
        this.remoteMediaReceiverIP = destIp;
        this.remoteReceiverVideoPort = port;
        this.remoteReceiverAudioPort = audPort;
        Logger.info(TAG, "openMediaChannel: ip:" + destIp + " port:" + this.remoteReceiverVideoPort + " audioPort:" + this.remoteReceiverAudioPort);
        setState(SessionState.MEDIAOPENED_STAT);
        return 0;
    }

    @Override
    public int onOpenMediaChannel(String destIp, VideoTrackInfo videoTrackInfo) {
        this.remoteMediaReceiverIP = destIp;
        // A null track keeps the previous videoTrack, which is null after onCloseMediaChannel.
        if (videoTrackInfo != null) {
            Logger.info(TAG, "openMediaChannel: ip:" + destIp + " frame rate: " + videoTrackInfo.getFrameRate() + " max frame rate: " + videoTrackInfo.getMaxFrameRate() + " width: " + videoTrackInfo.getWidth() + " height: " + videoTrackInfo.getHeight() + " codec: " + videoTrackInfo.getVideoCodecType() + " bitrate: "+videoTrackInfo.getBitrateKbps());
            this.videoTrack = videoTrackInfo;
        }
        setState(SessionState.MEDIAOPENED_STAT);
        return 0;
    }
    /**
     * Receives probe results from task on the Looper of the thread that built this instance.
     * Message 0 carries a response and -1 a failure; returning false lets the Handler's own
     * handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {

            switch (msg.what) {
                case 0: {
                    // The FINISH_STATE check turns a repeated result message into a no-op; the
                    // state is set before parsing, so the task is finished even when parsing
                    // fails.
                    if(task.getState() != BJCastProbeTask.FINISH_STATE){
                        task.setState(BJCastProbeTask.FINISH_STATE);
                        if (callback != null){
                            String rsp = task.getRsp();
                            Logger.info(TAG, "Handler : " + rsp);
                            try {
                                // DeviceName, DeviceId and ft are required, and a missing or
                                // non-numeric one reports onProbeErr(-2); the other fields have
                                // defaults. Example: {"DeviceName":"A","DeviceId":"1","ft":"3"}
                                // gives max_resolution 0, max_framerate 60 and orientation 0.
                                JSONObject json = new JSONObject(rsp);
                                String deviceName = json.getString("DeviceName");
                                String deviceId = json.getString("DeviceId");
                                int ft = Integer.parseInt(json.getString("ft"));
                                int maxResolution = 0;
                                if (json.has("max_resolution")){
                                    maxResolution = Integer.parseInt(json.getString("max_resolution"));
                                }
                                int maxFramerate = 60;
                                if (json.has("max_framerate")){
                                    maxFramerate = Integer.parseInt(json.getString("max_framerate"));
                                }
                                maxFramerate = 60;
                                if (json.has("max_framerate")){
                                    maxFramerate = Integer.parseInt(json.getString("max_framerate"));
                                }

                                int screenOrientation = 0;
                                if (json.has("screen_orientation")){
                                    screenOrientation = Integer.parseInt(json.getString("screen_orientation"));
                                }

                                BJCastProbeReceiverRsp probeReceiverRsp = new BJCastProbeReceiverRsp(ft, deviceName,deviceId, maxResolution, maxFramerate, screenOrientation);
                                callback.onProbeRsp(probeReceiverRsp);
                            } catch (JSONException | NumberFormatException e) {
                                callback.onProbeErr(-2);
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
                case -1: {
                    // A failure finishes the task in any state and reports onProbeErr(-1).
                    task.setState(BJCastProbeTask.FINISH_STATE);
                    if (callback != null){
                        callback.onProbeErr(-1);
                    }
                }
                break;
                default:
                    break;

            }

            return false;
        }
    });

    @Override
    public void onReqIFrame() {
        reqIFrame();
    }

    // 接受更新媒体通道请求
    @Override
    public int onUpdateMediaChannel(VideoTrackInfo videoTrackInfo) {
        // Checks a receiver's change request in this order: frame rate 3..60, bitrate 200..20000
        // kbps, size orientation, then codec. A null request returns OK and does nothing. Example:
        // 30 fps, 4000 kbps and 1080x1920 under RENDER_PFEFER with a landscape receiver passes and
        // becomes 1920x1080.
        if (videoTrackInfo != null) {
            Logger.info(TAG, "received onUpdateMediaChannel request from receiver: " + " frame rate: " + videoTrackInfo.getFrameRate() + " max frame rate: " + videoTrackInfo.getMaxFrameRate() + " width: " + videoTrackInfo.getWidth() + " height: " + videoTrackInfo.getHeight() + " codec: " + videoTrackInfo.getVideoCodecType() + " bitrate: "+videoTrackInfo.getBitrateKbps());
            int codecFlags = videoTrackInfo.getVideoCodecType();
            int oldH = this.videoTrack != null ? this.videoTrack.getHeight() : 0;
            int oldW = this.videoTrack != null ? this.videoTrack.getWidth() : 0;
            int oldFps = this.videoTrack != null ? this.videoTrack.getFrameRate() : 0;
            int oldMbps = this.videoTrack !=null ? this.videoTrack.getBitrateKbps(): 0;
            int oldCodec = this.videoTrack != null ? this.videoTrack.getVideoCodecType() : 0;

            if (videoTrackInfo.getFrameRate() > 60 || videoTrackInfo.getFrameRate() < 3) {
                Log.i(TAG, "onUpdateMediaChannel: failed fps err " + videoTrackInfo.getFrameRate());
                return BJCAST_NEGOTIATION_FAILED_FRAMERATE;
            }
            int fps = videoTrackInfo.getFrameRate();

            if (videoTrackInfo.getBitrateKbps() < 200 || videoTrackInfo.getBitrateKbps() >20*1000) {
                Log.i(TAG, "onUpdateMediaChannel: failed BitrateKbps err " + videoTrackInfo.getBitrateKbps());
                return BJCAST_NEGOTIATION_FAILED_BITRATE;
            }
            int kbps = videoTrackInfo.getBitrateKbps();

            int h = videoTrackInfo.getHeight();
            int w = videoTrackInfo.getWidth();

            // The XOR triple swaps w and h in place: w=720, h=1280 ends as w=1280, h=720. Each
            // branch swaps only when the requested orientation differs from the one the strategy
            // asks for.
            if(BJCAST_SENDER_RESOLUTION_STRATEGY_RENDER_PFEFER == resolutionStrategy){
                if(BJCAST_SENDER_SCREENORIENTATION_LANDSCAPE == this.remoteReceiverScreenOrientation){
                    if(w < h){
                        h = h^w;
                        w = h^w;
                        h = h^w;
                    }
                }else{
                    if(w > h){
                        h = h^w;
                        w = h^w;
                        h = h^w;
                    }
                }
            } else if (BJCAST_SENDER_RESOLUTION_STRATEGY_SENDER_PFEFER_WITH_ROTATION == resolutionStrategy) {
                // Without a recorder, isLandscape stays false and the size is made portrait.
                boolean isLandscape = false;
                if (null != recoder) {
                    isLandscape = this.recoder.getInitRes().isLandscape();
                    Log.i(TAG, "onUpdateMediaChannel: landscape:"+isLandscape+"recoder.getInitRes()"+recoder.getInitRes()+" resolutionStrategy:"+resolutionStrategy);
                }
                if(isLandscape){    // 横屏
                    if(w < h){
                        h = h^w;
                        w = h^w;
                        h = h^w;
                    }
                }else{  // 竖屏
                    if(w > h){
                        h = h^w;
                        w = h^w;
                        h = h^w;
                    }
                }
            }
            else {
                // WITH_RESOULTIONCHANGED, and any strategy value not matched above, follows the
                // sender display's current orientation.
                ResolutionPara defaultDisplayRes = getDefaultDisplayRes();
                Log.i(TAG, "onUpdateMediaChannel: getDefaultDisplayRes:"+defaultDisplayRes+" resolutionStrategy:"+resolutionStrategy);
                if(defaultDisplayRes.isLandscape()){
                    if(w < h){
                        h = h^w;
                        w = h^w;
                        h = h^w;
                    }
                }else{
                    if(w > h){
                        h = h^w;
                        w = h^w;
                        h = h^w;
                    }
                }
            }
            // Rejects only when neither codec bit is set; any extra bits pass unchanged into the
            // negotiated track. Example: 4 fails, while 3 passes with codec 3.
            if ((codecFlags & BJCAST_SUPPORT_VIDEO_CDDEC_H264_FLAG) !=  BJCAST_SUPPORT_VIDEO_CDDEC_H264_FLAG && (codecFlags & BJCAST_SUPPORT_VIDEO_CDDEC_H265_FLAG) !=  BJCAST_SUPPORT_VIDEO_CDDEC_H265_FLAG) {
                return BJCAST_NEGOTIATION_FAILED_CODEC;
            }
            codecFlags = videoTrackInfo.getVideoCodecType();

            VideoTrackInfo negotiatedTrack = new VideoTrackInfo(w, h, codecFlags, fps, kbps);
            // The new track is applied, stored and logged only while media is open and a recorder
            // exists. Otherwise the request still returns 0 but videoTrack is left as it was.
            if(state == SessionState.MEDIAOPENED_STAT && null != recoder){
                recoder.updateMediaChannel(negotiatedTrack);
                this.videoTrack = negotiatedTrack;
                Logger.info(TAG, "onUpdateMediaChannel negotiated: " +" frame rate: " + this.videoTrack.getFrameRate() + " width: " + this.videoTrack.getWidth() + " height: " + this.videoTrack.getHeight() + " codec: " + this.videoTrack.getVideoCodecType() + " bitrate: "+this.videoTrack.getBitrateKbps());
            }

        }
        return BJCAST_NEGOTIATION_OK;
    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume: ");
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause: ");
    }

    @Override
    public VideoTrackInfo onGetVideoTrackInfo() {
        return this.videoTrack;
    }

    // 心跳丢失通知
    @Override
    public int heartbeatLost(int times) {
        // Returns the listener's answer to the module, or 0 when there is no listener.
        if( null != callback){
            return callback.heartbeatLost(times);
        }
        return 0;
    }

    @Override
    public void heartbeatRecovered() {
        if( null != callback) callback.heartbeatRecovered();
    }

    @Override
    public void onNotifyFullScreenStatus(int status) {
        if( null != callback) callback.onNotifyFullScreenStatus(status);
    }

    private void initDefaultScene() {
        Logger.d(TAG, "Init default scene config. ");
        // Reads the default config through the context, so init sets context before calling this.
        defaultScene = BJCastVideoScene.parse(SceneConfigReader.readDefaultSceneConfig(context));
    }

    public void setUserSceneConf(String conf) {
        Logger.d(TAG, "Set user scene config, and data: ", conf);
        // An empty string is ignored and keeps any earlier user scene, which getVideoScene prefers
        // over the default.
        if (!"".equals(conf)) {
            userScene = BJCastVideoScene.parse(conf);
        }
    }

    public void setVolume(float level) {
        // Levels below 0.01 become 0.0, and setAgcFactor ignores anything above 1.0. Example:
        // 0.005 sets 0.0, while 1.5 keeps the old factor.
        if(level < 0.01f) level = 0.0f;
        setAgcFactor(level);
    }

    /**
     * Clamped value from createCtrlSession, or 60 before any session.
     */
    public int getRemoteReceiverMaxFps() {
        return remoteReceiverMaxFps;
    }

    private BJCastVideoScene getVideoScene() {
        if (userScene != null) {
            return userScene;
        }
        if (defaultScene != null) return defaultScene;
        return null;
    }
    public int getResolutionStrategy() {
        return resolutionStrategy;
    }

    public void setResolutionStrategy(int resolutionStrategy) {
        // Only stored; it takes effect on the next call to calcTargetResolution,
        // onUpdateMediaChannel or modifyCtrlSession.
        this.resolutionStrategy = resolutionStrategy;
        Log.e(TAG, "setResolutionStrategy :" + resolutionStrategy);
    }

    /**
     * Width for confResolution, rounded up to even: 1280 for unknown strings and the display width
     * for ACTUAL, so 1081 would become 1082. confResolution must not be null, so setResolution has
     * to have run.
     */
    private int getSrcResolutionW(){
        int w = 1280;
        String vNames = this.confResolution;
        if (vNames.equals("1920*1080")) {
            w = 1920;
        } else if (vNames.equals("1280*720")) {
            w =  1280;
        } else if (vNames.equals("960*720")) {
            w = 960;
        } else if(vNames.equals("800*600")) {
            w = 800;
        }else if(vNames.equals("ACTUAL")){
            w = getDefaultDisplayRes().getWidth();
        }
        if((w&1)!= 0) w+=1;
        return w;
    }
    /**
     * Height counterpart with 720 as the fallback; "960*720" and "1280*720" both give 720.
     */
    private int getSrcResolutionH(){
        int h = 720;
        String vNames = this.confResolution;

        if (vNames.equals("1920*1080")) {
            h = 1080;
        } else if (vNames.equals("1280*720") || vNames.equals("960*720")) {
            h = 720;
        } else if(vNames.equals("800*600")) {
            h = 600;
        }else if(vNames.equals("ACTUAL")){
            h = getDefaultDisplayRes().getHeight();
        }
        if((h&1)!= 0) h+=1;
        return h;
    }

    /**
     * Uses the receiver limit derived from the current session's max-resolution code.
     */
    public ResolutionPara calcTargetResolution(ResolutionPara displayRes){
       return  calcTargetResolution(displayRes, getRemoteReceiverMaxResolution());
    }

    /**
     * Fits a source size to the receiver limit. RENDER_PFEFER first turns the size to the receiver
     * orientation and forces 16:9, or 9:16 for portrait; other strategies keep the source aspect
     * and turn only the limit. The result is then scaled down to the limit, and each side is
     * rounded down to even.
     */
    public ResolutionPara calcTargetResolution(ResolutionPara displayRes, ResolutionPara remoteRes){
        ResolutionPara targetRes = new ResolutionPara(displayRes.getWidth(),displayRes.getHeight());
        ResolutionPara targetRestrict = new ResolutionPara(remoteRes.getWidth(),remoteRes.getHeight());

        if(BJCAST_SENDER_RESOLUTION_STRATEGY_RENDER_PFEFER == resolutionStrategy){
            if(BJCAST_SENDER_SCREENORIENTATION_LANDSCAPE == this.remoteReceiverScreenOrientation){
                if(displayRes.getWidth() < displayRes.getHeight()){
                    targetRes.setWidth(displayRes.getHeight());
                    targetRes.setHeight(displayRes.getWidth());
                }
                // Forces 16:9 by shortening one side. Example: 1080x2400 is turned to 2400x1080;
                // 2400*9/16 = 1350 exceeds 1080, so the width becomes 1080*16/9+0.5, giving
                // 1920x1080.
                if (targetRes.getWidth() * 9 / 16 <= targetRes.getHeight()) {
                    if (targetRes.getHeight() * 16 / 9 > targetRes.getWidth()) {
                        targetRes.setHeight((int) ((double) targetRes.getWidth() * 9 / 16 + 0.5));
                    }
                } else {
                    targetRes.setWidth((int) ((double) targetRes.getHeight() * 16 / 9 + 0.5));
                }
            }else{
                // For a portrait receiver the limit is turned as well, e.g. 1920x1080 to
                // 1080x1920, and the target is forced to 9:16: 1080x2400 gets height 1080*16/9+0.5
                // = 1920.
                targetRestrict.setWidth(remoteRes.getHeight());
                targetRestrict.setHeight(remoteRes.getWidth());
                if(displayRes.getHeight() < displayRes.getWidth()){
                    targetRes.setWidth(displayRes.getHeight());
                    targetRes.setHeight(displayRes.getWidth());
                }
                if (targetRes.getWidth() * 16 / 9 <= targetRes.getHeight()) {
                    if (targetRes.getHeight() * 9 / 16 > targetRes.getWidth()) {
                        targetRes.setHeight((int) ((double) targetRes.getWidth() * 16 / 9 + 0.5));
                    }
                } else {
                    targetRes.setWidth((int) ((double) targetRes.getHeight() * 9 / 16 + 0.5));
                }
            }
        } else {
            // Sender-prefer strategies keep the source aspect, and a portrait source turns the
            // limit instead. Example: 1080x2400 with a 1920x1080 limit uses 1080x1920, and the
            // scaling below yields 864x1920.
            if(displayRes.getWidth() < displayRes.getHeight()){
                targetRestrict.setWidth(remoteRes.getHeight());
                targetRestrict.setHeight(remoteRes.getWidth());
            }
        }

        // Scales by whichever side reaches the limit first, keeping the aspect; the test uses
        // integer division, and the new side rounds to nearest. Example: 2560x1440 into 1920x1080
        // gives 1920*1440/2560 = 1080, which fits, so the result is 1920x1080.
        if(targetRes.getWidth() > targetRestrict.getWidth() || targetRes.getHeight() > targetRestrict.getHeight()){
            if (targetRestrict.getWidth() * targetRes.getHeight()/ targetRes.getWidth() <= targetRestrict.getHeight()){
                int w = targetRestrict.getWidth();
                int h = (int) ((double) targetRestrict.getWidth() * targetRes.getHeight() / targetRes.getWidth() + 0.5);
                targetRes.setWidth(w);
                targetRes.setHeight(h);
            }else{
                int h = targetRestrict.getHeight();
                int w = (int) ((double) targetRestrict.getHeight() * targetRes.getWidth() / targetRes.getHeight() + 0.5);
                targetRes.setWidth(w);
                targetRes.setHeight(h);
            }
        }
        // Odd sides are rounded down to even here, unlike the source and display sizes, which
        // round up.
        if ((targetRes.getWidth() & 1) != 0) {
            targetRes.setWidth(targetRes.getWidth() - 1);
        }
        if ((targetRes.getHeight() & 1) != 0) {
            targetRes.setHeight(targetRes.getHeight() - 1);
        }
        return targetRes;
    }

    /**
     * Reads the real display size, rounds odd sides up, and when the display is turned 90 or 270
     * degrees makes the longer side the width. It dereferences context, so calling it before init
     * throws.
     */
    private ResolutionPara getDefaultDisplayRes(){
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        Point outSize = new Point();

        display.getRealSize(outSize);
        int w = outSize.x;
        if((w&1)!= 0) w+=1;
        int h = outSize.y;
        if((h&1)!= 0) h+=1;
        if(Surface.ROTATION_90 == display.getRotation() || Surface.ROTATION_270 == display.getRotation()){
            // XOR swap: w=1080, h=2400 ends as w=2400, h=1080.
            if(w < h){
                w = h^w;
                h = h^w;
                w = h^w;
            }
        }
        return new ResolutionPara(w,h);
    }

    /**
     * Configured source size with both sides even; onGetSupportVideoCodecInfo passes it to
     * calcTargetResolution.
     */
    public ResolutionPara getSrcResolution() {
        return new ResolutionPara(this.getSrcResolutionW(), this.getSrcResolutionH());
    }
    /**
     * ADA returns the sender display size with the longer side as width, so 1080x2400 gives
     * 2400x1080; unknown codes fall back to 1920x1080.
     */
    private ResolutionPara getRemoteReceiverMaxResolution() {
        if(BJCAST_RENDER_MAX_RESOLUTION_4K == this.remoteReceiverMaxResotion){
            return new ResolutionPara(3840,2160);
        }
        else if(BJCAST_RENDER_MAX_RESOLUTION_2560X1600 == this.remoteReceiverMaxResotion){
            return new ResolutionPara(2560,1600);
        }
        else if(BJCAST_RENDER_MAX_RESOLUTION_1080P == this.remoteReceiverMaxResotion){

            return new ResolutionPara(1920,1080);
    }
        else if(BJCAST_RENDER_MAX_RESOLUTION_720P == this.remoteReceiverMaxResotion){
            return new ResolutionPara(1280,720);
        }
        else if(BJCAST_RENDER_MAX_RESOLUTION_ADA == this.remoteReceiverMaxResotion){
            ResolutionPara defaultDisplayRes = getDefaultDisplayRes();
            int h = defaultDisplayRes.getHeight();
            int w = defaultDisplayRes.getWidth();

            if (w >= h) {
                return new ResolutionPara(w, h);
            } else {
                return new ResolutionPara(h, w);
            }

        }else{
            return new ResolutionPara(1920,1080);
        }
    }

}
