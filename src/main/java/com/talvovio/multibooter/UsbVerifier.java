/*
 * Records SHA-256 digests of a disk image as it is written, then reads the drive back and
 * compares. A Recorder is fed every written byte through update and keeps one digest per selected
 * 1 MiB block, plus a whole-image digest in FULL mode. Both the Recorder and verify take their
 * block choice from select, so they agree on which blocks count. verify must run only after the
 * Recorder has seen exactly totalBytes. It reads each selected block through BlockReader in whole
 * logical sectors and compares digests. On the first mismatch, locate reopens the source through
 * SourceOpener to find the differing byte, then reads the block once more to judge whether the
 * drive is unreliable.
 */
package com.talvovio.multibooter;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Reads back an image after it has been written.
 *
 * <p>The image is split into 1 MiB blocks and each block is hashed right
 * after it is read back, so a complete copy of a multi-gigabyte image never
 * needs to be held in memory. A full verification checks every block and the
 * whole-image SHA-256; a quick one re-reads the beginning, the end, and a
 * spread of points through the middle. Each block is compared against the
 * digest recorded while the image was being written.
 *
 * <p>When a block does not match, the bytes are compared directly to name
 * the first difference. That tells an intermittent read failure apart from
 * data that was written wrongly.
 */
public final class UsbVerifier {

    /** One unit of verification. */
    public static final int BLOCK = 1024 * 1024;

    /** The blocks compared during a quick check, taken from each end. */
    private static final int PARTIAL_EDGE_BLOCKS = 64;

    /** The number of blocks spread through the middle of the drive. */
    private static final int PARTIAL_SAMPLES = 32;

    /** How much of the image to verify. */
    public enum Mode { FULL, PARTIAL }

    /**
     * Feeds the image bytes into the per-block digests, and into a whole-image
     * digest when the mode calls for one.
     *
     * <p>Create one, pass it through as each block is written, then hand it to
     * {@link #verify}. During a quick check a whole-image digest cannot be
     * computed from the samples, so only the per-block digests remain.
     */
    public static final class Recorder {

        /**
         * Expected image length. update closes the final block when position reaches it, even if
         * that block is shorter than BLOCK.
         */
        private final long totalBytes;
        private final Mode mode;
        /**
         * Block-number mask from select. startBlock checks it to decide whether the next block
         * gets a digest.
         */
        private final boolean[] selected;

        /** Digests of the selected blocks, by block index. */
        private final TreeMap<Integer, byte[]> blockDigests = new TreeMap<>();

        /**
         * Whole-image digest, null in PARTIAL mode. verify compares it with a digest of the bytes
         * read back.
         */
        private final MessageDigest total;
        /**
         * Digest of the block now being fed, or null when that block is not selected. Its bytes
         * still reach total.
         */
        private MessageDigest block;

        /**
         * Bytes seen so far. position % BLOCK gives the offset inside the current block, and
         * blockIndex is that block's number.
         */
        private long position;
        private int blockIndex;

        /**
         * startBlock(0) has to run here so that block 0 has a digest ready before the first
         * update. When totalBytes is 0, selected is empty and block stays null.
         */
        public Recorder(long totalBytes, Mode mode) {
            this.totalBytes = totalBytes;
            this.mode = mode;
            this.selected = select(totalBytes, mode);
            position = 0;
            blockIndex = 0;
            total = mode == Mode.FULL ? sha256() : null;
            block = null;
            startBlock(0);
        }

        /** Account for bytes that have just been written. {@code len} may be 0. */
        public void update(byte[] buf, int off, int len) {
            int i = off;
            int end = off + len;
            while (i < end) {
                // Cuts the input at block boundaries. For example, with position 1,048,000 and len
                // 1000, room is 576, so 576 bytes close block 0 and the other 424 start block 1.
                int room = BLOCK - (int) (position % BLOCK);
                int chunk = Math.min(room, end - i);
                if (total != null) {
                    total.update(buf, i, chunk);
                }
                if (block != null) {
                    block.update(buf, i, chunk);
                }
                position += chunk;
                i += chunk;

                // The position == totalBytes test lets a short last block be finished. When the
                // image is an exact multiple of BLOCK, both tests hold together, and the next
                // index is past the mask.
                boolean atBlockEnd = position % BLOCK == 0 || position == totalBytes;
                if (atBlockEnd) {
                    if (block != null) {
                        // digest() returns the finished block hash. startBlock then replaces the
                        // digest object.
                        blockDigests.put(blockIndex, block.digest());
                    }
                    blockIndex++;
                    startBlock(blockIndex);
                }
            }
        }

        /** The mode in use, which decides what verify() can promise. */
        public Mode mode() {
            return mode;
        }

        /** How much of the stream the recorder was given. */
        public long recordedBytes() {
            return position;
        }

        private void startBlock(int index) {
            // Indices past the end of the mask get null, so bytes after the last block feed only
            // the whole-image digest.
            block = index < selected.length && selected[index] ? sha256() : null;
        }
    }

    /** The outcome of a verification pass. */
    public static final class Result {
        public final boolean ok;
        public final boolean cancelled;

        /** One plain-English sentence: what happened and what to do next. */
        public final String message;

        /** Byte offset of the first mismatch, or {@code -1}. */
        public final long failOffset;
        /**
         * Logical sector (failOffset / logicalSector) holding the first mismatch, or -1 when no
         * byte was located.
         */
        public final long failLba;
        /**
         * Offset of that byte inside its sector, or -1.
         */
        public final int failByteInSector;

        /** Hex SHA-256 of the whole image, or "" for a quick check. */
        public final String sha256;

        Result(boolean ok, boolean cancelled, String message, long failOffset,
               long failLba, int failByteInSector, String sha256) {
            this.ok = ok;
            this.cancelled = cancelled;
            this.message = message;
            this.failOffset = failOffset;
            this.failLba = failLba;
            this.failByteInSector = failByteInSector;
            this.sha256 = sha256;
        }
    }

    /** Reads back the sectors that ended up on the target drive. */
    public interface BlockReader {
        /**
         * Must fill buf with sectorCount sectors starting at firstSector. readRange always passes
         * a buffer of exactly sectorCount * logicalSector bytes.
         */
        void read(long firstSector, byte[] buf, int sectorCount) throws IOException;
    }

    /** Opens the image from the start, so it can be compared byte for byte. */
    public interface SourceOpener {
        /**
         * Called only from locate, once, after a block mismatch.
         */
        InputStream open() throws IOException;
    }

    /** Receives progress and lets the caller stop the pass. */
    public interface Progress {
        /** Bytes verified so far, out of {@code totalBytes}. */
        void onProgress(long bytesRead, long totalBytes);

        /** True once the user has asked to stop. Checked before each block. */
        boolean cancelled();
    }

    private UsbVerifier() {
    }

    /**
     * Which blocks a pass checks. A quick check takes the start, the end, and
     * a spread of points through the middle, for about 160 MiB however large
     * the drive is; a full one checks all of it.
     */
    static boolean[] select(long totalBytes, Mode mode) {
        // Ceiling division into blocks, so 1.5 MiB (1,572,864 bytes) gives 2 blocks, the second
        // one half full.
        int total = (int) ((totalBytes + BLOCK - 1) / BLOCK);
        boolean[] selected = new boolean[total];
        // The threshold is 64 * 2 + 32 = 160 blocks. A drive that small is checked whole even in
        // PARTIAL mode.
        if (mode == Mode.FULL
                || total <= PARTIAL_EDGE_BLOCKS * 2 + PARTIAL_SAMPLES) {
            Arrays.fill(selected, true);
            return selected;
        }
        for (int i = 0; i < PARTIAL_EDGE_BLOCKS; i++) {
            selected[i] = true;
            selected[total - 1 - i] = true;
        }
        // Sample i lands at 64 + i * middle / 32 and always stays below total - 64, so samples
        // never fall in the edge ranges. Since total > 160, middle is at least 32, which keeps the
        // samples distinct, so exactly 160 blocks are chosen. For total 1000, middle is 871 and
        // the samples run from 64 to 907. The long cast keeps i * middle from overflowing.
        int middle = total - PARTIAL_EDGE_BLOCKS * 2 - 1;
        for (int i = 0; i < PARTIAL_SAMPLES; i++) {
            selected[PARTIAL_EDGE_BLOCKS + (int) ((long) i * middle / PARTIAL_SAMPLES)] = true;
        }
        return selected;
    }

    /** How many bytes {@link #verify} reads out of an image of this size. */
    public static long bytesToVerify(long totalBytes, Mode mode) {
        boolean[] selected = select(totalBytes, mode);
        long bytes = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                // Only the last block can be short. For a 1.5 MiB image, block 1 adds 524,288
                // rather than BLOCK.
                bytes += Math.min(BLOCK, totalBytes - (long) i * BLOCK);
            }
        }
        return bytes;
    }

    /**
     * Re-reads every selected block of {@code image} and compares it with what
     * was written.
     *
     * @param image   the {@link Recorder} that was filled in while writing.
     * @param reader  reads back from the target drive.
     * @param logicalSector the logical sector size of the target drive, in bytes.
     * @param source  reopens the image, so a mismatch can be located.
     * @param progress reports progress and whether to stop, or {@code null}.
     */
    public static Result verify(Recorder image, BlockReader reader, int logicalSector,
                                SourceOpener source, Progress progress) {
        long totalBytes = image.totalBytes;
        // Precondition: every byte must have passed through update. Otherwise the digests of
        // trailing blocks, and the whole-image digest, are missing.
        if (image.recordedBytes() != totalBytes) {
            return failed("Internal error: not all data was recorded.");
        }

        boolean full = image.mode == Mode.FULL;
        // Only FULL mode reads every block, so only FULL mode can rebuild a whole-image digest in
        // order.
        MessageDigest wholeImage = full ? sha256() : null;
        long done = 0;
        long toDo = bytesToVerify(totalBytes, image.mode);
        // Reused for every block. readRange writes the first length bytes of it.
        byte[] block = new byte[BLOCK];
        try {
            for (int i = 0; i < image.selected.length; i++) {
                if (!image.selected[i]) {
                    continue;
                }
                // Checked before each selected block, so a stop takes effect within one block
                // read.
                if (progress != null && progress.cancelled()) {
                    return new Result(false, true,
                            "Verification was stopped.", -1, -1, -1, "");
                }
                long offset = (long) i * BLOCK;
                int length = (int) Math.min(BLOCK, totalBytes - offset);
                readRange(reader, logicalSector, offset, length, block);

                MessageDigest actual = sha256();
                actual.update(block, 0, length);
                if (wholeImage != null) {
                    wholeImage.update(block, 0, length);
                }

                byte[] expected = image.blockDigests.get(i);
                // A missing recorded digest counts as a mismatch and goes to locate.
                if (expected == null || !MessageDigest.isEqual(expected, actual.digest())) {
                    // The block just read is passed on, so locate compares those same bytes rather
                    // than reading the drive again first.
                    return locate(reader, logicalSector, source, offset, length, block);
                }

                done += length;
                if (progress != null) {
                    progress.onProgress(done, toDo);
                }
            }
        } catch (IOException e) {
            // Any read failure ends the pass with the exception's message. No offset is reported.
            return failed("The drive could not be read back: " + e.getMessage());
        }

        String sha = "";
        if (wholeImage != null) {
            // Reached only when every block digest matched. The whole-image comparison still has
            // to pass before success is reported.
            byte[] expected = image.total.digest();
            byte[] actual = wholeImage.digest();
            if (!MessageDigest.isEqual(expected, actual)) {
                return failed("The block checks passed but the whole-image SHA-256 differs.");
            }
            // The read-back digest in lowercase hex. It also goes into Result.sha256.
            sha = hex(actual);
        }
        String message = full
                ? "All " + totalBytes + " bytes match (SHA-256 " + sha + ")."
                : "Start, end and spread-out samples match.";
        return new Result(true, false, message, -1, -1, -1, sha);
    }

    /** Names the first byte of the block that did not match. */
    private static Result locate(BlockReader reader, int logicalSector, SourceOpener source,
                                 long offset, int length, byte[] fromDisk) {
        // Loads the same byte range from the source image. The stream is closed in finally even if
        // skipping or reading fails.
        byte[] expected = new byte[length];
        try {
            InputStream in = source.open();
            try {
                skipFully(in, offset);
                readFully(in, expected, length);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Without the source, only the block's starting offset can be named.
            return failed("The data around byte " + offset
                    + " does not match, but the source could not be read again to find the exact position.");
        }

        // Stops at the first differing byte and reports only that one.
        for (int i = 0; i < length; i++) {
            if (fromDisk[i] == expected[i]) {
                continue;
            }
            long position = offset + i;

            // Read the block once more. If the second read now matches, the drive
            // or the connection is unreliable rather than the write being wrong.
            boolean reReadMatches = false;
            try {
                byte[] again = new byte[BLOCK];
                // Rereads the whole block into a new buffer but compares only byte i with the
                // source.
                readRange(reader, logicalSector, offset, length, again);
                reReadMatches = again[i] == expected[i];
            } catch (IOException ignored) {
                // A failed second read is reported as different data on the drive.
            }

            // For example, with 512-byte sectors, position 1,049,100 is LBA 2049, byte 12.
            long sector = position / logicalSector;
            int inSector = (int) (position % logicalSector);
            String meaning = reReadMatches
                    ? "A second read returned the correct data, so the drive or cable is unreliable."
                    : "The drive holds different data than was written.";
            return new Result(false, false,
                    "Verification failed at byte offset " + position
                            + " (LBA " + sector + ", byte " + inSector + " of the sector). "
                            + meaning,
                    position, sector, inSector, "");
        }

        // The digest differed, yet no byte of the block differs from the source.
        return failed("The block digest differed but a byte comparison found no difference. Try again.");
    }

    /** Reads a byte range starting at a sector boundary, issuing whole logical sectors. */
    private static void readRange(BlockReader reader, int logicalSector, long offset, int length,
                                  byte[] out) throws IOException {
        // offset / logicalSector truncates, so offset must sit on a sector boundary. Callers pass
        // multiples of BLOCK. The sector count rounds up: 524,289 bytes at 512 per sector needs
        // 1025 sectors.
        long firstSector = offset / logicalSector;
        int sectors = (length + logicalSector - 1) / logicalSector;
        // When length is a whole number of sectors, data goes straight into out. Otherwise a
        // larger temporary buffer is filled and only length bytes are copied back.
        byte[] whole = sectors * logicalSector == length
                ? out : new byte[sectors * logicalSector];

        // Each read asks for at most 2048 sectors.
        for (int sector = 0; sector < sectors; ) {
            int run = Math.min(sectors - sector, 2048);
            // Each run gets its own buffer sized exactly for BlockReader, and is then copied into
            // place.
            byte[] scratch = new byte[run * logicalSector];
            reader.read(firstSector + sector, scratch, run);
            System.arraycopy(scratch, 0, whole, sector * logicalSector, scratch.length);
            sector += run;
        }
        if (whole != out) {
            System.arraycopy(whole, 0, out, 0, length);
        }
    }

    private static void skipFully(InputStream in, long bytes) throws IOException {
        byte[] scratch = new byte[64 * 1024];
        while (bytes > 0) {
            // skip may return 0 without the stream being at its end. A read is then used, and only
            // its -1 counts as the source being too short.
            long skipped = in.skip(bytes);
            if (skipped <= 0) {
                int n = in.read(scratch, 0, (int) Math.min(scratch.length, bytes));
                if (n < 0) {
                    throw new IOException("Source ended early.");
                }
                skipped = n;
            }
            bytes -= skipped;
        }
    }

    private static void readFully(InputStream in, byte[] buf, int length) throws IOException {
        int off = 0;
        while (off < length) {
            // Loops because read may return fewer bytes than asked. Reaching the end first throws.
            int n = in.read(buf, off, length - off);
            if (n < 0) {
                throw new IOException("Source ended early.");
            }
            off += n;
        }
    }

    private static Result failed(String message) {
        // A failure with no located byte, so all location fields are -1 and no digest is given.
        return new Result(false, false, message, -1, -1, -1, "");
    }

    private static MessageDigest sha256() {
        try {
            // SHA-256 must be present on every Java platform, so the checked exception is rethrown
            // unchecked.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] digest) {
        StringBuilder out = new StringBuilder();
        for (byte b : digest) {
            // Two lowercase digits per byte, with negative bytes printed as their unsigned value:
            // (byte) -1 gives "ff". A SHA-256 digest gives 64 characters.
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
