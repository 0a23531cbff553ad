/*
 * Collects the sender-side settings: display name, transport type, play mode, frame rate, bitrate,
 * resolution, auto-discovery flag, license key, GOP, log level, resolution strategy and extension
 * parameters. All four constructors take the same first seven arguments and differ in how the rest
 * are filled. gop is 5 or 10 unless it is given, licenseKey is "" unless it is given, and extPara
 * is a new BJCastExtPara(false) unless it is given. resolutionStrategy always starts at 0, and
 * logLevel is never set by a constructor. There are no setters for resolution, autodiscover or
 * licenseKey, so these keep their constructor values.
 */
package com.ixtavik.project.sender;

public class BJCastSenderPara {
    private String name;
    private TranType tranType;
    private PlayMode playerMode;
    private int frameRate;
    private int bitrate;
    private Resolution resolution;
    /**
     * Boxed Boolean, returned as stored by getAutodiscover. Unboxing a null value at a caller
     * would throw.
     */
    private Boolean autodiscover;
    /**
     * No setter exists, so only the eight- and ten-argument constructors can make this anything
     * other than "".
     */
    private String licenseKey;
    /**
     * The default depends on the constructor: the seven-argument form uses 5 and the license-key
     * form uses 10.
     */
    private int gop;
    /**
     * No constructor assigns this field, so it keeps the int default 0 until setLogLevel is
     * called.
     */
    private int logLevel;
    /**
     * Every constructor sets this to 0, so setResolutionStrategy is the only way to change it.
     */
    private int resolutionStrategy;
    /**
     * The ten-argument constructor stores the caller's object, which may be null. The other
     * constructors create a new BJCastExtPara(false).
     */
    private BJCastExtPara extPara;


    /**
     * Uses GOP 5 and an empty license key.
     */
    public BJCastSenderPara(String name, TranType tranType, PlayMode playerMode, int frameRate, int bitrate, Resolution resolution, Boolean autodiscover) {
        this.name = name;
        this.tranType = tranType;
        this.playerMode = playerMode;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.resolution = resolution;
        this.autodiscover = autodiscover;
        this.licenseKey = "";
        this.gop = 5;
        this.resolutionStrategy = 0;
        this.extPara = new BJCastExtPara(false);
    }


    /**
     * Takes gop from the caller but still leaves the license key empty.
     */
    public BJCastSenderPara(String name, TranType tranType, PlayMode playerMode, int frameRate, int bitrate, Resolution resolution, Boolean autodiscover, int gop) {
        this.name = name;
        this.tranType = tranType;
        this.playerMode = playerMode;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.resolution = resolution;
        this.autodiscover = autodiscover;
        this.licenseKey = "";
        this.gop = gop;
        this.resolutionStrategy = 0;
        this.extPara = new BJCastExtPara(false);
    }

    /**
     * The license-key form falls back to GOP 10, not the 5 used by the shorter constructors.
     */
    public BJCastSenderPara(String name, TranType tranType, PlayMode playerMode, int frameRate, int bitrate, Resolution resolution, Boolean autodiscover, String licenseKey) {
        this.name = name;
        this.tranType = tranType;
        this.playerMode = playerMode;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.resolution = resolution;
        this.autodiscover = autodiscover;
        this.licenseKey = licenseKey;
        this.gop = 10;
        this.resolutionStrategy = 0;
        this.extPara = new BJCastExtPara(false);
    }

    /**
     * Every optional value comes from the caller except resolutionStrategy, which still starts at
     * 0.
     */
    public BJCastSenderPara(String name, TranType tranType, PlayMode playerMode, int frameRate, int bitrate, Resolution resolution, Boolean autodiscover, String licenseKey, int gop, BJCastExtPara extPara) {
        this.name = name;
        this.tranType = tranType;
        this.playerMode = playerMode;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.resolution = resolution;
        this.autodiscover = autodiscover;
        this.licenseKey = licenseKey;
        this.gop = gop;
        this.resolutionStrategy = 0;
        this.extPara = extPara;
    }


    public Boolean getAutodiscover() {
        return autodiscover;
    }

    public int getBitrate() {
        return bitrate;
    }

    public BJCastExtPara getExtPara() {
        return extPara;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getGop() {
        return gop;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public String getName() {
        return name;
    }

    public PlayMode getPlayerMode() {
        return playerMode;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public int getResolutionStrategy() {
        return resolutionStrategy;
    }

    public TranType getTranType() {
        return tranType;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setExtPara(BJCastExtPara extPara) {
        this.extPara = extPara;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setGop(int gop) {
        this.gop = gop;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlayerMode(PlayMode playerMode) {
        this.playerMode = playerMode;
    }

    public void setResolutionStrategy(int resolutionStrategy) {
        this.resolutionStrategy = resolutionStrategy;
    }

    public void setTranType(TranType tranType) {
        this.tranType = tranType;
    }


    @Override
    public String toString() {
        // Prints every field, including licenseKey, and uses extPara's own toString.
        return "BJCastSenderPara{" +
                "name='" + name + '\'' +
                ", tranType=" + tranType +
                ", playerMode=" + playerMode +
                ", frameRate=" + frameRate +
                ", bitrate=" + bitrate +
                ", resolution=" + resolution +
                ", autodiscover=" + autodiscover +
                ", licenseKey='" + licenseKey + '\'' +
                ", gop=" + gop +
                ", logLevel=" + logLevel +
                ", resolutionStrategy=" + resolutionStrategy +
                ", extPara=" + extPara +
                '}';
    }
}
