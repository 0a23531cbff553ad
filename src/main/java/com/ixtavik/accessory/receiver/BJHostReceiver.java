package com.ixtavik.accessory.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ixtavik.accessory.AccessoryModule;
import com.ixtavik.accessory.common.UsbConstants;
import com.ixtavik.accessory.core.HostConnectManager;
import com.ixtavik.accessory.util.Log;

/**
 * Host mode: a device already in AOA mode (vendor 0x18D1, product 0x2D00/0x2D01) is read from,
 * any other attached or permitted device is switched to AOA; detach resets, denial fails.
 */
public class BJHostReceiver extends BroadcastReceiver {
    private static final String TAG = "BJHostReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive " + action);
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null)
            return;
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            HostConnectManager.getInstance().reset(device);
        } else if (AccessoryModule.ACTION_USB_PERMISSION.equals(action)
                && !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            HostConnectManager.getInstance().connectUSBDeviceFailed();
        } else if (device.getVendorId() == UsbConstants.USB_ACCESSORY_VENDOR_ID
                && (device.getProductId() == UsbConstants.USB_ACCESSORY_PRODUCT_ID
                || device.getProductId() == UsbConstants.USB_ACCESSORY_ADB_PRODUCT_ID)) {
            HostConnectManager.getInstance().startReceiveData(device);
        } else {
            AccessoryModule.getInstance().connectUSBDevice(device);
        }
    }
}
