/*
 * Works out what is on a USB drive and turns the result into dialog text. It reads the first 34
 * sectors and picks GPT or MBR from the boot signature, the protective entry and the "EFI PART"
 * header, then fills the partition list. It also checks for an ISO 9660 image at the start of the
 * drive and probes each partition's boot sector for a file system signature. exFAT partitions go
 * to ExFatReader through a sector-aligning reader, and a drive with no table is treated as one
 * partition. After that come Ventoy detection, the unallocated-space figure and the notes, while
 * describe renders the finished Report.
 */
package com.talvovio.multibooter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Analysis of a USB drive, no matter what is on it.
 * <p>
 * This class reads the partition layout from the drive itself, detects the
 * file system of every partition and then goes looking for boot images on
 * every exFAT partition.
 */
public final class UsbAnalyzer {
    /**
     * One MiB, used as the slack when an exFAT volume is compared with its partition and as the
     * threshold at which describe prints unallocated space.
     */
    private static final long MIB = 1024 * 1024;

    /** The device as the analyser sees it: sector-aligned random reads. */
    public interface Device {
        /**
         * The USB implementation used with this class throws on reads that are not whole blocks,
         * so callers with arbitrary offsets go through readAligned.
         */
        byte[] read(long offset, int length) throws IOException;

        long sizeBytes();

        int sectorSize();
    }

    /**
     * Adds nothing to ExFatReader.Control; run polls cancelled() before each partition and passes
     * the same object on to ExFatReader.
     */
    public interface Control extends ExFatReader.Control {
    }

    /**
     * Filled in stages: the table parser sets number, start, size, type and name, detectFilesystem
     * sets filesystem, and scanExFat sets exfat and label. Strings default to empty so describe
     * can test their length without null checks.
     */
    public static final class Partition {
        public int number;
        public long startBytes;
        public long sizeBytes;
        public boolean bootable;
        public String type = "";
        public String name = "";
        public String filesystem = "";
        public String label = "";
        public ExFatReader.Info exfat;
    }

    /**
     * scheme is "none", "MBR" or "GPT"; a non-empty error makes describe print only the error
     * line.
     */
    public static final class Report {
        public long diskBytes;
        public int sectorSize;
        public String scheme = "none";
        public final List<Partition> partitions = new ArrayList<>();
        /** Message about an ISO 9660 image at the start of the drive, or empty. */
        public String isoOnDisk = "";
        /** Space of the drive not covered by any partition. */
        public long unallocatedBytes;
        public final List<String> notes = new ArrayList<>();
        public VentoyDetector.Info ventoy;
        public String error = "";
    }

    private UsbAnalyzer() {
    }

    /**
     * Never throws: read failures and runtime exceptions from malformed tables, such as an index
     * past the end of a short buffer, are turned into report.error.
     */
    public static Report analyze(Device device, ExFatReader.Options options, Control control) {
        Report report = new Report();
        report.diskBytes = device.sizeBytes();
        report.sectorSize = device.sectorSize();
        try {
            run(device, options, control, report);
        } catch (IOException error) {
            report.error = "Read error: " + error.getMessage();
        } catch (RuntimeException error) {
            // A corrupt table must never take the whole activity down.
            report.error = "Unexpected data on the drive.";
        }
        return report;
    }

    private static void run(Device device, ExFatReader.Options options,
                            Control control, Report report) throws IOException {
        int sector = device.sectorSize();
        // 34 sectors cover the MBR at LBA 0, the GPT header at LBA 1 and a 32-sector entry array
        // (128 entries of 128 bytes = 16 KiB = 32 × 512).
        byte[] head = device.read(0, sector * 34);

        // Bytes 510 and 511 must be 0x55 0xAA; the length check keeps a short read from indexing
        // past the buffer.
        boolean mbrSignature = head.length >= 512 && (head[510] & 0xFF) == 0x55
                && (head[511] & 0xFF) == 0xAA;
        // GPT is chosen only when the first MBR entry's type byte (446 + 4 = 450) is the 0xEE
        // protective type and LBA 1 begins with "EFI PART"; any other disk with a valid signature
        // is parsed as MBR, unless its first sector is a file system's boot sector (a drive
        // formatted whole, which the no-table branch below reads).
        if (mbrSignature && (head[450] & 0xFF) == 0xEE && head.length >= sector + 8
                && matches(head, sector, "EFI PART")) {
            report.scheme = "GPT";
            readGpt(device, head, report);
        } else if (mbrSignature && signature(Arrays.copyOf(head, 512), device, null).isEmpty()) {
            report.scheme = "MBR";
            readMbr(head, sector, report);
        }

        // A whole-disk image starts with the ISO itself, no partition table.
        byte[] iso = safeRead(device, 16 * 2048L, 8);
        if (iso != null && matches(iso, 1, "CD001")) {
            report.isoOnDisk = "An ISO 9660 image starts at the beginning of the drive"
                    + " (for example written by the ISO writer).";
        }

        for (Partition part : report.partitions) {
            // Returning here skips the Ventoy check, computeUnallocated and notes, so a cancelled
            // report has unallocatedBytes left at 0.
            if (control != null && control.cancelled()) {
                return;
            }
            detectFilesystem(device, part);
            if ("exFAT".equals(part.filesystem)) {
                scanExFat(device, part, options, control);
            }
        }

        // No partition table at all: treat the drive as one partition.
        if (report.partitions.isEmpty() && report.isoOnDisk.isEmpty()) {
            byte[] whole = safeRead(device, 0, 4096);
            Partition part = new Partition();
            part.startBytes = 0;
            part.sizeBytes = device.sizeBytes();
            if (whole != null) {
                String fs = signature(whole, device, part);
                if (fs.length() > 0) {
                    part.number = 1;
                    part.type = "Whole drive";
                    part.filesystem = fs;
                    report.partitions.add(part);
                    if ("exFAT".equals(fs)) {
                        scanExFat(device, part, options, control);
                    }
                }
            }
        }

        // Look for a Ventoy layout.
        if (sector == 512 && report.partitions.size() >= 2) {
            // read turns sectors into bytes, e.g. sector 2048 for 1 sector becomes offset
            // 1048576, length 512.
            VentoyDetector.SectorReader reader = new VentoyDetector.SectorReader() {
                @Override
                public byte[] read(long sectorIndex, int sectors) throws IOException {
                    return device.read(sectorIndex * 512L, sectors * 512);
                }
            };
            report.ventoy = VentoyDetector.detect(reader, device.sizeBytes() / 512);
        }

        // Must come after every partition, including the whole-drive fallback, has been added;
        // notes reads unallocatedBytes, so it has to follow.
        computeUnallocated(report);
        notes(report);
    }

    /**
     * Four 16-byte entries start at 446, each with a status byte, a type at +4 and little-endian
     * 32-bit start LBA and sector count at +8 and +12. Empty slots are skipped but numbering keeps
     * the slot, e.g. slot index 2 becomes partition 3; start 2048 with 512-byte sectors gives
     * startBytes 1048576.
     */
    private static void readMbr(byte[] head, int sector, Report report) {
        for (int i = 0; i < 4; i++) {
            int offset = 446 + i * 16;
            int type = head[offset + 4] & 0xFF;
            long start = le32(head, offset + 8);
            long count = le32(head, offset + 12);
            if (type == 0 || count == 0) {
                continue;
            }
            Partition part = new Partition();
            part.number = i + 1;
            part.startBytes = start * sector;
            part.sizeBytes = count * sector;
            part.bootable = (head[offset] & 0xFF) == 0x80;
            part.type = mbrType(type);
            // Types 0x05, 0x0F and 0x85 are extended containers, and the logical partitions
            // chained inside them are not followed.
            if (type == 0x05 || type == 0x0F || type == 0x85) {
                report.notes.add("Partition " + part.number
                        + " is an extended partition; the partitions inside it are not listed.");
            }
            report.partitions.add(part);
        }
    }

    /**
     * The header lies at offset sector in head; +72 holds the entry array LBA, +80 the entry count
     * and +84 the entry size. The bounds cap the entry read at 256 × 512 bytes = 128 KiB.
     */
    private static void readGpt(Device device, byte[] head, Report report) throws IOException {
        int sector = device.sectorSize();
        long entriesLba = le64(head, sector + 72);
        long count = le32(head, sector + 80);
        long entrySize = le32(head, sector + 84);
        if (entrySize < 128 || entrySize > 512 || count == 0 || count > 256) {
            report.notes.add("The GPT header has unusual values.");
            return;
        }
        // The entry array is read again from its own LBA rather than taken from head, so it may
        // lie anywhere on the drive.
        byte[] entries = device.read(entriesLba * sector, (int) (count * entrySize));
        for (int i = 0; i < count; i++) {
            int offset = (int) (i * entrySize);
            boolean empty = true;
            // An entry whose 16-byte type GUID is all zero is unused.
            for (int k = 0; k < 16; k++) {
                if (entries[offset + k] != 0) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                continue;
            }
            long first = le64(entries, offset + 32);
            long last = le64(entries, offset + 40);
            Partition part = new Partition();
            part.number = i + 1;
            part.startBytes = first * sector;
            // First and last LBA are both inclusive, hence the + 1, e.g. 2048 to 4095 is 2048
            // sectors, which is 1 MiB at 512 bytes.
            part.sizeBytes = (last - first + 1) * sector;
            part.type = gptType(guid(entries, offset));
            // The name is 36 UTF-16LE units (72 bytes) starting at entry offset 56.
            part.name = utf16(entries, offset + 56, 36);
            report.partitions.add(part);
        }
    }

    /**
     * 0x07 is shared by NTFS and exFAT, so this label stays ambiguous and the signature probe
     * decides. Unknown types print as hex, e.g. 0x1C becomes "type 0x1C".
     */
    private static String mbrType(int type) {
        switch (type) {
            case 0x01:
                return "FAT12";
            case 0x04:
            case 0x06:
            case 0x0E:
                return "FAT16";
            case 0x0B:
            case 0x0C:
                return "FAT32";
            case 0x07:
                return "NTFS / exFAT";
            case 0x82:
                return "Linux swap";
            case 0x83:
                return "Linux";
            case 0xEE:
                return "GPT protective";
            case 0xEF:
                return "EFI System";
            case 0xFD:
                return "Linux RAID";
            default:
                return String.format(Locale.US, "type 0x%02X", type);
        }
    }

    /**
     * Compares against the uppercase text built by guid(); an unknown type GUID is returned as it
     * stands.
     */
    private static String gptType(String guid) {
        if (guid.equals("EBD0A0A2-B9E5-4433-87C0-68B6B72699C7")) {
            return "Basic data";
        }
        if (guid.equals("C12A7328-F81F-11D2-BA4B-00A0C93EC93B")) {
            return "EFI System";
        }
        if (guid.equals("0FC63DAF-8483-4772-8E79-3D69D8477DE4")) {
            return "Linux filesystem";
        }
        if (guid.equals("E3C9E316-0B5C-4DB8-817D-F92DF00215AE")) {
            return "Microsoft reserved";
        }
        if (guid.equals("21686148-6449-6E6F-744E-656564454649")) {
            return "BIOS boot";
        }
        if (guid.equals("0657FD6D-A4AB-43C4-84E5-0933C84B4F4F")) {
            return "Linux swap";
        }
        return guid;
    }

    /**
     * Reading 4096 bytes keeps the ext superblock magic at 1080 inside the buffer; an unreadable
     * start leaves filesystem empty.
     */
    private static void detectFilesystem(Device device, Partition part) throws IOException {
        byte[] boot = safeRead(device, part.startBytes, 4096);
        if (boot == null) {
            return;
        }
        part.filesystem = signature(boot, device, part);
    }

    /**
     * OEM names at offset 3 are tested first (exFAT, NTFS, BitLocker), then the FAT32 type string
     * at 82, FAT12/16 at 54, the ext magic 0xEF53 stored little-endian at 1080, and "LUKS" at 0.
     * It returns an empty string when nothing matches.
     */
    private static String signature(byte[] boot, Device device, Partition part) {
        if (matches(boot, 3, "EXFAT   ")) {
            return "exFAT";
        }
        if (matches(boot, 3, "NTFS    ")) {
            return "NTFS";
        }
        if (matches(boot, 3, "-FVE-FS-")) {
            return "BitLocker";
        }
        if (matches(boot, 82, "FAT32   ")) {
            return "FAT32";
        }
        if (matches(boot, 54, "FAT16   ")) {
            return "FAT16";
        }
        if (matches(boot, 54, "FAT12   ")) {
            return "FAT12";
        }
        if (boot.length >= 1082 && (boot[1080] & 0xFF) == 0x53 && (boot[1081] & 0xFF) == 0xEF) {
            return "ext2/3/4";
        }
        if (matches(boot, 0, "LUKS")) {
            return "LUKS";
        }
        return "";
    }

    private static void scanExFat(final Device device, final Partition part,
                                  ExFatReader.Options options, ExFatReader.Control control) {
        final long base = part.startBytes;
        // ExFatReader asks for offsets relative to the partition; the wrapper adds the partition
        // start and rounds each read out to whole sectors.
        part.exfat = ExFatReader.analyze(new ExFatReader.Bytes() {
            @Override
            public byte[] read(long offset, int length) throws IOException {
                return readAligned(device, base + offset, length);
            }
        }, options, control);
        if (part.exfat.valid) {
            part.label = part.exfat.label;
        }
    }

    /** Reads at any offset, rounding out to whole sectors underneath. */
    private static byte[] readAligned(Device device, long offset, int length) throws IOException {
        long sector = device.sectorSize();
        long start = offset - (offset % sector);
        long end = offset + length;
        int total = (int) (((end + sector - 1) / sector) * sector - start);
        byte[] raw = device.read(start, total);
        byte[] out = new byte[length];
        System.arraycopy(raw, (int) (offset - start), out, 0, length);
        return out;
    }

    /**
     * Free space is the drive size minus the summed partition sizes and an allowance for expected
     * gaps, clamped at 0.
     */
    private static void computeUnallocated(Report report) {
        List<Partition> sorted = new ArrayList<>(report.partitions);
        Collections.sort(sorted, new Comparator<Partition>() {
            @Override
            public int compare(Partition left, Partition right) {
                if (left.startBytes < right.startBytes) {
                    return -1;
                }
                return left.startBytes == right.startBytes ? 0 : 1;
            }
        });
        long coveredEnd = 0;
        long allocated = 0;
        for (Partition part : sorted) {
            allocated += part.sizeBytes;
            coveredEnd = Math.max(coveredEnd, part.startBytes + part.sizeBytes);
        }
        // The gap before the first partition counts up to 1 MiB; on GPT a further 33 sectors are
        // allowed for the backup header and entry array at the end. Example: a 1 GiB MBR drive
        // with one partition at 1 MiB sized 1 GiB − 2 MiB leaves 1 MiB unallocated.
        long expected = Math.min(MIB, sorted.isEmpty() ? 0 : sorted.get(0).startBytes);
        if ("GPT".equals(report.scheme)) {
            expected += report.sectorSize * 33L;
        }
        // Whatever is not the gaps and not the partitions is free (or reserved).
        report.unallocatedBytes = Math.max(0, report.diskBytes - allocated - expected);
    }

    /**
     * The exFAT note fires only when the volume falls short of the partition by more than 1 MiB.
     * Unallocated space is noted here only above 16 MiB, while describe prints its own line from 1
     * MiB.
     */
    private static void notes(Report report) {
        for (Partition part : report.partitions) {
            if (part.startBytes % 4096 != 0) {
                report.notes.add("Partition " + part.number
                        + " does not start on a 4 KiB boundary (slower writes on some drives).");
            }
            if (part.exfat != null && part.exfat.valid
                    && part.exfat.volumeBytes + MIB < part.sizeBytes) {
                report.notes.add("The exFAT file system of partition " + part.number
                        + " is smaller than its partition ("
                        + format(part.exfat.volumeBytes) + " of "
                        + format(part.sizeBytes) + ").");
            }
        }
        if (report.unallocatedBytes > 16 * MIB && report.partitions.size() > 0) {
            report.notes.add(format(report.unallocatedBytes)
                    + " of the drive is not part of any partition.");
        }
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit is TiB, so 1536 gives "1.5 KiB".
     * Plain bytes print without decimals, and negative sizes print "?".
     */
    public static String format(long bytes) {
        if (bytes < 0) {
            return "?";
        }
        double value = bytes;
        String[] units = {"B", "KiB", "MiB", "GiB", "TiB"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            return String.format(Locale.US, "%d B", bytes);
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Multi-line text for the dialog. */
    public static String describe(Report report, int maxImagesPerPartition) {
        StringBuilder text = new StringBuilder();
        if (report.error.length() > 0) {
            return text.append("Could not analyze the drive: ").append(report.error).append('\n').toString();
        }
        text.append("Drive: ").append(format(report.diskBytes))
                .append("  •  ").append("none".equals(report.scheme) ? "no partition table" : report.scheme)
                .append("  •  ").append(report.sectorSize).append("-byte sectors\n");
        if (report.ventoy != null && report.ventoy.layoutFound) {
            text.append("Ventoy ").append(report.ventoy.version.length() == 0 ? "(version unknown)" : report.ventoy.version)
                    .append(" is installed (").append(report.ventoy.gpt ? "GPT" : "MBR").append(")\n");
        }
        if (report.isoOnDisk.length() > 0) {
            text.append(report.isoOnDisk).append('\n');
        }

        for (Partition part : report.partitions) {
            text.append('\n')
                    .append("Partition ").append(part.number).append(":  ")
                    .append(format(part.sizeBytes));
            if (part.filesystem.length() > 0) {
                text.append("  •  ").append(part.filesystem);
            }
            if (part.label.length() > 0) {
                text.append("  \"").append(part.label).append('"');
            } else if (part.name.length() > 0) {
                text.append("  \"").append(part.name).append('"');
            }
            text.append("  •  ").append(part.type);
            if (part.bootable) {
                text.append("  •  active");
            }
            text.append('\n');

            if (part.exfat != null) {
                describeExFat(text, part.exfat, maxImagesPerPartition);
            }
        }

        if (report.unallocatedBytes > MIB) {
            text.append('\n').append("Not in any partition: ")
                    .append(format(report.unallocatedBytes)).append('\n');
        }
        for (String note : report.notes) {
            text.append('\n').append("• ").append(note);
        }
        return text.toString();
    }

    /**
     * A negative freeClusters means the free count is unknown; the percentage is rounded and
     * guarded against a zero total.
     */
    private static void describeExFat(StringBuilder text, ExFatReader.Info info, int maxImages) {
        if (!info.valid) {
            text.append("  exFAT could not be read: ").append(info.error).append('\n');
            return;
        }
        if (info.freeClusters >= 0) {
            long total = info.clusterCount * info.clusterBytes;
            text.append("  Used ").append(format(info.usedBytes()))
                    .append("  •  Free ").append(format(info.freeBytes()))
                    .append(" (").append(total == 0 ? 0 : Math.round(100.0 * info.freeBytes() / total)).append(" %)")
                    .append("  •  clusters ").append(format(info.clusterBytes)).append('\n');
        } else {
            text.append("  Free space could not be read.\n");
        }
        text.append("  ").append(info.filesSeen).append(" files, ")
                .append(info.directoriesSeen).append(" folders");
        if (info.truncated) {
            text.append(info.cancelled ? " (stopped)" : " (scan limit reached)");
        }
        text.append('\n');

        if (info.images.isEmpty()) {
            text.append("  No ISO / IMG / WIM / VHD files found.\n");
            return;
        }
        // Sorts a copy case-insensitively by path, leaving info.images in its original order.
        List<ExFatReader.Found> images = new ArrayList<>(info.images);
        Collections.sort(images, new Comparator<ExFatReader.Found>() {
            @Override
            public int compare(ExFatReader.Found left, ExFatReader.Found right) {
                return left.path.compareToIgnoreCase(right.path);
            }
        });
        long totalSize = 0;
        for (ExFatReader.Found image : images) {
            totalSize += image.size;
        }
        text.append("  ").append(images.size()).append(" boot images, ")
                .append(format(totalSize)).append(" in total:\n");
        int shown = Math.min(maxImages, images.size());
        for (int i = 0; i < shown; i++) {
            text.append("    ").append(images.get(i).path)
                    .append("  (").append(format(images.get(i).size)).append(")\n");
        }
        if (images.size() > shown) {
            text.append("    ... and ").append(images.size() - shown).append(" more\n");
        }
    }

    /**
     * Reads reaching past the end of the drive and IOExceptions both give null; runtime exceptions
     * still reach analyze.
     */
    private static byte[] safeRead(Device device, long offset, int length) {
        try {
            if (offset + length > device.sizeBytes()) {
                return null;
            }
            return readAligned(device, offset, length);
        } catch (IOException error) {
            return null;
        }
    }

    /**
     * Compares each byte with the character cast to byte, which suits the ASCII markers used here;
     * a range past the end gives false.
     */
    private static boolean matches(byte[] data, int offset, String text) {
        if (data == null || offset + text.length() > data.length) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (data[offset + i] != (byte) text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unsigned little-endian value held in a long, e.g. bytes 00 08 00 00 give 2048.
     */
    private static long le32(byte[] data, int offset) {
        return (data[offset] & 0xFFL)
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24);
    }

    private static long le64(byte[] data, int offset) {
        return le32(data, offset) | (le32(data, offset + 4) << 32);
    }

    /**
     * The first three GUID groups are stored little-endian and the last eight bytes in order,
     * which is how the mixed-endian on-disk layout becomes the standard uppercase text.
     */
    private static String guid(byte[] data, int offset) {
        return String.format(Locale.US,
                "%08X-%04X-%04X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                le32(data, offset),
                (data[offset + 4] & 0xFF) | ((data[offset + 5] & 0xFF) << 8),
                (data[offset + 6] & 0xFF) | ((data[offset + 7] & 0xFF) << 8),
                data[offset + 8] & 0xFF, data[offset + 9] & 0xFF,
                data[offset + 10] & 0xFF, data[offset + 11] & 0xFF, data[offset + 12] & 0xFF,
                data[offset + 13] & 0xFF, data[offset + 14] & 0xFF, data[offset + 15] & 0xFF);
    }

    /**
     * Stops at the first zero unit; each unit is appended as one char, so surrogate pairs pass
     * through as pairs.
     */
    private static String utf16(byte[] data, int offset, int chars) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < chars; i++) {
            int unit = (data[offset + i * 2] & 0xFF) | ((data[offset + i * 2 + 1] & 0xFF) << 8);
            if (unit == 0) {
                break;
            }
            text.append((char) unit);
        }
        return text.toString();
    }
}
