/*
 * Shares a drive image with a PC through the Linux USB gadget in ConfigFS, run as root through su:
 * a mass_storage function whose LUN is the image, bound to the first USB device controller. The
 * session is saved in SharedPreferences so that it survives a restart of the app. The ConfigFS and
 * UDC folders come from the system properties multibooter.configfs and multibooter.udc, with the
 * phone's /config and /sys/class/udc as defaults.
 */
package com.talvovio.multibooter;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public final class UsbGadget {

    private static final String PREFS = "multibooter_gadget";
    private static final String GADGET = "multibooter";
    private static final long SU_TIMEOUT_SECONDS = 30;

    private static volatile String lastError = "";

    private UsbGadget() {
    }

    /** A shared drive as saved by enableMassStorage. */
    public static final class SessionInfo {
        public boolean active;
        public String imagePath;
        public boolean readOnly;
    }

    /** The saved session, or null when nothing was ever shared or the last one was stopped. */
    public static SessionInfo getSession(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("image")) return null;
        SessionInfo session = new SessionInfo();
        session.active = prefs.getBoolean("active", false);
        session.imagePath = prefs.getString("image", "");
        session.readOnly = prefs.getBoolean("read_only", false);
        return session;
    }

    public static boolean hasSavedActiveSession(Context context) {
        SessionInfo session = getSession(context);
        return session != null && session.active;
    }

    /** The error of the last enable or disable call, or "" when it succeeded. */
    public static String getLastError() {
        return lastError;
    }

    public static boolean enableMassStorage(Context context, String imagePath, boolean cdrom,
                                            boolean readOnly) {
        String configfs = System.getProperty("multibooter.configfs", "/config");
        String g = quote(gadgetDir());
        String f = g + "/functions/mass_storage.0";
        String script = "set -e\n"
                + "[ -d " + quote(configfs) + " ] || { echo 'ConfigFS is not mounted at " + configfs + ".' >&2; exit 2; }\n"
                + "mkdir -p " + g + "/strings/0x409 " + g + "/configs/c.1/strings/0x409 " + f + "/lun.0\n"
                + "echo 0x1d6b > " + g + "/idVendor\n"
                + "echo 0x0104 > " + g + "/idProduct\n"
                + "echo MultiBooter > " + g + "/strings/0x409/manufacturer\n"
                + "echo 'Virtual USB drive' > " + g + "/strings/0x409/product\n"
                + "echo 'Mass storage' > " + g + "/configs/c.1/strings/0x409/configuration\n"
                + "[ ! -s " + g + "/UDC ] || echo '' > " + g + "/UDC\n"
                + "echo " + (readOnly ? 1 : 0) + " > " + f + "/lun.0/ro\n"
                + "echo " + (cdrom ? 1 : 0) + " > " + f + "/lun.0/cdrom\n"
                + "echo " + quote(imagePath) + " > " + f + "/lun.0/file\n"
                + "[ -e " + g + "/configs/c.1/mass_storage.0 ] || ln -s " + f + " " + g + "/configs/c.1/mass_storage.0\n"
                + "UDC=$(ls " + quote(System.getProperty("multibooter.udc", "/sys/class/udc")) + " | head -n 1)\n"
                + "[ -n \"$UDC\" ] || { echo 'No USB device controller was found.' >&2; exit 3; }\n"
                + "echo \"$UDC\" > " + g + "/UDC\n";
        if (!runAsRoot(script)) return false;
        prefs(context).edit().putBoolean("active", true).putString("image", imagePath)
                .putBoolean("read_only", readOnly).apply();
        DebugLog.i(DebugLog.Module.GADGET, "Sharing " + imagePath + (readOnly ? " read-only" : ""));
        return true;
    }

    public static boolean disableMassStorage(Context context) {
        String g = quote(gadgetDir());
        String script = "[ -d " + g + " ] || exit 0\n"
                + "set -e\n"
                + "echo '' > " + g + "/UDC\n"
                + "echo '' > " + g + "/functions/mass_storage.0/lun.0/file\n";
        if (!runAsRoot(script)) return false;
        prefs(context).edit().clear().apply();
        DebugLog.i(DebugLog.Module.GADGET, "Sharing stopped");
        return true;
    }

    /** Runs the script in a root shell; on failure lastError holds what it printed. */
    private static boolean runAsRoot(String script) {
        lastError = "";
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder("su");
            builder.redirectErrorStream(true);
            process = builder.start();
            try (OutputStream out = process.getOutputStream()) {
                out.write((script + "exit\n").getBytes("UTF-8"));
            } catch (java.io.IOException closedEarly) {
                // su may exit (refused) before it reads the script; its exit code tells.
            }
            if (!process.waitFor(SU_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                lastError = "Root access timed out.";
                return false;
            }
            String output = RootHelper.readAll(process.getInputStream()).trim();
            if (process.exitValue() == 0) return true;
            lastError = output.length() > 0 ? output : "Root access was denied.";
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            lastError = "Could not run su: " + e.getMessage();
        } finally {
            if (process != null) process.destroy();
        }
        DebugLog.e(DebugLog.Module.GADGET, lastError);
        return false;
    }

    private static String gadgetDir() {
        return System.getProperty("multibooter.configfs", "/config") + "/usb_gadget/" + GADGET;
    }

    /** A single-quoted shell word. */
    private static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
