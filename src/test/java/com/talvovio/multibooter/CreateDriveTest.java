package com.talvovio.multibooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** The "Create a new virtual drive" dialog, one drive of each kind, read back. */
@RunWith(RobolectricTestRunner.class)
public class CreateDriveTest {

    private VirtualUsbActivity activity;

    /** Fills the dialog as a user would (1 GiB) and waits for the drive to be made. */
    private File create(String name, VirtualDisk.Kind kind) throws Exception {
        if (activity == null) activity = Robolectric.buildActivity(VirtualUsbActivity.class).setup().get();
        Screens.tap(activity.getWindow().getDecorView(), "Create a new virtual drive");
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View view = form.getWindow().getDecorView();
        ((EditText) first(view, EditText.class)).setText(name);
        ((Spinner) first(view, Spinner.class)).setSelection(0);
        ((RadioGroup) first(view, RadioGroup.class)).check(1000 + kind.ordinal());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        final AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Screens.waitFor(() -> !progress.isShowing());
        File[] files = VirtualUsbActivity.driveDirectory(activity).listFiles();
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files[0];
    }

    private static View first(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static byte[] read(File file, long offset, int length) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[length];
            in.seek(offset);
            in.readFully(data);
            return data;
        }
    }

    @Test
    public void ventoyMbrDrive() throws Exception {
        File drive = create("boot", VirtualDisk.Kind.VENTOY_MBR);
        assertEquals("boot.img", drive.getName());
        assertEquals(1L << 30, drive.length());
        byte[] mbr = read(drive, 0, 512);
        assertEquals(0x07, mbr[446 + 4]);
        assertEquals((byte) 0xEF, mbr[462 + 4]);
        VentoyDetector.Info ventoy = VentoyDetector.detect(
                (lba, count) -> read(drive, lba * 512, count * 512), drive.length() / 512);
        assertTrue(ventoy.layoutFound);
        assertEquals("1.0.0-stand-in", ventoy.version);
        ExFatReader.Info info = ExFatFiles.scan(drive, null, null);
        assertEquals("Ventoy", info.label);
        assertNotNull(Screens.find(activity.getWindow().getDecorView(), "boot.img"));
    }

    @Test
    public void ventoyGptDrive() throws Exception {
        File drive = create("gpt", VirtualDisk.Kind.VENTOY_GPT);
        assertEquals("EFI PART", new String(read(drive, 512, 8), "US-ASCII"));
        assertEquals((byte) 0xEE, read(drive, 446 + 4, 1)[0]);
        assertTrue(VentoyDetector.detect((lba, count) -> read(drive, lba * 512, count * 512),
                drive.length() / 512).gpt);
        assertEquals("Ventoy", ExFatFiles.scan(drive, null, null).label);
    }

    /** The exFAT drive passes Debian's fsck.exfat and reads back through ExFatReader. */
    @Test
    public void exFatDrive() throws Exception {
        File drive = create("data", VirtualDisk.Kind.EXFAT);
        ExFatReader.Info info = ExFatFiles.scan(drive, null, null);
        assertTrue(info.error, info.valid);
        assertEquals("USB DRIVE", info.label);
        assertEquals((1L << 30) - (1 << 20), info.volumeBytes);
        assertTrue(info.freeClusters > info.clusterCount - 10);
        File partition = new File(drive.getParent(), "partition.bin");
        Process dd = new ProcessBuilder("dd", "if=" + drive, "of=" + partition, "bs=1M", "skip=1",
                "conv=sparse").redirectErrorStream(true).start();
        assertEquals(0, dd.waitFor());
        Process fsck = new ProcessBuilder("fsck.exfat", "-n", partition.getPath()).redirectErrorStream(true).start();
        String output = new String(fsck.getInputStream().readAllBytes());
        assertEquals(output, 0, fsck.waitFor());
        assertTrue(output, output.contains("clean"));
        partition.delete();
    }

    @Test
    public void blankDrive() throws Exception {
        File drive = create("empty", VirtualDisk.Kind.BLANK);
        assertEquals(1L << 30, drive.length());
        assertTrue(Arrays.equals(new byte[512], read(drive, 0, 512)));
    }

    /** Names are cleaned (" My:ISOs.img " is MyISOs.img) and never overwrite a drive. */
    @Test
    public void namesAreCleanedAndNumbered() throws Exception {
        assertEquals("MyISOs.img", create(" My:ISOs.img ", VirtualDisk.Kind.BLANK).getName());
        Thread.sleep(20);
        assertEquals("MyISOs-2.img", create(" My:ISOs.img ", VirtualDisk.Kind.BLANK).getName());
        Thread.sleep(20);
        assertEquals("virtual-usb.img", create(":::", VirtualDisk.Kind.BLANK).getName());
        View root = activity.getWindow().getDecorView();
        assertNotNull(Screens.find(root, "MyISOs-2.img"));
        assertFalse(new File(VirtualUsbActivity.driveDirectory(activity), "My:ISOs.img").exists());
    }
}
