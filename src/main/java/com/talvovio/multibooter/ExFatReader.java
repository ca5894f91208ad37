/*
 * Reads an exFAT file system through a byte reader whose offsets are relative to the partition:
 * the boot sector (checked against the boot checksum), the FAT, the allocation bitmap for the free
 * space and the root directory for the label. It then walks the folders breadth first and lists
 * the disk images it finds (.iso, .img, .wim, .vhd, .vhdx), stopping at the limits in Options or
 * when Control reports a cancel; a stopped walk is marked truncated.
 */
package com.talvovio.multibooter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ExFatReader {

    public interface Bytes {
        byte[] read(long offset, int length) throws IOException;
    }

    public interface Control {
        boolean cancelled();
        void onProgress(String folder);
    }

    /** Scan limits. */
    public static class Options {
        public int maxFiles = 50000;
        public int maxDirectories = 5000;
        public int maxDepth = 16;
        /** Directories larger than this are read only this far. */
        public int maxDirectoryBytes = 4 * 1024 * 1024;
    }

    public static class Info {
        public boolean valid;
        public String error = "";
        public String label = "";
        public long volumeBytes;
        public long clusterCount;
        public long clusterBytes;
        /** -1 when the bitmap could not be read. */
        public long freeClusters = -1;
        public int filesSeen;
        public int directoriesSeen;
        public boolean truncated;
        public boolean cancelled;
        public final List<Found> images = new ArrayList<>();

        /**
         * A missing bitmap (-1) counts as no free clusters, so usedBytes then reports the whole
         * heap.
         */
        public long usedBytes() {
            return (clusterCount - Math.max(0, freeClusters)) * clusterBytes;
        }

        public long freeBytes() {
            return Math.max(0, freeClusters) * clusterBytes;
        }
    }

    public static class Found {
        public final String path;
        public final long size;

        public Found(String path, long size) {
            this.path = path;
            this.size = size;
        }
    }

    private static final String[] IMAGE_TYPES = {".iso", ".img", ".wim", ".vhd", ".vhdx"};

    private final Bytes bytes;
    private long fatOffset;
    private long heapOffset;
    private int clusterBytes;
    private long clusterCount;

    private ExFatReader(Bytes bytes) {
        this.bytes = bytes;
    }

    public static Info analyze(Bytes bytes, Options options, Control control) {
        Info info = new Info();
        try {
            new ExFatReader(bytes).run(info, options == null ? new Options() : options, control);
        } catch (IOException e) {
            info.error = "Read failed: " + e.getMessage();
        }
        return info;
    }

    private void run(Info info, Options options, Control control) throws IOException {
        // Reads twelve 512-byte sectors first, which is the whole boot region when sectors are 512
        // bytes; the sector-shift byte at 108 decides whether a larger read is needed.
        byte[] region = bytes.read(0, 12 * 512);
        ByteBuffer boot = le(region);
        String oem = new String(region, 3, 8, "US-ASCII");
        // The shift bytes are signed, so a value above 127 comes out negative and is rejected by
        // the range check below.
        int sectorShift = region[108];
        int clusterShift = region[109];
        if (!oem.equals("EXFAT   ") || (region[510] & 0xFF) != 0x55 || (region[511] & 0xFF) != 0xAA) {
            info.error = "No exFAT boot sector.";
            return;
        }
        // Allows sectors of 512 to 4096 bytes and clusters of at most 2^25 bytes (32 MiB), so
        // clusterBytes fits an int; shifts 9 and 8 give 128 KiB clusters.
        if (sectorShift < 9 || sectorShift > 12 || clusterShift < 0 || sectorShift + clusterShift > 25) {
            info.error = "Bad sector or cluster size in the boot sector.";
            return;
        }
        int sector = 1 << sectorShift;
        // With 4096-byte sectors the region is read again at 12 × 4096 bytes so that the sum
        // covers eleven full sectors; boot still wraps the first read, which is enough because
        // every field taken from it lies in the first 512 bytes.
        if (sector > 512) region = bytes.read(0, 12 * sector);
        // A bootLength above zero makes the sum skip bytes 106, 107 and 112; only the first 32-bit
        // copy in the twelfth sector is compared.
        int sum = (int) ExFatFormatter.checksum(region, 0, 11 * sector, 11 * sector);
        if (le(region).getInt(11 * sector) != sum) {
            info.error = "Boot checksum does not match.";
            return;
        }
        // The boot fields are unsigned 32-bit sector counts, and masking keeps large ones from
        // turning negative; a FAT offset of 2048 with 512-byte sectors is byte 1048576.
        fatOffset = (boot.getInt(80) & 0xFFFFFFFFL) * sector;
        heapOffset = (boot.getInt(88) & 0xFFFFFFFFL) * sector;
        clusterCount = boot.getInt(92) & 0xFFFFFFFFL;
        clusterBytes = sector << clusterShift;
        info.volumeBytes = boot.getLong(72) * sector;
        info.clusterCount = clusterCount;
        info.clusterBytes = clusterBytes;

        // The root directory is always followed through the FAT (size -1) and is cut at
        // maxDirectoryBytes.
        byte[] root = readChain(boot.getInt(96) & 0xFFFFFFFFL, -1, options.maxDirectoryBytes);
        ByteBuffer entry = le(root);
        // Entries are 32 bytes, and a type byte of 0 ends the directory; entries whose in-use bit
        // is clear match neither type and are passed over.
        for (int at = 0; at + 32 <= root.length && root[at] != 0; at += 32) {
            int type = root[at] & 0xFF;
            if (type == 0x83) {
                // The label length counts UTF-16 characters, at most 11, at two bytes each.
                int length = Math.min(11, root[at + 1] & 0xFF);
                info.label = new String(root, at + 2, length * 2, "UTF-16LE");
            } else if (type == 0x81 && (root[at + 1] & 1) == 0) {
                info.freeClusters = countFree(entry.getInt(at + 20) & 0xFFFFFFFFL, entry.getLong(at + 24));
            }
        }
        // Marked valid before the walk, so a read failure inside the walk leaves valid true with
        // error set and the sizes and label kept.
        info.valid = true;
        walk(root, info, options, control);
    }

    /** Breadth-first walk over the folders, from the root directory's bytes. */
    private void walk(byte[] root, Info info, Options options, Control control) throws IOException {
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        // Each queue item is {path, directory bytes, depth}; the root's path is "", so every child
        // path starts with "/".
        queue.add(new Object[] {"", root, 0});
        while (!queue.isEmpty()) {
            // Cancellation is checked once per folder, not once per entry.
            if (control != null && control.cancelled()) {
                info.cancelled = true;
                info.truncated = true;
                return;
            }
            Object[] next = queue.poll();
            String folder = (String) next[0];
            byte[] dir = (byte[]) next[1];
            int depth = (Integer) next[2];
            if (control != null) control.onProgress(folder.length() == 0 ? "/" : folder);
            ByteBuffer entry = le(dir);
            for (int at = 0; at + 32 <= dir.length && dir[at] != 0; at += 32) {
                // Only a file entry (0x85) starts an entry set; its stream extension (0xC0) and
                // name entries (0xC1) follow it and are read from here.
                if ((dir[at] & 0xFF) != 0x85) continue;
                int secondaries = dir[at + 1] & 0xFF;
                boolean directory = (entry.getShort(at + 4) & 0x10) != 0;
                int stream = at + 32;
                // A set needs the stream entry and at least one name entry and must fit in the
                // bytes read, so a set cut off by maxDirectoryBytes is skipped.
                if (secondaries < 2 || stream + 32 * secondaries > dir.length
                        || (dir[stream] & 0xFF) != 0xC0) continue;
                String name = name(dir, stream, secondaries);
                long first = entry.getInt(stream + 20) & 0xFFFFFFFFL;
                long size = entry.getLong(stream + 24);
                // Stream flag bit 1 means the data lies in contiguous clusters, so readChain gets
                // the data length instead of following the FAT.
                boolean noChain = (dir[stream + 1] & 2) != 0;
                String path = folder + "/" + name;
                // Jumps over the secondaries, and the loop's own step then passes the file entry:
                // a set with 3 secondaries at offset 0 puts the next entry at 128.
                at += 32 * secondaries;
                if (directory) {
                    // A folder over a limit is neither counted nor queued, and the walk goes on
                    // with the other entries.
                    if (info.directoriesSeen >= options.maxDirectories || depth + 1 > options.maxDepth) {
                        info.truncated = true;
                        continue;
                    }
                    info.directoriesSeen++;
                    queue.add(new Object[] {path, readChain(first, noChain ? size : -1,
                            options.maxDirectoryBytes), depth + 1});
                } else {
                    // Reaching maxFiles ends the whole walk, unlike the folder limits, which only
                    // skip one folder.
                    if (info.filesSeen >= options.maxFiles) {
                        info.truncated = true;
                        return;
                    }
                    info.filesSeen++;
                    // Locale.ROOT keeps the matching of extensions the same whatever the device
                    // language is.
                    String lower = name.toLowerCase(Locale.ROOT);
                    for (String type : IMAGE_TYPES) {
                        if (lower.endsWith(type)) {
                            info.images.add(new Found(path, size));
                            break;
                        }
                    }
                }
            }
        }
    }

    /** The file name from the name entries that follow the stream extension entry. */
    private static String name(byte[] dir, int stream, int secondaries) throws IOException {
        // The name length is in UTF-16 characters, and each name entry holds 15 of them in 30
        // bytes; a 20-character name spans two entries and is cut back to 20.
        int length = dir[stream + 3] & 0xFF;
        StringBuilder name = new StringBuilder();
        for (int i = 1; i < secondaries && name.length() < length; i++) {
            int at = stream + 32 * i;
            if ((dir[at] & 0xFF) != 0xC1) break;
            name.append(new String(dir, at + 2, 30, "UTF-16LE"));
        }
        return name.length() > length ? name.substring(0, length) : name.toString();
    }

    /**
     * Reads a cluster chain: contiguous for size bytes when size &gt;= 0 (no FAT chain), else by
     * following the FAT; at most limit bytes.
     */
    private byte[] readChain(long cluster, long size, int limit) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Whole clusters are read, so the result can exceed both size and limit by less than one
        // cluster: a size of 5000 with 4096-byte clusters reads two clusters, 8192 bytes.
        long left = size >= 0 ? Math.min(size, limit) : limit;
        // Stops at any cluster number outside 2 to clusterCount + 1, which covers the end-of-chain
        // value 0xFFFFFFFF and a free entry of 0.
        for (int n = 0; left > 0 && cluster >= 2 && cluster < clusterCount + 2; n++) {
            out.write(readCluster(cluster));
            left -= clusterBytes;
            if (size >= 0) {
                cluster++;
            } else {
                // Each FAT entry is 4 bytes, indexed by cluster number from the start of the FAT.
                cluster = le(bytes.read(fatOffset + cluster * 4, 4)).getInt(0) & 0xFFFFFFFFL;
            }
        }
        return out.toByteArray();
    }

    private byte[] readCluster(long cluster) throws IOException {
        // The cluster heap starts with cluster 2, hence the offset of 2.
        return bytes.read(heapOffset + (cluster - 2) * clusterBytes, clusterBytes);
    }

    /** Counts the clear bits of the allocation bitmap over the cluster heap. */
    private long countFree(long cluster, long length) throws IOException {
        long used = 0;
        long bits = 0;
        // Bitmap clusters are read one after another from the first, stopping after length bytes
        // or after one bit for each cluster; bit b of byte i stands for cluster 2 + 8i + b.
        for (long done = 0; done < length && bits < clusterCount; cluster++) {
            byte[] data = readCluster(cluster);
            for (int i = 0; i < data.length && done < length; i++, done++) {
                for (int b = 0; b < 8 && bits < clusterCount; b++, bits++) {
                    if ((data[i] >> b & 1) != 0) used++;
                }
            }
        }
        return clusterCount - used;
    }

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
