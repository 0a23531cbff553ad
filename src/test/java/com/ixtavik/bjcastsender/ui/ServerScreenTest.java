/*
 * Robolectric tests that drive the app's screens against a local CastServer and a ReceiverStandIn,
 * both on 127.0.0.8. They cover device-code lookups, the server-setting screen, the settings row
 * tied to the INTERNET permission, and update checks, where the test inspects the dialogs, the
 * download status reports and the installer intent. setUp starts a fresh server on a free port and
 * points both the server and update addresses at it. It also starts the receiver on 8190 and
 * registers the test on the app's event bus, so each UpgradeEvent lands in `upgrades`. Tests put
 * device.* and update.* keys into `data`, which is handed to the server, before they act. `hold`
 * can stall reads of update.versionCode.
 */
package com.ixtavik.bjcastsender.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtavik.bjcastsender.AppHost;
import com.ixtavik.bjcastsender.BJCastSenderApplication;
import com.ixtavik.bjcastsender.R;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.CastServer;
import stubs.ReceiverStandIn;
import unnamed.AppSettings;
import unnamed.UpdatePrefs;
import unnamed.UpgradeEvent;

/** The device code, server and update jobs through the screens and the service, against the server and receiver stand-ins on 127.0.0.8. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreenTest {
    static final String HOST = "127.0.0.8", DEAD1 = "127.0.8.1", DEAD2 = "127.0.8.2"; // nothing listens on 127.0.8.x
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A count of 0 lets await return at once. A test swaps in a latch of 1 to stall the update
     * answer. The field is volatile so the thread calling getProperty sees the swapped latch.
     */
    volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Only the key update.versionCode blocks on `hold`; every other key goes straight to the
     * normal lookup. An interrupt is rethrown unchecked because getProperty cannot throw checked
     * exceptions.
     */
    final Properties data = new Properties() {
        @Override
        public String getProperty(String key) {
            try {
                if (key.equals("update.versionCode")) hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return super.getProperty(key);
        }
    };
    final AppHost host = new AppHost();
    /**
     * A copy-on-write list lets the subscriber add while the test thread reads size() without
     * locking.
     */
    final List<UpgradeEvent> upgrades = new CopyOnWriteArrayList<>();
    CastServer server;
    ReceiverStandIn receiver;

    /**
     * Registered in setUp, so every UpgradeEvent posted on the app's bus is appended to `upgrades`
     * for checkFromAbout to count.
     */
    @Subscribe
    public void on(UpgradeEvent e) {
        upgrades.add(e);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and base() gives the address the app is pointed
        // at. The temporary root is where offer writes app.apk.
        server = new CastServer(data, tmp.getRoot(), HOST, 0);
        AppSettings.getInstance().setServerAddress(server.base());
        AppSettings.getInstance().setUpdateAddress(server.base());
        // Fixed port 8190 with an empty pin. After a successful lookup the main screen shows the
        // name "TV-8", which is what rowName is compared with.
        receiver = new ReceiverStandIn(HOST, 8190, "");
        receiver.name = "TV-8";
        receiver.start();
        BJCastSenderApplication.instance.getEventBus().register(this);
    }

    @After
    public void tearDown() {
        server.stop();
        receiver.stop();
    }

    /**
     * After a lookup this shows the found receiver's name. For the three-character input in
     * deviceCodeErrors, it shows the typed text itself.
     */
    static String rowName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.select_device_name)).getText().toString();
    }

    /** Types text into the main screen, taps the status button and waits for outcome. */
    static void typeAndTap(MainActivity main, String text, BooleanSupplier outcome) throws Exception {
        ((EditText) main.findViewById(R.id.editText)).setText(text);
        Thread.sleep(500); // isFastClick
        main.statusButton.performClick();
        AppHost.await(outcome);
    }

    /**
     * showedToast matches any toast shown so far with that resource's text, not only the latest
     * one, so the supplier stays true once the toast has appeared.
     */
    static BooleanSupplier toast(int res) {
        return () -> ShadowToast.showedToast(BJCastSenderApplication.instance.getString(res));
    }

    @Test
    public void deviceCodeFindsTheReceiverAtOneTwoOrThreeAddresses() throws Exception {
        // Each code maps to a comma-separated list with HOST last, behind zero, one or two dead
        // addresses. Every lookup must move past the unreachable entries to reach TV-8.
        data.setProperty("device.AB12", DEAD1 + "," + HOST);
        data.setProperty("device.ONE1", HOST);
        data.setProperty("device.TRE3", DEAD1 + "," + DEAD2 + "," + HOST);
        MainActivity main = host.start();
        for (String code : new String[]{"AB12", "ONE1", "TRE3"}) {
            typeAndTap(main, code, () -> rowName(main).equals("TV-8"));
            main.sessionState = MainActivity.SessionState.SESSION_STATE_INIT; // the share it started waits for consent
        }
    }

    @Test
    public void deviceCodeErrors() throws Exception {
        // NONE is a known code with an empty address list and gives cantfindIP, while ZZZZ has no
        // entry at all and gives erro_pin.
        data.setProperty("device.NONE", "");
        MainActivity main = host.start();
        typeAndTap(main, "ZZZZ", toast(R.string.erro_pin));
        typeAndTap(main, "NONE", toast(R.string.cantfindIP));
        // The outcome for "ABC" is true at once, so the sleep and idle let any late work finish.
        // The toast count must not change, and the row must show the typed text.
        int toasts = ShadowToast.shownToastCount();
        typeAndTap(main, "ABC", () -> true);
        Thread.sleep(300);
        AppHost.idle(1000);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("ABC", rowName(main));
        // With the server stopped, the lookup fails and shows shorterror. An empty server address
        // then gives invalid_server.
        server.stop();
        typeAndTap(main, "ZZZZ", toast(R.string.shorterror));
        AppSettings.getInstance().setServerAddress("");
        typeAndTap(main, "ZZZZ", toast(R.string.invalid_server));
    }

    @Test
    public void serverSettingStoresAValidAddressForTheNextLookup() throws Exception {
        AppSettings.getInstance().setServerAddress("http://" + DEAD1 + ":1");
        // commit() writes synchronously, so the index 1 is stored before the activity reads it
        // during setup.
        host.app.getSharedPreferences("app_settings", 0).edit().putInt("server_index", 1).commit();
        ActivityController<ServerSettingActivity> c = Robolectric.buildActivity(ServerSettingActivity.class).setup();
        EditText address = c.get().findViewById(R.id.server_adress);
        View modify = c.get().findViewById(R.id.modify);
        assertEquals("http://" + DEAD1 + ":1", address.getText().toString());
        assertEquals(1, ((Spinner) c.get().findViewById(R.id.spinner)).getSelectedItemPosition());
        // " ** " leaves modify disabled. "server:8090" enables it, but the click only turns the
        // text red: the stored address stays as it was and the screen stays open.
        address.setText(" ** ");
        assertFalse(modify.isEnabled());
        address.setText("server:8090");
        modify.performClick();
        assertEquals(Color.RED, address.getCurrentTextColor());
        assertEquals("http://" + DEAD1 + ":1", AppSettings.getInstance().getServerAddress());
        assertFalse(c.get().isFinishing());
        // A valid address with spinner position 0 is stored together with index 0, and the screen
        // finishes.
        address.setText(server.base());
        ((Spinner) c.get().findViewById(R.id.spinner)).setSelection(0);
        modify.performClick();
        assertEquals(server.base(), AppSettings.getInstance().getServerAddress());
        assertEquals(0, AppSettings.getInstance().getServerIndex());
        assertTrue(c.get().isFinishing());

        // AB12 maps to HOST only, so finding TV-8 shows the lookup uses the address just saved.
        data.setProperty("device.AB12", HOST);
        MainActivity main = host.start();
        typeAndTap(main, "AB12", () -> rowName(main).equals("TV-8"));
    }

    @Test
    public void settingsShowTheServerRowWhileHttpIsEnabled() {
        // A new activity is built after each permission change, so the row is read as it was set
        // up under each state.
        shadowOf(host.app).denyPermissions(Manifest.permission.INTERNET);
        View row = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.server);
        assertEquals(View.GONE, row.getVisibility());
        shadowOf(host.app).grantPermissions(Manifest.permission.INTERNET);
        row = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.server);
        assertEquals(View.VISIBLE, row.getVisibility());
    }

    /** The update dialogs shown so far. */
    static List<Dialog> updateDialogs() {
        // A shown dialog counts as an update dialog only when it contains the update_download
        // view.
        List<Dialog> list = new CopyOnWriteArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.update_download) != null) list.add(d);
        }
        return list;
    }

    /**
     * Writes 50,000 zero bytes as app.apk in the server's root, then offers version 82 with
     * package id 7. A null hash leaves any hash set by an earlier call in place.
     */
    void offer(int strategy, String hash) throws Exception {
        Files.write(new File(tmp.getRoot(), "app.apk").toPath(), new byte[50_000]);
        data.setProperty("update.versionCode", "82");
        data.setProperty("update.strategy", "" + strategy);
        data.setProperty("update.id", "7");
        if (hash != null) data.setProperty("update.hash", hash);
    }

    /** The system's installer, if the app started it: the started activity Intent that views an APK. */
    Intent installer() {
        // Drains the started-activity queue until it finds an intent with the APK MIME type. Every
        // intent skipped on the way is consumed, and null comes back when none matches.
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; )
            if ("application/vnd.android.package-archive".equals(i.getType())) return i;
        return null;
    }

    /** Download in the newest update dialog; returns the status ids that reach the server. */
    Set<String> download(int count) throws Exception {
        // The newest dialog is the last one in the shown list.
        Dialog d = updateDialogs().get(updateDialogs().size() - 1);
        d.findViewById(R.id.update_download).performClick();
        // Waits for at least `count` status records. Each record must carry package id 7 and this
        // device's id. The statuses go into a sorted set, so repeated progress reports collapse
        // and order doesn't matter. Clearing the records afterwards makes the next download count
        // from zero.
        AppHost.await(() -> server.records().size() >= count);
        Set<String> ids = new TreeSet<>();
        server.records().forEach(r -> {
            assertEquals("7", r.get("packageId"));
            assertEquals(AppSettings.getInstance().getDeviceId(), r.get("deviceId"));
            ids.add(r.get("status"));
        });
        server.records().clear();
        return ids;
    }

    @Test
    public void updateAtStartForcesTheDialogAndDownloadReportsStatus() throws Exception {
        offer(0, null);
        hold = new CountDownLatch(1); // the answer waits until the listener service is up, as a real network's would
        host.start();
        // Released only after host.start returns, so the update answer arrives after the app is
        // already running.
        hold.countDown();
        AppHost.await(() -> !updateDialogs().isEmpty());
        Dialog d = updateDialogs().get(0);
        // With strategy 0 both ignore and later are hidden, so the dialog offers only the
        // download.
        assertEquals(View.GONE, d.findViewById(R.id.update_ignore).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.update_later).getVisibility());
        assertEquals(Set.of("0", "1", "2"), download(3)); // start, progress, success
        // The installer intent must be a view with read grant and new-task flags on a content URI.
        // Its bytes are compared with the served app.apk to show the file came through intact.
        Intent install = installer();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
        assertEquals("content", install.getData().getScheme());
        try (InputStream in = host.app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "app.apk").toPath()), in.readAllBytes());
        }
    }

    void checkFromAbout(AboutAndHelpActivity about) throws Exception {
        // n is the event count before the tap. The method waits for a new UpgradeEvent, then calls
        // idle(0) so toasts and dialogs exist before the caller checks them.
        int n = upgrades.size();
        about.findViewById(R.id.row_check_update).performClick();
        AppHost.await(() -> upgrades.size() > n);
        AppHost.idle(0);
    }

    @Test
    public void aboutCheckFollowsStrategyAndIgnoredVersion() throws Exception {
        host.start();
        AboutAndHelpActivity about = Robolectric.buildActivity(AboutAndHelpActivity.class).setup().get();
        checkFromAbout(about);
        assertEquals(about.getString(R.string.is_latest_version), ShadowToast.getTextOfLatestToast());
        // The last check request that reached the server must carry checkType "0".
        assertEquals("0", server.checks().get(server.checks().size() - 1).get("checkType"));
        // Strategy 2 produces no dialog from this check.
        offer(2, null);
        checkFromAbout(about);
        assertEquals(0, updateDialogs().size());
        // Strategy 1 with a hash the download fails to match gives the error status below and no
        // installer.
        offer(1, "0".repeat(64));
        checkFromAbout(about);
        assertEquals(1, updateDialogs().size());
        assertEquals(Set.of("0", "1", "4"), download(3)); // start, progress, error: the hash doesn't match
        assertNull(installer());
        Dialog d = updateDialogs().get(0);
        // The download is restarted in the same dialog and then stopped with later, which must
        // report status 3.
        d.findViewById(R.id.update_download).performClick();
        d.findViewById(R.id.update_later).performClick(); // stops the download
        AppHost.await(() -> server.records().stream().anyMatch(r -> "3".equals(r.get("status"))));
        assertNull(installer());
        checkFromAbout(about);
        // The ignore button of the second dialog stores 82 as the ignored version.
        updateDialogs().get(1).findViewById(R.id.update_ignore).performClick();
        assertEquals(82, UpdatePrefs.getInstance().getIgnoredVersion());
        // Another check of the ignored version adds no dialog, so the count stays at 2.
        checkFromAbout(about);
        assertEquals(2, updateDialogs().size());
        // With strategy 0 the same version shows a dialog again despite being ignored, so the
        // count reaches 3.
        offer(0, null);
        checkFromAbout(about);
        assertEquals(3, updateDialogs().size());
    }
}
