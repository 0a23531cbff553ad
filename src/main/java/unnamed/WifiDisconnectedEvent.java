package unnamed;

/** Posted when the Wi-Fi network is no longer connected. */
public class WifiDisconnectedEvent {
    public final int reason;

    public WifiDisconnectedEvent(int reason) {
        this.reason = reason;
    }
}
