/*
 * Assembles a plain-text diagnostic report from independent static sections: system and version
 * details, connected USB devices, settings from SettingsManager.dump, and the tail of DebugLog.
 * Each section method returns newline-terminated text, and build joins them under bracketed
 * headers with a blank line between them. Setting values are passed through DebugLog.mask here.
 * Log lines come from the files, which were masked when they were written. Missing system services
 * and empty results produce short explanatory lines instead of failing.
 */
package com.talvovio.multibooter;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.PowerManager;

import com.talvovio.multibooter.settings.SettingsManager;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the diagnostic report.
 *
 * It bundles:
 * <ul>
 *   <li>app and device version information,</li>
 *   <li>connected USB devices (permissions, interfaces),</li>
 *   <li>every setting that differs from its default (masked),</li>
 *   <li>the last lines of the debug log (masked).</li>
 * </ul>
 */
public final class DiagnosticReport {

    private DiagnosticReport() {
        // Static class
    }

    // ==================== Sections ====================

    /** App, Android and device version information. */
    public static String systemInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("App: ").append(appVersion(context)).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append('\n');
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI; "?" is used if the list
        // is empty.
        sb.append("ABI: ")
                .append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?")
                .append('\n');
        // On Android the os.version system property reports the kernel version.
        sb.append("Kernel: ").append(System.getProperty("os.version")).append('\n');
        sb.append("Locale: ").append(Locale.getDefault()).append('\n');
        sb.append("Root (last check): ")
                .append(RootHelper.isRootSaved(context) ? "granted" : "not granted")
                .append('\n');
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager is reported as "disabled".
        sb.append("Notifications: ")
                .append(nm != null && nm.areNotificationsEnabled() ? "enabled" : "disabled")
                .append('\n');
        PowerManager pm =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as "no".
        sb.append("Battery optimization exempt: ")
                .append(pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName())
                        ? "yes" : "no").append('\n');
        return sb.toString();
    }

    /** Connected USB devices with their IDs, class, permission and interfaces. */
    public static String usbInfo(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // getSystemService returns null when the device has no USB host service.
        if (manager == null) {
            return "USB host service is not available.\n";
        }
        Collection<UsbDevice> devices = manager.getDeviceList().values();
        if (devices.isEmpty()) {
            return "No USB device is connected.\n";
        }
        StringBuilder sb = new StringBuilder();
        int index = 1;
        for (UsbDevice device : devices) {
            // Device numbering starts at 1. IDs are printed as four-digit lowercase hex, so vendor
            // 0x12ab with product 0x3 appears as "12ab:0003".
            sb.append("Device ").append(index++).append(": ")
                    .append(String.format(Locale.US, "%04x:%04x",
                            device.getVendorId(), device.getProductId()))
                    .append(" class=").append(device.getDeviceClass())
                    .append(" permission=")
                    .append(manager.hasPermission(device) ? "granted" : "not granted")
                    .append('\n');
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                sb.append("  interface ").append(i)
                        .append(": class=").append(iface.getInterfaceClass())
                        .append(" subclass=").append(iface.getInterfaceSubclass())
                        .append(" protocol=").append(iface.getInterfaceProtocol())
                        .append(iface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                                ? " (mass storage)" : "")
                        .append('\n');
            }
        }
        return sb.toString();
    }

    /** All settings that differ from their default. */
    public static String settingsInfo(Context context) {
        // Values are masked because settings can hold paths, URIs or addresses. String.valueOf
        // turns a null value into "null".
        Map<String, ?> set = SettingsManager.get(context).dump();
        if (set.isEmpty()) {
            return "All settings use their defaults.\n";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : set.entrySet()) {
            sb.append(e.getKey()).append(" = ")
                    .append(DebugLog.mask(String.valueOf(e.getValue()))).append('\n');
        }
        return sb.toString();
    }

    /** The complete report. */
    public static String build(Context context) {
        StringBuilder report = new StringBuilder();
        report.append("MultiBooter diagnostic report\n");
        report.append("==============================\n\n");

        report.append("[System]\n").append(systemInfo(context)).append('\n');
        report.append("[USB devices]\n").append(usbInfo(context)).append('\n');
        report.append("[Settings that differ from the defaults]\n")
                .append(settingsInfo(context)).append('\n');

        report.append("[Last log lines (masked)]\n");
        // The last 60 non-empty lines of the log are included.
        List<String> tail = DebugLog.tail(context, 60);
        if (tail.isEmpty()) {
            // An empty tail means no lines are recorded, for example because file logging has
            // never been on.
            report.append("(no log; turn on Debug Mode to record one)\n");
        } else {
            for (String line : tail) {
                report.append(line).append('\n');
            }
        }
        return report.toString();
    }

    // ==================== Helpers ====================

    private static String appVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases use the int versionCode field.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
            return pi.versionName + " (" + code + ")";
        } catch (Exception e) {
            return "unknown";
        }
    }
}
