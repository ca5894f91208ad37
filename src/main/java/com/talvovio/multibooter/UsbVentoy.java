/*
 * Reads a USB drive plugged into the phone: USB mass storage Bulk-Only Transport with the SCSI
 * commands INQUIRY, TEST UNIT READY, READ CAPACITY (10, then 16 for large drives) and READ (10),
 * over UsbManager and UsbDeviceConnection. open returns 0 or a negative code with the reason in
 * getLastError; readData returns null on failure.
 */
package com.talvovio.multibooter;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class UsbVentoy {

    private static final int CBW_SIGNATURE = 0x43425355;
    private static final int CSW_SIGNATURE = 0x53425355;
    private static final int TIMEOUT_MS = 5000;
    /** Bytes per bulk transfer, and the most blocks one READ (10) asks for. */
    private static final int CHUNK = 16384;
    /**
     * A READ (10) asks for at most this much: 128 blocks of 512 bytes, or 16 blocks of 4096 bytes.
     */
    private static final int MAX_READ_BYTES = 64 * 1024;

    private final UsbManager manager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    /**
     * Incremented for each command, and the matching CSW must return the same value.
     */
    private int tag;
    private int blockSize;
    private long blockCount;
    private String lastError = "";

    public UsbVentoy(Context context) {
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public boolean hasPermission(UsbDevice device) {
        return manager != null && manager.hasPermission(device);
    }

    public String getLastError() {
        return lastError;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public long getBlockCount() {
        return blockCount;
    }

    public int open(UsbDevice device) {
        close();
        // Takes the first interface of the mass storage class with protocol 0x50 that has both a
        // bulk IN and a bulk OUT endpoint; in and out are reset for each candidate so that a
        // partial match does not carry over.
        for (int i = 0; i < device.getInterfaceCount() && usbInterface == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE
                    || candidate.getInterfaceProtocol() != 0x50) continue;
            in = out = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                // Any bulk endpoint that is not IN is taken as OUT; if there are several, the last
                // one in each direction is kept.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) usbInterface = candidate;
        }
        if (usbInterface == null) return fail(-1, "Not a USB mass storage (Bulk-Only) device.");
        connection = manager.openDevice(device);
        if (connection == null) return fail(-2, "The device could not be opened.");
        if (!connection.claimInterface(usbInterface, true)) {
            return fail(-3, "The USB interface could not be claimed.");
        }
        byte[] inquiry = new byte[36];
        // INQUIRY with an allocation length of 36; its data is read but not examined.
        if (!command(new byte[] {0x12, 0, 0, 0, 36, 0}, inquiry, 36)) return fail(-4, "INQUIRY failed.");
        boolean ready = false;
        for (int attempt = 0; attempt < 5 && !ready; attempt++) {
            // TEST UNIT READY is an all-zero 6-byte CDB with no data stage, retried up to five
            // times with no pause between tries.
            ready = command(new byte[6], null, 0);
        }
        if (!ready) return fail(-5, "The drive is not ready (no medium?).");
        byte[] capacity = new byte[8];
        if (!command(new byte[] {0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0}, capacity, 8)) {
            return fail(-6, "READ CAPACITY failed.");
        }
        // ByteBuffer defaults to big-endian, which matches the SCSI capacity data: the last LBA,
        // then the block length.
        ByteBuffer big = ByteBuffer.wrap(capacity);
        long lastLba = big.getInt(0) & 0xFFFFFFFFL;
        blockSize = big.getInt(4);
        // A last LBA of 0xFFFFFFFF means the 10-byte form cannot report the size, so READ CAPACITY
        // (16) is sent with service action 0x10 and an allocation length of 32 in byte 13.
        if (lastLba == 0xFFFFFFFFL) {
            byte[] capacity16 = new byte[32];
            byte[] cdb = new byte[16];
            cdb[0] = (byte) 0x9E;
            cdb[1] = 0x10;
            cdb[13] = 32;
            if (!command(cdb, capacity16, 32)) return fail(-6, "READ CAPACITY (16) failed.");
            big = ByteBuffer.wrap(capacity16);
            lastLba = big.getLong(0);
            blockSize = big.getInt(8);
        }
        if (blockSize <= 0) return fail(-7, "The drive reports no block size.");
        // The drive reports its last LBA, so a value of 1999 means 2000 blocks.
        blockCount = lastLba + 1;
        lastError = "";
        return 0;
    }

    /** Reads count blocks from lba, or null with the reason in getLastError. */
    public byte[] readData(long lba, int count) {
        if (connection == null) {
            lastError = "The drive is not open.";
            return null;
        }
        // READ (10) carries a 32-bit LBA, so a read that reaches past block 2^32 is refused even
        // on a larger drive.
        if (lba < 0 || count < 0 || lba + count > blockCount || lba + count > 0x100000000L) {
            lastError = "Read past the end of the drive.";
            return null;
        }
        byte[] result = new byte[count * blockSize];
        // Gives 128 blocks per command for 512-byte blocks and 16 for 4096-byte blocks; blocks
        // larger than 64 KiB are read one at a time.
        int perCommand = Math.max(1, MAX_READ_BYTES / blockSize);
        for (int done = 0; done < count; ) {
            int blocks = Math.min(perCommand, count - done);
            long at = lba + done;
            // The LBA goes big-endian into bytes 2 to 5 and the block count into bytes 7 and 8.
            byte[] cdb = {0x28, 0, (byte) (at >> 24), (byte) (at >> 16), (byte) (at >> 8), (byte) at,
                    0, (byte) (blocks >> 8), (byte) blocks, 0};
            byte[] data = new byte[blocks * blockSize];
            if (!command(cdb, data, data.length)) {
                lastError = "READ (10) failed at block " + at + ".";
                return null;
            }
            System.arraycopy(data, 0, result, done * blockSize, data.length);
            done += blocks;
        }
        return result;
    }

    /**
     * Also works when nothing is open, which is why open calls it first to drop any earlier
     * connection.
     */
    public void close() {
        if (connection != null) {
            if (usbInterface != null) connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        usbInterface = null;
    }

    /** One Bulk-Only command: CBW, optional data-in stage, CSW; true when the status is good. */
    private boolean command(byte[] cdb, byte[] data, int length) {
        ByteBuffer cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        int sent = ++tag;
        // The length field is the size of the data-in stage; flag 0x80 (device to host) is set
        // only when data is expected, and LUN 0 is always addressed.
        cbw.putInt(CBW_SIGNATURE).putInt(sent).putInt(length).put((byte) (length > 0 ? 0x80 : 0))
                .put((byte) 0).put((byte) cdb.length).put(cdb);
        if (connection.bulkTransfer(out, cbw.array(), 31, TIMEOUT_MS) != 31) return false;
        // Reads the data stage in CHUNK-sized pieces, and a short transfer simply continues at the
        // new offset; data must hold at least length bytes, and it may be null only when length is
        // 0.
        for (int done = 0; done < length; ) {
            byte[] chunk = new byte[Math.min(CHUNK, length - done)];
            int read = connection.bulkTransfer(in, chunk, chunk.length, TIMEOUT_MS);
            if (read <= 0) return false;
            System.arraycopy(chunk, 0, data, done, read);
            done += read;
        }
        byte[] csw = new byte[13];
        if (connection.bulkTransfer(in, csw, 13, TIMEOUT_MS) != 13) return false;
        ByteBuffer status = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN);
        // Succeeds only when the CSW carries the signature, echoes this command's tag and has
        // status 0.
        return status.getInt(0) == CSW_SIGNATURE && status.getInt(4) == sent && csw[12] == 0;
    }

    /**
     * Each failure in open goes through here, so a failed open leaves no interface claimed and no
     * connection open.
     */
    private int fail(int code, String message) {
        lastError = message;
        close();
        return code;
    }
}
