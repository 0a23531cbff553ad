package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

/**
 * The app's network state for the screens and services: whether the main screen has enabled the
 * services (ready), whether Wi-Fi is on and connected, and this phone's Wi-Fi address. The Wi-Fi
 * receiver and NetworkMonitor keep it current.
 */
public class NetworkState {
    private static NetworkState instance;

    private boolean ready;
    private boolean wifiEnabled;
    private boolean wifiConnected;
    private String wifiIp = "0.0.0.0";

    public static synchronized NetworkState getInstance() {
        if (instance == null) {
            instance = new NetworkState();
        }
        return instance;
    }

    /** Set by the main screen before it starts the services. */
    public void setEnabled(boolean enabled) {
        ready = enabled;
    }

    public boolean isReady() {
        return ready;
    }

    /** Reads the current Wi-Fi state; the broadcasts keep it current afterwards. */
    public void init(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiEnabled = wifiManager.isWifiEnabled();
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivityManager == null ? null
                : connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        wifiConnected = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public void setConnected(boolean connected, String ip) {
        wifiConnected = connected;
        wifiIp = ip;
    }

    public void setWifiEnabled(boolean enabled) {
        wifiEnabled = enabled;
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    /** The address stored with the last connected state ("0.0.0.0" while disconnected). */
    public String getWifiIp() {
        return wifiIp;
    }
}
