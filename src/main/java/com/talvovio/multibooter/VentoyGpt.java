/*
 * Produces the raw byte images for a Ventoy GPT disk: calculateLayout derives partition positions
 * from the disk size, buildPrimary returns LBAs 0-33 (protective MBR, header, 128-entry array),
 * buildBackup returns the 33 sectors that end the disk (entry array, then header), and buildCore
 * returns a patched copy of a supplied core image sized for the gap before partition 1. Primary
 * and backup receive identical entries and entry CRCs, and each header points at the other, so
 * both must be built from the same Layout and GUIDs. Multi-byte fields are written little-endian.
 */
package com.talvovio.multibooter;

import java.util.zip.CRC32;

/**
 * Builds GPT structures for Ventoy: part1 starting at LBA 2048, followed by a
 * 65536-sector VTOYEFI partition aligned to 8 sectors before the backup GPT.
 */
final class VentoyGpt {
  static final int SECTOR = 512;
  static final long PART1_START = 2048L;
  static final long VTOYEFI_SECTORS = 65536L;
  /**
   * 34 + 2014 = 2048, so the core image fills the gap between the primary GPT and partition 1.
   */
  static final long CORE_START_LBA = 34L;
  static final long CORE_SECTORS = 2014L;

  /**
   * Primary is MBR + header + 32 entry sectors; backup is 32 entry sectors + header; 128 entries *
   * 128 bytes = 16384 bytes = 32 sectors.
   */
  static final int PRIMARY_SECTORS = 34;
  static final int BACKUP_SECTORS = 33;
  static final int ENTRY_SECTORS = 32;
  private static final int ENTRY_COUNT = 128;
  private static final int ENTRY_SIZE = 128;
  /**
   * Attribute word stored only in the second entry; just the top bit is set.
   */
  private static final long VTOYEFI_ATTRIBUTES = 0x8000000000000000L;
  /**
   * Type GUID bytes copied verbatim into both entries.
   */
  private static final byte[] TYPE_BASIC_DATA = {
      (byte) 0xA2, (byte) 0xA0, (byte) 0xD0, (byte) 0xEB, (byte) 0xE5, (byte) 0xB9,
      0x33, 0x44, (byte) 0x87, (byte) 0xC0, 0x68, (byte) 0xB6, (byte) 0xB7, 0x26,
      (byte) 0x99, (byte) 0xC7
  };

  private VentoyGpt() {
  }

  static final class Layout {
    long totalSectors;
    long part1Start;
    long part1Sectors;
    long part2Start;
    long part2Sectors;
    long lastUsableLba;
  }

  /**
   * Example: 1,000,000 sectors gives aligned = 1,000,000 - 65,569 = 934,431, rounded down to
   * 934,424; part1 spans 932,376 sectors and part2 ends at 999,959, below lastUsableLba 999,966.
   * Returns null when part1 would be under 4096 sectors.
   */
  static Layout calculateLayout(long totalSectors) {
    long lastUsableLba = totalSectors - PRIMARY_SECTORS;
    long aligned = totalSectors - (VTOYEFI_SECTORS + BACKUP_SECTORS);
    aligned -= aligned % 8L;
    long part1Sectors = aligned - PART1_START;
    if (part1Sectors < 4096L) {
      return null;
    }

    Layout layout = new Layout();
    layout.totalSectors = totalSectors;
    layout.part1Start = PART1_START;
    layout.part1Sectors = part1Sectors;
    layout.part2Start = aligned;
    layout.part2Sectors = VTOYEFI_SECTORS;
    layout.lastUsableLba = lastUsableLba;
    return layout;
  }

  /**
   * Throws IllegalArgumentException unless bootImage is 512 bytes and each ID is 16 bytes.
   */
  static byte[] buildPrimary(byte[] bootImage, byte[] diskUuid, byte[] diskGuid,
                             byte[] guid1, byte[] guid2,
                             Layout layout) {
    if (bootImage == null || bootImage.length != SECTOR) {
      throw new IllegalArgumentException("bootImage must be exactly 512 bytes.");
    }
    requireLength(diskUuid, "diskUuid");
    requireLength(diskGuid, "diskGuid");
    requireLength(guid1, "guid1");
    requireLength(guid2, "guid2");

    byte[] image = new byte[PRIMARY_SECTORS * SECTOR];
    writeProtectiveMbr(image, bootImage, diskUuid, layout.totalSectors);

    byte[] entries = buildEntries(guid1, guid2, layout);
    long entryCrc = crc32(entries, 0, entries.length);
    // Header at LBA 1, backup header at the last LBA, entries from LBA 2.
    byte[] header = buildHeader(1L, layout.totalSectors - 1L, 2L, diskGuid, layout, entryCrc);
    System.arraycopy(header, 0, image, SECTOR, SECTOR);
    System.arraycopy(entries, 0, image, 2 * SECTOR, entries.length);
    return image;
  }

  /**
   * The image is written starting at LBA totalSectors - 33: entries first, header in the last
   * sector, matching the LBAs stored in the header.
   */
  static byte[] buildBackup(byte[] diskGuid, byte[] guid1,
                            byte[] guid2, Layout layout) {
    requireLength(diskGuid, "diskGuid");
    requireLength(guid1, "guid1");
    requireLength(guid2, "guid2");
    byte[] image = new byte[(ENTRY_SECTORS + 1) * SECTOR];
    byte[] entries = buildEntries(guid1, guid2, layout);
    long entryCrc = crc32(entries, 0, entries.length);
    byte[] header = buildHeader(layout.totalSectors - 1L, 1L,
        layout.totalSectors - BACKUP_SECTORS, diskGuid, layout, entryCrc);
    System.arraycopy(entries, 0, image, 0, entries.length);
    System.arraycopy(header, 0, image, ENTRY_SECTORS * SECTOR, SECTOR);
    return image;
  }

  /**
   * Copies only the first 2014 sectors of the input into a new array and changes one byte of the
   * copy; the input array is left unmodified.
   */
  static byte[] buildCore(byte[] standardCoreImg) {
    if (standardCoreImg == null || standardCoreImg.length < CORE_SECTORS * SECTOR) {
      throw new IllegalArgumentException("core.img is too small.");
    }
    byte[] core = new byte[(int) (CORE_SECTORS * SECTOR)];
    System.arraycopy(standardCoreImg, 0, core, 0, core.length);
    core[0x1F4] = 0x23;
    return core;
  }

  /**
   * Copies 446 bytes of boot code from the template, writes the 16 ID bytes at 0x180 and their
   * last 4 bytes at 0x1B8, and adds one 0xEE entry starting at LBA 1; the other three entries stay
   * zero.
   */
  private static void writeProtectiveMbr(byte[] image, byte[] template,
                                         byte[] mbrUuid, long totalSectors) {
    System.arraycopy(template, 0, image, 0, 446);
    System.arraycopy(mbrUuid, 0, image, 0x180, 16);
    System.arraycopy(mbrUuid, 12, image, 0x1B8, 4);
    image[0x5C] = 0x22;

    int p = 446;
    image[p] = 0x00;
    image[p + 1] = 0x00;
    image[p + 2] = 0x01;
    image[p + 3] = 0x00;
    image[p + 4] = (byte) 0xEE;
    image[p + 5] = (byte) 0xFE;
    image[p + 6] = (byte) 0xFF;
    image[p + 7] = (byte) 0xFF;
    // The 32-bit count field caps at 0xFFFFFFFF, e.g. for a disk of 2^33 sectors.
    long gptSectors = Math.min(totalSectors - 1L, 0xFFFFFFFFL);
    putLe32(image, p + 8, 1L);
    putLe32(image, p + 12, gptSectors);
    image[510] = 0x55;
    image[511] = (byte) 0xAA;
  }

  /**
   * Only the first two of the 128 slots are filled; last LBAs are inclusive, e.g. 2048 + 932376 -
   * 1.
   */
  private static byte[] buildEntries(byte[] ventoyGuid, byte[] efiGuid, Layout layout) {
    byte[] entries = new byte[ENTRY_COUNT * ENTRY_SIZE];
    writeEntry(entries, 0, ventoyGuid, layout.part1Start,
        layout.part1Start + layout.part1Sectors - 1L, 0L, "Ventoy");
    writeEntry(entries, ENTRY_SIZE, efiGuid, layout.part2Start,
        layout.part2Start + layout.part2Sectors - 1L, VTOYEFI_ATTRIBUTES, "VTOYEFI");
    return entries;
  }

  private static void writeEntry(byte[] entries, int offset, byte[] uniqueGuid,
                                 long firstLba, long lastLba, long attributes, String name) {
    System.arraycopy(TYPE_BASIC_DATA, 0, entries, offset, 16);
    System.arraycopy(uniqueGuid, 0, entries, offset + 16, 16);
    putLe64(entries, offset + 32, firstLba);
    putLe64(entries, offset + 40, lastLba);
    putLe64(entries, offset + 48, attributes);
    // Names are stored as UTF-16LE, truncated to 36 characters.
    for (int i = 0; i < name.length() && i < 36; i++) {
      char c = name.charAt(i);
      entries[offset + 56 + i * 2] = (byte) c;
      entries[offset + 56 + i * 2 + 1] = (byte) (c >> 8);
    }
  }

  /**
   * The header CRC covers 92 bytes and must be computed last, while its field at offset 16 is
   * still zero.
   */
  private static byte[] buildHeader(long headerLba, long backupLba,
                                    long entriesLba, byte[] diskGuid,
                                    Layout layout, long entryCrc) {
    byte[] header = new byte[SECTOR];
    byte[] signature = {
        0x45, 0x46, 0x49, 0x20, 0x50, 0x41, 0x52, 0x54
    };
    System.arraycopy(signature, 0, header, 0, 8);
    // Bytes 8-11 hold the revision; byte 10 set to 1 encodes revision 1.0.
    header[10] = 0x01;
    putLe32(header, 12, 92L);
    putLe64(header, 24, headerLba);
    putLe64(header, 32, backupLba);
    // First usable LBA follows the protective MBR, the header and the entry array.
    putLe64(header, 40, PRIMARY_SECTORS);
    putLe64(header, 48, layout.lastUsableLba);
    System.arraycopy(diskGuid, 0, header, 56, 16);
    putLe64(header, 72, entriesLba);
    putLe32(header, 80, ENTRY_COUNT);
    putLe32(header, 84, ENTRY_SIZE);
    putLe32(header, 88, entryCrc);
    putLe32(header, 16, crc32(header, 0, 92));
    return header;
  }

  private static long crc32(byte[] data, int offset, int length) {
    CRC32 crc = new CRC32();
    crc.update(data, offset, length);
    return crc.getValue();
  }

  private static void requireLength(byte[] value, String name) {
    if (value == null || value.length != 16) {
      throw new IllegalArgumentException(name + " must be exactly 16 bytes.");
    }
  }

  private static void putLe32(byte[] image, int offset, long value) {
    image[offset] = (byte) (value & 0xFF);
    image[offset + 1] = (byte) ((value >> 8) & 0xFF);
    image[offset + 2] = (byte) ((value >> 16) & 0xFF);
    image[offset + 3] = (byte) ((value >> 24) & 0xFF);
  }

  /**
   * The unsigned shift keeps sign bits out of the high word, e.g. for the attribute value with the
   * top bit set.
   */
  private static void putLe64(byte[] image, int offset, long value) {
    putLe32(image, offset, value & 0xFFFFFFFFL);
    putLe32(image, offset + 4, (value >>> 32) & 0xFFFFFFFFL);
  }
}
