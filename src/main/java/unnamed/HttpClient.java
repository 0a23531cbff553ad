package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;

import com.ixtavik.bjcastsender.BJCastSenderApplication;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's HTTP calls to its server: the device-code lookup at the server address of
 * {@link AppSettings} and the update server's calls. A URL that can't be built from an address
 * posts a {@link UrlInvalidEvent} instead of a request.
 */
public class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();

    final OkHttpClient client = new OkHttpClient();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /** Whether the app may use the network at all (the INTERNET permission). */
    public boolean isEnabled() {
        return BJCastSenderApplication.instance.checkSelfPermission(Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks the server for the addresses of the receiver with this device code. */
    public void queryDeviceInfo(String code, HttpResponseCallback callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("devicecode", code);
        post(AppSettings.getInstance().getServerAddress() + "/touping", QueryBuilder.build(params), callback);
    }

    /** POSTs the form to url; callback may be null. */
    public static void post(String url, String form, HttpResponseCallback callback) {
        final HttpRequest request;
        try {
            request = new RequestBuilder.Builder().setUrl(url).setForm(form).build();
        } catch (IllegalArgumentException e) {
            BJCastSenderApplication.instance.getEventBus().post(new UrlInvalidEvent());
            return;
        }
        INSTANCE.client.newCall(request.request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(request, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    String text = body.string();
                    if (callback != null) {
                        callback.onResponse(request, new HttpResponse(text));
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }
}
