/*
 * Mirrors the screen through a MediaProjection virtual display into a MediaCodec encoder's input
 * surface, and hands each encoded H.264 or HEVC output buffer to a ScreenCaptureCallback, with
 * parameter sets put in front of key frames. prepareEncoder builds the codec, its callback thread
 * and the display. The codec callback copies each output buffer in encodeVideoAndSend and then
 * retries any pending key-frame request. stopMedia tears all of this down, and updateMediaChannel
 * and updateRotation combine stopMedia and prepareEncoder to rebuild with a new size or rate.
 * stateLock guards the encoder reference across the app thread and the codec callback thread, and
 * isStop makes each teardown run once per build.
 */
package com.ixtavik.project.media;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import androidx.annotation.RequiresApi;
import android.view.Surface;

import android.util.Log;
import com.ixtavik.project.media.glec.EGLRender;
import com.ixtavik.project.media.glec.EGLRenderWorker;
import com.ixtavik.project.sender.BJCastSender;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenCapture extends MediaFilter {

	private static final String TAG = "ScreenCapture";

	private static final int FRAME_RATE = 30;

	private static final int IFRAME_INTERVAL = 10;
	private static final int TIMEOUT_US = 10000;

	private MediaCodec encoder;
	private Surface surface;
	private int width, height, dpi, bitRate, frameRate, srcWidth, srcHeight;
	private int gop = IFRAME_INTERVAL;
	/**
	 * Switched to HEVC in the constructor when requested; this value picks the encoder and chooses
	 * the framing path taken in encodeVideoAndSend.
	 */
	private String MIME_TYPE = "video/avc";
	/**
	 * -1 means no frame has been sent yet; the first frame gets 0 and sets capBaseTime, and later
	 * frames get the microseconds elapsed since then.
	 */
	private long ts = -1;
	private long capBaseTime = -1;
	private boolean isFirstVideo = true;

	/**
	 * Filled from csd-0 and csd-1 by resetOutputFormat when the codec reports its output format,
	 * then put in front of key frames.
	 */
	private byte[] sps = null;
	private byte[] pps = null;
	private VirtualDisplay mVirtualDisplay;
	private MediaProjection mediaProjection;
	private boolean running = false;

	public final static int codec_state_init = 0;
	public final static int codec_state_opened = 1;
	public final static int codec_state_closing = 2;
	public final static int codec_state_closed = 3;
	/**
	 * Moves from init to opened in prepareEncoder, and from opened through closing to closed in
	 * stopMedia; a rebuild sets it back to init first, because prepareEncoder only builds in init.
	 */
	private int state;
	private ReentrantLock stateLock = new ReentrantLock();

	void setState(int st) {
		if (state != st) {
			Log.i(TAG, "setCodecState: from " + state + " to :" + st);
			state = st;
		}
	}
    /**
     * Set by the first stopMedia of a build and cleared after the rebuild, so repeated or
     * concurrent stops do the teardown once.
     */
    private AtomicBoolean isStop = new AtomicBoolean(false);
	/**
	 * Never cleared, so once onStop has run, the object cannot be ended again, even after a
	 * rebuild.
	 */
	private final AtomicBoolean ended = new AtomicBoolean(false);

	/**
	 * The system or the user ended the projection: the capture ends through its own stop.
	 */
	private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
		@Override
		public void onStop() {
			ScreenCapture.this.onStop();
		}
	};

	private ScreenCaptureCallback callback = null;
	private boolean needReqKeyFrame = false;
	/**
	 * Starts at construction time, so a key-frame request in the first 2000 ms stays pending until
	 * CheckReqKeyFrame finds the interval has passed.
	 */
	private long lastReqKeyFrameTime = System.currentTimeMillis();

	private final long const_reqkeyframe_interval = 2000;

	private HandlerThread callbackThread;

	private EGLRenderWorker eglRenderWorker;
	private Thread eglRenderThread;
	private EGLRender eglRender;

	public ScreenCapture(MediaStream parent, int width, int height,
			int bitrate, int frameRate, int dpi,
			MediaProjection mediaProjection, int gop,
			ScreenCaptureCallback callback, boolean is265) {
		super(parent);
		this.width = width;
		this.height = height;
		this.srcWidth = width;
		this.srcHeight = height;
		this.bitRate = bitrate;
		this.dpi = dpi;
		this.frameRate = frameRate;
		this.mediaProjection = mediaProjection;
		this.gop = gop;
		this.callback = callback;
		this.state = codec_state_init;
		if (is265)
			MIME_TYPE = "video/hevc";
		Log.i(TAG, "ScreenCapture: width:" + width + " height:" + height
				+ " frameRate:" + frameRate + " bitrate" + bitrate + " gop:"
				+ gop);
	}

	public int getGop() {
		return gop;
	}

	public void setGop(int gop) {
		this.gop = gop;
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean onStart() {

		return prepareEncoder();
	}

	public void reqIFrame() {
		Log.i(TAG, "reqIFrame in recorder");
		// The flag is set first so that a throttled request is not lost: CheckReqKeyFrame retries
		// it after each output buffer, and an outgoing key frame clears it. For example, two
		// requests 500 ms apart give one immediate codec call, and the second is held until 2000
		// ms after the first.
		needReqKeyFrame = true;
		if (System.currentTimeMillis() - lastReqKeyFrameTime >= const_reqkeyframe_interval) {
			DoReqKeyFrame();
		}
	}

	private void CheckReqKeyFrame() {
		// Called from the codec callback while stateLock is already held; because the lock is
		// reentrant, DoReqKeyFrame's tryLock succeeds at once on that thread.
		if (needReqKeyFrame) {
			if (System.currentTimeMillis() - lastReqKeyFrameTime >= const_reqkeyframe_interval) {
				DoReqKeyFrame();
			}
		}
	}

	private void DoReqKeyFrame() {
		// Under stateLock, so a stop or rebuild never releases the encoder in the middle. Without
		// the lock the request stays pending for CheckReqKeyFrame.
		boolean locked = false;
		try {
			locked = stateLock.tryLock(10, TimeUnit.MILLISECONDS);
			if (!locked) {
				return;
			}
			if (encoder != null) {
				Bundle params = new Bundle();
				params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
				encoder.setParameters(params);
				lastReqKeyFrameTime = System.currentTimeMillis();
				Log.i(TAG, "Do reqKeyFrame: now");
			}
			// Cleared even when the encoder is null, so a request made between builds is dropped.
			needReqKeyFrame = false;
		} catch (InterruptedException e) {
		} finally {
			if (locked) {
				stateLock.unlock();
			}
		}
	}

	public boolean updateMediaFormat(VideoTrackInfo info) {
		if (info != null) {
			// The track info gives the bitrate in kbps, so 2000 there is compared with 2,000,000
			// here.
			if (this.width != info.getWidth()
					|| this.height != info.getHeight()
					|| this.frameRate!= info.getFrameRate()
					|| this.bitRate != info.getBitrateKbps() * 1000) {
				this.width = info.getWidth();
				this.height = info.getHeight();
				this.frameRate = info.getFrameRate();
				this.bitRate = info.getBitrateKbps() * 1000;
				Log.i(TAG, "oncall updateMediaFormat width: " + this.width
						+ " height: " + this.height + " frameRate: "
						+ this.frameRate + " bitrate: " + this.bitRate);
				return true;
			} else {
				Log.i(TAG, "updateMediaFormat: no need to update");
			}
		}
		return false;
	}

	/**
	 * Only a changed format stops the encoder, and it is rebuilt when the stop completed; an
	 * unchanged or missing format leaves the capture running.
	 */
	public void updateMediaChannel(VideoTrackInfo info) {
		Log.i(TAG, "oncall updateMediaChannel ");
		if (updateMediaFormat(info)) {
			if (stopMedia()) {
				// prepareEncoder does nothing outside init, so the state is reset first; clearing
				// isStop after the rebuild lets the next stopMedia tear the new build down.
				setState(codec_state_init);
				prepareEncoder();
				isStop.set(false);
			}
		}
	}

	public void updateRotation(int rot) {
		Log.i(TAG, "oncall updateRotation ");
		// The source size from construction decides the new orientation: with a 1080x1920 source,
		// rotation 90 gives 1920x1080 and rotation 0 gives 1080x1920. Any other value keeps the
		// current width and height.
		if (stopMedia()) {
			setState(codec_state_init);
			if (rot == BJCastSender.BJCAST_SENDER_CTRL_NOTIFY_ROTAION_90) {
				if (srcWidth > srcHeight) {
					this.width = srcWidth;
					this.height = srcHeight;
				} else {
					this.width = srcHeight;
					this.height = srcWidth;
				}
			} else if (rot == BJCastSender.BJCAST_SENDER_CTRL_NOTIFY_ROTAION_0) {
				if (srcWidth < srcHeight) {
					this.width = srcWidth;
					this.height = srcHeight;
				} else {
					this.width = srcHeight;
					this.height = srcWidth;
				}
			}
			prepareEncoder();
			isStop.set(false);
		}

	}

	@Override
	public void onStop() {
		// Runs once, whether the app or the projection's callback stops first.
		if (ended.getAndSet(true)) {
			return;
		}
		stopMedia();

		if (mediaProjection != null) {
			mediaProjection.stop();
			mediaProjection = null;
		}
		if (callback != null) {
			callback.onCaptureStop();
		}
	}

	private boolean stopMedia() {
        // Only the first caller since the last rebuild gets past this block; later callers return
        // true at once, without waiting for that teardown to finish.
        synchronized (this) {	
            if (isStop.get()){
            	return true;
            }
			Log.i(TAG, "onStop: " + getName());
			isStop.set(true);
		}

		try {
			stateLock.lock();
			// The codec is released under stateLock, the same lock DoReqKeyFrame and the output
			// callback take before using it; states other than opened skip the release.
			if (state == codec_state_opened) {
				setState(codec_state_closing);
				if (encoder != null) {
					encoder.stop();
					encoder.release();
					encoder = null;
				}else {
					Log.w(TAG,"stopMedia encoder is null");
				}
				setState(codec_state_closed);
			}
		} finally {
			stateLock.unlock();
		}

		Log.i(TAG, "onStop: " + getName() + " encoder release");

		// The render and callback threads are joined only after the encoder is released. The
		// virtual display is dropped last, then its input surface.
		if (eglRender != null) {
			if (eglRenderWorker != null) {
				eglRenderWorker.stop();
			}
			if (eglRenderThread != null) {
				try {
					// Returns false if interrupted while joining; isStop stays set, so
					// updateMediaChannel and updateRotation then skip their rebuild.
					eglRenderThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				} finally {
					eglRenderThread = null;
				}
			}
			eglRenderWorker = null;
			eglRender = null;
		}

		if (callbackThread != null){
			// quit ends the looper that delivers codec callbacks, and join waits for a callback
			// already running to return.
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

		Log.i(TAG, "onStop: " + getName() + " success");
		return true;
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean prepareEncoder() {

		try {
			stateLock.lock();
			// Builds only from init; in any other state nothing is built and the method still
			// returns true.
			if (state == codec_state_init) {
				MediaFormat format = null;
				MediaCodecInfo codecInfo = selectCodec(MIME_TYPE);
				MediaCodecInfo.VideoCapabilities videoCapabilities = codecInfo
						.getCapabilitiesForType(MIME_TYPE).getVideoCapabilities();
				// If the selected encoder rejects the requested size, the format falls back to
				// 1920x1080, and the virtual display is then created at that size too.
				if (!videoCapabilities.isSizeSupported(width, height)) {
					width = 1920;
					height = 1080;
				}

				format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
						MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
				format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

				// From Android 10 the rate also caps the frames fed to the encoder; before that,
				// the format declares 60 whatever frameRate is.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // android 10, Q
				{
					format.setInteger(
							MediaFormat.KEY_FRAME_RATE, frameRate);
					format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER,
							frameRate);
				}
				else
					format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);

				format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);

				// fps mode 1: BJCAST_FPS_FIXED_FRAMERATE
				if (BJCastSender.getInstance().getFpsMode() == BJCastSender.BJCAST_FPS_FIXED_FRAMERATE) {
					// In fixed mode the codec repeats the previous frame when no new one arrives
					// within one frame period, keeping the output rate up while the screen is
					// idle; 30 fps gives (long)(33333.33 + 0.5) = 33333 µs.
					format.setLong("repeat-previous-frame-after",
							(long) (1000000.0 / frameRate + 0.5));
				}

				Log.d(TAG, "created video format: " + format + " gop:" + gop + " bitrate:" + bitRate);

				encoder = MediaCodec.createEncoderByType(MIME_TYPE);

				encoder.configure(format, null, null,
						MediaCodec.CONFIGURE_FLAG_ENCODE);

				// The input surface is created after configure and before start; the virtual
				// display later renders into it.
				surface = encoder.createInputSurface();

				// From Android M, callbacks run on a dedicated HandlerThread that stopMedia quits
				// and joins. On Lollipop the callback is set without a handler, and below Lollipop
				// no callback is registered.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					callbackThread = new HandlerThread("encoder_thread");
					callbackThread.start();
					final Handler handler = new Handler(callbackThread.getLooper());
					encoder.setCallback(new ScreenCaptureCodecCallback(), handler);
				}else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
					encoder.setCallback(new ScreenCaptureCodecCallback());
				}
				
				Log.d(TAG, "created input surface: " + surface);

				encoder.start();

				setState(codec_state_opened);

				// The virtual display is attached only after the encoder started, so mirrored
				// frames reach a running codec. From Android 14 a callback must be registered first.
				mediaProjection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
				mVirtualDisplay = mediaProjection.createVirtualDisplay(
						"Screen-display", width, height, dpi,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface,
						null, null);

				// The render worker is started only when an eglRender is present; stopMedia stops
				// it and joins its thread.
				if (eglRender != null) {
					eglRenderWorker = new EGLRenderWorker(eglRender);
					eglRenderThread = new Thread(eglRenderWorker);
					eglRenderThread.start();
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "prepareEncoder failed", e);
			// An encoder that already reached opened is left for stopMedia to release; only one
			// that failed before start is released here.
			if (encoder != null && state != codec_state_opened) {
				encoder.release();
				encoder = null;
			}
			return false;
		} finally {
			stateLock.unlock();
		}
		return true;
	}

	/**
	 * Returns the first encoder in list order that claims the MIME type, matched ignoring case, or
	 * null when none does.
	 */
	private MediaCodecInfo selectCodec(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder()) {
				String[] types = codecInfo.getSupportedTypes();
				for (int j = 0; j < types.length; j++) {
					if (types[j].equalsIgnoreCase(mimeType)) {
						return codecInfo;
					}
				}
			}}
		return null;
	}

	/**
	 * Runs on the codec callback thread; each csd buffer that is present replaces the stored copy,
	 * and a missing one keeps the previous value.
	 */
	private void resetOutputFormat(MediaFormat newFormat) {
		Log.i(TAG,
				"output format changed.\n new format: "
						+ newFormat.toString());

		ByteBuffer bbps = newFormat.getByteBuffer("csd-0");
		if (bbps != null) {
			sps = new byte[bbps.remaining()];
			bbps.get(sps);
			Log.i(TAG, "get sps now pps:" + sps.toString());
		}
		ByteBuffer bpps = newFormat.getByteBuffer("csd-1");
		if (bpps != null) {
			pps = new byte[bpps.remaining()];
			bpps.get(pps);
			Log.i(TAG, "get pps now pps:" + pps.toString());
		}
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public int onMedia(byte[] buf, int type, int len, long pts) {
		return 0;
	}

	private void encodeVideoAndSend(int outputBufferId, MediaCodec.BufferInfo bufferInfo) {
		// Runs inside onOutputBufferAvailable with stateLock held; outside opened, the buffer is
		// left for the caller to release.
		if (codec_state_opened != state) {
			Log.i(TAG,"encodeVideoAndSend:do nothing in state :" + state);
			return;
		}

		if (encoder == null)
			return;

		ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferId);

		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			// The codec config data is taken from the output format instead. Ignore it.
			Log.v(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
			// Setting the size to zero sends config buffers into the drop branch below.
			bufferInfo.size = 0;
		}

		if (bufferInfo.size == 0) {
			Log.v(TAG, "info.size == 0, drop it.");
			outputBuffer = null;
		} else {
			if (BJCastSender.getInstance().isDEBUG())
				Log.v(TAG, "got buffer, info: size=" + bufferInfo.size + ", presentationTimeUs="
					+ bufferInfo.presentationTimeUs + ", offset=" + bufferInfo.offset + " flags:" + bufferInfo.flags);
		}

		if (outputBuffer != null) {
			// Narrows the buffer to this frame's bytes, so the copies below read exactly
			// bufferInfo.size bytes.
			outputBuffer.position(bufferInfo.offset);
			outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

			// Timestamps come from System.nanoTime rather than presentationTimeUs; adding 500
			// before dividing by 1000 rounds to microseconds, so 1,234,567 ns gives 1235.
			if (ts == -1){
				ts = 0;
				capBaseTime = System.nanoTime();
			}else
				ts = (System.nanoTime() - capBaseTime + 500) / 1000;

			if (MIME_TYPE.equals("video/hevc")) {
				//forbidden_zero_bit f(1)
				//nal_unit_type u(6)
				//nuh_layer_id u(6)
				//nuh_temporal_id_plus1 u(3)
				int posi = bufferInfo.offset + ((outputBuffer.get(bufferInfo.offset + 2) == 1) ? 3 : 4);

				//19: IDR frame
				int nal = (0x7E & outputBuffer.get(posi)) >> 1;

				// For HEVC only the stored csd-0 bytes are put in front of the IDR frame; pps is
				// not used on this path.
				if (sps != null && (19 == nal)) {
					// A key frame already on its way satisfies any pending request, so the flag is
					// cleared instead of asking the codec again.
					if (needReqKeyFrame) {
						Log.i(TAG, "encodeVideoAndSend: ingnore quene hevc needReqKeyFrame req");
						needReqKeyFrame = false;
					}
					byte[] ps = new byte[bufferInfo.size];
					outputBuffer.get(ps);
					byte[] vpsspsnal = new byte[bufferInfo.size + sps.length];

					System.arraycopy(sps, 0, vpsspsnal, 0, sps.length);
					System.arraycopy(ps, 0, vpsspsnal, sps.length, ps.length);
					send(vpsspsnal,vpsspsnal.length,ts);
				} else {
					byte[] arr = new byte[bufferInfo.size];
					outputBuffer.get(arr);
					send(arr,arr.length,ts);
				}

			}else {
				// Three spare bytes lead the copy so that a start code can be written in front if
				// the payload lacks one; the other branches strip them again.
				int posi = 3;
				byte[] arr = new byte[outputBuffer.remaining() + posi];

				outputBuffer.get(arr, posi, outputBuffer.remaining());

				// With a 3-byte start code the NAL header sits at index 6, and with a 4-byte one
				// at index 7; its low five bits are the AVC NAL unit type.
				if (arr[3] == 0 && arr[4] == 0 && arr[5] == 1) {
					byte nal = (byte) (arr[6] & 0x1F);
					// Types 5 and 6 get sps then pps in front, so the output length is the payload
					// plus both sets, without the 3 spare bytes.
					if ((nal == 5) || (nal == 6)) {
						if (needReqKeyFrame) {
							Log.i(TAG, "encodeVideoAndSend: ingnore quene avc needReqKeyFrame req");
							needReqKeyFrame = false;
						}
						byte[] vpsspsnal = new byte[arr.length - 3 + sps.length + pps.length];
						System.arraycopy(sps, 0, vpsspsnal, 0, sps.length);
						System.arraycopy(pps, 0, vpsspsnal, sps.length,
								pps.length);
						System.arraycopy(arr, 3, vpsspsnal,
								sps.length + pps.length, arr.length - 3);
						send(vpsspsnal,vpsspsnal.length,ts);
					} else {
						byte[] vpsspsnal = new byte[arr.length - 3];
						System.arraycopy(arr, 3, vpsspsnal, 0, vpsspsnal.length);
						send(vpsspsnal,vpsspsnal.length,ts);
					}

					if (isFirstVideo) {
						isFirstVideo = false;
						Log.v(TAG, "encodeToVideoTrack: first video type:"
								+ nal + " size:" + bufferInfo.size);
					}
					Log.v(TAG, "sent withPreCode " + bufferInfo.size + " bytes to remote ts:" + ts);

				} else if (arr[3] == 0 && arr[4] == 0 && arr[5] == 0
						&& arr[6] == 1) {
					byte nal = (byte) (arr[7] & 0x1F);
					if ((nal == 5) || (nal == 6)) {
						if (needReqKeyFrame) {
							Log.i(TAG, "encodeVideoAndSend: ingnore quene avc needReqKeyFrame req");
							needReqKeyFrame = false;
						}
						byte[] vpsspsnal = new byte[arr.length - 3 + sps.length + pps.length];
						System.arraycopy(sps, 0, vpsspsnal, 0, sps.length);
						System.arraycopy(pps, 0, vpsspsnal, sps.length,
								pps.length);
						System.arraycopy(arr, 3, vpsspsnal,
								sps.length + pps.length, arr.length - 3);
						send(vpsspsnal,vpsspsnal.length,ts);
					} else {
						byte[] vpsspsnal = new byte[arr.length - 3];
						System.arraycopy(arr, 3, vpsspsnal, 0, vpsspsnal.length);
						send(vpsspsnal,vpsspsnal.length,ts);
					}
					if (isFirstVideo) {
						isFirstVideo = false;
						Log.i(TAG, "encodeToVideoTrack: first video type:"
								+ nal + "size:" + bufferInfo.size);
					}
				}else {
					// no start code found: prepend a 3-byte start code
					arr[0] = 0;
					arr[1] = 0;
					arr[2] = 1;
					send(arr,arr.length,ts);
				}
			}
		}
	}

	private void send(byte[] arr, int size, long pts) {
		if (callback != null){
			callback.onVideoCaptured(arr,size,pts);
		}
	}

	/**
	 * Codec events arrive here on the thread chosen in prepareEncoder; input comes through the
	 * surface, so input-buffer events need no handling.
	 */
	private class ScreenCaptureCodecCallback extends MediaCodec.Callback {

		@Override
		public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {

		}

		@Override
		public void onOutputBufferAvailable(MediaCodec mediaCodec,
											int outputBufferId, MediaCodec.BufferInfo bufferInfo) {

			boolean locked = false;

			try {
				// Waits up to 200 ms for the lock, which stopMedia holds while releasing the
				// codec.
				locked = stateLock.tryLock(200, TimeUnit.MILLISECONDS);
				if (state != codec_state_opened) {
					Log.v(TAG, "onOutputBufferAvailable: but state:" + state );
					return;
				}
				if (!locked) {
					// Without the lock the buffer is still returned, unsent, so the codec does not
					// run out of output buffers; that frame is lost.
					mediaCodec.releaseOutputBuffer(outputBufferId, false);
					return;
				}
				encodeVideoAndSend(outputBufferId,bufferInfo);
				mediaCodec.releaseOutputBuffer(outputBufferId, false);
				// Runs after each handled buffer, while the lock is still held, so throttled
				// key-frame requests get retried.
				CheckReqKeyFrame();
			}catch (InterruptedException e){
			}finally {
				if (locked) {
					stateLock.unlock();
				}
			}
		}

		@Override
		public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
			Log.e(TAG, "ScreenCaptureCallback onError: " + e.getMessage());
		}

		@Override
		public void onOutputFormatChanged(MediaCodec mediaCodec,
				MediaFormat newFormat) {

			resetOutputFormat(newFormat);
		}

	}
}
