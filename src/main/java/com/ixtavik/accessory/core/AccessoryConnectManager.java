/*
 * Singleton that runs the accessory side of the link. startSendData wraps the accessory file
 * descriptor in input and output streams and calls start, which builds a UsbDeviceEndpoint that
 * pulls bytes through read and pushes them through write. Control messages arrive as JSON in
 * onCtrlMsg, and a Login sets the segment size, reports success and answers with LoginRsp.
 * startSession sends videoInfo and starts screen capture, plus audio capture when enabled; the
 * encoded frames come back through onVideoFrame and onAudioFrame onto their channels. A stream
 * failure clears isNoException and calls reset, which stops the captures and the endpoint and
 * closes the streams and descriptor.
 */
package com.ixtavik.accessory.core;

import android.media.projection.MediaProjection;
import android.os.ParcelFileDescriptor;

import com.ixtavik.accessory.AccessoryModule;
import com.ixtavik.accessory.callback.AccessoryModuleCallback;
import com.ixtavik.accessory.callback.MediaCallback;
import com.ixtavik.accessory.common.UsbConstants;
import com.ixtavik.accessory.encode.AudioCapture;
import com.ixtavik.accessory.encode.ScreenCapture;
import com.ixtavik.accessory.util.Log;
import com.ixtavik.usbchannel.UsbChannel;
import com.ixtavik.usbchannel.UsbChannelMsg;
import com.ixtavik.usbchannel.UsbChannlMsgHandlerItf;
import com.ixtavik.usbchannel.UsbDeviceEndpoint;
import com.ixtavik.usbchannel.UsbIO;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 被动连接配件模式 采集管理器
 * 需要获取USB AOA 接口rw操作对象
 */
public class AccessoryConnectManager implements MediaCallback, UsbIO, UsbChannlMsgHandlerItf {
    private static final String TAG = "AccessoryConnectManager";
    /**
     * Maximum segment size, 2064 bytes by default. Module init overwrites it through the setter; a
     * Login can only lower it, or sets it to 16384 when it carries no maxPackageSize.
     */
    public int USB_DEVICE_MAX_PACKAGE_SIZE = (2048 + 16);
    private AccessoryModuleCallback moduleCallback = null;
    /**
     * True from start until reset; it gates the login reply, the session-control and stop
     * messages, and the video write loop.
     */
    private boolean isConnect = false;
    public UsbDeviceEndpoint deviceEndpoint;
    /**
     * Descriptor the streams were opened on, kept so reset can close it after the streams.
     */
    private ParcelFileDescriptor confirmDescriptor = null;
    private FileOutputStream outputStream;
    private FileInputStream inputStream;
    /**
     * Set together with isConnect in start and cleared by the first read or write failure; after
     * that, read returns null and write drops data.
     */
    private boolean isNoException = false;

    private ScreenCapture screenCapture;
    private AudioCapture audioCapture;
    // 捕捉参数
    private BJCapturePara capturePara;
    private MediaProjection mediaProjection;

    private AccessoryConnectManager() {
    }

    public static AccessoryConnectManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static class SingletonHolder {
        private static final AccessoryConnectManager INSTANCE = new AccessoryConnectManager();

        private SingletonHolder() {
        }
    }

    /**
     * Reports, on the control channel, the size left after the Login handling in onCtrlMsg.
     */
    private void sendLoginRspMessage() {
        if (isConnect) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cmd", "LoginRsp");
                jsonObject.put("maxPackageSize", USB_DEVICE_MAX_PACKAGE_SIZE);
                byte[] data = jsonObject.toString().getBytes();
                deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_CTRL, (short) 1, data, 0, data.length);
            } catch (JSONException e) {
                Log.e(TAG, "send Login message fail ");
                e.printStackTrace();
            }
        }
    }


    // moduleCallback AOA 拒绝权限
    public void connectDenied() {
        if (moduleCallback != null)
            moduleCallback.onOpenAccessory(UsbConstants.USB_DEVICE_PERMISSION_DENIED);
    }

    public boolean isConnect() {
        return isConnect;
    }

    // 向远端发送控制会话指令
    public void modifyCtrlSession(int type) {
        // Sent as a JSON object with cmd CtrlSession and the given type, the same shape onCtrlMsg
        // reads from the remote side; dropped while not connected.
        if (isConnect) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cmd", "CtrlSession");
                jsonObject.put("type", type);
                byte[] data = jsonObject.toString().getBytes();
                deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_CTRL, (short) 1, data, 0, data.length);
            } catch (JSONException e) {
                Log.e(TAG, "send Ctrl message fail ");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAudioData(byte[] data, int offset, int len, long pts) {

    }

    @Override
    public void onAudioFrame(byte[] data, int len, long pts) {
        // Written in one call with no isConnect check, and the count WriteToChannel returns is not
        // looped on as it is for video.
        deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_AUDIO, (short) 0, pts, data, 0, len);
    }

    @Override
    public void onCtrlMsg(String msg) {
        Log.d(TAG, " onCtrlMsg " + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String type = jsonObject.getString("cmd");
            // The command string is mapped to a number first; an unknown cmd stays -1, matches no
            // case and is ignored. A missing cmd or malformed JSON ends in the JSONException
            // handler.
            int cmd = -1;
            switch (type) {
                case "stopSession":
                    cmd = 0;
                    break;
                case "CtrlSession":
                    cmd = 1;
                    break;
                case "Login":
                    cmd = 2;
                    break;
                case "reqIFrame":
                    cmd = 3;
                    break;
            }
            switch (cmd) {
                case 0:
                    if (screenCapture != null) {
                        screenCapture.onStop();
                    }
                    if (audioCapture != null)
                        audioCapture.onStop();
                    break;
                case 1:
                    // A CtrlSession without type throws here, so the callback is not called.
                    int controlType = jsonObject.getInt("type");
                    if (moduleCallback != null)
                        moduleCallback.onNotifyCtrlType(controlType);
                    break;
                case 2:
                    // A Login can only shrink the size: against 2064, a maxPackageSize of 1024
                    // gives 1024 and 4096 keeps 2064. Without the key the size becomes 16384
                    // outright, even when that is above the configured value.
                    if (jsonObject.has("maxPackageSize")) {
                        int maxPackSize = jsonObject.getInt("maxPackageSize");
                        if (maxPackSize < USB_DEVICE_MAX_PACKAGE_SIZE) {
                            USB_DEVICE_MAX_PACKAGE_SIZE = maxPackSize;
                        }
                    } else {
                        USB_DEVICE_MAX_PACKAGE_SIZE = 1024 * 16;
                    }
                    // Replaces the 16384 set in start with the size just worked out.
                    UsbDeviceEndpoint.setMaxSegmentLen(USB_DEVICE_MAX_PACKAGE_SIZE);
                    if (moduleCallback != null)
                        moduleCallback.onOpenAccessory(UsbConstants.USB_DEVICE_CONNECTED_SUCCESS);
                    // The callback hears success before the LoginRsp is sent.
                    sendLoginRspMessage();
                    break;
                case 3:
                    if (screenCapture != null)
                        screenCapture.reqIFrame();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFileData(byte[] data, int offset, int len, short sessionID) {

    }

    @Override
    public void onInvalidChannelMsg(byte[] data, int offset, int len) {

    }

    @Override
    public void onOtherChannelMsg(UsbChannelMsg msg) {

    }

    @Override
    public void onVideoData(byte[] data, int offset, int len, long pts) {

    }

    @Override
    public void onVideoFrame(byte[] data, int len, long pts) {
        // WriteToChannel may take only part of the frame, so each returned count is added to
        // offset until it reaches len; if a 5000-byte frame goes out as 2064, 2064 and 872, offset
        // ends at 5000. A disconnect between writes abandons the rest.
        int offset = 0;
        while (offset != len) {
            if (isConnect) {
                offset += deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_VIDEO, (short) 0, pts, data, offset, len - offset);
            } else
                break;
        }
    }

    @Override
    public byte[] read(int maxReadLen, int timeoutMills) {
        if (isNoException) {
            // Reads at most 1024 bytes per call whatever maxReadLen is. The array is trimmed to the
            // count read; the end of the stream or an I/O failure gives null, nothing read.
            byte[] readData = new byte[1024];
            try {
                int len = inputStream.read(readData);
                if (len < readData.length)
                    readData = len < 0 ? null : Arrays.copyOfRange(readData, 0, len);
            } catch (IOException e) {
                e.printStackTrace();
                // Reads and writes are switched off before reset tears the link down.
                isNoException = false;
                reset();
                readData = null;
            }
            return readData;
        }
        return null;
    }


    public void reset() {
        try {
            Log.d(TAG, "reset " + isConnect);
            // Teardown runs only while connected, so a later call does nothing. isConnect is
            // cleared first, which also ends the video write loop, and the callback gets -1 before
            // the endpoint stops and the streams close.
            if (isConnect) {
                isConnect = false;
                if (moduleCallback != null)
                    moduleCallback.onOpenAccessory(UsbConstants.USB_DEVICE_CONNECTED_FAILED);
                if (screenCapture != null) {
                    screenCapture.onStop();
                    if (audioCapture != null)
                        audioCapture.onStop();
                }
                deviceEndpoint.stop();
                Log.d(TAG, "reset end");
                inputStream.close();
                outputStream.close();
                confirmDescriptor.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "reset: fail");
        }
    }

    // 给远端发送停止指令
    public void sendStopMessage() {
        // Local capture stops before the stopSession command goes out; onCtrlMsg handles the same
        // command when the remote side stops first.
        if (isConnect) {
            if (screenCapture != null) {
                screenCapture.onStop();
                if (audioCapture != null)
                    audioCapture.onStop();
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cmd", "stopSession");
                byte[] data = jsonObject.toString().getBytes();
                deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_CTRL, (short) 1, data, 0, data.length);
            } catch (JSONException e) {
                Log.e(TAG, "send STOP message fail ");
                e.printStackTrace();
            }
        }
    }

    public void setBJCapturePara(BJCapturePara capturePara) {
        this.capturePara = capturePara;
    }

    public void setModuleCallback(AccessoryModuleCallback moduleCallback) {
        this.moduleCallback = moduleCallback;
    }

    public void setUSB_DEVICE_MAX_PACKAGE_SIZE(int USB_DEVICE_MAX_PACKAGE_SIZE) {
        this.USB_DEVICE_MAX_PACKAGE_SIZE = USB_DEVICE_MAX_PACKAGE_SIZE;
    }

    public void start() {
        Log.d(TAG, "start UsbDevice ");
        // The endpoint starts with a 16384 segment length until a Login sets the negotiated one.
        UsbDeviceEndpoint.setMaxSegmentLen(1024 * 16);
        // This object is passed for both interfaces it implements, as stream I/O and as message
        // handler.
        deviceEndpoint = new UsbDeviceEndpoint(this, this);
        // Marked connected before the endpoint starts, so a Login read at once gets its LoginRsp.
        isConnect = true;
        isNoException = true;
        deviceEndpoint.start();
    }

    @Override
    public boolean startDoReadWrite() {
        return true;
    }

    // 通过USB AOA 协议启动连接，准备好输入输出流，streamDescriptor 需要AOA上层接口获取
    public void startSendData(ParcelFileDescriptor streamDescriptor) {
        // A local flag that shadows the field; it only records whether a descriptor was given, and
        // the field becomes true in start.
        boolean isConnect = false;
        Log.d(TAG, "startSendData " + (streamDescriptor == null));
        confirmDescriptor = streamDescriptor;
        if (streamDescriptor != null) {
            isConnect = true;
            FileDescriptor fd = streamDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fd);
            outputStream = new FileOutputStream(fd);
        }
        Log.d(TAG, "startSendData end " + isConnect + " " + (moduleCallback == null));
        // With no callback set, nothing starts even with a valid descriptor, and no failure is
        // reported.
        if (moduleCallback != null) {
            if (isConnect) {
                start();
            } else {
                if (screenCapture != null) {
                    screenCapture.onStop();
                }
                if (audioCapture != null)
                    audioCapture.onStop();
                moduleCallback.onOpenAccessory(UsbConstants.USB_DEVICE_CONNECTED_FAILED);
            }
        }
    }

    // 开始音视频会话，编解码层初始化
    public void startSession(MediaProjection mediaProjection) {
        // Width, height and codec type go out on the control channel before the encoders start.
        // This needs setBJCapturePara and a started endpoint, and does not check isConnect.
        this.mediaProjection = mediaProjection;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "videoInfo");
            jsonObject.put("videoWidth", capturePara.getWidth());
            jsonObject.put("videoHeight", capturePara.getHeight());
            jsonObject.put("videoCodecType", capturePara.getCodecType());
            byte[] data = jsonObject.toString().getBytes();
            deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_CTRL, (short) 1, data, 0, data.length);
            screenCapture = new ScreenCapture(this.mediaProjection, capturePara);
            screenCapture.setMediaCallback(this);
            screenCapture.onStart();
            // Audio follows the module flag as read when the session starts; a later change only
            // affects the next session.
            if (AccessoryModule.getInstance().isEnableAudio()) {
                audioCapture = new AudioCapture(this.mediaProjection, this);
                audioCapture.onStart();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int write(byte[] data, int offset, int len) {
        // Reports len as written in every case, including when the write is skipped or fails.
        try {
            if (isNoException)
                outputStream.write(data, offset, len);
        } catch (IOException e) {
            e.printStackTrace();
            isNoException = false;
            reset();
        }
        return len;
    }
}
