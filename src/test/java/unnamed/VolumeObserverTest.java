/*
 * Drives VolumeObserver by setting the music stream through AudioManager and then announcing a
 * change on the volume setting's URI, idling the main looper so the observer's callback runs
 * before the asserts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Volume sync rests on the observer reporting each new media volume once, and nothing after release. */
@RunWith(RobolectricTestRunner.class)
public class VolumeObserverTest {

    @Test
    public void reportsChangedMediaVolumeOnlyUntilReleased() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Set to 5 before the observer exists, so that 9 counts as a change.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        List<Integer> reported = new ArrayList<>();
        VolumeObserver observer = new VolumeObserver(context);
        observer.start();
        // The listener is set after start and still receives the first change.
        observer.setListener(reported::add);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        settingChanged(context);
        settingChanged(context);    // same volume again: no second report
        assertEquals(List.of(9), reported);
        // With a delta of 0, the fraction of the maximum only matches when getVolume returns
        // exactly 9.
        assertEquals(9 / (float) observer.getMaxVolume(), observer.getVolume() / (float) observer.getMaxVolume(), 0f);

        observer.release();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        settingChanged(context);
        assertEquals(List.of(9), reported);
    }

    private static void settingChanged(Context context) {
        context.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
