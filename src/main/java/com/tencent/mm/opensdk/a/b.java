/*
 * Collects report events and posts them in one form-encoded HTTP request. a(list, async) either
 * copies the list into a task on the two-thread pool or buffers it in E, which keeps only the
 * newest 200. a(b) drains E under its lock and sends the copy, and c(list) sends a list straight
 * from the caller's thread. A send turns each event's JSON into one array, URL-encodes it with a
 * keyid field and posts it with 5000 ms timeouts. Failures at each step are logged and swallowed
 * rather than thrown.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class b implements a {
    private final ExecutorService D = Executors.newFixedThreadPool(2, new c(this));
    /**
     * Pending events. Every access synchronizes on this list itself.
     */
    private final List<f> E = new ArrayList<f>();

    @Override
    public final void a(List<f> list, boolean async) {
        // A null or empty list is ignored.
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            if (async) {
                // The pool task gets its own copy, so later changes to the caller's list do not
                // reach it.
                final List<f> copy = new ArrayList<f>(list);
                D.execute(new d(this, copy));
            } else {
                // keep at most 200 pending events, dropping the oldest
                synchronized (E) {
                    E.addAll(list);
                    // For example, 150 held plus 100 added makes 250; the 50 oldest are removed
                    // from the front, keeping the newest 200.
                    while (E.size() > 200) {
                        E.remove(0);
                    }
                }
            }
        } catch (Throwable e) {
            // execute throws if the pool rejects the task, and those events are then lost after
            // this warning.
            Log.w("MicroMsg.SDK.PayReport", "report drop: " + e.getMessage());
        }
    }

    @Override
    public final void flush() {
        try {
            // If submission fails, the task never runs and only a warning is logged.
            D.execute(new e(this));
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "flush drop: " + e.getMessage());
        }
    }

    /**
     * Does the whole post on the caller's thread. On Android's main thread the network call
     * throws, and c(String) catches and logs that.
     */
    public static void c(List<f> list) {
        a(list);
    }

    /**
     * The list is copied and cleared under the lock and sent outside it, so callers adding events
     * are not blocked during the post. Drained events are not put back if the send fails.
     */
    public static void a(b obj) {
        List<f> copy;
        synchronized (obj.E) {
            if (obj.E.isEmpty()) {
                return;
            }
            copy = new ArrayList<f>(obj.E);
            obj.E.clear();
        }
        a(copy);
    }

    /**
     * Stops quietly when no event produced JSON or the body could not be built. The success flag
     * from c(String) is not used.
     */
    private static void a(List<f> list) {
        String eventsJson = b(list);
        if (eventsJson == null) {
            return;
        }
        String body = b(eventsJson);
        if (body == null) {
            return;
        }
        c(body);
    }

    private static String b(String eventsJson) {
        try {
            StringBuilder sb = new StringBuilder();
            // Both values are URL-encoded as UTF-8, so characters such as & or = inside the JSON
            // cannot split the form fields.
            sb.append("keyid=").append(URLEncoder.encode("YOUR_REPORT_KEY_ID", "UTF-8")).append("&events=").append(URLEncoder.encode(eventsJson, "UTF-8"));
            return sb.toString();
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + e.getMessage());
            return null;
        }
    }

    /**
     * Skips null events and events whose b() returns null. An empty array yields null, so an empty
     * batch sends no request.
     */
    private static String b(List<f> list) {
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                f event = list.get(i);
                if (event != null) {
                    JSONObject obj = event.b();
                    if (obj != null) {
                        arr.put(obj);
                    }
                }
            }
            if (arr.length() == 0) {
                return null;
            }
            return arr.toString();
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns true only for a 2xx status. Content-Length is the UTF-8 byte count of the body.
     */
    private static boolean c(String body) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            URL url = new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] data = body.getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            os = conn.getOutputStream();
            os.write(data);
            os.flush();
            int code = conn.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // getInputStream throws for error statuses, so a non-2xx response is read through the
            // error stream instead.
            InputStream is = ok ? conn.getInputStream() : conn.getErrorStream();
            a(is);
            if (!ok) {
                Log.w("MicroMsg.SDK.PayReport", "report http code=" + code);
            }
            return ok;
        } catch (IOException io) {
            Log.w("MicroMsg.SDK.PayReport", "report io ex: " + io.getMessage());
            return false;
        } catch (Throwable ex) {
            Log.w("MicroMsg.SDK.PayReport", "report ex: " + ex.getMessage());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable ignore) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    // drains the response stream so the connection can be reused, then closes it
    private static void a(InputStream is) {
        // getErrorStream may return null, for instance when the server sent no body.
        if (is == null) {
            return;
        }
        try {
            byte[] buf = new byte[512];
            while (true) {
                // The bytes are read into buf and thrown away until end of stream.
                int n = is.read(buf);
                if (n == -1) {
                    break;
                }
            }
        } catch (Throwable ignore) {
        } finally {
            try {
                is.close();
            } catch (Throwable ignore) {
            }
        }
    }
}
