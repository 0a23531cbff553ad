package unnamed;

/** The full-screen status the receiver reports (0 = full screen). */
public class FullScreenStatusEvent {
    public final int status;

    public FullScreenStatusEvent(int status) {
        this.status = status;
    }
}
