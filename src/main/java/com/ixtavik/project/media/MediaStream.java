package com.ixtavik.project.media;

/**
 * A media pipeline that owns its filters and is started and stopped as one.
 */
public abstract class MediaStream {
	public abstract boolean start();

	public abstract void stop();
}
