package com.ixtavik.project.media;

/**
 * One stage of a MediaStream; start and stop drive the stage's onStart and onStop.
 */
public abstract class MediaFilter {
	protected final MediaStream parent;

	public MediaFilter(MediaStream parent) {
		this.parent = parent;
	}

	public abstract boolean onStart();

	public abstract void onStop();

	public abstract String getName();

	public abstract int onMedia(byte[] buf, int type, int len, long pts);

	public boolean start() {
		return onStart();
	}

	public void stop() {
		onStop();
	}
}
