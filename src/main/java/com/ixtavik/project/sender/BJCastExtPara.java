/*
 * Parameter set for a sender: the weak-network switch, supported video and audio codec flags,
 * control heartbeat interval and lost-count thresholds, three testLost…RateDen values and a sender
 * id. The four constructors fill more and more fields from their arguments and default the rest.
 * Every constructor sets senderId to an empty string. The test values stay 0 unless the
 * nine-argument constructor supplies them. After construction, each field can be changed through
 * its setter without checks.
 */
package com.ixtavik.project.sender;

public class BJCastExtPara {
    private boolean enableWeakNetFeature;
    private int     supportVideoCodecFlag;
    private int     supportAudioCodecFlag;
    private int     ctrlHeartBeatInterval;
    private int     ctrlHeartBeatLostWarnTimes;
    private int     ctrlHeartBeatMaxLostTimes;
    private int     testLostVideoRateDen;
    private int     testLostAudioRateDen;
    private int     testLostCtrlRateDen;
    private String  senderId;

    /**
     * Defaults throughout: heartbeat interval 2, warn count 2, maximum lost count 15 and test
     * values 0, with the BJCastSender AAC and H264 flag constants for audio and video.
     */
    public BJCastExtPara(boolean enableWeakNetFeature) {
        this.enableWeakNetFeature = enableWeakNetFeature;

        ctrlHeartBeatInterval = 2;
        ctrlHeartBeatLostWarnTimes = 2;
        ctrlHeartBeatMaxLostTimes = 15;
        testLostVideoRateDen = 0;
        testLostAudioRateDen = 0;
        testLostCtrlRateDen = 0;

        supportAudioCodecFlag = BJCastSender.BJCAST_SUPPORT_AUDIO_CDDEC_AAC_FLAG;
        supportVideoCodecFlag = BJCastSender.BJCAST_SUPPORT_VIDEO_CDDEC_H264_FLAG;

        senderId = "";
    }

    /**
     * Same defaults as the one-argument constructor, except that the int argument is stored as the
     * video codec flag exactly as passed; the audio flag stays the AAC constant.
     */
    public BJCastExtPara(boolean enableWeakNetFeature, int isSupportH265) {
        this.enableWeakNetFeature = enableWeakNetFeature;

        this.supportVideoCodecFlag     = isSupportH265;

        ctrlHeartBeatInterval = 2;
        ctrlHeartBeatLostWarnTimes = 2;
        ctrlHeartBeatMaxLostTimes = 15;
        testLostVideoRateDen = 0;
        testLostAudioRateDen = 0;
        testLostCtrlRateDen = 0;

        supportAudioCodecFlag = BJCastSender.BJCAST_SUPPORT_AUDIO_CDDEC_AAC_FLAG;
        this.supportVideoCodecFlag = isSupportH265;

        senderId = "";
    }

    /**
     * Takes the codec flags and the heartbeat settings from its arguments and stores them without
     * validation; only the three test values and senderId are defaulted.
     */
    public BJCastExtPara(boolean enableWeakNetFeature, int isSupportH265, int audioCodecType,
                         int hbInterval, int lostWarnTimes, int lostMaxTimes) {

        this.enableWeakNetFeature = enableWeakNetFeature;
        this.supportVideoCodecFlag     = isSupportH265;
        this.supportAudioCodecFlag     = audioCodecType;

        this.ctrlHeartBeatInterval = hbInterval;
        this.ctrlHeartBeatLostWarnTimes = lostWarnTimes;
        this.ctrlHeartBeatMaxLostTimes = lostMaxTimes;

        testLostVideoRateDen = 0;
        testLostAudioRateDen = 0;
        testLostCtrlRateDen = 0;

        senderId = "";
    }

    /**
     * Sets every field except senderId from its arguments; each …Ratio parameter fills the
     * matching field ending in RateDen.
     */
    public BJCastExtPara(boolean enableWeakNetFeature, int isSupportH265, int audioCodecType,
                         int hbInterval, int lostWarnTimes, int lostMaxTimes,
                         int testLostVideoRatio, int testLostAudioRatio, int testLostCtrlRatio) {

        this.enableWeakNetFeature = enableWeakNetFeature;
        this.supportVideoCodecFlag     = isSupportH265;
        this.supportAudioCodecFlag     = audioCodecType;
        this.ctrlHeartBeatInterval = hbInterval;
        this.ctrlHeartBeatLostWarnTimes = lostWarnTimes;
        this.ctrlHeartBeatMaxLostTimes = lostMaxTimes;
        this.testLostVideoRateDen = testLostVideoRatio;
        this.testLostAudioRateDen = testLostAudioRatio;
        this.testLostCtrlRateDen = testLostCtrlRatio;
        senderId = "";
    }

    public int getCtrlHeartBeatInterval() {
        return ctrlHeartBeatInterval;
    }

    public int getCtrlHeartBeatLostWarnTimes() {
        return ctrlHeartBeatLostWarnTimes;
    }

    public int getCtrlHeartBeatMaxLostTimes() {
        return ctrlHeartBeatMaxLostTimes;
    }

    public String getSenderId() {
        return senderId;
    }

    public int getSupportAudioCodecFlag() {
        return supportAudioCodecFlag;
    }

    public int getSupportVideoCodecFlag() {
        return supportVideoCodecFlag;
    }

    public int getTestLostAudioRateDen() {
        return testLostAudioRateDen;
    }

    public int getTestLostCtrlRateDen() {
        return testLostCtrlRateDen;
    }

    public int getTestLostVideoRateDen() {
        return testLostVideoRateDen;
    }

    public boolean isEnableWeakNetFeature() {
        return enableWeakNetFeature;
    }

    public void setCtrlHeartBeatInterval(int ctrlHeartBeatInterval) {
        this.ctrlHeartBeatInterval = ctrlHeartBeatInterval;
    }

    public void setCtrlHeartBeatLostWarnTimes(int ctrlHeartBeatLostWarnTimes) {
        this.ctrlHeartBeatLostWarnTimes = ctrlHeartBeatLostWarnTimes;
    }

    public void setCtrlHeartBeatMaxLostTimes(int ctrlHeartBeatMaxLostTimes) {
        this.ctrlHeartBeatMaxLostTimes = ctrlHeartBeatMaxLostTimes;
    }

    public void setEnableWeakNetFeature(boolean enableWeakNetFeature) {
        this.enableWeakNetFeature = enableWeakNetFeature;
    }

    /**
     * This is the only way to replace the empty id that every constructor sets; a null stored here
     * is returned as-is by getSenderId.
     */
    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSupportAudioCodecFlag(int supportAudioCodecFlag) {
        this.supportAudioCodecFlag = supportAudioCodecFlag;
    }

    public void setSupportVideoCodecFlag(int supportVideoCodecFlag) {
        this.supportVideoCodecFlag = supportVideoCodecFlag;
    }

    public void setTestLostAudioRateDen(int testLostAudioRateDen) {
        this.testLostAudioRateDen = testLostAudioRateDen;
    }

    public void setTestLostCtrlRateDen(int testLostCtrlRateDen) {
        this.testLostCtrlRateDen = testLostCtrlRateDen;
    }

    public void setTestLostVideoRateDen(int testLostVideoRateDen) {
        this.testLostVideoRateDen = testLostVideoRateDen;
    }
}
