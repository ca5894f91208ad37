/*
 * The app's settings, one SharedPreferences file for the whole app. Every value is stored as a
 * string; getBoolean and getInt parse it, and a missing or unreadable value gives the default from
 * DEFAULTS. A change of an appearance.* value bumps fontVersion (font scale) or appearanceVersion
 * (the rest), which BaseActivity compares, and repaints the open screens.
 */
package com.talvovio.multibooter.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class SettingsManager {

    private static final String FILE = "multibooter_settings";
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("appearance.theme", "dark");
        DEFAULTS.put("appearance.accent", "violet");
        DEFAULTS.put("appearance.accent_custom", "#7C5CFF");
        DEFAULTS.put("appearance.background", "solid");
        DEFAULTS.put("appearance.font_scale", "100");
        DEFAULTS.put("appearance.animations", "true");
        DEFAULTS.put("appearance.haptics", "true");
        DEFAULTS.put("notify.persistent", "false");
        DEFAULTS.put("notify.progress", "true");
        DEFAULTS.put("notify.completion", "true");
        DEFAULTS.put("notify.error", "true");
        DEFAULTS.put("notify.vibrate", "false");
        DEFAULTS.put("debug.enabled", "false");
        DEFAULTS.put("debug.level", "info");
        for (String module : new String[]{"java", "usb", "gadget", "functionfs", "tftp", "ventoy"}) {
            DEFAULTS.put("debug.module." + module, "true");
        }
        DEFAULTS.put("usb.verify_level", "full");
        DEFAULTS.put("usb.safe_eject_warning", "true");
        DEFAULTS.put("ventoy.partition_scheme", "mbr");
    }

    private static SettingsManager instance;
    private static volatile int fontVersion;
    private static volatile int appearanceVersion;

    private final SharedPreferences prefs;

    private SettingsManager(Context app) {
        prefs = app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static synchronized SettingsManager get(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new SettingsManager(app != null ? app : context);
        }
        return instance;
    }

    public static int fontVersion() {
        return fontVersion;
    }

    public static int appearanceVersion() {
        return appearanceVersion;
    }

    public String getString(String key) {
        String fallback = DEFAULTS.get(key);
        return prefs.getString(key, fallback == null ? "" : fallback);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public int getInt(String key) {
        try {
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            String fallback = DEFAULTS.get(key);
            return fallback == null ? 0 : Integer.parseInt(fallback);
        }
    }

    public void setString(String key, String value) {
        if (getString(key).equals(value)) return;
        prefs.edit().putString(key, value).apply();
        if (key.startsWith("appearance.")) {
            if (key.equals("appearance.font_scale")) fontVersion++;
            else appearanceVersion++;
            ThemeManager.refreshAll();
        }
    }

    public void setBoolean(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    /** The settings whose stored value differs from the default, sorted by key. */
    public Map<String, ?> dump() {
        Map<String, Object> changed = new TreeMap<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String fallback = DEFAULTS.get(e.getKey());
            if (!String.valueOf(e.getValue()).equals(fallback)) changed.put(e.getKey(), e.getValue());
        }
        return changed;
    }
}
