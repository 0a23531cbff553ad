package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

import unnamed.ScanOptions;
import unnamed.ScanResultListener;

/**
 * Stand-in for the QR scanner library's ScannerView (not served by a registry), with the members
 * CameraActivity calls: a camera preview
 * (android.hardware.Camera) whose frames are decoded with zxing core. A decoded code goes to the
 * listener once; frames are decoded again only after restartPreviewAfterDelay(delay).
 */
public class ScannerView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "ScannerView";

    private final QRCodeReader reader = new QRCodeReader();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean decoding = true;
    private final Runnable resume = () -> decoding = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ScanOptions options = new ScanOptions.Builder().build();
    private ScanResultListener listener;
    private Camera camera;
    private Camera.Size previewSize;
    private boolean surfaceReady;
    private String text;
    private boolean textBelow;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setWillNotDraw(false);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setScannerOptions(ScanOptions options) {
        this.options = options;
    }

    /** Sets the listener that receives each decoded code. */
    public void setOnScannerCompletionListener(ScanResultListener listener) {
        this.listener = listener;
    }

    /** Decodes preview frames again after delayMs. */
    public void restartPreviewAfterDelay(long delayMs) {
        handler.removeCallbacks(resume);
        handler.postDelayed(resume, delayMs);
    }

    /** Releases the camera (onPause). */
    public void onPause() {
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /** Opens the back camera with the options' zoom (onResume); the preview starts once the surface exists. */
    public void onResume() {
        camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        if (params.isZoomSupported()) {
            List<Integer> ratios = params.getZoomRatios(); // ascending, 100 = 1x
            int zoom = 0;
            while (zoom + 1 < ratios.size() && ratios.get(zoom + 1) <= options.getCameraZoomRatio() * 100) {
                zoom++;
            }
            params.setZoom(zoom);
            camera.setParameters(params);
        }
        previewSize = params.getPreviewSize();
        camera.setDisplayOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
        camera.setPreviewCallback(this);
        if (surfaceReady) {
            startPreview();
        }
    }

    /** Shows text below (or above) the viewfinder square. */
    public void setDrawText(String text, boolean below) {
        this.text = text;
        textBelow = below;
        invalidate();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            Log.w(TAG, "no preview surface", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // the preview keeps the camera's preview size, scaled to the surface
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!decoding) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no code in this frame
        } finally {
            reader.reset();
        }
        decoding = false;
        handler.removeCallbacks(resume);
        Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        listener.onScanResult(result, ResultParser.parseResult(result), barcode);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text == null) {
            return;
        }
        float half = Math.min(getWidth(), getHeight()) / 3f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, cx, textBelow ? cy + half + 2 * paint.getTextSize() : cy - half - paint.getTextSize(), paint);
    }
}
