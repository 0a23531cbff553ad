package usbpeer;

import com.ixtavik.usbchannel.UsbChannelMsg;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the USB peer of the Android Open Accessory (the USB host: a head unit or a PC).
 * It speaks the project's usbchannel framing over its end of the accessory's file descriptor:
 * segments with the 16-byte UsbChannelMsg header (0xEF 0xDC, channel, flag, id, ts, content
 * length; little-endian; flag bit 0 on a message's last segment). It sends Login, CtrlSession,
 * reqIFrame and stopSession on channel 0, reads the accessory's segments (16384 bytes until
 * LoginRsp names the negotiated size), reassembles each message per channel (0 control JSON,
 * 1 audio, 2 video) and prints what it got.
 */
public class UsbPeer {
    /** The accessory reads at most 1024 bytes at a time, so the peer writes segments of that size. */
    public static final int SEGMENT = 1024;
    private static final Pattern LOGIN_RSP = Pattern.compile("\"cmd\":\"LoginRsp\".*\"maxPackageSize\":(\\d+)");

    /** One reassembled message: control JSON on channel 0, an encoded frame on channels 1 and 2. */
    public static class Msg {
        public final int channel;
        public final byte[] data;
        /** Segments it came in, and the accessory's segment size they had. */
        public final int segments;
        public final int segmentSize;
        /** The timestamp field of its last segment. */
        public final long ts;

        Msg(int channel, byte[] data, int segments, int segmentSize, long ts) {
            this.channel = channel;
            this.data = data;
            this.segments = segments;
            this.segmentSize = segmentSize;
            this.ts = ts;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return "channel " + channel + ", " + data.length + " bytes in " + segments + " segment(s) of "
                    + segmentSize + (channel == 0 ? ": " + text() : "");
        }
    }

    public final BlockingQueue<Msg> got = new LinkedBlockingQueue<>();
    /** Why reading stopped (end of stream, I/O error or a segment out of step), once it has. */
    public volatile String closedBy;
    private final ByteChannel link;
    private int segmentSize = 16 * 1024;

    /** link: the peer's end of the accessory's file descriptor (a blocking channel). */
    public UsbPeer(ByteChannel link) {
        this.link = link;
        Thread reader = new Thread(this::readLoop, "usb-peer");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        ByteArrayOutputStream[] parts = new ByteArrayOutputStream[5];
        int[] segments = new int[5];
        byte[] head = new byte[UsbChannelMsg.UsbChannelMsgHeaderLength];
        try {
            while (true) {
                readFully(head);
                int channel = head[2];
                int len = UsbChannelMsg.getShort(head, 14) & 0xFFFF;
                if (head[0] != (byte) 0xEF || head[1] != (byte) 0xDC || channel < 0 || channel > 4
                        || UsbChannelMsg.UsbChannelMsgHeaderLength + len > segmentSize)
                    throw new IOException("segment out of step: channel " + channel + ", length " + len);
                byte[] content = new byte[len];
                readFully(content);
                if (parts[channel] == null)
                    parts[channel] = new ByteArrayOutputStream();
                parts[channel].write(content);
                segments[channel]++;
                if ((head[3] & UsbChannelMsg.USB_MSG_FLAG_MARK) != 0) {
                    byte[] data = parts[channel].toByteArray();
                    // LoginRsp comes in a segment of the size it names, and so does all after it
                    Matcher m = LOGIN_RSP.matcher(channel == 0 ? new String(data, StandardCharsets.UTF_8) : "");
                    if (m.find())
                        segmentSize = Integer.parseInt(m.group(1));
                    Msg msg = new Msg(channel, data, segments[channel], segmentSize, UsbChannelMsg.getLong(head, 6));
                    parts[channel].reset();
                    segments[channel] = 0;
                    System.out.println("usb peer got " + msg);
                    got.add(msg);
                }
                readFully(new byte[segmentSize - UsbChannelMsg.UsbChannelMsgHeaderLength - len]);
            }
        } catch (IOException e) {
            closedBy = e.toString();
            System.out.println("usb peer stopped reading: " + closedBy);
        }
    }

    private void readFully(byte[] b) throws IOException {
        for (ByteBuffer buf = ByteBuffer.wrap(b); buf.hasRemaining(); )
            if (link.read(buf) < 0)
                throw new EOFException("end of stream");
    }

    /** Sends one control message on channel 0, in as many segments as it needs. */
    public synchronized void send(String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        int off = 0;
        do {
            int n = Math.min(data.length - off, SEGMENT - UsbChannelMsg.UsbChannelMsgHeaderLength);
            byte[] seg = new byte[SEGMENT];
            seg[0] = (byte) 0xEF;
            seg[1] = (byte) 0xDC;
            seg[3] = (byte) (off + n == data.length ? UsbChannelMsg.USB_MSG_FLAG_MARK : 0);
            seg[4] = 1;
            seg[14] = (byte) n;
            seg[15] = (byte) (n >> 8);
            System.arraycopy(data, off, seg, UsbChannelMsg.UsbChannelMsgHeaderLength, n);
            write(seg);
            off += n;
        } while (off < data.length);
    }

    /** Writes one raw segment as it is. */
    public synchronized void write(byte[] segment) throws IOException {
        for (ByteBuffer buf = ByteBuffer.wrap(segment); buf.hasRemaining(); )
            link.write(buf);
    }

    /** Login, with the largest segment size the peer takes, or null to leave it out. */
    public void login(Integer maxPackageSize) throws IOException {
        send("{\"cmd\":\"Login\"" + (maxPackageSize == null ? "" : ",\"maxPackageSize\":" + maxPackageSize) + "}");
    }

    public void ctrlSession(int type) throws IOException {
        send("{\"cmd\":\"CtrlSession\",\"type\":" + type + "}");
    }

    public void reqIFrame() throws IOException {
        send("{\"cmd\":\"reqIFrame\"}");
    }

    public void stopSession() throws IOException {
        send("{\"cmd\":\"stopSession\"}");
    }

    /** The next message the peer got, or null after the timeout. */
    public Msg next(long timeoutMs) throws InterruptedException {
        return got.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void close() throws IOException {
        link.close();
    }
}
