package es.lorlavan.paysys.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Cliente SNTP (RFC 4330): pide la hora a un servidor NTP por UDP en el puerto 123.
 */
public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int TIMEOUT_MS = 3000;
    /** Segundos entre 1900 (epoca NTP) y 1970 */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private long ntpTime;

    /**
     * @return true si el servidor ha respondido; la hora queda en getNtpTime
     */
    public boolean requestTime(String host) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buffer = new byte[48];
            // LI 0, version 3, modo cliente
            buffer[0] = 0x1B;
            long requestTime = System.currentTimeMillis();
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();
            long transmitTime = readTimeStamp(buffer, 40);
            ntpTime = transmitTime + (responseTime - requestTime) / 2;
            return true;
        } catch (Exception e) {
            Log.w("SntpClient", "requestTime " + host + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * @return hora del servidor en milisegundos desde 1970
     */
    public long getNtpTime() {
        return ntpTime;
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[offset + i] & 0xFF);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xFF);
        }
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
    }
}
