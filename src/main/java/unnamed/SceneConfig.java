package unnamed;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The user's scene for a picture quality (0 low, 1 standard, 2 high): the default scene with
 * every encoder bitrate scaled to 1/2, 1 or 3/2. Returns "" when the default scene can't be read,
 * which leaves the sender's user scene as it was.
 */
public class SceneConfig {
    private static final int[][] BITRATE_SCALE = {{1, 2}, {1, 1}, {3, 2}};

    public static String createUserSceneConf(Context context, int quality) {
        String def = SceneConfigReader.readDefaultSceneConfig(context);
        if (def.isEmpty()) return "";
        int[] scale = BITRATE_SCALE[Math.max(0, Math.min(quality, BITRATE_SCALE.length - 1))];
        JsonObject scene = JsonParser.parseString(def).getAsJsonObject();
        scene.addProperty("scene_name", "user_quality_" + quality);
        for (JsonElement e : scene.getAsJsonArray("scene_encoder_config")) {
            JsonObject config = e.getAsJsonObject();
            config.addProperty("bitrate", config.get("bitrate").getAsInt() * scale[0] / scale[1]);
        }
        return scene.toString();
    }
}
