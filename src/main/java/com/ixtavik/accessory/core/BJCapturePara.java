package com.ixtavik.accessory.core;

/**
 * 采集参数: video size, codec type (1 = H264, 2 = H265, see CaptureConstants), bitrate in bps,
 * frame rate and gop (handed to the encoder as the key-frame interval).
 */
public class BJCapturePara {
    private final int width;
    private final int height;
    private final int codecType;
    private final int bitrate;
    private final int frameRate;
    private final int gop;

    public BJCapturePara(int width, int height, int codecType, int bitrate, int frameRate, int gop) {
        this.width = width;
        this.height = height;
        this.codecType = codecType;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.gop = gop;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getCodecType() {
        return codecType;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getGop() {
        return gop;
    }
}
