/*
 * Rebuilds a target file from a source file and a VCDIFF delta. decode checks the magic and header
 * indicator, rejects secondary compression and custom code tables, skips any application header,
 * then decodes windows one after another into one output. Each window cuts its data, instruction
 * and address sections into separate bounded Readers. It runs opcodes through RFC 3284's default
 * code table, built once in the static block, and keeps fresh near and same address caches per
 * window. Every window is checked for length (at most 16 MiB, as xdelta3 allows) and, when
 * present, an Adler-32 checksum. Any malformed input ends in an IOException from Reader's bounds
 * checks or the explicit tests.
 */
package com.talvovio.multibooter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;

/**
 * A decoder for VCDIFF (RFC 3284) deltas that copy from a source file.
 */
public final class VcdiffDecoder {

    private VcdiffDecoder() {
    }

    /** Apply {@code delta} to {@code source} and return the result. */
    public static byte[] decode(byte[] source, byte[] delta) throws IOException {
        Reader in = new Reader(delta, 0, delta.length);
        // Five bytes are needed: four magic and version bytes plus the header indicator read next.
        if (in.remaining() < 5 || in.u8() != 0xD6 || in.u8() != 0xC3 || in.u8() != 0xC4 || in.u8() != 0x00) {
            throw new IOException("Not a VCDIFF delta.");
        }
        int hdrIndicator = in.u8();
        if ((hdrIndicator & 1) != 0) {
            throw new IOException("Secondary compression is not supported.");
        }
        if ((hdrIndicator & 2) != 0) {
            throw new IOException("Custom code tables are not supported.");
        }
        if ((hdrIndicator & 4) != 0) {
            // varint may exceed remaining, and skip turns that into an IOException.
            in.skip(in.varint()); // application header, ignored
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The delta has no window count. Windows are read until the bytes run out, and each
        // window's output is appended in order.
        while (in.remaining() > 0) {
            decodeWindow(in, source, out);
        }
        return out.toByteArray();
    }

    private static void decodeWindow(Reader stream, byte[] source, ByteArrayOutputStream out) throws IOException {
        int winIndicator = stream.u8();
        if ((winIndicator & 2) != 0) {
            throw new IOException("VCD_TARGET windows are not supported.");
        }
        // Without a source segment srcLen stays 0, so every COPY address points into this window's
        // own target.
        int srcLen = 0;
        int srcPos = 0;
        if ((winIndicator & 1) != 0) {
            srcLen = stream.varintInt();
            srcPos = stream.varintInt();
            if (srcPos < 0 || srcLen < 0 || (long) srcPos + srcLen > source.length) {
                throw new IOException("Delta refers outside the source.");
            }
        }

        // Length of the rest of the window. deltaEnd is later used to check that the three
        // sections end exactly there.
        int deltaLen = stream.varintInt();
        if (deltaLen > stream.remaining()) {
            throw new IOException("Truncated delta.");
        }
        int deltaEnd = stream.position() + deltaLen;
        int tgtLen = stream.varintInt();
        // xdelta3 writes no larger target window and refuses one when decoding; refusing it here
        // keeps a corrupt length from allocating up to 2 GiB below.
        if (tgtLen > MAX_WINDOW) {
            throw new IOException("Target window too large.");
        }

        // Delta indicator. Any compressed-section flag is refused.
        if (stream.u8() != 0) {
            throw new IOException("Compressed sections are not supported.");
        }
        int dataLen = stream.varintInt();
        int instLen = stream.varintInt();
        int addrLen = stream.varintInt();

        long checksum = -1;
        if ((winIndicator & 4) != 0) {
            // A set bit 4 adds a 4-byte big-endian Adler-32 of the target, checked after decoding.
            checksum = stream.u32();
        }

        // The sections follow one another in the order data, instructions, addresses, and each
        // slice moves stream past its section.
        Reader data = stream.slice(dataLen);
        Reader inst = stream.slice(instLen);
        Reader addr = stream.slice(addrLen);

        if (stream.position() != deltaEnd) {
            throw new IOException("Corrupt window layout.");
        }

        byte[] target = new byte[tgtLen];
        int tpos = 0;
        // Caches start empty for each window. nextSlot fills the near cache round-robin.
        int[] nearCache = new int[NEAR_SIZE];
        int nextSlot = 0;
        int[] sameCache = new int[SAME_SIZE * 256];

        while (inst.remaining() > 0) {
            int opcode = inst.u8();
            // Each opcode holds up to two instructions. Slot 1 is used only by the combined
            // ADD/COPY and COPY/ADD entries, and unused slots are NOOP.
            for (int slot = 0; slot < 2; slot++) {
                int instType = slot == 0 ? TYPE1[opcode] : TYPE2[opcode];
                int size = slot == 0 ? SIZE1[opcode] : SIZE2[opcode];
                int mode = slot == 0 ? MODE1[opcode] : MODE2[opcode];

                if (instType == T_NOOP) {
                    continue;
                }

                // A table size of 0 means the size follows as a varint in the instruction section.
                // The RUN opcode and each mode's first COPY opcode always work this way.
                if (size == 0) {
                    size = inst.varintInt();
                }
                // Instructions can never write past tgtLen, which also keeps the RUN and COPY
                // loops inside target.
                if (size < 0 || size > tgtLen - tpos) {
                    throw new IOException("Instruction overruns the window.");
                }

                if (instType == T_ADD) {
                    data.read(target, tpos, size);
                } else if (instType == T_RUN) {
                    int b = data.u8();
                    for (int i = 0; i < size; i++) {
                        target[tpos + i] = (byte) b;
                    }
                } else { // COPY
                    // Source segment and target share one address space: source bytes take [0,
                    // srcLen) and target bytes follow. With srcLen 100 and tpos 20, here is 120.
                    int here = srcLen + tpos;
                    int copyFrom;
                    // Mode 0 is an absolute address, mode 1 counts back from here, modes 2 to 5
                    // add to a near-cache entry, and modes 6 to 8 pick a same-cache entry with one
                    // byte.
                    if (mode == 0) {
                        copyFrom = addr.varintInt();
                    } else if (mode == 1) {
                        copyFrom = here - addr.varintInt();
                    } else if (mode < 6) {
                        copyFrom = nearCache[mode - 2] + addr.varintInt();
                    } else {
                        int offset = addr.u8();
                        copyFrom = sameCache[(mode - 6) * 256 + offset];
                    }
                    // A copy must start before the current position, so it reads only source bytes
                    // or target bytes already decoded.
                    if (copyFrom < 0 || copyFrom >= here) {
                        throw new IOException("Bad COPY address.");
                    }

                    // Every decoded COPY address goes into both caches, so later instructions
                    // decode the same addresses the encoder had.
                    nearCache[nextSlot] = copyFrom;
                    nextSlot = (nextSlot + 1) % NEAR_SIZE;
                    sameCache[copyFrom % (SAME_SIZE * 256)] = copyFrom;

                    // Copies may overlap the region they are producing, byte by byte.
                    for (int i = 0; i < size; i++) {
                        int p = copyFrom + i;
                        // An address at or past srcLen reads target bytes written earlier in this
                        // loop. A copy from here - 1 of size 5 therefore repeats the previous byte
                        // five times.
                        target[tpos + i] = (p < srcLen) ? source[srcPos + p] : target[p - srcLen];
                    }
                }
                tpos += size;
            }
        }

        if (tpos != tgtLen) {
            throw new IOException("Window decoded to the wrong length.");
        }
        // u32 yields 0 to 2^32 - 1, so -1 can only mean no checksum.
        if (checksum >= 0) {
            Adler32 a32 = new Adler32();
            a32.update(target, 0, tgtLen);
            if (a32.getValue() != checksum) {
                throw new IOException("Checksum mismatch (corrupt delta).");
            }
        }
        out.write(target, 0, tgtLen);
    }

    /** xdelta3's hard maximum window size, 16 MiB. */
    private static final int MAX_WINDOW = 1 << 24;
    private static final int NEAR_SIZE = 4;
    private static final int SAME_SIZE = 3;
    private static final int T_NOOP = 0, T_ADD = 1, T_RUN = 2, T_COPY = 3;

    /**
     * Opcode lookup tables. Entries left at zero mean NOOP with size 0, the case for every unused
     * second slot.
     */
    private static final int[] TYPE1 = new int[256];
    private static final int[] SIZE1 = new int[256];
    private static final int[] MODE1 = new int[256];
    private static final int[] TYPE2 = new int[256];
    private static final int[] SIZE2 = new int[256];
    private static final int[] MODE2 = new int[256];

    static {
        // Fills all 256 opcodes in the standard order: 1 RUN, 18 ADD, 144 COPY (16 per mode), 72
        // ADD+COPY for modes 0 to 5, 12 ADD+COPY for modes 6 to 8, and 9 COPY+ADD.
        int i = 0;
        TYPE1[i++] = T_RUN;
        for (int s = 0; s <= 17; s++) {
            TYPE1[i++] = T_ADD;
            SIZE1[i - 1] = s;
        }
        for (int m = 0; m <= 8; m++) {
            TYPE1[i++] = T_COPY;
            MODE1[i - 1] = m;
            for (int s = 4; s <= 18; s++) {
                TYPE1[i++] = T_COPY;
                SIZE1[i - 1] = s;
                MODE1[i - 1] = m;
            }
        }
        for (int m = 0; m <= 5; m++) {
            for (int a = 1; a <= 4; a++) {
                for (int c = 4; c <= 6; c++) {
                    TYPE1[i] = T_ADD;
                    SIZE1[i] = a;
                    TYPE2[i] = T_COPY;
                    SIZE2[i] = c;
                    MODE2[i] = m;
                    i++;
                }
            }
        }
        for (int m = 6; m <= 8; m++) {
            for (int a = 1; a <= 4; a++) {
                TYPE1[i] = T_ADD;
                SIZE1[i] = a;
                TYPE2[i] = T_COPY;
                SIZE2[i] = 4;
                MODE2[i] = m;
                i++;
            }
        }
        for (int m = 0; m <= 8; m++) {
            TYPE1[i] = T_COPY;
            SIZE1[i] = 4;
            MODE1[i] = m;
            TYPE2[i] = T_ADD;
            SIZE2[i] = 1;
            i++;
        }
    }

    /** Sequential reader over a bounded region of the delta. */
    private static final class Reader {
        private final byte[] data;
        private int pos;
        private final int end;

        Reader(byte[] data, int start, int end) {
            this.data = data;
            this.pos = start;
            this.end = end;
        }

        int position() {
            return pos;
        }

        int remaining() {
            return end - pos;
        }

        int u8() throws IOException {
            if (pos >= end) {
                throw new IOException("Unexpected end of delta.");
            }
            // Masked to 0 to 255, so callers can compare with unsigned constants.
            return data[pos++] & 0xFF;
        }

        long u32() throws IOException {
            long value = 0;
            for (int i = 0; i < 4; i++) {
                // Big-endian, four bytes.
                value = (value << 8) | u8();
            }
            return value;
        }

        long varint() throws IOException {
            long value = 0;
            for (int i = 0; i < 9; i++) {
                int b = u8();
                // Base-128 big-endian digits, where a set high bit means more follow. For example,
                // 0x81 0x00 decodes to 128. More than nine bytes is treated as corrupt.
                value = (value << 7) | (b & 0x7F);
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
            throw new IOException("Bad integer in delta.");
        }

        int varintInt() throws IOException {
            long v = varint();
            // Sizes and addresses are used as array indices, so any value above int range is
            // rejected.
            if (v > Integer.MAX_VALUE) {
                throw new IOException("Value too large.");
            }
            return (int) v;
        }

        void skip(long n) throws IOException {
            if (n < 0 || n > remaining()) {
                throw new IOException("Unexpected end of delta.");
            }
            pos += (int) n;
        }

        void read(byte[] out, int offset, int len) throws IOException {
            if (len > remaining()) {
                throw new IOException("Unexpected end of data section.");
            }
            System.arraycopy(data, pos, out, offset, len);
            pos += len;
        }

        Reader slice(int len) throws IOException {
            if (len < 0 || len > remaining()) {
                throw new IOException("Unexpected end of delta.");
            }
            // The slice shares the array but is bounded by its own end, and the parent moves past
            // it.
            Reader sub = new Reader(data, pos, pos + len);
            pos += len;
            return sub;
        }
    }
}
