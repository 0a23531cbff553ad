package com.ixtavik.accessory.callback;

/**
 * Implementations receive already-encoded frames; only the first len bytes of data are valid.
 */
public interface MediaCallback {

    /**
     * 视频采集回调
     *
     * @param data 编码视频数据
     * @param len  视频数据长度
     * @param pts  采集帧时间戳
     */
    void onVideoFrame(byte[] data, int len, long pts);

    /**
     * 音频采集回调
     *
     * @param data 编码音频数据
     * @param len  音频数据长度
     * @param pts  采集帧时间戳
     * */
    void onAudioFrame(byte[] data, int len, long pts);
}
