package com.ixtavik.bjcastsender.ui;

public class ElapsedTimeUpdater implements Runnable {
    public final ElapsedTimerTask timerTask;

    public ElapsedTimeUpdater(ElapsedTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        // Uses the wall-clock difference. For example, 3725000 ms is 1 h 2 min 5 s and shows
        // "01:02:05". Under an hour, 65000 ms shows "01:05".
        long elapsedMillis = System.currentTimeMillis() - ElapsedTimerTask.getStartTime(timerTask);
        long seconds = (elapsedMillis / 1000) % 60;
        long minutes = (elapsedMillis / (1000 * 60)) % 60;
        long hours = elapsedMillis / (1000 * 60 * 60);
        if (hours > 0) {
            MainActivity.getCastingTimeView(timerTask.activity).setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        } else {
            MainActivity.getCastingTimeView(timerTask.activity).setText(String.format("%02d:%02d", minutes, seconds));
        }
    }
}
