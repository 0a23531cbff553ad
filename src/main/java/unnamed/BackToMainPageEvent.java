package unnamed;

/** Sends the main screen back to its idle state, e.g. when Wi-Fi is lost. */
public class BackToMainPageEvent {
    public final int reason;

    public BackToMainPageEvent(int reason) {
        this.reason = reason;
    }
}
