/*
 * Builds the sector writes that refresh the Ventoy boot area of a disk, without doing any I/O.
 * buildSector0 merges Ventoy boot code into the disk's existing first sector. planBootArea and
 * plan pair that sector with the boot core, and plan also adds a partition image, each at a fixed
 * LBA. GPT and MBR differ only in where the core goes and in byte 0x5C.
 */
package com.talvovio.multibooter;

import java.util.Arrays;

/**
 * Ventoy のブート領域を更新するための書き込み計画を組み立てる。
 *
 * <p>本クラスは I/O を一切行わず、呼び出し元から渡された配列から計算した結果だけを返す。</p>
 */
public final class VentoyUpdater {

    static final int SECTOR = 512;

    private VentoyUpdater() {
    }

    /**
     * セクタ 0 の書き込みデータを組み立てる。
     *
     * <p>既存のセクタ 0 を土台に、ブートコード（先頭 384 バイト）と
     * オフセット 400 からの 40 バイトを Ventoy のものに置き換える。</p>
     */
    public static byte[] buildSector0(byte[] bootSector, byte[] ventoyBoot, boolean gpt) {
        // A longer existing sector is accepted and cut to 512 bytes by the copy below, but the
        // Ventoy sector must be exactly 512 bytes.
        if (bootSector == null || bootSector.length < SECTOR
                || ventoyBoot == null || ventoyBoot.length != SECTOR) {
            throw new IllegalArgumentException("Invalid boot sector data.");
        }
        byte[] out = Arrays.copyOf(bootSector, SECTOR);
        System.arraycopy(ventoyBoot, 0, out, 0, 384);
        // Bytes 384–399 and 440–511 keep the existing disk's values. In the MBR layout written by
        // VirtualDisk, these hold the disk ID, the disk signature, the partition table and the
        // 0x55AA marker.
        System.arraycopy(ventoyBoot, 400, out, 400, 40);
        // GPT の場合はオフセット 0x5C に 0x22 を書き、MBR の場合は Ventoy のブートセクタの値をそのまま使う。
        if (gpt) {
            out[0x5C] = 0x22;
        } else {
            out[0x5C] = ventoyBoot[0x5C];
        }
        return out;
    }

    /**
     * セクタ 0 とブートローダのコアだけを更新するための書き込み計画。
     * 利用者のデータ領域には触れない。
     */
    public static Write[] planBootArea(byte[] bootSector, byte[] ventoyBoot,
                                      byte[] core, boolean gpt) {
        byte[] sector0 = buildSector0(bootSector, ventoyBoot, gpt);
        // This matches VirtualDisk.createVentoy: a GPT disk holds the built core from LBA 34,
        // while an MBR disk stores the raw core right after sector 0, at LBA 1.
        if (gpt) {
            // GPT ではコアを LBA 34 から置く。
            return new Write[] {
                    new Write(0, sector0),
                    new Write(VentoyGpt.CORE_START_LBA, VentoyGpt.buildCore(core)),
            };
        }
        return new Write[] {
                new Write(0, sector0),
                new Write(1, core),
        };
    }

    /**
     * ブート領域の更新に加えて、指定 LBA へのパーティションイメージの書き込みも含む計画。
     */
    public static Write[] plan(byte[] bootSector, byte[] ventoyBoot,
                               byte[] core, boolean gpt,
                               long dstLba, byte[] partition) {
        byte[] sector0 = buildSector0(bootSector, ventoyBoot, gpt);
        if (gpt) {
            return new Write[] {
                    new Write(0, sector0),
                    new Write(VentoyGpt.CORE_START_LBA, VentoyGpt.buildCore(core)),
                    new Write(dstLba, partition),
            };
        }
        return new Write[] {
                new Write(0, sector0),
                new Write(1, core),
                new Write(dstLba, partition),
            };
    }

    /** 書き込み先 LBA と書き込むデータの組。 */
    public static final class Write {
        public final long lba;
        public final byte[] data;

        /**
         * The array is stored by reference, so changing it later changes the planned write.
         */
        Write(long lba, byte[] data) {
            this.lba = lba;
            this.data = data;
        }
    }
}
