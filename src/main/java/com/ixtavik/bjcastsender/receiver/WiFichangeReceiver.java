/*
 * Broadcast receiver that turns Wi-Fi broadcasts into shared NetworkState updates and event bus
 * posts. A network state change to connected stores the connected flag and dotted IP, then posts a
 * connected event. Any other state posts a disconnected event and a back-to-main-page event. Wi-Fi
 * on/off changes set the enabled flag, and turning Wi-Fi off also posts back-to-main-page. Each
 * NetworkState write happens before its events.
 */
package com.ixtavik.bjcastsender.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.ixtavik.bjcastsender.BJCastSenderApplication;

import unnamed.BackToMainPageEvent;
import unnamed.NetworkState;
import unnamed.WifiConnectedEvent;
import unnamed.WifiDisconnectedEvent;

public class WiFichangeReceiver extends BroadcastReceiver {


    // 将int形式的IP地址转为点分十进制字符串
    public final String intToIp(int i) {
        // getIpAddress puts the first octet in the lowest byte, so bytes are read from low to
        // high. Masking with 0xFF drops sign extension; for example, 0x0100A8C0 gives 192.168.0.1.
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //监听wifi的变化广播
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            Log.d("WiFichangeReceiver", "onReceive: NETWORK_STATE_CHANGED_ACTION");
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Without the NetworkInfo extra the state cannot be known, so nothing is updated or
            // posted.
            if (null != parcelableExtra) {
                //这个类用来表示Wifi网络状态
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                // Only CONNECTED counts; CONNECTING, DISCONNECTING and all other states take the
                // disconnected path.
                boolean isConnected = state == NetworkInfo.State.CONNECTED;
                Log.e("WiFichangeReceiver", "onReceive: NETWORK_STATE_CHANGED_ACTION isConnected" + isConnected);
                if (isConnected) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // Without the system Wi-Fi service no IP can be read, so the stored connected
                    // state is left unchanged.
                    if (null == wifiManager) {
                        return;
                    }
                    Log.e("WiFichangeReceiver", "onReceive: NETWORK_STATE_CHANGED_ACTION isConnected ip:" + (intToIp(wifiManager.getConnectionInfo().getIpAddress())));
                    // The connected flag and IP are stored before the WifiConnectedEvent is posted,
                    // so subscribers reading NetworkState see the new address.
                    NetworkState.getInstance().setConnected(true, intToIp(wifiManager.getConnectionInfo().getIpAddress()));
                    BJCastSenderApplication.instance.getEventBus().post(new WifiConnectedEvent(1));
                } else {
                    // The zero address marks no connection, and the disconnected event is posted
                    // before the back-to-main-page event.
                    NetworkState.getInstance().setConnected(false,"0.0.0.0");
                    BJCastSenderApplication.instance.getEventBus().post(new WifiDisconnectedEvent(1));
                    BJCastSenderApplication.instance.getEventBus().post(new BackToMainPageEvent(1));
                }
            }
            //监听wifi打开与否的变化广播
        } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            Log.d("WiFichangeReceiver", "onReceive: NETWORK_STATE_CHANGED_ACTION");
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (null == wifiManager) {
                return;
            }
            // Only the fully disabled and fully enabled states are acted on; ENABLING, DISABLING
            // and UNKNOWN are ignored.
            switch (wifiManager.getWifiState()) {
                case WifiManager.WIFI_STATE_DISABLED://wifi已经被禁止
                    Log.d("WiFichangeReceiver", "onReceive: getWifiState is WIFI_STATE_DISABLED");
                    NetworkState.getInstance().setWifiEnabled(false);
                    BJCastSenderApplication.instance.getEventBus().post(new BackToMainPageEvent(1));
                    break;
                case WifiManager.WIFI_STATE_ENABLED://wifi已经是打开的
                    Log.d("WiFichangeReceiver", "onReceive: getWifiState is WIFI_STATE_ENABLED");
                    NetworkState.getInstance().setWifiEnabled(true);
                    break;
            }

        }
    }
}
