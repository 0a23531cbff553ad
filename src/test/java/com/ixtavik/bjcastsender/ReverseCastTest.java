/*
 * Exercises casting that the receiver starts: a ReceiverStandIn sends reverse_heartbeat and
 * reverse_startcast datagrams to the app's collection UDP socket and collects the JSON replies in
 * its reverseIn queue. The tests then follow the app through the receiver's announcement, the
 * capture consent and the hello that reaches the receiver. The socket's port is read from
 * DatagramSocketHolder only after the host has started, because the test application binds it to
 * any free port. Waits run the main looper through AppHost.idle inside until. tearDown stops the
 * receiver so its sockets do not outlive a test. The last test covers the MainActivity intent
 * extras that connect directly without any datagram.
 */
package com.ixtavik.bjcastsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixtavik.bjcastsender.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.ReceiverStandIn;
import unnamed.AppSettings;
import unnamed.DatagramSocketHolder;

/** Receiver-initiated casting (CollectionService over UDP) and the wake-up intent of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReverseCastTest {
    /**
     * Address of the receiver; replies to a startcast are expected on its reverse port at this
     * address, and the address row shows it.
     */
    static final String IP = "127.0.0.10";
    /**
     * Created by each test and null until then, which is why tearDown checks it.
     */
    ReceiverStandIn receiver;
    AppHost host = new AppHost();

    @Before
    public void setUp() {
        // Reported as granted before every test, because the share paths below go on to the
        // capture consent.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        if (receiver != null) receiver.stop();
    }

    /**
     * The receiver's control side and reverse listener are started before the app, so the app's
     * first datagrams and announcements already have a listener. The pin given here is the
     * receiver's own PIN.
     */
    private MainActivity start(String pin) throws Exception {
        receiver = new ReceiverStandIn(IP, 8190, pin);
        receiver.start();
        receiver.startReverse();
        return host.start();
    }

    /**
     * Next datagram the app sent to the receiver's reverse port, or null if none arrives within
     * the given seconds; the tests use a null to show that the app stayed silent.
     */
    private String reply(long seconds) throws InterruptedException {
        return receiver.reverseIn.poll(seconds, TimeUnit.SECONDS);
    }

    /**
     * The condition is checked before each round, so a condition that is already true costs no
     * idling. After 200 rounds the loop stops without a final check, and the assertion fails.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 200 && !(ok = done.getAsBoolean()); i++) {
            AppHost.idle(50);
            Thread.sleep(20);
        }
        assertTrue(ok);
    }

    @Test
    public void reverseCastConnectsWithThePinAndRegisters() throws Exception {
        MainActivity main = start("1234");
        String id = AppSettings.getInstance().getDeviceId();
        int port = DatagramSocketHolder.getSocket().getLocalPort();
        receiver.reverseHeartbeat(port, id, 7);
        // The whole string is compared, so the field order, the device id and the echoed seq of 7
        // must all match exactly.
        assertEquals("{\"msg\":\"reverse_heartbeat\",\"deviceid\":\"" + id + "\",\"seq\":7}", reply(5));
        receiver.reverseStartCast(port, id, "1234");
        String rsp = reply(5);
        // Only the prefix is fixed: code 0 means the request was accepted, and the fields after it
        // are not checked.
        assertTrue(rsp, rsp.startsWith("{\"msg\":\"reverse_startcast_rsp\",\"deviceid\":\"" + id + "\",\"code\":0,"));
        // the receiver's probe answer starts the share: the capture consent is asked
        ShadowActivity.IntentForResult[] consent = {null};
        // Other activities started meanwhile are taken from the queue and skipped until one
        // carries the projection request code.
        until(() -> (consent[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && consent[0].requestCode == MainActivity.REQUEST_MEDIA_PROJECTION);
        // The PIN from the startcast becomes the session password before any consent is given.
        assertEquals("1234", main.password);
        String reg = "{\"msg\":\"reverse_reg\",\"deviceid\":\"" + id + "\",\"devicename\":\""
                + AppSettings.getInstance().getDeviceName() + "\",\"seq\":1}";
        // Announcing the receiver makes the app send a reverse_reg with seq 1 to the reverse port.
        host.announce(IP, receiver.name, receiver.id, receiver.getCtrlPort());
        assertEquals(reg, reply(5));
        shadowOf(main).receiveResult(consent[0].intent, Activity.RESULT_OK, AppHost.consentResult());
        // Granting consent sends the same registration again, still with seq 1.
        assertEquals(reg, reply(5));
        // The hello arrives on the receiver's control socket from another thread, so the test
        // waits for it; its pin field carries the startcast PIN.
        until(() -> receiver.hello.containsKey("pin"));
        assertEquals("1234", receiver.hello.get("pin"));
    }

    @Test
    public void otherDeviceIgnoredAndEmptyPinConnectsWithoutPin() throws Exception {
        MainActivity main = start("");
        String id = AppSettings.getInstance().getDeviceId();
        int port = DatagramSocketHolder.getSocket().getLocalPort();
        receiver.reverseHeartbeat(port, "other", 1);
        receiver.reverseStartCast(port, "other", "1234");
        // Messages that name another device id get no reply within one second.
        assertNull(reply(1));
        // Runs queued looper work so that any handling of those messages would have happened
        // before remoteIp is checked.
        AppHost.idle(0);
        assertNull(main.remoteIp);
        receiver.reverseStartCast(port, id, "");
        assertTrue(reply(5).contains("reverse_startcast_rsp"));
        // no PIN: not from collection, so the address row shows the receiver's address
        until(() -> IP.equals(main.deviceIpText.getText().toString()));
        // An empty PIN is stored as an empty password, not as null.
        assertEquals("", main.password);
        assertEquals(receiver.name, main.remoteDeviceName);
    }

    @Test
    public void placeholderFirstAddressIsAnsweredAtTheSecondOnlyAndTheThreadEndsWithTheService() throws Exception {
        start("");
        String id = AppSettings.getInstance().getDeviceId();
        int port = DatagramSocketHolder.getSocket().getLocalPort();
        // a reply to the placeholder 0 (0.0.0.0) would land on 127.0.0.1
        try (DatagramSocket local = new DatagramSocket(new InetSocketAddress("127.0.0.1", ReceiverStandIn.REVERSE_PORT))) {
            // receiver_ip is "0" while the second and third addresses are real; the reply must go
            // to the second one.
            byte[] ask = ("{\"msg\":\"reverse_startcast\",\"deviceid\":\"" + id + "\",\"receiver_ip\":\"0\",\"receiver_ip2\":\""
                    + IP + "\",\"receiver_ip3\":\"" + IP + "\",\"receiver_pincode\":\"\"}").getBytes();
            local.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), port));
            assertTrue(reply(5).contains("reverse_startcast_rsp"));
            // For one second, whatever reaches the loopback socket must not be the startcast
            // reply; the loop ends only through the timeout.
            local.setSoTimeout(1000);
            DatagramPacket got = new DatagramPacket(new byte[2048], 2048);
            try {
                while (true) {
                    local.receive(got);
                    assertFalse(new String(got.getData(), 0, got.getLength()).contains("reverse_startcast_rsp"));
                }
            } catch (SocketTimeoutException expected) { }
        }
        // the stopped service's receive thread ends after the next message
        Thread collection = host.collection.get().collectionThread;
        host.collection.destroy();
        // Heartbeats for another device keep arriving, because the thread notices the stop only
        // when a receive returns. The loop allows up to 200 joins of 20 ms.
        for (int i = 0; i < 200 && collection.isAlive(); i++) {
            receiver.reverseHeartbeat(port, "other", 1);
            collection.join(20);
        }
        assertFalse(collection.isAlive());
    }

    @Test
    public void wakeUpIntentConnectsWithItsPin() throws Exception {
        // startReverse is not called: this path uses no reverse datagrams.
        receiver = new ReceiverStandIn(IP, 8190, "");
        receiver.start();
        Intent wake = new Intent(host.app, MainActivity.class).putExtra("ip1", IP).putExtra("ip2", IP)
                .putExtra("ip3", IP).putExtra("pass", "4321").putExtra("deviceName", "TV");
        MainActivity main = host.startMain(wake);
        // The wait is on the name the receiver reports, not on the intent's deviceName extra.
        until(() -> receiver.name.equals(main.remoteDeviceName));
        assertEquals("4321", main.password);
        // Renaming the receiver lets the second wait tell the new connection from the first, since
        // the intent still says TV.
        receiver.name = "TV2";
        // The running activity gets a new intent, and its pass extra replaces the earlier PIN.
        host.main.newIntent(new Intent(wake).putExtra("pass", "9876"));
        until(() -> "TV2".equals(main.remoteDeviceName));
        assertEquals("9876", main.password);
    }
}
