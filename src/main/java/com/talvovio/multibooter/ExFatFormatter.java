/*
 * Writes an empty exFAT file system into a partition: the main and backup boot regions with their
 * checksum, one FAT, the allocation bitmap, a minimal up-case table and a root directory holding
 * the volume label. Offsets passed to the Sink are relative to the partition's first byte; space
 * that is not written is expected to read as zeros (a new image file).
 */
package com.talvovio.multibooter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ExFatFormatter {

    public interface Sink {
        void write(long offset, byte[] data) throws IOException;
    }

    private static final int SECTOR = 512;
    private static final int FAT_OFFSET = 2048;       // 1 MiB into the partition
    private static final int FIRST_CLUSTER = 2;

    private ExFatFormatter() {
    }

    public static void format(Sink sink, long sectors, long startLba, String label, int serial)
            throws IOException {
        long bytes = sectors * SECTOR;
        int clusterShift = bytes <= 256L << 20 ? 3 : bytes <= 32L << 30 ? 6 : 8;   // 4, 32, 128 KiB
        int clusterSectors = 1 << clusterShift;
        int clusterBytes = clusterSectors * SECTOR;

        long maxClusters = (sectors - FAT_OFFSET) / clusterSectors;
        int fatLength = (int) roundUp((maxClusters + 2) * 4, SECTOR) / SECTOR;
        int heapOffset = (int) roundUp(FAT_OFFSET + fatLength, clusterSectors);
        int clusterCount = (int) ((sectors - heapOffset) / clusterSectors);

        // The system files, each in whole clusters from cluster 2: bitmap, up-case table, root.
        byte[] bitmap = new byte[(clusterCount + 7) / 8];
        byte[] upcase = upcaseTable();
        int bitmapClusters = clustersFor(bitmap.length, clusterBytes);
        int upcaseClusters = clustersFor(upcase.length, clusterBytes);
        int bitmapCluster = FIRST_CLUSTER;
        int upcaseCluster = bitmapCluster + bitmapClusters;
        int rootCluster = upcaseCluster + upcaseClusters;
        int used = bitmapClusters + upcaseClusters + 1;
        for (int i = 0; i < used; i++) bitmap[i / 8] |= (byte) (1 << (i % 8));

        ByteBuffer fat = le(FIRST_CLUSTER * 4 + used * 4);
        fat.putInt(0xFFFFFFF8).putInt(0xFFFFFFFF);
        chain(fat, bitmapCluster, bitmapClusters);
        chain(fat, upcaseCluster, upcaseClusters);
        chain(fat, rootCluster, 1);

        ByteBuffer root = le(clusterBytes);
        String name = label.length() > 11 ? label.substring(0, 11) : label;
        root.put(0, (byte) 0x83).put(1, (byte) name.length());
        for (int i = 0; i < name.length(); i++) root.putChar(2 + i * 2, name.charAt(i));
        root.put(32, (byte) 0x81).putInt(32 + 20, bitmapCluster).putLong(32 + 24, bitmap.length);
        root.put(64, (byte) 0x82).putInt(64 + 4, (int) checksum(upcase, 0, upcase.length, 0))
                .putInt(64 + 20, upcaseCluster).putLong(64 + 24, upcase.length);

        byte[] region = bootRegion(startLba, sectors, fatLength, heapOffset, clusterCount, rootCluster,
                serial, clusterShift, (int) ((long) used * 100 / clusterCount));
        sink.write(0, region);
        sink.write(12L * SECTOR, region);
        sink.write((long) FAT_OFFSET * SECTOR, fat.array());
        long heap = (long) heapOffset * SECTOR;
        sink.write(heap + (long) (bitmapCluster - 2) * clusterBytes, bitmap);
        sink.write(heap + (long) (upcaseCluster - 2) * clusterBytes, upcase);
        sink.write(heap + (long) (rootCluster - 2) * clusterBytes, root.array());
    }

    /** Boot sector, eight extended boot sectors, OEM and reserved sectors, checksum sector. */
    private static byte[] bootRegion(long startLba, long sectors, int fatLength, int heapOffset,
                                     int clusterCount, int rootCluster, int serial, int clusterShift,
                                     int percentInUse) {
        ByteBuffer region = le(12 * SECTOR);
        region.put(0, (byte) 0xEB).put(1, (byte) 0x76).put(2, (byte) 0x90);
        region.position(3);
        region.put("EXFAT   ".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        region.putLong(64, startLba).putLong(72, sectors).putInt(80, FAT_OFFSET).putInt(84, fatLength)
                .putInt(88, heapOffset).putInt(92, clusterCount).putInt(96, rootCluster)
                .putInt(100, serial).putShort(104, (short) 0x0100);
        region.put(108, (byte) 9).put(109, (byte) clusterShift).put(110, (byte) 1)
                .put(111, (byte) 0x80).put(112, (byte) percentInUse);
        for (int i = 120; i < 510; i++) region.put(i, (byte) 0xF4);   // boot code: halt
        for (int s = 0; s <= 8; s++) {
            region.put(s * SECTOR + 510, (byte) 0x55).put(s * SECTOR + 511, (byte) 0xAA);
        }
        int sum = (int) checksum(region.array(), 0, 11 * SECTOR, 11 * SECTOR);
        for (int i = 11 * SECTOR; i < 12 * SECTOR; i += 4) region.putInt(i, sum);
        return region.array();
    }

    /**
     * The rotating 32-bit sum exFAT uses for the boot region and the up-case table; for the boot
     * region (bootLength &gt; 0) the VolumeFlags and PercentInUse bytes are skipped.
     */
    static long checksum(byte[] data, int from, int to, int bootLength) {
        long sum = 0;
        for (int i = from; i < to; i++) {
            if (bootLength > 0 && (i == 106 || i == 107 || i == 112)) continue;
            sum = (((sum & 1) != 0 ? 0x80000000L : 0) + (sum >>> 1) + (data[i] & 0xFF)) & 0xFFFFFFFFL;
        }
        return sum;
    }

    /** Compressed up-case table: identity except a-z, which map to A-Z. */
    private static byte[] upcaseTable() {
        ByteBuffer table = le(2 * (2 + 26 + 2));
        table.putChar((char) 0xFFFF).putChar((char) 'a');
        for (char c = 'A'; c <= 'Z'; c++) table.putChar(c);
        table.putChar((char) 0xFFFF).putChar((char) (0x10000 - ('z' + 1)));
        return table.array();
    }

    private static void chain(ByteBuffer fat, int first, int count) {
        for (int i = 0; i < count; i++) {
            fat.putInt((first + i) * 4, i == count - 1 ? 0xFFFFFFFF : first + i + 1);
        }
    }

    private static int clustersFor(int length, int clusterBytes) {
        return Math.max(1, (length + clusterBytes - 1) / clusterBytes);
    }

    private static long roundUp(long value, long unit) {
        return (value + unit - 1) / unit * unit;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
