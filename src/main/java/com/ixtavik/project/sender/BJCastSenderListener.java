package com.ixtavik.project.sender;

public interface BJCastSenderListener {

    /**
     * Called when a receiver has been discovered.
     */
    void onDiscoverRender(BJCastRender receiverInfo);

    /**
     * Called when a discovered receiver is lost.
     */
    void onLostRender(String deviceId);

    void onProbeRsp(BJCastProbeReceiverRsp rsp);

    void onProbeErr(int err);

    /**
     * Once the interactive session is successfully established, call back this interface
     */
    void onCreateCtrlSessionSuccess();

    /**
     * Interactive session establishment failed, call back this interface
     *
     * @param errorCode Error code
     */
    void onCreateCtrlSessionFailed(int errorCode);

    void onNotifyFullScreenStatus(int state);

    /**
     * Unlike the other callbacks this one returns an int, so every implementation must supply a
     * value for the caller.
     */
    int heartbeatLost(int missedPktCnt);

    /**
     * Heartbeat has been restored
     */
    void heartbeatRecovered();

    void onCaptureStop();
}
