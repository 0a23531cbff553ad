package unnamed;

/** The screen capture was refused, so no session was started. */
public class MediaProjectionFailEvent {
}
