package unnamed;

/** A receiver given by a QR code or a wake-up intent: its name, addresses and PIN. */
public class ScannerEvent {
    public final String deviceName;
    public final String deviceCode;
    public final String ip1;
    public final String ip2;
    public final String ip3;
    public final String password;

    public ScannerEvent(String deviceName, String deviceCode, String ip1, String ip2, String ip3, String password) {
        this.deviceName = deviceName;
        this.deviceCode = deviceCode;
        this.ip1 = ip1;
        this.ip2 = ip2;
        this.ip3 = ip3;
        this.password = password;
    }

    public ScannerEvent(String deviceName, String ip1, String ip2, String ip3, String password) {
        this(deviceName, null, ip1, ip2, ip3, password);
    }
}
