/*
 * Base listener for the stages of an HTTP call: DNS lookup, connecting and securing, acquiring a
 * connection, request and response headers and bodies, and the end or failure of the call. Every
 * hook has an empty body. A subclass overrides only the stages it cares about, and the rest do
 * nothing. Listeners are handed out per call through Factory.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import javax.annotation.Nullable;

public abstract class NetworkEventListener {
  /**
   * A listener that overrides nothing, so every event is ignored.
   */
  public static final NetworkEventListener NONE = new NetworkEventListener() {
  };

  /**
   * The returned factory hands this same listener to every call, so any state kept in the listener
   * is shared between calls.
   */
  public static Factory asFactory(final NetworkEventListener listener) {
    return new Factory() {
      public NetworkEventListener create(HttpRequest call) {
        return listener;
      }
    };
  }

  public void callStart(HttpRequest call) {
  }

  
  public void dnsStart(HttpRequest call, String domainName) {
  }

  
  public void dnsEnd(HttpRequest call, String domainName, List<InetAddress> inetAddressList) {
  }

  
  public void connectStart(
          HttpRequest call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable HttpProtocol protocol) {
  }

  public void secureConnectStart(HttpRequest call) {
  }

  public void secureConnectEnd(HttpRequest call, @Nullable TlsHandshake handshake) {
  }

  public void connectEnd(
          HttpRequest call, InetSocketAddress InetSocketAddress, Proxy proxy) {
  }

  /**
   * Receives the route that was tried and the exception that ended the connect attempt. The
   * protocol may be null.
   */
  public void connectFailed(
          HttpRequest call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable HttpProtocol protocol,
          IOException ioe) {
  }

  public void connectionAcquired(HttpRequest call, HttpConnection connection) {
  }

  public void connectionReleased(HttpRequest call, HttpConnection connection) {
  }

  public void requestHeadersStart(HttpRequest call) {
  }

  public void requestHeadersEnd(HttpRequest call, OutgoingRequest request) {
  }

  public void requestBodyStart(HttpRequest call) {
  }

  public void requestBodyEnd(HttpRequest call, long byteCount) {
  }

  public void responseHeadersStart(HttpRequest call) {
  }

  public void responseHeadersEnd(HttpRequest call, HttpResponse response) {
  }

  public void responseBodyStart(HttpRequest call) {
  }

  public void responseBodyEnd(HttpRequest call, long byteCount) {
  }

  public void callFailed(HttpRequest call, IOException ioe) {
  }

  public void callEnd(HttpRequest call) {
  }

  public interface Factory {
    /**
     * Creates an event listener for {@code call}. Note that although call instances are unique,
     * Event listener instances may not be.
     */
    NetworkEventListener create(HttpRequest call);
  }
}
