/*
 * Tests Ventoy version handling, in-place update plans for Ventoy drives and the VCDIFF decoder.
 * Version tests compare strings as numbers. Update tests make a Ventoy drive in MBR and in GPT
 * form, apply the plan's writes sector by sector and detect the layout again. The delta tests make
 * deltas with the xdelta3 tool and check that VcdiffDecoder rebuilds the target and refuses
 * damaged input.
 */
package com.talvovio.multibooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Ventoy versions and the bundled version, update plans and VCDIFF deltas. */
@RunWith(RobolectricTestRunner.class)
public class VentoyToolsTest {

    /**
     * The Robolectric application gives the cache directory and the bundled assets used by every
     * test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void versionsCompareByNumbersAndTheBundleNamesItsOwn() {
        // Parts are compared as numbers: 10 is greater than 7.
        assertTrue(VentoyVersion.compare("1.1.10", "1.1.07") > 0);
        // A version with fewer parts sorts before one that extends it.
        assertTrue(VentoyVersion.compare("1.0", "1.0.1") < 0);
        // A leading "v" and leading zeros are ignored, so both name the same version.
        assertEquals(0, VentoyVersion.compare("v1.1.5", "1.1.05"));
        assertTrue(VentoyVersion.isValid("1.0-beta"));
        assertFalse(VentoyVersion.isValid("latest"));
        // The bundled version must match the version that detect reads back from a freshly created
        // drive in updatePlansForMbrAndGpt.
        assertEquals("1.0.0-stand-in", VentoyBundle.version(app));
    }

    private File drive(VirtualDisk.Kind kind) throws IOException {
        File image = new File(app.getCacheDir(), kind + ".img");
        // null progress is accepted here, unlike in UsbAnalysisTest, which passes a callback.
        VirtualDisk.create(image, 1L << 30, kind, name -> app.getAssets().open(name), null);
        return image;
    }

    private static byte[] asset(Context app, String name) throws IOException {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Reads length bytes from sector lba, with sectors of 512 bytes.
     */
    private static byte[] read(RandomAccessFile disk, long lba, int length) throws IOException {
        byte[] data = new byte[length];
        disk.seek(lba * 512);
        disk.readFully(data);
        return data;
    }

    /** A plan keeps the drive's partition table and Ventoy layout and puts the new boot code in. */
    @Test
    public void updatePlansForMbrAndGpt() throws Exception {
        byte[] boot = asset(app, "boot.img");
        // The first byte and byte 0x5C are changed as markers, so the test can see whether the new
        // boot code reached sector 0.
        boot[0] = 'N';
        boot[0x5C] = 0x11;
        byte[] core = asset(app, "core.img");
        byte[] efi = asset(app, "ventoy.disk.img");
        for (boolean gpt : new boolean[] {false, true}) {
            File image = drive(gpt ? VirtualDisk.Kind.VENTOY_GPT : VirtualDisk.Kind.VENTOY_MBR);
            try (RandomAccessFile disk = new RandomAccessFile(image, "rw")) {
                VentoyDetector.SectorReader reader = (lba, count) -> read(disk, lba, count * 512);
                VentoyDetector.Info before = VentoyDetector.detect(reader, image.length() / 512);
                byte[] sector0 = read(disk, 0, 512);
                // The plan is built from the drive's current sector 0 and the second partition's
                // start as found by detect.
                VentoyUpdater.Write[] plan = VentoyUpdater.plan(sector0, boot, core, gpt, before.part2Start, efi);
                // The second write holds the core image: on GPT it starts at sector 34, right
                // after the primary header in sector 1 and the entry array in sectors 2 to 33; on
                // MBR it starts at sector 1.
                assertEquals(gpt ? 34 : 1, plan[1].lba);
                for (VentoyUpdater.Write write : plan) {
                    disk.seek(write.lba * 512);
                    disk.write(write.data);
                }
                byte[] after = read(disk, 0, 512);
                assertEquals('N', after[0]);
                // On GPT the plan writes 0x22 at 0x5C over the 0x11 marker; on MBR the marker is
                // left as it is.
                assertEquals(gpt ? 0x22 : 0x11, after[0x5C]);
                // Bytes 440 to 511 of sector 0 hold the disk signature, the partition table and
                // the 0x55AA mark, so the update must keep them unchanged.
                assertArrayEquals(Arrays.copyOfRange(sector0, 440, 512), Arrays.copyOfRange(after, 440, 512));
                VentoyDetector.Info info = VentoyDetector.detect(reader, image.length() / 512);
                assertTrue(info.layoutFound);
                assertEquals(gpt, info.gpt);
                assertEquals("1.0.0-stand-in", info.version);
            }
        }
        try {
            // A boot image shorter than a sector is refused with IllegalArgumentException.
            VentoyUpdater.buildSector0(new byte[512], new byte[100], false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Needs the xdelta3 program on the PATH. -e encodes, -f overwrites old files, -S none turns
     * off secondary compression and -s names the source; on failure the tool's output becomes the
     * assertion message.
     */
    private static byte[] xdelta(File dir, byte[] source, byte[] target) throws Exception {
        File s = new File(dir, "source"), t = new File(dir, "target"), d = new File(dir, "delta");
        Files.write(s.toPath(), source);
        Files.write(t.toPath(), target);
        Process p = new ProcessBuilder("xdelta3", "-e", "-f", "-S", "none", "-s", s.getPath(), t.getPath(), d.getPath())
                .redirectErrorStream(true).start();
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
        return Files.readAllBytes(d.toPath());
    }

    /** Deltas made by Debian's xdelta3 decode to the target; damaged ones are refused. */
    @Test
    public void vcdiffFromXdelta3() throws Exception {
        // A fixed seed makes the same data on every run.
        Random random = new Random(7);
        byte[] source = new byte[300_000];
        random.nextBytes(source);
        // The target is the source with 20000 zero bytes added, a 5000-byte block copied into it
        // from offset 1000, and every 9973rd byte flipped.
        byte[] target = Arrays.copyOf(source, 320_000);
        System.arraycopy(source, 1000, target, 200_000, 5000);
        for (int i = 0; i < target.length; i += 9973) target[i] ^= 0x5A;
        byte[] delta = xdelta(app.getCacheDir(), source, target);
        // The delta must be under 80000 bytes, a quarter of the 320000-byte target, so copies from
        // the source are really used.
        assertTrue(delta.length < target.length / 4);
        assertArrayEquals(target, VcdiffDecoder.decode(source, delta));

        byte[] text = "no source at all, only added bytes".getBytes();
        // With an empty source the delta can only add bytes, and it must still decode.
        assertArrayEquals(text, VcdiffDecoder.decode(new byte[0], xdelta(app.getCacheDir(), new byte[0], text)));

        byte[] damaged = delta.clone();
        damaged[damaged.length - 1] ^= 1;
        // A flipped last byte, a delta cut in half and text that is not a delta must each end in
        // an IOException.
        for (byte[] bad : new byte[][] {damaged, Arrays.copyOf(delta, delta.length / 2), "not a delta".getBytes()}) {
            try {
                VcdiffDecoder.decode(source, bad);
                fail();
            } catch (IOException expected) {
            }
        }
        // A damaged window length of almost 2 GiB is refused before anything is allocated for it.
        byte[] huge = {(byte) 0xD6, (byte) 0xC3, (byte) 0xC4, 0, 0, 0, 9, (byte) 0x87, -1, -1, -1, 0x70, 0, 0, 0, 0};
        try {
            VcdiffDecoder.decode(source, huge);
            fail();
        } catch (IOException expected) {
            // The message shows the refusal comes from the window size check rather than from some
            // other error.
            assertEquals("Target window too large.", expected.getMessage());
        }
    }
}
