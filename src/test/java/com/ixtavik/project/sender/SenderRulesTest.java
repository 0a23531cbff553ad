/*
 * Checks three rules of BJCastSender through its own methods. The first is the output size
 * calcTargetResolution picks under the two resolution strategies. The second is the video tracks
 * offered for a codec mask, given the receiver's limits and the scene configuration. The third is
 * the codes onUpdateMediaChannel returns for tracks out of bounds. Receiver limits are put in
 * place by starting a control session towards a port with no listener; the session fails, yet the
 * limits it carried remain in the sender.
 */
package com.ixtavik.project.sender;

import static org.junit.Assert.assertEquals;

import com.ixtavik.project.media.VideoTrackInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import unnamed.SceneConfig;

/** The rules the cast jobs rest on: target size, offer (limits and scene), update bounds. */
@RunWith(RobolectricTestRunner.class)
public class SenderRulesTest {

    private static String size(ResolutionPara r) {
        return r.getWidth() + "x" + r.getHeight();
    }

    @Test
    public void targetResolutionFollowsStrategyAndLimit() {
        BJCastSender s = new SenderHarness(SenderHarness.para(false, 1)).sender;
        ResolutionPara p1080 = new ResolutionPara(1920, 1080);
        // render-prefer, landscape render: turned and cropped to 16:9
        assertEquals("1920x1080", size(s.calcTargetResolution(new ResolutionPara(1080, 2400), p1080)));
        assertEquals("1920x1080", size(s.calcTargetResolution(new ResolutionPara(1920, 1200), p1080)));
        assertEquals("1280x720", size(s.calcTargetResolution(new ResolutionPara(1920, 1080), new ResolutionPara(1280, 720))));
        // sender-prefer: aspect kept, the limit turned for a portrait source, odd sides rounded down
        s.setResolutionStrategy(BJCastSender.BJCAST_SENDER_RESOLUTION_STRATEGY_SENDER_PFEFER_WITH_ROTATION);
        // Portrait 1080x2400 is checked against the limit turned to 1080x1920: the height fills
        // 1920 and the width becomes 1080 * 1920 / 2400 = 864.
        assertEquals("864x1920", size(s.calcTargetResolution(new ResolutionPara(1080, 2400), p1080)));
        // 1001 * 1920 / 3000 = 640.64, which comes down to the even 640.
        assertEquals("640x1920", size(s.calcTargetResolution(new ResolutionPara(1001, 3000), p1080)));
        // A 16:9 source larger than the limit scales to it exactly: 2560x1440 times 0.75 is
        // 1920x1080. A source within the limit, as in the next line, keeps its size.
        assertEquals("1920x1080", size(s.calcTargetResolution(new ResolutionPara(2560, 1440), p1080)));
        assertEquals("1280x720", size(s.calcTargetResolution(new ResolutionPara(1280, 720), p1080)));
    }

    /** Starts a session towards a closed port, so only the receiver limits it was given take effect. */
    private static BJCastSender towards(SenderHarness h, int maxResolution, int maxFramerate) throws Exception {
        // Binding to port 0 takes a free port and the try block closes it again, so the later
        // connect is refused and the sender reports failure -6, which towards waits for.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        h.sender.createCtrlSession(null, new BJCastSessionPara(new BJCastRender("r", "tv", "127.0.0.1", port,
                "_bjcast2._tcp.", 0, maxResolution, maxFramerate), "", "user"));
        h.expect("failed -6");
        return h.sender;
    }

    private static String offer(BJCastSender s, int codecs) {
        StringBuilder b = new StringBuilder();
        for (VideoTrackInfo t : s.onGetSupportVideoCodecInfo(codecs)) {
            b.append(t.getWidth()).append('x').append(t.getHeight()).append(" c").append(t.getVideoCodecType())
                    .append(' ').append(t.getFrameRate()).append("fps ").append(t.getBitrateKbps()).append("kbps;");
        }
        return b.toString();
    }

    @Test
    public void offerFollowsReceiverLimitsAndScene() throws Exception {
        SenderHarness h = new SenderHarness(SenderHarness.para(false, 3));
        BJCastSender s = towards(h, 9, 5); // unknown resolution code -> 1080P, fps raised to 10
        assertEquals(10, s.getRemoteReceiverMaxFps());
        assertEquals("1920x1080 c1 30fps 4000kbps;1920x1080 c2 30fps 2000kbps;", offer(s, 3));
        assertEquals("1920x1080 c2 30fps 2000kbps;", offer(s, 2));
        // A mask of 4 shares no bit with the configured flags 3, and the result is null, not an
        // empty array.
        assertEquals(null, s.onGetSupportVideoCodecInfo(4));
        // The same harness runs a second session. 100 fps comes out as 60, and at 720P each
        // codec's bitrate is half of the 1080P one: 2000 and 1000.
        towards(h, BJCastSender.BJCAST_RENDER_MAX_RESOLUTION_720P, 100);
        assertEquals(60, s.getRemoteReceiverMaxFps());
        assertEquals("1280x720 c1 30fps 2000kbps;1280x720 c2 30fps 1000kbps;", offer(s, 3));
        // the user's scene (high quality) wins over the default scene
        s.setUserSceneConf(SceneConfig.createUserSceneConf(RuntimeEnvironment.getApplication(), 2));
        assertEquals("1280x720 c1 30fps 3000kbps;1280x720 c2 30fps 1500kbps;", offer(s, 3));
        // An empty scene string leaves the high-quality values of the user scene in force.
        s.setUserSceneConf("");
        assertEquals("1280x720 c1 30fps 3000kbps;1280x720 c2 30fps 1500kbps;", offer(s, 3));
    }

    @Test
    public void updateMediaChannelRejectsOutOfBoundsTracks() {
        BJCastSender s = new SenderHarness(SenderHarness.para(false, 1)).sender;
        // Return codes by field: 1 for a frame rate out of range (61 and 2), 2 for a bitrate out
        // of range (199 and 20001 kbps), 3 for codec type 4.
        assertEquals(1, s.onUpdateMediaChannel(new VideoTrackInfo(1280, 720, 1, 61, 2000)));
        assertEquals(1, s.onUpdateMediaChannel(new VideoTrackInfo(1280, 720, 1, 2, 2000)));
        assertEquals(2, s.onUpdateMediaChannel(new VideoTrackInfo(1280, 720, 1, 30, 199)));
        assertEquals(2, s.onUpdateMediaChannel(new VideoTrackInfo(1280, 720, 1, 30, 20001)));
        assertEquals(3, s.onUpdateMediaChannel(new VideoTrackInfo(1280, 720, 4, 30, 2000)));
    }
}
