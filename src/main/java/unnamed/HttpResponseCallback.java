package unnamed;

import java.io.IOException;

/** The answer of an asynchronous {@link HttpClient} call, on one of the client's threads. */
public interface HttpResponseCallback {
    void onResponse(HttpRequest request, HttpResponse response);

    void onFailure(HttpRequest request, IOException e);
}
