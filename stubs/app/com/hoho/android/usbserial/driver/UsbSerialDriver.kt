// Stands in for UsbSerialDriver of usb-serial-for-android, which the package
// registry does not serve. Only the ports of a probed device are kept.
package com.hoho.android.usbserial.driver

/**
 * The serial ports UsbSerialProber found on one USB device, in interface order.
 */
class UsbSerialDriver(val ports: List<UsbSerialPort>)
