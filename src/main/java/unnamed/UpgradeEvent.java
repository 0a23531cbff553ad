package unnamed;

import android.content.Context;

/**
 * The update check's answer for the screen that asked: {@link #TYPE_LATEST} when the server has
 * no version, {@link #TYPE_NOT_NEWER} when its version is not newer than this one, else
 * {@link #TYPE_UPDATE} with the server's version as payload.
 */
public class UpgradeEvent {
    public static final int TYPE_UPDATE = 0;
    public static final int TYPE_LATEST = 1;
    public static final int TYPE_NOT_NEWER = 2;

    private final int type;
    private final Context context;
    private final JsonObject payload;

    public UpgradeEvent(int type, Context context, JsonObject payload) {
        this.type = type;
        this.context = context;
        this.payload = payload;
    }

    public int getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public JsonObject getPayload() {
        return payload;
    }
}
