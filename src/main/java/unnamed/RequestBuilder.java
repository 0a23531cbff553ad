package unnamed;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Builds the requests {@link HttpClient} sends. */
public class RequestBuilder {
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

    public static class Builder {
        private String url;
        private String form;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /** A POST with this form body (see {@link QueryBuilder}); without one, a GET. */
        public Builder setForm(String form) {
            this.form = form;
            return this;
        }

        /** @throws IllegalArgumentException when the url is no http or https URL */
        public HttpRequest build() {
            if (url == null) {
                throw new IllegalArgumentException("no url");
            }
            Request.Builder builder = new Request.Builder().url(url);
            if (form != null) {
                builder.post(RequestBody.create(FORM, form));
            }
            return new HttpRequest(builder.build());
        }
    }

    private RequestBuilder() {
    }
}
