package com.melnetix.androidplayer;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import serialdevice.SerialDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * A USB serial adapter as the device has it: bulk transfers on the adapter's OUT endpoint reach
 * the serial device stand-in wired to it, and those on its IN endpoint read what the stand-in
 * sent (Robolectric's connection only records outgoing data).
 */
@Implements(UsbDeviceConnection.class)
public class HostUsbDeviceConnection extends ShadowUsbDeviceConnection {
    /**
     * Static, so the map is shared by every connection; reset() clears it before each test.
     */
    private static final Map<String, SerialDevice> serialDevices = new HashMap<>();

    @RealObject private UsbDeviceConnection realConnection;

    /**
     * Plugs in a USB serial adapter with the stand-in on its line, as the system does: the device
     * appears with permission granted and UsbDeviceAttachedActivity is started for it.
     */
    public static UsbDevice plugIn(SerialDevice serialDevice) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // By the USB standard the high bit of an endpoint address marks IN: 0x81 is IN endpoint 1,
        // 0x02 is OUT endpoint 2, each with 64-byte packets.
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // Named by how many adapters have been plugged in so far, so each name is unique until
        // reset; the first is .../2.
        String name = "/dev/bus/usb/001/" + (serialDevices.size() + 2);
        UsbDevice device = new UsbDevice.Builder(name, 0x0403, 0x6001, 0, 0, 0, "Host", "Serial adapter", "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // Registered before the activity starts, so the connection it opens already finds its
        // device.
        serialDevices.put(name, serialDevice);

        Context context = RuntimeEnvironment.getApplication();
        // The second argument grants permission, so no permission request is needed.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Created and destroyed at once: this runs what the activity does on creation.
        Robolectric.buildActivity(UsbDeviceAttachedActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
                .create().destroy();
        // Runs what the activity posted to the main looper before the device is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        SerialDevice serialDevice = serialDevices.get(device.getDeviceName());
        // A device not plugged in here keeps Robolectric's connection, which only records what is
        // sent.
        if (serialDevice == null) return super.bulkTransfer(endpoint, buffer, length, timeout);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return serialDevice.read(buffer, length, timeout);
        // Only the first length bytes of the buffer are sent, since the buffer may be longer.
        serialDevice.write(Arrays.copyOf(buffer, length));
        // The whole length is reported as sent.
        return length;
    }

    @Resetter
    public static void reset() {
        serialDevices.clear();
    }
}
