/*
 * Receives captured buffers with their timestamps, plus a notice when capture stops.
 */
package com.ixtavik.project.media;

public interface ScreenCaptureCallback {
	void onVideoCaptured(byte[] buf, int len, long pts);
	void onAudioCaptured(byte[] buf, int len, long pts);
	void onCaptureStop();
}
