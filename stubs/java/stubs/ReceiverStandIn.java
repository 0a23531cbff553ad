package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the receiver (a TV box): answers the probe on port 8185 (HTTP GET /v2/probe and
 * UDP), accepts control sessions of BJCastSenderLib's protocol on the port it is given (optional
 * PIN), picks the first offered track it supports, receives the RTP and prints what arrived, and
 * can send full-screen status, a key-frame request, a track update and a close.
 * Run: java -cp target/test-classes stubs.ReceiverStandIn [bindAddress=127.0.0.1] [ctrlPort=8190] [pin]
 */
public class ReceiverStandIn {
    public static final int PROBE_PORT = 8185;
    public volatile String name = "BJCastReceiver", id = "rcv-1";
    public volatile int codecs = 3, maxResolution = 0, maxFramerate = 60, orientation = 0;
    public volatile String probeReply;
    public volatile boolean reject, silent;
    public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    public final List<Integer> nalTypes = new CopyOnWriteArrayList<>();
    public final AtomicLong packets = new AtomicLong(), bytes = new AtomicLong(), audioPackets = new AtomicLong();
    public volatile long lastVideoTs = -1, lastAudioTs = -1;
    public volatile Map<String, String> hello = new HashMap<>();

    private final InetAddress bind;
    private final int ctrlPort;
    private final String pin;
    private ServerSocket server;
    private HttpServer http;
    private DatagramSocket probeUdp;
    private volatile PrintWriter out;
    private volatile int codec;
    private final List<AutoCloseable> open = new CopyOnWriteArrayList<>();

    public ReceiverStandIn(String bindAddress, int ctrlPort, String pin) throws IOException {
        this.bind = InetAddress.getByName(bindAddress);
        this.ctrlPort = ctrlPort;
        this.pin = pin == null ? "" : pin;
    }

    public static void main(String[] args) throws Exception {
        ReceiverStandIn r = new ReceiverStandIn(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 8190, args.length > 2 ? args[2] : "");
        r.start();
        System.out.println("receiver stand-in on " + r.bind.getHostAddress() + " ctrl " + r.getCtrlPort() + " probe " + PROBE_PORT);
        while (true) {
            String e = r.events.poll(2, java.util.concurrent.TimeUnit.SECONDS);
            if (e != null) System.out.println(e);
            else if (r.packets.get() > 0) System.out.println(r.stats());
        }
    }

    public String stats() {
        return "video packets " + packets + ", NAL units " + nalTypes.size() + ", bytes " + bytes + ", audio packets " + audioPackets;
    }

    public int getCtrlPort() {
        return server.getLocalPort();
    }

    public String probeJson() {
        return probeReply != null ? probeReply : "{\"DeviceName\":\"" + name + "\",\"DeviceId\":\"" + id + "\",\"ft\":\"3\",\"max_resolution\":\""
                + maxResolution + "\",\"max_framerate\":\"" + maxFramerate + "\",\"screen_orientation\":\"" + orientation + "\"}";
    }

    public void start() throws IOException {
        server = new ServerSocket(ctrlPort, 4, bind);
        http = HttpServer.create(new InetSocketAddress(bind, PROBE_PORT), 4);
        http.createContext("/v2/probe", ex -> {
            byte[] b = probeJson().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        http.start();
        probeUdp = udp(PROBE_PORT);
        thread(() -> {
            byte[] buf = new byte[1500];
            while (!probeUdp.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                probeUdp.receive(p);
                byte[] b = probeJson().getBytes(StandardCharsets.UTF_8);
                probeUdp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
            }
        });
        thread(() -> {
            while (!server.isClosed()) {
                Socket s = server.accept();
                open.add(s);
                thread(() -> session(s));
            }
        });
    }

    public void stop() {
        try {
            server.close();
            probeUdp.close();
            http.stop(0);
            for (AutoCloseable c : open) c.close();
        } catch (Exception ignored) {
            // stopping anyway
        }
    }

    /**
     * A UDP socket on the port that may rebind at once: a closed socket whose reader thread is
     * still blocked keeps its port until that thread leaves.
     */
    private DatagramSocket udp(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(bind, port));
        return socket;
    }

    private interface Job { void run() throws Exception; }

    private void thread(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
                // socket closed: the job ends
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void fullScreen(int status) { out.println("FULLSCREEN " + status); }
    public void requestIFrame() { out.println("IFRAME"); }
    public void update(String track) { out.println("UPDATE " + track); }
    public void closeMedia() { out.println("CLOSE"); }

    private void session(Socket s) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter w = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
        String line = in.readLine();
        Map<String, String> h = new HashMap<>();
        for (String kv : line.split("\t")) {
            int i = kv.indexOf('=');
            if (i > 0) h.put(kv.substring(0, i), kv.substring(i + 1));
        }
        hello = h;
        events.add("hello " + h);
        if (reject) {
            w.println("FAIL -14");
            s.close();
            return;
        }
        String given = h.get("pin");
        s.setSoTimeout(30000);
        while (!pin.isEmpty() && !pin.equals(given)) {
            events.add("pin required");
            w.println("FAIL -16");
            try {
                line = in.readLine();
            } catch (SocketTimeoutException e) {
                w.println("FAIL -7");
                s.close();
                return;
            }
            if (line == null) return;
            given = line.startsWith("AUTH ") ? line.substring(5) : null;
        }
        s.setSoTimeout(0);
        w.println("CODECS " + codecs);
        line = in.readLine();
        String[] offer = line.length() > 6 ? line.substring(6).split(";") : new String[0];
        int pick = -1;
        for (int i = 0; i < offer.length && pick < 0; i++) {
            if ((Integer.parseInt(offer[i].split(",")[2]) & codecs) != 0) pick = i;
        }
        if (pick < 0) {
            w.println("FAIL -8");
            s.close();
            return;
        }
        codec = Integer.parseInt(offer[pick].split(",")[2]);
        events.add("track " + offer[pick]);
        DatagramSocket video = new DatagramSocket(0, bind), audio = new DatagramSocket(0, bind);
        open.add(video);
        open.add(audio);
        thread(() -> receive(video, true));
        thread(() -> receive(audio, false));
        out = w;
        w.println("OPEN " + pick + " " + video.getLocalPort() + " " + audio.getLocalPort());
        thread(() -> {
            while (!s.isClosed()) {
                if (!silent) w.println("PING");
                Thread.sleep(300);
            }
        });
        while ((line = in.readLine()) != null) {
            if (line.equals("BYE")) {
                events.add("bye");
                break;
            }
            events.add(line.toLowerCase());
        }
        s.close();
        video.close();
        audio.close();
    }

    private void receive(DatagramSocket socket, boolean isVideo) throws IOException {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            long ts = ((buf[4] & 0xFFL) << 24) | ((buf[5] & 0xFF) << 16) | ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
            if (!isVideo) {
                audioPackets.incrementAndGet();
                lastAudioTs = ts;
                continue;
            }
            packets.incrementAndGet();
            bytes.addAndGet(p.getLength() - 12);
            lastVideoTs = ts;
            int b0 = buf[12] & 0xFF;
            if (codec == 2) {
                int type = (b0 >> 1) & 0x3F;
                if (type != 49) nalTypes.add(type);
                else if ((buf[14] & 0x80) != 0) nalTypes.add(buf[14] & 0x3F);
            } else {
                int type = b0 & 0x1F;
                if (type != 28) nalTypes.add(type);
                else if ((buf[13] & 0x80) != 0) nalTypes.add(buf[13] & 0x1F);
            }
        }
    }

    // Reverse casting: the receiver's side of the sender's CollectionService messages (UDP, JSON).
    public static final int REVERSE_PORT = 8186;
    public final LinkedBlockingQueue<String> reverseIn = new LinkedBlockingQueue<>();
    private DatagramSocket reverseUdp;

    /** Listens on port 8186 of the bound address, where the sender's replies and registers arrive (into reverseIn). */
    public void startReverse() throws IOException {
        reverseUdp = udp(REVERSE_PORT);
        open.add(reverseUdp);
        thread(() -> {
            byte[] buf = new byte[2048];
            while (!reverseUdp.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                reverseUdp.receive(p);
                reverseIn.add(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
            }
        });
    }

    /** Asks the sender listening on appPort of this machine whether it is there; it answers with the seq. */
    public void reverseHeartbeat(int appPort, String deviceId, int seq) throws IOException {
        sendReverse(appPort, "{\"msg\":\"reverse_heartbeat\",\"deviceid\":\"" + deviceId + "\",\"seq\":" + seq + "}");
    }

    /** Asks the sender to cast to this receiver (its three addresses all this one), with the PIN ("" for none). */
    public void reverseStartCast(int appPort, String deviceId, String pin) throws IOException {
        String ip = bind.getHostAddress();
        sendReverse(appPort, "{\"msg\":\"reverse_startcast\",\"deviceid\":\"" + deviceId + "\",\"receiver_ip\":\"" + ip
                + "\",\"receiver_ip2\":\"" + ip + "\",\"receiver_ip3\":\"" + ip + "\",\"receiver_pincode\":\"" + pin + "\"}");
    }

    private void sendReverse(int appPort, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        reverseUdp.send(new DatagramPacket(b, b.length, bind, appPort));
    }
}
