/*
 * Models one segment of a framed wire format with a 16-byte header: two fixed marker bytes,
 * channel, flag, a little-endian 16-bit id, a 64-bit timestamp and a 16-bit content length,
 * followed by the content. The send-side constructors and InitForSend write the header and content
 * into rawData, which is sized to the maximum segment length. The receive-side constructor reads a
 * header with ParseHeader and copies the content into its own array. Pooled send messages are
 * created empty with the boolean constructor and filled later through InitForSend.
 */
package com.ixtavik.usbchannel;

public class UsbChannelMsg {
    public static final int UsbChannelMsgHeaderLength = 16;
    /**
     * Set on the last segment of a message.
     */
    public static final int USB_MSG_FLAG_MARK = 1;

    private short channel;
    private short flag;
    private short id;
    private long ts;
    private short contentLen;
    private byte[] content;
    private byte[] rawData;
    private int rawDataLen;


    /**
     * Content is placed at offset 16 after the header, so 16 + len must not exceed the maximum
     * segment length or arraycopy throws. rawDataLen is always the full segment length, whatever
     * len is.
     */
    public UsbChannelMsg(short channel, short flag, short id, long ts, byte[] data, int start, short len) {
        this.channel = channel;
        this.flag = flag;
        this.id = id;
        this.ts = ts;
        this.contentLen = len;
        this.rawData = new byte[UsbDeviceEndpoint.getMaxSegmentLen()];
        System.arraycopy(data, start, this.rawData, UsbChannelMsgHeaderLength, len);
        // Channel and flag keep only their low byte in the header.
        this.rawData[0] = (byte) 0xEF;
        this.rawData[1] = (byte) 0xDC;
        this.rawData[2] = (byte) this.channel;
        this.rawData[3] = (byte) this.flag;
        this.rawData[4] = (byte) (this.id & 0xFF);
        this.rawData[5] = (byte) ((this.id >> 8) & 0xFF);
        this.rawData[6] = (byte) (this.ts & 0xFF);
        this.rawData[7] = (byte) ((this.ts >> 8) & 0xFF);
        this.rawData[8] = (byte) ((this.ts >> 16) & 0xFF);
        this.rawData[9] = (byte) ((this.ts >> 24) & 0xFF);
        this.rawData[10] = (byte) ((this.ts >> 32) & 0xFF);
        this.rawData[11] = (byte) ((this.ts >> 40) & 0xFF);
        this.rawData[12] = (byte) ((this.ts >> 48) & 0xFF);
        this.rawData[13] = (byte) ((this.ts >> 56) & 0xFF);
        this.rawData[14] = (byte) (this.contentLen & 0xFF);
        this.rawData[15] = (byte) ((this.contentLen >> 8) & 0xFF);
        this.rawDataLen = UsbDeviceEndpoint.getMaxSegmentLen();
    }

    /**
     * Same as the full constructor with a timestamp of 0.
     */
    public UsbChannelMsg(short channel, short flag, short id, byte[] data, int start, short len) {
        this(channel, flag, id, 0, data, start, len);
    }

    /**
     * With false, rawData stays null until InitForSend allocates it.
     */
    public UsbChannelMsg(boolean isRawData) {
        if (isRawData) {
            this.rawData = new byte[UsbDeviceEndpoint.getMaxSegmentLen()];
        }
    }

    /**
     * If the header length is negative, over the maximum content length or runs past the end of
     * data, content stays null, and OnMsg treats that as an invalid segment.
     */
    public UsbChannelMsg(byte[] data, int start, short len) {
        ParseHeader(data, start, UsbChannelMsgHeaderLength);
        if (this.contentLen >= 0 && this.contentLen <= UsbDeviceEndpoint.getMaxContentLen()
                && start + UsbChannelMsgHeaderLength + this.contentLen <= data.length) {
            this.content = new byte[this.contentLen];
            System.arraycopy(data, start + UsbChannelMsgHeaderLength, this.content, 0, this.contentLen);
        }
    }

    /**
     * Reading starts two bytes past start, so the marker bytes are skipped and not checked.
     */
    private void ParseHeader(byte[] data, int start, int len) {
        int i = start + 2;
        // The channel and flag bytes are sign-extended, so a byte of 0x80 or above gives a
        // negative short.
        this.channel = data[i++];
        this.flag = data[i++];
        this.id = getShort(data, i);
        i += 2;
        this.ts = getLong(data, i);
        i += 8;
        this.contentLen = getShort(data, i);
    }

    /**
     * Little-endian: bytes 01 02 followed by six zeros give 0x0201 = 513.
     */
    public static long getLong(byte[] arr, int k) {
        long l = 0;
        l |= (((long) arr[k++]) & 0xFF);
        l |= (((long) arr[k++]) & 0xFF) << 8;
        l |= (((long) arr[k++]) & 0xFF) << 16;
        l |= (((long) arr[k++]) & 0xFF) << 24;
        l |= (((long) arr[k++]) & 0xFF) << 32;
        l |= (((long) arr[k++]) & 0xFF) << 40;
        l |= (((long) arr[k++]) & 0xFF) << 48;
        l |= (((long) arr[k++]) & 0xFF) << 56;
        return l;
    }

    /**
     * Little-endian into a signed short: FF 7F gives 32767, while 00 80 gives -32768 after the
     * compound assignment narrows the int.
     */
    public static short getShort(byte[] arr, int k) {
        short s = 0;
        s |= (arr[k++] & 0xFF);
        s |= (arr[k++] & 0xFF) << 8;
        return s;
    }

    /**
     * Reuses rawData when its length already equals the maximum segment length and reallocates
     * otherwise, so pooled messages avoid a new array on each send.
     */
    public void InitForSend(short channel, short flag, short id, long ts, byte[] data, int start, short len) {
        this.channel = channel;
        this.flag = flag;
        this.id = id;
        this.ts = ts;
        this.contentLen = len;
        if (this.rawData == null || this.rawData.length != UsbDeviceEndpoint.getMaxSegmentLen()) {
            this.rawData = new byte[UsbDeviceEndpoint.getMaxSegmentLen()];
        }
        System.arraycopy(data, start, this.rawData, UsbChannelMsgHeaderLength, len);
        this.rawData[0] = (byte) 0xEF;
        this.rawData[1] = (byte) 0xDC;
        this.rawData[2] = (byte) this.channel;
        this.rawData[3] = (byte) this.flag;
        this.rawData[4] = (byte) (this.id & 0xFF);
        this.rawData[5] = (byte) ((this.id >> 8) & 0xFF);
        this.rawData[6] = (byte) (this.ts & 0xFF);
        this.rawData[7] = (byte) ((this.ts >> 8) & 0xFF);
        this.rawData[8] = (byte) ((this.ts >> 16) & 0xFF);
        this.rawData[9] = (byte) ((this.ts >> 24) & 0xFF);
        this.rawData[10] = (byte) ((this.ts >> 32) & 0xFF);
        this.rawData[11] = (byte) ((this.ts >> 40) & 0xFF);
        this.rawData[12] = (byte) ((this.ts >> 48) & 0xFF);
        this.rawData[13] = (byte) ((this.ts >> 56) & 0xFF);
        this.rawData[14] = (byte) (this.contentLen & 0xFF);
        this.rawData[15] = (byte) ((this.contentLen >> 8) & 0xFF);
        this.rawDataLen = UsbDeviceEndpoint.getMaxSegmentLen();
    }

    public short getChannel() {
        return channel;
    }


    public byte[] getContent() {
        return content;
    }

    public short getContentLen() {
        return contentLen;
    }

    public short getFlag() {
        return flag;
    }

    public short getId() {
        return id;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public int getRawDataLen() {
        return rawDataLen;
    }

    public long getTs() {
        return ts;
    }

    /**
     * Only rawDataLen is cleared; the header and content bytes stay in rawData until they are
     * overwritten.
     */
    public void reset() {
        this.rawDataLen = 0;
    }

    public void setChannel(short channel) {
        this.channel = channel;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setContentLen(short contentLen) {
        this.contentLen = contentLen;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public void setId(short id) {
        this.id = id;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }


    @Override
    public String toString() {
        // The content bytes are left out of the text.
        return "HidMsg{" +
                "channel=" + channel +
                ", flag=" + flag +
                ", id=" + id +
                ", ts=" + ts +
                ", content_len=" + contentLen +
                '}';
    }
}
