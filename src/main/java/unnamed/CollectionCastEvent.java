package unnamed;

/**
 * A receiver asked this phone to cast to it (reverse cast). The caller passes whether the
 * receiver sent a PIN as the fifth argument, which the main screen reads as fromCollection.
 */
public class CollectionCastEvent {
    public final boolean found;
    public final String ip1;
    public final String ip2;
    public final String ip3;
    public final boolean fromCollection;
    public final String password;

    public CollectionCastEvent(boolean found, String ip1, String ip2, String ip3, boolean fromCollection, String password) {
        this.found = found;
        this.ip1 = ip1;
        this.ip2 = ip2;
        this.ip3 = ip3;
        this.fromCollection = fromCollection;
        this.password = password;
    }
}
