/*
 * Runs one screen-share capture from a MediaProjection: it always builds a video pipeline and
 * builds an audio capture only when asked, and both report to the same callback. The constructor
 * gets the source resolution from the BJCastSender singleton, turns it into a target resolution
 * and sizes the video pipeline with it. Bitrate, frame rate and GOP also come from that singleton.
 * start, reqIFrame and the update methods forward to the pipes. stop releases the pipes and clears
 * them, so calls made after it do nothing.
 */
package com.ixtavik.project.sender;

import android.media.projection.MediaProjection;

import com.ixtavik.project.media.VideoTrackInfo;

import com.ixtavik.project.media.ScreenCapPipeline;
import com.ixtavik.project.media.ScreenCaptureCallback;
import unnamed.AudioCapture2;
import unnamed.CaptureConfig;

public class ScreenShareSession {
    private ScreenCapPipeline videoPipe = null;
    private AudioCapture2 audioPipe = null;
    private static final int DEFAULT_OUT_VIDEO_DPI = 1;
    private static final int DEFAULT_OUT_VIDEO_WIDTH = 1280;
    private static final int DEFAULT_OUT_VIDEO_HEIGHT = 720;
    private static final int DEFAULT_OUT_VIDEO_BITRATE = 2000 * 1000;
    /**
     * Computed once in the constructor; updateRotation and updateMediaChannel do not change it.
     */
    private ResolutionPara initRes;

    public ScreenShareSession(MediaProjection projection, ScreenCaptureCallback captureCallback, boolean needAudioPipe, boolean hardWareEncodeEnable) {
        // The source resolution must be read before the target is calculated, because the video
        // pipeline is created at the target size.
        ResolutionPara srcRes = BJCastSender.getInstance().getSrcResolution();
        initRes = BJCastSender.getInstance().calcTargetResolution(srcRes);
        videoPipe = new ScreenCapPipeline(initRes.getWidth(), initRes.getHeight()
                , getBitrate(), getFrameRate(), DEFAULT_OUT_VIDEO_DPI, projection
                , BJCastSender.getInstance().getConfGop(), hardWareEncodeEnable, captureCallback);
        // When audio is not wanted, audioPipe stays null and both start and stop skip it.
        if (needAudioPipe)
            audioPipe = new AudioCapture2(new CaptureConfig(), projection, captureCallback);//初始化音频管道.
    }

    /**
     * @return bits per second
     */
    private int getBitrate() {
        // Track info takes priority and is given in kbps, so 4000 becomes 4,000,000. Without it,
        // the configured bitrate is returned unchanged.
        VideoTrackInfo info = BJCastSender.getInstance().onGetVideoTrackInfo();
        int result = -1;
        if (info != null) {
            result = info.getBitrateKbps() * 1000;
        } else {
            result = BJCastSender.getInstance().getConfBitrate();
        }
        return result;
    }

    private int getFrameRate() {
        // The result is capped at the receiver's maximum fps. For example, track fps 60 with a
        // remote maximum of 30 gives 30, and a configured 25 with a remote maximum of 60 gives 25.
        int remoteFps = BJCastSender.getInstance().getRemoteReceiverMaxFps();
        VideoTrackInfo info = BJCastSender.getInstance().onGetVideoTrackInfo();
        int result = -1;
        if (info != null) {
            result = info.getFrameRate() > remoteFps ? remoteFps : info.getFrameRate();
        } else {
            result = BJCastSender.getInstance().getConfFps();
            result = result > remoteFps ? remoteFps : result;
        }
        return result;
    }

    public ResolutionPara getInitRes() {
        return initRes;
    }

    public void reqIFrame() {
        if (videoPipe != null)
            videoPipe.reqIFrame();
    }

    public boolean start() {
        // Video starts first; if it fails, false is returned and audio is never started.
        if (!videoPipe.start()) {
            return false;
        }
        // With audio present, the return value depends only on whether the audio start succeeds.
        if (audioPipe != null) {
            return audioPipe.startCapture();
        }
        return true;
    }

    public void stop() {
        // Each reference is cleared after it is stopped, so a second stop does nothing.
        if (videoPipe != null) {
            videoPipe.stop();
            videoPipe = null;
        }
        if (audioPipe != null) {
            audioPipe.stopCapture();
            audioPipe = null;
        }
    }

    public void updateMediaChannel(VideoTrackInfo videoTrackInfo) {
        if (videoPipe != null) {
            videoPipe.updateMediaChannel(videoTrackInfo);
        }
    }

    public void updateRotation(int rotation) {
        if (videoPipe != null) {
            videoPipe.updateRotation(rotation);
        }
    }

}
