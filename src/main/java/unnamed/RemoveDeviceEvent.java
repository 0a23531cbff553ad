package unnamed;

/** Posted when a discovered receiver is lost. */
public class RemoveDeviceEvent {
    private final String deviceId;

    public RemoveDeviceEvent(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
