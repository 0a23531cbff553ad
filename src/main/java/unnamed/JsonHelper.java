package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** JSON to objects over Gson; a field's key is its @JsonField value, else its name. */
public class JsonHelper {
    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(f -> {
        JsonField key = f.getAnnotation(JsonField.class);
        return key != null ? key.value() : f.getName();
    }).create();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
