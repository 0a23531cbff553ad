/*
 * Feeds WiFichangeReceiver the two Wi-Fi broadcasts directly and checks what it writes to the
 * NetworkState singleton and what it posts on the application's EventBus. A Screen object
 * registered on the bus records each BackToMainPageEvent. On each WifiDisconnectedEvent it also
 * records the state a subscriber would read at that moment. The shadow WifiManager supplies the
 * address the receiver stores on connect.
 */
package com.ixtavik.bjcastsender.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import com.ixtavik.bjcastsender.BJCastSenderApplication;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import unnamed.BackToMainPageEvent;
import unnamed.NetworkState;
import unnamed.WifiDisconnectedEvent;

/** Wi-Fi broadcasts reach the app's state and, when the network goes, the main screen's bus. */
@RunWith(RobolectricTestRunner.class)
public class WiFichangeReceiverTest {

    /**
     * Subscriber for both event types; its lists are only appended to, so their sizes count
     * deliveries.
     */
    public static class Screen {
        public final List<BackToMainPageEvent> backs = new ArrayList<>();

        @Subscribe
        public void on(BackToMainPageEvent event) {
            backs.add(event);
        }

        /** What a subscriber of the loss reads from the shared state. */
        public final List<String> seenOnLoss = new ArrayList<>();

        @Subscribe
        public void on(WifiDisconnectedEvent event) {
            // Reads the singleton while the event is being delivered, which shows whether the
            // receiver cleared the state before posting.
            seenOnLoss.add(NetworkState.getInstance().isWifiConnected() + " " + NetworkState.getInstance().getWifiIp());
        }
    }

    private final Screen screen = new Screen();

    @After
    public void tearDown() {
        // The bus is reached through a static instance field, so the subscriber registered in the
        // test is removed here even when an assertion fails.
        BJCastSenderApplication.instance.getEventBus().unregister(screen);
    }

    private static Intent networkState(NetworkInfo.State state) {
        // Only the State argument varies; the type is Wi-Fi and the detailed state is IDLE in
        // every intent built here.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.IDLE,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void connectedStoresTheAddressAndLossSendsTheMainScreenHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BJCastSenderApplication.instance.getEventBus().register(screen);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        WiFichangeReceiver receiver = new WiFichangeReceiver();

        receiver.onReceive(context, networkState(NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.getInstance().isWifiConnected());
        assertEquals("192.168.1.23", NetworkState.getInstance().getWifiIp());
        assertTrue(screen.backs.isEmpty());

        // Anything but CONNECTED (here CONNECTING) counts as lost.
        receiver.onReceive(context, networkState(NetworkInfo.State.CONNECTING));
        assertFalse(NetworkState.getInstance().isWifiConnected());
        assertEquals(1, screen.backs.size());
        assertEquals("[false 0.0.0.0]", screen.seenOnLoss.toString());

        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        // The disabled state is set on the WifiManager and the intent carries no extra; the
        // receiver then marks Wi-Fi disabled and sends the screen home a second time.
        receiver.onReceive(context, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertFalse(NetworkState.getInstance().isWifiEnabled());
        assertEquals(2, screen.backs.size());
    }
}
