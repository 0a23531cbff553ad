/*
 * Mirrors the screen through a MediaProjection virtual display into a MediaCodec AVC or HEVC
 * encoder. Each encoded frame goes to a callback, with the cached parameter sets put in front of
 * key frames. With a positive frame rate, the display draws into a render stage that feeds the
 * encoder surface; a worker thread runs it, and each frame update drains the encoder
 * synchronously. Otherwise the encoder's asynchronous callback delivers output on a HandlerThread.
 * A ReentrantLock and codecState order setup, output and teardown. Size, rate or rotation changes
 * stop everything, reset the state to INIT and call prepareEncoder again.
 */
package unnamed;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import androidx.annotation.RequiresApi;
import android.view.Surface;

import com.ixtavik.project.media.ScreenCaptureCallback;
import com.ixtavik.project.media.glec.EGLRender;
import com.ixtavik.project.media.glec.EGLRenderWorker;
import com.ixtavik.project.media.VideoTrackInfo;
import com.ixtavik.project.sender.BJCastSender;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenRecorder extends BaseCapture {


    public static final String TAG = "kp";
    /**
     * The dequeueOutputBuffer wait, in microseconds, so each drain blocks for at most 10 ms.
     */
    private static final int TIMEOUT_USEC = 10_000;
    /**
     * prepareEncoder moves the codec from INIT to START, and stopMedia moves it from START through
     * STOPPING to STOPPED. Only START lets frames through, and only INIT lets prepareEncoder build
     * an encoder.
     */
    private static final int CODEC_STATE_INIT = 0;
    private static final int CODEC_STATE_START = 1;
    private static final int CODEC_STATE_STOPPING = 2;
    private static final int CODEC_STATE_STOPPED = 3;
    public int bitrate;
    public int frameRate;
    public int codecState;
    public String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    public Surface inputSurface;
    public int width;
    public int height;
    /**
     * The size given at construction. updateRotation restores these values or swaps them.
     */
    public int initialWidth;
    public int initialHeight;
    public int dpi;
    public MediaCodec encoder;
    public VirtualDisplay virtualDisplay;
    /**
     * -1 means no frame has been sent yet. The first frame gets time 0 and sets startNanos.
     */
    public long lastPtsUs = -1;
    public long startNanos = -1;
    public boolean firstFrame = true;
    /**
     * Parameter sets copied from the encoder's output format and placed in front of each key
     * frame.
     */
    public byte[] sps = null;
    public byte[] pps = null;
    public MediaProjection mediaProjection;
    public HandlerThread callbackThread;
    /**
     * Guards codecState and the encoder across setup, teardown, output draining and key frame
     * requests.
     */
    public ReentrantLock lock = new ReentrantLock();
    /**
     * Set by the first stopMedia so that later calls return false. The restart paths clear it
     * after rebuilding the encoder.
     */
    public AtomicBoolean stopped = new AtomicBoolean(false);
    public ScreenCaptureCallback callback = null;

    public EGLRender frameSource;
    public EGLRenderWorker drainTask;
    public Thread drainThread;
    public MediaCodec.BufferInfo bufferInfo;
    /**
     * A pending key frame request and the time the last one was sent. Callers in this class send a
     * request only when 2000 ms have passed since the last one.
     */
    public boolean keyFrameRequested = false;
    public long lastKeyFrameRequestMs = System.currentTimeMillis();
    public int iFrameInterval = 10;

    public ScreenRecorder(
            CaptureConfig config,
            int  width, int height, int bitrate, int frameRate, int dpi,
            MediaProjection mp, int iFrameInterval, ScreenCaptureCallback callback, boolean isH265) {
        super(config);
        this.width = width;
        this.height = height;
        this.initialWidth = this.width;
        this.initialHeight = this.height;
        this.bitrate = bitrate;
        this.dpi = dpi;
        this.frameRate = frameRate;
        this.mediaProjection = mp;
        this.iFrameInterval = iFrameInterval;
        this.callback = callback;
        this.codecState = CODEC_STATE_INIT;
        if (isH265) {
            mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
            // HEVC's csd-0 holds VPS, SPS and PPS together, and there is no csd-1.
            pps = new byte[0];
        }
        bufferInfo = new MediaCodec.BufferInfo();
        Logger.debug(TAG, "GLScreenCapture: width:" + width + " " +
                "height:" + height + " " +
                "frameRate:" + this.frameRate + " " +
                "bitrate" + bitrate + " " +
                "gop:" + iFrameInterval);
    }


    /**
     * Static entry point so the frame callback created in prepareEncoder can drain this recorder.
     */
    public static void drainOutputOf(ScreenRecorder mediaRecorder) {
        mediaRecorder.drainOutput();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean startCapture() {
        return prepareEncoder();
    }

    @Override
    public void stopCapture() {

        stopMedia();
        if (null != mediaProjection) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (null != callback) {
            callback.onCaptureStop();
        }
    }

    /**
     * Logs only real transitions; setting the current state again is silent.
     */
    public void setCodecState(int state) {
        if (codecState != state) {
            Logger.debug(TAG, "setCodecState: from " + codecState +
                    " to :" + state);
            codecState = state;
        }
    }

    public final void onOutputFormatChanged(MediaFormat format) {
        Logger.debug(TAG, "output format changed.\n new format: " +
                format.toString());

        // Each csd buffer is copied whole from its current position. When csd-1 is absent, as for
        // HEVC, pps keeps its previous value.
        ByteBuffer sps_csd = format.getByteBuffer("csd-0");
        if (sps_csd != null) {
            sps = new byte[sps_csd.remaining()];
            sps_csd.get(sps);
            Logger.debug(TAG, "get sps now pps:" + sps.toString());
        }
        ByteBuffer pps_csd = format.getByteBuffer("csd-1");
        if (pps_csd != null) {
            pps = new byte[pps_csd.remaining()];
            pps_csd.get(pps);
            Logger.debug(TAG, "get pps now pps:" + pps.toString());
        }
    }


    public final void sendEncodedFrame(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {


        // Frames are dropped unless the codec is started and an encoder exists.
        if (CODEC_STATE_START != codecState) {
            Logger.debug(TAG, "encodeVideoAndSend:do nothing in state :" + codecState);
            return;
        }
        if (null == encoder) {
            return;
        }
        // Codec config buffers get size 0 and are dropped below. sps and pps come from
        // onOutputFormatChanged instead.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            Logger.verbose(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
            bufferInfo.size = 0;
        }

        if (bufferInfo.size == 0) {
            Logger.verbose(TAG, "info.size == 0, drop it.");
            outputBuffer = null;
        } else {
            if (BJCastSender.getInstance().isDEBUG()) {
                Logger.verbose(TAG, "got buffer, info: size=" + bufferInfo.size +
                        ", presentationTimeUs=" + bufferInfo.presentationTimeUs +
                        ", offset=" + bufferInfo.offset +
                        " flags:" + bufferInfo.flags
                );
            }
        }

        if (outputBuffer != null) {
            // Position and limit frame exactly the encoded bytes inside the codec buffer.
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);


            // Timestamps come from the clock, not from presentationTimeUs: nanoseconds since the
            // first frame, rounded to microseconds. For example, 33,333,600 ns gives (33,333,600 +
            // 500) / 1000 = 33,334.
            if (-1 == lastPtsUs) {
                lastPtsUs = 0;
                startNanos = System.nanoTime();
            } else {
                lastPtsUs = (System.nanoTime() - startNanos + 500) / 1000;
            }

            boolean hevc = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mimeType);
            // The payload is copied to index 3 onward, leaving three bytes free for a start code.
            // A 100-byte payload gives a 103-byte array with the payload in 3..102.
            int length =  outputBuffer.remaining() + 3;
            byte[] datas = new byte[length];
            outputBuffer.get(datas, 3, outputBuffer.remaining());

            // A three-byte start code is present, and the low five bits of the next byte give the
            // NAL unit type (HEVC: bits 1 to 6). Types 5 and 6 (HEVC: 19, an IDR) get the cached
            // sps and pps in front, so both must already be set.
            if (datas[3] == 0 && datas[4] == 0 && datas[5] == 1) {
                // For AVC, a header byte of 0x65 gives 0x65 & 0x1f = 5. For HEVC, 0x26 gives (0x26
                // & 0x7e) >> 1 = 19.
                byte keyFlag = (byte) (hevc ? (datas[6] & 0x7e) >> 1 : datas[6] & 0x1f);

                byte[] frame;
                if (hevc ? keyFlag == 19 : keyFlag == 5 || keyFlag == 6) {
                    // Key frame output is sps, then pps, then the payload without the three spare
                    // bytes. For example, 20 + 8 + 100 = 128 bytes.
                    frame = new byte[length - 3 + sps.length + pps.length];
                    System.arraycopy(sps, 0, frame, 0, sps.length);
                    System.arraycopy(pps, 0, frame, sps.length, pps.length);
                    System.arraycopy(datas, 3, frame, sps.length + pps.length,
                            length - 3);
                } else {

                    frame = new byte[length - 3];
                    System.arraycopy(datas, 3, frame, 0, length - 3);
                }
                notifyVideoCaptured(frame, frame.length, lastPtsUs);


                if (firstFrame) {
                    firstFrame = false;
                    Logger.verbose(TAG, "encodeToVideoTrack: first video " +
                            "type:" + keyFlag + " " +
                            "size:" + bufferInfo.size);
                }
                Logger.verbose(TAG, "sent withPreCode " + bufferInfo.size
                        + " bytes to remote ts:" + lastPtsUs);

            } else if (datas[3] == 0 && datas[4] == 0 && datas[5] == 0 && datas[6] == 1) {

                byte keyFlag = (byte) (hevc ? (datas[7] & 0x7e) >> 1 : datas[7] & 0x1f);
                if (hevc ? keyFlag == 19 : keyFlag == 5 || keyFlag == 6) {
                    byte[] frame = new byte[length - 3 + sps.length + pps.length];
                    System.arraycopy(sps, 0, frame, 0, sps.length);
                    System.arraycopy(pps, 0, frame, sps.length, pps.length);
                    System.arraycopy(datas, 3, frame, sps.length + pps.length,
                            length - 3);
                    notifyVideoCaptured(frame, frame.length, lastPtsUs);
                } else {
                    byte[] frame = new byte[length - 3];
                    System.arraycopy(datas, 3, frame, 0, length - 3);
                    notifyVideoCaptured(frame, frame.length, lastPtsUs);
                }

                if (firstFrame) {
                    firstFrame = false;
                    Logger.debug(TAG, "encodeToVideoTrack: first video type:" + keyFlag + "size:" + bufferInfo.size);
                }

            } else {

                // The payload has no start code, so 00 00 01 is written into the spare bytes and
                // the whole array is sent, with no sps or pps added.
                datas[0] = 0;
                datas[1] = 0;
                datas[2] = 1;
                notifyVideoCaptured(datas, datas.length, lastPtsUs);
            }
        }
    }

    public final void notifyVideoCaptured(byte[] datas, int length, long ts) {
        // Frames are discarded when no callback is set.
        if (callback != null) {
            callback.onVideoCaptured(datas, length, ts);
        }
    }

    /**
     * Only stores the new settings; updateMediaChannel rebuilds the encoder when this returns
     * true. Bitrate is compared in bits per second, so 2000 kbps matches 2,000,000. A null config
     * returns false.
     */
    public boolean updateMediaFormat(VideoTrackInfo config) {

        if (config != null) {
            if (width == config.getWidth()
                    && height == config.getHeight()
                    && frameRate == config.getFrameRate()
                    && bitrate == config.getBitrateKbps() * 1000) {
                Logger.debug(TAG, "updateMediaFormat: no need to update");
                return false;
            } else {
                width = config.getWidth();
                height = config.getHeight();
                frameRate = config.getFrameRate();
                bitrate = config.getBitrateKbps() * 1000;
                Logger.debug(TAG, "oncall updateMediaFormat " +
                        "width: " + width + " " +
                        "height: " + height + " " +
                        "frameRate: " + frameRate + " " +
                        "bitrate: " + bitrate);
                return true;
            }
        }
        return false;
    }


    public void updateRotation(int rotation) {

        Logger.debug(TAG, "oncall updateRotation ");

        // Nothing happens if stopMedia returns false. Otherwise the state goes back to INIT so
        // prepareEncoder can build a new encoder.
        if (stopMedia()) {
            setCodecState(CODEC_STATE_INIT);
            // The 90 constant restores the initial size, and the 0 constant swaps it, so 1080x1920
            // becomes 1920x1080. Any other value keeps the current size.
            if (rotation == BJCastSender.BJCAST_SENDER_CTRL_NOTIFY_ROTAION_90) {
                width = initialWidth;
                height = initialHeight;
            } else if (rotation == BJCastSender.BJCAST_SENDER_CTRL_NOTIFY_ROTAION_0) {
                width = initialHeight;
                height = initialWidth;
            }
            prepareEncoder();
            stopped.set(false);
        }
    }


    public void updateMediaChannel(VideoTrackInfo config) {
        Logger.debug(TAG, "updateMediaChannel, stopMedia");

        // Only a changed format stops the encoder, and it is rebuilt when the stop completed.
        if (updateMediaFormat(config)) {
            if (stopMedia()) {
                setCodecState(CODEC_STATE_INIT);
                prepareEncoder();
                // Clearing stopped after the rebuild lets the next stopMedia tear it down again.
                stopped.set(false);
            }
        }
    }

    public String getCaptureName() {
        return "ScreenCapture";
    }


    /**
     * If 2000 ms have not yet passed, the flag stays set and requestKeyFrameIfDue sends the
     * request on a later output. For example, a request made 500 ms after the last one waits about
     * 1500 ms.
     */
    public void requestKeyFrame() {
        Logger.debug(TAG, "reqIFrame in recorder");
        keyFrameRequested = true;
        long timeDiff = System.currentTimeMillis() - lastKeyFrameRequestMs;
        if (timeDiff >= 2000) {
            requestSyncFrame();
        }
    }

    public final boolean stopMedia() {


        // The check and the set happen under the monitor, so only one caller goes on to tear down.
        synchronized (this) {
            if (stopped.get()) {
                Logger.debug(TAG, "stopMedia: has stopped");
                return false;
            } else {
                Logger.debug(TAG, "onStop: " + getCaptureName());
                stopped.set(true);
            }
        }

        // The drain worker is stopped and its thread joined before the encoder is touched. An
        // interrupted join returns false with stopped still true and skips the steps below.
        if (frameSource != null) {
            if (drainTask != null) {
                drainTask.stop();
            }
            if (null != drainThread) {
                try {
                    drainThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    // Cleared even when the join is interrupted.
                    drainThread = null;
                }
            }
            drainTask = null;
            frameSource = null;
        }


        try {
            lock.lock();

            // The encoder is released only from START; in any other state this block does nothing.
            if (CODEC_STATE_START == codecState) {
                setCodecState(CODEC_STATE_STOPPING);
                if (null != encoder) {
                    encoder.stop();
                    encoder.release();
                    encoder = null;
                }

                setCodecState(CODEC_STATE_STOPPED);
            }
        } finally {
            lock.unlock();
        }
        Logger.debug(TAG, "onStop: " + getCaptureName() + " encoder release");

        // Quitting the looper and then joining means the callback thread has ended before the
        // display is released.
        if (null != callbackThread) {
            callbackThread.quit();
            try {
                callbackThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            callbackThread = null;
            Logger.debug(TAG, "onStop: " + getCaptureName() + " callbackThread exit");
        }


        // The virtual display is released last, after the encoder it drew into.
        if (null != virtualDisplay) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        Logger.debug(TAG, "onStop: " + getCaptureName() + " success");
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final boolean prepareEncoder() {


        try {
            lock.lock();
            // Outside INIT nothing is built and true is returned, so a second call while running
            // keeps the current encoder.
            if (CODEC_STATE_INIT != codecState) {
                Logger.warn(TAG, "prepareEncoder: current state: " + codecState +
                        " is not codec_state_init");
                lock.unlock();
                return true;
            }
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);


            // With surface input, frames reach the encoder through its input surface rather than
            // through input buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            if (frameRate > 0) {
                format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            } else {

                // Without a positive frame rate, 60 is written into the format, and frames go
                // straight to the encoder surface with no frameSource or drain thread; the encoder
                // hands its output to a callback on callbackThread.
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
            }

            // The key frame interval, in seconds as MediaFormat defines it.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

            Logger.info(TAG, "created video format: " + format +
                    " gop:" + iFrameInterval +
                    " bitrate:" + bitrate);
            encoder = MediaCodec.createEncoderByType(mimeType);

            encoder.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);

            // With a positive frame rate, a render stage sits between the display and the encoder
            // surface, and each of its frame updates drains one encoder output.
            if (frameRate > 0) {
                Surface sourceSurface = encoder.createInputSurface();
                frameSource = new EGLRender(sourceSurface, width, height, frameRate);
                inputSurface = frameSource.getDecodeSurface();
                frameSource.setCallBack(new EGLRender.onFrameCallBack() {
                    @Override
                    public void onUpdate() {
                        drainOutputOf(ScreenRecorder.this);
                    }
                });
            } else {
                inputSurface = encoder.createInputSurface();
                callbackThread = new HandlerThread("encoder_thread");
                callbackThread.start();
                encoder.setCallback(new MediaCodec.Callback() {
                    @Override
                    public void onInputBufferAvailable(MediaCodec codec, int index) {
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                        // Pending key frame requests are checked first, outside the lock.
                        requestKeyFrameIfDue();
                        boolean locked = false;
                        try {
                            // Waits up to 200 ms for the lock. Without the lock the frame is not
                            // sent, but the buffer is still released while the codec is started.
                            locked = lock.tryLock(200, TimeUnit.MILLISECONDS);
                            if (CODEC_STATE_START != codecState) {
                                return;
                            }
                            if (locked) {
                                sendEncodedFrame(codec.getOutputBuffer(index), info);
                            }
                            codec.releaseOutputBuffer(index, false);
                        } catch (InterruptedException e) {
                            // Interrupted while waiting for the lock; the frame is dropped.
                        } finally {
                            if (locked) {
                                lock.unlock();
                            }
                        }
                    }

                    @Override
                    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                        Logger.error(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                        ScreenRecorder.this.onOutputFormatChanged(format);
                    }
                }, new Handler(callbackThread.getLooper()));
            }
            Logger.info(TAG, "created input surface: " + inputSurface);
            encoder.start();
            // The state is START before the virtual display exists, so the first frames it
            // produces are accepted.
            setCodecState(CODEC_STATE_START);
            // The display mirrors the screen into inputSurface at width x height and dpi.
            virtualDisplay = mediaProjection.createVirtualDisplay("Screen-display",
                    width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    inputSurface, null, null);


            // The drain thread starts last, once the encoder and display exist.
            if (frameSource != null) {
                drainTask = new EGLRenderWorker(frameSource);
                drainThread = new Thread(drainTask);
                drainThread.start();
            }

        } catch (Throwable e) {
            // A setup error is reported. stopMedia releases only a started encoder, so one that
            // did not start is released here.
            Logger.error(TAG, "prepareEncoder failed: " + e);
            if (null != encoder && CODEC_STATE_START != codecState) {
                encoder.release();
                encoder = null;
            }
            lock.unlock();
            return false;
        }
        lock.unlock();

        return true;
    }

    /**
     * Sends a pending request only when 2000 ms have passed since the last one; otherwise the
     * request stays pending.
     */
    public final void requestKeyFrameIfDue() {
        if (keyFrameRequested) {
            long timeDiff = System.currentTimeMillis() - lastKeyFrameRequestMs;
            if (timeDiff >= 2000) {
                requestSyncFrame();
            }
        }
    }

    public final void requestSyncFrame() {
        boolean locked = false;
        try {
            // Waits at most 10 ms for the lock. If the lock is busy or the codec is not started,
            // the flag stays set and a later output retries.
            locked = lock.tryLock(10, TimeUnit.MILLISECONDS);
            if (locked && CODEC_STATE_START == codecState) {
                if (null != encoder) {
                    Logger.debug(TAG, "reqIFrame in recorder");
                    Bundle param = new Bundle();
                    param.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    encoder.setParameters(param);
                    // The time and the flag change only after the parameter has been handed to the
                    // encoder.
                    lastKeyFrameRequestMs = System.currentTimeMillis();
                    Logger.debug(TAG, "DoReqKeyFrame: now");
                    keyFrameRequested = false;
                }
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting for the lock; skip this request.
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    public final void drainOutput() {
        requestKeyFrameIfDue();
        boolean locked = false;
        try {
            // Waits up to 200 ms for the lock before draining one output.
            locked = lock.tryLock(200, TimeUnit.MILLISECONDS);
            if (CODEC_STATE_START == codecState) {
                dequeueOutput();
            } else {
                Logger.verbose(TAG, "onOutputBufferAvailable: but state:" + codecState);
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting for the lock; skip this round.
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    public final void dequeueOutput() {
        encoder.getOutputBuffers();
        // Blocks for up to 10 ms. A format change refreshes sps and pps, a try-again result does
        // nothing, and a buffer index is sent and then released back to the codec.
        int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = encoder.getOutputFormat();
            onOutputFormatChanged(newFormat);
        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // No output available yet.
        } else if (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
            sendEncodedFrame(outputBuffer, bufferInfo);
            encoder.releaseOutputBuffer(outputBufferIndex, false);
        }
    }


}
