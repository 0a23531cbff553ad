/*
 * createCtrlSessionEx closes any running session, starts a new one with the next handle and runs
 * its connection on a thread of its own. Calls that take a handle act only while that handle names
 * the current session. The thread connects and sends HELLO with the configured values, then reads
 * the receiver's lines and turns each into a BJCastModule callback; OPEN sets the RTP ports that
 * sendVideo and sendAudio need. An empty IP or a port below 1 fails with -8, and a connection lost
 * before OPEN fails with -6.
 */
package stubs;

import com.ixtavik.project.ctrl.BJCastModule;
import com.ixtavik.project.media.VideoTrackInfo;
import com.ixtavik.project.sender.BJCastSessionPara;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Random;

/**
 * Stand-in for the native library bjcast_sender: the work behind BJCastModule's native methods
 * (the C shim stubs/c/bjcast_sender.c hands each call here). One control session at a time, a
 * line-based TCP protocol of its own with the receiver stand-in (ReceiverStandIn), whose answers
 * become BJCastModule's callbacks, and RTP to the receiver's media ports. The licence key, the
 * sender id and the PIN are carried to the receiver as given; nothing here checks them.
 */
public final class BJCastSenderLib {
    static final int MTU = 1400;
    private static Properties props = new Properties();
    private static int bitrate, frameRate, playerMode;
    private static boolean weakNet;
    private static long lastHandle;
    private static Session session;

    public static boolean init(Properties p) {
        props = p;
        weakNet = "1".equals(p.getProperty("enable_weak_network_ft"));
        return true;
    }

    public static void uninit() {
        Session s = session;
        if (s != null) s.close(true);
    }

    public static void setConfBitrate(int v) { bitrate = v; }
    public static void setConfFrameRate(int v) { frameRate = v; }
    public static void setPlayerMode(int v) { playerMode = v; }
    public static void enableWeakNetworkFt(boolean on) { weakNet = on; }

    /** Connects in the background; a failure comes back as createCtrlSessionFailed. */
    public static synchronized long createCtrlSessionEx(BJCastSessionPara para) {
        if (session != null) session.close(true);
        session = new Session(++lastHandle, para);
        new Thread(session, "bjcast-ctrl").start();
        return session.handle;
    }

    private static Session session(long handle) {
        Session s = session;
        return s != null && s.handle == handle ? s : null;
    }

    public static void destroyCtrlSession(long handle) {
        Session s = session(handle);
        if (s != null) s.close(true);
    }

    public static void reAuth(long handle, String pin) {
        Session s = session(handle);
        if (s != null) s.send("AUTH " + pin);
    }

    public static void modifyCtrlSession(long handle, int cmd) {
        Session s = session(handle);
        if (s != null) s.send("MODIFY " + cmd);
    }

    public static void sendVideo(byte[] data, int len, long ts) {
        Session s = session;
        if (s != null) s.sendVideo(data, len, ts);
    }

    public static void sendAudio(byte[] data, int len, long ts) {
        Session s = session;
        if (s != null && s.audio != null) s.audio.send(data, 0, len, ts, true);
    }

    static String track(VideoTrackInfo t) {
        return t.getWidth() + "," + t.getHeight() + "," + t.getVideoCodecType() + "," + t.getFrameRate() + "," + t.getBitrateKbps();
    }

    static VideoTrackInfo track(String s) {
        String[] v = s.split(",");
        return new VideoTrackInfo(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]),
                Integer.parseInt(v[3]), Integer.parseInt(v[4]));
    }

    /** One RTP stream: sequence numbers, SSRC, marker. */
    static final class Rtp {
        private final DatagramSocket socket;
        private final InetSocketAddress dest;
        private final int payloadType, ssrc = new Random().nextInt();
        private int seq = new Random().nextInt(0x10000);

        Rtp(DatagramSocket socket, String ip, int port, int payloadType) {
            this.socket = socket;
            this.dest = new InetSocketAddress(ip, port);
            this.payloadType = payloadType;
        }

        void send(byte[] payload, int off, int len, long ts, boolean marker) {
            byte[] p = new byte[12 + len];
            p[0] = (byte) 0x80;
            p[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
            p[2] = (byte) (seq >> 8);
            p[3] = (byte) seq;
            seq = (seq + 1) & 0xFFFF;
            for (int i = 0; i < 4; i++) {
                p[4 + i] = (byte) (ts >> (24 - 8 * i));
                p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
            }
            System.arraycopy(payload, off, p, 12, len);
            try {
                socket.send(new DatagramPacket(p, p.length, dest));
            } catch (IOException ignored) {
                // a lost datagram is a lost packet, as on the network
            }
        }
    }

    static final class Session implements Runnable {
        final long handle;
        private final BJCastSessionPara para;
        private final String ip;
        private Socket socket;
        private PrintWriter out;
        private DatagramSocket udp;
        private volatile boolean closed;
        private VideoTrackInfo[] offer;
        private volatile int codec;
        volatile Rtp video, audio;

        Session(long handle, BJCastSessionPara para) {
            this.handle = handle;
            this.para = para;
            this.ip = para.getReceiverRender().getIp();
        }

        synchronized void send(String line) {
            if (out != null) out.println(line);
        }

        synchronized void close(boolean byUs) {
            if (closed) return;
            closed = true;
            if (byUs) send("BYE");
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            if (udp != null) udp.close();
            synchronized (BJCastSenderLib.class) {
                if (session == this) session = null;
            }
        }

        @Override
        public void run() {
            BJCastModule module = BJCastModule.getInstance();
            if (ip == null || ip.isEmpty() || para.getReceiverRender().getPort() <= 0) {
                close(false);
                module.createCtrlSessionFailed(-8);
                return;
            }
            boolean opened = false;
            int lost = 0;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(ip, para.getReceiverRender().getPort()), 3000);
                socket.setSoTimeout(1000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                }
                udp = new DatagramSocket(0, InetAddress.getByName(socket.getLocalAddress().getHostAddress()));
                send("HELLO\tsender_id=" + props.getProperty("sender_id", "") + "\tname=" + para.getUserMame()
                        + "\tpin=" + para.getPass() + "\tlicense_key=" + props.getProperty("license_key", "")
                        + "\tcodecs=" + props.getProperty("video_codec_flag", "1") + "\tbitrate=" + bitrate
                        + "\tframerate=" + frameRate + "\tplayer_mode=" + playerMode + "\tweak_net=" + (weakNet ? 1 : 0));
                while (!closed) {
                    String line;
                    try {
                        line = in.readLine();
                    } catch (SocketTimeoutException e) {
                        if (opened) module.heartbeatLost(++lost);
                        continue;
                    }
                    if (line == null) break;
                    if (lost > 0) {
                        lost = 0;
                        module.heartbeatRecovered();
                    }
                    String[] w = line.split(" ");
                    // Callbacks run under the session's lock, so a destroy waits for the one in hand
                    // and none follows it.
                    synchronized (this) {
                        if (closed) break;
                        switch (w[0]) {
                            case "FAIL":
                                module.createCtrlSessionFailed(Integer.parseInt(w[1]));
                                break;
                            case "CODECS":
                                offer = module.getSupportVideoCodecInfo(Integer.parseInt(w[1]));
                                StringBuilder sb = new StringBuilder("OFFER");
                                for (int i = 0; offer != null && i < offer.length; i++) sb.append(i == 0 ? " " : ";").append(track(offer[i]));
                                send(sb.toString());
                                break;
                            case "OPEN": {
                                // The track first (BJCastSender builds the media path on it), then the ports.
                                VideoTrackInfo t = offer[Integer.parseInt(w[1])];
                                codec = t.getVideoCodecType();
                                video = new Rtp(udp, ip, Integer.parseInt(w[2]), 96);
                                audio = new Rtp(udp, ip, Integer.parseInt(w[3]), 37);
                                opened = true;
                                module.openMediaChannel(ip, t);
                                module.openMediaChannel(ip, Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                                break;
                            }
                            case "UPDATE": {
                                VideoTrackInfo t = track(w[1]);
                                int r = module.updateMediaChannel(t);
                                if (r == 0) codec = t.getVideoCodecType();
                                send("UPDATED " + r);
                                break;
                            }
                            case "FULLSCREEN":
                                module.notifyFullScreenStatus(Integer.parseInt(w[1]));
                                break;
                            case "IFRAME":
                                module.reqIFrame();
                                break;
                            case "CLOSE":
                                video = audio = null;
                                opened = false;
                                module.closeMediaChannel();
                                break;
                            default: // PING: the receiver's heartbeat
                        }
                    }
                }
            } catch (IOException e) {
                if (!closed && !opened) {
                    close(false);
                    module.createCtrlSessionFailed(-6);
                    return;
                }
            }
            if (!closed) {
                close(false);
                if (opened) module.closeMediaChannel();
                else module.createCtrlSessionFailed(-6);
            }
        }

        /** Splits an Annex B access unit into NAL units and sends each as RTP (fragmented above the MTU). */
        void sendVideo(byte[] d, int len, long ts) {
            Rtp rtp = video;
            if (rtp == null) return;
            int start = nextStart(d, 0, len);
            while (start >= 0) {
                int nal = start + (d[start + 2] == 1 ? 3 : 4);
                int next = nextStart(d, nal, len);
                int end = next < 0 ? len : next;
                boolean last = next < 0;
                int n = end - nal;
                if (n <= MTU) {
                    rtp.send(d, nal, n, ts, last);
                } else if (codec == 2) { // H.265: FU, RFC 7798
                    int type = (d[nal] >> 1) & 0x3F;
                    for (int off = nal + 2; off < end; off += MTU) {
                        int k = Math.min(MTU, end - off);
                        byte[] p = new byte[3 + k];
                        p[0] = (byte) ((d[nal] & 0x81) | (49 << 1));
                        p[1] = d[nal + 1];
                        p[2] = (byte) ((off == nal + 2 ? 0x80 : 0) | (off + k == end ? 0x40 : 0) | type);
                        System.arraycopy(d, off, p, 3, k);
                        rtp.send(p, 0, p.length, ts, last && off + k == end);
                    }
                } else { // H.264: FU-A, RFC 6184
                    for (int off = nal + 1; off < end; off += MTU) {
                        int k = Math.min(MTU, end - off);
                        byte[] p = new byte[2 + k];
                        p[0] = (byte) ((d[nal] & 0xE0) | 28);
                        p[1] = (byte) ((off == nal + 1 ? 0x80 : 0) | (off + k == end ? 0x40 : 0) | (d[nal] & 0x1F));
                        System.arraycopy(d, off, p, 2, k);
                        rtp.send(p, 0, p.length, ts, last && off + k == end);
                    }
                }
                start = next;
            }
        }

        private static int nextStart(byte[] d, int from, int len) {
            for (int i = from; i + 3 <= len; i++) {
                if (d[i] == 0 && d[i + 1] == 0) {
                    if (d[i + 2] == 1) return i;
                    if (i + 4 <= len && d[i + 2] == 0 && d[i + 3] == 1) return i;
                }
            }
            return -1;
        }
    }
}
