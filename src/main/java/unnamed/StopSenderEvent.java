package unnamed;

/** The sender stopped: the floating window and the notification go back to idle. */
public class StopSenderEvent {
}
