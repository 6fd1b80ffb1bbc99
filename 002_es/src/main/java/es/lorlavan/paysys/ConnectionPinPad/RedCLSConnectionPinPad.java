package es.lorlavan.paysys.ConnectionPinPad;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;

import java.util.concurrent.TimeoutException;

/**
 * Link with the PinPad (Bluetooth, USB or Wi-Fi): opens and closes it, sends PUP frames and
 * reads the frames the PinPad answers.
 */
public interface RedCLSConnectionPinPad {

    void connectWithDevice();

    int closeConnection();

    byte[] readStreamTimeOut() throws TimeoutException, RedCLSProcesoErroneoException;

    void sendMessage(byte[] message) throws RedCLSProcesoErroneoException;

    void sendMessageFractionated(RedCLSConnectionPinPad connection, String msg, int maxMsgToSend) throws RedCLSProcesoErroneoException;

    boolean isDeviceConnected();

    boolean isUsbConnected();

    RedCLSConfigurationPinPadData getConfigurationPinPad();

    void cleanQueue();
}
