package unnamed;

import org.json.JSONObject;

/** A JSON object whose members are read as {@link Value}s. */
public class JsonObject {
    private final JSONObject object;

    public JsonObject(JSONObject object) {
        this.object = object;
    }

    /** The member's value; a missing member gives a value that only asString(default) reads. */
    public Value get(String name) {
        return new Value(name, object.opt(name));
    }

    @Override
    public String toString() {
        return object.toString();
    }

    public static class Value {
        private final String name;
        private final Object value;

        Value(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public int asInt() {
            return asNumber().intValue();
        }

        public long asLong() {
            return asNumber().longValue();
        }

        public String asString() {
            if (!(value instanceof String)) {
                throw new UnsupportedOperationException("not a string: " + name);
            }
            return (String) value;
        }

        /** The string, or defaultValue when the member is missing or no string. */
        public String asString(String defaultValue) {
            return value instanceof String ? (String) value : defaultValue;
        }

        private Number asNumber() {
            if (!(value instanceof Number)) {
                throw new UnsupportedOperationException("not a number: " + name);
            }
            return (Number) value;
        }
    }
}
