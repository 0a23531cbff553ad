/*
 * Keeps a small JSON map of records in SharedPreferences under "pending_map", keyed by string,
 * with each record's timestamp in field "w". Three public entry points queue a task on one
 * single-thread executor, so those tasks run one at a time in submission order. Before queuing,
 * each entry point swaps the given Context for its application context. Static helpers drop stale
 * entries, cap the map at 8 and parse it from preferences, returning an empty map on any failure.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class i {
    /**
     * With a single thread, queued tasks never overlap.
     */
    private static final ExecutorService at = Executors.newSingleThreadExecutor(new j());


    public static final class b {
        public long aq;
        public String partnerId;
        public String J;
    }

    public interface a {
        void a(b record);
    }


    // removes entries with no timestamp or older than ten minutes
    private static boolean a(JSONObject map, long now) {
        // For example, with now = 1,000,000 and w = 300,000 the age is 700,000, which is over
        // 600,000, so the entry goes.
        boolean changed = false;
        try {
            // Keys are collected first and removed afterwards, because removing through the map
            // while its key iterator is live can break the iteration.
            List<String> expired = new ArrayList<String>();
            Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject record = map.optJSONObject(key);
                long timeMillis = record != null ? record.optLong("w", 0L) : 0L;
                if (timeMillis <= 0L || now - timeMillis > 600000L) {
                    expired.add(key);
                }
            }
            for (int i = 0; i < expired.size(); i++) {
                map.remove(expired.get(i));
                changed = true;
            }
            return changed;
        } catch (Throwable ignore) {
            // On an exception, removals already made stay and are reported.
            return changed;
        }
    }

    /**
     * A null context is passed on as null. If the task cannot be queued, the callback still gets a
     * fresh record with all fields at defaults, and anything the callback throws is ignored.
     */
    public static void a(Context context, String appId, a callback) {
        Context appContext = context != null ? c(context) : null;
        Runnable task = new m(appContext, appId, callback);
        try {
            at.execute(task);
        } catch (Throwable ex) {
            Log.w("MicroMsg.SDK.PayReport", "store resolve submit ex: " + ex.getMessage());
            try {
                callback.a(new b());
            } catch (Throwable ignore) {
            }
        }
    }

    public static void a(Context context, String id, String partnerId) {
        // id must be non-empty and partnerId non-null, though partnerId may be empty.
        if (context == null || id == null || id.length() == 0 || partnerId == null) {
            return;
        }
        Context appContext = c(context);
        Runnable task = new l(appContext, id, partnerId);
        try {
            at.execute(task);
        } catch (Throwable ex) {
            Log.w("MicroMsg.SDK.PayReport", "store remove submit ex: " + ex.getMessage());
        }
    }

    public static void a(Context context, String appId, String tokenId, long timeMillis, String partnerId) {
        // appId must be non-empty. tokenId may be empty, and partnerId may be null.
        if (context == null || appId == null || appId.length() == 0 || tokenId == null) {
            return;
        }
        Context appContext = c(context);
        Runnable task = new k(appContext, tokenId, timeMillis, partnerId, appId);
        try {
            at.execute(task);
        } catch (Throwable ex) {
            Log.w("MicroMsg.SDK.PayReport", "store save submit ex: " + ex.getMessage());
        }
    }

    // evicts the oldest entries until at most 8 remain
    public static void a(JSONObject map) {
        // Each pass scans every key and removes the single oldest one. For example, 10 entries
        // take two passes.
        try {
            while (map.length() > 8) {
                String oldestKey = null;
                long oldestTime = Long.MAX_VALUE;
                Iterator<String> keys = map.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject record = map.optJSONObject(key);
                    long timeMillis = record != null ? record.optLong("w", 0L) : 0L;
                    // Strict < means that among equal timestamps the first key seen is removed. A
                    // missing record or missing "w" counts as 0, so those entries go first.
                    if (timeMillis < oldestTime) {
                        oldestTime = timeMillis;
                        oldestKey = key;
                    }
                }
                // This happens only when every timestamp is Long.MAX_VALUE, and returning here
                // stops the loop from running forever.
                if (oldestKey == null) {
                    return;
                }
                map.remove(oldestKey);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Public access to the stale-entry pruning. Returns whether anything was removed.
     */
    public static boolean b(JSONObject map, long now) {
        return a(map, now);
    }

    public static JSONObject b(SharedPreferences sp) {
        return a(sp);
    }

    private static JSONObject a(SharedPreferences sp) {
        try {
            // A missing, empty or unparsable value gives a new empty object.
            String str = sp.getString("pending_map", null);
            if (str != null && str.length() > 0) {
                return new JSONObject(str);
            }
        } catch (Throwable ignore) {
        }
        return new JSONObject();
    }

    /**
     * Falls back to the given context if getApplicationContext returns null or throws.
     */
    private static Context c(Context context) {
        try {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                return applicationContext;
            }
        } catch (Throwable ignore) {
        }
        return context;
    }
}
