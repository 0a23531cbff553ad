package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Watches the Wi-Fi network from the moment it is created and keeps NetworkState's connected
 * flag in step: a Wi-Fi network that becomes available is connected, the last one lost is not.
 */
public class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    private int wifiNetworks;

    public NetworkMonitor(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            connectivityManager.registerNetworkCallback(request, this);
        }
    }

    @Override
    public void onAvailable(Network network) {
        wifiNetworks++;
        NetworkState.getInstance().setConnected(true, NetworkState.getInstance().getWifiIp());
    }

    @Override
    public void onLost(Network network) {
        wifiNetworks = Math.max(0, wifiNetworks - 1);
        if (wifiNetworks == 0) {
            NetworkState.getInstance().setConnected(false, "0.0.0.0");
        }
    }
}
