/*
 * Tests the launcher's list of virtual drives: its title and empty state, which files it lists and
 * deleting a drive through the drive's menu and a confirmation dialog.
 */
package com.talvovio.multibooter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VirtualUsbActivityTest {

    @Test
    public void launcherShowsTitleAndEmptyList() {
        // With no images in the drive directory the list shows its empty text.
        VirtualUsbActivity activity = Robolectric.buildActivity(VirtualUsbActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertNotNull(Screens.find(root, "Virtual USB drive"));
        assertNotNull(Screens.find(root, "No virtual drives yet"));
    }

    /** Only lowercase ".img" files are listed; Delete asks, then removes the file. */
    @Test
    public void deleteADrive() throws Exception {
        VirtualUsbActivity activity = Robolectric.buildActivity(VirtualUsbActivity.class).setup().get();
        File folder = VirtualUsbActivity.driveDirectory(activity);
        File drive = new File(folder, "old.img");
        drive.createNewFile();
        // A ".IMG" name in capitals is not listed.
        new File(folder, "notes.IMG").createNewFile();
        // The list is read again on resume, so both new files are seen only after this call.
        activity.onResume();
        View root = activity.getWindow().getDecorView();
        assertNull(Screens.find(root, "notes.IMG"));

        Screens.tap(root, "old.img");
        // Item 2 of the drive's menu is Delete, which asks for confirmation first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Opens the confirmation dialog; its positive button removes the file.
        Screens.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(drive.exists());
        // With the only listed drive gone, the empty text shows again even though notes.IMG is
        // still in the folder.
        assertNotNull(Screens.find(activity.getWindow().getDecorView(), "No virtual drives yet"));
    }
}
