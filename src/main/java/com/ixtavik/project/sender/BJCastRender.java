/*
 * Holds what the sender knows about one remote receiver: its identity (device id and name), where
 * to reach it (ip, port, service type) and its capability values (mask, max resolution, max frame
 * rate, frame type, screen orientation). Each constructor takes a longer prefix of these values
 * and fills the rest with fixed defaults: mask 0, maxResolution 0, maxFramerate 60, frameType 3
 * and screenOrientation 0. Instances are plain mutable holders with no validation. They are handed
 * out through BJCastSenderListener.onDiscoverRender and are held as the target inside
 * BJCastSessionPara.
 */
package com.ixtavik.project.sender;

//远端接收端的信息类结构
public class BJCastRender {
    /**
     * Only this id reaches BJCastSenderListener.onLostRender, so code that tracks discovered
     * receivers has to match lost ones against this field.
     */
    private String deviceId;
    private String deviceName;
    private String ip;
    private int port;
    private String serviceType;
    /**
     * Constructors that take no mask argument leave it at 0.
     */
    private int mask;
    /**
     * Set to 0 by every constructor that does not take it as an argument, including the
     * no-argument one.
     */
    private int maxResolution;
    private int maxFramerate;
    /**
     * Defaults to 3 in every constructor except the nine-argument one. It is read and written
     * through getFt/setFt and printed under the label "ft".
     */
    private int frameType;
    /**
     * No constructor accepts this value, so it stays 0 until setScreenOrientation is called.
     */
    private int screenOrientation;

    /**
     * Leaves the strings null and port and mask at 0, so the object is meant to be filled through
     * the setters.
     */
    public BJCastRender() {
        this.frameType = 3;
        this.screenOrientation = 0;
        maxResolution = 0;
        maxFramerate = 60;
        this.frameType = 3;
        this.screenOrientation = 0;
    }

    /**
     * Keeps the given maxResolution and maxFramerate; only frameType and screenOrientation fall
     * back to their defaults.
     */
    public BJCastRender(String deviceId, String deviceName, String ip, int port, String serviceType, int mask, int maxResolution, int maxFramerate) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.ip = ip;
        this.port = port;
        this.serviceType = serviceType;
        this.mask = mask;
        this.maxResolution = maxResolution;
        this.maxFramerate = maxFramerate;
        this.frameType = 3;
        this.screenOrientation = 0;
    }

    /**
     * Same as the eight-argument form except that maxFramerate falls back to 60.
     */
    public BJCastRender(String deviceId, String deviceName, String ip, int port, String serviceType, int mask, int maxResolution) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.ip = ip;
        this.port = port;
        this.serviceType = serviceType;
        this.mask = mask;
        this.maxResolution = maxResolution;
        this.maxFramerate = 60;
        this.frameType = 3;
        this.screenOrientation = 0;
    }


    /**
     * Without resolution or frame-rate arguments, maxResolution becomes 0 and maxFramerate becomes
     * 60.
     */
    public BJCastRender(String deviceId, String deviceName, String ip, int port, String serviceType, int mask) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.ip = ip;
        this.port = port;
        this.serviceType = serviceType;
        this.mask = mask;
        this.maxResolution = 0;
        this.maxFramerate = 60;
        this.frameType = 3;
        this.screenOrientation = 0;
    }

    /**
     * This is the only constructor that sets frameType from an argument instead of using the
     * default 3.
     */
    public BJCastRender(String deviceId, String deviceName, String ip, int port, String serviceType, int mask, int maxResolution, int maxFramerate, int frameType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.ip = ip;
        this.port = port;
        this.serviceType = serviceType;
        this.mask = mask;
        this.maxResolution = maxResolution;
        this.maxFramerate = maxFramerate;
        this.frameType = frameType;
        this.screenOrientation = 0;
    }

    /**
     * The shortest full constructor: mask is also defaulted to 0, on top of the other defaults.
     */
    public BJCastRender(String deviceId, String deviceName, String ip, int port, String serviceType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.ip = ip;
        this.port = port;
        this.serviceType = serviceType;
        this.mask = 0;
        this.maxResolution = 0;
        this.maxFramerate = 60;
        this.frameType = 3;
        this.screenOrientation = 0;
    }


    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns frameType; the short name matches setFt and the "ft" label in toString.
     */
    public int getFt() {
        return frameType;
    }

    public String getIp() {
        return ip;
    }

    public int getMask() {
        return mask;
    }

    public int getMaxFramerate() {
        return maxFramerate;
    }

    public int getMaxResolution() {
        return maxResolution;
    }

    public int getPort() {
        return port;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setFt(int frameType) {
        this.frameType = frameType;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public void setMaxFramerate(int maxFramerate) {
        this.maxFramerate = maxFramerate;
    }

    public void setMaxResolution(int maxResolution) {
        this.maxResolution = maxResolution;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    public String toString() {
        // Lists all ten fields; strings are quoted, so a null field prints as 'null'.
        return "BJCastRender{" +
                "deviceId='" + deviceId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", serviceType='" + serviceType + '\'' +
                ", mask=" + mask +
                ", maxResolution=" + maxResolution +
                ", maxFramerate=" + maxFramerate +
                ", ft=" + frameType +
                ", screenOrientation=" + screenOrientation +
                '}';
    }

}
