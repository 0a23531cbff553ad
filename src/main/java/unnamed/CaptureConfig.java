package unnamed;

/** Settings handed to a capture source (none are read yet). */
public class CaptureConfig {
}
