/*
 * Byte transport for the endpoint: bounded reads with a timeout, and writes that return the number
 * of bytes written.
 */
package com.ixtavik.usbchannel;

public interface UsbIO {
    /**
     *  USB启动读写监听
     */
    boolean startDoReadWrite();
    /**
     * USB 读数据
     */
    byte[] read(int maxLen, int timeout);

    /**
     * USB 写，发送数据
     */
    int write(byte[] buffer, int offset, int length);

}
