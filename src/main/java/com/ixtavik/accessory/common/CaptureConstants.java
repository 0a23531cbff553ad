/*
 * Integer codes selecting the video codec, H.264 or H.265.
 */
package com.ixtavik.accessory.common;

public class CaptureConstants {

    /* video codec */
    public static final int VideoCodec_H264 = 0x1;
    public static final int VideoCodec_H265 = 0x2;
}
