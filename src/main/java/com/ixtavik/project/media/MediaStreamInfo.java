package com.ixtavik.project.media;

/**
 * One RTP stream of a media session: clock rate, local and destination port, destination address,
 * payload type, and for audio the codec config and channel count.
 */
public class MediaStreamInfo {
	private final int clockRate;
	private final int localPort;
	private final String destIp;
	private final int destPort;
	private final int payloadType;
	private byte[] codecConfig;
	private int channelCount = 1;

	public MediaStreamInfo(int clockRate, int localPort, String destIp, int destPort, int payloadType) {
		this.clockRate = clockRate;
		this.localPort = localPort;
		this.destIp = destIp;
		this.destPort = destPort;
		this.payloadType = payloadType;
	}

	public void setCodecConfig(byte[] codecConfig) {
		this.codecConfig = codecConfig;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}
}
