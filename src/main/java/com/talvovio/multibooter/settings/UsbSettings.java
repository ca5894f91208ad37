/*
 * Fills the USB section of a settings page with one card. The card holds a three-way chip choice
 * for write verification and a switch for the safe-eject reminder, stored under their usb.* keys.
 * Choosing Disabled opens a warning dialog that can set the level back to full. Each verification
 * change and the dialog's Use Full button rebuild the page.
 */
package com.talvovio.multibooter.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;

/** Preferences of the USB engine. */
public final class UsbSettings {
    private UsbSettings() {}

    public static void build(final SettingsPage page) {
        SettingsUi ui = page.ui;
        ui.title(page.content, "USB Configuration",
                "How the data written to a USB drive is checked.");

        LinearLayout card = ui.card(page.content);
        ui.chipRow(card, "Write verification",
                "Full reads everything back and compares SHA-256. Partial checks the "
                + "start, the end and spread-out samples (faster). Disabled does not check anything.",
                "usb.verify_level",
                new String[]{"full", "partial", "off"},
                new String[]{"Full", "Partial", "Disabled"},
                new SettingsUi.OnChanged() { @Override public void onChanged() {
                    // The level is read back from settings, so the warning appears only when the
                    // stored value is off.
                    if ("off".equals(page.settings.getString("usb.verify_level"))) warnDisabled(page);
                    // The page is rebuilt for every choice, not only for off.
                    page.host.rebuild();
                }});

        // No change callback is passed, so toggling this switch does not rebuild the page.
        ui.switchRow(card, "Safe eject warning",
                "Reminds you to remove the drive safely after writing.",
                "usb.safe_eject_warning", true, null);
    }

    /**
     * Warns that without verification a bad write can go unnoticed, and offers
     * to switch back to full verification.
     */
    private static void warnDisabled(final SettingsPage page) {
        new AlertDialog.Builder(page.activity)
                .setTitle("Verification is off")
                .setMessage("Without verification a damaged or fake USB drive can look like a "
                        + "successful write and then fail to boot. Keep verification on unless "
                        + "you need the speed.")
                .setNegativeButton("Use Full", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The rebuild right after this write redraws the chips with Full selected.
                        page.settings.setString("usb.verify_level", "full");
                        page.host.rebuild();
                    }})
                .setPositiveButton("Keep disabled", null)
                .show();
    }
}
