package com.ixtavik.bjcastsender.ui;

import android.os.Handler;

/**
 * Starts the probe fallback chain. One second after run(), QueryIp1Runnable checks whether IP1
 * answered. The constructor takes IP1 last.
 */
public class QueryDeviceTask implements Runnable {
    public final MainActivity activity;
    public final String ip1;
    public final String ip2;
    public final String ip3;
    public final boolean fromCollection;

    public QueryDeviceTask(MainActivity activity, String ip2, String ip3, boolean fromCollection, String ip1) {
        this.activity = activity;
        this.ip1 = ip1;
        this.ip2 = ip2;
        this.fromCollection = fromCollection;
        this.ip3 = ip3;
    }

    @Override
    public void run() {
        // new Handler() binds to the calling thread's looper, which is why connectDevice posts
        // this task to the UI thread.
        new Handler().postDelayed(new QueryIp1Runnable(this), 1000);
    }
}
