/*
 * Captures device playback audio from a MediaProjection on Android 10 and later, tagged as media
 * or game usage, as 48 kHz stereo 16-bit PCM. Each chunk is scaled by a gain factor from
 * BJCastSender and handed to a ScreenCaptureCallback. startRecord builds the recorder, sets the
 * status to START and only then starts a thread running captureLoop, which keeps reading while the
 * status stays START. release changes the status, joins that thread and then frees the recorder,
 * so the volatile status is the one signal shared by the two threads.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import androidx.annotation.RequiresApi;

import com.ixtavik.project.media.ScreenCaptureCallback;
import com.ixtavik.project.sender.BJCastSender;

public class AudioCapture2 extends BaseCapture {


    public enum CaptureStatus {
        STATUS_NO_READY, // 未开始
        STATUS_READY, // 准备完毕
        STATUS_START, // 录制中
        STATUS_PAUSE, // 录制暂停
        STATUS_STOP // 录制停止
    }


    /**
     * Volatile so that the record thread sees a change written by release on another thread.
     */
    public volatile CaptureStatus status = CaptureStatus.STATUS_NO_READY;

    public AudioRecord audioRecord = null;

    /**
     * Holds the size from the last startRecord; the recorder is given twice this many bytes.
     */
    public int minBufferSize = 0;
    public Thread recordThread = null;
    public MediaProjection projection;

    public ScreenCaptureCallback callback = null;


    public AudioCapture2(CaptureConfig config, MediaProjection projection,ScreenCaptureCallback callback) {
        super(config);
        this.projection = projection;
        this.callback = callback;
    }

    @Override
    public boolean isSupported() {
        // This check starts capture as a side effect, so a true result leaves the recorder and its
        // thread running until release.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return startRecord();
        }

        return false;
    }

    public final void setStatus(CaptureStatus status) {
        if (this.status != status) {
            Logger.d("AudioCapture", "setStatus: from " + statusName(this.status) + " to " + statusName(status));
            this.status = status;
        }
    }

    public final String statusName(CaptureStatus status) {
        switch (status) {
            case STATUS_NO_READY:
                return "STATUS_NO_READY";
            case STATUS_READY:
                return "STATUS_READY";
            case STATUS_START:
                return "STATUS_START";
            case STATUS_PAUSE:
                return "STATUS_PAUSE";
            case STATUS_STOP:
                return "STATUS_STOP";
            default:
                return "invalid_status";
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.Q)
    public final boolean startRecord() {
        // A repeat call during capture returns false and leaves the running recorder and thread
        // untouched.
        if (status == CaptureStatus.STATUS_START) {
            Logger.e("AudioCapture", "startRecord failed status: " + statusName(status));
            return false;
        }

        // 获取设备音频

        int captureUsages[] = {AudioAttributes.USAGE_MEDIA, AudioAttributes.USAGE_GAME};

        AudioPlaybackCaptureConfiguration.Builder builder =
                new AudioPlaybackCaptureConfiguration.Builder(this.projection);

        for (int usage :
                captureUsages) {
            builder.addMatchingUsage(usage);
        }
        AudioPlaybackCaptureConfiguration captureConfig = null;

        try {
            // If build throws, startRecord returns false before any recorder exists, and the
            // status is unchanged.
            captureConfig = builder.build();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            return false;
        }


        minBufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        audioRecord = new AudioRecord.Builder()
                .setAudioFormat(
                        new AudioFormat.Builder()
                                .setSampleRate(48000)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                                .build())
                .setBufferSizeInBytes(2 * minBufferSize)
                .setAudioPlaybackCaptureConfig(captureConfig)
                .build();

        if (null == audioRecord) {
            return false;
        }

        // An uninitialized recorder is released and cleared, so release later finds nothing to
        // free.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            return false;
        }

        audioRecord.startRecording();

        // START before the record thread runs, so a release that follows at once ends its loop.
        setStatus(CaptureStatus.STATUS_START);

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                captureLoop();
            }
        });
        recordThread.setName("--- startRecord ---");
        recordThread.start();

        return true;
    }

    public final void captureLoop(){
        // 2048 bytes hold 512 stereo frames at 4 bytes each, about 10.7 ms of audio at 48000 Hz.
        byte[] chunk = new byte[2048];
        int ret = 0;
        while (status == CaptureStatus.STATUS_START) {
            // The status is checked again only after each blocking read returns.
            ret = audioRecord.read(chunk, 0, chunk.length);
            // Error reads are dropped and a dead recorder ends the loop; other results pass on the
            // byte count that read returned, and the timestamp is always 0.
            if (ret >= 0) {
                // Gain is applied only when a callback exists, because otherwise the chunk is not
                // used.
                if(callback!=null){
                    applyGain(chunk);
                    callback.onAudioCaptured(chunk,ret,0L);
                }

            } else if (AudioRecord.ERROR_DEAD_OBJECT == ret) {
                break;
            }
        }
    }

    public void applyGain(byte[] chunk){
        // Walks the whole array two bytes at a time, whatever count read returned. Only the low 16
        // bits of each product are kept, so 20000 times 2.0 gives 40000, which reads back as
        // -25536.
        for (int i = 0; i < chunk.length; i += 2) {
            int sample = (int) (readSample(chunk, i) * BJCastSender.getInstance().getAgcFactor());
            chunk[i + 1] = (byte) ((sample >> 8) & 0xFF);
            chunk[i] = (byte) (sample & 0xFF);
        }
    }

    // Reads a little-endian 16-bit PCM sample
    public static short readSample(byte[] buffer, int i) {
        // The high byte keeps its sign and the low byte is masked so it does not sign-extend; the
        // bytes 0xFF, 0x7F give 32767.
        return (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF));
    }


    @Override
    public void release() {
        // The status changes first so the loop ends after its current read. The join comes before
        // the recorder is released, so the loop never reads from a freed recorder.
        setStatus(CaptureStatus.STATUS_NO_READY);

        if (null != recordThread) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }

        Logger.d("AudioCapture", "audio recThread exit");
        if (null != audioRecord) {
            audioRecord.release();
            audioRecord = null;
        }
    }


}
