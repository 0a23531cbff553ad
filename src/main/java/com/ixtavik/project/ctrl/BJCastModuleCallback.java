/*
 * Receives everything BJCastModule forwards: requests to open, update and close media channels,
 * I-frame requests, video track and codec queries, heartbeat loss and recovery, session-creation
 * failure, render discovery, pause, resume and full-screen status.
 */
package com.ixtavik.project.ctrl;

import com.ixtavik.project.media.VideoTrackInfo;

public interface BJCastModuleCallback {
    int onOpenMediaChannel(String remoteIp);

    int onOpenMediaChannel(String remoteIp, int videoPort, int audioPort);

    int onOpenMediaChannel(String remoteIp, VideoTrackInfo source);

    int onUpdateMediaChannel(VideoTrackInfo source);

    void onCloseMediaChannel();

    void onReqIFrame();

    VideoTrackInfo[] onGetSupportVideoCodecInfo(int codecFlags);

    VideoTrackInfo onGetVideoTrackInfo();

    VideoTrackInfo onGetConfVideoTrackInfo();

    int heartbeatLost(int lostTime);

    void heartbeatRecovered();

    void onCreateCtrlSessionFailed(int err);

    void onDiscoverRender(String ip, int port, String devName, int supportItem);

    void onResume();
    void onPause();

    void onNotifyFullScreenStatus(int status);
}
