/*
 * Checks the settings screen and the theme code by driving real activities under Robolectric. The
 * first test reaches SettingsActivity through the platform's app-preferences intent, then reads
 * each choice back from the shared SettingsManager store after tapping it. The other two tests
 * build the launcher screen: one changes the theme setting while that screen is open, the other
 * runs ThemeManager.apply on a small view tree made by hand.
 */
package com.talvovio.multibooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.talvovio.multibooter.settings.SettingsActivity;
import com.talvovio.multibooter.settings.SettingsManager;
import com.talvovio.multibooter.settings.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The platform's link to the app's settings opens the screen; Disabled warns, Use Full undoes it. */
    @Test
    public void disabledVerificationWarnsAndUseFullRestoresIt() {
        // Resolving this intent only finds SettingsActivity if the manifest registers it for
        // ACTION_APPLICATION_PREFERENCES in this package.
        Intent link = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage("com.talvovio.multibooter");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ResolveInfo found = activity.getPackageManager().resolveActivity(link, 0);
        assertEquals(SettingsActivity.class.getName(), found.activityInfo.name);
        // The store is read after each tap, so each assertion sees what the screen wrote rather
        // than what it shows.
        SettingsManager settings = SettingsManager.get(activity);
        // On a fresh install the verify level starts at "full"; the later checks depend on that
        // default.
        assertEquals("full", settings.getString("usb.verify_level"));

        // The tap stores "off" at once, before the warning dialog opens and before the user
        // answers it.
        Screens.tap(activity.getWindow().getDecorView(), "Disabled");
        assertEquals("off", settings.getString("usb.verify_level"));
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Verification is off", shadowOf(warning).getTitle().toString());
        // The negative button is the dialog's "Use Full" choice; clicking it puts the level back
        // to "full".
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the work posted by the click run on the main looper before the store is read again.
        Screens.idle();
        assertEquals("full", settings.getString("usb.verify_level"));

        Screens.tap(activity.getWindow().getDecorView(), "GPT");
        assertEquals("gpt", settings.getString("ventoy.partition_scheme"));
        // dump() has to include the key that was just written, not only the keys that have
        // defaults.
        assertTrue(settings.dump().containsKey("ventoy.partition_scheme"));
    }

    @Test
    public void appearanceChangeRepaintsAnOpenScreen() {
        // The launcher screen is used because the colour of its title text can be compared before
        // and after.
        VirtualUsbActivity activity = Robolectric.buildActivity(VirtualUsbActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        int before = Screens.find(root, "Virtual USB drive").getCurrentTextColor();
        // The appearance version is global, so only a change in it is checked, never a particular
        // number.
        int version = SettingsManager.appearanceVersion();

        SettingsManager.get(activity).setString("appearance.theme", "light");
        // The repaint of an open screen only shows after the main looper has run the work posted
        // by the setting change.
        Screens.idle();
        assertNotEquals(version, SettingsManager.appearanceVersion());
        assertNotEquals(before, Screens.find(root, "Virtual USB drive").getCurrentTextColor());
    }

    /** Theming keeps a plain white fill and a plain white background tint white. */
    @Test
    public void plainWhiteFillsStayWhite() {
        // The activity supplies the context and the theme; the views below are built by hand and
        // are never attached to its window.
        VirtualUsbActivity activity = Robolectric.buildActivity(VirtualUsbActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View card = new View(activity);
        card.setBackground(new ColorDrawable(Color.WHITE));
        View tinted = new View(activity);
        tinted.setBackground(new ColorDrawable(Color.GRAY));
        // The tint list is set apart from the gray fill, so the last assertion checks that the
        // tint itself stays white.
        tinted.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        root.addView(card);
        root.addView(tinted);
        // apply walks the whole tree from root, so both children are themed in this one call.
        ThemeManager.apply(activity, root);
        assertEquals(Color.WHITE, ((ColorDrawable) card.getBackground()).getColor());
        assertEquals(Color.WHITE, tinted.getBackgroundTintList().getDefaultColor());
    }
}
