package unnamed;

/** The control session is up: the main screen shows the casting view. */
public class OpenCastingEvent {
}
