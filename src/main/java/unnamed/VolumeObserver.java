/*
 * Reports media-stream volume changes by watching every Settings.System entry. On each change it
 * reads the STREAM_MUSIC volume and calls the listener only when that differs from the last value
 * seen. start sets that baseline and registers; release unregisters only if started and drops the
 * listener, so later changes reach no one.
 */
package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Reports changes of the media volume. The system stores volumes in Settings.System, so a
 * change there is checked against the last known media volume.
 */
public class VolumeObserver extends ContentObserver {

    public interface Listener {
        void onVolumeChanged(int volume);
    }

    private final Context context;
    private final AudioManager audioManager;
    private Listener listener;
    private int lastVolume;
    private boolean started;

    public VolumeObserver(Context context) {
        // Change callbacks are posted to the main looper, so onChange runs on the main thread.
        super(new Handler(Looper.getMainLooper()));
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        lastVolume = getVolume();
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
        started = true;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void release() {
        if (started) {
            context.getContentResolver().unregisterContentObserver(this);
            started = false;
        }
        listener = null;
    }

    @Override
    public void onChange(boolean selfChange) {
        int volume = getVolume();
        // Other settings trigger onChange too; a change that leaves volume 7 at 7 calls no
        // listener.
        if (volume != lastVolume) {
            lastVolume = volume;
            if (listener != null) {
                listener.onVolumeChanged(volume);
            }
        }
    }
}
