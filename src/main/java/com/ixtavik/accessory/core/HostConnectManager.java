/*
 * Drives the host side of an Android Open Accessory link: it switches an attached phone into
 * accessory mode, then streams captured screen and audio to it over USB bulk endpoints. The mode
 * switch starts in sendCtrlMessageToUSB, which opens the device and posts message 1. That message
 * runs the version, identity-string and start control transfers on a handler thread that start()
 * must create first. Once the device is back in accessory mode, startReceiveData claims its
 * interface and runs a UsbDeviceEndpoint that reads and writes through read/write here. JSON
 * control messages then arrive in onCtrlMsg, and encoded frames go out through onVideoFrame and
 * onAudioFrame; the shared state field gates every outgoing control message.
 */
package com.ixtavik.accessory.core;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ixtavik.accessory.AccessoryModule;
import com.ixtavik.accessory.callback.AccessoryModuleCallback;
import com.ixtavik.accessory.callback.MediaCallback;
import com.ixtavik.accessory.encode.AudioCapture;
import com.ixtavik.accessory.encode.ScreenCapture;
import com.ixtavik.usbchannel.UsbChannel;
import com.ixtavik.usbchannel.UsbChannelMsg;
import com.ixtavik.usbchannel.UsbChannlMsgHandlerItf;
import com.ixtavik.usbchannel.UsbDeviceEndpoint;
import com.ixtavik.usbchannel.UsbIO;

import java.util.Arrays;

import static com.ixtavik.accessory.common.UsbConstants.ACCESSORY_GET_PROTOCOL;
import static com.ixtavik.accessory.common.UsbConstants.ACCESSORY_SEND_STRING;
import static com.ixtavik.accessory.common.UsbConstants.ACCESSORY_START;
import static com.ixtavik.accessory.common.UsbConstants.ACCESSORY_STRING_DESCRIPTION;
import static com.ixtavik.accessory.common.UsbConstants.ACCESSORY_STRING_MANUFACTURER;
import static com.ixtavik.accessory.common.UsbConstants.ACCESSORY_STRING_MODEL;
import static com.ixtavik.accessory.common.UsbConstants.ACCESSORY_STRING_SERIAL;
import static com.ixtavik.accessory.common.UsbConstants.ACCESSORY_STRING_URI;
import static com.ixtavik.accessory.common.UsbConstants.ACCESSORY_STRING_VERSION;

import org.json.JSONException;
import org.json.JSONObject;

/*模式切换
* 1、Android device control transfer(
* bmRequestType：0xC0 bRequest：51 wValue：0 wIndex：0 接收 device AOA version
* 2、Android device control transfer(
* bmRequestTpye ：0x40 bRequest ：52 wValue ：0 wIndex： 0， 1， 2 ， 3， 4 ，5
* Manufacturer, ModelName , Description , Version , URL, serial 传入 device一些System相关info
* 3、Android device control transfer(
* bmRequestType ：0x40  bRequest：53 wValue ：0 wIndex ：0 启动 android device accessory mode
*
* */
public class  HostConnectManager implements MediaCallback, UsbChannlMsgHandlerItf, UsbIO {
    private static final String TAG = "HostConnectManager";
    /**
     * The holder class is loaded only on the first getInstance call, so the single instance is
     * built lazily, and the JVM's class initialisation makes that creation thread-safe.
     */
    public static class SingletonHolder {
        private static final HostConnectManager INSTANCE = new HostConnectManager();

        private SingletonHolder() {}
    }
    public static HostConnectManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Packet size shared with the peer: 0x810 is 2064 bytes until a Login message lowers it or
     * replaces it with 16384, and the value lasts across sessions because the instance is a
     * singleton.
     */
    public  int            USB_DEVICE_MAX_PACKAGE_SIZE = 0x810;
    private String           MANUFACTURER = "examplevendor";
    private String           MODEL_NAME = "66";
    private String           DESCRIPTION = "屏幕录制";
    private String           VERSION = "1.0";
    private String           URI = "https://www.vendor.example/";
    private String           SERIAL_NUMBER = "123456";
    /**
     * Status codes passed to AccessoryModuleCallback.onOpenAccessory; state is also compared
     * against USB_DEVICE_CONNECTED_SUCCESS to decide whether control messages may be sent.
     */
    private static final int USB_DEVICE_OTHER  = -4;
    private static final int USB_DEVICE_PERMISSION_DENIED = -3;
    private static final int USB_DEVICE_REQUEST_PERMISSION_FAIL = -2;
    private static final int USB_DEVICE_CONNECTED_FAILED = -1;
    private static final int USB_DEVICE_CONNECTED_SUCCESS = 0;


    /**
     * Starts at 1, which matches none of the status codes, so nothing counts as connected until
     * startReceiveData sets USB_DEVICE_CONNECTED_SUCCESS.
     */
    private int                     state = 1;



    private BJCapturePara           capturePara;
    private AccessoryModuleCallback moduleCallback = null;
    private UsbManager              manager;
    private UsbDevice               confirmDevice;
    /**
     * Used only for the accessory-mode handshake; it is closed once message 1 has been handled.
     */
    private UsbDeviceConnection     connection;
    /**
     * Connection to the device after it re-enumerates in accessory mode; every bulk read and write
     * goes through it.
     */
    private UsbDeviceConnection     confirmConnection;
    private MediaProjection         mediaProjection;

    public  Handler                 messageHandler;
    public  UsbDeviceEndpoint       deviceEndpoint;

    private ScreenCapture           screenCapture;
    private AudioCapture            audioCapture;

    private UsbInterface       mUsbInterface;
    private UsbEndpoint        mUsbEndpointOut = null;
    private UsbEndpoint        mUsbEndpointIn  = null;
    private boolean            startReceive    = false;

    private HostConnectManager(){

    }

    public void setModuleCallback(AccessoryModuleCallback moduleCallback){
        this.moduleCallback = moduleCallback;
    }

    public void setUSB_DEVICE_MAX_PACKAGE_SIZE(int USB_DEVICE_MAX_PACKAGE_SIZE){
        this.USB_DEVICE_MAX_PACKAGE_SIZE = USB_DEVICE_MAX_PACKAGE_SIZE;
    }

    /**
     * Device-to-host vendor request (0xC0) with a 1000 ms timeout; returns -1 without a
     * connection, otherwise the byte count or a negative value on failure; a null data buffer
     * sends a zero-length request.
     */
    private int controlTransferIn(UsbDeviceConnection connection, int request,int value, int index, byte[] data){
        int ret = -1;
        if (connection != null){
            int length = 0;
            if (data != null) length = data.length;
            ret = connection.controlTransfer(0xC0, request, value, index, data, length, 1000);
        }

        return ret;
    }

    /**
     * Host-to-device vendor request (0x40) with the same timeout and null handling as
     * controlTransferIn.
     */
    private int controlTransferOut(UsbDeviceConnection connection, int request,int value, int index, byte[] data){
        int ret = -1;
        if (connection != null){
            int length = 0;
            if (data != null) length = data.length;
            ret = connection.controlTransfer(0x40, request, value, index, data, length, 1000);
        }

        return ret;
    }

    private boolean getProtocolVersion(UsbDeviceConnection connection){
        int len;
        byte[] data = new byte[2];

        len = controlTransferIn(connection, ACCESSORY_GET_PROTOCOL,  0, 0, data);
        if (len < 0){
            Log.d(TAG,"get protocol version fail");
            return false;
        }

        // The two reply bytes form a little-endian version, so the bytes {2, 0} give 2; only
        // versions 1 and 2 are accepted.
        int version = data[1] << 8 | data[0];
        if(version < 1 || version > 2){
            Log.e(TAG,"usb device not capable of AOA 1.0 or 2.0, version = " + version);
            return false;
        }
        Log.e(TAG,"usb device AOA version is " + version);

        return true;
    }

    /**
     * Sends the six identity strings in a fixed order using the platform default charset, and
     * stops at the first failed transfer, so later strings are skipped.
     */
    private boolean sendIdentityStrings(UsbDeviceConnection connection){
        int len;

        len = controlTransferOut(connection,  ACCESSORY_SEND_STRING, 0, ACCESSORY_STRING_MANUFACTURER, MANUFACTURER.getBytes());
        if (len < 0) {
            Log.d(TAG,"send identity AOA_MANUFACTURER fail");
            return false;
        }

        len = controlTransferOut(connection,  ACCESSORY_SEND_STRING, 0, ACCESSORY_STRING_MODEL, MODEL_NAME.getBytes());
        if (len < 0) {
            Log.d(TAG,"send identity AOA_MODEL_NAME fail");
            return false;
        }

        len = controlTransferOut(connection,  ACCESSORY_SEND_STRING, 0, ACCESSORY_STRING_DESCRIPTION, DESCRIPTION.getBytes());
        if (len < 0) {
            Log.d(TAG,"send identity AOA_DESCRIPTION fail");
            return false;
        }

        len = controlTransferOut(connection,  ACCESSORY_SEND_STRING, 0, ACCESSORY_STRING_VERSION, VERSION.getBytes());
        if (len < 0) {
            Log.d(TAG,"send identity AOA_VERSION fail");
            return false;
        }

        len = controlTransferOut(connection,  ACCESSORY_SEND_STRING, 0, ACCESSORY_STRING_URI, URI.getBytes());
        if (len < 0) {
            Log.d(TAG,"send identity AOA_URI fail");
            return false;
        }

        len = controlTransferOut(connection,  ACCESSORY_SEND_STRING, 0, ACCESSORY_STRING_SERIAL, SERIAL_NUMBER.getBytes());
        if (len < 0) {
            Log.d(TAG,"send identity AOA_SERIAL_NUMBER fail");
            return false;
        }

            Log.e(TAG, "send indentity string success");

        return true;
    }

    private boolean startAccessoryMode(UsbDeviceConnection connection){
        int len;
        // Carries no data; under the AOA protocol the phone then disconnects and reattaches in
        // accessory mode, and that new attachment is what startReceiveData expects.
        len = controlTransferOut(connection, ACCESSORY_START,  0, 0, null);
        if (len < 0) {
            Log.d(TAG, "start accessory mode fail");
            return false;
        }

        Log.e(TAG, "start accessory mode success");

        return true;
    }

    public void setBJCapturePara(BJCapturePara para){
        capturePara = para;
    }

    /**
     * Must run before sendCtrlMessageToUSB or startReceiveData, because both use the UsbManager
     * stored here.
     */
    public void initInfo(UsbManager usbManager, String MANUFACTURER, String MODEL_NAME, String DESCRIPTION, String VERSION, String URI, String SERIAL_NUMBER){
        this.manager = usbManager;
        this.MANUFACTURER = MANUFACTURER;
        this.MODEL_NAME = MODEL_NAME;
        this.DESCRIPTION = DESCRIPTION;
        this.VERSION = VERSION;
        this.URI = URI;
        this.SERIAL_NUMBER = SERIAL_NUMBER;
    }

    /**
     * Requires start() to have created messageHandler; the handshake itself runs on that thread
     * half a second later instead of on the caller's thread.
     */
    public void sendCtrlMessageToUSB(UsbDevice device){
        // Once a session is connected, a repeated attach event does not trigger another mode
        // switch.
        if (state == USB_DEVICE_CONNECTED_SUCCESS) return;

        connection = manager.openDevice(device);
        if (connection != null){
            messageHandler.sendEmptyMessageDelayed(1,500);
        }else{
            state = USB_DEVICE_CONNECTED_FAILED;
            moduleCallback.onOpenAccessory(USB_DEVICE_CONNECTED_FAILED);
        }
    }

    /**
     * Each call starts a new HandlerThread and replaces messageHandler; any thread started earlier
     * keeps running.
     */
    public void start(){

        Log.d(TAG,"HandlerThread start ");
        final HandlerThread t = new HandlerThread("USB_HOST");
        t.start();

        messageHandler = new Handler(t.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                Log.d(TAG,"handleMessage "+ message.what);

                if (message.what == 1){
                    // All three steps run even when an earlier one fails, and their results are
                    // combined only afterwards.
                    boolean getVersion = getProtocolVersion(connection);
                    boolean sendString = sendIdentityStrings(connection);
                    boolean start = startAccessoryMode(connection);
                    // The handshake connection is closed whether or not the steps succeeded;
                    // success is reported later, when the peer's Login arrives.
                    connection.close();
                    if (moduleCallback != null) {
                        if (!getVersion || !sendString || !start) {
                            state = USB_DEVICE_CONNECTED_FAILED;
                            moduleCallback.onOpenAccessory(USB_DEVICE_CONNECTED_FAILED);
                        }
                    }
                }

                return false;
            }
        });
    }

    /**
     * Without permission it only asks for it and leaves every field untouched; a session starts
     * only on a call made after permission is granted.
     */
    public void startReceiveData(UsbDevice device){


        Log.d(TAG," startReceiveData" + state);

        if (!manager.hasPermission(device)) {

            manager.requestPermission(device, AccessoryModule.getInstance().getPermissionIntent());

        }else{
            startReceive = true;
            confirmDevice = device;
            // Only interface 0 is used; when it has several endpoints in one direction, the last
            // one found is kept.
            mUsbInterface = confirmDevice.getInterface(0);

            confirmConnection = manager.openDevice(confirmDevice);
            if (confirmConnection == null) {
                // Busy or just detached: reported as a failed open, and no session starts.
                startReceive = false;
                if (moduleCallback != null)
                    moduleCallback.onOpenAccessory(USB_DEVICE_CONNECTED_FAILED);
                return;
            }
            // Passing true lets Android detach any kernel driver bound to the interface so that
            // this app can claim it.
            confirmConnection.claimInterface(mUsbInterface, true);

            int intfcCnt = mUsbInterface.getEndpointCount();
            for (int i = 0; i < intfcCnt; i++) {
                UsbEndpoint ep = mUsbInterface.getEndpoint(i);
                //find end point id which direction is from phone to usb device
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        mUsbEndpointOut = ep;
                    }
                    //find end point id which direction is from usb device to phone
                else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    mUsbEndpointIn = ep;
                }
            }
            // 16384 is the segment length used until a Login message negotiates
            // USB_DEVICE_MAX_PACKAGE_SIZE.
            UsbDeviceEndpoint.setMaxSegmentLen(16384);
            // This object is both the endpoint's message handler and its I/O, so incoming channel
            // messages arrive in onCtrlMsg and transfers go through read and write.
            deviceEndpoint = new UsbDeviceEndpoint(this, this);
            // Every later send checks for this state, so it is set before the endpoint starts and
            // a Login read at once gets its LoginRsp.
            state = USB_DEVICE_CONNECTED_SUCCESS;
            deviceEndpoint.start();
            Log.d(TAG," USB_DEVICE_CONNECTED_SUCCESS ");
        }
    }

    /**
     * Requires setBJCapturePara and a started deviceEndpoint; it first tells the peer the video
     * size and codec, then starts screen capture and, if audio is enabled in AccessoryModule,
     * audio capture.
     */
    public void startSession(MediaProjection mediaProjection){
        this.mediaProjection = mediaProjection;

        JSONObject mediaInfo = new JSONObject();
        try{
            mediaInfo.put("cmd","videoInfo");
            mediaInfo.put("videoWidth",capturePara.getWidth());
            mediaInfo.put("videoHeight",capturePara.getHeight());
            mediaInfo.put("videoCodecType",capturePara.getCodecType());
            byte[] midiaInfoMsg = mediaInfo.toString().getBytes();
            deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_CTRL,
                    (short) 1,
                    midiaInfoMsg, 0, midiaInfoMsg.length);

            screenCapture = new ScreenCapture(mediaProjection, capturePara);
            screenCapture.setMediaCallback(HostConnectManager.this);
            screenCapture.onStart();

            if (AccessoryModule.getInstance().isEnableAudio()) {
                audioCapture = new AudioCapture(mediaProjection, this);
                audioCapture.onStart();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Without a started session this only sets state to USB_DEVICE_OTHER; otherwise it stops the
     * endpoint and captures and releases the connection, and either way state ends up not
     * connected, so later control sends are skipped.
     */
    public void reset(UsbDevice device){
        state = USB_DEVICE_OTHER;
        if (!startReceive) return;

        Log.d(TAG," reset");

        startReceive = false;
        state = USB_DEVICE_REQUEST_PERMISSION_FAIL;

        deviceEndpoint.stop();
        if (screenCapture != null) {
            screenCapture.onStop();
            // Audio capture is stopped only when screen capture exists, which matches startSession
            // creating audio capture only after screen capture.
            if (audioCapture != null)
                audioCapture.onStop();
        }

        confirmConnection.releaseInterface(mUsbInterface);
        confirmConnection.close();

    }

    /**
     * Runs on the capture's callback thread; a short write is only logged, and the frame is
     * neither resent nor queued.
     */
    @Override
    public void onVideoFrame(byte[] frame, int frameLen, long timeStamp) {
        int videoLen = deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_VIDEO,
                (short) 0,
                timeStamp, frame, 0, frameLen);
        if (videoLen != frameLen) {
            Log.d(TAG,"onVideoFrame: fail "+videoLen+" len "+frameLen);
        }
    }

    /**
     * Sends the peer a CtrlSession message carrying the given mode, but only while connected;
     * otherwise the call does nothing.
     */
    public void modifyCtrlSession(int mode){
        if (state == USB_DEVICE_CONNECTED_SUCCESS) {
            JSONObject mediaInfo = new JSONObject();
            try {
                mediaInfo.put("cmd", "CtrlSession");
                mediaInfo.put("type", mode);
                byte[] ctrlSession = mediaInfo.toString().getBytes();
                deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_CTRL,
                        (short) 1,
                        ctrlSession, 0, ctrlSession.length);
            }catch (JSONException e){
                Log.e(TAG,"send Ctrl message fail ");
                e.printStackTrace();
            }
        }
    }
    /**
     * The written length is ignored, so a short audio write is dropped without notice.
     */
    @Override
    public void onAudioFrame(byte[] frame, int frameLen, long timeStamp) {
        deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_AUDIO,
                (short) 0,
                timeStamp,
                frame, 0, frameLen);
    }

    /**
     * Incoming file, video and audio data from the peer is ignored.
     */
    @Override
    public void onFileData(byte[] frame, int offset, int frameLen, short channelId) {

    }

    @Override
    public void onVideoData(byte[] frame, int offset, int frameLen, long channelId) {

    }

    @Override
    public void onAudioData(byte[] frame, int offset, int frameLen, long channelId) {

    }

    /**
     * A message without a string "cmd" throws JSONException, which is printed and the message is
     * dropped; unknown commands are ignored.
     */
    @Override
    public void onCtrlMsg(String ctrlMsg) {
        Log.d(TAG," onCtrlMsg " + ctrlMsg);
        try {
            JSONObject ctrlMsgObj = new JSONObject(ctrlMsg);
            String Cmd = ctrlMsgObj.getString("cmd");
            switch (Cmd){
                case "stopSession":
                    if (screenCapture != null) {
                        screenCapture.onStop();
                    }
                    if (audioCapture != null)
                        audioCapture.onStop();
                    break;
                case "CtrlSession":

                    // getInt throws when "type" is missing, so the callback is not invoked.
                    int type = ctrlMsgObj.getInt("type");
                    if (moduleCallback != null)
                        moduleCallback.onNotifyCtrlType(type);

                    break;
                // Worked cases, with the size at 2064: a peer offering 1024 lowers it to 1024, an
                // offer of 4096 leaves 2064, and a Login without the key sets 16384, which raises
                // the size.
                case "Login":
                    if (ctrlMsgObj.has("maxPackageSize")) {
                        int size = ctrlMsgObj.getInt("maxPackageSize");
                        if (size < USB_DEVICE_MAX_PACKAGE_SIZE)
                            USB_DEVICE_MAX_PACKAGE_SIZE  = size;
                    }else {
                        USB_DEVICE_MAX_PACKAGE_SIZE = 16384;
                    }
                    // The response is written before setMaxSegmentLen, so LoginRsp still goes out
                    // under the previous segment length.
                    sendLoginRspMessage();
                    UsbDeviceEndpoint.setMaxSegmentLen(USB_DEVICE_MAX_PACKAGE_SIZE);
                    if (moduleCallback != null) {
                        moduleCallback.onOpenAccessory(USB_DEVICE_CONNECTED_SUCCESS);
                    }
                    break;
                case "reqIFrame":
                    if (screenCapture != null) {
                        screenCapture.reqIFrame();
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Echoes the negotiated size to the peer, and sends only while connected.
     */
    private void sendLoginRspMessage(){
        if (state == USB_DEVICE_CONNECTED_SUCCESS){
            try {
                JSONObject login = new JSONObject();
                login.put("cmd", "LoginRsp");
                login.put("maxPackageSize", USB_DEVICE_MAX_PACKAGE_SIZE);
                byte[] loginMsg = login.toString().getBytes();
                deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_CTRL,
                        (short) 1,
                        loginMsg, 0, loginMsg.length);

            }catch (JSONException e){
                Log.e(TAG,"send Login message fail ");
                e.printStackTrace();
            }
        }
    }

    /**
     * Local capture is stopped before the peer is told, so no frames follow the stopSession
     * message.
     */
    public void sendStopMessage(){
        if (state == USB_DEVICE_CONNECTED_SUCCESS) {
            if (screenCapture != null) {
                screenCapture.onStop();
                if (audioCapture != null)
                    audioCapture.onStop();
            }
            try {
                JSONObject stopSession = new JSONObject();
                stopSession.put("cmd", "stopSession");
                byte[] stopMsg = stopSession.toString().getBytes();
                deviceEndpoint.WriteToChannel(UsbChannel.CONST_USB_CHANNEL_CTRL,
                        (short) 1,
                        stopMsg, 0, stopMsg.length);
            }catch (JSONException e){
                Log.e(TAG,"send STOP message fail ");
                e.printStackTrace();
            }

        }

    }

    public boolean getEnableDump(){
        return false;
    }

    @Override
    public void onInvalidChannelMsg(byte[] msg, int offset, int len) {

    }

    @Override
    public void onOtherChannelMsg(UsbChannelMsg ucm) {

    }

    /**
     * Reads and writes are always allowed; the endpoint gets no gating here.
     */
    @Override
    public boolean startDoReadWrite() {
        return true;
    }

    @Override
    public byte[] read(int len, int timeout) {
        byte[] dst = new byte[len];
        int  iret = ioRead(dst, 0, len);

        // A short positive read returns a trimmed copy, e.g. len 16384 and iret 100 give a
        // 100-byte array; a read of 0 bytes, a timeout or an error returns null, nothing read.
        return iret <= 0 ? null : iret < len ? Arrays.copyOfRange(dst, 0, iret) : dst;
    }

    @Override
    public int write(byte[] src, int offset, int len) {
        return ioWrite(src, offset, len);
    }

    /**
     * Returns -2 when no accessory connection exists, otherwise the result of bulkTransfer with a
     * 1000 ms timeout; read turns any non-positive result into null.
     */
    private int ioRead(byte[] dst, int offset, int len) {
        if (confirmConnection == null) {
            return -2;
        }
        return confirmConnection.bulkTransfer(mUsbEndpointIn, dst, offset, len, 1000);
    }

    private int ioWrite(byte[] src, int offset, int len) {
        if (confirmConnection == null) {
            return -2;
        }

        return confirmConnection.bulkTransfer(mUsbEndpointOut, src, offset, len, 1000);
    }

    /**
     * Reports the permission-denied code to the callback without changing state.
     */
    public void connectUSBDeviceFailed(){
        if (moduleCallback != null)
            moduleCallback.onOpenAccessory(USB_DEVICE_PERMISSION_DENIED);
    }
}
