/*
 * Runs the app's network jobs against a CastServer on a local port, which answers from a
 * Properties object and serves files from a temporary folder. The jobs are device-code lookup, URL
 * checks in RequestBuilder, update checks started by registering an activity, APK download with
 * its hash check, and status records. The test registers itself on the application's EventBus for
 * every event type and collects the events in seen, while HTTP callbacks go into lists of their
 * own. Each test changes the properties, starts a job and calls await until the expected callback
 * or event has arrived.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.ixtavik.bjcastsender.BJCastSenderApplication;
import com.ixtavik.bjcastsender.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.CastServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Thread-safe list, since EventBus with POSTING calls the subscriber on the thread that posts,
     * which need not be the test thread.
     */
    private final List<Object> seen = new CopyOnWriteArrayList<>();
    /**
     * The test writes keys such as device.<code> and update.versionCode here between calls, and
     * the server's answers follow them.
     */
    private final java.util.Properties data = new java.util.Properties();
    private CastServer server;
    private String base;
    private Activity activity;
    /**
     * Filled in setUp from a Random seeded with 8, so the APK bytes and their MD5 are the same on
     * every run.
     */
    private final byte[] apk = new byte[100_000];

    /**
     * Subscribing to Object catches every event posted on the bus, UrlInvalidEvent and
     * UpgradeEvent included.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void on(Object event) {
        seen.add(event);
    }

    @Before
    public void setUp() throws IOException {
        new java.util.Random(8).nextBytes(apk);
        Files.write(new File(tmp.getRoot(), "app.apk").toPath(), apk);
        server = new CastServer(data, tmp.getRoot(), 0);
        base = "http://127.0.0.1:" + server.port();
        AppSettings.getInstance().setServerAddress(base);
        AppSettings.getInstance().setUpdateAddress(base);
        BJCastSenderApplication.instance.getEventBus().register(this);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        BJCastSenderApplication.instance.getEventBus().unregister(this);
    }

    /**
     * Polls done every 10 ms and idles the main looper first each time, so callbacks and events
     * posted there run. After 10 seconds of wall time the test fails.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turned into an assertion so callers need not declare InterruptedException.
                throw new AssertionError(e);
            }
        }
    }

    /** The lookup's outcome: the body, "failure", or nothing. */
    private String lookup(String code) {
        List<String> out = new CopyOnWriteArrayList<>();
        HttpClient.getInstance().queryDeviceInfo(code, new HttpResponseCallback() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response) {
                out.add(response.body().string());
            }

            @Override
            public void onFailure(HttpRequest request, IOException e) {
                out.add("failure");
            }
        });
        // The wait ends when either a callback arrived or the client posted UrlInvalidEvent. For
        // an unusable address only the event comes, and lookup returns null.
        await(() -> !out.isEmpty() || seen.stream().anyMatch(e -> e instanceof UrlInvalidEvent));
        return out.isEmpty() ? null : out.get(0);
    }

    @Test
    public void deviceCodeLookupAsksTheStoredServer() throws Exception {
        // The device code reaches the server intact, space included. The value is the
        // comma-separated IP list that the answer carries back.
        data.setProperty("device.AB 12", "127.0.0.1,127.0.0.2");
        JSONObject found = new JSONObject(lookup("AB 12"));
        assertEquals(0, found.getInt("code"));
        assertEquals("127.0.0.1,127.0.0.2", found.getJSONObject("data").getJSONObject("deviceinfo").getString("ips"));
        // An unknown code still gets a body, with code 1, not a failure.
        assertEquals(1, new JSONObject(lookup("ZZZZ")).getInt("code"));
    }

    @Test
    public void lookupFailsWithoutServerAndReportsAnUnusableAddress() {
        server.stop();
        // A refused connection goes to onFailure and posts no event.
        assertEquals("failure", lookup("ABCD"));
        assertTrue(seen.isEmpty());

        AppSettings.getInstance().setServerAddress("");
        // An empty server address yields no callback at all, only a UrlInvalidEvent.
        assertNull(lookup("ABCD"));
        assertTrue(seen.get(0) instanceof UrlInvalidEvent);
    }

    @Test
    public void requestBuilderAcceptsOnlyHttpUrls() {
        new RequestBuilder.Builder().setUrl("http://127.0.0.1:8090/touping").build();
        new RequestBuilder.Builder().setUrl("https://server.example/touping").build();
        // Each of these is rejected in build with IllegalArgumentException: a path alone, a host
        // without a scheme, host:port without a scheme, and a scheme other than http or https.
        for (String bad : new String[]{"/touping", "server/touping", "127.0.0.1:8090/touping", "ftp://host/touping"}) {
            try {
                new RequestBuilder.Builder().setUrl(bad).build();
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * Each register starts one update check. The first event after clearing seen must be its
     * UpgradeEvent, and the cast fails the test if some other event comes first.
     */
    private UpgradeEvent check() {
        seen.clear();
        ActivityRegistrar.register(activity);
        await(() -> !seen.isEmpty());
        UpgradeEvent event = (UpgradeEvent) seen.get(0);
        assertEquals(activity, event.getContext());
        return event;
    }

    @Test
    public void updateCheckTellsLatestOrGivesTheNewerVersion() {
        // With no update entries the check answers type 1. With versionCode 81, the same number
        // the client sends (as asserted below), it answers type 2, and 82 gives type 0 with the
        // update's details.
        assertEquals(1, check().getType());
        data.setProperty("update.versionCode", "81");
        assertEquals(2, check().getType());

        data.setProperty("update.versionCode", "82");
        data.setProperty("update.versionName", "2.3.28.0");
        data.setProperty("update.strategy", "0");
        data.setProperty("update.id", "7");
        UpdateCheckConfig.getInstance().setCheckType(0);
        UpgradeEvent event = check();
        assertEquals(0, event.getType());
        JsonObject payload = event.getPayload();
        assertEquals(82, payload.get("versionCode").asInt());
        assertEquals(0, payload.get("strategy").asInt());
        assertEquals(7, payload.get("id").asInt());
        assertEquals("2.3.28.0", payload.get("versionName").asString());
        // size is the length of app.apk in the served folder, and link points back at the local
        // server's download path.
        assertEquals(apk.length, payload.get("size").asLong());
        assertEquals(base + "/atm/upgrade/apk", payload.get("link").asString());
        assertEquals("none", payload.get("missing").asString("none"));
        // the manual check type goes with one check only
        assertEquals("0", server.checks().get(2).get("checkType"));
        assertEquals("1", server.checks().get(0).get("checkType"));
        assertEquals("81", server.checks().get(0).get("versionCode"));
    }

    /**
     * Shows the download dialog for app.apk with the expected size and hash, clicks its download
     * button and waits until the listener reports success or error. The first two events must be
     * button id 0 and start.
     */
    private List<String> download(String hash) {
        List<String> events = new CopyOnWriteArrayList<>();
        UpdateDialogConfig config = new UpdateDialogConfig();
        config.setButtonClickListener(id -> events.add("button " + id));
        config.setDownloadListener(new DownloadListener() {
            public void start() { events.add("start"); }
            public void onProgress(int progress, int max) { events.add("progress " + progress + "/" + max); }
            public void onSuccess(File file) { events.add("success " + file.getName()); }
            public void onError(Exception e) { events.add("error"); }
            public void cancel() { events.add("cancel"); }
        });
        DownloadBuilder builder = DownloadBuilder.create(activity);
        builder.setFileName("app.apk");
        builder.setDownloadUrl(base + "/atm/upgrade/apk");
        builder.setFileSize(apk.length);
        builder.setHash(hash);
        builder.setDialogConfig(config);
        builder.show();
        builder.dialog.findViewById(R.id.update_download).performClick();
        await(() -> events.stream().anyMatch(e -> e.startsWith("success") || e.equals("error")));
        assertEquals("button 0", events.get(0));
        assertEquals("start", events.get(1));
        return events;
    }

    @Test
    public void downloadKeepsTheApkOnlyWhenItsHashMatches() throws Exception {
        // The expected hash is the MD5 of the APK as 32 upper-case hex digits.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(apk)) {
            hex.append(String.format("%02X", b));
        }
        File file = new File(activity.getFilesDir(), "app.apk");
        List<String> ok = download(hex.toString());
        assertEquals("success app.apk", ok.get(ok.size() - 1));
        assertEquals("progress " + apk.length + "/" + apk.length, ok.get(ok.size() - 2));
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(file.toPath())));

        file.delete();
        // A hash unlike the file's digest ends in error, and the downloaded file is not kept.
        List<String> bad = download("0".repeat(64));
        assertEquals("error", bad.get(bad.size() - 1));
        assertFalse(file.exists());
    }

    @Test
    public void statusRecordsReachTheServer() {
        HashMap<String, Object> params = new HashMap<>();
        // A space and an ampersand in the value show that QueryBuilder encodes it and the server
        // gets it back unchanged.
        params.put("deviceId", "id 1&2");
        params.put("packageId", 7);
        params.put("status", 3);
        HttpClient.post(base + "/atm/record/status", QueryBuilder.build(params), null);
        await(() -> !server.records().isEmpty());
        Map<String, String> record = server.records().get(0);
        assertEquals("id 1&2", record.get("deviceId"));
        assertEquals("7", record.get("packageId"));
        assertEquals("3", record.get("status"));
    }
}
