/*
 * Connects to a USB serial device, asking the user for permission when needed, and turns its input
 * into line events for JavaScript. A device with the Espressif vendor id is preferred; otherwise
 * the first device with a bulk IN/OUT pair is used. connect finds the device and calls openDevice,
 * either directly or from the permission broadcast. openDevice claims the interfaces, sends CDC
 * line settings, stores the connection in shared fields and starts a daemon read thread that emits
 * "usbLine" events, while write sends UTF-8 text on the OUT endpoint. closeActiveConnection stops
 * the reader and clears every field; it runs on disconnect, when the active device is detached
 * (which also emits "usbDisconnected"), before each new open, and on destroy.
 */
package de.norrorix;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Capacitor plugin for USB-C to CAN serial dongles (Espressif VID 0x303A).
 */
@CapacitorPlugin(name = "UsbSerial")
public class UsbSerialPlugin extends Plugin {

    private static final String TAG = "UsbSerialPlugin";
    /**
     * Devices with this vendor id are picked before any other attached device, whatever their
     * interfaces.
     */
    private static final int ESPRESSIF_VENDOR_ID = 0x303A;
    /**
     * Custom broadcast action used only for the permission reply; the intent is limited to this
     * app's package.
     */
    private static final String ACTION_USB_PERMISSION = "de.norrorix.USB_PERMISSION";

    private UsbManager usbManager;
    /**
     * Connection, device, interfaces and endpoints are set together in openDevice and cleared
     * together in closeActiveConnection. The read loop and write copy them into locals first,
     * because another thread can null them.
     */
    private UsbDeviceConnection connection;
    private UsbDevice activeDevice;

    private UsbInterface dataInterface;
    private UsbInterface controlInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    private Thread readThread;
    /**
     * Cleared to ask the read thread to stop. The thread checks it on every loop turn, so it
     * notices within about one 200 ms read timeout.
     */
    private final AtomicBoolean reading = new AtomicBoolean(false);
    private BroadcastReceiver usbReceiver;

    @Override
    public void load() {
        super.load();
        // getSystemService may return null on devices without USB host support; connect rejects in
        // that case.
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        registerUsbReceiver();
    }

    @Override
    protected void handleOnDestroy() {
        // The connection is closed before the receiver is unregistered. An unregister failure,
        // such as a receiver that is no longer registered, is ignored.
        closeActiveConnection();
        if (usbReceiver != null) {
            try {
                getContext().unregisterReceiver(usbReceiver);
            } catch (Exception ignore) {
            }
            usbReceiver = null;
        }
        super.handleOnDestroy();
    }

    private void registerUsbReceiver() {
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Only detaching the device this plugin has open triggers cleanup. Other devices,
                // or a detach with nothing open, are ignored, and devices are compared by device
                // id.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null && activeDevice != null && device.getDeviceId() == activeDevice.getDeviceId()) {
                        closeActiveConnection();
                        JSObject ret = new JSObject();
                        ret.put("reason", "detached");
                        notifyListeners("usbDisconnected", ret);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Android 13 added the export flag for runtime receivers. NOT_EXPORTED still lets the
        // system's detach broadcast through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * Finds an attached Espressif USB device or any compatible CDC/Bulk device.
     */
    private UsbDevice findCandidateDevice() {
        if (usbManager == null) {
            return null;
        }

        // Returns null when there is no manager or no attached device, which connect reports as no
        // dongle detected.
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            return null;
        }

        // 1. Check for Espressif devices first
        for (UsbDevice device : deviceList.values()) {
            // With several Espressif devices, the map's iteration order decides which one is
            // returned.
            if (device.getVendorId() == ESPRESSIF_VENDOR_ID) {
                return device;
            }
        }

        // 2. Fallback: Check for CDC/Bulk compatible devices
        for (UsbDevice device : deviceList.values()) {
            if (hasBulkPair(device)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Returns true when a single interface has both a bulk IN and a bulk OUT endpoint; a pair
     * split across two interfaces does not count. openDevice uses the same rule to pick the data
     * interface.
     */
    private boolean hasBulkPair(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            boolean hasIn = false;
            boolean hasOut = false;

            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        hasIn = true;
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        hasOut = true;
                    }
                }
            }
            if (hasIn && hasOut) {
                return true;
            }
        }
        return false;
    }

    @PluginMethod
    public void connect(PluginCall call) {
        if (usbManager == null) {
            call.reject("USB Host is not available on this device");
            return;
        }

        UsbDevice candidate = findCandidateDevice();
        if (candidate == null) {
            call.reject("No USB-C CAN dongle detected");
            return;
        }

        // If permission is already granted, the device opens at once. Otherwise a one-off receiver
        // waits for the system's answer to the permission dialog.
        if (usbManager.hasPermission(candidate)) {
            openDevice(candidate, call);
            return;
        }

        BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    try {
                        // The receiver unregisters itself on the first matching broadcast, so each
                        // connect call handles exactly one reply.
                        context.unregisterReceiver(this);
                    } catch (Exception ignore) {
                    }

                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    UsbDevice targetDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Either the grant extra or a fresh hasPermission check counts as granted. If
                    // the broadcast carries no device, the candidate found earlier is opened.
                    boolean hasPerm = (targetDevice != null && usbManager.hasPermission(targetDevice))
                            || (candidate != null && usbManager.hasPermission(candidate));

                    if (granted || hasPerm) {
                        openDevice(targetDevice != null ? targetDevice : candidate, call);
                    } else {
                        call.reject("USB permission denied");
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(permissionReceiver, filter);
        }

        Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
        permissionIntent.setPackage(getContext().getPackageName());
        // From Android 12 FLAG_MUTABLE is needed because the system adds the device and grant
        // extras to this intent. Request code 0 with UPDATE_CURRENT makes repeated connects reuse
        // one PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent permissionPendingIntent = PendingIntent.getBroadcast(getContext(), 0, permissionIntent, flags);
        usbManager.requestPermission(candidate, permissionPendingIntent);
    }

    private void openDevice(UsbDevice device, PluginCall call) {
        // Any previous connection is closed first, so setup always starts from cleared fields.
        closeActiveConnection();

        UsbInterface targetDataIface = null;
        UsbInterface targetControlIface = null;
        UsbEndpoint targetIn = null;
        UsbEndpoint targetOut = null;

        // Parse interfaces to find bulk IN and OUT endpoints
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            // The last communication-class interface seen before the loop stops becomes the
            // control interface; it may be the data interface itself.
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                targetControlIface = iface;
            }

            UsbEndpoint bulkIn = null;
            UsbEndpoint bulkOut = null;
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkIn = ep;
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        bulkOut = ep;
                    }
                }
            }

            // The first interface that has both bulk directions is used. If an interface has
            // several endpoints in one direction, the last one found wins.
            if (bulkIn != null && bulkOut != null) {
                targetDataIface = iface;
                targetIn = bulkIn;
                targetOut = bulkOut;
                break;
            }
        }

        if (targetDataIface == null || targetIn == null || targetOut == null) {
            call.reject("Compatible USB serial interface not found on device");
            return;
        }

        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) {
            call.reject("Failed to open USB device connection");
            return;
        }

        // Claim interfaces
        if (targetControlIface != null && targetControlIface != targetDataIface) {
            conn.claimInterface(targetControlIface, true);
        }
        if (!conn.claimInterface(targetDataIface, true)) {
            conn.close();
            call.reject("Failed to claim USB data interface");
            return;
        }

        // Set common baud rate line (115200 8N1)
        int interfaceNumber = targetControlIface != null ? targetControlIface.getId() : targetDataIface.getId();
        
        // Set DTR and RTS lines high (SET_CONTROL_LINE_STATE request 0x22)
        conn.controlTransfer(0x21, 0x22, 0x03, interfaceNumber, null, 0, 500);

        // Set Line Coding to 115200, 8 data bits, No parity, 1 stop bit (SET_LINE_CODING request 0x20)
        byte[] lineCoding = new byte[] {
                0x00, (byte) 0xC2, 0x01, 0x00, // 115200 baud (least significant first)
                0x00, // 1 stop bit
                0x00, // No parity
                0x08  // 8 data bits
        };
        // Request type 0x21 sends a class request from host to an interface, here the control
        // interface if there is one, otherwise the data interface, with a 500 ms timeout. Opening
        // does not depend on the results of either transfer.
        conn.controlTransfer(0x21, 0x20, 0x00, interfaceNumber, lineCoding, lineCoding.length, 500);

        // The fields are stored only after the device is fully set up, just before the read thread
        // that reads them is started.
        activeDevice = device;
        connection = conn;
        dataInterface = targetDataIface;
        controlInterface = targetControlIface;
        endpointIn = targetIn;
        endpointOut = targetOut;

        startReadLoop();

        JSObject ret = new JSObject();
        ret.put("connected", true);
        // Falls back to the system device name when the device reports no product name.
        ret.put("deviceName", device.getProductName() != null ? device.getProductName() : device.getDeviceName());
        ret.put("vendorId", device.getVendorId());
        ret.put("productId", device.getProductId());
        call.resolve(ret);
    }

    /**
     * Each turn reads up to 512 bytes with a 200 ms timeout, splits the data on CR or LF and sends
     * each non-empty line. A CRLF pair therefore yields a single event, because the empty line
     * between CR and LF is skipped.
     */
    private void startReadLoop() {
        reading.set(true);
        readThread = new Thread(() -> {
            StringBuilder sb = new StringBuilder();
            byte[] buffer = new byte[512];

            while (reading.get()) {
                UsbDeviceConnection conn = connection;
                UsbEndpoint ep = endpointIn;
                if (conn == null || ep == null) {
                    break;
                }

                // On a timeout or an error the count is not positive, and the loop simply tries
                // again until reading is cleared or the fields are nulled.
                int bytesRead = conn.bulkTransfer(ep, buffer, buffer.length, 200);
                if (bytesRead > 0) {
                    // Each chunk is decoded on its own, so a multi-byte character cut across two
                    // reads is decoded as two separate halves.
                    String chunk = new String(buffer, 0, bytesRead, StandardCharsets.UTF_8);
                    for (int i = 0; i < chunk.length(); i++) {
                        char c = chunk.charAt(i);
                        if (c == '\n' || c == '\r') {
                            if (sb.length() > 0) {
                                String line = sb.toString();
                                sb.setLength(0);
                                JSObject ret = new JSObject();
                                ret.put("line", line);
                                notifyListeners("usbLine", ret);
                            }
                        } else {
                            // Lines are capped at 4096 characters. Characters past the cap are
                            // dropped until the next line break, which still emits the shortened
                            // line.
                            if (sb.length() < 4096) {
                                sb.append(c);
                            }
                        }
                    }
                }
            }
        }, "NorroRix-UsbSerial-Read");
        // As a daemon thread, it does not keep the process's JVM alive.
        readThread.setDaemon(true);
        readThread.start();
    }

    @PluginMethod
    public void write(PluginCall call) {
        String data = call.getString("data");
        if (data == null) {
            call.reject("Missing data parameter");
            return;
        }

        // Read once, so a disconnect on another thread can't null them between check and transfer.
        UsbDeviceConnection conn = connection;
        UsbEndpoint out = endpointOut;
        if (conn == null || out == null) {
            call.reject("USB serial device not connected");
            return;
        }

        byte[] byteData = data.getBytes(StandardCharsets.UTF_8);
        // The whole UTF-8 encoding is sent in one bulk transfer with a 1 s timeout. The resolved
        // bytesWritten is the count the transfer reported.
        int writtenBytes = conn.bulkTransfer(out, byteData, byteData.length, 1000);
        if (writtenBytes < 0) {
            Log.w(TAG, "USB bulkTransfer write failed: " + writtenBytes);
            call.reject("Failed to write to USB device");
            return;
        }

        JSObject ret = new JSObject();
        ret.put("bytesWritten", writtenBytes);
        call.resolve(ret);
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Resolves with connected false even when nothing was open.
        closeActiveConnection();

        JSObject ret = new JSObject();
        ret.put("connected", false);
        call.resolve(ret);
    }

    /**
     * Synchronized so two teardowns never run at once. The reader is told to stop and given up to
     * 300 ms to exit, a bit more than one 200 ms read timeout, before the interfaces are released
     * and the connection is closed.
     */
    private synchronized void closeActiveConnection() {
        reading.set(false);
        if (readThread != null) {
            try {
                readThread.join(300);
            } catch (InterruptedException ignore) {
                // Restores the interrupt flag so the caller's thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
            readThread = null;
        }

        if (connection != null) {
            try {
                if (dataInterface != null) {
                    connection.releaseInterface(dataInterface);
                }
                // The control interface is released separately only when it differs from the data
                // interface, matching how openDevice claimed it.
                if (controlInterface != null && controlInterface != dataInterface) {
                    connection.releaseInterface(controlInterface);
                }
                connection.close();
            } catch (Exception ignore) {
            }
        }
        // The fields are cleared even if releasing or closing threw, so later calls see no
        // connection.
        connection = null;
        dataInterface = null;
        controlInterface = null;
        endpointIn = null;
        endpointOut = null;
        activeDevice = null;
    }
}
