package com.ixtavik.project.sender;

import unnamed.JsonField;

/**
 * One encoder setting of a scene ("scene_encoder_config" entry): the codec flag (1 H.264,
 * 2 H.265), the largest and the smallest screen size it serves, frame rate and bitrate in kbps.
 */
public class BJCastEncoderConfig {
    @JsonField("codec")
    private int codec;
    @JsonField("width")
    private int width;
    @JsonField("height")
    private int height;
    @JsonField("min_width")
    private int minWidth;
    @JsonField("min_height")
    private int minHeight;
    @JsonField("framerate")
    private int framerate;
    @JsonField("bitrate")
    private int bitrate;

    public int getCodec() {
        return codec;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getFramerate() {
        return framerate;
    }

    public int getBitrate() {
        return bitrate;
    }
}
