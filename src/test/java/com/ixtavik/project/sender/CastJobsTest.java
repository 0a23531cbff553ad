/*
 * Robolectric tests of BJCastSender through SenderHarness, whose expect(...) checks the sender's
 * next reported event written as text, against a ReceiverStandIn on loopback. They cover the UDP
 * and HTTP probe, NSD discovery, control sessions with PIN and failure codes, in-session controls
 * and heartbeats, and H.264 and H.265 video reaching the receiver as NAL units. Robolectric's
 * MediaCodec shadows give pass-through encoders, and the tests reach the capture's private encoder
 * and callback by reflection to feed encoded units as the system would. A test that starts a
 * receiver leaves it in `receiver`, and stopReceiver stops it after the test.
 */
package com.ixtavik.project.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.ixtavik.bjcastsender.AppHost;
import com.ixtavik.bjcastsender.CastScreenTest;
import com.ixtavik.project.ctrl.BJCastModule;
import com.ixtavik.project.media.GLScreenCapture;
import com.ixtavik.project.media.ScreenCapture;
import com.ixtavik.project.media.ScreenCaptureCallback;
import com.ixtavik.project.media.VideoTrackInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.ReceiverStandIn;

/** The sender's jobs through BJCastSender, against the receiver stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CastJobsTest {
    private ReceiverStandIn receiver;

    @After
    public void stopReceiver() {
        if (receiver != null) receiver.stop();
    }

    /**
     * Port 0 gives a free control port, which tests read back with getCtrlPort. An empty pin lets
     * a session start without reAuthCtrlSession.
     */
    private ReceiverStandIn receiver(String pin) throws Exception {
        receiver = new ReceiverStandIn("127.0.0.1", 0, pin);
        receiver.start();
        return receiver;
    }

    private static BJCastSessionPara session(int port, String pin) {
        return new BJCastSessionPara(new BJCastRender("rcv-1", "tv", "127.0.0.1", port, "_bjcast2._tcp.", 0, 0, 60), pin, "user");
    }

    @Test
    public void probeReportsReceiverOrError() throws Exception {
        SenderHarness h = new SenderHarness(SenderHarness.para(false, 1));
        // No receiver ever listens here, so this probe's UDP rounds, which go on after its timeout,
        // get no late answer that would count for the next probe.
        h.sender.probeReceiver("127.0.0.23");
        // An address with nothing listening ends in error -1.
        h.expect("probeErr -1");
        receiver("").orientation = 1;
        h.sender.probeReceiver("127.0.0.1");
        h.expect("probe BJCastReceiver rcv-1 ft 3 res 0 fps 60 orientation 1");
        // A reply with a name and ft but no DeviceId is reported as error -2.
        receiver.probeReply = "{\"DeviceName\":\"tv\",\"ft\":\"3\"}";
        h.sender.probeReceiver("127.0.0.1");
        h.expect("probeErr -2");
    }

    @Test
    public void discoveryReportsResolvedAndLostReceivers() throws Exception {
        SenderHarness h = new SenderHarness(SenderHarness.para(true, 1));
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        // The sender's discovery listener for the service type is read back from the NsdManager
        // shadow and driven by hand: started, found, resolved, lost.
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_bjcast2._tcp.").get(0);
        discovery.onDiscoveryStarted("_bjcast2._tcp.");
        NsdServiceInfo found = new NsdServiceInfo();
        // The event shows "Living room" as the name and "rcv-9" as the id, both taken from this
        // '@'-separated service name.
        found.setServiceName("BJCastReceiver@Living room@rcv-9");
        found.setServiceType("_bjcast2._tcp.");
        discovery.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(found.getServiceType());
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(8190);
        // The attributes max_resolution, max_framerate, ft and screen_orientation appear in the
        // event as res, fps, ft and orientation.
        resolved.setAttribute("max_resolution", "1");
        resolved.setAttribute("max_framerate", "30");
        resolved.setAttribute("ft", "2");
        resolved.setAttribute("screen_orientation", "1");
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        h.expect("discover rcv-9 Living room 127.0.0.1:8190 res 1 fps 30 ft 2 orientation 1");
        // A lost service is reported by its id alone.
        discovery.onServiceLost(found);
        h.expect("lost rcv-9");
    }

    /** Codec list and a pass-through encoder: what is queued as input comes out as the encoded unit. */
    static void installEncoder() {
        MediaFormat f = MediaFormat.createVideoFormat("video/avc", 3840, 2160);
        // Registers an AVC encoder up to 3840x2160 that accepts surface input, so a capture that
        // looks up an H.264 encoder finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.enc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // Buffers of 8192 bytes, with a codec that copies input to output unchanged, so the test
        // controls the exact encoded bytes.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    static Object capture(BJCastSender sender) {
        // Follows the private fields recoder, videoPipe and screenCapture, so renaming any of them
        // breaks every test that uses this.
        Object pipe = ReflectionHelpers.getField(ReflectionHelpers.getField(sender, "recoder"), "videoPipe");
        return ReflectionHelpers.getField(pipe, "screenCapture");
    }

    /**
     * Installs the encoder, opens a session with a projection and no pin, and returns only after
     * the sender reports success.
     */
    static SenderHarness castTo(ReceiverStandIn r) throws Exception {
        installEncoder();
        SenderHarness h = new SenderHarness(SenderHarness.para(false, 1));
        h.sender.createCtrlSession(projection(), session(r.getCtrlPort(), ""));
        h.expect("success");
        return h;
    }

    @Test
    public void castSessionCarriesEncodedVideoToReceiver() throws Exception {
        SenderHarness h = castTo(receiver(""));
        assertTrue(receiver.events.take().startsWith("hello "));
        assertEquals("track 1920,1080,1,30,4000", receiver.events.take());
        // The encoder's units: SPS and PPS (its csd), then an IDR and a P slice.
        byte[] stream;
        try (InputStream in = getClass().getResourceAsStream("/stream48x32.264")) {
            stream = in.readAllBytes();
        }
        // Offsets into the stream: 0 to 11 is SPS, 11 to 19 is PPS, 19 to 2343 is the IDR, and
        // 2343 to the end is the P slice.
        int[] at = {0, 11, 19, 2343, stream.length};
        Object capture = capture(h.sender);
        // The codec runs in sync mode here (Robolectric takes async mode from a callback set before
        // configure), so the test hands its output to the capture's callback as the system would.
        // The capture sets both up on its own thread.
        MediaCodec codec = null;
        MediaCodec.Callback callback = null;
        // Polls up to 200 times at 10 ms, about 2 s, because the encoder and its mCallback field
        // appear on the capture's own thread.
        for (int i = 0; i < 200 && callback == null; i++) {
            Thread.sleep(10);
            codec = ReflectionHelpers.getField(capture, "encoder");
            callback = codec == null ? null : ReflectionHelpers.getField(codec, "mCallback");
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 48, 32);
        // csd-0 and csd-1 hold the SPS and PPS, which the receiver counts as types 7 and 8.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(Arrays.copyOfRange(stream, at[0], at[1])));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(Arrays.copyOfRange(stream, at[1], at[2])));
        callback.onOutputFormatChanged(codec, format);
        // i = 2 feeds the IDR and i = 3 the P slice. Each goes in through the shadow codec, comes
        // out unchanged, and is handed to the callback. The loop then waits for i + 1 NAL types,
        // for example 3 (7, 8, 5) after the IDR.
        for (int i = 2; i < 4; i++) {
            int in = codec.dequeueInputBuffer(0);
            codec.getInputBuffer(in).put(stream, at[i], at[i + 1] - at[i]);
            codec.queueInputBuffer(in, 0, at[i + 1] - at[i], 0, 0);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out;
            while ((out = codec.dequeueOutputBuffer(info, 0)) < 0) Thread.yield();
            callback.onOutputBufferAvailable(codec, out, info);
            while (receiver.nalTypes.size() < i + 1) Thread.sleep(10);
        }
        assertEquals(Arrays.asList(7, 8, 5, 1), receiver.nalTypes);
        assertEquals(5, receiver.packets.get()); // the 2.3 KB IDR goes in two FU-A fragments
        // Four units behind 4-byte start codes lose 16 bytes. Each FU-A fragment carries 2 header
        // bytes in place of the IDR's one, so 2 × 2 − 1 = 3 bytes are added.
        assertEquals(stream.length - 16 + 3, receiver.bytes.get()); // less the start codes, plus the FU headers
        // MediaSession scales microseconds to the 90 kHz video and 48 kHz audio clocks.
        h.sender.onVideoCaptured(Arrays.copyOfRange(stream, at[3], at[4]), at[4] - at[3], 1000000);
        h.sender.onAudioCaptured(new byte[64], 64, 1000000);
        while (receiver.lastAudioTs < 0 || receiver.nalTypes.size() < 5) Thread.sleep(10);
        assertEquals(90000, receiver.lastVideoTs);
        assertEquals(48000, receiver.lastAudioTs);
        h.sender.destroyCtrlSession();
        // Ending the session sends bye to the receiver, reports captureStop to the harness, and
        // leaves no share session.
        assertEquals("bye", receiver.events.take());
        h.expect("captureStop");
        assertTrue(!h.sender.haveShareSession());
    }

    @Test
    public void pinRoundTripAndFailureCodes() throws Exception {
        receiver("1234");
        installEncoder();
        SenderHarness h = new SenderHarness(SenderHarness.para(false, 1));
        h.sender.createCtrlSession(projection(), session(receiver.getCtrlPort(), ""));
        // Without the pin, and with the wrong pin, the result is -16. The right pin succeeds on
        // the same session through reAuthCtrlSession.
        h.expect("failed -16");
        h.sender.reAuthCtrlSession("0000");
        h.expect("failed -16");
        h.sender.reAuthCtrlSession("1234");
        h.expect("success");
        h.sender.destroyCtrlSession();
        h.expect("captureStop");
        receiver.stop();

        // The failure codes are -14 when the receiver rejects, -6 when the port is closed, and -8
        // for port 0. No projection is passed because none of these sessions succeeds.
        receiver("").reject = true;
        h.sender.createCtrlSession(null, session(receiver.getCtrlPort(), ""));
        h.expect("failed -14");
        int closedPort = receiver.getCtrlPort();
        receiver.stop();
        h.sender.createCtrlSession(null, session(closedPort, ""));
        h.expect("failed -6");
        h.sender.createCtrlSession(null, session(0, ""));
        h.expect("failed -8");
        assertTrue(!h.sender.haveShareSession());
    }

    private static boolean logged(String msg) {
        // Matches a ScreenCapture log message exactly, not by prefix.
        return ShadowLog.getLogsForTag("ScreenCapture").stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void receiverAndSenderControlsDuringSession() throws Exception {
        SenderHarness h = castTo(receiver(""));
        // Drops the hello and track events so the takes below see only control messages.
        receiver.events.clear();
        // A full-screen command from the receiver reaches the sender as "fullscreen 1".
        receiver.fullScreen(1);
        h.expect("fullscreen 1");
        h.sender.modifyCtrlSession(BJCastSender.BJCAST_SENDER_CTRL_FULL_SCREEN_REQUEST);
        h.sender.modifyCtrlSession(BJCastSender.BJCAST_SENDER_CTRL_NOTIFY_ROTAION_90); // render-prefer: not sent
        h.sender.setResolutionStrategy(BJCastSender.BJCAST_SENDER_RESOLUTION_STRATEGY_SENDER_PFEFER_WITH_ROTATION);
        h.sender.modifyCtrlSession(BJCastSender.BJCAST_SENDER_CTRL_NOTIFY_ROTAION_0);
        // The full-screen request goes out as "modify 0" and rotation 0 as "modify 3". Rotation 90
        // sends nothing, so the two takes match the first and third calls.
        assertEquals("modify 0", receiver.events.take());
        assertEquals("modify 3", receiver.events.take());

        receiver.requestIFrame();
        // The track string "1280,720,1,25,2000" comes out in the log as width 1280, height 720,
        // frame rate 25 and bitrate 2000 × 1000.
        receiver.update("1280,720,1,25,2000");
        assertEquals("updated 0", receiver.events.take());
        assertTrue(logged("reqIFrame in recorder"));
        assertTrue(logged("oncall updateMediaFormat width: 1280 height: 720 frameRate: 25 bitrate: 2000000"));
        assertEquals(25, h.sender.onGetVideoTrackInfo().getFrameRate());

        receiver.silent = true;
        h.expect("heartbeatLost 1");
        receiver.silent = false;
        String e;
        while ((e = h.next()).startsWith("heartbeatLost")) { /* more may come before the next ping */ }
        assertEquals("heartbeatRecovered", e);

        // Closing only the media channel stops the capture and then clears the track info. The
        // track is polled up to 100 × 10 ms because it drops after captureStop.
        receiver.closeMedia();
        h.expect("captureStop"); // the capture stops first, then the track is dropped
        for (int i = 0; i < 100 && h.sender.onGetVideoTrackInfo() != null; i++) Thread.sleep(10);
        assertEquals(null, h.sender.onGetVideoTrackInfo());
        h.sender.destroyCtrlSession();
        assertEquals("bye", receiver.events.take());
    }

    /** A receiver that answers the probe over UDP only (no HTTP on 8185), or stays silent. */
    @Test
    public void udpProbeEndsAfterAnAnsweredRoundOrItsTimeouts() throws Exception {
        // Each datagram's source port is queued, and `answer` decides whether the socket replies.
        LinkedBlockingQueue<Integer> ports = new LinkedBlockingQueue<>();
        AtomicBoolean answer = new AtomicBoolean(true);
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.22", ReceiverStandIn.PROBE_PORT))) {
            new Thread(() -> {
                byte[] b = "{\"DeviceName\":\"tv\",\"DeviceId\":\"rcv-2\",\"ft\":\"3\"}".getBytes();
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                        udp.receive(p);
                        ports.add(p.getPort());
                        if (answer.get()) udp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                    }
                } catch (java.io.IOException closed) {
                    // the test is over
                }
            }).start();
            SenderHarness h = new SenderHarness(SenderHarness.para(false, 1));
            h.sender.probeReceiver("127.0.0.22");
            // The reply has only a name, an id and ft, so the event shows res 0, fps 60 and
            // orientation 0 for the missing fields.
            h.expect("probe tv rcv-2 ft 3 res 0 fps 60 orientation 0");
            // one round of three datagrams, answered: no further round, and its socket is released
            int port = ports.take();
            ports.poll(1, TimeUnit.SECONDS);
            ports.poll(1, TimeUnit.SECONDS);
            assertNull(ports.poll(1500, TimeUnit.MILLISECONDS));
            // Binding a new socket to the probe's source port would throw if the sender still held
            // it.
            new DatagramSocket(port).close();
            // unanswered: each of the three rounds ends after its wait, so all nine datagrams go out
            answer.set(false);
            h.sender.probeReceiver("127.0.0.22");
            h.expect("probeErr -1");
            // Each of the nine datagrams must arrive within 2.5 s of the one before.
            for (int i = 0; i < 9; i++) assertNotNull(ports.poll(2500, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void mediaOpenedByItsPortsAloneStartsAnH264Capture() throws Exception {
        installEncoder();
        // This socket accepts the session but never writes, so the sender gets no track from it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SenderHarness h = new SenderHarness(SenderHarness.para(false, 1));
            h.sender.createCtrlSession(projection(), session(silent.getLocalPort(), ""));
            Socket link = silent.accept(); // the receiver took the session and offers no track yet
            assertEquals(0, BJCastModule.getInstance().updateMediaChannel(new VideoTrackInfo(1280, 720, 1, 30, 2000))); // no media yet: not applied
            // it opens the channel by its ports alone: no track is stored, H.264 starts
            assertEquals(0, BJCastModule.getInstance().openMediaChannel("127.0.0.1", 30002, 30004));
            h.expect("success");
            // With no stored track, the capture's MIME_TYPE field read by reflection is H.264.
            assertEquals("video/avc", ReflectionHelpers.getField(capture(h.sender), "MIME_TYPE"));
            h.sender.destroyCtrlSession();
            h.expect("captureStop");
            link.close();
        }
    }

    /** The capture consent's projection, as the system hands it. */
    static MediaProjection projection() {
        // RESULT_OK with AppHost's consent result gives a projection as the system would after the
        // user agrees.
        return RuntimeEnvironment.getApplication().getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, AppHost.consentResult());
    }

    /** The encoder's output format, with csd-0 only as H.265 gives it, then one encoded unit through the capture's codec callback. */
    static void feed(MediaCodec codec, byte[] csd0, byte[] unit) throws InterruptedException {
        MediaFormat format = MediaFormat.createVideoFormat("video/hevc", 48, 32);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
        // CastScreenTest.feed sends the unit through the codec and the capture's callback.
        CastScreenTest.feed(codec, format, unit);
    }

    /**
     * Passed as a single csd-0 buffer; the HEVC test expects the receiver to count it as NAL types
     * 32, 33 and 34.
     */
    static final byte[] VPS_SPS_PPS = {0, 0, 0, 1, 0x40, 1, 0x0c, 0, 0, 0, 1, 0x42, 1, 1, 0, 0, 0, 1, 0x44, 1, (byte) 0xc1};

    /**
     * Waits up to 300 × 10 ms without failing, so a shortfall shows up in the assertion that
     * follows.
     */
    private void waitNalUnits(int n) throws InterruptedException {
        for (int i = 0; i < 300 && receiver.nalTypes.size() < n; i++) Thread.sleep(10);
    }

    /** An H.265 cast: the capture starts only with an encoder for its type, key frames carry the parameter sets, a repeated track update keeps it running. */
    @Test
    public void hevcCastStartsOnlyWithAnEncoderAndKeepsItsCaptureOnAnUnchangedUpdate() throws Exception {
        // Only an HEVC encoder is registered here, so a ScreenCapture without the HEVC setting
        // cannot start.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hevc.enc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 3840, 2160)).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        ShadowMediaCodec.addEncoder("video/hevc", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        assertFalse(new ScreenCapture(null, 1920, 1080, 4000000, 30, 1, projection(), 10, null, false).start()); // no H.264 encoder
        receiver("").codecs = 2;
        SenderHarness h = new SenderHarness(SenderHarness.para(false, 3));
        h.sender.createCtrlSession(projection(), session(receiver.getCtrlPort(), ""));
        h.expect("success");
        Object capture = capture(h.sender);
        // an IDR behind a 3-byte start code goes out after VPS, SPS and PPS
        feed(ReflectionHelpers.getField(capture, "encoder"), VPS_SPS_PPS, new byte[]{0, 0, 1, 0x26, 1, (byte) 0xaf, 0x10});
        waitNalUnits(4);
        // The IDR, type 19, arrives after the three parameter sets.
        assertEquals(Arrays.asList(32, 33, 34, 19), receiver.nalTypes);
        receiver.events.clear();
        receiver.update("1920,1080,2,25,2000");
        assertEquals("updated 0", receiver.events.take());
        // The encoder is read after the first update, which changed the track, so the repeated
        // update can be checked against this same instance.
        MediaCodec rebuilt = ReflectionHelpers.getField(capture, "encoder");
        receiver.update("1920,1080,2,25,2000"); // the same track again: the capture keeps its encoder
        assertEquals("updated 0", receiver.events.take());
        assertNotNull(rebuilt);
        assertSame(rebuilt, ReflectionHelpers.getField(capture, "encoder"));
        // A unit behind a 4-byte start code, counted by the receiver as type 1.
        feed(rebuilt, VPS_SPS_PPS, new byte[]{0, 0, 0, 1, 0x02, 1, (byte) 0xd0});
        waitNalUnits(5);
        assertEquals(Arrays.asList(32, 33, 34, 19, 1), receiver.nalTypes);
        h.sender.destroyCtrlSession();
    }

    /** The capture that paces frames through EGL (chosen below Android 10), at frame rate 0 where no render thread runs. */
    @Test
    public void glCaptureAtFrameRateZeroSendsHevcKeyFramesAndTakesUpdatesInBps() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        // Frame rate 0 means no render thread runs. The callback keeps a copy of only the first
        // len bytes of each buffer.
        GLScreenCapture capture = new GLScreenCapture(null, 1920, 1080, 2000000, 0, 1, projection(), 10, new ScreenCaptureCallback() {
            @Override public void onVideoCaptured(byte[] buf, int len, long pts) { sent.add(Arrays.copyOf(buf, len)); }
            @Override public void onAudioCaptured(byte[] buf, int len, long pts) { }
            @Override public void onCaptureStop() { }
        }, true);
        assertFalse(new GLScreenCapture(null, 0, 1080, 2000000, 0, 1, projection(), 10, null, true).start()); // no display of width 0
        assertTrue(capture.start());
        // no render thread at frame rate 0: the encoder's output comes through its callback
        byte[] idr = {0, 0, 0, 1, 0x26, 1, (byte) 0xaf};
        feed(ReflectionHelpers.getField(capture, "encoder"), VPS_SPS_PPS, idr);
        // The expected key frame is the 21 bytes of parameter sets followed by the 7-byte IDR: one
        // 28-byte buffer in a single delivery.
        byte[] keyFrame = Arrays.copyOf(VPS_SPS_PPS, VPS_SPS_PPS.length + idr.length);
        System.arraycopy(idr, 0, keyFrame, VPS_SPS_PPS.length, idr.length);
        assertEquals(1, sent.size());
        assertArrayEquals(keyFrame, sent.get(0));
        capture.updateMediaChannel(new VideoTrackInfo(1280, 720, 2, 0, 3000));
        MediaCodec encoder = ReflectionHelpers.getField(capture, "encoder");
        // The track's bitrate of 3000 reaches the encoder multiplied by 1000, as 3,000,000.
        assertEquals(3000000, encoder.getInputFormat().getInteger(MediaFormat.KEY_BIT_RATE));
        capture.updateMediaChannel(new VideoTrackInfo(1280, 720, 2, 0, 3000)); // unchanged: the capture keeps its encoder
        assertSame(encoder, ReflectionHelpers.getField(capture, "encoder"));
        capture.stop();
    }
}
