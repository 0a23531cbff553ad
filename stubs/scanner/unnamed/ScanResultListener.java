package unnamed;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Stand-in for the QR scanner library's result listener (the library is not served by a
 * registry): ScannerView calls it once per decoded code with the zxing result, its parsed
 * form and a greyscale picture of the frame it was read from.
 */
public interface ScanResultListener {
    void onScanResult(Result result, ParsedResult parsedResult, Bitmap barcode);
}
