package unnamed;

/** A failed session start; errorCode is the sender's error (-16 asks for the PIN). */
public class ErrorEvent {
    public final int errorCode;

    public ErrorEvent(int errorCode) {
        this.errorCode = errorCode;
    }
}
