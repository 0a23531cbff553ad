/*
 * Process-wide singleton front end that runs in one of two modes, chosen by which init overload
 * ran last. The Properties overload sets isHost, hands the identification strings to
 * HostConnectManager, starts it, and listens for USB device attach and detach. The other overload
 * configures AccessoryConnectManager and listens for accessory attach and detach. Both overloads
 * also listen for the shared permission action, whose PendingIntent is bound to the app package.
 * setModuleCallback, modifyCtrlSession, startSession and stopSession go to whichever manager
 * isHost selects, so init must run before them, and unInit unregisters the receiver of the current
 * mode.
 */
package com.ixtavik.accessory;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.ixtavik.accessory.callback.AccessoryModuleCallback;
import com.ixtavik.accessory.core.AccessoryConnectManager;
import com.ixtavik.accessory.core.BJCapturePara;
import com.ixtavik.accessory.core.HostConnectManager;
import com.ixtavik.accessory.receiver.BJHostReceiver;
import com.ixtavik.accessory.receiver.BJUSBReceiver;
import com.ixtavik.accessory.util.Log;

import java.util.Properties;

/**
 * 基础模块管理已连接的设备，通信USB链路，编解码屏幕、声音等音视频数据
 */
public class AccessoryModule {

    /**
     * Keys looked up in the Properties given to the host-mode init; a missing key falls back to a
     * built-in default string.
     */
    public static final String AOA_MANUFACTURER = "MANUFACTURER";
    public static final String AOA_MODEL_NAME = "MODEL_NAME";
    public static final String AOA_DESCRIPTION = "DESCRIPTION";
    public static final String AOA_VERSION = "VERSION";
    public static final String AOA_URI = "URI";
    public static final String AOA_SERIAL_NUMBER = "SERIAL_NUMBER";
    public static final String USB_PACKAGE_SIZE = "USB_PACKAGE_SIZE";

    private BJHostReceiver hostReceiver;
    private BJUSBReceiver receiver;
    /**
     * Action carried by permissionIntent; the Intent is limited to the app package, and both
     * receivers filter on this same action to get the permission result.
     */
    public static final String ACTION_USB_PERMISSION = "com.ixtavik.aoahost.USB_PERMISSION";

    private static final String TAG = "AccessoryModule";
    private PendingIntent permissionIntent;
    private UsbManager manager;
    /**
     * Gain factor, 0.7 until setVolume changes it; setVolume and setAgcFactor together keep it
     * between 0 and 1.0.
     */
    private double agcFactor = 0.7;
    private boolean enableAudio;
    /**
     * Chooses the manager that the routing methods call; false until the host-mode init sets it.
     */
    private boolean isHost = false;

    private AccessoryModule() {
    }

    public static AccessoryModule getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder-class idiom: INSTANCE is built when getInstance first touches this class, and class
     * initialization makes that happen once.
     */
    public static class SingletonHolder {
        private static final AccessoryModule INSTANCE = new AccessoryModule();

        private SingletonHolder() {
        }
    }

    /**
     * A value above 1.0 is dropped and the old factor kept; an equal value is skipped, so only
     * real changes are logged.
     */
    private void setAgcFactor(double v) {
        if (v > 1.0)
            return;
        if (v != agcFactor) {
            Log.i(TAG, "setAgcFactor: from " + agcFactor + " to " + v);
            agcFactor = v;
        }
    }

    /**
     * 和设备建立 USB链路（主动）。 AOA方式连接配件 只需要获取权限准接入即可
     */
    public void connectUSBDevice(UsbDevice device) {
        Log.d(TAG, " connectUSBDevice");
        // Needs init to have set manager. Without permission a request is made, and the answer
        // comes back as an ACTION_USB_PERMISSION broadcast; with permission HostConnectManager
        // takes the device straight away.
        if (!manager.hasPermission(device)) {
            manager.requestPermission(device, permissionIntent);
        } else {
            HostConnectManager.getInstance().sendCtrlMessageToUSB(device);
        }
    }

    public double getAgcFactor() {
        return agcFactor;
    }

    public PendingIntent getPermissionIntent() {
        return permissionIntent;
    }

    /**
     * 初始化连接模块
     *
     * @param capturePara 采集参数
     */
    public void init(Context context, BJCapturePara capturePara, int usbPackageSize) {
        // Accessory-mode init: clearing isHost makes the routing methods reach
        // AccessoryConnectManager.
        isHost = false;
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        // Package size and capture parameters are handed over before any connection, since the
        // manager reads them when a Login arrives and when a session starts.
        AccessoryConnectManager.getInstance().setUSB_DEVICE_MAX_PACKAGE_SIZE(usbPackageSize);
        AccessoryConnectManager.getInstance().setBJCapturePara(capturePara);
        receiver = new BJUSBReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // From Android 13 (TIRAMISU) a receiver registered at runtime must state whether it is
        // exported; RECEIVER_NOT_EXPORTED keeps other apps from reaching it, and older releases
        // take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(receiver, filter);
    }

    /**
     * 初始化，启动模块,初始化AOA信息
     *
     * @param accessoryInfo AOA 配件信息
     * @param capturePara 采集参数
     */
    public void init(Context context, Properties accessoryInfo, BJCapturePara capturePara, int usbPackageSize) {
        // Host-mode init: sets isHost, fills each missing identification key from its default, and
        // starts HostConnectManager before the permission intent and receiver are created.
        isHost = true;
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        String manufacturer = accessoryInfo.getProperty(AOA_MANUFACTURER, "examplevendor");
        String modelName = accessoryInfo.getProperty(AOA_MODEL_NAME, "66");
        String description = accessoryInfo.getProperty(AOA_DESCRIPTION, "屏幕录制");
        String version = accessoryInfo.getProperty(AOA_VERSION, "1.0");
        String uri = accessoryInfo.getProperty(AOA_URI, "https://www.examplevendor.example/");
        String serial = accessoryInfo.getProperty(AOA_SERIAL_NUMBER, "123456");
        HostConnectManager.getInstance().setUSB_DEVICE_MAX_PACKAGE_SIZE(usbPackageSize);
        HostConnectManager.getInstance().setBJCapturePara(capturePara);
        HostConnectManager.getInstance().initInfo(manager, manufacturer, modelName, description, version, uri, serial);
        HostConnectManager.getInstance().start();
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        // Only the host-mode init raises the module log level to DEBUG.
        Log.level(android.util.Log.DEBUG);

        hostReceiver = new BJHostReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(hostReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(hostReceiver, filter);
    }

    public boolean isEnableAudio() {
        return enableAudio;
    }

    /**
     * 设备输入事件
     *
     * @param cmdType 输入事件
     */
    public void modifyCtrlSession(int cmdType) {
        if (isHost)
            HostConnectManager.getInstance().modifyCtrlSession(cmdType);
        else
            AccessoryConnectManager.getInstance().modifyCtrlSession(cmdType);
    }

    /**
     * 通过 AOA 打开连接配件
     *
     * @param accessory 连接配件标示
     */
    public int openAccessory(UsbAccessory accessory) {
        // One accessory connection at a time: returns -1 while connected; otherwise it returns 0,
        // whether it opened the stream or only asked for permission.
        if (AccessoryConnectManager.getInstance().isConnect()) {
            return -1;
        }
        if (!manager.hasPermission(accessory)) {
            // The result arrives later as an ACTION_USB_PERMISSION broadcast, to the receiver
            // registered in init.
            manager.requestPermission(accessory, permissionIntent);
        } else {
            // openAccessory can give null; startSendData treats null as a failed connection and
            // reports -1 through the callback.
            AccessoryConnectManager.getInstance().startSendData(manager.openAccessory(accessory));
        }
        return 0;
    }

    /**
     * 是否启用音频
     */
    public void setEnableAudio(boolean enableAudio) {
        this.enableAudio = enableAudio;
    }

    /**
     * 会话回调
     */
    public void setModuleCallback(AccessoryModuleCallback callback) {
        if (isHost)
            HostConnectManager.getInstance().setModuleCallback(callback);
        else
            AccessoryConnectManager.getInstance().setModuleCallback(callback);
    }

    /**
     * 设置音量
     */
    public void setVolume(float volume) {
        // Volumes below 0.01 snap to 0: 0.005 gives 0, 0.5 gives 0.5, and 1.2 leaves the factor
        // unchanged.
        setAgcFactor(volume < 0.01f ? 0 : volume);
    }

    /**
     * 开始音视频会话
     */
    public void startSession(MediaProjection mediaProjection) {
        // A null projection is ignored in both modes, so no session starts and nothing is
        // reported.
        if (isHost) {
            if (mediaProjection != null)
                HostConnectManager.getInstance().startSession(mediaProjection);
        } else {
            if (mediaProjection != null)
                AccessoryConnectManager.getInstance().startSession(mediaProjection);
        }
    }

    /**
     * 结束音视频会话
     */
    public void stopSession() {
        if (isHost) {
            // In accessory mode this also stops the running captures before the stop command is
            // sent, and does nothing while not connected.
            HostConnectManager.getInstance().sendStopMessage();
        } else
            AccessoryConnectManager.getInstance().sendStopMessage();
    }

    /**
     * 反初始化模块
     */
    public void unInit(Context context) {
        // Unregisters only the receiver of the mode set by the last init.
        if (isHost)
            context.unregisterReceiver(hostReceiver);
        else
            context.unregisterReceiver(receiver);
    }
}
