package unnamed;

/** A server's answer, its body already read, so that reading it throws nothing. */
public class HttpResponse {
    private final Body body;

    HttpResponse(String body) {
        this.body = new Body(body);
    }

    public Body body() {
        return body;
    }

    public static class Body {
        private final String text;

        Body(String text) {
            this.text = text;
        }

        public String string() {
            return text;
        }
    }
}
