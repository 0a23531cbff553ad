package unnamed;

/**
 * Base of a capture source. startCapture runs the subclass's support probe (which may itself
 * start the source), stopCapture releases it.
 */
public abstract class BaseCapture {
    protected final CaptureConfig config;
    protected boolean capturing = false;

    public BaseCapture(CaptureConfig config) {
        this.config = config;
    }

    public boolean startCapture() {
        capturing = isSupported();
        return capturing;
    }

    public void stopCapture() {
        release();
    }

    public boolean isSupported() {
        return config != null;
    }

    public void release() {
        capturing = false;
    }
}
