/*
 * Tests the drive analysis that runs on a USB drive plugged into the phone, and the exFAT reader
 * it uses. The helpers build 1 GiB Ventoy or plain exFAT images with a folder and three files,
 * plug the image in through UsbDriveShadow and wait for the report dialog. The report text is then
 * checked for what the analysis found. The last two tests call ExFatFiles.scan directly to check
 * its depth, file-count and cancel limits and its refusal of a damaged boot sector.
 */
package com.talvovio.multibooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import com.talvovio.multibooter.stubs.UsbDriveShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** UsbDriveAnalysis on a drive plugged into the phone, and the exFAT reader's rules. */
@RunWith(RobolectricTestRunner.class)
public class UsbAnalysisTest {

    private VirtualUsbActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(VirtualUsbActivity.class).setup().get();
    }

    /** A 1 GiB drive made as the create dialog makes it, with a folder and three files copied in. */
    private File drive(VirtualDisk.Kind kind) throws IOException {
        // Each kind gets its own file in the cache directory, named after the enum constant.
        File image = new File(activity.getCacheDir(), kind + ".img");
        // Asset names are opened from the app's assets; this progress never cancels, so create
        // always runs to the end.
        VirtualDisk.create(image, 1L << 30, kind, name -> activity.getAssets().open(name),
                new VirtualDisk.Progress() {
                    public void onProgress(int percent, String phase) { }
                    public boolean cancelled() { return false; }
                });
        // The second argument is the volume's byte offset: 2048 sectors of 512 bytes, which is 1
        // MiB. driveFormattedWhole passes 0 for a volume that starts at sector 0.
        try (ExFatFiles files = new ExFatFiles(image, 2048 * 512)) {
            long folder = files.mkdir(files.root, "tools");
            // memtest.img goes into the tools folder, so a scan of depth 0 does not find it.
            files.file(folder, "memtest.img", 5 << 20);
            files.file(files.root, "ubuntu-24.04-desktop-amd64.iso", 6L << 20);
            files.file(files.root, "notes.txt", 100);
        }
        return image;
    }

    private String analyze(File image, boolean permission) throws InterruptedException {
        // permission decides whether the fake device grants USB access; without it the analysis
        // reports only that access is missing.
        UsbDevice device = UsbDriveShadow.plugIn(activity, image, permission);
        // run returns before the report is ready, so the dialog titled "Drive analysis" is waited
        // for.
        UsbDriveAnalysis.run(activity, device);
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Drive analysis".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog report = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The report is the text of the first child of the dialog's custom view.
        return ((TextView) ((android.view.ViewGroup) shadowOf(report).getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void ventoyDrive() throws Exception {
        String report = analyze(drive(VirtualDisk.Kind.VENTOY_MBR), true);
        assertTrue(report, report.contains("Ventoy 1.0.0-stand-in is installed (MBR)"));
        // The two image files count as boot images; notes.txt does not.
        assertTrue(report, report.contains("2 boot images"));
        assertTrue(report, report.contains("/tools/memtest.img"));
        // The size follows two spaces after the path; "(6" matches the 6 MiB written by drive().
        assertTrue(report, report.contains("/ubuntu-24.04-desktop-amd64.iso  (6"));
    }

    @Test
    public void plainExFatDrive() throws Exception {
        String report = analyze(drive(VirtualDisk.Kind.EXFAT), true);
        assertTrue(report, report.contains("USB DRIVE"));
        // Files in subfolders are counted as well: memtest.img, the iso and notes.txt give 3, and
        // tools gives 1 folder.
        assertTrue(report, report.contains("3 files, 1 folders"));
        assertFalse(report, report.contains("Ventoy 1"));
    }

    /** A stick formatted whole, with no partition table, is read as one exFAT volume. */
    @Test
    public void driveFormattedWhole() throws Exception {
        File image = new File(activity.getCacheDir(), "whole.img");
        try (RandomAccessFile disk = new RandomAccessFile(image, "rw")) {
            // 64 << 20 is 64 MiB, which is 131072 sectors of 512 bytes for the formatter.
            disk.setLength(64 << 20);
            ExFatFormatter.format((offset, data) -> {
                disk.seek(offset);
                disk.write(data);
            }, (64 << 20) / 512, 0, "STICK", 1);
        }
        // Offset 0, because this volume begins at the first byte of the drive.
        try (ExFatFiles files = new ExFatFiles(image, 0)) {
            files.file(files.root, "debian.iso", 3 << 20);
        }
        String report = analyze(image, true);
        assertTrue(report, report.contains("no partition table"));
        assertTrue(report, report.contains("exFAT  \"STICK\"  •  Whole drive"));
        assertTrue(report, report.contains("/debian.iso"));
    }

    @Test
    public void deviceWithoutPermission() throws Exception {
        File image = new File(activity.getCacheDir(), "none.img");
        new RandomAccessFile(image, "rw").setLength(1 << 20);
        // A drive the app may not open gives a report that is only this one sentence.
        assertEquals("USB permission is not granted.", analyze(image, false));
    }

    @Test
    public void readerStopsAtItsLimitsAndWhenCancelled() throws Exception {
        File image = drive(VirtualDisk.Kind.EXFAT);
        // null options and null control scan with the defaults and no cancel check.
        ExFatReader.Info all = ExFatFiles.scan(image, null, null);
        assertEquals(3, all.filesSeen);
        assertEquals(1, all.directoriesSeen);
        assertFalse(all.truncated);
        // The free count is the total clusters less those the volume and the three files and one
        // folder use, so a wrong bitmap walk shows up here.
        assertEquals(all.clusterCount - 3 - 1 - 160 - 192 - 1, all.freeClusters);

        ExFatReader.Options shallow = new ExFatReader.Options();
        shallow.maxDepth = 0;
        ExFatReader.Info top = ExFatFiles.scan(image, shallow, null);
        // With depth 0 the tools folder is not entered, so the scan is marked truncated and finds
        // only the iso in the root.
        assertTrue(top.truncated);
        assertEquals(1, top.images.size());

        ExFatReader.Options few = new ExFatReader.Options();
        few.maxFiles = 1;
        // maxFiles 1 stops after one file, as filesSeen shows.
        assertEquals(1, ExFatFiles.scan(image, few, null).filesSeen);

        ExFatReader.Info stopped = ExFatFiles.scan(image, null, new ExFatReader.Control() {
            public boolean cancelled() { return true; }
            public void onProgress(String folder) { }
        });
        // A control that is already cancelled stops the scan before any image is found and marks
        // it both cancelled and truncated.
        assertTrue(stopped.cancelled && stopped.truncated);
        assertTrue(stopped.images.isEmpty());
    }

    @Test
    public void damagedBootSectorIsReported() throws Exception {
        File image = drive(VirtualDisk.Kind.EXFAT);
        try (RandomAccessFile disk = new RandomAccessFile(image, "rw")) {
            // Changes one byte 100 bytes into the boot sector, which starts at the 1 MiB offset.
            disk.seek(2048 * 512 + 100);
            disk.write(0x5A);
        }
        ExFatReader.Info info = ExFatFiles.scan(image, null, null);
        assertFalse(info.valid);
        assertEquals("Boot checksum does not match.", info.error);
        String report = analyze(image, true);
        // The analysis still produces a report and quotes the reader's error in it.
        assertTrue(report, report.contains("exFAT could not be read: Boot checksum does not match."));
    }
}
