/*
 * Stores finished-mode entries as one JSON array string in a private SharedPreferences file,
 * newest at index 0. add rebuilds the whole array with the new entry first and at most MAX
 * entries, list parses it back into Entry objects, and clear deletes the key. All three
 * synchronize on the class, so within this process another call cannot run between add's read and
 * its write.
 */
package com.talvovio.multibooter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A log of recently finished operations, newest first.
 *
 * Kept in SharedPreferences as a single JSON string, capped at MAX entries.
 */
public final class OperationHistory {
    /** How many entries are kept before the oldest rolls off. */
    private static final int MAX = 30;

    private static final String FILE = "multibooter_history";
    private static final String KEY = "entries";

    public static final class Entry {
        /** When the entry was recorded, ms since epoch. */
        public final long time;
        /** The mode id, see the mode constants in ModeService. */
        public final int mode;
        /** Ended in success? */
        public final boolean success;
        /** Free-form outcome text, masked with DebugLog.mask. */
        public final String message;

        Entry(long time, int mode, boolean success, String message) {
            this.time = time;
            this.mode = mode;
            this.success = success;
            this.message = message;
        }
    }

    private OperationHistory() {
    }

    /** Prepend an entry and roll the oldest one off the end. */
    public static synchronized void add(Context context, int mode, boolean success,
                                        String message) {
        try {
            JSONArray current = load(context);
            JSONArray updated = new JSONArray();
            JSONObject entry = new JSONObject();
            // The short keys t, m, ok and msg are the ones list reads back.
            entry.put("t", System.currentTimeMillis());
            entry.put("m", mode);
            entry.put("ok", success);
            // Same masking policy as the debug log.
            entry.put("msg", DebugLog.mask(message));
            updated.put(entry);
            // Old entries are copied after the new one until MAX is reached, e.g. with 30 stored,
            // the newest 29 stay and the oldest drops.
            for (int i = 0; i < current.length() && updated.length() < MAX; i++) {
                updated.put(current.get(i));
            }
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // new string for the next load.
            prefs(context).edit().putString(KEY, updated.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /** All entries, newest first. */
    public static synchronized List<Entry> list(Context context) {
        List<Entry> entries = new ArrayList<>();
        JSONArray array = load(context);
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            // Elements that are not objects are skipped; missing fields read as 0, false or an
            // empty string.
            if (obj == null) continue;
            entries.add(new Entry(obj.optLong("t"), obj.optInt("m"),
                    obj.optBoolean("ok"), obj.optString("msg")));
        }
        return entries;
    }

    public static synchronized void clear(Context context) {
        prefs(context).edit().remove(KEY).apply();
    }

    private static JSONArray load(Context context) {
        try {
            // A missing key reads as an empty array.
            return new JSONArray(prefs(context).getString(KEY, "[]"));
        } catch (JSONException e) {
            // Unreadable stored state is treated as empty.
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
