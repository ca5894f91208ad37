/*
 * Static logger with two outputs. Warnings and errors always go to logcat. A line reaches the file
 * log only if init has stored a context, the master switch and the module's key are on, and the
 * level meets the configured threshold. Lines are timestamped, masked, and appended to log.0 under
 * LOCK, with rotation through log.1 and log.2. readAll joins the files oldest first and trims the
 * result to a character cap. tail, the diagnostic report, clear and sizeBytes build on that same
 * file set.
 */
package com.talvovio.multibooter;

import android.content.Context;
import android.util.Log;

import com.talvovio.multibooter.settings.SettingsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Diagnostic log of the modules, switchable per module ("master switch
 * logs only the enabled modules").
 *
 * <h2>Behaviour</h2>
 * <ul>
 *   <li>Warnings and errors are <b>always</b> written to logcat (tag
 *       {@code MultiBooter/&lt;module&gt;}), even when the file log is off.</li>
 *   <li>The file log gets a line only when the master switch
 *       ({@code debug.enabled}) is on, the module is enabled and the level is
 *       high enough.</li>
 * </ul>
 *
 * <h2>Format</h2>
 * <pre>2026-07-06 14:23:07.412 D/java: Validating java.util.ArrayList</pre>
 *
 * <h2>Storage</h2>
 * Internal storage ({@code logs/}, private to the application): rotating log
 * with at most 3 x 256 KB.
 *
 * <h2>Privacy</h2>
 * MAC addresses, IPv4 addresses, serial numbers, e-mail addresses, storage
 * paths and content URIs are masked before a line is written to disk.
 */
public final class DebugLog {

    /** Log levels (ascending). */
    public static final int VERBOSE = 0;
    /**
     * Levels are compared numerically against the threshold and also index LEVEL_CHARS, so they
     * must stay consecutive from 0 to 4.
     */
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;

    private static final String TAG = "MultiBooter";

    /**
     * 256 * 1024 = 262144 is the threshold that triggers a rotation of log.0.
     */
    private static final long MAX_FILE_BYTES = 256 * 1024;
    /**
     * Three files, log.0 to log.2, give about 768 KB of history in total.
     */
    private static final int FILES = 3;
    /** Upper bound (characters) for {@link #readAll(Context)}. */
    private static final long MAX_READ_BYTES = 3L * MAX_FILE_BYTES;

    /**
     * This array is indexed directly by level, so a level outside 0..4 would throw an
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] LEVEL_CHARS = {"V", "D", "I", "W", "E"};

    /**
     * LOCK serializes append and rotate with readAll and clear; sizeBytes reads the file lengths
     * without it.
     */
    private static final Object LOCK = new Object();

    /**
     * This stays null until init runs; isEnabled then returns false, so no file line is written
     * before that.
     */
    private static Context appContext;

    private DebugLog() {
        // Static class
    }

    // ==================== Setup ====================

    /** Stores the application context; further calls do nothing. */
    public static void init(Context context) {
        if (appContext == null) {
            // The application context is kept, so a passed Activity is not retained by this static
            // field.
            appContext = context.getApplicationContext();
        }
    }

    // ==================== Modules ====================

    public enum Module {
        JAVA("java", "Java"),
        USB("usb", "USB Host / SCSI"),
        GADGET("gadget", "USB Gadget / ConfigFS"),
        FUNCTIONFS("functionfs", "FunctionFS"),
        TFTP("tftp", "TFTP / PXE"),
        VENTOY("ventoy", "Ventoy installation");

        public final String id;
        public final String label;

        Module(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * For example, USB gives "debug.module.usb".
         */
        public String settingsKey() {
            return "debug.module." + id;
        }
    }

    // ==================== Logging functions ====================

    public static boolean isEnabled() {
        return appContext != null && SettingsManager.get(appContext)
                .getBoolean("debug.enabled");
    }

    public static void v(Module module, String msg) {
        log(VERBOSE, module, msg, null);
    }

    public static void d(Module module, String msg) {
        log(DEBUG, module, msg, null);
    }

    public static void i(Module module, String msg) {
        log(INFO, module, msg, null);
    }

    public static void w(Module module, String msg) {
        log(WARN, module, msg, null);
    }

    public static void e(Module module, String msg) {
        log(ERROR, module, msg, null);
    }

    public static void e(Module module, String msg, Throwable t) {
        log(ERROR, module, msg, t);
    }

    // ==================== Core ====================

    public static void log(int level, Module module, String msg, Throwable t) {
        // Warnings/errors are always shown live in logcat.
        if (level >= WARN) {
            // The tag is built per module, such as "MultiBooter/usb". The Throwable is not passed
            // to logcat, only the unmasked message.
            Log.println(level == ERROR ? Log.ERROR : Log.WARN,
                    TAG + "/" + module.id, msg);
        }

        // This check comes after the logcat output, so warnings and errors appear live even with
        // the file log off.
        if (!isEnabled()) {
            return;
        }
        SettingsManager prefs = SettingsManager.get(appContext);
        // Example: with debug.level "warn" the threshold is 3, so INFO (2) is dropped and WARN (3)
        // is kept.
        if (!prefs.getBoolean(module.settingsKey()) || level < configuredLevel(prefs)) {
            return;
        }

        // SimpleDateFormat is not thread-safe, so a fresh instance per line avoids sharing one
        // across threads.
        StringBuilder line = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                        Locale.US).format(new Date()))
                .append(' ').append(LEVEL_CHARS[level]).append('/')
                .append(module.id).append(": ").append(mask(msg));
        if (t != null) {
            // Only the exception's simple class name and masked message are recorded, with no
            // stack trace; a null message becomes "null".
            line.append(" | ").append(t.getClass().getSimpleName())
                    .append(": ").append(mask(String.valueOf(t.getMessage())));
        }
        line.append('\n');
        append(line.toString());
    }

    private static int configuredLevel(SettingsManager prefs) {
        String level = prefs.getString("debug.level");
        if ("verbose".equals(level)) {
            return VERBOSE;
        }
        if ("debug".equals(level)) {
            return DEBUG;
        }
        if ("warn".equals(level)) {
            return WARN;
        }
        // A missing or unrecognised value, including "info", gives INFO.
        return INFO;
    }

    // ==================== File storage ====================

    private static File dir() {
        File dir = new File(appContext.getFilesDir(), "logs");
        if (!dir.exists()) {
            // The result of mkdirs is ignored; a failure then shows up as an IOException on write,
            // which append catches.
            dir.mkdirs();
        }
        return dir;
    }

    /** Log 0 is the current, 1 and 2 the older rotated files. */
    private static File file(int index) {
        return new File(dir(), "log." + index + ".txt");
    }

    private static void append(String text) {
        synchronized (LOCK) {
            try {
                // The file's byte length plus the new line's character count is compared with the
                // cap. Example: 262000 + 200 = 262200 > 262144 rotates before this write.
                if (file(0).length() + text.length() > MAX_FILE_BYTES) {
                    rotate();
                }
                // Append mode; right after a rotation log.0 does not exist yet, so a new file is
                // created.
                FileOutputStream out = new FileOutputStream(file(0), true);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // Write failures are only reported to logcat and are never thrown to the caller.
                Log.w(TAG, "Could not write the debug log.", e);
            }
        }
    }

    private static void rotate() {
        // The oldest file is deleted first so that log.1 can be renamed onto log.2.
        file(FILES - 1).delete();
        // Counting down moves log.1 to log.2 before log.0 to log.1, so no file overwrites one that
        // has not moved yet.
        for (int i = FILES - 2; i >= 0; i--) {
            File f = file(i);
            if (f.exists()) {
                f.renameTo(file(i + 1));
            }
        }
    }

    /** Reads the complete log including the rotated files (oldest first). */
    public static String readAll(Context context) {
        // Calling init here lets the report read the log even if no screen has initialised the
        // logger.
        init(context);
        synchronized (LOCK) {
            StringBuilder all = new StringBuilder();
            // i runs 2, 1, 0, so the result is ordered oldest first.
            for (int i = FILES - 1; i >= 0; i--) {
                File f = file(i);
                if (!f.exists()) {
                    continue;
                }
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            new FileInputStream(f), "UTF-8"));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            all.append(line).append('\n');
                        }
                    } finally {
                        reader.close();
                    }
                } catch (IOException e) {
                    // An unreadable file leaves a marker line instead of aborting the whole read.
                    all.append("[could not read ").append(f.getName()).append("]\n");
                }
            }
            // Keep only the newest MAX_READ_BYTES characters.
            if (all.length() > MAX_READ_BYTES) {
                // The newest characters are kept, so the first remaining line may be cut partway.
                return all.substring(all.length() - (int) MAX_READ_BYTES);
            }
            return all.toString();
        }
    }

    /** The last {@code maxLines} non-empty lines of the log. */
    public static List<String> tail(Context context, int maxLines) {
        // An empty log splits to a single empty string, which the length check below filters out.
        String[] lines = readAll(context).split("\n");
        List<String> result = new ArrayList<>();
        // Math.max lets maxLines exceed the line count. Empty lines inside the window are skipped,
        // so fewer than maxLines may be returned.
        for (int i = Math.max(0, lines.length - maxLines); i < lines.length; i++) {
            if (lines[i].length() > 0) {
                result.add(lines[i]);
            }
        }
        return result;
    }

    /** Deletes the log files. */
    public static void clear(Context context) {
        init(context);
        synchronized (LOCK) {
            for (int i = 0; i < FILES; i++) {
                file(i).delete();
            }
        }
    }

    /**
     * A missing file has length 0, so the sum covers only the files that exist.
     */
    public static long sizeBytes(Context context) {
        init(context);
        long size = 0;
        for (int i = 0; i < FILES; i++) {
            size += file(i).length();
        }
        return size;
    }

    // ==================== Masking ====================

    private static final Pattern MAC = Pattern.compile(
            "\\b([0-9A-Fa-f]{2}[:-]){2}[0-9A-Fa-f]{2}([:-][0-9A-Fa-f]{2}){3}\\b");
    /**
     * Only the first two octets are captured and kept.
     */
    private static final Pattern IPV4 = Pattern.compile(
            "\\b(\\d{1,3})\\.(\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}\\b");
    /**
     * The key is kept and its value, up to the next whitespace, is replaced.
     */
    private static final Pattern SERIAL = Pattern.compile(
            "(?i)\\b(serial(?:number|no)?|android_id|imei)\\b\\s*[=:]\\s*\\S+");
    private static final Pattern CONTENT_URI = Pattern.compile("content://\\S+");
    // Group 1 = the storage root ("/storage/<volume>/" or "/sdcard/"), group 2 the
    // file name — so "/storage/emulated/0/Documents/foo.sh" becomes
    // "/storage/emulated/.../foo.sh".
    private static final Pattern STORAGE_PATH = Pattern.compile(
            "(/storage/[^/\\s]+/|/sdcard/)(?:[^\\s]*/)?([^/\\s]+)");
    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    /**
     * Removes personal data from a text; a null text gives an empty string.
     */
    public static String mask(String text) {
        if (text == null) {
            return "";
        }
        // CONTENT_URI runs first, so anything inside a URI is removed with it rather than partly
        // rewritten by the later patterns.
        String out = CONTENT_URI.matcher(text).replaceAll("content://***");
        // Example: "SerialNo: AB12" becomes "SerialNo=***"; the separator is always rewritten to
        // "=".
        out = SERIAL.matcher(out).replaceAll("$1=***");
        out = EMAIL.matcher(out).replaceAll("***@***");
        out = MAC.matcher(out).replaceAll("xx:xx:xx:xx:xx:xx");
        out = IPV4.matcher(out).replaceAll("$1.$2.x.x");
        // Example: "/sdcard/a/b.txt" becomes "/sdcard/.../b.txt".
        out = STORAGE_PATH.matcher(out).replaceAll("$1.../$2");
        return out;
    }
}
