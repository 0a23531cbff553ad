package com.ixtavik.bjcastsender.ui;

import java.util.TimerTask;

public class ElapsedTimerTask extends TimerTask {
    public final MainActivity activity;
    /**
     * Set when the task is created, so each startTimer restarts the count at 00:00.
     */
    public long startTime = System.currentTimeMillis();

    public ElapsedTimerTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new ElapsedTimeUpdater(this));
    }


    public static long getStartTime(ElapsedTimerTask task) {
        return task.startTime;
    }
}
