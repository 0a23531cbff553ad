package unnamed;

/** The receiver of the running cast, as the casting view shows it. */
public class CurrentDeviceInfo {
    private static CurrentDeviceInfo instance;

    private String deviceName = "";
    private String deviceIp = "";

    public static synchronized CurrentDeviceInfo getInstance() {
        if (instance == null) {
            instance = new CurrentDeviceInfo();
        }
        return instance;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }
}
