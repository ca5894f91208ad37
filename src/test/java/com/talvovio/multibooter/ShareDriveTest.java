/*
 * Tests sharing a virtual drive as a USB mass-storage gadget, from a tap on the launcher list to
 * stopping it. Each test makes a 1 MiB data.img, chooses a share mode from the drive's menu, then
 * starts ModeService by hand from the intent Robolectric records. The results are checked in the
 * gadget tree that the fake su writes under the multibooter.configfs directory: the LUN file,
 * read-only flag and UDC binding. The tests also check the saved session, the notification with
 * its Stop action, the history entry and the error dialog shown when su is refused.
 */
package com.talvovio.multibooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** Sharing a drive through the launcher: ConfigFS gadget through su, ModeService, stop. */
@RunWith(RobolectricTestRunner.class)
public class ShareDriveTest {

    /**
     * The gadget tree is read straight from the directory named by the multibooter.configfs system
     * property, where the test setup keeps the fake configfs.
     */
    private final File gadget = new File(System.getProperty("multibooter.configfs"), "usb_gadget/multibooter");
    /**
     * While this file exists su refuses, which is how refusedSuShowsTheErrorAndSavesNoSession gets
     * its "Permission denied".
     */
    private final File denied = new File(System.getenv("MULTIBOOTER_GADGET"), "su-denied");
    private VirtualUsbActivity activity;
    private File image;
    /**
     * Holds the controller of the last service started by share(), so tearDown can destroy it.
     */
    private ServiceController<ModeService> service;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(VirtualUsbActivity.class).setup().get();
        image = new File(VirtualUsbActivity.driveDirectory(activity), "data.img");
        // The image is 1 MiB of zero bytes; the share only needs the file to exist under the drive
        // directory.
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            file.setLength(1 << 20);
        }
        // The list is loaded on resume, so the new image only appears after this call.
        activity.onResume();
    }

    @After
    public void tearDown() {
        // Deleted after every test so a refused su never carries over into a later test.
        denied.delete();
        if (service != null) service.destroy();
    }

    /**
     * item is the position in the drive's menu: 1 shares read-only and 0 read-write, as the ro
     * values read in the tests show.
     */
    private void share(String name, int item) {
        Screens.tap(activity.getWindow().getDecorView(), name);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Screens.idle();
        // Android starts the foreground service that ModeService.begin asked for.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        // When no service was asked for, for example when the busy dialog appears instead, the
        // field keeps its earlier controller, so tearDown still destroys the running service.
        if (start != null) service = Robolectric.buildService(ModeService.class, start).create().startCommand(0, 1);
    }

    private String read(String path) throws Exception {
        // trim drops the trailing newline around an attribute value, so each comparison is with
        // the bare value.
        return new String(Files.readAllBytes(new File(gadget, path).toPath())).trim();
    }

    /**
     * Finds the gadget notification by its title; null when none is posted.
     */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("USB Gadget is active".equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    @Test
    public void shareReadOnlyThenStopFromTheNotification() throws Exception {
        share("data.img", 1);
        // The session is saved from a worker, so the test polls until both the saved session and
        // the card are there.
        Screens.waitFor(() -> UsbGadget.hasSavedActiveSession(activity));
        Screens.waitFor(() -> Screens.find(activity.getWindow().getDecorView(), "Sharing now") != null);
        assertEquals(image.getAbsolutePath(), read("functions/mass_storage.0/lun.0/file"));
        assertEquals("1", read("functions/mass_storage.0/lun.0/ro"));
        // A non-empty UDC means the gadget is bound to the controller named dummy_udc.0 in this
        // test tree.
        assertEquals("dummy_udc.0", read("UDC"));
        // The function has to be linked into configuration c.1 as well as created, or the host
        // would not see the drive.
        assertTrue(new File(gadget, "configs/c.1/mass_storage.0/lun.0").exists());
        assertNotNull(Screens.find(activity.getWindow().getDecorView(), "data.img (read-only)"));

        Notification shown = notification();
        assertNotNull(shown);
        assertEquals("Stop", shown.actions[0].title.toString());
        // Delivers the Stop action's saved intent to the running service as a second start, with
        // start id 2 after the first start's 1.
        service.get().onStartCommand(shadowOf(shown.actions[0].actionIntent).getSavedIntent(), 0, 2);
        Screens.waitFor(() -> !ModeService.isActive(ModeService.MODE_GADGET));
        // Stopping unbinds the UDC and clears the LUN file; both files are left in place with
        // empty values.
        assertEquals("", read("UDC"));
        assertEquals("", read("functions/mass_storage.0/lun.0/file"));
        assertNull(UsbGadget.getSession(activity));
        // This test makes a single share, so the first history entry is the one for this gadget
        // run.
        OperationHistory.Entry entry = OperationHistory.list(activity).get(0);
        assertTrue(entry.success);
        assertEquals(ModeService.MODE_GADGET, entry.mode);
    }

    /** Stop from the card; meanwhile a second share is sent to the USB Gadget screen. */
    @Test
    public void shareReadWriteThenStopFromTheCard() throws Exception {
        File other = new File(image.getParent(), "other.img");
        assertTrue(other.createNewFile());
        // A second resume puts other.img on the list next to data.img.
        activity.onResume();
        share("data.img", 0);
        Screens.waitFor(() -> Screens.find(activity.getWindow().getDecorView(), "Sharing now") != null);
        assertEquals("0", read("functions/mass_storage.0/lun.0/ro"));

        // While a share is running, choosing another drive opens a busy dialog instead of starting
        // a second service.
        share("other.img", 0);
        AlertDialog busy = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        busy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The positive button of the busy dialog opens GadgetActivity; the intent is only
        // recorded, so the test builds that screen from it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GadgetActivity.class.getName(), next.getComponent().getClassName());
        GadgetActivity screen = Robolectric.buildActivity(GadgetActivity.class, next).setup().get();
        assertNotNull(Screens.find(screen.getWindow().getDecorView(), "USB Gadget is active"));

        Screens.tap(activity.getWindow().getDecorView(), "Stop sharing");
        // The card's Stop sharing goes through the service, so the test waits first for the
        // session to be cleared and then for the card to disappear.
        Screens.waitFor(() -> UsbGadget.getSession(activity) == null);
        Screens.waitFor(() -> Screens.find(activity.getWindow().getDecorView(), "Sharing now") == null);
        assertEquals("", read("UDC"));
        assertFalse(ModeService.isActive(ModeService.MODE_GADGET));
    }

    @Test
    public void refusedSuShowsTheErrorAndSavesNoSession() throws Exception {
        // createNewFile returns false if the file was left over, so this also checks that tearDown
        // removed it.
        assertTrue(denied.createNewFile());
        share("data.img", 1);
        // The error dialog is opened from a worker result, so the test polls until it is both
        // showing and titled "Could not share".
        Screens.waitFor(() -> ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("Could not share"));
        assertEquals("Permission denied",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(UsbGadget.getSession(activity));
        assertFalse(ModeService.isActive(ModeService.MODE_GADGET));
        // The failure is kept as the gadget mode's last result, with the same message as the
        // dialog.
        assertEquals("Permission denied", ModeService.lastResult(ModeService.MODE_GADGET).message);
    }
}
