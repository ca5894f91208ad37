/*
 * Fills the Ventoy section with one card. It shows the bundled Ventoy version, or Unknown when
 * that string is empty, and an MBR or GPT chip choice stored under ventoy.partition_scheme with no
 * change callback.
 */
package com.talvovio.multibooter.settings;

import android.widget.LinearLayout;

import com.talvovio.multibooter.VentoyBundle;

/** Preferences of the Ventoy installer. */
public final class VentoySettings {
    private VentoySettings() {}

    public static void build(SettingsPage page) {
        SettingsUi ui = page.ui;
        ui.title(page.content, "Ventoy",
                "Defaults used on the Ventoy install screen.");

        LinearLayout card = ui.card(page.content);

        String version = VentoyBundle.version(page.activity);
        ui.info(card, "Ventoy version in this app",
                version.length() == 0 ? "Unknown" : version);

        ui.chipRow(card, "Partition style",
                "MBR works on almost every PC (BIOS and UEFI). GPT is for UEFI PCs; some "
                + "old BIOS PCs cannot boot it. When a drive already has Ventoy, its style "
                + "is selected automatically.",
                "ventoy.partition_scheme",
                new String[]{"mbr", "gpt"}, new String[]{"MBR", "GPT"}, null);
    }
}
