package com.ixtavik.bjcastsender.ui;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.ixtavik.bjcastsender.R;
import com.ixtavik.project.sender.BJCastSender;

/**
 * Second step, 1 s after IP2 was probed. It follows the same rule as QueryIp1Runnable, with IP3 as
 * the last fallback.
 */
public class QueryIp2Runnable implements Runnable {
    public final QueryIp1Runnable ip1Runnable;

    public QueryIp2Runnable(QueryIp1Runnable queryIp1Runnable) {
        this.ip1Runnable = queryIp1Runnable;
    }

    @Override
    public void run() {
        if (MainActivity.getRemoteDeviceName(ip1Runnable.task.activity) == null) {
            if (ip1Runnable.task.ip3 == null) {
                Log.i("MainActivity", "queryDeviceInfo:  IP3 == null;");
                ip1Runnable.task.activity.findViewById(R.id.zhuyi).setVisibility(View.VISIBLE);
                MainActivity.getDeviceIpView(ip1Runnable.task.activity).setVisibility(View.VISIBLE);
                MainActivity.getDeviceIpView(ip1Runnable.task.activity).setTextColor(Color.RED);
                MainActivity.getDeviceIpView(ip1Runnable.task.activity).setText(R.string.cantfind);
            } else {
                Log.i("MainActivity", "queryDeviceInfo:  IP3  new QueryUtil().queryDevice(IP3);");
                BJCastSender.getInstance().probeReceiver(ip1Runnable.task.ip3);
                // remoteIp moves to IP3 before the check, so a session started afterwards targets
                // the address that answered.
                MainActivity.setRemoteIp(ip1Runnable.task.activity, ip1Runnable.task.ip3);
                new Handler().postDelayed(new QueryIp3Runnable(this), 1000);
            }
        } else {
            Log.i("MainActivity", "queryDeviceInfo:ip2  deviceName ;" + MainActivity.getRemoteDeviceName(ip1Runnable.task.activity));
            MainActivity.getSelectDeviceLayout(ip1Runnable.task.activity).setVisibility(View.VISIBLE);
            if (!ip1Runnable.task.fromCollection) {
                MainActivity.getDeviceIpView(ip1Runnable.task.activity).setText(ip1Runnable.task.ip2);
            }
            MainActivity.getDeviceNameView(ip1Runnable.task.activity).setText(MainActivity.getRemoteDeviceName(ip1Runnable.task.activity));
        }
    }
}
