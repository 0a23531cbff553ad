/*
 * Drives the settings screens. The path starts at MainActivity's settings button and leads through
 * SettingActivity to the play, about, help, rename and server screens. Each screen is reached by
 * taking the intent that the last click started and building that activity from it with
 * Robolectric. Choices are checked in three places: the value AppSettings stores, the BJCastSender
 * configuration that is applied, and the mark shown on a freshly built screen that reads the
 * stored value. BJCastSenderLib static fields are read by reflection where the sender has no
 * getter. Other tests cover the GOP limits, the audio-permission branches, a renamed model carried
 * into a session's hello, and the update request caught on a local server socket.
 */
package com.ixtavik.bjcastsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavik.accessory.AccessoryModule;
import com.ixtavik.bjcastsender.base.ActivityTitle;
import com.ixtavik.bjcastsender.base.SettingItem;
import com.ixtavik.bjcastsender.service.BJcastListenerService;
import com.ixtavik.bjcastsender.ui.AboutAndHelpActivity;
import com.ixtavik.bjcastsender.ui.HelpActivity;
import com.ixtavik.bjcastsender.ui.MainActivity;
import com.ixtavik.bjcastsender.ui.Official_website;
import com.ixtavik.bjcastsender.ui.PlaySettingsActivity;
import com.ixtavik.bjcastsender.ui.PrivacyActivity;
import com.ixtavik.bjcastsender.ui.RenamePhoneModelActivity;
import com.ixtavik.bjcastsender.ui.ServerSettingActivity;
import com.ixtavik.bjcastsender.ui.SettingActivity;
import com.ixtavik.project.sender.BJCastSender;
import com.ixtavik.project.sender.PlayMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import stubs.BJCastSenderLib;
import stubs.ReceiverStandIn;
import unnamed.AppSettings;
import unnamed.SceneConfig;

/** The settings screens, reached from MainActivity's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each test class instance gets its own host; main is filled in by settings().
     */
    private final AppHost host = new AppHost();
    private MainActivity main;

    /**
     * Starts the host, so it is called at most once per test; main is kept for consent() and the
     * rename test.
     */
    private SettingActivity settings() {
        main = host.start();
        main.findViewById(R.id.setting).performClick();
        return next(SettingActivity.class);
    }

    /** The screen the last click started, created and resumed. */
    private <T extends Activity> T next(Class<T> type) {
        // Takes the oldest unread started intent from the application's queue, so each click must
        // be followed by exactly one call here; otherwise a later call reads an earlier screen's
        // intent.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is created, started and resumed from the very intent that was started, so its
        // extras arrive as they were sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private PlaySettingsActivity playSettings() {
        settings().findViewById(R.id.row_mediasetting).performClick();
        return next(PlaySettingsActivity.class);
    }

    private static String title(Activity a) {
        return ((ActivityTitle) a.findViewById(R.id.play_activity_Title)).titleView.getText().toString();
    }

    /**
     * An item counts as chosen when its image is visible; SettingItem starts with the image
     * hidden.
     */
    private static boolean marked(Activity a, int id) {
        return ((SettingItem) a.findViewById(id)).itemImage.getVisibility() == View.VISIBLE;
    }

    /**
     * Reflection reads a static field of BJCastSenderLib that the sender exposes no getter for.
     */
    private static Object lib(String field) {
        return ReflectionHelpers.getStaticField(BJCastSenderLib.class, field);
    }

    /**
     * Kbps of the first codec entry offered for argument 1. Quality tests compare it with the
     * standard quality's value rather than fixed numbers: if standard gives 4000, the low choice
     * must give 2000 and the high choice 6000.
     */
    private static int offeredKbps() {
        return BJCastSender.getInstance().onGetSupportVideoCodecInfo(1)[0].getBitrateKbps();
    }

    @Test
    public void settingRowsOpenTheirScreensAndBackReturns() {
        SettingActivity s = settings();
        s.findViewById(R.id.row_about).performClick();
        assertEquals("about", next(AboutAndHelpActivity.class).getIntent().getStringExtra("activity"));
        s.findViewById(R.id.row_help).performClick();
        assertEquals("help", next(HelpActivity.class).getIntent().getStringExtra("activity"));
        s.findViewById(R.id.row_mediasetting).performClick();
        next(PlaySettingsActivity.class);
        s.findViewById(R.id.phonemodel).performClick();
        next(RenamePhoneModelActivity.class);
        // The server row is shown or hidden by the INTERNET permission when the screen is built,
        // so a new SettingActivity is built after each change to the grant.
        shadowOf(host.app).denyPermissions(Manifest.permission.INTERNET);
        SettingActivity offline = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, offline.findViewById(R.id.server).getVisibility());
        shadowOf(host.app).grantPermissions(Manifest.permission.INTERNET);
        SettingActivity online = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, online.findViewById(R.id.server).getVisibility());
        online.findViewById(R.id.server).performClick();
        next(ServerSettingActivity.class);
        ((ActivityTitle) s.findViewById(R.id.play_activity_Title)).backButton.performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void playSettingsStoreAndApplyEachOption() {
        // Granted first, so that audio_enable applies at once instead of opening the rationale
        // dialog.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PlaySettingsActivity p = playSettings();
        BJCastSender sender = BJCastSender.getInstance();
        p.findViewById(R.id.quality_2).performClick();
        int standard = offeredKbps();
        p.findViewById(R.id.quality_1).performClick();
        // quality_1 halves the kbps measured under quality_2.
        assertEquals(standard / 2, offeredKbps());
        p.findViewById(R.id.resolution_2).performClick();
        p.findViewById(R.id.bitrate_2).performClick();
        p.findViewById(R.id.frame_4).performClick();
        p.findViewById(R.id.trantype_1).performClick();
        p.findViewById(R.id.playmode_3).performClick();
        p.findViewById(R.id.audio_enable).performClick();
        p.findViewById(R.id.volume_control_disable).performClick();
        p.findViewById(R.id.resolution_strategy_1).performClick();
        // resolution_2 gives this size, bitrate_2 gives 1,000,000 bps, frame_4 gives 60 fps,
        // trantype_1 turns weakNet on, and playmode_3 selects MEDIA.
        assertEquals("1280*720", sender.getConfResolution());
        assertEquals(1000 * 1000, sender.getConfBitrate());
        assertEquals(60, sender.getConfFps());
        assertEquals(true, lib("weakNet"));
        assertEquals(PlayMode.MEDIA.getValue(), lib("playerMode"));
        assertTrue(sender.isEnableAudio() && AccessoryModule.getInstance().isEnableAudio());
        AppSettings st = AppSettings.getInstance();
        // quality_1 is stored as 0; resolution_strategy_1 is stored as 2.
        assertEquals(0, st.getQuality());
        assertEquals(60, st.getFps());
        assertFalse(st.isVolumeSyncEnabled());
        assertEquals(2, st.getResolutionStrategy());

        // A newly built screen reads only the stored values, so each mark below proves that a
        // choice was persisted.
        PlaySettingsActivity again = Robolectric.buildActivity(PlaySettingsActivity.class).setup().get();
        for (int id : new int[]{R.id.quality_1, R.id.resolution_2, R.id.bitrate_2, R.id.frame_4, R.id.trantype_1,
                R.id.playmode_3, R.id.audio_enable, R.id.volume_control_disable, R.id.resolution_strategy_1}) {
            assertTrue(again.getResources().getResourceEntryName(id), marked(again, id));
        }
    }

    @Test
    public void aNewListenerServiceStartsWithTheStoredSettings() {
        PlaySettingsActivity p = playSettings();
        p.findViewById(R.id.quality_2).performClick();
        int standard = offeredKbps();
        // bitrate_1 stores 512000 bps, and resolution_strategy_2 stores strategy 1.
        for (int id : new int[]{R.id.quality_3, R.id.bitrate_1, R.id.trantype_1, R.id.playmode_2, R.id.resolution_strategy_2}) {
            p.findViewById(id).performClick();
        }
        p.gopEdit.setText("48");
        // The typed GOP is saved only on the Done action.
        p.gopEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        BJCastSender sender = BJCastSender.getInstance();
        // The sender is set to other values directly, so only a reload from storage can bring back
        // the stored ones.
        sender.setConfBitrate(8000 * 1000);
        sender.setConfGop(1);
        sender.setUserSceneConf(SceneConfig.createUserSceneConf(host.app, 0));
        sender.setResolutionStrategy(0);
        sender.enableWeakNetworkFt(false);
        sender.setPlayerMode(PlayMode.REALTIME);

        host.listener.destroy();
        // Creating a new listener service reapplies the stored settings to the sender.
        Robolectric.buildService(BJcastListenerService.class).create();
        assertEquals(512 * 1000, sender.getConfBitrate());
        assertEquals(48, sender.getConfGop());
        // quality_3 is one and a half times the standard kbps.
        assertEquals(standard * 3 / 2, offeredKbps());
        assertEquals(1, sender.getResolutionStrategy());
        assertEquals(true, lib("weakNet"));
        assertEquals(PlayMode.NORMAL.getValue(), lib("playerMode"));
    }

    @Test
    public void renamedPhoneModelIsShownOnTheMainScreenAndSentWithTheNextSession() throws Exception {
        // The receiver has its own loopback address and no PIN.
        ReceiverStandIn receiver = new ReceiverStandIn("127.0.0.7", 8197, "");
        receiver.start();
        try {
            settings().findViewById(R.id.phonemodel).performClick();
            RenamePhoneModelActivity r = next(RenamePhoneModelActivity.class);
            // With no name stored, the field is prefilled with the device model.
            assertEquals(Build.MODEL, r.phoneModelEdit.getText().toString());
            r.phoneModelEdit.setText("Den's phone");
            // The modify button stores the name and finishes the screen.
            r.modifyButton.performClick();
            assertTrue(r.isFinishing());
            // Pausing and resuming main makes it reread the stored name.
            host.main.pause().resume();
            assertEquals("Den's phone", ((EditText) main.findViewById(R.id.phonemodel)).getText().toString());
            assertEquals("Den's phone", Robolectric.buildActivity(RenamePhoneModelActivity.class).setup().get()
                    .phoneModelEdit.getText().toString());
            ShadowSettings.setCanDrawOverlays(true);
            // The announced receiver shows up as the first row of the device list, and its share
            // button starts the session.
            host.announce("127.0.0.7", receiver.name, receiver.id, receiver.getCtrlPort());
            AppHost.waitRefresh();
            AppHost.describe(main);
            ((RecyclerView) main.findViewById(R.id.devicelist)).getChildAt(0).findViewById(R.id.select_device_share).performClick();
            consent();
            String hello = null;
            // Up to 500 rounds, each idling the looper and waiting 20 ms for a receiver event.
            for (int i = 0; i < 500 && hello == null; i++) {
                AppHost.idle(0);
                hello = receiver.events.poll(20, TimeUnit.MILLISECONDS);
            }
            assertTrue(hello, hello.startsWith("hello "));
            // The hello's name field carries the renamed model.
            assertEquals("Den's phone", receiver.hello.get("name"));
            r = Robolectric.buildActivity(RenamePhoneModelActivity.class).setup().get();
            // An empty name goes back to the device model.
            r.phoneModelEdit.setText("");
            r.modifyButton.performClick();
            assertEquals(Build.MODEL, Robolectric.buildActivity(RenamePhoneModelActivity.class).setup().get().phoneModelEdit.getText().toString());
        } finally {
            // Runs even if an assertion fails, so no control session or receiver socket outlives
            // the test.
            BJCastSender.getInstance().destroyCtrlSession();
            receiver.stop();
        }
    }

    /** The system's consent screen allows the capture, with a projection binder. */
    private void consent() {
        // The next for-result intent is the capture consent; it is answered OK with the binder
        // that AppHost supplies.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, AppHost.consentResult());
        // Idling lets MainActivity handle the result before the caller goes on.
        AppHost.idle(0);
    }

    @Test
    public void aboutShowsVersionAndOpensPagesAndUpdateCheck() throws Exception {
        SettingActivity s = settings();
        s.findViewById(R.id.row_about).performClick();
        AboutAndHelpActivity a = next(AboutAndHelpActivity.class);
        assertEquals(a.getString(R.string.about_setting_title), title(a));
        assertEquals("V2.3.27.0", a.versionText.getText().toString());
        // The about variant hides the help section.
        assertEquals(View.GONE, a.findViewById(R.id.help).getVisibility());
        a.findViewById(R.id.row_privacy).performClick();
        WebView privacy = next(PrivacyActivity.class).webView;
        assertTrue(shadowOf(privacy).getLastLoadedUrl().endsWith("/privacy"));
        a.findViewById(R.id.row_website).performClick();
        WebView site = next(Official_website.class).webView;
        assertTrue(shadowOf(site).getLastLoadedUrl().startsWith("https://www.castvendor"));
        // Backlog 1 on a loopback address; accept times out after 5 seconds, so a request that
        // never comes fails the test instead of hanging it.
        try (ServerSocket update = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.7"))) {
            update.setSoTimeout(5000);
            AppSettings.getInstance().setUpdateAddress("http://127.0.0.7:" + update.getLocalPort());
            a.findViewById(R.id.row_check_update).performClick();
            try (Socket c = update.accept()) {
                // Only the request line is checked: a POST to the upgrade check path.
                assertEquals("POST /atm/upgrade/check HTTP/1.1",
                        new BufferedReader(new InputStreamReader(c.getInputStream())).readLine());
            }
        }
        // The same activity with the help extra shows the help section and hides the about
        // section.
        AboutAndHelpActivity help = Robolectric.buildActivity(AboutAndHelpActivity.class,
                new Intent(host.app, AboutAndHelpActivity.class).putExtra("activity", "help")).setup().get();
        assertEquals(help.getString(R.string.help_setting_title), title(help));
        assertEquals(View.VISIBLE, help.findViewById(R.id.help).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.about_us).getVisibility());
    }

    @Test
    public void helpShowsTheHelpPage() {
        settings().findViewById(R.id.row_help).performClick();
        HelpActivity h = next(HelpActivity.class);
        assertEquals(h.getString(R.string.help_setting_title), title(h));
        // The help text is shown in the view with the version id.
        assertEquals(h.getString(R.string.help_text), ((TextView) h.findViewById(R.id.version)).getText().toString());
    }

    // ---- the rules the jobs rest on ----

    /** Each item of each group: tapping marks it alone, stores its value, and a reopened screen marks it. */
    @Test
    public void eachOptionGroupMarksTheStoredItem() {
        // Granted, so that tapping audio_enable stores the value instead of opening the rationale
        // dialog.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Starts the app, so each PlaySettingsActivity below can be built directly.
        host.start();
        int[][] groups = {{R.id.quality_1, R.id.quality_2, R.id.quality_3},
                {R.id.resolution_1, R.id.resolution_2, R.id.resolution_3},
                {R.id.bitrate_1, R.id.bitrate_2, R.id.bitrate_3, R.id.bitrate_4, R.id.bitrate_5},
                {R.id.frame_1, R.id.frame_2, R.id.frame_3, R.id.frame_4}, {R.id.trantype_1, R.id.trantype_2},
                {R.id.playmode_1, R.id.playmode_2, R.id.playmode_3}, {R.id.audio_enable, R.id.audio_disable},
                {R.id.volume_control_enable, R.id.volume_control_disable},
                {R.id.resolution_strategy_0, R.id.resolution_strategy_1, R.id.resolution_strategy_2}};
        // Expected bps for each bitrate item, by position.
        int[] bps = {512000, 1000000, 2000000, 4000000, 8000000};
        // Stored strategy for each item: items 0, 1 and 2 store 0, 2 and 1.
        int[] strategy = {0, 2, 1};
        for (int[] group : groups) {
            // Items are clicked from last to first, so each click moves the choice to a different
            // item, and a stale mark would fail.
            for (int i = group.length - 1; i >= 0; i--) {
                PlaySettingsActivity p = Robolectric.buildActivity(PlaySettingsActivity.class).setup().get();
                p.findViewById(group[i]).performClick();
                PlaySettingsActivity again = Robolectric.buildActivity(PlaySettingsActivity.class).setup().get();
                for (int j = 0; j < group.length; j++) {
                    String what = p.getResources().getResourceEntryName(group[j]);
                    // The clicked screen must update its marks in place, and the newly built one
                    // must read them from storage.
                    assertEquals(what, i == j, marked(p, group[j]));
                    assertEquals(what, i == j, marked(again, group[j]));
                }
                if (group[0] == R.id.bitrate_1) {
                    assertEquals(bps[i], AppSettings.getInstance().getBitrate());
                    assertEquals(bps[i], BJCastSender.getInstance().getConfBitrate());
                }
                if (group[0] == R.id.resolution_strategy_0) {
                    assertEquals(strategy[i], AppSettings.getInstance().getResolutionStrategy());
                }
                if (group[0] == R.id.audio_enable) {
                    // The volume-control block is visible only when audio_enable, item 0, is
                    // chosen.
                    assertEquals(i == 0 ? View.VISIBLE : View.GONE, p.volumeControlLayout.getVisibility());
                }
            }
        }
    }

    @Test
    public void gopBarTextAndDoneKeepToOneTo3600() {
        PlaySettingsActivity p = playSettings();
        int stored = AppSettings.getInstance().getGop();
        // The text starts from the stored GOP.
        assertEquals("" + stored, p.gopEdit.getText().toString());
        p.seekBar.setProgress(77);
        assertEquals("77", p.gopEdit.getText().toString());
        // The bar stops at its maximum, so 9999 shows as 3600.
        p.seekBar.setProgress(9999);
        assertEquals("3600", p.gopEdit.getText().toString());
        // Storing happens only when the touch is released.
        shadowOf(p.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(p.seekBar);
        assertEquals(3600, AppSettings.getInstance().getGop());
        // Zero, over 3600, negative and non-numeric entries get the gop_size toast and leave the
        // stored 3600 unchanged.
        for (String bad : new String[]{"0", "3601", "-5", "x"}) {
            p.gopEdit.setText(bad);
            p.gopEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(p.getString(R.string.gop_size), ShadowToast.getTextOfLatestToast());
            assertEquals(3600, AppSettings.getInstance().getGop());
        }
        // Both bounds and a middle value are accepted; each one moves the bar and updates the
        // store and the sender.
        for (String good : new String[]{"1", "3600", "250"}) {
            p.gopEdit.setText(good);
            p.gopEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(p.getString(R.string.sucess), ShadowToast.getTextOfLatestToast());
            assertEquals(Integer.parseInt(good), p.seekBar.getProgress());
            assertEquals(Integer.parseInt(good), AppSettings.getInstance().getGop());
            assertEquals(Integer.parseInt(good), BJCastSender.getInstance().getConfGop());
        }
        // text typed without Done, then the bar touched and released unmoved: the bar's position counts
        SeekBar.OnSeekBarChangeListener bar = shadowOf(p.seekBar).getOnSeekBarChangeListener();
        // Text typed without Done is ignored; releasing the bar saves its position of 250, whether
        // the field is empty or out of range.
        for (String typed : new String[]{"", "5000"}) {
            p.gopEdit.setText(typed);
            bar.onStartTrackingTouch(p.seekBar);
            bar.onStopTrackingTouch(p.seekBar);
            assertEquals(250, AppSettings.getInstance().getGop());
            assertEquals(250, BJCastSender.getInstance().getConfGop());
        }
        assertEquals(250, Robolectric.buildActivity(PlaySettingsActivity.class).setup().get().seekBar.getProgress());
    }

    /** Without RECORD_AUDIO: the rationale dialog; refusing changes nothing; agreeing asks; a denial toasts or opens the app's settings. */
    @Test
    public void audioPermissionBranches() {
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        PlaySettingsActivity p = playSettings();
        p.findViewById(R.id.audio_enable).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.sound_tips), shadowOf(dialog).getMessage().toString());
        // Refusing closes the dialog and stores or marks nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(AppSettings.getInstance().isAudioEnabled());
        assertFalse(marked(p, R.id.audio_enable));
        p.findViewById(R.id.audio_enable).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        // Agreeing asks for the permission with request code 1000, and audio stays off until a
        // result arrives.
        assertEquals(1000, shadowOf(p).getLastRequestedPermission().requestCode);
        // Clearing the queue means the null check below sees only what the result handler starts.
        shadowOf(host.app).clearNextStartedActivities();
        assertFalse(AppSettings.getInstance().isAudioEnabled());

        int[] denied = {PackageManager.PERMISSION_DENIED};
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(audio[0], true);
        // A denial with the rationale still allowed shows a toast and opens nothing.
        p.onRequestPermissionsResult(1000, audio, denied);
        assertEquals(p.getString(R.string.enable_audio_privacy), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(audio[0], false);
        // With no rationale, an empty result array is handled as a denial: a different toast
        // appears, and the app's own details screen opens.
        p.onRequestPermissionsResult(1000, audio, new int[0]);
        assertEquals(p.getString(R.string.enable_audio_privacy1), ShadowToast.getTextOfLatestToast());
        Intent appSettings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:" + host.app.getPackageName(), appSettings.getData().toString());

        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A granted result does not turn audio on by itself; the user must tap the item again.
        p.onRequestPermissionsResult(1000, audio, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(AppSettings.getInstance().isAudioEnabled());
        p.findViewById(R.id.audio_enable).performClick();
        assertTrue(AppSettings.getInstance().isAudioEnabled() && BJCastSender.getInstance().isEnableAudio());
        p.findViewById(R.id.audio_disable).performClick();
        // Disabling turns audio off in both the store and the accessory module.
        assertFalse(AppSettings.getInstance().isAudioEnabled() || AccessoryModule.getInstance().isEnableAudio());
    }
}
