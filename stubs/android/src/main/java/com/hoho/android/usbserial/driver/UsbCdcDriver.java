// Stand-in for the CDC driver of usb-serial-for-android (not on Maven Central): line coding by control transfer, data by bulk transfers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class UsbCdcDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final UsbSerialPort port = new CdcPort();

    UsbCdcDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class CdcPort implements UsbSerialPort {
        private static final int SET_LINE_CODING = 0x20;
        private static final int REQUEST_TYPE = 0x21;

        private UsbDeviceConnection connection;
        private int controlIndex;
        private UsbEndpoint in;
        private UsbEndpoint out;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IOException("No connection");
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlIndex = intf.getId();
                } else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    if (!connection.claimInterface(intf, true)) {
                        throw new IOException("Cannot claim data interface");
                    }
                    for (int e = 0; e < intf.getEndpointCount(); e++) {
                        UsbEndpoint ep = intf.getEndpoint(e);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                in = ep;
                            } else {
                                out = ep;
                            }
                        }
                    }
                }
            }
            if (in == null || out == null) {
                throw new IOException("No bulk endpoints");
            }
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Any stop-bit count other than 1 is sent as 2 in this stub, whereas the library maps
            // its 1.5 stop-bits value to the CDC code for 1.5 stop bits.
            byte stop = (byte) (stopBits == 1 ? 0 : 2);
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stop, (byte) parity, (byte) dataBits};
            if (connection.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, controlIndex, coding, coding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            int n = connection.bulkTransfer(in, dest, dest.length, timeout);
            return Math.max(n, 0);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            int offset = 0;
            while (offset < src.length) {
                int n = connection.bulkTransfer(out, src, offset, src.length - offset, timeout);
                if (n <= 0) {
                    throw new IOException("Write failed after " + offset + " bytes");
                }
                offset += n;
            }
        }
    }
}
