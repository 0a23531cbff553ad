/*
 * Callbacks that receive a channel's reassembled data, where each buffer argument marks its valid
 * bytes by offset and length.
 */
package com.ixtavik.usbchannel;

public interface UsbChannlMsgHandlerItf {
    void onInvalidChannelMsg(byte[] data, int offset, int len);

    void onCtrlMsg(String msg);

    void onFileData(byte[] data, int offset, int len, short id);

    void onVideoData(byte[] data, int offset, int len, long ts);

    void onAudioData(byte[] data, int offset, int len, long ts);

    void onOtherChannelMsg(UsbChannelMsg usbChannelMsg);

}
