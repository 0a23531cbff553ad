package unnamed;

/** Posted when a server address gives no valid URL, so no request was sent. */
public class UrlInvalidEvent {
}
