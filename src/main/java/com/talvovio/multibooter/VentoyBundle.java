/*
 * Returns the Ventoy version from the first line of the "ventoy.version" asset, trimmed, but only
 * if VentoyVersion.isValid accepts the untrimmed line. Otherwise it returns an empty string. The
 * first result, empty included, is cached for the life of the process, and the method is
 * synchronized so concurrent first calls read the asset once.
 */
package com.talvovio.multibooter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The Ventoy version bundled in the app's assets, read once and cached.
 */
public final class VentoyBundle {

    private static final String ASSET_VERSION = "ventoy.version";

    /**
     * Null until the first call. The empty result is cached too, so a missing asset is not looked
     * up again.
     */
    private static String cached;

    private VentoyBundle() {
    }

    public static synchronized String version(Context context) {
        if (cached != null) {
            return cached;
        }
        String value = "";
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(ASSET_VERSION), "UTF-8"));
            try {
                String line = in.readLine();
                if (line != null && VentoyVersion.isValid(line)) {
                    value = line.trim();
                }
            } finally {
                in.close();
            }
        } catch (IOException ignored) {
            // A missing or unreadable asset leaves the version empty.
        }
        cached = value;
        return cached;
    }
}
