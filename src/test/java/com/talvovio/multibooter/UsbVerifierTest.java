/*
 * Tests UsbVerifier's full and partial read-back checks. A source stream and a simulated drive
 * both yield bytes from the same function of position, so their data agree without either being
 * stored; the drive can change one chosen byte on every read or only on the first. The Recorder is
 * fed the whole source in uneven chunks, then verify compares its record against the drive. The
 * tests check the reported offset, sector and byte of a mismatch, the "unreliable" case, and which
 * blocks a partial check reads.
 */
package com.talvovio.multibooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.InputStream;

/** Full and partial read-back checks against a drive that differs in one byte. */
public class UsbVerifierTest {

    /** 170 MiB and a bit: more blocks than a partial check reads. */
    private static final long SIZE = 170L * UsbVerifier.BLOCK + 1000;

    /**
     * Every byte is a fixed function of its position, so the recorder, the source stream and the
     * drive produce the same data.
     */
    private static byte at(long position) {
        return (byte) ((position * 2654435761L) >>> 24);
    }

    private static UsbVerifier.Recorder record(UsbVerifier.Mode mode) {
        UsbVerifier.Recorder recorder = new UsbVerifier.Recorder(SIZE, mode);
        // Three more than 64 KiB, so the chunk edges fall inside sectors and blocks and the
        // recorder has to join data across update calls.
        byte[] chunk = new byte[64 * 1024 + 3];
        for (long done = 0; done < SIZE; ) {
            int length = (int) Math.min(chunk.length, SIZE - done);
            for (int i = 0; i < length; i++) chunk[i] = at(done + i);
            recorder.update(chunk, 0, length);
            done += length;
        }
        return recorder;
    }

    /** A drive whose byte at bad differs, on every read or only on the first. */
    private static UsbVerifier.Result verify(UsbVerifier.Mode mode, long bad, boolean onlyOnce) {
        // A one-element array is used so the lambda can count reads of the bad byte.
        final int[] badReads = {0};
        UsbVerifier.BlockReader drive = (first, buf, count) -> {
            for (int i = 0; i < count * 512; i++) {
                long position = first * 512 + i;
                // Past SIZE the drive reads zeros, because 1000 extra bytes leave the last sector
                // only partly filled.
                buf[i] = position < SIZE ? at(position) : 0;
                // When onlyOnce is set, only the first read that covers bad is flipped, so a
                // second read of that sector returns the right byte. A bad of -1 never matches any
                // position.
                if (position == bad && (!onlyOnce || badReads[0]++ == 0)) buf[i] ^= 1;
            }
        };
        UsbVerifier.SourceOpener source = () -> new InputStream() {
            long position;
            @Override public int read() {
                return position < SIZE ? at(position++) & 0xFF : -1;
            }
        };
        // The drive reads sectors of 512 bytes; the source is opened fresh through the lambda.
        return UsbVerifier.verify(record(mode), drive, 512, source, null);
    }

    @Test
    public void fullCheckFindsTheByteThatDiffers() {
        UsbVerifier.Result ok = verify(UsbVerifier.Mode.FULL, -1, false);
        assertTrue(ok.message, ok.ok);
        // The SHA-256 digest is returned as 64 hex characters.
        assertEquals(64, ok.sha256.length());

        long bad = 100L * UsbVerifier.BLOCK + 777;
        UsbVerifier.Result result = verify(UsbVerifier.Mode.FULL, bad, false);
        assertFalse(result.ok);
        assertEquals(bad, result.failOffset);
        assertEquals(bad / 512, result.failLba);
        // Worked example: the byte is 777 bytes into block 100, and blocks hold whole sectors, so
        // the offset within its sector is 777 % 512, which is 265.
        assertEquals(777 % 512, result.failByteInSector);
        assertTrue(result.message, result.message.contains("holds different data"));

        UsbVerifier.Result flaky = verify(UsbVerifier.Mode.FULL, bad, true);
        // The byte differs only on the first read and matches when read again, so the drive is
        // reported as unreliable.
        assertTrue(flaky.message, flaky.message.contains("unreliable"));
    }

    /** A partial check reads 160 blocks: the start, the end and samples, and misses the rest. */
    @Test
    public void partialCheckReadsOnlyItsSamples() {
        // SIZE covers 171 blocks, the last holding 1000 bytes; 160 of them are read, so 159 full
        // blocks plus the 1000-byte tail are checked.
        assertEquals(159L * UsbVerifier.BLOCK + 1000, UsbVerifier.bytesToVerify(SIZE, UsbVerifier.Mode.PARTIAL));
        // Block 68 is not one of the samples, so a wrong byte there goes unseen and the check
        // passes.
        assertTrue(verify(UsbVerifier.Mode.PARTIAL, 68L * UsbVerifier.BLOCK, false).ok);
        // The last byte is in the end block and byte 3 is in the first block; both are always
        // read, so both errors are found.
        assertFalse(verify(UsbVerifier.Mode.PARTIAL, SIZE - 1, false).ok);
        assertFalse(verify(UsbVerifier.Mode.PARTIAL, 3, false).ok);
    }
}
