package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixtavik.bjcastsender.BJCastSenderApplication;
import com.ixtavik.bjcastsender.R;
import com.ixtavik.project.sender.PlayMode;
import com.ixtavik.project.sender.Resolution;
import com.ixtavik.project.sender.TranType;

/**
 * The app's stored settings. Where a screen stores a value in one form and the service reads it
 * in another (bitrate label and bps, play mode text and PlayMode, weak-network flag and TranType,
 * volume control and volume sync, quality and scene, phone model and device name), both read the
 * same preference.
 */
public class AppSettings {
    private static final String PREFS = "app_settings";
    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppSettings(context);
        }
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null || instance.context != BJCastSenderApplication.instance) {
            init(BJCastSenderApplication.instance);
        }
        return instance;
    }

    /** Bits per second. */
    public int getBitrate() {
        return prefs.getInt("bitrate", 4000 * 1000);
    }

    /** label is one of 512K, 1M, 2M, 4M, 8M. */
    public void setBitrate(String label) {
        int bps;
        if (label.endsWith("K")) {
            bps = Integer.parseInt(label.substring(0, label.length() - 1)) * 1000;
        } else {
            bps = Integer.parseInt(label.substring(0, label.length() - 1)) * 1000 * 1000;
        }
        prefs.edit().putInt("bitrate", bps).apply();
    }

    public int getFps() {
        return prefs.getInt("fps", 30);
    }

    public void setFps(int fps) {
        prefs.edit().putInt("fps", fps).apply();
    }

    public int getGop() {
        return prefs.getInt("gop", 5);
    }

    public void setGop(int gop) {
        prefs.edit().putInt("gop", gop).apply();
    }

    /** 0, 1 or 2. */
    public int getQuality() {
        return prefs.getInt("quality", 1);
    }

    public void setQuality(int quality) {
        prefs.edit().putInt("quality", quality).apply();
    }

    /** The quality, which picks the user scene. */
    public int getScene() {
        return getQuality();
    }

    public Resolution getResolution() {
        String desc = prefs.getString("resolution", Resolution.RESOLUTION_ACTUAL.getDesc());
        for (Resolution resolution : Resolution.values()) {
            if (resolution.getDesc().equals(desc)) {
                return resolution;
            }
        }
        return Resolution.RESOLUTION_ACTUAL;
    }

    public void setResolution(String desc) {
        prefs.edit().putString("resolution", desc).apply();
    }

    /** The text of R.string.realtime, normal or media. */
    public String getPlayMode() {
        return prefs.getString("play_mode", context.getString(R.string.realtime));
    }

    public void setPlayMode(String mode) {
        prefs.edit().putString("play_mode", mode).apply();
    }

    public PlayMode getSenderMode() {
        String mode = getPlayMode();
        if (mode.equals(context.getString(R.string.media))) {
            return PlayMode.MEDIA;
        }
        if (mode.equals(context.getString(R.string.normal))) {
            return PlayMode.NORMAL;
        }
        return PlayMode.REALTIME;
    }

    public boolean isWeakNetworkFt() {
        return prefs.getBoolean("weak_network", false);
    }

    public void setWeakNetworkFt(boolean enabled) {
        prefs.edit().putBoolean("weak_network", enabled).apply();
    }

    /** The weak-network feature runs over TCP. */
    public TranType getTranType() {
        return isWeakNetworkFt() ? TranType.TCP : TranType.UDP;
    }

    public boolean isAudioEnabled() {
        return prefs.getBoolean("audio", false);
    }

    public void setAudioEnabled(boolean enabled) {
        prefs.edit().putBoolean("audio", enabled).apply();
    }

    public boolean isVolumeControlEnabled() {
        return prefs.getBoolean("volume_control", true);
    }

    public void setVolumeControlEnabled(boolean enabled) {
        prefs.edit().putBoolean("volume_control", enabled).apply();
    }

    public boolean isVolumeSyncEnabled() {
        return isVolumeControlEnabled();
    }

    public int getResolutionStrategy() {
        return prefs.getInt("resolution_strategy", 0);
    }

    public void setResolutionStrategy(int strategy) {
        prefs.edit().putInt("resolution_strategy", strategy).apply();
    }

    /** "" until set. */
    public String getPhoneModel() {
        return prefs.getString("phone_model", "");
    }

    public void setPhoneModel(String model) {
        prefs.edit().putString("phone_model", model).apply();
    }

    /** The name receivers show: the phone model, or Build.MODEL while none is stored. */
    public String getDeviceName() {
        String model = getPhoneModel();
        return model.isEmpty() ? Build.MODEL : model;
    }

    /** The user name a session carries, which is the device name. */
    public String getUserId() {
        return getDeviceName();
    }

    /** "0" until MainActivity stores one. */
    public String getUuid() {
        return prefs.getString("uuid", "0");
    }

    public void setUuid(String uuid) {
        prefs.edit().putString("uuid", uuid).apply();
    }

    /** This app's id towards receivers, which is its uuid. */
    public String getDeviceId() {
        return getUuid();
    }

    /** "" until the service stores one. */
    public String getSenderId() {
        return prefs.getString("sender_id", "");
    }

    public void setSenderId(String senderId) {
        prefs.edit().putString("sender_id", senderId).apply();
    }

    public String getServerAddress() {
        return prefs.getString("server_address", "");
    }

    public void setServerAddress(String address) {
        prefs.edit().putString("server_address", address).apply();
    }

    /** The update server: the update check and the download status records go there. */
    public String getUpdateAddress() {
        return prefs.getString("update_address", "http://update.castsender.example");
    }

    public void setUpdateAddress(String address) {
        prefs.edit().putString("update_address", address).apply();
    }

    /** The UDP port this phone listens on for receivers' reverse-cast messages. */
    public int getCollectionPort() {
        return prefs.getInt("collection_port", 8186);
    }

    public int getServerIndex() {
        return prefs.getInt("server_index", 0);
    }

    public void setServerIndex(int index) {
        prefs.edit().putInt("server_index", index).apply();
    }
}
