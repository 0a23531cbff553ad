/*
 * Encodes the screen into H.264, or H.265 when the parameters ask for it, and passes the frames to
 * a MediaCallback. A MediaProjection virtual display mirrors the screen onto the encoder's input
 * surface, and the encoder runs in asynchronous mode. Its callback copies each output buffer, adds
 * a start code in the H.264 path where one is missing, puts the parameter sets in front of key
 * frames, and sends the result with a microsecond timestamp. stateLock and the state field keep
 * output handling, key frame requests and stop from using the encoder at the same time. onStart
 * sets everything up; onStop tears it down behind the isStop guard.
 */
package com.ixtavik.accessory.encode;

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
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.ixtavik.accessory.callback.MediaCallback;
import com.ixtavik.accessory.common.CaptureConstants;
import com.ixtavik.accessory.core.BJCapturePara;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenCapture {
	private static final String TAG = "ScreenCapture";
	/**
	 * -1 until the first frame is sent; after that the time in microseconds since that first
	 * frame.
	 */
	private long ts = -1;
	private VirtualDisplay mVirtualDisplay;
	private int width;
	private int height;
	private int bitRate;
	private int dpi;
	private MediaCodec encoder;
	private int frameRate;
	private long capBaseTime = -1;
	private boolean isFirstVideo = true;
	private MediaCallback callback = null;

	private byte sps[] = null;
	private byte pps[] = null;
	private MediaProjection mediaProjection;
	private boolean running = false;
	private int state;
	private ReentrantLock stateLock = new ReentrantLock();
	private AtomicBoolean isStop = new AtomicBoolean(false);

	private HandlerThread callbackThread;
	private Thread eglRenderThread;

	/**
	 * Minimum gap in milliseconds between two key frame requests; lastReqKeyFrameTime starts at
	 * construction time, so requests in the first 2000 ms are ignored as well.
	 */
	private final long const_reqkeyframe_interval = 2000;
	private long lastReqKeyFrameTime = System.currentTimeMillis();

	private int gop = 10;
	private boolean write = false;

	public ScreenCapture(MediaProjection projection,
						 BJCapturePara para) {
		this.width = para.getWidth();
		this.height = para.getHeight();
		this.bitRate = para.getBitrate();
		this.dpi = 1;
		this.frameRate = para.getFrameRate();
		this.mediaProjection = projection;
		this.gop = para.getGop();
		this.state = codec_state_init;

		if(para.getCodecType() == CaptureConstants.VideoCodec_H265)
		{
			// MIME_TYPE's initializer further down still runs before this constructor body, so
			// this assignment is what selects HEVC; every other codec type keeps video/avc.
			MIME_TYPE = "video/hevc";
		}

		Log.i(TAG, "ScreenCapture: width:" + width + " height:" + height + " frameRate:" + frameRate + " bitrate" + bitRate + " gop:" + gop);
	}

	private String MIME_TYPE = "video/avc";
	private static final int TIMEOUT_US = 10000;
	private static final int FRAME_RATE = 30;
	private static final int IFRAME_INTERVAL = 10;

	/**
	 * The state goes from init to opened on a good setup, from init to closed on a failed one, and
	 * from opened through closing to closed on stop. This class never moves it back to init, so
	 * prepareEncoder does its work at most once unless setState(codec_state_init) is called.
	 */
	public static final int codec_state_init = 0;
	public static final int codec_state_opened = 1;
	public static final int codec_state_closing = 2;
	public static final int codec_state_closed = 3;

	public void setState(int s)
	{
		if(state != s)
		{
			Log.i(TAG, "setCodecState: from " + state + " to :" + s);
			state = s;
		}
	}

	public int getGop() {
		return gop;
	}
	public void setGop(int gop) {
		this.gop = gop;
	}

	private void DoReqKeyFrame()
	{
		// Under stateLock, so a stop never releases the encoder in the middle.
		stateLock.lock();
		try {
			if(encoder!=null)
			{
				Bundle params = new Bundle();
				params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
				encoder.setParameters(params);
				// The throttle clock restarts only when a request was actually issued, that is
				// while an encoder exists.
				lastReqKeyFrameTime = System.currentTimeMillis();
				Log.i(TAG,"Do reqKeyFrame: now");
			}
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Runs from onOutputBufferAvailable with stateLock held, and the caller releases the output
	 * buffer right after, so everything sent is copied out of it here.
	 */
	private void encodeVideoAndSend(int output, MediaCodec.BufferInfo info)
	{
		if(codec_state_opened != state) {
			Log.i(TAG, "encodeVideoAndSend:do nothing in state :" + state);
			return;
		}

		if (encoder == null)
			return;

		byte[] videoEncodedData = null;
		ByteBuffer encodedData = encoder.getOutputBuffer(output);

		// Parameter-set buffers are not sent on their own; sps and pps are filled from the output
		// format's csd buffers in resetOutputFormat and put in front of key frames instead.
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			Log.v(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
			info.size = 0;
		}

		if (info.size == 0) {
			Log.v(TAG, "info.size == 0, drop it.");
			encodedData = null;
		}

		if (encodedData != null) {
			encodedData.position(info.offset);
			encodedData.limit(info.offset + info.size);
			if (ts == -1) {
				ts = 0;
				capBaseTime = System.nanoTime();
			} else {
				// Adding 500 before dividing rounds nanoseconds to the nearest microsecond:
				// 33,333,600 ns after the base gives (33,333,600 + 500) / 1000 = 33,334.
				ts = (System.nanoTime() - capBaseTime + 500) / 1000;
			}
			int startCodeLen = 0;
			boolean isIFrame = false;
			int nalType = 0;

			if(MIME_TYPE.equals("video/hevc")) {
				// The frame starts at info.offset. A 1 in its byte 2 is a 3-byte start code (00 00 01),
				// whose NAL header is byte 3; anything else is 00 00 00 01, with the header at byte 4.
				int tmpflag = encodedData.get(info.offset + 2);
				if (1 == tmpflag) {
					startCodeLen = 3;
				} else
					startCodeLen = 4;
				// The HEVC NAL type is bits 1 to 6 of the first header byte: 0x26 gives (0x26 &
				// 0x7e) >> 1 = 19, an IDR_W_RADL picture, the only type treated as a key frame
				// here.
				nalType = (encodedData.get(info.offset + startCodeLen) & 0x7e) >> 1;
				if (19 == nalType) {
					isIFrame = true;
				}

				// For HEVC, csd-0 carries the VPS, SPS and PPS together and all of it sits in sps,
				// so nothing from pps is added; until sps arrives, key frames go out without it.
				if (isIFrame && this.sps != null) {
					byte[] iframes = new byte[info.size];
					encodedData.get(iframes);
					byte[] keyFrame = new byte[info.size + sps.length];
					System.arraycopy(sps, 0, keyFrame, 0, sps.length);
					System.arraycopy(iframes, 0, keyFrame, sps.length, iframes.length);
					send(keyFrame, keyFrame.length, ts);
				} else {
					videoEncodedData = new byte[info.size];
					encodedData.get(videoEncodedData);
					send(videoEncodedData, videoEncodedData.length, ts);
				}
			}
			else {
				// the payload is read at offset 3 so a 3-byte start code can be put in front if none is present
				int len = encodedData.remaining() + 3;
				byte[] tmp = new byte[len];
				encodedData.get(tmp, 3, encodedData.remaining());
				// Payload begins with 00 00 01, so the NAL header is tmp[6] and its low 5 bits are
				// the type: 0x65 yields 5 (IDR slice) and 0x06 yields 6 (SEI), and both get the
				// parameter sets.
				if (tmp[3] == 0x00 && tmp[4] == 0x00 && tmp[5] == 0x01) {
					byte naltype = (byte) (tmp[6] & 0x1f);
					if (naltype == 0x05 || naltype == 0x06) {
						// key frames get sps and pps in front
						byte[] iframe = new byte[sps.length + len - 3 + pps.length];
						System.arraycopy(sps, 0, iframe, 0, sps.length);
						System.arraycopy(pps, 0, iframe, sps.length, pps.length);
						// Copies from tmp[3] on, so the 3 spare bytes are left out; with 1000
						// payload bytes len is 1003 and the frame part is 1000 bytes after sps and
						// pps.
						System.arraycopy(tmp, 3, iframe, sps.length + pps.length, len - 3);
						send(iframe, iframe.length, ts);
					} else {
						videoEncodedData = new byte[len - 3];
						System.arraycopy(tmp, 3, videoEncodedData, 0, len - 3);
						send(videoEncodedData, videoEncodedData.length, ts);
					}
					if (isFirstVideo) {
						isFirstVideo = false;
						Log.v(TAG, "encodeToVideoTrack: first video type:" + naltype + " size:" + info.size);
					}
					Log.v(TAG, "sent withPreCode " + info.size + " bytes to remote ts:" + ts);
				} else if (tmp[3] == 0x00 && tmp[4] == 0x00 && tmp[5] == 0x00 && tmp[6] == 0x01) {
					byte naltype = (byte) (tmp[7] & 0x1f);
					if (naltype == 0x05 || naltype == 0x06) {
						byte[] iframe = new byte[sps.length + len - 3 + pps.length];
						System.arraycopy(sps, 0, iframe, 0, sps.length);
						System.arraycopy(pps, 0, iframe, sps.length, pps.length);
						System.arraycopy(tmp, 3, iframe, sps.length + pps.length, len - 3);
						send(iframe, iframe.length, ts);
					} else {
						videoEncodedData = new byte[len - 3];
						System.arraycopy(tmp, 3, videoEncodedData, 0, len - 3);
						send(videoEncodedData, videoEncodedData.length, ts);
					}
					if (isFirstVideo) {
						isFirstVideo = false;
						Log.i(TAG, "encodeToVideoTrack: first video type:" + naltype + "size:" + info.size);
					}
				} else {
					// No start code found: the 3 spare bytes become 00 00 01, and the whole tmp,
					// payload included, is sent with no key frame check.
					tmp[0] = 0;
					tmp[1] = 0;
					tmp[2] = 1;
					send(tmp, len, ts);
				}
			}
		}
	}

	/**
	 * Only acts in codec_state_init; any other state returns true without work, and a setup that
	 * fails returns false. The input surface is created after configure and before start. The
	 * virtual display is attached last, once the encoder runs and the state is opened.
	 */
	private boolean prepareEncoder() {
		try {
			stateLock.lock();
			if(state == codec_state_init)
			{
				MediaFormat presentationFormat = MediaFormat.createVideoFormat(MIME_TYPE,
						width, height);

				presentationFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
						MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

				presentationFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

				// On Android 10 and later the requested frame rate goes into both keys; earlier
				// releases always get 60.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					presentationFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
					presentationFormat.setFloat("max-fps-to-encoder", frameRate);
				} else {
					presentationFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
				}

				// The encoder reads KEY_I_FRAME_INTERVAL in seconds, so gop is used here as
				// seconds between key frames.
				presentationFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);

				Log.d(TAG, "created video format: " + presentationFormat + " gop:" + gop + " bitrate:" + bitRate);
				encoder = MediaCodec.createEncoderByType(MIME_TYPE);
				encoder.configure(presentationFormat,
						null, // surface
						null, // crypto
						MediaCodec.CONFIGURE_FLAG_ENCODE);

				surface = encoder.createInputSurface();

				encoder.setCallback(new ScreenCaptureCodecCallback());
				Log.d(TAG, "created input surface: " + surface);
				encoder.start();

				setState(codec_state_opened);

				// From Android 14 a callback must be registered before the virtual display. When
				// the system or the user ends the projection, the capture ends through its own
				// stop, which runs once (isStop).
				mediaProjection.registerCallback(new MediaProjection.Callback() {
					@Override
					public void onStop() {
						ScreenCapture.this.onStop();
					}
				}, new Handler(Looper.getMainLooper()));
				// AUTO_MIRROR makes the display show the default screen's content, which is drawn
				// straight onto the encoder's input surface.
				mVirtualDisplay = mediaProjection.createVirtualDisplay(
						"ScreenCastThread-display",
						width, height, dpi,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
						surface, null, null);

			}
		} catch (Throwable t) {
			// A failed setup releases what it made, stays closed and reports false.
			Log.e(TAG, "prepareEncoder failed: " + t);
			if (encoder != null) {
				encoder.release();
				encoder = null;
			}
			if (surface != null)
				surface.release();
			setState(codec_state_closed);
			stateLock.unlock();
			return false;
		}
		stateLock.unlock();
		return true;
	}


	private Surface surface;

	/**
	 * Runs on every output format change. For H.264, csd-0 and csd-1 hold the SPS and PPS; for
	 * HEVC, csd-0 holds all parameter sets. A key the format lacks returns null here and leaves
	 * the old array, or null, in place.
	 */
	private void resetOutputFormat(MediaFormat newFormat) {
		Log.i(TAG, "output format changed.\n new format: " + newFormat.toString());
		ByteBuffer spsb = newFormat.getByteBuffer("csd-0");
		ByteBuffer ppsb = newFormat.getByteBuffer("csd-1");
		if (spsb != null) {
			//  CODEC_SPECIFIC_DATA 给解码器用
			sps = new byte[spsb.remaining()];
			spsb.get(sps);
			Log.i(TAG, "get sps now pps:" + sps.toString());
		}
		if (ppsb != null) {
			pps = new byte[ppsb.remaining()];
			ppsb.get(pps);
			Log.i(TAG, "get pps now pps:" + pps.toString());
		}
	}

	/**
	 * The callback receives the array's own length and the microsecond timestamp; when write is
	 * on, the same bytes are also appended to fou first.
	 */
	private void send(byte[] videoEncodedData, int length, long ts) {
		if (write) {
			try {
				if (fou != null) {
					fou.write(videoEncodedData, 0, videoEncodedData.length);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(callback != null) {
			callback.onVideoFrame(videoEncodedData, videoEncodedData.length, ts);
		}
	}

	public class ScreenCaptureCodecCallback extends MediaCodec.Callback {

		private ScreenCaptureCodecCallback() {
		}

		@Override
		public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
		}

		@Override
		public void onOutputBufferAvailable(@NonNull MediaCodec codec, int output, @NonNull MediaCodec.BufferInfo info) {
			// Waits at most 200 ms for stateLock; when a stop or key frame request holds it
			// longer, the buffer is given back unread and that frame is dropped.
			boolean lock = false;
			try {
				lock = stateLock.tryLock(200, TimeUnit.MILLISECONDS);

				if (codec_state_opened != state) {
					Log.v(TAG, "onOutputBufferAvailable: but state:" + state);
					return;
				}

				if(!lock)
				{
					codec.releaseOutputBuffer(output, false);
				}
				else {
					encodeVideoAndSend(output, info);
					codec.releaseOutputBuffer(output, false);
				}
			} catch (InterruptedException e) {
			}
			finally {
				// Unlocks only when tryLock actually succeeded, since unlocking a ReentrantLock
				// the thread does not hold throws.
				if(lock) {
					stateLock.unlock();
				}
			}
		}

		@Override
		public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
			Log.e(TAG, "ScreenCaptureCallback onError: " + e.getMessage());
		}

		@Override
		public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
			resetOutputFormat(format);
		}
	}

	public void setMediaCallback(MediaCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns true when teardown finished or had already begun, and false only when the wait for
	 * callbackThread is interrupted. The encoder is stopped under stateLock, so it does not go
	 * away while an output callback or key frame request is using it; display, surface and
	 * projection are released afterwards.
	 */
	private boolean stopMedia() {
		if (isStop.get()) {
			return true;
		}

		Log.i(TAG, "onStop: " + getName());

		isStop.set(true);

		try {
			stateLock.lock();
			// Only an opened encoder is stopped; after a failed setup the state is already closed
			// and this block is skipped.
			if (codec_state_opened == state) {
				setState(codec_state_closing);
				if (encoder != null) {
					encoder.stop();
					encoder.release();
					encoder = null;
				} else {
					Log.w(TAG, "stopMedia encoder is null");
				}
				setState(codec_state_closed);
			}
		} finally {
			stateLock.unlock();
		}
		Log.i(TAG, "onStop: " + getName() + " encoder release");

		if (callbackThread != null) {
			callbackThread.quit();
			try {
				callbackThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			callbackThread = null;
			Log.i(TAG, "onStop: " + getName() + " callbackThread exit");
		}

		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
			mVirtualDisplay = null;
		}

		if (surface != null) {
			surface.release();
			surface = null;
		}

		// Stopping the projection fires its registered onStop, which reaches stopMedia again;
		// isStop, already set, makes that call return at once.
		if (mediaProjection != null) {
			mediaProjection.stop();
			mediaProjection = null;
		}

		Log.i(TAG, "onStop: " + getName() + " success");

		return true;
	}

	public String getName() {
		return TAG;
	}

	/**
	 * When write is on, a local dump file is opened first; a failure there is only printed and
	 * setup goes on.
	 */
	public boolean onStart() {
		if(write) {
			try {
				fou = new FileOutputStream("/sdcard/test.h265");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return prepareEncoder();
	}

	public void onStop() {
		stopMedia();
		if(write) {
			try {
				fou.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public FileOutputStream fou;

	/**
	 * Throttled: a request less than 2000 ms after the last issued one is ignored, so one 1500 ms
	 * later does nothing and one 2000 ms later goes through.
	 */
	public void reqIFrame()
	{
		Log.i(TAG,"reqIFrame in recorder");
		if(System.currentTimeMillis() - lastReqKeyFrameTime >= const_reqkeyframe_interval)
		{
			DoReqKeyFrame();
		}
	}

}
