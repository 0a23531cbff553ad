package com.ixtavik.bjcastsender.ui;

import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.ixtavik.bjcastsender.R;

/**
 * Last step, 1 s after IP3 was probed. If no name has arrived, it shows "cantfind". If a name
 * arrived, the receiver row shows it and, unless fromCollection is set, IP3.
 */
public class QueryIp3Runnable implements Runnable {
    public final QueryIp2Runnable ip2Runnable;

    public QueryIp3Runnable(QueryIp2Runnable queryIp2Runnable) {
        this.ip2Runnable = queryIp2Runnable;
    }

    @Override
    public void run() {
        if (MainActivity.getRemoteDeviceName(ip2Runnable.ip1Runnable.task.activity) == null) {
            Log.i("MainActivity", "queryDeviceInfo:IP3  deviceName == null;");
            ip2Runnable.ip1Runnable.task.activity.findViewById(R.id.zhuyi).setVisibility(View.VISIBLE);
            MainActivity.getDeviceIpView(ip2Runnable.ip1Runnable.task.activity).setVisibility(View.VISIBLE);
            MainActivity.getDeviceIpView(ip2Runnable.ip1Runnable.task.activity).setTextColor(Color.RED);
            MainActivity.getDeviceIpView(ip2Runnable.ip1Runnable.task.activity).setText(R.string.cantfind);
        } else {
            Log.i("MainActivity", "queryDeviceInfo:ip3  deviceName ;" + MainActivity.getRemoteDeviceName(ip2Runnable.ip1Runnable.task.activity));
            MainActivity.getSelectDeviceLayout(ip2Runnable.ip1Runnable.task.activity).setVisibility(View.VISIBLE);
            if (!ip2Runnable.ip1Runnable.task.fromCollection) {
                MainActivity.getDeviceIpView(ip2Runnable.ip1Runnable.task.activity).setText(ip2Runnable.ip1Runnable.task.ip3);
            }
            MainActivity.getDeviceNameView(ip2Runnable.ip1Runnable.task.activity).setText(MainActivity.getRemoteDeviceName(ip2Runnable.ip1Runnable.task.activity));
        }
    }
}
