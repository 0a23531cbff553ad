package com.ixtavik.bjcastsender;

import static com.ixtavik.bjcastsender.ui.MainActivity.SessionState.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavik.accessory.AccessoryModule;
import com.ixtavik.accessory.PeerUsbManager;
import com.ixtavik.accessory.core.AccessoryConnectManager;
import com.ixtavik.bjcastsender.dialog.CustomChooseEditDialog;
import com.ixtavik.bjcastsender.service.FloatwindowService;
import com.ixtavik.bjcastsender.ui.CameraActivity;
import com.ixtavik.bjcastsender.ui.MainActivity;
import com.ixtavik.project.ctrl.BJCastModule;
import com.ixtavik.project.sender.BJCastSender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.ReceiverStandIn;
import usbpeer.UsbPeer;

import unnamed.AppSettings;
import unnamed.NetworkState;
import unnamed.ScannerEvent;

/** Casting from the main screen, from LauncherActivity on, against the receiver stand-in on 127.0.0.6. */
@RunWith(RobolectricTestRunner.class)
public class CastScreenTest {
    /**
     * The receiver's address, which tests expect in the device IP field and, after reconnecting,
     * in NetworkState.
     */
    static final String IP = "127.0.0.6";
    /**
     * Its app, listener and start are used by nearly every helper below.
     */
    final AppHost host = new AppHost();
    /**
     * Set by listed; volumeChangeReachesBothSenders never sets it, which is why tearDown checks it
     * for null.
     */
    ReceiverStandIn receiver;
    /**
     * Set by listed, or directly from host.start; row, shown, asked and casting all read it.
     */
    MainActivity main;
    /**
     * The capture intent that asked found, cached so that repeated calls do not drain more started
     * activities; consent clears it once it has answered.
     */
    Intent asked;

    @After
    public void tearDown() {
        // The sender singleton outlives the test, so a control session left open here would still
        // be open in the next test.
        BJCastSender.getInstance().destroyCtrlSession();
        if (receiver != null) receiver.stop();
    }

    /** The main screen with the receiver stand-in (ctrl port 8190) announced and listed. */
    MainActivity listed(String pin, boolean overlay) throws Exception {
        // A 3840x2160 AVC format with the High profile at level 5.2 and surface color input is
        // registered as an encoder, so the app finds a codec able to encode the screen.
        MediaFormat f = MediaFormat.createVideoFormat("video/avc", 3840, 2160);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.enc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f).setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        // A pass-through encoder: the lambda copies each input buffer unchanged to the output,
        // which the feed helpers rely on to see their unit come out as the encoded data.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // The overlay switch for each test: false makes the app show its launch prompt, as
        // statusButtonAfterProbeAsksOverlayFirst checks.
        ShadowSettings.setCanDrawOverlays(overlay);
        // The pin is what the receiver demands before it accepts a session;
        // pinDialogCancelThenRightPin passes 1234.
        receiver = new ReceiverStandIn(IP, 8190, pin);
        receiver.start();
        // The receiver is already listening before the app starts, and it is announced only after
        // start, so discovery sees it as a new device.
        main = host.start();
        host.announce(IP, receiver.name, receiver.id, receiver.getCtrlPort());
        // Lets the device list refresh, so that row finds the announced receiver as child 0.
        AppHost.waitRefresh();
        return main;
    }

    View share() {
        return row(R.id.select_device_share);
    }

    /**
     * Returns the view with that id in the first row only, so callers assume a single listed
     * device.
     */
    View row(int id) {
        RecyclerView list = main.findViewById(R.id.devicelist);
        // Robolectric runs no layout pass by itself, so the list is measured at 1080 wide by at
        // most 1920 tall and laid out by hand to create its row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0).findViewById(id);
    }

    /** Whether MainActivity asked for the capture consent (other requests, such as the notification permission, skipped). */
    boolean asked() {
        // Runs only while nothing is cached and compares each request's component with that of the
        // projection manager's capture intent; requests that do not match are consumed and lost.
        for (ShadowActivity.IntentForResult i; asked == null && (i = shadowOf(main).getNextStartedActivityForResult()) != null; )
            if (main.projectionManager.createScreenCaptureIntent().getComponent().equals(i.intent.getComponent())) asked = i.intent;
        return asked != null;
    }

    /** The system's consent screen answers the capture intent: allowed with a projection binder, or refused. */
    void consent(boolean allow) throws InterruptedException {
        // The answer goes back through receiveResult: RESULT_OK with AppHost.consentResult data,
        // or RESULT_CANCELED with null data.
        until("capture consent asked", this::asked);
        shadowOf(main).receiveResult(asked, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? AppHost.consentResult() : null);
        // Clearing the cache lets the next round find the next capture request.
        asked = null;
        AppHost.idle(0);
    }

    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 20 ms, about 20 seconds; idling each round runs the UI work
        // posted in the meantime.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppHost.idle(0);
        }
        // The last check runs outside the loop, so a time-out fails with the given label.
        assertTrue(what, done.getAsBoolean());
    }

    String event() throws InterruptedException {
        // Returns null if nothing arrives within 10 seconds; the idle that follows lets the
        // activity react to what the receiver just did.
        String e = receiver.events.poll(10, TimeUnit.SECONDS);
        AppHost.idle(0);
        return e;
    }

    /** Waits for the receiver stand-in's event (others before it skipped). */
    void expect(String event) throws InterruptedException {
        String e;
        // A time-out returns null and ends the loop, so the assertion below then fails, showing
        // null against the wanted event.
        while ((e = event()) != null && !e.equals(event)) { /* skipped */ }
        assertEquals(event, e);
    }

    /** Taps a button of the service's notification: its PendingIntent (request code = ButtonId) is sent. */
    void notificationButton(int id) throws Exception {
        // FLAG_NO_CREATE looks up the PendingIntent the service already made for this request code
        // instead of making a new one.
        PendingIntent button = PendingIntent.getBroadcast(host.app, id, new Intent("com.notifications.intent.action.ButtonClick"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // Robolectric keeps the Intent object that the service reuses for both buttons; the system keeps a copy of each
        host.app.sendBroadcast(new Intent(shadowOf(button).getSavedIntent()).putExtra("ButtonId", id));
        AppHost.idle(0);
    }

    void home() throws InterruptedException {
        // Home means the casting view is hidden and the cll layout is visible again.
        until("home", () -> !casting() && main.findViewById(R.id.cll).getVisibility() == View.VISIBLE);
    }

    String shown(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The resource name of an image view's picture, else of a view's background. */
    String icon(View v) {
        // The shadow's getCreatedFromResId gives the resource the drawable was loaded from, and
        // its entry name, such as end_share_2, is what the tests compare.
        return host.app.getResources().getResourceEntryName(shadowOf((v instanceof ImageView && ((ImageView) v).getDrawable() != null)
                ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId());
    }

    /** The listener service's foreground notification as shown: title, stop icon, full-screen icon. */
    String notification() {
        // Inflates the notification's RemoteViews into a FrameLayout and joins three parts, for
        // example "<receiver name> icon_stop icon_small" while casting without full screen.
        Notification n = shadowOf(host.listener.get()).getLastForegroundNotification();
        View v = n.contentView.apply(host.app, new FrameLayout(host.app));
        return text(v, R.id.tv_notif) + " " + icon(v.findViewById(R.id.iv_notif_sign)) + " "
                + icon(v.findViewById(R.id.iv_notif_magnify));
    }

    /** The encoder (pass-through) hands the capture an encoded unit, as the system's codec would. */
    static void feed(byte[] unit) throws InterruptedException {
        // The capture's encoder is reached through the private fields recoder, videoPipe,
        // screenCapture and encoder; the 48x32 format with csd-0 and csd-1 buffers is announced
        // before the unit.
        Object pipe = getField(getField(BJCastSender.getInstance(), "recoder"), "videoPipe");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 48, 32);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        feed(getField(getField(pipe, "screenCapture"), "encoder"), format, unit);
    }

    /** The encoder's output format, then one encoded unit, through the capture's codec callback. */
    public static void feed(MediaCodec codec, MediaFormat format, byte[] unit) throws InterruptedException {
        // The callback field is set on the callback's thread, so it is polled up to 200 times at
        // 10 ms, about two seconds, before use.
        MediaCodec.Callback callback = null; // the codec takes it on the callback's thread
        for (int i = 0; i < 200 && (callback = getField(codec, "mCallback")) == null; i++) Thread.sleep(10);
        // The format change comes first, as a real codec reports its output format before it hands
        // over any encoded buffer.
        callback.onOutputFormatChanged(codec, format);
        // The unit is queued as input; the pass-through config then copies it into an output
        // buffer.
        int in = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(in).put(unit);
        codec.queueInputBuffer(in, 0, unit.length, 0, 0);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        while ((out = codec.dequeueOutputBuffer(info, 0)) < 0) Thread.yield();
        // Called directly, in place of the codec's own thread, so the capture sends the unit on to
        // the receiver.
        callback.onOutputBufferAvailable(codec, out, info);
    }

    static String toast() {
        // until compares this with an expected string, so each test sees the latest toast at that
        // moment.
        return ShadowToast.getTextOfLatestToast();
    }

    boolean casting() {
        // The casting view counts as shown only when casting_include is VISIBLE.
        return main.findViewById(R.id.casting_include).getVisibility() == View.VISIBLE;
    }

    String startedService() {
        Intent i;
        // Each class name is followed by a space; the queue is drained, so a second call lists
        // only services started after the first.
        String names = "";
        while ((i = shadowOf(host.app).getNextStartedService()) != null) names += i.getComponent().getClassName() + " ";
        return names;
    }

    /** From the row to the casting view: consent, session and RTP at the receiver, notification, floating window. */
    String castFromRow() throws Exception {
        // Drains the services started earlier, so the value returned at the end holds only those
        // this cast started.
        startedService();
        // Cleared so that the first two events read below belong to this cast.
        receiver.events.clear();
        share().performClick();
        consent(true);
        String hello = event(), track = event();
        // Also checks the order: the hello event must come before the track event.
        assertTrue(hello + " " + track, hello.startsWith("hello ") && track.startsWith("track "));
        until("casting view", this::casting);
        return startedService();
    }

    @Test
    public void startFromRowShowsCastingViewAndNotification() throws Exception {
        listed("", true);
        // The icon turns to end_share_2 at once on the click, before consent is answered.
        share().performClick();
        assertEquals("end_share_2", icon(share()));
        consent(false); // refused: MediaProjectionFailEvent
        assertEquals(SESSION_STATE_RELEASED, main.sessionState);
        assertEquals("start_share_2", icon(share()));
        assertFalse(casting());
        // After the refusal the same row casts again, from the released state.
        String started = castFromRow();
        assertEquals(SESSION_STATE_PREPARED, main.sessionState);
        assertEquals(main.getString(R.string.casting_to), shown(R.id.tv_casting_label));
        assertEquals(receiver.name, shown(R.id.tv_device_name));
        assertEquals(IP, shown(R.id.tv_device_ip));
        // Waiting for 00:00 and then 00:01 shows that the timer really advances.
        until("00:00", () -> shown(R.id.tv_time).equals("00:00"));
        until("00:01", () -> shown(R.id.tv_time).equals("00:01"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_stop).getVisibility());
        assertEquals(receiver.name + " icon_stop icon_small", notification());
        // A virtual display exists, so the capture really started drawing the screen.
        assertNotNull(getField(getField(getField(getField(BJCastSender.getInstance(), "recoder"), "videoPipe"), "screenCapture"), "mVirtualDisplay"));
        feed(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3});
        // Waits until the receiver's nalTypes holds 5 after the unit above was fed through the
        // encoder.
        until("RTP at the receiver", () -> receiver.nalTypes.contains(5));
        System.out.println(AppHost.describe(main) + "receiver: " + receiver.stats());
        // The floating window service starts here because this test grants the overlay permission.
        assertTrue(started, started.contains(FloatwindowService.class.getName()));
    }

    @Test
    public void statusButtonAfterProbeAsksOverlayFirst() throws Exception {
        // A resolvable settings screen is registered, so the overlay permission intent can be
        // started for result.
        Intent settings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + host.app.getPackageName()));
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "OverlaySettings";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(settings, screen);
        listed("", false);
        ShadowDialog.getLatestDialog().findViewById(R.id.overlay_allow).performClick(); // the launch prompt
        // Allowing in the prompt opens the overlay settings screen for a result.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // Typing the address and clicking the status button starts a probe; the wait below needs
        // both the probed name and the dialog, which asks again while the permission is still
        // denied.
        main.ipInput.setText(IP);
        main.findViewById(R.id.select_device_status).performClick();
        until("probe answered", () -> receiver.name.equals(shown(R.id.select_device_name))
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.overlay_deny).performClick();
        // Denying gives the cancelFloat toast and leaves the session released with the start icon.
        assertEquals(main.getString(R.string.cancelFloat), toast());
        assertEquals(SESSION_STATE_RELEASED, main.sessionState);
        assertEquals("start_share_2", icon(main.statusButton));
        ShadowSettings.setCanDrawOverlays(true);
        Thread.sleep(500);
        main.findViewById(R.id.select_device_status).performClick(); // the probed name is shown: no new probe
        // With the permission now granted, the click starts sharing at once and the icon flips
        // before consent.
        assertEquals("end_share_2", icon(main.statusButton));
        consent(true);
        // Only the hello event is checked in this test; the casting view must then name the
        // receiver.
        assertTrue(event().startsWith("hello "));
        until("casting view", this::casting);
        assertEquals(receiver.name, shown(R.id.tv_device_name));
    }

    @Test
    public void pinDialogCancelThenRightPin() throws Exception {
        listed("1234", true);
        // Three rounds: null cancels the dialog, "-7" takes the library's failure path, and "1234"
        // is the right PIN.
        for (String pin : new String[]{null, "-7", "1234"}) {
            share().performClick();
            consent(true);
            until("PIN dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomChooseEditDialog && ShadowDialog.getLatestDialog().isShowing());
            CustomChooseEditDialog dialog = (CustomChooseEditDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.input_pwd), dialog.title_text.getText().toString());
            // Confirming with an empty field gives the pwd_null toast and keeps the dialog open,
            // in every round.
            dialog.dialog_confirm.performClick();
            assertEquals(main.getString(R.string.pwd_null), toast());
            assertTrue(dialog.isShowing());
            if (pin == null) {
                dialog.dialog_cancel.performClick();
                assertFalse(dialog.isShowing());
                assertFalse(BJCastSender.getInstance().haveShareSession());
                assertEquals(SESSION_STATE_RELEASED, main.sessionState);
                assertEquals("start_share_2", icon(share()));
                continue;
            }
            if (pin.equals("-7")) { // the library reports the receiver's PIN time-out
                // Called directly on the module singleton; the idle that follows lets the activity
                // close the dialog on the main thread.
                BJCastModule.getInstance().createCtrlSessionFailed(-7);
                AppHost.idle(0);
                assertFalse(dialog.isShowing());
                assertEquals(main.getString(R.string.pin_time_out), toast());
                assertEquals(SESSION_STATE_RELEASED, main.sessionState);
                continue;
            }
            dialog.name_edit.setText(pin);
            // The right PIN closes the dialog, and the round waits for the casting view.
            dialog.dialog_confirm.performClick();
            assertFalse(dialog.isShowing());
            until("casting view", this::casting);
        }
    }

    @Test
    public void receiverErrorsShowToastAndResetTheRow() throws Exception {
        listed("", true);
        // Each case pairs a receiver error code with the toast it must show; the -6 case is last
        // because it stops the receiver and nothing restarts it.
        Object[][] cases = {{-14, R.string.call_reject}, {-8, R.string.invalid_parameter}, {-6, R.string.call_connect_failed}};
        for (Object[] c : cases) {
            // The receiver rejects the call only for -14 and offers zero codecs only for -8;
            // otherwise it offers 3.
            receiver.reject = (int) c[0] == -14;
            receiver.codecs = (int) c[0] == -8 ? 0 : 3;
            if ((int) c[0] == -6) receiver.stop();
            share().performClick();
            consent(true);
            // The toast text itself tells the three failures apart, while the row must be reset
            // the same way after each of them.
            until("toast " + c[0], () -> main.getString((int) c[1]).equals(toast()));
            assertEquals(SESSION_STATE_RELEASED, main.sessionState);
            assertEquals("start_share_2", icon(share()));
            assertEquals(View.GONE, row(R.id.include_full).getVisibility());
            assertFalse(casting());
            // After each failure the address field, the status button and row selection must all
            // be usable again.
            assertTrue("the user can retry", main.ipInput.isEnabled() && main.statusButton.isClickable() && main.canSelect);
        }
    }

    @Test
    public void eachStopEndsTheSessionAndShowsHome() throws Exception {
        listed("", true);
        // Three view ids and the value 3, which stands for notification button 3; each stop runs
        // in its own fresh cast.
        int[] stops = {R.id.select_device_status, R.id.btn_stop, R.id.select_device_share, 3};
        for (int stop : stops) {
            castFromRow();
            // The row's share button lives in the list, so it is reached through row; the other
            // two views through main.
            if (stop == 3) notificationButton(3);
            else if (stop == R.id.select_device_share) row(stop).performClick();
            else main.findViewById(stop).performClick();
            // The receiver must get bye before the screen returns home and the sender has no share
            // session.
            expect("bye");
            home();
            assertFalse(BJCastSender.getInstance().haveShareSession());
            Thread.sleep(500);
        }
        castFromRow();
        receiver.closeMedia(); // the capture stops
        home();
        // Ending the cast from the capture side also stops the floating window service.
        assertTrue(shadowOf(host.app).getNextStoppedService().getComponent().getClassName().endsWith("FloatwindowService"));
        castFromRow();
        AppHost.projectionCallback.onStop(); // the system ends the projection
        home();
        // Here home comes first and bye is read after it, so the order of the two is not checked.
        expect("bye");
        castFromRow();
        receiver.silent = true; // past the heartbeat limit
        // Nothing is clicked; the cast must end by itself once the receiver stays silent.
        until("heartbeat lost", () -> !casting());
        home();
    }

    @Test
    public void fullScreenFromEachButtonAndFromTheReceiver() throws Exception {
        listed("", true);
        castFromRow();
        // The full-screen button sends modify 0 and the button switches to select_not_full_2 while
        // the notification shows icon_cast.
        main.findViewById(R.id.select_device_full).performClick();
        expect("modify 0");
        assertEquals("select_not_full_2", icon(main.selectDeviceFullButton));
        assertTrue(notification().endsWith("icon_cast"));
        // The row's full button sends modify 1 and both icons go back, so each button toggles the
        // same state.
        row(R.id.notify_full).performClick();
        expect("modify 1");
        assertEquals("select_full_2", icon(row(R.id.notify_full)));
        assertTrue(notification().endsWith("icon_small"));
        // Notification button 2 toggles it again, sending modify 0.
        notificationButton(2);
        expect("modify 0");
        receiver.fullScreen(0); // status 0: full icons
        // Status 0 from the receiver sets fullScreenState to 0; any other status, as 2 below, sets
        // it to 1.
        until("status 0", () -> main.fullScreenState == 0);
        assertEquals("select_full_2", icon(main.selectDeviceFullButton));
        assertTrue(notification().endsWith("icon_small"));
        receiver.fullScreen(2); // any other status: not full
        until("status 2", () -> main.fullScreenState == 1);
        assertEquals("select_not_full_2", icon(main.selectDeviceFullButton));
        assertEquals("select_not_full_2", icon(row(R.id.notify_full)));
        assertTrue(notification().endsWith("icon_cast"));
    }

    void network(NetworkInfo.State state) {
        // The NetworkInfo is always of type Wi-Fi with DetailedState IDLE; only the State passed
        // in changes.
        host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.IDLE, ConnectivityManager.TYPE_WIFI, 0, true, state)));
    }

    @Test
    public void wifiLossEndsTheCastAndClearsTheList() throws Exception {
        listed("", true);
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // Round 0 loses Wi-Fi through a disconnected network state and round 1 through Wi-Fi being
        // disabled.
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                // Round 0 emptied the list, so the receiver is announced again, under the id
                // rcv-2, before the next cast.
                host.announce(IP, receiver.name, "rcv-2", receiver.getCtrlPort());
                AppHost.waitRefresh();
            }
            castFromRow();
            if (round == 0) {
                network(NetworkInfo.State.DISCONNECTED);
            } else {
                shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
                host.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
            }
            AppHost.idle(0);
            expect("bye");
            home();
            // The loss also empties the device list and shows the help layout again.
            assertEquals(0, main.visibleRenders.size());
            assertEquals(View.VISIBLE, main.helpInfoLayout.getVisibility());
        }
        // On reconnecting, NetworkState must take the address from the connection info, which is
        // set before the CONNECTED broadcast is sent.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(IP));
        shadowOf(wifi).setConnectionInfo(info);
        network(NetworkInfo.State.CONNECTED);
        AppHost.idle(0);
        assertEquals(IP, NetworkState.getInstance().getWifiIp());
    }

    void rotate(int rotation) {
        shadowOf(((WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(rotation);
        // The listener service is called directly with the current configuration, as the system
        // would call it after a rotation.
        host.listener.get().onConfigurationChanged(host.app.getResources().getConfiguration());
    }

    static String size() {
        Object pipe = getField(getField(BJCastSender.getInstance(), "recoder"), "videoPipe");
        Object capture = getField(pipe, "screenCapture");
        // Reads the capture's private width and height, for example 320x470 for the screen in
        // portrait.
        return getField(capture, "width") + "x" + getField(capture, "height");
    }

    @Test
    public void rotationFollowsTheResolutionStrategy() throws Exception {
        // Set through AppSettings before the app starts; the later changes go straight to the
        // sender while the cast runs.
        AppSettings.getInstance().setResolutionStrategy(BJCastSender.BJCAST_SENDER_RESOLUTION_STRATEGY_SENDER_PFEFER_WITH_ROTATION);
        listed("", true);
        castFromRow();
        rotate(Surface.ROTATION_90);
        expect("modify 4"); // with-rotation: forwarded
        BJCastSender.getInstance().setResolutionStrategy(BJCastSender.BJCAST_SENDER_RESOLUTION_STRATEGY_RENDER_PFEFER);
        // Render-prefer sends nothing to the receiver when the screen turns.
        rotate(Surface.ROTATION_0); // render-prefer: dropped
        BJCastSender.getInstance().setResolutionStrategy(BJCastSender.BJCAST_SENDER_RESOLUTION_STRATEGY_SENDER_PFEFER_WITH_RESOULTIONCHANGED);
        assertEquals("320x470", size()); // the screen's
        rotate(Surface.ROTATION_270); // resolution-changed: the encoder restarts at the swapped size
        // Rotating back to 0 restores the portrait size, and again the receiver is not told.
        assertEquals("470x320", size());
        rotate(Surface.ROTATION_0);
        assertEquals("320x470", size());
        Thread.sleep(300);
        // After a pause the event queue must be empty: only the with-rotation turn, already
        // consumed by expect, reached the receiver.
        assertTrue(receiver.events.toString(), receiver.events.isEmpty());
    }

    @Test
    public void volumeChangeReachesBothSenders() throws Exception {
        // Audio is enabled and its permission granted before start, so both senders are set up to
        // follow the volume.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppSettings.getInstance().setAudioEnabled(true);
        main = host.start();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // A content change for the volume_music_speaker setting makes the app read the new volume.
        host.app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        AppHost.idle(0);
        // The expected gain is the volume 3 divided by the stream's maximum volume.
        float level = 3f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        BJCastSender.getInstance().enableAudio(false); // the sender is one per JVM: no sound for the other tests
        assertEquals(level, BJCastSender.getInstance().getAgcFactor(), 1e-6);
        assertEquals(level, AccessoryModule.getInstance().getAgcFactor(), 1e-6);
    }

    @Test
    public void gatesDuringASessionAndNotificationIdsWhenIdle() throws Exception {
        listed("", true);
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // Idle buttons 3 and 2 must start neither a stop nor a new share.
        notificationButton(3); // idle: neither stop nor a new share
        notificationButton(2);
        // ButtonId 5 is neither of the two buttons used and must change nothing either.
        host.app.sendBroadcast(new Intent("com.notifications.intent.action.ButtonClick").putExtra("ButtonId", 5));
        AppHost.idle(0);
        // None of the activities started so far may be the capture consent, and the state stays
        // INIT.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null; )
            assertFalse(main.projectionManager.createScreenCaptureIntent().getComponent().equals(i.intent.getComponent()));
        assertEquals(SESSION_STATE_INIT, main.sessionState);
        castFromRow();
        while (shadowOf(main).getNextStartedActivity() != null) { /* the capture consent */ }
        main.findViewById(R.id.camera).performClick(); // no scanning during a session
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        BJCastSenderApplication.instance.getEventBus().post(new ScannerEvent("tv", "127.0.0.7", null, null, ""));
        AppHost.idle(0);
        assertEquals(IP, main.remoteIp);
        main.onItemClick(share().getRootView(), share(), 1); // another row
        // The session is still open after the click on another row.
        assertTrue(BJCastSender.getInstance().haveShareSession());
        main.findViewById(R.id.btn_stop).performClick();
        expect("bye");
        // After the stop, the camera button opens CameraActivity again.
        Thread.sleep(500);
        main.findViewById(R.id.camera).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usbAccessoryCastsToThePeerUntilTheLinkBreaks() throws Exception {
        // The attached accessory is granted permission, and the peer is reset to null, so the wait
        // below sees the link opened by this test.
        UsbAccessory accessory = new UsbAccessory("maker", "model", "desc", "1.0", "uri", "1");
        ShadowUsbManager usb = shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(accessory);
        usb.grantPermission(accessory);
        ReflectionHelpers.setStaticField(PeerUsbManager.class, "peer", null);
        listed("", true);
        try {
            until("accessory opened at resume", () -> getStaticField(PeerUsbManager.class, "peer") != null);
            UsbPeer peer = getStaticField(PeerUsbManager.class, "peer");
            // The peer logs in, and after consent the casting view shows the USB label, hides the
            // stop button and shows the USB hint.
            peer.login(null);
            consent(true);
            assertEquals(main.getString(R.string.casting_usb), shown(R.id.tv_device_name));
            assertEquals(View.GONE, main.findViewById(R.id.btn_stop).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.tv_usb_hint).getVisibility());
            assertTrue(casting());
            UsbPeer.Msg m;
            // Skips messages until one whose text contains videoInfo.
            while ((m = peer.next(5000)) != null && !m.text().contains("videoInfo")) { /* the login answer */ }
            byte[] frame = {0, 0, 0, 1, 0x41, 1, 2, 3}; // a non-IDR slice
            assertNotNull(getField(getField(AccessoryConnectManager.getInstance(), "screenCapture"), "mVirtualDisplay"));
            MediaCodec encoder = getField(getField(AccessoryConnectManager.getInstance(), "screenCapture"), "encoder");
            AppHost.idle(0);
            // The frame is written into output buffer 0 and passed to the shadow's callback
            // directly, standing for the encoder producing it.
            encoder.getOutputBuffer(0).clear().put(frame);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, frame.length, 0, 0);
            MediaCodec.Callback callback = getField(Shadow.extract(encoder), "callback");
            callback.onOutputBufferAvailable(encoder, 0, info);
            // Skips control messages until one on channel 2, whose data must equal the frame
            // exactly.
            while ((m = peer.next(5000)) != null && m.channel != 2) { /* control */ }
            assertArrayEquals(frame, m.data);
            peer.close(); // the link breaks: AoaStartEvent with a failure
            // Another output is delivered after the close, and the screen must then return home,
            // released and selectable.
            callback.onOutputBufferAvailable(encoder, 0, info);
            home();
            assertEquals(SESSION_STATE_RELEASED, main.sessionState);
            assertTrue(main.canSelect);
        } finally {
            // The accessory singletons are stopped and reset so the next test starts without a
            // session or a connection.
            AccessoryModule.getInstance().stopSession();
            AccessoryConnectManager.getInstance().reset();
        }
    }
}
