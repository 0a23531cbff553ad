package unnamed;

/**
 * Stand-in for the QR scanner library's scanner options (the library is not served by a
 * registry): the settings that ScannerView applies to the camera, built with a Builder.
 */
public class ScanOptions {

    private final double cameraZoomRatio;

    private ScanOptions(Builder builder) {
        cameraZoomRatio = builder.cameraZoomRatio;
    }

    /** Camera zoom as a magnification (1.0 = no zoom). */
    public double getCameraZoomRatio() {
        return cameraZoomRatio;
    }

    public static class Builder {
        private double cameraZoomRatio = 1.0;

        public Builder setCameraZoomRatio(double ratio) {
            cameraZoomRatio = ratio;
            return this;
        }

        public ScanOptions build() {
            return new ScanOptions(this);
        }
    }
}
