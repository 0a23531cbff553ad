/*
 * Builds the screen-capture filter for a stream and passes keyframe, channel, rotation, start and
 * stop calls on to it. The constructor chooses ScreenCapture or GLScreenCapture from the sender's
 * fps mode, the system refresh rate and the SDK level. The other methods pass each call to
 * whichever filter was built. stop drops that filter, so a second stop does nothing.
 */
package com.ixtavik.project.media;

import android.media.projection.MediaProjection;
import android.os.Build;

import android.util.Log;
import com.ixtavik.project.sender.BJCastSender;

public class ScreenCapPipeline extends MediaStream {
	private final static String TAG = "ScreenCapPipeline";

	private MediaFilter screenCapture = null;
	private boolean useH265Codec = false;

	public boolean isIs265() {
		return useH265Codec;
	}

	public void setIs265(boolean is265) {
		this.useH265Codec = is265;
	}

	public ScreenCapPipeline(int width, int height, int bitrate, int frameRate,
			int dpi, MediaProjection mediaProjection, int gop, boolean is265,
			ScreenCaptureCallback callback) {
		setIs265(is265);
		// fps mode 1: BJCAST_FPS_FIXED_FRAMERATE
		if (BJCastSender.getInstance().getFpsMode() == BJCastSender.BJCAST_FPS_FIXED_FRAMERATE) {
			Log.i(TAG, "fps ctrl mode:BJCAST_FPS_FIXED_FRAMERATE");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // android 10, Q
				screenCapture = new ScreenCapture(this, width, height, bitrate,
						frameRate, dpi, mediaProjection, gop, callback,
						useH265Codec);
			else
				screenCapture = new GLScreenCapture(this, width, height,
						bitrate, frameRate, dpi, mediaProjection, gop,
						callback, useH265Codec);
		} else { // BJCAST_FPS_AUTO_FRAMERATE
			float refreshRate = BJCastSender.getInstance().getSysRefreshRate();
			Log.i(TAG, "refreshRate:" + refreshRate);
			Log.i(TAG, "fps ctrl mode BJCAST_FPS_AUTO_FRAMERATE");
			// Above 60.1 Hz the frame rate is capped at 60, so a request of 90 on a 120 Hz panel
			// becomes 60, and the SDK choice matches fixed mode. At or below 60.1 Hz,
			// ScreenCapture is used on every SDK level and the rate is left unchanged.
			if (refreshRate > 60.1F) {
				//fixed 60fps
				if (frameRate > 60)
					frameRate = 60;
				Log.i(TAG," use fix_framerate framerate:" + frameRate);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // android 10, Q
					screenCapture = new ScreenCapture(this, width, height,
							bitrate, frameRate, dpi, mediaProjection, gop,
							callback, useH265Codec);
				else
					screenCapture = new GLScreenCapture(this, width, height,
							bitrate, frameRate, dpi, mediaProjection, gop,
							callback, useH265Codec);

			} else {
				screenCapture = new ScreenCapture(this, width, height, bitrate,
						frameRate, dpi, mediaProjection, gop, callback,
						useH265Codec);
			}
		}
	}

	public void reqIFrame() {
		// Calls are dispatched on the concrete type that was built; any other filter type silently
		// ignores keyframe, channel and rotation updates.
		if (screenCapture instanceof ScreenCapture) {
			((ScreenCapture) screenCapture).reqIFrame();
		} else if (screenCapture instanceof GLScreenCapture) {
			((GLScreenCapture) screenCapture).reqIFrame();
		}
	}

	public void updateMediaChannel(VideoTrackInfo info) {
		if (screenCapture instanceof ScreenCapture) {
			((ScreenCapture) screenCapture).updateMediaChannel(info);
		} else if (screenCapture instanceof GLScreenCapture) {
			((GLScreenCapture) screenCapture).updateMediaChannel(info);
		}
	}

	public void updateRotation(int rot) {
		if (screenCapture instanceof ScreenCapture) {
			((ScreenCapture) screenCapture).updateRotation(rot);
		} else if (screenCapture instanceof GLScreenCapture) {
			((GLScreenCapture) screenCapture).updateRotation(rot);
		}
	}

	@Override
	public boolean start() {
		// Delegates to the capture built by the constructor, so start must come before stop, which
		// clears that reference.
		return screenCapture.start();
	}

	@Override
	public void stop() {
		// The null check together with clearing the field makes a repeated stop a no-op.
		if (screenCapture != null) {
			screenCapture.stop();
			screenCapture = null;
		}
	}

}
