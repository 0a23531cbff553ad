package unnamed;

/** Posted when the cast session ends on the receiver's or the capture's side. */
public class DestroySessionEvent {
    public final int reason;

    public DestroySessionEvent(int reason) {
        this.reason = reason;
    }
}
