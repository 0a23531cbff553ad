package com.ixtavik.bjcastsender.ui;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.ixtavik.bjcastsender.R;
import com.ixtavik.project.sender.BJCastSender;

/**
 * Runs 1 s after IP1 was probed. A still-null remoteDeviceName means no reply arrived. With no IP2
 * it shows "cantfind". Otherwise it probes IP2, points remoteIp at it, and checks again after 1 s.
 */
public class QueryIp1Runnable implements Runnable {
    public final QueryDeviceTask task;

    public QueryIp1Runnable(QueryDeviceTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (MainActivity.getRemoteDeviceName(task.activity) == null) {
            if (task.ip2 == null) {
                Log.i("MainActivity", "queryDeviceInfo: IP2 == null");
                task.activity.findViewById(R.id.zhuyi).setVisibility(View.VISIBLE);
                MainActivity.getDeviceIpView(task.activity).setVisibility(View.VISIBLE);
                MainActivity.getDeviceIpView(task.activity).setTextColor(Color.RED);
                MainActivity.getDeviceIpView(task.activity).setText(R.string.cantfind);
            } else {
                Log.i("MainActivity", "queryDeviceInfo:  IP2 new QueryUtil().queryDevice(IP2);");
                BJCastSender.getInstance().probeReceiver(task.ip2);
                MainActivity.setRemoteIp(task.activity, task.ip2);
                new Handler().postDelayed(new QueryIp2Runnable(this), 1000);
            }
        } else {
            Log.i("MainActivity", "queryDeviceInfo:IP1 deviceName " + MainActivity.getRemoteDeviceName(task.activity));
            MainActivity.getSelectDeviceLayout(task.activity).setVisibility(View.VISIBLE);
            task.activity.findViewById(R.id.zhuyi).setVisibility(View.GONE);
            MainActivity.getDeviceIpView(task.activity).setTextColor(Color.GRAY);
            // For device-code lookups (fromCollection true) the IP row keeps its text instead of
            // showing the address.
            if (!task.fromCollection) {
                MainActivity.getDeviceIpView(task.activity).setText(task.ip1);
            }
            MainActivity.getDeviceNameView(task.activity).setText(MainActivity.getRemoteDeviceName(task.activity));
        }
    }
}
