package com.talvovio.multibooter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test helper standing for a PC that copies files to a drive: adds folders and files (their
 * clusters taken in the allocation bitmap, contents left as zeros) to an exFAT made by
 * ExFatFormatter, whose root directory is the last cluster it uses; scan reads a drive's exFAT back.
 */
final class ExFatFiles implements AutoCloseable {

    private final RandomAccessFile disk;
    private final long start;
    private final long heap;
    private final int clusterBytes;
    private final long bitmap;
    final long root;
    private long next;

    ExFatFiles(File image, long partitionStart) throws IOException {
        disk = new RandomAccessFile(image, "rw");
        start = partitionStart;
        ByteBuffer boot = read(0, 512);
        heap = (boot.getInt(88) & 0xFFFFFFFFL) * 512;
        clusterBytes = 512 << boot.get(109);
        root = boot.getInt(96);
        next = root + 1;
        ByteBuffer dir = read(cluster(root), 96);
        bitmap = cluster(dir.getInt(32 + 20));
    }

    /** ExFatReader's scan of the exFAT in partition 1 (LBA 2048) of a drive image. */
    static ExFatReader.Info scan(File image, ExFatReader.Options options, ExFatReader.Control control) {
        return ExFatReader.analyze((offset, length) -> {
            try (RandomAccessFile in = new RandomAccessFile(image, "r")) {
                byte[] data = new byte[length];
                in.seek(2048 * 512 + offset);
                in.readFully(data);
                return data;
            }
        }, options, control);
    }

    long mkdir(long parent, String name) throws IOException {
        return add(parent, name, 0x10, clusterBytes);
    }

    void file(long folder, String name, long size) throws IOException {
        add(folder, name, 0x20, size);
    }

    private long add(long folder, String name, int attributes, long size) throws IOException {
        long first = size == 0 ? 0 : next;
        long count = (size + clusterBytes - 1) / clusterBytes;
        for (long c = first; c < first + count; c++) {
            long at = bitmap + (c - 2) / 8;
            disk.seek(start + at);
            int bits = disk.read();
            disk.seek(start + at);
            disk.write(bits | 1 << ((c - 2) % 8));
        }
        next += count;
        int names = (name.length() + 14) / 15;
        ByteBuffer set = ByteBuffer.allocate(32 * (2 + names)).order(ByteOrder.LITTLE_ENDIAN);
        set.put(0, (byte) 0x85).put(1, (byte) (1 + names)).putShort(4, (short) attributes);
        set.put(32, (byte) 0xC0).put(33, (byte) 3).put(35, (byte) name.length())
                .putShort(36, nameHash(name)).putLong(40, size).putInt(52, (int) first).putLong(56, size);
        for (int i = 0; i < name.length(); i++) {
            set.put(64 + 32 * (i / 15), (byte) 0xC1).putChar(64 + 32 * (i / 15) + 2 + 2 * (i % 15), name.charAt(i));
        }
        int sum = 0;
        for (int i = 0; i < set.capacity(); i++) {
            if (i == 2 || i == 3) continue;
            sum = (((sum & 1) << 15) + (sum >>> 1) + (set.get(i) & 0xFF)) & 0xFFFF;
        }
        set.putShort(2, (short) sum);
        ByteBuffer dir = read(cluster(folder), clusterBytes);
        int slot = 0;
        while (dir.get(slot) != 0) slot += 32;
        disk.seek(start + cluster(folder) + slot);
        disk.write(set.array());
        return first;
    }

    private static short nameHash(String name) {
        int hash = 0;
        for (char c : name.toUpperCase(java.util.Locale.ROOT).toCharArray()) {
            for (int b : new int[] {c & 0xFF, c >> 8}) hash = (((hash & 1) << 15) + (hash >>> 1) + b) & 0xFFFF;
        }
        return (short) hash;
    }

    private long cluster(long cluster) {
        return heap + (cluster - 2) * clusterBytes;
    }

    private ByteBuffer read(long offset, int length) throws IOException {
        byte[] data = new byte[length];
        disk.seek(start + offset);
        disk.readFully(data);
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public void close() throws IOException {
        disk.close();
    }
}
