/*
 * Forwards one camera preview frame to a Handler set through configure. The message carries the
 * camera resolution's x and y as its two int arguments and the raw frame bytes as its object.
 * After sending, the handler field is cleared, so each configure call yields at most one message.
 */
package unnamed;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class PreviewFrameHandler implements Camera.PreviewCallback {

  public static final String TAG = PreviewFrameHandler.class.getSimpleName();

  public final CameraConfigManager configManager;
  public Handler previewHandler;
  public int previewMessage;

  public PreviewFrameHandler(CameraConfigManager configManager) {
    this.configManager = configManager;
  }

  public void configure(Handler previewHandler, int previewMessage) {
    this.previewHandler = previewHandler;
    this.previewMessage = previewMessage;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    Point cameraResolution = configManager.getCameraResolution();
    // The field is read once into a local, so the null check and the send use the same handler.
    Handler thePreviewHandler = previewHandler;
    if (cameraResolution != null && thePreviewHandler != null) {
      Message message = thePreviewHandler.obtainMessage(previewMessage,
              cameraResolution.x,
              cameraResolution.y,
              data);
      message.sendToTarget();
      // Clearing the handler sends later frames to the log branch until configure is called again.
      previewHandler = null;
    } else {
      Log.d(TAG, "Got preview callback, but no handler or resolution available");
    }
  }
}
