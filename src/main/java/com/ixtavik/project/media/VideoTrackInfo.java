/*
 * Mutable holder for one video stream's settings: width, height, codec type, frame rate, maximum
 * frame rate and bitrate in kbps. Setters store values as given, with no range checks. Width and
 * height each have two getter and setter pairs that read and write the same field.
 */
package com.ixtavik.project.media;

import androidx.annotation.NonNull;

public class VideoTrackInfo {

	
	/**
	 * Defaults kept by the no-argument constructor: 1920x1080, codec type 1, 15 fps, a maximum of
	 * 60 fps and 1000 kbps.
	 */
	private int resolution_width = 1920;	
	
	private int resolution_height = 1080;	
	
	private int videoCodecType = 1;
	
	private int frameRate = 15;
	
	private int maxFrameRate = 60;
	
	private int bitrateKbps = 1000;
	
	public VideoTrackInfo(int width, int height, int videoCodecType, int frameRate, int bitrateKbps) {
		this.resolution_width = width;
		this.resolution_height = height;
		this.videoCodecType = videoCodecType;
		this.frameRate = frameRate;
		// The maximum frame rate is not a parameter; it is reset to 60 here whatever frameRate is
		// passed, and only setMaxFrameRate changes it afterwards.
		this.maxFrameRate = 60;
		this.bitrateKbps = bitrateKbps;
	}

	public VideoTrackInfo() {
	}

	public int getBitrateKbps() {
		return bitrateKbps;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getHeight() {
		return resolution_height;
	}

	public int getMaxFrameRate() {
		return maxFrameRate;
	}
	
	public int getResolution_height() {
		return resolution_height;
	}

	public int getResolution_width() {
		return resolution_width;
	}
	
	public int getVideoCodecType() {
		return videoCodecType;
	}

	public int getWidth() {
		return resolution_width;
	}
	
	public void setBitrateKbps(int bitrateKbps) {
		this.bitrateKbps = bitrateKbps;
	}
	
	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}
	
	public void setHeight(int height) {
		this.resolution_height = height;
	}

	public void setMaxFrameRate(int maxFrameRate) {
		this.maxFrameRate = maxFrameRate;
	}
	
	public void setResolution_height(int resolution_height) {
		this.resolution_height = resolution_height;
	}

	public void setResolution_width(int resolution_width) {
		this.resolution_width = resolution_width;
	}
	
	public void setVideoCodecType(int videoCodecType) {
		this.videoCodecType = videoCodecType;
	}
	
	public void setWidth(int width) {
		this.resolution_width = width;
	}

	@NonNull
	@Override
	public String toString() {
		return "VideoTrackInfo [width=" + resolution_width + ", height=" + resolution_height + 
			", frameRate=" + frameRate + ", maxFrameRate=" + maxFrameRate + 
			", videoCodecType=" + videoCodecType + ", bitrate=" + bitrateKbps + "]";
	}
}
