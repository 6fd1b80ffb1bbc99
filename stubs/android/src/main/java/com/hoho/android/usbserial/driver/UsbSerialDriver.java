// Stand-in for usb-serial-for-android's UsbSerialDriver (not on Maven Central): one USB device and its serial ports.
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {

    List<UsbSerialPort> getPorts();
}
