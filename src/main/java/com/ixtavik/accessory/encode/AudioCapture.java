/*
 * Captures the audio other apps play for media and games through a MediaProjection, as 48 kHz
 * stereo 16-bit PCM, scales every sample by a gain from AccessoryModule and hands each block to a
 * MediaCallback. onStart builds and starts an AudioRecord on Android 10 and later, then starts a
 * thread whose read loop runs while status is STATUS_START. onStop changes status so that loop
 * ends, waits for the thread, and only then releases the recorder.
 */
package com.ixtavik.accessory.encode;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.ixtavik.accessory.AccessoryModule;
import com.ixtavik.accessory.callback.MediaCallback;
import com.ixtavik.accessory.util.Log;

import java.util.concurrent.ConcurrentLinkedDeque;

public class AudioCapture {

	private static final String TAG = "AudioCapture";

	private static final int AUDIO_SAMPLE_RATE = 48000;

	private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_STEREO;
	/**
	 * 音频采样精度
	 */
	private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private int bufferSizeInBytes = 0;

	private AudioRecord audioRecord;

	/**
	 * Written by the caller's thread and read by the recording thread on every loop pass, hence
	 * volatile.
	 */
	private volatile Status status = Status.STATUS_NO_READY;

	private Thread recThread = null;

	private int KEY_AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
	private int KEY_BIT_RATE = 64000;
	private byte[] mFrameByte = null;

	private MediaCodec.BufferInfo mBufferInfo;
	private MediaProjection mediaProjection;
	private MediaCallback callback = null;
	private MediaCodec mEncoder;
	private static final String MIME_TYPE = "audio/mp4a-latm"; // AAC
	public MediaFormat mediaFormat;

	public ConcurrentLinkedDeque<Integer> avaliableInputBufferDeque = new ConcurrentLinkedDeque<>();

	public AudioCapture(MediaProjection projection, MediaCallback callback) {
		this.mediaProjection = projection;
		this.callback = callback;
	}


	/**
	 * Joins a high and a low byte into one signed 16-bit value; for example 0x12 and 0x34 give
	 * 0x1234.
	 */
	private static short getShort(byte argB1, byte argB2) {
		return (short) ((argB1 << 8) | (argB2 & 0xff));
	}

	/**
	 * Treats data as little-endian 16-bit samples, low byte at i and high byte at i+1. Bytes 0x10,
	 * 0x00 make the sample 16, which a factor of 2.0 turns into 32, written back in place as 0x20,
	 * 0x00. The factor is fetched again for every sample.
	 */
	public void simpleAgcFilter(byte[] data) {
		for (int i = 0; i < data.length; i += 2) {
			int s = (int) (getShort(data[i + 1], data[i]) * AccessoryModule.getInstance().getAgcFactor());
			data[i + 1] = (byte) ((s >> 8) & 0xFF);
			data[i] = (byte) (s & 0xFF);
		}

	}

	private String getStatusString(Status s) {
		switch (s) {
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
				break;
		}
		return "invalid_status";
	}

	/**
	 * Refuses a second start while the loop runs. Otherwise it keeps only USAGE_MEDIA and
	 * USAGE_GAME playback and gives the recorder twice the minimum buffer size the platform
	 * reports for this format.
	 */
	private boolean prepareEncoder() {
		if (status == Status.STATUS_START) {
			Log.e(TAG, "startRecord failed status: " + getStatusString(status));
			return false;
		}

		AudioPlaybackCaptureConfiguration.Builder builder = new AudioPlaybackCaptureConfiguration.Builder(
				mediaProjection);
		builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
		builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
		AudioPlaybackCaptureConfiguration apcConfig = builder.build();

		bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING);
		audioRecord = new AudioRecord.Builder().setAudioFormat(new AudioFormat.Builder()
				.setSampleRate(AUDIO_SAMPLE_RATE).setEncoding(AUDIO_ENCODING).setChannelMask(AUDIO_CHANNEL).build())
				.setBufferSizeInBytes(2 * bufferSizeInBytes).setAudioPlaybackCaptureConfig(apcConfig).build();

		// READY is set before recording starts, and START just before the thread starts, so a stop
		// that comes at once is not overwritten. Any other status set from outside ends the read loop.
		setStatus(Status.STATUS_READY);

		audioRecord.startRecording();
		recThread = new Thread(new Runnable() {

			@Override
			public void run() {
				readRecAudio();
			}
		});
		recThread.setName("--- startRecord ---");

		setStatus(Status.STATUS_START);
		recThread.start();

		return true;
	}

	public String getName() {
		return TAG;
	}

	/**
	 * Each read asks for at most 2048 bytes, which at 4 bytes per stereo 16-bit frame is 512
	 * frames, about 10.7 ms at 48 kHz; the same buffer is reused for every block.
	 */
	private void readRecAudio() {
		int mReadSize = 2048;
		byte[] buffer = new byte[mReadSize];

		while (status == Status.STATUS_START) {
			int byteRead =
				this.audioRecord.read(buffer, 0, mReadSize);

			// Error codes (all negative) are skipped. Any other result, including 0, is filtered and
			// passed on.
			if (byteRead >= 0 && this.callback != null) {
				// the whole buffer is filtered and handed over together with the count actually read
				simpleAgcFilter(buffer);

				this.callback.onAudioFrame(buffer, byteRead, 0);
			}
		}
	}


	private void setStatus(Status status) {
		if (this.status != status) {

			Log.i(TAG, "setStatus: from " + getStatusString(this.status) + " to "
					+ getStatusString(status));

			this.status = status;
		}
	}

	/**
	 * Only STATUS_START keeps the read loop going; this class itself sets only NO_READY, READY and
	 * START.
	 */
	public enum Status {
		// 未开始
		STATUS_NO_READY,
		// 预备
		STATUS_READY,
		// 录音
		STATUS_START,
		// 暂停
		STATUS_PAUSE,
		// 停止
		STATUS_STOP;
	}

	/**
	 * Playback capture through AudioPlaybackCaptureConfiguration needs Android 10 (API 29), so
	 * older releases get false without anything being built.
	 */
	public boolean onStart() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return prepareEncoder();
		}

		return false;
	}

	/**
	 * Each resource is checked for null first, so a stop before any start only resets status and
	 * clears the deque.
	 */
	public void onStop() {
		setStatus(Status.STATUS_NO_READY);

		if (recThread != null) {
			try {
				recThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recThread = null;
		}

		Log.i(TAG, "audio recThread exit");

		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}

		if (mEncoder != null) {
			mEncoder.release();
		}

		avaliableInputBufferDeque.clear();
	}
}
