/*
 * Checks whether a disk holds a Ventoy layout by reading its first 34 sectors through a
 * caller-supplied SectorReader, parsing either a GPT or an MBR partition table, and testing that
 * partition 1 starts at LBA 2048 and is directly followed by a 65536-sector second partition that
 * fits on the disk. When the layout matches, a small read-only FAT12/16/32 reader opens the second
 * partition, follows /grub/grub.cfg through directory entries and cluster chains, and parseVersion
 * pulls out the VENTOY_VERSION value. Results and failure reasons travel back in an Info object
 * instead of exceptions. Each Fat instance keeps its own cache of 8-sector blocks for all of its
 * reads.
 */
package com.talvovio.multibooter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Recognizes a Ventoy partition layout and reads the installed version from
 * VENTOY_VERSION in /grub/grub.cfg on the VTOYEFI partition.
 */
final class VentoyDetector {
  /**
   * Sector size assumed by every offset calculation here; Fat.open rejects a boot sector that
   * declares any other bytes-per-sector value.
   */
  static final int SECTOR = 512;
  static final long PART1_START = 2048L;
  static final long VTOYEFI_SECTORS = 65536L;

  /**
   * 34 sectors cover LBA 0 (MBR), LBA 1 (GPT header) and LBAs 2-33 (the entry array), so both
   * partition entries can be parsed from one buffer.
   */
  private static final int HEADER_SECTORS = 34;
  private static final int CACHE_BLOCK_SECTORS = 8;
  /**
   * At most 256 blocks of 8 sectors (1 MiB) stay cached; the cache is then emptied wholesale
   * rather than evicted piecemeal.
   */
  private static final int MAX_CACHE_BLOCKS = 256;
  private static final int MAX_FILE_BYTES = 1024 * 1024;

  private VentoyDetector() {
  }

  /**
   * layoutFound becomes true only after every layout check passes; version can still be empty,
   * with reason explaining why, when the FAT read fails.
   */
  static Info detect(SectorReader reader, long totalSectors) {
    Info info = new Info();
    try {
      if (totalSectors < 131072L) {
        info.reason = "Disk is too small.";
        return info;
      }

      byte[] header = reader.read(0L, HEADER_SECTORS);
      // A short read is treated like a failed one, because the GPT parsing below indexes up to
      // byte 1024 + 128 + 56 + 72.
      if (header == null || header.length < HEADER_SECTORS * SECTOR) {
        info.reason = "Could not read the partition table.";
        return info;
      }
      if ((header[510] & 0xFF) != 0x55 || (header[511] & 0xFF) != 0xAA) {
        info.reason = "No partition table.";
        return info;
      }

      // GPT is assumed only when the first MBR entry's type byte (446 + 4 = 450) is 0xEE and LBA 1
      // starts with the "EFI PART" signature; otherwise the MBR entries are used.
      boolean gpt = (header[450] & 0xFF) == 0xEE && matches(header, SECTOR, "EFI PART");
      long part1Start;
      long part1Sectors;
      long part2Start;
      long part2Sectors;
      if (gpt) {
        // Entries are read at the fixed offset 1024 (LBA 2), not from the header's entry-LBA
        // field. The last LBA at +40 is inclusive, hence the +1: first 2048 and last 4095 give
        // 2048 sectors.
        part1Start = le64(header, 1024 + 32);
        part1Sectors = le64(header, 1024 + 40) - part1Start + 1L;
        part2Start = le64(header, 1024 + 128 + 32);
        part2Sectors = le64(header, 1024 + 128 + 40) - part2Start + 1L;

        // The second entry's UTF-16 name at +56 must read exactly VTOYEFI.
        if (part1Start == 0L || part2Start == 0L
            || !"VTOYEFI".equals(utf16Name(header, 1024 + 128 + 56))) {
          info.reason = "GPT without the Ventoy partitions.";
          return info;
        }
      } else {
        // MBR entries are 16 bytes apart from offset 446; the start LBA sits at +8 and the sector
        // count at +12, both 32-bit.
        part1Start = le32(header, 446 + 8);
        part1Sectors = le32(header, 446 + 12);
        part2Start = le32(header, 446 + 8 + 16);
        part2Sectors = le32(header, 446 + 12 + 16);
      }

      info.gpt = gpt;
      info.part1Start = part1Start;
      info.part1Sectors = part1Sectors;
      info.part2Start = part2Start;
      info.part2Sectors = part2Sectors;

      // Partition 2 must begin exactly where partition 1 ends, e.g. start 2048 plus 932376 sectors
      // gives 934424, and its 65536 sectors must not run past the disk end.
      if (part1Start != PART1_START || part2Sectors != VTOYEFI_SECTORS
          || part1Start + part1Sectors != part2Start
          || part2Start + part2Sectors > totalSectors) {
        info.reason = "Partition layout is not a Ventoy layout.";
        return info;
      }

      info.layoutFound = true;
      // A failed version read leaves layoutFound true; only the reason is set.
      try {
        info.version = readVersion(reader, part2Start);
      } catch (IOException filesystemError) {
        info.reason = "Could not read the Ventoy version.";
      }
    } catch (IOException readError) {
      info.layoutFound = false;
      info.reason = "USB read error.";
    } catch (RuntimeException unexpected) {
      info.layoutFound = false;
      info.reason = "Unexpected data on the disk.";
    }

    return info;
  }

  /**
   * Returns an empty string when the partition does not look like FAT or the file is missing; read
   * failures propagate as IOException.
   */
  static String readVersion(SectorReader reader, long partition2Start) throws IOException {
    Fat fat = Fat.open(reader, partition2Start);
    if (fat == null) {
      return "";
    }
    byte[] grub = fat.readFile("/grub/grub.cfg", MAX_FILE_BYTES);
    if (grub == null) {
      return "";
    }
    return parseVersion(grub);
  }

  /**
   * Uses the first occurrence of the key. One opening quote is skipped, and the value ends at a
   * quote, CR, LF, the buffer end, or after 64 bytes. For example, VENTOY_VERSION="abc" followed
   * by a newline yields abc.
   */
  static String parseVersion(byte[] grubCfg) {
    byte[] key = "VENTOY_VERSION=".getBytes(Charset.forName("US-ASCII"));
    int index = indexOf(grubCfg, key);
    if (index < 0) {
      return "";
    }
    int start = index + key.length;
    if (start < grubCfg.length && grubCfg[start] == '"') {
      start++;
    }
    int end = start;
    while (end < grubCfg.length) {
      byte c = grubCfg[end];
      if (c == '"' || c == '\r' || c == '\n' || end - start >= 64) {
        break;
      }
      end++;
    }
    return new String(grubCfg, start, end - start, Charset.forName("US-ASCII")).trim();
  }

  /**
   * Plain byte-by-byte search; returns -1 when the needle is longer than the data.
   */
  private static int indexOf(byte[] data, byte[] needle) {
    outer:
    for (int i = 0; i + needle.length <= data.length; i++) {
      for (int j = 0; j < needle.length; j++) {
        if (data[i + j] != needle[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  /**
   * Compares each char as its low byte; the caller must ensure offset plus text length stays
   * inside data.
   */
  private static boolean matches(byte[] data, int offset, String text) {
    for (int i = 0; i < text.length(); i++) {
      if (data[offset + i] != (byte) text.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  private static int le16(byte[] data, int offset) {
    return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
  }

  private static long le32(byte[] data, int offset) {
    return (data[offset] & 0xFFL)
        | ((data[offset + 1] & 0xFFL) << 8)
        | ((data[offset + 2] & 0xFFL) << 16)
        | ((data[offset + 3] & 0xFFL) << 24);
  }

  /**
   * The high half is shifted as a long, so the full 64-bit value is formed without sign extension.
   */
  private static long le64(byte[] data, int offset) {
    return le32(data, offset) | (le32(data, offset + 4) << 32);
  }

  /**
   * Decodes up to 36 UTF-16LE code units (the 72-byte GPT name field), stopping at the first zero
   * unit.
   */
  private static String utf16Name(byte[] data, int offset) {
    StringBuilder name = new StringBuilder();
    for (int i = 0; i < 36; i++) {
      int c = le16(data, offset + i * 2);
      if (c == 0) {
        break;
      }
      name.append((char) c);
    }
    return name.toString();
  }

  /**
   * Fields are filled as far as detection got, so the partition numbers may be set even when
   * layoutFound is false.
   */
  static final class Info {
    boolean layoutFound;
    boolean gpt;
    long part1Start;
    long part1Sectors;
    long part2Start;
    long part2Sectors;
    String version = "";
    String reason = "";

    String describe() {
      if (!layoutFound) {
        return "No Ventoy installation found.";
      }
      return "Ventoy " + (version.length() == 0 ? "(version unknown)" : version)
          + " is installed (" + (gpt ? "GPT" : "MBR") + ")";
    }
  }

  /**
   * lba is an absolute disk sector; callers treat a null or too-short result as a failed read.
   */
  interface SectorReader {
    byte[] read(long lba, int sectors) throws IOException;
  }

  /**
   * Minimal read-only FAT reader rooted at sector base. open parses the boot sector and derives
   * the region offsets, which are relative to base; readFile then resolves a path using findEntry
   * and readChain, and every sector access goes through readSectors and its cache.
   */
  private static final class Fat {
    private final SectorReader reader;
    private final long base;
    /**
     * Keyed by block number (relative sector / 8); each value holds up to 8 sectors.
     */
    private final Map<Long, byte[]> cache = new HashMap<Long, byte[]>();
    private long totalSectors;
    private int sectorsPerCluster;
    private int reserved;
    private int fatCount;
    private int rootEntries;
    private long fatSectors;
    private long fatStart;
    private long rootStart;
    private long rootSectors;
    private long dataStart;
    private long clusterCount;
    private int fatBits;
    private long rootCluster;

    private Fat(SectorReader reader, long base) {
      this.reader = reader;
      this.base = base;
    }

    /**
     * Returns null, not an exception, for a boot sector without the 0x55AA signature, with a
     * bytes-per-sector value other than 512, or with zero or inconsistent geometry.
     */
    static Fat open(SectorReader reader, long base) throws IOException {
      Fat fat = new Fat(reader, base);
      byte[] bs = reader.read(base, 1);
      if (bs == null || bs.length < SECTOR
          || (bs[510] & 0xFF) != 0x55 || (bs[511] & 0xFF) != 0xAA
          || le16(bs, 11) != SECTOR) {
        return null;
      }
      fat.sectorsPerCluster = bs[13] & 0xFF;
      fat.reserved = le16(bs, 14);
      fat.fatCount = bs[16] & 0xFF;
      fat.rootEntries = le16(bs, 17);
      long totalSmall = le16(bs, 19);
      long fatSmall = le16(bs, 22);
      fat.totalSectors = totalSmall != 0 ? totalSmall : le32(bs, 32);
      fat.fatSectors = fatSmall != 0 ? fatSmall : le32(bs, 36);
      // x & (x - 1) is zero only for powers of two, e.g. 8 & 7 = 0 but 6 & 5 = 4, so
      // non-power-of-two cluster sizes are rejected.
      if (fat.sectorsPerCluster == 0 || (fat.sectorsPerCluster & (fat.sectorsPerCluster - 1)) != 0
          || fat.reserved == 0 || fat.fatCount == 0 || fat.fatSectors == 0 || fat.totalSectors == 0) {
        return null;
      }

      // Rounds the fixed root directory up to whole sectors: 512 entries * 32 bytes = 16384 bytes
      // = 32 sectors; FAT32 gives 0.
      fat.rootSectors = (fat.rootEntries * 32L + SECTOR - 1) / SECTOR;
      fat.fatStart = fat.reserved;
      fat.rootStart = fat.fatStart + fat.fatCount * fat.fatSectors;
      fat.dataStart = fat.rootStart + fat.rootSectors;
      long dataSectors = fat.totalSectors - fat.dataStart;
      if (dataSectors <= 0) {
        return null;
      }

      // The FAT type follows from the cluster count.
      fat.clusterCount = dataSectors / fat.sectorsPerCluster;
      // Thresholds are strict: 4084 clusters give FAT12, 4085 give FAT16, 65525 give FAT32.
      if (fat.clusterCount < 4085) {
        fat.fatBits = 12;
      } else if (fat.clusterCount < 65525) {
        fat.fatBits = 16;
      } else {
        fat.fatBits = 32;
      }

      // FAT32 must have no fixed root and a root cluster of at least 2 at offset 44; FAT12/16 must
      // have a fixed root region.
      if (fat.fatBits == 32) {
        if (fat.rootEntries != 0) {
          return null;
        }
        fat.rootCluster = le32(bs, 44);
        if (fat.rootCluster < 2) {
          return null;
        }
      } else if (fat.rootEntries == 0) {
        return null;
      }

      return fat;
    }

    /**
     * Directory components move the search into that directory; the final component must be a
     * file, otherwise null. An empty path or "/" also gives null.
     */
    byte[] readFile(String path, int limit) throws IOException {
      String[] parts = path.split("/");
      // root true means the fixed root region is scanned instead of a cluster chain.
      boolean root = fatBits != 32;
      long dirCluster = root ? 0 : rootCluster;
      Entry entry = null;
      int depth = 0;
      for (String part : parts) {
        if (part.length() == 0) {
          continue;
        }
        depth++;
        entry = findEntry(root, dirCluster, part);
        if (entry == null) {
          return null;
        }
        if (entry.directory) {
          dirCluster = entry.cluster;
          root = false;
          entry = null;
        }
      }
      if (entry == null || depth == 0) {
        return null;
      }
      return readChain(entry.cluster, entry.size, limit);
    }

    /**
     * Reads the whole directory at once. A subdirectory chain is read with an unlimited size,
     * because directory entries record size 0, and capped at 512 KiB.
     */
    private Entry findEntry(boolean root, long dirCluster, String name) throws IOException {
      byte[] dir = root
          ? readSectors(rootStart, (int) rootSectors)
          : readChain(dirCluster, Long.MAX_VALUE, 524288);
      if (dir == null) {
        return null;
      }

      StringBuilder lfn = new StringBuilder();
      int lfnChecksum = -1;
      int lfnExpected = 0;
      // Entries are 32 bytes; a first byte of 0x00 ends the directory and 0xE5 marks a deleted
      // entry, which also discards any pending long name.
      for (int offset = 0; offset + 32 <= dir.length; offset += 32) {
        int first = dir[offset] & 0xFF;
        if (first == 0x00) {
          break;
        }
        if (first == 0xE5) {
          lfn.setLength(0);
          lfnExpected = 0;
          continue;
        }

        int attr = dir[offset + 11] & 0xFF;
        if (attr == 0x0F) {
          // Long file name entries come in reverse order before the short entry.
          int seq = first & 0x3F;
          // Bit 0x40 marks the piece stored first, which holds the highest sequence number; it
          // resets the buffer and records the short-name checksum from byte 13.
          if ((first & 0x40) != 0) {
            lfn.setLength(0);
            lfnChecksum = dir[offset + 13] & 0xFF;
            lfnExpected = seq;
          }
          // Pieces out of the expected descending order are ignored, which leaves lfnExpected
          // non-zero so the long name is not used.
          if (seq != lfnExpected || seq <= 0) {
            continue;
          }
          StringBuilder part = new StringBuilder();
          // Each long-name piece carries 13 UTF-16 characters at these byte offsets; 0x0000 ends
          // the name and 0xFFFF is padding.
          int[] offsets = {1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30};
          for (int k = 0; k < offsets.length; k++) {
            int value = le16(dir, offset + offsets[k]);
            if (value == 0 || value == 0xFFFF) {
              break;
            }
            part.append((char) value);
          }
          lfn.insert(0, part);
          lfnExpected--;
          continue;
        }
        // Volume-label entries are skipped and drop any pending long name.
        if ((attr & 0x08) != 0) {
          lfn.setLength(0);
          lfnExpected = 0;
          continue;
        }

        String shortName = shortName(dir, offset);
        // The long name is used only when every piece arrived and its checksum matches this short
        // entry; either the long or the short name may match, ignoring case.
        String candidate = lfnExpected == 0 && lfn.length() > 0
            && lfnChecksum == checksum(dir, offset) ? lfn.toString() : shortName;
        boolean match = candidate.equalsIgnoreCase(name) || shortName.equalsIgnoreCase(name);
        lfn.setLength(0);
        lfnExpected = 0;
        if (!match) {
          continue;
        }

        Entry entry = new Entry();
        entry.directory = (attr & 0x10) != 0;
        entry.size = le32(dir, offset + 28);
        // Low 16 cluster bits are at offset 26 and high bits at 20; outside FAT32 the high word is
        // masked off.
        long cluster = le16(dir, offset + 26);
        cluster |= ((long) le16(dir, offset + 20)) << 16;
        if (fatBits != 32) {
          cluster &= 0xFFFFL;
        }
        entry.cluster = cluster;
        return entry;
      }
      return null;
    }

    /**
     * Builds NAME.EXT from the 8.3 fields, with each byte mapped to the char of the same value; a
     * space ends each part, and a leading 0x05 stands for 0xE5.
     */
    private static String shortName(byte[] dir, int offset) {
      StringBuilder name = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        char c = (char) (dir[offset + i] & 0xFF);
        if (i == 0 && (dir[offset] & 0xFF) == 0x05) {
          c = (char) 0xE5;
        }
        if (c == ' ') {
          break;
        }
        name.append(c);
      }
      StringBuilder ext = new StringBuilder();
      for (int i = 8; i < 11; i++) {
        char c = (char) (dir[offset + i] & 0xFF);
        if (c == ' ') {
          break;
        }
        ext.append(c);
      }
      if (ext.length() > 0) {
        name.append('.').append(ext);
      }
      return name.toString();
    }

    /**
     * Rotates the running sum right by one bit and adds each of the 11 short-name bytes, modulo
     * 256; it must equal the value stored in the long-name pieces.
     */
    private static int checksum(byte[] dir, int offset) {
      int sum = 0;
      for (int i = 0; i < 11; i++) {
        sum = ((sum & 0xFF) >> 1 | ((sum & 1) << 7)) + (dir[offset + i] & 0xFF);
        sum &= 0xFF;
      }
      return sum;
    }

    /**
     * A start cluster outside 2..clusterCount+1 yields an empty array for size 0 and null
     * otherwise. The loop ends at end-of-chain (-1), once wanted bytes are collected, or after
     * clusterCount + 1 steps.
     */
    private byte[] readChain(long cluster, long size, int limit) throws IOException {
      if (cluster < 2 || cluster >= clusterCount + 2) {
        return size == 0 ? new byte[0] : null;
      }
      // Example: size 3000 with 4-sector (2048-byte) clusters reads 2048 bytes from the first
      // cluster and 952 from the second.
      long wanted = Math.min(size, limit);
      int clusterBytes = sectorsPerCluster * SECTOR;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      long guard = 0;
      while (cluster >= 2 && cluster < clusterCount + 2 && out.size() < wanted) {
        // Stops on cluster chains that loop.
        if (guard++ > clusterCount) {
          break;
        }
        long firstSector = dataStart + (cluster - 2) * sectorsPerCluster;
        byte[] data = readSectors(firstSector, sectorsPerCluster);
        if (data == null) {
          return null;
        }
        int take = (int) Math.min(clusterBytes, wanted - out.size());
        out.write(data, 0, take);
        cluster = nextCluster(cluster);
      }
      return out.toByteArray();
    }

    /**
     * Returns the next cluster from the first FAT copy, or -1 for an end-of-chain marker or a
     * failed sector read, which ends readChain's loop.
     */
    private long nextCluster(long cluster) throws IOException {
      long fatOffset;
      if (fatBits == 12) {
        // FAT12 entries take 1.5 bytes: cluster 5 lies at byte offset 7 and, being odd, uses the
        // upper 12 bits of the 16-bit word there.
        fatOffset = cluster + cluster / 2;
      } else if (fatBits == 16) {
        fatOffset = cluster * 2;
      } else {
        fatOffset = cluster * 4;
      }
      long sector = fatStart + fatOffset / SECTOR;
      int offset = (int) (fatOffset % SECTOR);
      byte[] fatSector = readSectors(sector, 1);
      if (fatSector == null) {
        return -1;
      }
      if (fatBits == 12) {
        int value = fatSector[offset] & 0xFF;
        // A FAT12 entry can straddle two sectors, so its second byte then comes from the next
        // sector.
        if (offset == SECTOR - 1) {
          byte[] next = readSectors(sector + 1, 1);
          if (next == null) {
            return -1;
          }
          value |= (next[0] & 0xFF) << 8;
        } else {
          value |= (fatSector[offset + 1] & 0xFF) << 8;
        }
        value = (cluster & 1) != 0 ? value >> 4 : value & 0xFFF;
        return value >= 0x0FF8 ? -1 : value;
      }
      if (fatBits == 16) {
        long value = le16(fatSector, offset);
        return value >= 0xFFF8 ? -1 : value;
      }
      // Only the low 28 bits of a FAT32 entry are the cluster number.
      long value = le32(fatSector, offset) & 0x0FFFFFFF;
      return value >= 0x0FFFFFF8 ? -1 : value;
    }

    /**
     * Copies from cached 8-sector blocks aligned relative to base; the last block is clamped to
     * the filesystem's totalSectors. Returns null for reads past that end or short device reads.
     */
    private byte[] readSectors(long sector, int sectors) throws IOException {
      byte[] out = new byte[sectors * SECTOR];
      int done = 0;
      while (done < sectors) {
        long current = sector + done;
        long block = current / CACHE_BLOCK_SECTORS;
        byte[] cached = cache.get(block);
        if (cached == null) {
          long blockStart = block * CACHE_BLOCK_SECTORS;
          int count = (int) Math.min(CACHE_BLOCK_SECTORS, totalSectors - blockStart);
          if (count <= 0) {
            return null;
          }
          cached = reader.read(base + blockStart, count);
          if (cached == null || cached.length < count * SECTOR) {
            return null;
          }
          if (cache.size() >= MAX_CACHE_BLOCKS) {
            cache.clear();
          }
          cache.put(block, cached);
        }

        int inBlock = (int) (current - block * CACHE_BLOCK_SECTORS);
        // The last block can hold fewer than 8 sectors, so a request reaching past its data fails
        // here.
        int avail = cached.length / SECTOR - inBlock;
        if (avail <= 0) {
          return null;
        }
        int take = Math.min(avail, sectors - done);
        System.arraycopy(cached, inBlock * SECTOR, out, done * SECTOR, take * SECTOR);
        done += take;
      }
      return out;
    }

    private static final class Entry {
      boolean directory;
      long cluster;
      long size;
    }
  }
}
