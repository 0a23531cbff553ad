/*
 * Gives each test a BJCastSender re-initialised on the Robolectric application, with this object
 * as its listener, and turns every listener callback into one line of text in a queue. Tests read
 * that queue in order through next or expect. Both pump the main looper while they wait, because
 * the sender delivers some callbacks, such as probe answers, on the main thread.
 */
package com.ixtavik.project.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;

/** Test helper: a fresh BJCastSender whose listener events land in a queue, as text. */
class SenderHarness implements BJCastSenderListener {
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    final BJCastSender sender;

    SenderHarness(BJCastSenderPara para) {
        // Nulls the sender's static instance field before getInstance, so a harness does not pick
        // up the object an earlier test initialised.
        ReflectionHelpers.setStaticField(BJCastSender.class, "instance", null);
        sender = BJCastSender.getInstance();
        sender.init(RuntimeEnvironment.getApplication(), this, para);
    }

    /**
     * Apart from the two arguments every value is fixed: name phone, UDP, realtime mode, 30 fps,
     * 4000000 and 1080P. codecFlags goes into the extension parameters, and the offer test passes
     * 3 to get tracks for codec types 1 and 2.
     */
    static BJCastSenderPara para(boolean autodiscover, int codecFlags) {
        BJCastSenderPara p = new BJCastSenderPara("phone", TranType.UDP, PlayMode.REALTIME, 30, 4000000,
                Resolution.RESOLUTION_1080P, autodiscover);
        p.setExtPara(new BJCastExtPara(false, codecFlags));
        return p;
    }

    /** The next event, idling the main looper (the probe answers there) while waiting. */
    String next() throws InterruptedException {
        // Each round advances the looper's clock by 20 ms and then waits up to 20 ms of real time,
        // so a missing event fails the test after about 10 seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            String e = events.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (e != null) return e;
        }
        fail("no event");
        return null;
    }

    void expect(String event) throws InterruptedException {
        assertEquals(event, next());
    }

    @Override public void onDiscoverRender(BJCastRender r) {
        events.add("discover " + r.getDeviceId() + " " + r.getDeviceName() + " " + r.getIp() + ":" + r.getPort() + " res "
                + r.getMaxResolution() + " fps " + r.getMaxFramerate() + " ft " + r.getFt() + " orientation " + r.getScreenOrientation());
    }
    @Override public void onLostRender(String id) { events.add("lost " + id); }
    @Override public void onProbeRsp(BJCastProbeReceiverRsp r) {
        events.add("probe " + r.getDeviceName() + " " + r.getDeviceID() + " ft " + r.getFt() + " res " + r.getRemoteMaxResolution()
                + " fps " + r.getRemoteMaxFrameRate() + " orientation " + r.getScreenOrientation());
    }
    @Override public void onProbeErr(int err) { events.add("probeErr " + err); }
    @Override public void onCreateCtrlSessionSuccess() { events.add("success"); }
    @Override public void onCreateCtrlSessionFailed(int err) { events.add("failed " + err); }
    @Override public void onNotifyFullScreenStatus(int s) { events.add("fullscreen " + s); }
    @Override public int heartbeatLost(int n) { events.add("heartbeatLost " + n); return 0; }
    @Override public void heartbeatRecovered() { events.add("heartbeatRecovered"); }
    @Override public void onCaptureStop() { events.add("captureStop"); }
}
