package unnamed;

import android.app.Activity;
import android.util.Log;

import com.ixtavik.bjcastsender.BJCastSenderApplication;
import com.ixtavik.bjcastsender.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

/**
 * Registers a screen for the update check: asks the update server for its newest version and
 * posts the answer as an {@link UpgradeEvent} with that screen as its context.
 */
public final class ActivityRegistrar {
    private static final String TAG = "ActivityRegistrar";

    private ActivityRegistrar() {
    }

    public static void register(Activity activity) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceId", AppSettings.getInstance().getDeviceId());
        params.put("versionCode", BuildConfig.VERSION_CODE);
        params.put("channel", BJCastSenderApplication.instance.getPubChannelName());
        params.put("checkType", UpdateCheckConfig.getInstance().takeCheckType());
        String url = AppSettings.getInstance().getUpdateAddress() + "/atm/upgrade/check";
        HttpClient.post(url, QueryBuilder.build(params), new HttpResponseCallback() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response) {
                try {
                    JSONObject body = new JSONObject(response.body().string());
                    if (body.getInt("code") != 0) {
                        Log.w(TAG, "update check refused: " + body);
                        return;
                    }
                    JSONObject data = body.optJSONObject("data");
                    UpgradeEvent event;
                    if (data == null || !data.has("versionCode")) {
                        event = new UpgradeEvent(UpgradeEvent.TYPE_LATEST, activity, null);
                    } else if (data.getInt("versionCode") <= BuildConfig.VERSION_CODE) {
                        event = new UpgradeEvent(UpgradeEvent.TYPE_NOT_NEWER, activity, null);
                    } else {
                        event = new UpgradeEvent(UpgradeEvent.TYPE_UPDATE, activity, new JsonObject(data));
                    }
                    BJCastSenderApplication.instance.getEventBus().post(event);
                } catch (JSONException e) {
                    Log.e(TAG, "update check: bad answer", e);
                }
            }

            @Override
            public void onFailure(HttpRequest request, IOException e) {
                Log.e(TAG, "update check failed: " + e);
            }
        });
    }
}
