package unnamed;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * The app's UDP socket for reverse casting: receivers send their requests to it, and
 * CollectionService answers through it. The application opens it at start.
 */
public class DatagramSocketHolder {
    private static final String TAG = "DatagramSocketHolder";
    private static DatagramSocket socket;

    /** Binds the socket to the port, once; on failure it stays null and reverse casting is off. */
    public static synchronized void open(int port) {
        if (socket != null && !socket.isClosed()) {
            return;
        }
        try {
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
            Log.e(TAG, "open UDP port " + port + ": " + e);
            socket = null;
        }
    }

    /** null while no socket could be opened. */
    public static synchronized DatagramSocket getSocket() {
        return socket;
    }
}
