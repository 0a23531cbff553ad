/*
 * Reassembles incoming segments for one channel and hands each complete message to the endpoint's
 * handler, picking the callback by channel number. OnMsg appends each segment's content to a
 * growable read buffer and dispatches once a segment carries the last-segment flag. Sending uses a
 * pool of 60 reusable messages whose count is mirrored by a 60-permit semaphore. A caller takes a
 * message with acquireSendMsg, fills it, and enqueues it with addMsgToSendQuene. A sender then
 * reads the queue head with peekSendQueneMsg and, once done, calls popSendQueneFrontMsg, which
 * puts the message back in the pool and gives back its permit.
 */
package com.ixtavik.usbchannel;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class UsbChannel {
    public static final short CONST_USB_CHANNEL_CTRL = 0;
    public static final short CONST_USB_CHANNEL_AUDIO = 1;
    public static final short CONST_USB_CHANNEL_VIDEO = 2;
    public static final short CONST_USB_CHANNEL_FILE = 3;
    public static final short CONST_USB_CHANNEL_COMMON_DATA = 4;
    private static final String TAG = "UsbChannel";
    private UsbDeviceEndpoint endpoint;
    private int channel;
    private byte[] readBuffer;
    private int readBufferCap;
    /**
     * Number of assembled bytes in readBuffer; it drops to 0 after each dispatch and after any
     * invalid segment.
     */
    private int readBufferIndex;
    private ConcurrentLinkedQueue<UsbChannelMsg> sendPool;
    private ConcurrentLinkedQueue<UsbChannelMsg> sendQuene;
    /**
     * Permits track free pool messages: one is taken per acquired message and returned only when
     * that message is popped from the send queue.
     */
    private Semaphore semaphore;

    public UsbChannel(UsbDeviceEndpoint usbDeviceEndpoint, int channel) {
        endpoint = usbDeviceEndpoint;
        this.channel = channel;
        sendQuene = new ConcurrentLinkedQueue<>();
        // Starts at twice the maximum segment length; resizeReadBuf grows it later by doubling.
        readBuffer = new byte[UsbDeviceEndpoint.getMaxSegmentLen() * 2];
        readBufferCap = UsbDeviceEndpoint.getMaxSegmentLen() * 2;
        readBufferIndex = 0;
        sendPool = new ConcurrentLinkedQueue<>();
        for (int msgIndex = 0; msgIndex < 60; msgIndex++) {
            sendPool.add(new UsbChannelMsg(true));
        }
        semaphore = new Semaphore(60);
    }

    /**
     * Only the filled prefix [0, readBufferIndex) is copied, so partly assembled data survives the
     * resize.
     */
    private void resizeReadBuf(int newCap) {
        byte[] newBuffer = new byte[newCap];
        System.arraycopy(readBuffer, 0, newBuffer, 0, readBufferIndex);
        readBuffer = newBuffer;
        readBufferCap = newCap;
    }

    public void OnMsg(UsbChannelMsg usbChannelMsg) {
        int freeSpace = readBufferCap - readBufferIndex;
        int contentLen = usbChannelMsg.getContentLen();
        byte[] content = usbChannelMsg.getContent();
        // A malformed segment (for example one parsed with a header length past the data, which
        // leaves content null) also discards anything already gathered for the current message.
        if (content == null || contentLen < 0 || contentLen > content.length) {
            readBufferIndex = 0;
            return;
        }
        // Doubles until the segment fits; with cap 2S, index 1.5S and a segment of S, free space
        // 0.5S is too small, so the cap becomes 4S and free space 2.5S.
        while (freeSpace < contentLen) {
            resizeReadBuf(readBufferCap * 2);
            freeSpace = readBufferCap - readBufferIndex;
        }
        System.arraycopy(content, 0, readBuffer, readBufferIndex, contentLen);
        readBufferIndex += contentLen;
        // The flag marks the last segment of a message; dispatch the assembled data
        if ((usbChannelMsg.getFlag() & UsbChannelMsg.USB_MSG_FLAG_MARK) != 0) {
            UsbChannlMsgHandlerItf msgHandler = endpoint.getMsgHandler();
            if (msgHandler != null) {
                int channel = this.channel;

                // Control text is decoded with the platform default charset; channel 4 and any
                // other unknown channel get only this final segment object, not the assembled
                // buffer.
                if (channel != CONST_USB_CHANNEL_CTRL) {

                    if (channel != CONST_USB_CHANNEL_AUDIO) {

                        if (channel != CONST_USB_CHANNEL_VIDEO) {

                            if (channel != CONST_USB_CHANNEL_FILE) {

                                msgHandler.onOtherChannelMsg(usbChannelMsg);

                            } else {

                                // Handlers receive the live read buffer, which the next OnMsg call
                                // overwrites, and the id or timestamp taken from the final segment
                                // only.
                                msgHandler.onFileData(readBuffer, 0, readBufferIndex, usbChannelMsg.getId());

                            }

                        } else {

                            msgHandler.onVideoData(readBuffer, 0, readBufferIndex, usbChannelMsg.getTs());

                        }

                    } else {

                        msgHandler.onAudioData(readBuffer, 0, readBufferIndex, usbChannelMsg.getTs());

                    }

                } else {

                    msgHandler.onCtrlMsg(new String(readBuffer, 0, readBufferIndex, Charset.defaultCharset()));

                }
            }

            // Reset even when no handler is set, so the next segment starts a new message.
            readBufferIndex = 0;
        }
    }

    /**
     * Waits up to 10 ms for a permit and returns null on timeout or interrupt.
     */
    public UsbChannelMsg acquireSendMsg() {
        try {
            if (!semaphore.tryAcquire(10, TimeUnit.MILLISECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // No permit, so no message
            return null;
        }
        // A permit without a pooled message (as after clear) is given back so the permit count is
        // not lowered.
        if (sendPool.isEmpty()) {
            semaphore.release();
            return null;
        } else {
            return sendPool.poll();
        }
    }

    public void addMsgToSendQuene(UsbChannelMsg usbChannelMsg) {
        sendQuene.add(usbChannelMsg);
    }

    /**
     * Permits are left unchanged, so later acquires find an empty pool and return null.
     */
    public void clear() {
        sendQuene.clear();
        sendPool.clear();
    }

    public UsbChannelMsg peekSendQueneMsg() {
        if (sendQuene.isEmpty()) {
            return null;
        }
        return sendQuene.peek();
    }

    /**
     * Resets the message's raw length to 0 before pooling it again, then releases one permit.
     */
    public void popSendQueneFrontMsg() {
        if (sendQuene.isEmpty()) {
            return;
        }
        UsbChannelMsg msg = sendQuene.poll();
        msg.reset();
        sendPool.add(msg);
        semaphore.release();
    }
}
