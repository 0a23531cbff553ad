/*
 * Tests the QR-code path from the main screen's camera button into CameraActivity. Before each
 * test a ReceiverStandIn answering with the name "TV-8" is started, and it is stopped after.
 * qrFrame draws a code into a preview frame, and scan starts CameraActivity, opens its surface and
 * pushes that frame through the shadow camera. tapCamera reports whether a tap started
 * CameraActivity. The tests cover a code that reaches the receiver, the permission prompt, the
 * block during a session, and codes the scanner rejects.
 */
package com.ixtavik.bjcastsender.ui;

import static com.ixtavik.bjcastsender.ui.ServerScreenTest.rowName;
import static com.ixtavik.bjcastsender.ui.ServerScreenTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.ixtavik.bjcastsender.AppHost;
import com.ixtavik.bjcastsender.R;
import com.mylhyl.zxing.scanner.ScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubs.ReceiverStandIn;
import unnamed.AppSettings;
import unnamed.NetworkState;

/** Connecting by a receiver's QR code, from the main screen's camera button. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    final AppHost host = new AppHost();
    ReceiverStandIn receiver;

    @Before
    public void setUp() throws Exception {
        AppSettings.getInstance().setUpdateAddress("http://" + ServerScreenTest.DEAD1 + ":1"); // no update server
        receiver = new ReceiverStandIn(ServerScreenTest.HOST, 8190, "");
        receiver.name = "TV-8";
        receiver.start();
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    /** Taps the camera button; returns the CameraActivity intent it started, or null. */
    Intent tapCamera(MainActivity main) throws InterruptedException {
        Thread.sleep(500); // isFastClick
        while (shadowOf(host.app).getNextStartedActivity() != null) ; // earlier starts
        main.cameraButton.performClick();
        AppHost.idle(0);
        Intent next = shadowOf(host.app).getNextStartedActivity();
        // The result is null both when nothing started, as when a dialog is shown instead, and
        // when some other activity started.
        return next != null && next.getComponent().getClassName().equals(CameraActivity.class.getName()) ? next : null;
    }

    static final int W = 640, H = 480; // ShadowCamera's default preview size

    /** An NV21 preview frame showing text as a QR code on white (the chroma is not read). */
    static byte[] qrFrame(String text) throws WriterException {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds W*H luma bytes followed by half as many chroma bytes: 640 × 480 × 3 / 2 =
        // 460,800 in all, of which only the first 307,200 are set to white.
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, 0, W * H, (byte) 255);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // The 300-pixel code is centred: (640 − 300) / 2 = 170 and (480 − 300) / 2 =
                    // 90, so module (0, 0) lands at byte 90 × 640 + 170 = 57,770 and is set to
                    // black.
                    frame[(y + 90) * W + x + 170] = 0;
                }
            }
        }
        return frame;
    }

    /** Starts CameraActivity and shows its camera a preview frame with text as a QR code. */
    static CameraActivity scan(Intent intent, String text) throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        ScannerView view = camera.scannerView;
        // Each registered callback is told that the surface exists, as it would be with a real
        // preview, before any frame is fed.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        if (text != null) {
            // The camera is a private field of the view, so reflection reaches it in order to fire
            // its preview callback with the frame.
            shadowOf((Camera) ReflectionHelpers.getField(view, "camera")).invokePreviewCallback(qrFrame(text));
        }
        AppHost.idle(0);
        return camera;
    }

    @Test
    public void qrCodeConnectsToTheReceiver() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = host.start();
        NetworkState.getInstance().setWifiEnabled(true);
        NetworkState.getInstance().setConnected(true, ServerScreenTest.HOST);
        // The row ends up showing the name the receiver reports, TV-8, rather than the code's
        // devicename, and getPassword returns the code's pass value.
        CameraActivity camera = scan(tapCamera(main), "http://receiver/?devicename=TV&ip1=127_0_0_8&pass=1234");
        assertTrue(camera.isFinishing());
        AppHost.await(() -> rowName(main).equals("TV-8"));
        assertEquals("1234", MainActivity.getPassword(main));
        assertFalse(toast(R.string.connectwifi).getAsBoolean());
    }

    @Test
    public void cameraButtonAsksFirstAndIsBlockedDuringASession() throws Exception {
        MainActivity main = host.start();
        // Without the camera permission, the first tap shows a rationale dialog instead of
        // starting the scanner.
        assertNull(tapCamera(main));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(0);
        assertFalse(rationale.isShowing());
        // The negative button closes the dialog, and the last permission request is not for the
        // camera, so none was made.
        assertFalse(shadowOf(main).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CAMERA));

        String[] camera = {Manifest.permission.CAMERA};
        assertNull(tapCamera(main));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The result is delivered by hand with request code 1, and a denial shows the
        // camerapermission toast.
        main.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(toast(R.string.camerapermission).getAsBoolean());

        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted result starts CameraActivity at once, and later taps start it directly with no
        // dialog.
        assertEquals(CameraActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tapCamera(main) != null);

        main.sessionState = MainActivity.SessionState.SESSION_STATE_PREPARED;
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertNull(tapCamera(main));
        // During a prepared session the tap starts nothing and shows no new dialog either.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void codesWithoutAddressesTextAndBack() throws Exception {
        NetworkState.getInstance().setWifiEnabled(false);
        // A null intent starts CameraActivity on its own; a code without an ip value closes the
        // scanner with an error toast, plus the connect-to-Wi-Fi toast because Wi-Fi is off.
        CameraActivity camera = scan(null, "http://receiver/?devicename=TV&pass=1");
        assertTrue(camera.isFinishing());
        assertTrue(toast(R.string.error_qrcode).getAsBoolean());
        assertTrue(toast(R.string.connectwifi).getAsBoolean());

        camera = scan(null, "just text");
        // Text that is not such a link leaves the scanner open; the second child of the view's
        // parent is a button that closes it.
        assertFalse(camera.isFinishing());
        ((Button) ((android.view.ViewGroup) camera.scannerView.getParent()).getChildAt(1)).performClick();
        assertTrue(camera.isFinishing());
    }
}
