package com.mylhyl.zxing.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Camera preview frames (from ShadowCamera) decoded by the scanner view. */
@RunWith(RobolectricTestRunner.class)
public class ScannerViewTest {
    static final int W = 640, H = 480; // ShadowCamera's default preview size

    /** An NV21 preview frame showing text as a QR code on white (the chroma is not read). */
    public static byte[] qrFrame(String text) throws WriterException {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, 0, W * H, (byte) 255);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    frame[(y + 90) * W + x + 170] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void qrFrameReachesListenerOnceThenAgainOnlyAfterDelay() throws Exception {
        ScannerView view = new ScannerView(RuntimeEnvironment.getApplication(), null);
        List<String> got = new ArrayList<>();
        view.j((result, parsed, barcode) -> got.add(parsed.getType() + " " + result.getText() + " " + barcode.getWidth()));
        view.g();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(view, "camera"));
        assertTrue(camera.isPreviewing());

        String uri = "http://receiver/?devicename=TV&ip1=192_168_1_5&pass=1234";
        byte[] frame = qrFrame(uri);
        camera.invokePreviewCallback(new byte[W * H * 3 / 2]); // no code: nothing
        camera.invokePreviewCallback(frame);
        camera.invokePreviewCallback(frame);
        assertEquals(List.of("URI " + uri + " " + W / 2), got);

        view.h(1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        camera.invokePreviewCallback(frame);
        assertEquals(1, got.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        camera.invokePreviewCallback(frame);
        assertEquals(2, got.size());

        view.f();
        assertTrue(camera.isReleased());
    }
}
