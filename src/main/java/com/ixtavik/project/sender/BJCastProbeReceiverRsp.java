package com.ixtavik.project.sender;

/**
 * Holds a receiver's probe answer. Every field can be changed through its setter after
 * construction.
 */
public class BJCastProbeReceiverRsp {
    private int ft;
    private String deviceName;
    private String deviceID;
    private int remoteMaxResolution;
    private int remoteMaxFrameRate;
    /**
     * This stays 0 when the five-argument constructor is used.
     */
    private int screenOrientation = 0;

    /**
     * constructor for BJCastProbeReceiverRsp
     * @param ft value for ft
     * @param devName device name
     * @param devId device id
     * @param maxHeight max resolution of remote device
     * @param maxFrameRate max frame rate of remote device
     */
    public BJCastProbeReceiverRsp(int ft, String devName, String devId, int maxHeight, int maxFrameRate){
        this.ft = ft;
        this.deviceName = devName;
        this.deviceID = devId;
        // maxHeight is stored here as given, so the resolution getter and setter carry a height
        // value.
        this.remoteMaxResolution = maxHeight;
        this.remoteMaxFrameRate = maxFrameRate;
    }

    /**
     * constructor for BJCastProbeReceiverRsp with screen orientation
     * @param ft value for ft
     * @param devName device name
     * @param devId device id
     * @param maxHeight max resolution of remote device
     * @param maxFrameRate max frame rate of remote device
     * @param orientation screen orientation
     */
    public BJCastProbeReceiverRsp(int ft, String devName, String devId, int maxHeight, int maxFrameRate, int orientation){
        this.ft = ft;
        this.deviceName = devName;
        this.deviceID = devId;
        this.remoteMaxResolution = maxHeight;
        this.remoteMaxFrameRate = maxFrameRate;
        this.screenOrientation =  orientation;
    }

    /**
     * Get device id
     * @return device id
     */
    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Get the name of remote device
     * @return the name of remote device
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Get the value of ft
     * @return the value of ft
     */
    public int getFt() {
        return ft;
    }

    /**
     * Get the max frame rate of remote device
     * @return the max frame rate
     */
    public int getRemoteMaxFrameRate() {
        return remoteMaxFrameRate;
    }

    /**
     * Get the max resolution of remote device
     * @return the max resolution
     */
    public int getRemoteMaxResolution() {
        // Returns the value that was passed in as maxHeight.
        return remoteMaxResolution;
    }

    /**
     * Get the screen orientation of remote device
     * @return the screen orientation
     */
    public int getScreenOrientation() {
        return screenOrientation;
    }

    /**
     * Set device id
     * @param deviceID the id of remote device
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * Set the name of remote device
     * @param deviceName the name of remote device
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Set the value of ft
     * @param ft the value of ft
     */
    public void setFt(int ft) {
        this.ft = ft;
    }

    /**
     * Set the max frame rate of remote device
     * @param remoteMaxFrameRate the max frame rate of remote device
     */
    public void setRemoteMaxFrameRate(int remoteMaxFrameRate) {
        this.remoteMaxFrameRate = remoteMaxFrameRate;
    }

    /**
     * Set the max resolution of remote device
     * @param remoteMaxResolution the max resolution of remote device
     */
    public void setRemoteMaxResolution(int remoteMaxResolution) {
        this.remoteMaxResolution = remoteMaxResolution;
    }

    /**
     * Set the screen orientation of remote device
     * @param screenOrientation the screen orientation of remote device
     */
    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    @Override
    public String toString() {
        // The name and id are printed inside single quotes. A null name or id prints as the word
        // null.
        return "BJCastProbeReceiverRsp{" +
                "ft=" + ft +
                ", deviceName='" + deviceName + '\'' +
                ", deviceID='" + deviceID + '\'' +
                ", remoteMaxResolution=" + remoteMaxResolution +
                ", remoteMaxFrameRate=" + remoteMaxFrameRate +
                ", screenOrientation=" + screenOrientation +
                '}';
    }
}
