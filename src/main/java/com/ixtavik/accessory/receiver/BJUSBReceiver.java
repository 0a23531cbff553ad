package com.ixtavik.accessory.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.ixtavik.accessory.AccessoryModule;
import com.ixtavik.accessory.core.AccessoryConnectManager;
import com.ixtavik.accessory.util.Log;

/**
 * Accessory mode: an attached or permitted accessory is opened, a detached one resets the link,
 * a denied permission is reported through connectDenied().
 */
public class BJUSBReceiver extends BroadcastReceiver {
    private static final String TAG = "BJUSBReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive " + action);
        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
            AccessoryConnectManager.getInstance().reset();
        } else if (AccessoryModule.ACTION_USB_PERMISSION.equals(action)
                && !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            AccessoryConnectManager.getInstance().connectDenied();
        } else if (accessory != null) {
            AccessoryModule.getInstance().openAccessory(accessory);
        }
    }
}
