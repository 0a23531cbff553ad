/*
 * Java side of the native "bjcast_sender" library. It is a lazily created singleton that exposes
 * native calls for control sessions, media sending, probing and tuning. It also has forwarding
 * methods that pass events and queries on to one application-supplied BJCastModuleCallback. The
 * callback is a static field shared by every caller, and each forwarding method checks it for
 * null, returning 0, null or nothing when it is unset. init stores the callback before it starts
 * native initialization.
 */
package com.ixtavik.project.ctrl;

import android.content.Context;

import com.ixtavik.project.media.VideoTrackInfo;
import com.ixtavik.project.sender.BJCastSessionPara;

import java.util.Properties;

import unnamed.Logger;

public class BJCastModule {
    static { System.loadLibrary("bjcast_sender"); }

    /**
     * Created on the first getInstance call and then kept; the private constructor makes
     * getInstance the only way to obtain one.
     */
    private static BJCastModule instance = null;

    /**
     * Static, so one callback serves every caller; replacing it, or setting null, changes what
     * every forwarding method reports from then on.
     */
    private static BJCastModuleCallback callback = null;

    private native boolean nativeInit(Properties pro);

    private native void nativeUninit();

    public static BJCastModuleCallback getCallback() {
        return callback;
    }

    /**
     * The outer null check skips locking once the instance exists; the second check inside the
     * lock stops two threads that both saw null from creating two instances.
     */
    public static BJCastModule getInstance() {
        if (null == instance) {
            synchronized (BJCastModule.class) {
                if (null == instance) {
                    instance = new BJCastModule();
                }
            }
        }
        return instance;
    }

    public static void setCallback(BJCastModuleCallback callback) {
        BJCastModule.callback = callback;
    }

    private BJCastModule() { }

    public native long nativeCreateCtrlSession(String remoteIP,
                                               int remotePort,
                                               String data,
                                               String devId);

    public native long nativeCreateCtrlSessionEx(BJCastSessionPara para);

    public native void nativeDestroyCtrlSession(long ctrlSession);

    public native void nativeEnableWeakNetworkFt(boolean enable);

    private native void nativeSendVideo(byte[] data,
                                        int dataLen,
                                        long timestamp);

    private native void nativeSendAudio(byte[] data,
                                        int dataLen,
                                        long timestamp);

    public native void nativeReAuth(long ctrlSession,
                                    String authData);

    public native void nativeSetTranType(int tranType);

    private native void nativeModifyCtrlSession(long ctrlSessionId, int ctrlCmd);

    private native void nativeProbe(String remoteIP);

    public native void nativeSetConfBitrate(int bitrate);

    public native void nativeSetConfFrameRate(int frameRate);

    public native void nativeSetPlayerMode(int playerMode);

    public void closeMediaChannel() {
        if (null != callback) {
            callback.onCloseMediaChannel();
		}
    }

    public void createCtrlSessionFailed(int err) {
        Logger.d("", "ctrlSessionCreateFailed: err:" + err);
        if (null != callback) {
            callback.onCreateCtrlSessionFailed(err);
		}
    }

    /**
     * Passes the count on and returns the callback's answer unchanged; with no callback set the
     * answer is 0.
     */
    public int heartbeatLost(int count) {
        if (null != callback) {
            return callback.heartbeatLost(count);
        }

        return 0;
    }

    public void heartbeatRecovered() {
        if (null != callback) {
            callback.heartbeatRecovered();
		}
    }

    /**
     * The context argument is not used here. The callback is set before nativeInit so that it is
     * already in place while native initialization runs; the boolean result comes straight from
     * nativeInit.
     */
    public boolean init(Context context,
                        BJCastModuleCallback newCallback,
                        Properties pro) {
        setCallback(newCallback);
        return nativeInit(pro);
    }

    /**
     * An id of 0 is ignored, so the native call is made only for a nonzero session id.
     */
    public void modifyCtrlSession(long ctrlSessionId, int ctrlCmd) {
        if (ctrlSessionId != 0) {
            nativeModifyCtrlSession(ctrlSessionId, ctrlCmd);
        }
    }

    public VideoTrackInfo getConfVideoTrackInfo() {
        if (null != callback) {
            return callback.onGetConfVideoTrackInfo();
        }

        return null;
    }

    public VideoTrackInfo[] getSupportVideoCodecInfo(int codecFlags) {
        if (null != callback) {
            return callback.onGetSupportVideoCodecInfo(codecFlags);
        }

        return null;
    }

    public VideoTrackInfo getVideoTrackInfo() {
        if (null != callback) {
            return callback.onGetVideoTrackInfo();
        }

        return  null;
    }

    /**
     * Logs the address and forwards with type 0, so a caller that has no type reaches the
     * four-argument overload below.
     */
    public void onDiscoverRender(String ip, int port, String devName) {
        Logger.d("", "onDiscoverRender: ip:" + ip + " port:" + port);
        onDiscoverRender(ip, port, devName, 0);
    }

    public void onDiscoverRender(String ip, int port, String devName, int type) {
        if (null != callback) {
            callback.onDiscoverRender(ip, port, devName, type);
        }
    }

    public void onPause() {
        Logger.d("BJCastModule", "onPause: ");
        if (null != callback) {
            callback.onPause();
        }
    }

    public void onResume() {
        Logger.d("BJCastModule", "onResume: ");
        if (null != callback) {
            callback.onResume();
        }
    }

    public int openMediaChannel(String ip) {
        if (null != callback) {
            return callback.onOpenMediaChannel(ip);
        }

        return 0;
    }

    public int openMediaChannel(String remoteIp, VideoTrackInfo videoTrackInfo) {

        Logger.d("BJCastModule", "----openMediaChannel, ip:" +remoteIp);

        if (null != callback) {
            return callback.onOpenMediaChannel(remoteIp, videoTrackInfo);
        }

        return 0;
    }

    public void probe(String remoteIp) {
        nativeProbe(remoteIp);
    }


    public void reAuth(long ctrlSession, String authData) {
        nativeReAuth(ctrlSession, authData);
    }

    public void reqIFrame() {
        Logger.trace("", "reqIFrame:");
        if (null != callback) {
            callback.onReqIFrame();
		}
    }

    /**
     * These public senders hand their arguments to the private native methods unchecked, so
     * dataLen and timestamp are whatever the caller supplies.
     */
    public void sendAudio(byte[] data, int dataLen, long timestamp) {
        nativeSendAudio(data, dataLen, timestamp);
    }

    public void sendVideo(byte[] data, int dataLen, long timestamp) {
        nativeSendVideo(data, dataLen, timestamp);
    }

    public void uninit() {
        nativeUninit();
    }


    public int updateMediaChannel(VideoTrackInfo info) {
        if (null != callback) {
            return callback.onUpdateMediaChannel(info);
        }
        return 0;
    }

    /**
     * Takes the callback's current track info, overrides only the arguments that are positive, and
     * hands the result back through onUpdateMediaChannel. When no callback is set, or it returns
     * no track info, this returns 0 without calling the update.
     */
    public int updateMediaChannel2(int framerate, int bitrate) {

        Logger.d("BJCastModule","-----updateMediaChannel: framerate: " + framerate + ", bitrate:" + bitrate);

        if (null != callback) {
            VideoTrackInfo info = getVideoTrackInfo();

            if (framerate > 0 && info != null) {
                Logger.d("BJCastModule","updateMediaChannel: framerate:" + framerate);
                info.setFrameRate(framerate);
                // The maximum frame rate is kept 5 above the requested rate: framerate 30 sets
                // frameRate 30 and maxFrameRate 35.
                info.setMaxFrameRate(framerate + 5);
            }

            if (bitrate > 0 && info != null) {
                Logger.d("BJCastModule","updateMediaChannel: bitrate:" + bitrate);
                // The argument is divided by 1000 to fill the kbps field, using integer division:
                // 2,000,000 becomes 2000, and anything from 1 to 999 becomes 0.
                info.setBitrateKbps(bitrate/1000);
            }

            if (info != null) {
                return callback.onUpdateMediaChannel(info);
            }
        }

        return 0;
    }

    public int openMediaChannel(String ip, int videoPort, int audioPort) {
        if (callback != null) {
            return callback.onOpenMediaChannel(ip, videoPort, audioPort);
        }

        return 0;
    }

    public void notifyFullScreenStatus(int status) {
        Logger.trace("", "notifyFullScreenStatus:stauts =>" + status);

        if (callback != null) {
            callback.onNotifyFullScreenStatus(status);
        }
    }
}
