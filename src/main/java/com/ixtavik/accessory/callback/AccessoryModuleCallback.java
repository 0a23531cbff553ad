package com.ixtavik.accessory.callback;

/**
 * State values match USB_DEVICE_CONNECTED_SUCCESS, USB_DEVICE_CONNECTED_FAILED and
 * USB_DEVICE_PERMISSION_DENIED in UsbConstants.
 */
public interface AccessoryModuleCallback {
    /**
     * 通知打开 USB配件 AOA
     *
     * @param state <p>0 打开配件成功
     *              <p>-3 获取USB配件权限失败
     *              <p>-1 连接失败或断开
     */
    void onOpenAccessory(int state);

    /**
     * 控制层回调通知，依赖于宿主层定义协议
     */
    void onNotifyCtrlType(int msgType);
}
