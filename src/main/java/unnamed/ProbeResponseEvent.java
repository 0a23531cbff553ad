package unnamed;

import com.ixtavik.project.sender.BJCastProbeReceiverRsp;

/** The answer to a probe: result 0 with the receiver's info, or the probe error. */
public class ProbeResponseEvent {
    private final int result;
    private final BJCastProbeReceiverRsp deviceInfo;

    public ProbeResponseEvent(int result) {
        this(result, null);
    }

    public ProbeResponseEvent(int result, BJCastProbeReceiverRsp deviceInfo) {
        this.result = result;
        this.deviceInfo = deviceInfo;
    }

    public int getResult() {
        return result;
    }

    public BJCastProbeReceiverRsp getDeviceInfo() {
        return deviceInfo;
    }
}
