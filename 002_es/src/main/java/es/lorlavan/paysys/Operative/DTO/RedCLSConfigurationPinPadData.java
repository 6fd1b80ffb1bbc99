package es.lorlavan.paysys.Operative.DTO;

/**
 * @Description  - Configuracion del pinpad: conexion fisica (0 Bluetooth, 1 USB, 2 Wi-Fi), version PUP,
 * tiempos de espera en milisegundos y tamano del buffer.
 */
public class RedCLSConfigurationPinPadData {

    private int physicalConnection = 0;
    /** Version PUP; el mensaje de inicializacion del pinpad la sustituye por la suya */
    private int pupVersion = 16;
    private int sizeBufferPinPad = 4096;
    private int timeOutMsg = 5000;
    private int timeOutUser = 60000;
    private String petitionVersion = "1.0";
    /** Nombre Bluetooth del pinpad */
    private String name = null;
    /** Direccion y puerto Wi-Fi del pinpad */
    private String addrDestination = null;
    private int destPort = 0;

    public int getPhysicalConnection() {
        return physicalConnection;
    }

    public void setPhysicalConnection(int physicalConnection) {
        this.physicalConnection = physicalConnection;
    }

    public int getPupVersion() {
        return pupVersion;
    }

    public void setPupVersion(int pupVersion) {
        this.pupVersion = pupVersion;
    }

    public int getSizeBufferPinPad() {
        return sizeBufferPinPad;
    }

    public void setSizeBufferPinPad(int sizeBufferPinPad) {
        this.sizeBufferPinPad = sizeBufferPinPad;
    }

    public int getTimeOutMsg() {
        return timeOutMsg;
    }

    public void setTimeOutMsg(int timeOutMsg) {
        this.timeOutMsg = timeOutMsg;
    }

    public int getTimeOutUser() {
        return timeOutUser;
    }

    public void setTimeOutUser(int timeOutUser) {
        this.timeOutUser = timeOutUser;
    }

    public String getPetitionVersion() {
        return petitionVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddrDestination() {
        return addrDestination;
    }

    public void setAddrDestination(String addrDestination) {
        this.addrDestination = addrDestination;
    }

    public int getDestPort() {
        return destPort;
    }

    public void setDestPort(int destPort) {
        this.destPort = destPort;
    }
}
