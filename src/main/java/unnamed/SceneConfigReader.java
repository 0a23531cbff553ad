package unnamed;

import android.content.Context;

import com.ixtavik.project.util.AssetsUtil;

/** The default encoder scene from the app's assets ("" when it can't be read). */
public class SceneConfigReader {
    public static String readDefaultSceneConfig(Context context) {
        return AssetsUtil.getDefaultSceneConfJson(context);
    }
}
