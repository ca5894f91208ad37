/*
 * Creates a disk image file of a chosen size and layout. create checks the size, allocates the
 * file and hands off by Kind: createVentoy writes the boot sector, the core, a GPT or MBR table,
 * the Ventoy image in partition 2 and exFAT data in partition 1. createExFat writes one exFAT
 * partition, and BLANK stays all zeros. Boot assets come from the Assets callback and must match
 * their expected sizes. Progress may be null; it receives percentages and is polled for
 * cancellation, which surfaces as an IOException. Any failure deletes the partial file.
 */
package com.talvovio.multibooter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

/**
 * ディスクイメージファイル（仮想ディスク）の作成。
 * USB へ書き込まず、ただのファイルとして用意する。
 *
 * Ventoy 系かどうかで書き込み内容が変わる:
 *   - Ventoy (GPT|MBR): Ventoy が自力で作る構造の再現。
 *                       第1パーティションを exFAT でフォーマットし、
 *                       第2パーティションに Ventoy 本体イメージを展開する。
 *   - 空き領域（exFAT）: MBR とパーティション1つ（exFAT）のみ。ブート常駐なし。
 *
 * サイズが仕様範囲内に収まっていることは create で検証する。
 */
public final class VirtualDisk {

    public static final long MIN_OTHER_BYTES = 64L * 1024 * 1024;              // 64MB
    public static final long MIN_VENTOY_BYTES = 512L * 1024 * 1024;            // 512MB
    /**
     * This cap keeps sector numbers within the 32-bit MBR fields. 2 TiB is 2^32 sectors of 512
     * bytes, and subtracting 1 MiB leaves 2^32 − 2048.
     */
    public static final long MAX_BYTES = 2L * 1024 * 1024 * 1024 * 1024 - 1024 * 1024; // 2TB - 1MB

    public static final String ASSET_BOOT = "boot.img";
    public static final String ASSET_CORE = "core.img";
    /** 第2パーティションに展開する Ventoy 本体イメージ。 */
    public static final String ASSET_VTOYEFI = "ventoy.disk.img";
    /**
     * 32 MiB equals the 65536 sectors that the MBR layout reserves for partition 2.
     */
    private static final long VTOYEFI_BYTES = 32L * 1024 * 1024;

    private static final int SECTOR = 512;
    /** core.img の大きさ: 1MB から先頭セクタ（MBR）を除いたぶん。 */
    private static final int CORE_BYTES = 1024 * 1024 - SECTOR;

    /** 操作別の最小サイズ。Ventoy のインストール系は 512MB 固定。 */
    public static long minBytes(Kind kind) {
        return kind.isVentoy() ? MIN_VENTOY_BYTES : MIN_OTHER_BYTES;
    }

    public enum Kind {
        VENTOY_MBR("Ventoy (MBR)"),
        VENTOY_GPT("Ventoy (GPT)"),
        EXFAT("Empty exFAT drive"),
        BLANK("Blank (uninitialized)");

        public final String label;

        Kind(String label) {
            this.label = label;
        }

        public boolean isVentoy() {
            return this == VENTOY_MBR || this == VENTOY_GPT;
        }
    }

    /** アセットの開き方。 */
    public interface Assets {
        InputStream open(String name) throws IOException;
    }

    public interface Progress {
        void onProgress(int percent, String phase);

        boolean cancelled();
    }

    private VirtualDisk() {
    }

    /**
     * 仮想ディスクファイルを作成する。失敗・中止時は作成途中のファイルを削除する。
     *
     * @param output     書き出し先（通常の File）
     * @param totalBytes 作成サイズ（セクタ単位に切り捨てる）
     * @param assets     Ventoy 本体コアの取得元（Ventoy 系のみ参照）
     */
    public static void create(File output, long totalBytes, Kind kind,
                              Assets assets, Progress progress) throws IOException {
        // The size is rounded down to whole sectors before the range check. For example, 536871000
        // bytes becomes 1048576 sectors, or 536870912 bytes, which just meets the Ventoy minimum.
        long totalSectors = totalBytes / SECTOR;
        totalBytes = totalSectors * SECTOR;

        long min = minBytes(kind);
        if (totalBytes < min || totalBytes > MAX_BYTES) {
            throw new IOException("The size must be between " + UsbAnalyzer.format(min)
                    + " and " + UsbAnalyzer.format(MAX_BYTES) + ".");
        }

        RandomAccessFile out = null;
        boolean completed = false;
        try {
            progress(progress, 1, "Creating the image file...");
            out = new RandomAccessFile(output, "rw");
            // Truncating first drops any old content of an existing file, so the extension then
            // reads back as zeros rather than stale data.
            out.setLength(0);
            out.setLength(totalBytes); // スパース確保。未書き込み領域はゼロとして読める

            switch (kind) {
                case VENTOY_MBR:
                    createVentoy(out, totalSectors, false, assets, progress);
                    break;
                case VENTOY_GPT:
                    createVentoy(out, totalSectors, true, assets, progress);
                    break;
                case EXFAT:
                    createExFat(out, totalSectors, progress);
                    break;
                case BLANK:
                    break; // 空のファイルのまま（「まだ何もフォーマットしていない状態」と同等）
            }
            // The data is flushed to the device before completion is reported, so a finished image
            // is on disk when 100% is shown.
            out.getFD().sync();
            progress(progress, 100, "Done.");
            completed = true;
        } finally {
            // On any exception, including cancellation, the file is closed before it is deleted.
            // On success, out stays open here and is closed after the finally block.
            if (!completed) {
                if (out != null) {
                    out.close();
                    out = null;
                }
                output.delete();
            }
        }
        out.close();
    }

    // ───────────────────────────── Ventoy (GPT|MBR) ─────────────────────────────

    private static void createVentoy(RandomAccessFile out, long totalSectors, boolean gpt,
                                     Assets assets, Progress progress) throws IOException {
        // Both assets must have exactly the expected length, or readExact throws before anything
        // is written.
        byte[] boot = readExact(assets, ASSET_BOOT, SECTOR);
        byte[] core = readExact(assets, ASSET_CORE, CORE_BYTES);

        SecureRandom rnd = new SecureRandom();
        byte[] diskGuid = new byte[16];
        // diskGuid supplies the MBR disk ID and signature and is also passed to the GPT primary
        // builder. The three GUIDs below are used only for GPT.
        rnd.nextBytes(diskGuid);

        long part2Start;
        long part1Sectors;
        if (gpt) {
            VentoyGpt.Layout layout = VentoyGpt.calculateLayout(totalSectors);
            if (layout == null) {
                throw new IOException("The size is too small for Ventoy.");
            }
            part1Sectors = layout.part1Sectors;
            part2Start = layout.part2Start;
            byte[] gptDiskGuid = new byte[16];
            byte[] part1Guid = new byte[16];
            byte[] part2Guid = new byte[16];
            rnd.nextBytes(gptDiskGuid);
            rnd.nextBytes(part1Guid);
            rnd.nextBytes(part2Guid);

            progress(progress, 3, "Writing the GPT...");
            write(out, 0, VentoyGpt.buildPrimary(boot, diskGuid, gptDiskGuid, part1Guid, part2Guid, layout));
            // コアイメージを LBA 34 から書く
            write(out, VentoyGpt.CORE_START_LBA * SECTOR, VentoyGpt.buildCore(core));
            // バックアップ GPT をディスク末尾の 33 セクタに置く
            write(out, (totalSectors - VentoyGpt.BACKUP_SECTORS) * SECTOR,
                    VentoyGpt.buildBackup(gptDiskGuid, part1Guid, part2Guid, layout));
        } else {
            // 第2パーティション（65536 セクタ）を末尾に 8 セクタ境界で置き、残りを第1パーティションにする
            long part2Limit = totalSectors - 65536;
            // For example, a 512 MiB image has 1048576 sectors, so part2Limit is 983040, already a
            // multiple of 8. Partition 2 then starts at 983040, and partition 1 spans LBA 2048 to
            // 983039, which is 980992 sectors.
            part2Start = part2Limit - part2Limit % 8;
            part1Sectors = part2Start - 2048;

            progress(progress, 3, "Writing the MBR...");
            byte[] mbr = new byte[SECTOR];
            // The boot code is copied first, and then bytes 384–399 and 440–443 are overwritten
            // with the disk ID and signature; swapping the order would erase them.
            System.arraycopy(boot, 0, mbr, 0, 446); // ブートコード
            System.arraycopy(diskGuid, 0, mbr, 384, 16);  // ディスク ID
            // ディスクシグネチャにはディスク ID の末尾 4 バイトを使う
            System.arraycopy(diskGuid, 12, mbr, 440, 4);
            entry(mbr, 446, true, 0x07, 2048, part1Sectors); // 第1: データ領域
            entry(mbr, 462, false, 0xEF, part2Start, 65536);  // 第2: Ventoy 本体（PARTITION2 のサイズ）
            // 0x55AA in the last two bytes is the standard MBR boot signature.
            mbr[510] = (byte) 0x55;
            mbr[511] = (byte) 0xAA;
            write(out, 0, mbr);
            write(out, SECTOR, core);
        }

        // Cancellation is checked once the tables are written and before the long image copy
        // begins.
        checkCancel(progress);

        // 第2パーティションへ Ventoy 本体イメージを展開する（1MB ごとに中止を確認）
        InputStream in = assets.open(ASSET_VTOYEFI);
        try {
            byte[] buffer = new byte[1024 * 1024];
            out.seek(part2Start * SECTOR);
            long written = 0;
            while (written < VTOYEFI_BYTES) {
                // Each read is limited to what remains of the 32 MiB, so any extra bytes in the
                // asset are never copied. A result of n <= 0 before that point means the stream
                // ended early.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, VTOYEFI_BYTES - written));
                if (n <= 0) {
                    throw new IOException("The Ventoy image is shorter than expected.");
                }
                out.write(buffer, 0, n);
                written += n;
                // Copied bytes map onto 5–90 percent; for example, 16 MiB of 32 gives 5 + 42 = 47.
                progress(progress, 5 + (int) (written * 85 / VTOYEFI_BYTES), "Writing Ventoy...");
                checkCancel(progress);
            }
        } finally {
            in.close();
        }

        // 第1パーティションを exFAT でフォーマットする
        progress(progress, 92, "Formatting the data partition...");
        // formatExFat is given LBA 2048 as the start of partition 1 for both layouts.
        formatExFat(out, 2048, part1Sectors, "Ventoy");
    }

    // ───────────────────────────── 空き領域（exFAT） ─────────────────────────────

    /** partition tableだけを MBR として仕立てて、パーティション1つ（exFAT）を置く。 */
    private static void createExFat(RandomAccessFile out, long totalSectors, Progress progress) throws IOException {
        progress(progress, 20, "Writing the partition table...");
        byte[] mbr = new byte[SECTOR];

        byte[] signature = new byte[4];
        new SecureRandom().nextBytes(signature);
        // A random 4-byte disk signature goes at offset 440. The boot code area stays zero, so
        // this image carries no boot loader.
        System.arraycopy(signature, 0, mbr, 440, 4);

        long startLba = 2048;
        // The partition fills the disk from LBA 2048 to the end; for example, a 64 MiB image has
        // 131072 sectors and gets a 129024-sector partition.
        long sectors = totalSectors - startLba;
        entry(mbr, 446, true, 0x07, startLba, sectors);
        mbr[510] = (byte) 0x55;
        mbr[511] = (byte) 0xAA;
        write(out, 0, mbr);

        progress(progress, 50, "Formatting as exFAT...");
        formatExFat(out, startLba, sectors, "USB DRIVE");
    }

    private static void formatExFat(final RandomAccessFile out, final long startLba, long sectors,
                                    String label) throws IOException {
        ExFatFormatter.Sink sink = new ExFatFormatter.Sink() {
            @Override
            public void write(long offset, byte[] data) throws IOException {
                // The formatter writes at offsets relative to the partition, and this adds the
                // partition's start byte to turn them into file offsets.
                VirtualDisk.write(out, startLba * SECTOR + offset, data);
            }
        };
        ExFatFormatter.format(sink, sectors, startLba, label, (int) System.nanoTime());
    }

    // ───────────────────────────── 共通ヘルパー ─────────────────────────────

    private static void entry(byte[] mbr, int off, boolean active, int type, long startLba, long sectors) {
        // Fills one 16-byte MBR partition entry: status, fixed CHS start, type, fixed CHS end,
        // then the start LBA and the sector count as 32-bit little-endian values.
        mbr[off] = (byte) (active ? 0x80 : 0x00);
        mbr[off + 1] = (byte) 0xFE; // CHS フィールドは LBA に合わせて固定値
        mbr[off + 2] = (byte) 0xFF;
        mbr[off + 3] = (byte) 0xFF;
        mbr[off + 4] = (byte) type;
        mbr[off + 5] = (byte) 0xFE;
        mbr[off + 6] = (byte) 0xFF;
        mbr[off + 7] = (byte) 0xFF;
        for (int i = 0; i < 4; i++) {
            // Only the low 32 bits are stored, which the MAX_BYTES cap keeps sufficient; for
            // example, a start of 2048 gives the bytes 00 08 00 00.
            mbr[off + 8 + i] = (byte) (startLba >> (8 * i));
            mbr[off + 12 + i] = (byte) (sectors >> (8 * i));
        }
    }

    private static void write(RandomAccessFile out, long offset, byte[] data) throws IOException {
        out.seek(offset);
        out.write(data);
    }

    private static byte[] readExact(Assets assets, String name, int length) throws IOException {
        InputStream in = assets.open(name);
        try {
            byte[] buffer = new byte[length];
            int offset = 0;
            while (offset < length) {
                // This loops because read may return fewer bytes than asked for. A result of -1
                // before length is reached means the asset is too short.
                int n = in.read(buffer, offset, length - offset);
                if (n < 0) {
                    throw new IOException(name + " is shorter than expected.");
                }
                offset += n;
            }
            // One extra read confirms the end of the stream, so an asset longer than length is
            // rejected.
            if (in.read() >= 0) {
                throw new IOException(name + " is longer than expected.");
            }
            return buffer;
        } finally {
            in.close();
        }
    }

    /**
     * A null Progress means no reporting and, in checkCancel, no cancellation.
     */
    private static void progress(Progress p, int percent, String phase) {
        if (p != null) {
            p.onProgress(percent, phase);
        }
    }

    private static void checkCancel(Progress p) throws IOException {
        if (p != null && p.cancelled()) {
            throw new IOException("Creating the drive was cancelled.");
        }
    }
}
