package com.ixtavik.project.media;

/**
 * Track type ids: 1 and 2 for video codecs, 100 and up for audio.
 */
public class MediaConst {
    //video tracks
    public final static int VIDEO_TRACK_H264 = 1;
    public final static int VIDEO_TRACK_H265 = 2;


    //audio tracks
    public final static int AUDIO_TRACK_PCM = 100;
    public final static int AUDIO_TRACK_AAC = 101;
    public final static int AUDIO_TRACK_OPUS = 102;
}
