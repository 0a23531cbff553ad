/*
 * Scans a QR code with the camera and, for a URI code, turns its query parameters into a
 * ScannerEvent on the application event bus. onCreate sets up the scanner with 2x zoom and
 * registers this activity as its result listener. onPause and onResume pass the lifecycle on to
 * the scanner view. A URI result always closes the activity after handling, while text and
 * address-book results are only logged and leave the activity open.
 */
package com.ixtavik.bjcastsender.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ixtavik.bjcastsender.BJCastSenderApplication;
import com.ixtavik.bjcastsender.R;
import com.mylhyl.zxing.scanner.ScannerView;

import com.google.zxing.Result;
import unnamed.ScanResultListener;
import unnamed.NetworkState;
import unnamed.ScanOptions;
import unnamed.ScannerEvent;
import com.google.zxing.client.result.URIParsedResult;
import com.ixtavik.bjcastsender.base.BaseActivity;
import com.google.zxing.client.result.ParsedResult;

public class CameraActivity extends BaseActivity implements ScanResultListener {

    public ScannerView scannerView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_camera);

        scannerView = (ScannerView) findViewById(R.id.scanner_view);
        ScanOptions.Builder dec = new ScanOptions.Builder();
        dec.setCameraZoomRatio(2.0);
        scannerView.setScannerOptions(dec.build());

        scannerView.setOnScannerCompletionListener(this);

        scannerView.restartPreviewAfterDelay(1000L);
    }

    @Override
    public void onPause() {
        scannerView.onPause();
        super.onPause();

    }

    @Override
    public void onResume() {
        scannerView.onResume();
        scannerView.setDrawText(getString(R.string.camera_drawtext), true);
        super.onResume();
    }

    @Override
    public void onScanResult(Result result, ParsedResult resultHandler, Bitmap barcode) {

        String message = null;
        // Result types other than the three cases leave message null and are not logged.
        switch (resultHandler.getType()) {
            case ADDRESSBOOK:
                message = "ADDRESSBOOK: " + "";
                break;
            case URI:
                message = ((URIParsedResult) resultHandler).getURI();
                Uri uri = Uri.parse(message);

                String deviceName = uri.getQueryParameter("devicename");
                String deviceCode = uri.getQueryParameter("devicecode");
                String ip1 = null, ip2 = null, ip3 = null;
                if (uri.getQueryParameter("ip1") != null) {
                    ip1 = uri.getQueryParameter("ip1").replaceAll("_", ".");
                }
                if (uri.getQueryParameter("ip2") != null) {
                    ip2 = uri.getQueryParameter("ip2").replaceAll("_", ".");
                }
                if (uri.getQueryParameter("ip3") != null) {
                    ip3 = uri.getQueryParameter("ip3").replaceAll("_", ".");
                }
                String pin = uri.getQueryParameter("pass");
                // A code without pass gives an empty PIN rather than null.
                if (pin == null) {
                    pin = "";
                }
                Log.d("CameraActivity", "onScannerCompletion: uri " + message + " " + deviceName + " " + ip1 + " " + ip2 + " " + ip3 + ", deviceCode: " + deviceCode);
                // The event is posted as long as at least one of the three addresses is present;
                // with none, only the error toast is shown.
                if (ip1 == null && ip2 == null && ip3 == null) {
                    Toast.makeText(CameraActivity.this, R.string.error_qrcode, Toast.LENGTH_SHORT).show();
                } else if (ip1 == null && ip2 == null && ip3 == null) {
                    Toast.makeText(CameraActivity.this, R.string.error_qrcode_net, Toast.LENGTH_SHORT).show();
                } else {
                    BJCastSenderApplication.instance.getEventBus()
                            .post(new ScannerEvent(deviceName, deviceCode, ip1, ip2, ip3, pin));
                }

                // The Wi-Fi toast appears whenever Wi-Fi is off or not connected, after any event
                // has already been posted.
                if (NetworkState.getInstance().isWifiEnabled() && NetworkState.getInstance().isWifiConnected()) {
                } else {
                    Toast.makeText(CameraActivity.this, R.string.connectwifi, Toast.LENGTH_SHORT).show();
                }
                // Closing and returning here skips the shared log below, so only non-URI results
                // are logged there.
                finish();
                return;
            case TEXT:
                message = "TEXT: " + result.getText();
                break;
        }
        if (message != null) {
            Log.d("CameraActivity", message);
        }

    }

    public void back(View v) {
        onBackPressed();
    }
}
