/*
 * Drives the app from LauncherActivity to MainActivity through AppHost and checks the main
 * screen's behaviour. It covers the privacy consent and first-run guide, the two-second splash
 * delay, receivers found by mDNS or typed by address, the phone model setting, the USB accessory
 * consent and the release of callbacks on destroy. A test that needs a live receiver starts a
 * ReceiverStandIn on a loopback address at port 8190, and stopReceiver shuts it after the test.
 * Timed steps pair real sleeps for background threads with AppHost.idle for the main looper.
 */
package com.ixtavik.bjcastsender.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtavik.bjcastsender.AppHost;
import com.ixtavik.bjcastsender.BJCastSenderApplication;
import com.ixtavik.bjcastsender.R;
import com.ixtavik.project.sender.BJCastRender;
import com.ixtavik.project.sender.BJCastSender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import stubs.ReceiverStandIn;
import unnamed.AoaStartEvent;
import unnamed.AppSettings;

/** The app's start and its main screen, from LauncherActivity on (issue [app]). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String HOST = "127.0.0.5";
    private ReceiverStandIn receiver;

    @After
    public void stopReceiver() {
        if (receiver != null) receiver.stop();
    }

    private ReceiverStandIn receiver() throws Exception {
        // Each call replaces the field, so only the latest receiver is stopped after the test;
        // only one test here calls it, and only once.
        receiver = new ReceiverStandIn(HOST, 8190, "");
        receiver.start();
        return receiver;
    }

    @Test
    public void privacyConsentAndFirstRunDecideTheScreens() {
        AppHost host = new AppHost();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

        // Disagree closes the app; nothing is stored, so the next start asks again.
        assertNull(host.launch(false));
        assertFalse(prefs.getBoolean("PRIVACY_PERMISSION", false));

        Intent next = host.launch(true);
        assertTrue(prefs.getBoolean("PRIVACY_PERMISSION", false));
        // On the first start after agreeing, the guide comes before the main screen, and its start
        // button then opens MainActivity.
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(GuideActivity.class, next).setup().get().findViewById(R.id.guide_start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // Later starts: no dialog, straight on to the main screen after 2 s.
        ActivityController<LauncherActivity> later = Robolectric.buildActivity(LauncherActivity.class).setup();
        // The delay is 2000 ms: after 1900 ms nothing has started, and the remaining 100 ms lets
        // MainActivity start.
        AppHost.idle(1900);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        AppHost.idle(100);
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.get().isFinishing());
    }

    @Test
    public void splashOpensTheNextScreenOnceAndOnlyWhileShown() {
        AppHost host = new AppHost();
        // agreed, then stopped and restarted within the 2 s: no second dialog, one next screen
        ActivityController<LauncherActivity> splash = Robolectric.buildActivity(LauncherActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_agree).performClick();
        // Leaving and returning within the delay must neither show the consent dialog again nor
        // post a second start; reading the started queue twice proves there was exactly one start.
        splash.pause().stop().restart().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AppHost.idle(2000);
        assertEquals(GuideActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // agreed earlier: left and back within the 2 s, the next screen once
        Robolectric.buildActivity(LauncherActivity.class).setup().pause().stop().restart().resume();
        AppHost.idle(2000);
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // back pressed during the 2 s: nothing opens
        splash = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Pressing back and destroying the activity during the delay drop the pending start, so
        // nothing opens even after the full 2000 ms.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        AppHost.idle(2000);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void mainScreenListsReceiversFoundByMdnsUntilLost() throws Exception {
        AppHost host = new AppHost();
        AppSettings.getInstance().setBitrate("2M");
        MainActivity main = host.start();
        // the listener service initialised the sender with the settings
        assertEquals(2000 * 1000, BJCastSender.getInstance().getConfBitrate());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_help_info).getVisibility());

        android.net.nsd.NsdServiceInfo tv = host.announce(HOST, "Living room", "rcv-5", 8190);
        AppHost.waitRefresh();
        assertEquals(View.GONE, main.findViewById(R.id.ll_help_info).getVisibility());
        // describe renders the screen as text; the announced receiver's row shows its name and
        // then its address, indented four spaces.
        String screen = AppHost.describe(main);
        assertTrue(screen, screen.contains("    Living room " + HOST));

        host.lose(tv);
        AppHost.waitRefresh();
        // Losing the service undoes the announce step: the visible list empties and the help block
        // returns.
        assertEquals(0, main.visibleRenders.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_help_info).getVisibility());
    }

    @Test
    public void typedAddressIsProbedAndItsReceiverBeginsTheShare() throws Exception {
        receiver().name = "Office TV";
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = new AppHost().start();
        ((EditText) main.findViewById(R.id.editText)).setText(HOST);
        // Typing a valid address shows the select_device row with that address before any probe is
        // made.
        assertEquals(View.VISIBLE, main.findViewById(R.id.select_device).getVisibility());
        assertEquals(HOST, ((TextView) main.findViewById(R.id.select_device_ip)).getText().toString());

        main.findViewById(R.id.select_device_status).performClick();
        // The probe runs off the main thread, so waitFor polls until the name the receiver reports
        // appears in the row.
        waitFor(() -> "Office TV".equals(((TextView) main.findViewById(R.id.select_device_name)).getText().toString()));
        // the share begins: the screen-capture consent is asked
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        MediaProjectionManager mpm = main.getSystemService(MediaProjectionManager.class);
        // Only the component is compared, because the expected intent is built fresh from
        // MediaProjectionManager for the check.
        assertEquals(mpm.createScreenCaptureIntent().getComponent(), consent.getComponent());
        assertEquals(MainActivity.SessionState.SESSION_STATE_PREPARING, main.sessionState);
    }

    @Test
    public void unansweredAddressShowsCantFind() throws Exception {
        MainActivity main = new AppHost().start();
        ((EditText) main.findViewById(R.id.editText)).setText(HOST);
        main.findViewById(R.id.select_device_status).performClick();
        // Nothing listens at HOST in this test, so the real sleep gives the probe time to fail
        // before the looper is moved 1000 ms forward.
        Thread.sleep(300);
        AppHost.idle(1000);
        TextView ip = main.findViewById(R.id.select_device_ip);
        assertEquals(main.getString(R.string.cantfind), ip.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.zhuyi).getVisibility());
    }

    @Test
    public void phoneModelIsSavedOnDoneAndShownOnResume() {
        AppHost host = new AppHost();
        MainActivity main = host.start();
        EditText model = main.findViewById(R.id.phonemodel);
        model.setText("Pixel of Ann");
        // The model is stored on the done action; clearing the field afterwards without that
        // action leaves the stored value, which the next resume puts back.
        model.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Pixel of Ann", AppSettings.getInstance().getPhoneModel());
        model.setText("");
        host.main.pause().resume();
        assertEquals("Pixel of Ann", model.getText().toString());
    }

    @Test
    public void refusedUsbCaptureLeavesScanningOpen() {
        AppHost host = new AppHost();
        MainActivity main = host.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        BJCastSenderApplication.instance.getEventBus().postSticky(new AoaStartEvent(0)); // the accessory opened
        AppHost.idle(0);
        ShadowActivity.IntentForResult consent;
        // Results are requested in order, and each is discarded until the one carrying
        // REQUEST_CODE_ACCESSORY, since the screen's start may ask for others first.
        while ((consent = shadowOf(main).getNextStartedActivityForResult()).requestCode != MainActivity.REQUEST_CODE_ACCESSORY) { /* other requests */ }
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the accessory consent returns the session to INIT, and with no session under
        // way the camera button still starts CameraActivity.
        assertEquals(MainActivity.SessionState.SESSION_STATE_INIT, main.sessionState);
        main.findViewById(R.id.camera).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumesLeaveNoTimerThreadAndDestroyReleasesTheWifiRequest() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.start();
        host.main.pause().resume();
        // The real 1.5 s wait gives any timer thread started by the resumes time to end before the
        // thread names are checked.
        Thread.sleep(1500);
        assertTrue("no timer thread is left", Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AOA OPEN")));
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // Counted before destroy; the main screen and the listener each remove one callback, so
        // the count drops by exactly 2.
        int callbacks = shadowOf(connectivity).getNetworkCallbacks().size();
        host.main.pause().stop().destroy();
        host.listener.destroy(); // stopped with the main screen
        assertEquals("the Wi-Fi request's and the listener's callbacks are gone", callbacks - 2, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void rulesTheListRestsOn() throws Exception {
        MainActivity main = new AppHost().start();
        assertTrue(main.isValidIp("192.168.1.5"));
        assertFalse(main.isValidIp("256.1.1.1"));
        assertFalse(main.isValidIp("1.2.3"));
        assertFalse(main.isValidIp(""));
        assertFalse(main.isValidIp(null));

        // a receiver seen again under the same id is merged, not added twice
        main.addOrUpdateRender(new BJCastRender("rcv-1", "TV", "10.0.0.2", 8190, AppHost.SERVICE_TYPE));
        main.addOrUpdateRender(new BJCastRender("rcv-1", "TV renamed", "10.0.0.3", 8190, AppHost.SERVICE_TYPE));
        // the list is rebuilt only while no session is being prepared
        main.sessionState = MainActivity.SessionState.SESSION_STATE_PREPARING;
        AppHost.waitRefresh();
        assertEquals(0, main.visibleRenders.size());
        main.sessionState = MainActivity.SessionState.SESSION_STATE_RELEASED;
        AppHost.waitRefresh();
        // Once the session is released, the refresh shows one row with the later name and address,
        // the second add having replaced the first.
        assertEquals(1, main.visibleRenders.size());
        assertEquals("TV renamed", main.visibleRenders.get(0).getDeviceName());
        assertEquals("10.0.0.3", main.visibleRenders.get(0).getIp());
    }

    private interface Condition { boolean holds(); }

    /**
     * Polls up to 100 times, each with a 30 ms real sleep and 30 ms of looper time, about 3 s in
     * all, then asserts once more so that a timeout fails.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(30);
            AppHost.idle(30);
        }
        assertTrue(condition.holds());
    }
}
