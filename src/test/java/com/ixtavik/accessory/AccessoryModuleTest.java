/*
 * Drives AccessoryModule through its public calls against a UsbPeer that plays the USB host over a
 * socket. It checks permission and login, the segment size agreed at login, session control in
 * both directions, video, audio and HEVC frame output, capture start and stop, a broken link and
 * malformed input. Module callbacks land as strings in the events queue and are read with event();
 * what the peer receives is read per channel with next(). setUp clears the peer state and
 * registers an encoder, and tearDown resets the connection, audio switch and module, so the
 * singleton carries nothing into the next test.
 */
package com.ixtavik.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.os.SystemClock;

import com.ixtavik.accessory.callback.AccessoryModuleCallback;
import com.ixtavik.accessory.callback.MediaCallback;
import com.ixtavik.accessory.common.UsbConstants;
import com.ixtavik.accessory.core.AccessoryConnectManager;
import com.ixtavik.accessory.core.BJCapturePara;
import com.ixtavik.accessory.encode.AudioCapture;
import com.ixtavik.accessory.encode.ScreenCapture;
import com.ixtavik.bjcastsender.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import usbpeer.UsbPeer;

/** The accessory jobs through AccessoryModule's public calls, with the UsbPeer stand-in as the USB host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PeerUsbManager.class, AccessoryModuleTest.CaptureAudioManager.class})
public class AccessoryModuleTest {
    /** The audio service's part in playback capture: it takes the capture's audio policy. */
    @Implements(AudioManager.class)
    public static class CaptureAudioManager extends ShadowAudioManager {
        /**
         * Playback capture registers an audio policy with the audio service; this gives the policy
         * a registration and reports SUCCESS, as the service does when it accepts one.
         */
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            policy.setRegistration("playback-capture");
            return AudioManager.SUCCESS;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // A singleton that outlives each test, which is why tearDown undoes its init, audio switch and
    // connection.
    private final AccessoryModule module = AccessoryModule.getInstance();
    private final UsbAccessory accessory = new UsbAccessory("maker", "model", "desc", "1.0", "uri", "1");
    // Callback reports in order of arrival, as "open <state>" or "ctrl <type>", filled from
    // whatever thread the module calls back on.
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private UsbPeer peer;

    @Before
    public void setUp() {
        // Static fields of the USB manager; they are cleared so a peer or permission request from
        // an earlier test is not taken for this one's.
        PeerUsbManager.peer = null;
        PeerUsbManager.permissionRequest = null;
        // an encoder with output buffers that hold a test frame; its output comes from encode()
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 128 * 1024, (in, out) -> { }));
        // Codec type 1 comes back in videoInfo as videoCodecType 1; 2064 is the local maximum
        // segment size, to which loginSetsSegmentSize sees a larger request cut down.
        module.init(app, new BJCapturePara(1280, 720, 1, 4000000, 30, 2), 2064);
        module.setModuleCallback(new AccessoryModuleCallback() {
            public void onOpenAccessory(int state) {
                events.add("open " + state);
            }

            public void onNotifyCtrlType(int msgType) {
                events.add("ctrl " + msgType);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        AccessoryConnectManager.getInstance().reset();
        // Returns the singleton's audio switch to off before the next test.
        module.setEnableAudio(false);
        module.unInit(app);
        if (peer != null)
            peer.close();
    }

    private String event() throws InterruptedException {
        // Returns null after 5 s with no event, so an assertEquals on it fails instead of the test
        // hanging.
        return events.poll(5, TimeUnit.SECONDS);
    }

    /** The next message the peer got on a channel (others skipped), or null. */
    private UsbPeer.Msg next(int channel) throws InterruptedException {
        // peer.next waits up to 5000 ms per message; messages on other channels, such as audio
        // while video is awaited, are consumed and lost.
        for (UsbPeer.Msg m; (m = peer.next(5000)) != null; )
            if (m.channel == channel)
                return m;
        return null;
    }

    private void connect(Integer maxPackageSize) throws Exception {
        ((PeerUsbManager) Shadow.extract(app.getSystemService(Context.USB_SERVICE))).grantPermission(accessory);
        assertEquals(0, module.openAccessory(accessory));
        peer = PeerUsbManager.peer;
        // The peer sends its maxPackageSize, or none for null; the module reports state 0 and
        // answers LoginRsp on channel 0, which callers consume with next(0).
        peer.login(maxPackageSize);
        assertEquals("open 0", event());
    }

    /** A projection as the system hands it, from the capture consent's result. */
    private MediaProjection projection() {
        // Each call builds a new projection whose stop adds "projection stopped" to events; the
        // session tests wait for that.
        return app.getSystemService(MediaProjectionManager.class).getMediaProjection(android.app.Activity.RESULT_OK,
                AppHost.consentResult(() -> events.add("projection stopped")));
    }

    /** The encoder delivers an encoded frame to the capture, as its output buffer 0. */
    private void encode(byte[] frame) {
        // The session's capture and its encoder are private, so they are reached by reflection.
        Object capture = ReflectionHelpers.getField(AccessoryConnectManager.getInstance(), "screenCapture");
        MediaCodec encoder = ReflectionHelpers.getField(capture, "encoder");
        shadowOf(Looper.getMainLooper()).idle(); // the encoder's start-up events
        // The frame is written at position 0 of output buffer 0; the buffer's 128 * 1024 =
        // 131072-byte capacity from setUp holds the 100000-byte test frame.
        encoder.getOutputBuffer(0).clear().put(frame);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, frame.length, 0, 0);
        // The shadow keeps the callback that the capture set, so calling it directly delivers the
        // buffer synchronously on the test thread.
        MediaCodec.Callback callback = ReflectionHelpers.getField(Shadow.extract(encoder), "callback");
        callback.onOutputBufferAvailable(encoder, 0, info);
    }

    @Test
    public void openAsksPermissionThenLogsIn() throws Exception {
        // Without permission, openAccessory still returns 0 but only files a request; no link is
        // opened until the answer comes.
        assertEquals(0, module.openAccessory(accessory));
        assertNull(PeerUsbManager.peer);
        ((PeerUsbManager) Shadow.extract(app.getSystemService(Context.USB_SERVICE))).grantPermission(accessory);
        answerPermission(true);
        peer = PeerUsbManager.peer;
        peer.login(1024);
        assertEquals("open 0", event());
        // The response repeats 1024 because it is below the local 2064.
        assertEquals("{\"cmd\":\"LoginRsp\",\"maxPackageSize\":1024}", next(0).text());
        // A second open while connected is refused with -1.
        assertEquals(-1, module.openAccessory(accessory));
    }

    @Test
    public void sessionSendsVideoInfoThenFramesAndAudio() throws Exception {
        connect(1024);
        // Discards the LoginRsp so that channel 0 next holds videoInfo.
        next(0);
        byte[] pcm = {(byte) 0xE8, 0x03, 0x18, (byte) 0xFC}; // samples 1000 and -1000, little-endian
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                System.arraycopy(pcm, 0, data, offset, pcm.length);
                SystemClock.sleep(20); // real time: a read waits for the next period
                return pcm.length;
            }
        });
        // Audio is enabled and the gain set before startSession, and the audio check below expects
        // samples at gain 0.5.
        module.setEnableAudio(true);
        module.setVolume(0.5f); // the app's volume sync sets the gain
        new ScreenCapture(projection(), new BJCapturePara(1280, 720, 2, 4000000, 30, 2)); // an earlier HEVC capture: this one stays H.264
        module.startSession(projection());
        // videoInfo arrives on channel 0 before any frame, carrying codec type 1 from setUp
        // despite the HEVC capture just built.
        assertEquals("{\"cmd\":\"videoInfo\",\"videoWidth\":1280,\"videoHeight\":720,\"videoCodecType\":1}", next(0).text());
        // A non-null virtual display shows that the capture started on the projection.
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(AccessoryConnectManager.getInstance(), "screenCapture"), "mVirtualDisplay"));
        byte[] frame = new byte[100000]; // more segments than a channel's 60 queued ones
        frame[3] = 1;
        frame[4] = 0x41; // start code and a non-IDR slice
        for (int i = 5; i < frame.length; i++)
            frame[i] = (byte) i;
        encode(frame);
        // The 100000 bytes reach the peer as one message, which needs every segment although there
        // are more than a channel queues at once.
        UsbPeer.Msg video = next(2);
        assertArrayEquals(frame, video.data);
        // 100000 / 1008 = 99.2, so there are 99 full segments and a 100th carrying the last 208
        // bytes; each 1024-byte segment holds 16 bytes besides frame data.
        assertEquals(100, video.segments); // 1008 bytes each at the negotiated 1024
        assertEquals(0, video.ts); // the first frame's timestamp
        encode(new byte[]{0x41, 1}); // no start code: H.264 puts one in front
        video = next(2);
        // A 3-byte start code 0,0,1 is prepended here, while the 4-byte code already present in
        // the first frame was left as it was.
        assertArrayEquals(new byte[]{0, 0, 1, 0x41, 1}, video.data);
        assertTrue(video.ts > 0); // microseconds since the first frame
        // Audio keeps arriving every read period, so a message is found here even though next(2)
        // consumed earlier ones.
        UsbPeer.Msg audio = next(1);
        // Only the first 4 bytes, one read's worth, are compared: 1000 × 0.5 = 500 = 0x01F4 and
        // -1000 × 0.5 = -500 = 0xFE0C, both little-endian.
        assertArrayEquals(new byte[]{(byte) 0xF4, 0x01, 0x0C, (byte) 0xFE}, java.util.Arrays.copyOf(audio.data, 4)); // 500 and -500: gain 0.5
    }

    @Test
    public void failedCaptureSetupReportsFalseAndReleasesTheEncoder() {
        ScreenCapture capture = new ScreenCapture(projection(), new BJCapturePara(0, 720, 1, 4000000, 30, 2));
        assertFalse(capture.onStart()); // a virtual display of width 0 cannot be made
        // The failed onStart also leaves the capture's encoder field null.
        assertNull(ReflectionHelpers.getField(capture, "encoder"));
    }

    @Test
    public void hevcKeyFrameBehindAShortStartCodeGetsTheParameterSets() {
        // Registers an HEVC encoder with the same buffer sizes alongside setUp's H.264 one, for
        // codec type 2.
        ShadowMediaCodec.addEncoder("video/hevc", new ShadowMediaCodec.CodecConfig(8192, 128 * 1024, (in, out) -> { }));
        ScreenCapture capture = new ScreenCapture(projection(), new BJCapturePara(1280, 720, 2, 4000000, 30, 2));
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        capture.setMediaCallback(new MediaCallback() {
            public void onVideoFrame(byte[] data, int len, long pts) {
                frames.add(data);
            }

            public void onAudioFrame(byte[] data, int len, long pts) { }
        });
        assertTrue(capture.onStart());
        MediaCodec encoder = ReflectionHelpers.getField(capture, "encoder");
        MediaCodec.Callback callback = ReflectionHelpers.getField(Shadow.extract(encoder), "callback");
        MediaFormat format = MediaFormat.createVideoFormat("video/hevc", 1280, 720);
        // csd-0 holds the parameter set behind a 4-byte start code; in H.265 the NAL header byte
        // 0x40 gives type 0x40 >> 1 = 32, a VPS.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x40, 1}));
        // The format must reach the capture before the frame, so that it has csd-0 to prepend.
        callback.onOutputFormatChanged(encoder, format);
        encoder.getOutputBuffer(0).clear().put(new byte[]{9, 9, 0, 0, 1, 0x26, 1}); // an IDR at offset 2
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 2 and size 5 select 0,0,1,0x26,1 and skip the two 9s; 0x26 >> 1 = 19, IDR_W_RADL,
        // a key frame.
        info.set(2, 5, 0, 0);
        callback.onOutputBufferAvailable(encoder, 0, info);
        // The 6 bytes of csd-0 come first, then the 5 frame bytes with their 3-byte start code
        // unchanged: 11 bytes.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x40, 1, 0, 0, 1, 0x26, 1}, frames.poll());
        capture.onStop();
    }

    @Test
    public void audioCaptureSkipsReadErrorsAndStopsAtOnce() throws Exception {
        BlockingQueue<Integer> lengths = new LinkedBlockingQueue<>();
        MediaCallback callback = new MediaCallback() {
            public void onVideoFrame(byte[] data, int len, long pts) { }

            public void onAudioFrame(byte[] data, int len, long pts) {
                lengths.add(len);
            }
        };
        // Reads cycle through one 4-byte success and two error codes, so only every third read
        // yields audio.
        int[] reads = {4, AudioRecord.ERROR_DEAD_OBJECT, AudioRecord.ERROR};
        AtomicInteger count = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read takes 5 ms of real time, so a stop can land while a read is under way.
                SystemClock.sleep(5);
                return reads[count.getAndIncrement() % reads.length];
            }
        });
        MediaProjection projection = projection();
        // Runs twenty start and stop pairs in a row; a stop that waited on a read loop that never
        // ends would leave this thread running.
        Thread startStop = new Thread(() -> {
            for (int i = 0; i < 20; i++) {
                AudioCapture audio = new AudioCapture(projection, callback);
                audio.onStart();
                audio.onStop();
            }
        });
        // A daemon thread, so that a stuck thread cannot keep the test JVM from exiting after the
        // assertion fails.
        startStop.setDaemon(true);
        startStop.start();
        // Waits at most 10 s; if the thread is still alive after that, some stop did not return.
        startStop.join(10000);
        assertFalse("a stop right after the start ends the capture", startStop.isAlive());
        // Drops frames from the twenty short captures so that only the fresh capture's frames are
        // counted.
        lengths.clear();
        AudioCapture audio = new AudioCapture(projection, callback);
        audio.onStart();
        // count was advanced by the earlier captures, so the cycle may start at an error; three
        // 4-byte frames within 5 s each still require the errors to be skipped without ending the
        // capture.
        for (int i = 0; i < 3; i++)
            assertEquals(4, (int) lengths.poll(5, TimeUnit.SECONDS)); // the failed reads between are skipped
        audio.onStop();
    }

    private void answerPermission(boolean granted) throws Exception {
        // Sends the kept PendingIntent with the accessory and the answer as extras, as the
        // system's permission reply does.
        PeerUsbManager.permissionRequest.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // The module's receiver for the reply runs on the main looper, so the looper must be
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionDeniedReportsMinus3() throws Exception {
        assertEquals(0, module.openAccessory(accessory));
        answerPermission(false);
        // A denied answer is reported through onOpenAccessory with USB_DEVICE_PERMISSION_DENIED,
        // and no accessory is opened.
        assertEquals("open " + UsbConstants.USB_DEVICE_PERMISSION_DENIED, event());
        assertNull(PeerUsbManager.peer);
    }

    @Test
    public void loginSetsSegmentSize() throws Exception {
        connect(4096); // larger than the local 2064: kept at 2064
        UsbPeer.Msg rsp = next(0);
        assertEquals("{\"cmd\":\"LoginRsp\",\"maxPackageSize\":2064}", rsp.text());
        assertEquals(2064, rsp.segmentSize);
        peer.login(1024); // smaller: taken
        // Each new login is reported again as "open 0" before its LoginRsp, and the segment size
        // follows the newest request.
        assertEquals("open 0", event());
        assertEquals(1024, next(0).segmentSize);
        peer.login(null); // none: 16384
        assertEquals("open 0", event());
        rsp = next(0);
        assertEquals("{\"cmd\":\"LoginRsp\",\"maxPackageSize\":16384}", rsp.text());
        assertEquals(16384, rsp.segmentSize);
    }

    @Test
    public void peerControlsTheSession() throws Exception {
        connect(null);
        next(0);
        module.startSession(projection());
        // Discards videoInfo.
        next(0);
        peer.ctrlSession(5);
        assertEquals("ctrl 5", event());
        peer.reqIFrame(); // within 2 s of the capture's start: not passed on
        // Sleeps in real time past 2 s from the capture's start, so the second request is passed
        // on.
        Thread.sleep(2100);
        peer.reqIFrame();
        // ctrlSession(6) follows the request on the same link, so waiting for "ctrl 6" ensures the
        // request was handled before the log is counted.
        peer.ctrlSession(6);
        assertEquals("ctrl 6", event());
        // Exactly one key-frame request reached the capture, and it was the second.
        assertEquals(1, ShadowLog.getLogsForTag("ScreenCapture").stream().filter(l -> l.msg.equals("Do reqKeyFrame: now")).count());
        peer.stopSession();
        // A stopSession from the peer stops the projection.
        assertEquals("projection stopped", event());
    }

    @Test
    public void moduleSendsControlAndStop() throws Exception {
        connect(null);
        next(0);
        module.startSession(projection());
        next(0);
        module.modifyCtrlSession(3);
        assertEquals("{\"cmd\":\"CtrlSession\",\"type\":3}", next(0).text());
        module.stopSession();
        assertEquals("projection stopped", event());
        // After stopping, the module tells the peer with stopSession on channel 0.
        assertEquals("{\"cmd\":\"stopSession\"}", next(0).text());
    }

    @Test
    public void brokenLinkReportsOnceAndCloses() throws Exception {
        connect(1024);
        next(0);
        peer.close();
        // With the peer closed, a one-segment read with a 1000 ms limit returns null at end of
        // stream.
        assertNull(AccessoryConnectManager.getInstance().read(UsbPeer.SEGMENT, 1000)); // end of stream: nothing read
        module.modifyCtrlSession(1); // its write meets the broken link
        // The failed write is reported as USB_DEVICE_CONNECTED_FAILED.
        assertEquals("open " + UsbConstants.USB_DEVICE_CONNECTED_FAILED, event());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        // The later detach must add no second report within 300 ms.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(AccessoryConnectManager.getInstance().isConnect());
        // The module closed the accessory's socket descriptor; PeerUsbManager keeps a reference so
        // this can be checked.
        assertFalse(PeerUsbManager.accessoryEndFd.valid());
    }

    @Test
    public void badControlMessagesAreDropped() throws Exception {
        connect(null);
        next(0);
        // An unknown cmd, text that is not JSON and JSON without cmd are each dropped with no
        // event.
        peer.send("{\"cmd\":\"bogus\"}");
        peer.send("not json");
        peer.send("{\"type\":1}");
        // A segment of zeros carries no header and is dropped.
        peer.write(new byte[UsbPeer.SEGMENT]); // no header
        byte[] otherChannel = new byte[UsbPeer.SEGMENT];
        otherChannel[0] = (byte) 0xEF;
        otherChannel[1] = (byte) 0xDC;
        otherChannel[2] = 7;
        otherChannel[3] = 1;
        peer.write(otherChannel);
        peer.send("{\"cmd\":\"CtrlSession\",\"type\":9,\"pad\":\"" + "x".repeat(1500) + "\"}"); // two segments
        assertEquals("ctrl 9", event());
        // "ctrl 9" arrived after all the bad input on the same link, so an empty queue shows that
        // none of that input produced an event.
        assertTrue(events.isEmpty());
    }
}
