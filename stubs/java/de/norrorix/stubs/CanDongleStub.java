package de.norrorix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB-C CAN dongle, a device that can't be had here: an Espressif device with a
 * CDC control interface and a data interface with bulk IN and OUT endpoints, plugged into
 * Robolectric's USB manager. As the shadow of the app's UsbDeviceConnection it carries the lines
 * the dongle sends (bulk IN) and keeps what the app writes (bulk OUT); unplugging it sends the
 * system's detach broadcast.
 */
@Implements(UsbDeviceConnection.class)
public class CanDongleStub {
    private static final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    private static final ByteArrayOutputStream outgoing = new ByteArrayOutputStream();
    private static volatile boolean open;
    private static UsbDevice device;

    /** Plugs the dongle in, with the app's USB permission already granted or not. */
    public static UsbDevice plugIn(Context context, boolean permissionGranted) {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CAN", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x303A, 0x1001, 0, 0, 0, "Espressif", "CAN Dongle",
                "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permissionGranted);
        return device;
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** The user's answer to the permission dialog, as the system broadcasts it. */
    public static void answerPermission(Context context, boolean granted) {
        if (granted) shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent("de.norrorix.USB_PERMISSION").setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    /** Text the dongle sends to the app. */
    public static void send(String text) {
        incoming.add(text.getBytes(StandardCharsets.UTF_8));
    }

    /** What the app has written to the dongle. */
    public static synchronized String received() {
        return new String(outgoing.toByteArray(), StandardCharsets.UTF_8);
    }

    public static boolean isOpen() {
        return open;
    }

    public static void unplug(Context context) {
        shadowOf(usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        open = true;
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (CanDongleStub.class) {
                outgoing.write(buffer, 0, length);
            }
            return length;
        }
        byte[] chunk;
        try {
            chunk = incoming.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (chunk == null) return -1;
        System.arraycopy(chunk, 0, buffer, 0, Math.min(length, chunk.length));
        return Math.min(length, chunk.length);
    }

    @Implementation
    protected void close() {
        open = false;
    }
}
