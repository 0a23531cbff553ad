package unnamed;

import okhttp3.Request;

/** A request that {@link RequestBuilder} made; {@link HttpClient} sends it. */
public class HttpRequest {
    final Request request;

    HttpRequest(Request request) {
        this.request = request;
    }
}
