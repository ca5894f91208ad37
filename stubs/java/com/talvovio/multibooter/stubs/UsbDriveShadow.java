/*
 * STAND-IN for a USB flash drive plugged into the phone (there is no USB host here): a Robolectric
 * shadow of UsbDeviceConnection that answers USB mass storage Bulk-Only Transport with SCSI
 * INQUIRY, TEST UNIT READY, READ CAPACITY (10/16) and READ (10) from a disk image file, 512-byte
 * blocks. plugIn adds such a device through Robolectric's ShadowUsbManager. Registered for the
 * tests and the start in src/test/resources/robolectric.properties.
 */
package com.talvovio.multibooter.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbDeviceConnection.class)
public class UsbDriveShadow {

    private static final int BLOCK = 512;
    private static final Map<String, File> IMAGES = new ConcurrentHashMap<>();
    private static int plugged;

    @RealObject
    private UsbDeviceConnection real;

    /** The data stage still to be read by the host, then the status wrapper. */
    private byte[] data = new byte[0];
    private int dataAt;
    private byte[] status;

    /** Plugs in a drive whose blocks are the image file's, with or without USB permission. */
    public static UsbDevice plugIn(Context context, File image, boolean permission) {
        String name = "/dev/bus/usb/001/" + String.format("%03d", ++plugged + 1);
        UsbInterface storage = new UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        storage.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {storage});
        UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Stand-in",
                image.getName(), "1.00", new UsbConfiguration[] {configuration}, "1", false, false,
                false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        IMAGES.put(name, image);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return command(Arrays.copyOfRange(buffer, offset, offset + length)) ? length : -1;
        }
        byte[] source;
        int from;
        if (dataAt < data.length) {
            source = data;
            from = dataAt;
        } else if (status != null) {
            source = status;
            from = 0;
            status = null;
        } else {
            return -1;
        }
        int count = Math.min(length, source.length - from);
        System.arraycopy(source, from, buffer, offset, count);
        if (source == data) dataAt += count;
        return count;
    }

    /** Takes a command block wrapper, runs its SCSI command and queues the data and status. */
    private boolean command(byte[] cbw) {
        ByteBuffer in = ByteBuffer.wrap(cbw).order(ByteOrder.LITTLE_ENDIAN);
        if (cbw.length != 31 || in.getInt(0) != 0x43425355) return false;
        int tag = in.getInt(4);
        int wanted = in.getInt(8);
        byte[] cdb = Arrays.copyOfRange(cbw, 15, 15 + (cbw[14] & 0x1F));
        byte[] answer = null;
        try {
            answer = scsi(cdb);
        } catch (IOException e) {
            answer = null;
        }
        boolean good = answer != null;
        data = good ? Arrays.copyOf(answer, Math.max(0, wanted)) : new byte[0];
        dataAt = 0;
        status = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x53425355).putInt(tag).putInt(good ? 0 : wanted).put((byte) (good ? 0 : 1)).array();
        return true;
    }

    /** The data a SCSI command answers with, or null for a failed command. */
    private byte[] scsi(byte[] cdb) throws IOException {
        File image = IMAGES.get(((UsbDevice) ReflectionHelpers.getField(real, "mDevice")).getDeviceName());
        long blocks = image.length() / BLOCK;
        ByteBuffer out;
        switch (cdb[0] & 0xFF) {
            case 0x12:  // INQUIRY: a removable direct-access device
                out = ByteBuffer.allocate(36).put(0, (byte) 0).put(1, (byte) 0x80).put(2, (byte) 4)
                        .put(3, (byte) 2).put(4, (byte) 31);
                out.position(8);
                out.put(("STANDIN " + "Virtual drive   " + "1.00").getBytes("US-ASCII"));
                return out.array();
            case 0x00:  // TEST UNIT READY
                return blocks > 0 ? new byte[0] : null;
            case 0x25:  // READ CAPACITY (10)
                return ByteBuffer.allocate(8).putInt((int) Math.min(blocks - 1, 0xFFFFFFFFL)).putInt(BLOCK).array();
            case 0x9E:  // READ CAPACITY (16)
                return ByteBuffer.allocate(32).putLong(blocks - 1).putInt(BLOCK).array();
            case 0x28:  // READ (10)
                ByteBuffer cb = ByteBuffer.wrap(cdb);
                long lba = cb.getInt(2) & 0xFFFFFFFFL;
                int count = cb.getShort(7) & 0xFFFF;
                if (lba + count > blocks) return null;
                byte[] read = new byte[count * BLOCK];
                try (RandomAccessFile file = new RandomAccessFile(image, "r")) {
                    file.seek(lba * BLOCK);
                    file.readFully(read);
                }
                return read;
            default:
                return null;
        }
    }
}
