package es.lorlavan.paysys.Operative.Managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadBluetooth;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadUsb;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadWifi;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Drives a pinpad over Bluetooth, USB or Wi-Fi, as chosen by the configuration. It also handles
 * pinpad initialization, including an offline path when there is no connectivity.
 */
public class RedCLSPinPadManager {

    private final String className = getClass().getName();
    private final RedCLSConnectionPinPad connectionPinPad;
    private RedCLSiTPVPCGeneration iTPVPCGeneration;
    private RedCLSiTPVPCConection iTPVPCConection;
    private final RedCLSPinPadInterface pinPadInterface;
    private ArrayList<Integer> msgEsperados = new ArrayList<>();

    private final int iNumIntentos = 2;

    private RedCLSTerminalData termData = null;
    private int tipoProceso;

    int mi_PPinPrivado = -2;
    int mi_PPinOffLine = -2;
    int lastStatusCode = -99;
    private String configTerminal = null;
    private RedCLSDccSelectionData dccSelectionData = null;
    private String requestId = "";
    private String requestDate = "";
    private String responseCode = "";
    private String pinBlock = "";
    private String devName = "";
    private boolean canOperateOffline;
    private File offlineFile;
    private final File offlinePath;
    private String iniPP;
    private String strInicializacion;
    private String strFinalizacion;
    private int iCodigoErrorTratarPIN;
    private int iPPinOfflinePeticion;
    private final ReentrantLock mDataLock = new ReentrantLock();

    //Receiver to capture Bluetooth connection changes.
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //We check Bluetooth state changes
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i("BluetoothAdapter", "Turning Bluetooth on...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("BluetoothAdapter", "Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i("BluetoothAdapter", "Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.i("BluetoothAdapter", "Bluetooth off");
                        break;
                }
            }

            //We check if ACL Connected
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.i("BluetoothAdapter.ACTION_ACL_CONNECTED", "Device connected");
            }

            //We check if ACL Disconnected
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // An ACL disconnect closes all connections, so later operations must reconnect
                // before use.
                Log.w("BluetoothAdapter.BluetoothAdapter.ACTION_ACL_DISCONNECTED", "Device disconnected");
                cerrarConexiones();
            }
        }
    };

    // -------------------- CONSTRUCTOR --------------------
    public RedCLSPinPadManager(final RedCLSPinPadInterface pinPadInterface, final RedCLSConfigurationPinPadData configuration, final RedCLSTerminalData terminalData) {
        this.pinPadInterface = pinPadInterface;
        setTermData(terminalData);

        // Broadcasts are delivered on this dedicated thread rather than the main looper.
        // cerrarConexiones therefore runs off the UI thread.
        HandlerThread handlerThread = new HandlerThread("Handler");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);

        // A registration failure is only logged. The manager still builds its connection, but
        // disconnects will not close connections automatically.
        try {
            this.pinPadInterface.getContext().registerReceiver(bluetoothReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED),
                    "permission.ALLOW_BROADCAST",
                    handler);
            this.pinPadInterface.getContext().registerReceiver(bluetoothReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED),
                    "permission.ALLOW_BROADCAST",
                    handler);
            this.pinPadInterface.getContext().registerReceiver(bluetoothReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                    "permission.ALLOW_BROADCAST",
                    handler);

        } catch (Exception e) {
            Log.w("Exception Registering receivers", "Cannot register bluetooth receiver");
        }

        // Any unknown physical connection value falls back to Bluetooth, the same as 0.
        switch (configuration.getPhysicalConnection()) {
            case 0:
                connectionPinPad = new RedCLSConnectionPinPadBluetooth(pinPadInterface, configuration);
                break;

            case 1:
                connectionPinPad = new RedCLSConnectionPinPadUsb(pinPadInterface, configuration);
                break;

            case 2:
                connectionPinPad = new RedCLSConnectionPinPadWifi(pinPadInterface, configuration);
                break;

            default:
                connectionPinPad = new RedCLSConnectionPinPadBluetooth(pinPadInterface, configuration);
                break;
        }

        // This call can return null when external storage is unavailable. The offline file path
        // built later depends on this value.
        offlinePath = pinPadInterface.getContext().getExternalFilesDir("mPosOfflineOperations");
    }

    // -------------------- PARSE HELPERS --------------------
    private static int parseMessageId(final String message) {
        try {
            if (message == null || !message.contains("id")
                    || RedCLSXmlParser.parserCampoRespuesta(message, "id") == null)
                return -1;

            return Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(message, "id")));

        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns 0 when "seleccionrealizada" is missing or not a number. Any parse failure maps to
     * option 0.
     */
    private static int parseSelectedOption(final String message) {
        final String strSelectedOptionNumber = RedCLSXmlParser.parserCampoRespuesta(message, "seleccionrealizada");
        try {
            return Integer.parseInt(Objects.requireNonNull(strSelectedOptionNumber));
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * The device connection is started before the server connection object is built. A failure
     * building the server connection is logged and not rethrown, so iTPVPCConection may stay null.
     */
    public void connectWithPinPad() {
        connectionPinPad.connectWithDevice();
        try {
            iTPVPCConection = new RedCLSiTPVPCConection(ConnectionDefaults.primary().toString(), ConnectionDefaults.secondary().toString(), termData);
        } catch (RedCLSProcesoErroneoException e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Logger.writeToFile("Exception connecting pinpad: " + sw);
            Log.e(className, e.getMsgReturn());
        }
    }

    /**
     * Detects the PUP version from the header of the initialization message
     * (characters 56-59) and stores it in the pinpad configuration.
     */
    private void setPupVersion(String msgIniPinPad) {
        // Characters 56 to 58 of the initialization header hold a three-digit PUP version. The
        // length check of more than 59 keeps substring(56, 59) in range. Only the listed values
        // are stored; any other value leaves the configured version unchanged.
        if (msgIniPinPad.length() > 59 && msgIniPinPad.substring(56, 59).equalsIgnoreCase("171")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(171);
        } else if (msgIniPinPad.length() > 59 && msgIniPinPad.substring(56, 59).equalsIgnoreCase("184")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(184);
        } else if (msgIniPinPad.length() > 59 && msgIniPinPad.substring(56, 59).equalsIgnoreCase("185")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(185);
        } else if (msgIniPinPad.length() > 59 && msgIniPinPad.substring(56, 59).equalsIgnoreCase("186")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(186);
        } else if (msgIniPinPad.length() > 59 && msgIniPinPad.substring(56, 59).equalsIgnoreCase("187")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(187);
        } else if (msgIniPinPad.length() > 59 && msgIniPinPad.substring(56, 59).equalsIgnoreCase("190")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(190);
        } else if (msgIniPinPad.length() > 59 && msgIniPinPad.substring(56, 59).equalsIgnoreCase("191")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(191);
        } else if (msgIniPinPad.length() > 59 && msgIniPinPad.substring(56, 59).equalsIgnoreCase("202")) {
            connectionPinPad.getConfigurationPinPad().setPupVersion(202);
        } else if (msgIniPinPad.length() > 44 && msgIniPinPad.charAt(42) == '0' && msgIniPinPad.charAt(43) == '0') {
            // Otherwise, when characters 42-43 are "00", version 16 is used.
            connectionPinPad.getConfigurationPinPad().setPupVersion(16);
        }
    }

    private RedCLSInitPinPadResponse initializeOffline(final boolean fromUseTable) {
        String strResponse;
        String msgIniPinPad;
        int versionCompatible = 0;

        Logger.writeToFile("No hay conectividad, llamamos a inicializacion offline");
        try {
            // Enviamos 2000
            byte[] sendData = RedCLSPupGenerationManager.MSG2000(connectionPinPad.getConfigurationPinPad(), "");
            // The expected-ids list is shared by every send in this class. It must be cleared
            // before each new expectation so that ids from an earlier exchange are not accepted.
            msgEsperados.clear();
            msgEsperados.add(2010);
            byte[] response = sendMessageAndReadExpected(sendData, msgEsperados);

            // The raw reply, stripped of headers, is kept in iniPP for version detection. The
            // processed XML form is kept separately in strInicializacion.
            strResponse = RedCLSPupUtils.recuperaMsgSinCabeceras(response);
            msgIniPinPad = strResponse;
            iniPP = msgIniPinPad;
            setPupVersion(msgIniPinPad);

            strResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), response);
            strInicializacion = strResponse;

            // A null processed reply means the 2010 exchange could not be interpreted. This check
            // returns before any field parsing would throw.
            if (strResponse == null) {
                return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("No se ha podido inicializar el pinpad en offline", 1009));
            }
            int id = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strResponse, "id")));
            if (id != 2010) {
                String msg = "Mensaje no esperado, Se ha recibido un " + id;
                return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException(msg, 1009));
            }

            String strBuffer = RedCLSXmlParser.parserCampoRespuesta(strResponse, "buffer");
            // The pinpad buffer size is taken from the reply. If the field is missing or
            // non-numeric, the outer catch returns 1009.
            connectionPinPad.getConfigurationPinPad().setSizeBufferPinPad(Integer.parseInt(Objects.requireNonNull(strBuffer)));

            // Solo se coge la versión del pup si no se ha detectado ya en la cabecera
            if (connectionPinPad.getConfigurationPinPad().getPupVersion() != 184 &&
                    connectionPinPad.getConfigurationPinPad().getPupVersion() != 185 &&
                    connectionPinPad.getConfigurationPinPad().getPupVersion() != 186 &&
                    connectionPinPad.getConfigurationPinPad().getPupVersion() != 187 &&
                    connectionPinPad.getConfigurationPinPad().getPupVersion() != 190 &&
                    connectionPinPad.getConfigurationPinPad().getPupVersion() != 191 &&
                    connectionPinPad.getConfigurationPinPad().getPupVersion() != 202 &&
                    connectionPinPad.getConfigurationPinPad().getPupVersion() != 171) {
                String strVersion = RedCLSXmlParser.parserCampoRespuesta(strResponse, "versionpup");
                connectionPinPad.getConfigurationPinPad().setPupVersion(Integer.parseInt(Objects.requireNonNull(strVersion)));
            }

            LTPreferences ltPreferences = LTPreferences.getInstance(this.pinPadInterface.getContext());

            // A full offline initialization runs when no stored O3 message exists, or when this is
            // the recursive call made after the pinpad reports updated data. Otherwise the stored
            // O3 bytes are replayed first.
            if (ltPreferences.getO3() == null || fromUseTable) {

                //Creamos el fichero de offline
                try {
                    // The offline file is created only when external storage is writable.
                    // Otherwise offlineFile stays at its previous value and initialization still
                    // succeeds.
                    if (RedCLSiTPVPCUtils.isExternalStorageAvailable() &&
                            !RedCLSiTPVPCUtils.isExternalStorageReadOnly()) {
                        String filename = this.buildOfflineFileName();

                        this.offlineFile = new File(this.offlinePath.getPath(), filename);
                        Logger.writeToFile("creamos fichero off:" + this.offlineFile.getPath());
                    }
                } catch (NoClassDefFoundError e) {
                    Log.w("getFileName", "Cannot get filename");
                    Logger.writeToFile("getFileName Cannot get filename" + e.getMessage());
                }

                // Creamos el response con los datos obtenidos de la inicializacion
                RedCLSInitPinPadResponse respuesta = new RedCLSInitPinPadResponse(Integer.toString(0));
                respuesta.setStatus(0);
                respuesta.d(RedCLSXmlParser.parserCampoRespuesta(strResponse, "fabricante"));
                // When the manufacturer is reported as "unknown", the brand is used instead.
                respuesta.c((android.os.Build.MANUFACTURER.equalsIgnoreCase("unknown")) ? android.os.Build.BRAND : android.os.Build.MANUFACTURER);
                respuesta.e(RedCLSXmlParser.parserCampoRespuesta(strResponse, "modelo"));
                // A model string of 25 or more characters is cut to its first 24. For example, a
                // 30-character model keeps characters 0 to 23.
                final String model = (android.os.Build.MODEL.length() >= 25) ? android.os.Build.MODEL.substring(0, 24) : android.os.Build.MODEL;
                respuesta.a(model);
                respuesta.b(RedCLSXmlParser.parserCampoRespuesta(strResponse, "numserie"));
                respuesta.f(RedCLSXmlParser.parserCampoRespuesta(strResponse, "versionsoft"));
                respuesta.h(RedCLSConfigurationLibrary.getVerSdk());
                String strClavePublica = RedCLSXmlParser.parserCampoRespuesta(strResponse, "clavepublica");
                // The flag is set before the "000" check. When the key is "000", the error
                // response below replaces this object, so the flag is never seen. If the field is
                // absent, equals throws and the outer catch returns 1009.
                respuesta.a(!strClavePublica.equals("000") ? 1 : 0);

                if (strClavePublica.equals("000")) {
                    return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("Terminal no Operativo. Sin Claves Simetricas", 1019));
                }

                // Tipo conexion
                int tipoConexion = connectionPinPad.getConfigurationPinPad().getPhysicalConnection();
                // Maps the physical connection to the response code: Bluetooth (0) gives 3, USB
                // (1) gives 2, and Wi-Fi (2) gives 4. Any other value gives -1.
                if (tipoConexion == 0) {
                    respuesta.e(3);
                } else if (tipoConexion == 1) {
                    respuesta.e(2);
                } else if (tipoConexion == 2) {
                    respuesta.e(4);
                } else {
                    respuesta.e(-1);
                }

                // Cajones
                String strnumCajones = RedCLSXmlParser.parserCampoRespuesta(strResponse, "cajones");
                // A missing "cajones" field means no cajon entries. A non-numeric value throws,
                // and the outer catch returns 1009.
                int cajones = (strnumCajones != null) ? Integer.parseInt(Objects.requireNonNull(strnumCajones)) : 0;
                if (cajones > 0) {
                    List<RedCLSInitPinPadResponse.Cajon> listCajones = new ArrayList<>();
                    // Each cajon n reads its fields from tags suffixed with n, from 0 to cajones -
                    // 1. For example, cajones = 2 reads numcajon0 and numcajon1.
                    for (int n = 0; n < cajones; n++) {
                        RedCLSInitPinPadResponse.Cajon cajon = new RedCLSInitPinPadResponse().new Cajon();
                        cajon.e(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strResponse, "numcajon" + n))));
                        cajon.c(RedCLSXmlParser.parserCampoRespuesta(strResponse, "versionCI" + n));
                        cajon.j(RedCLSXmlParser.parserCampoRespuesta(strResponse, "versionCI" + n));
                        cajon.b(RedCLSXmlParser.parserCampoRespuesta(strResponse, "VCCdelaCI" + n));
                        cajon.a(RedCLSXmlParser.parserCampoRespuesta(strResponse, "VCCdelaCA" + n));
                        cajon.e(RedCLSXmlParser.parserCampoRespuesta(strResponse, "VCCdelaCTC" + n));
                        cajon.d(RedCLSXmlParser.parserCampoRespuesta(strResponse, "VCCdeClavePin" + n));
                        if (RedCLSXmlParser.parserCampoRespuesta(strResponse, "indiceCPin") != null
                                && RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.parserCampoRespuesta(strResponse, "indiceCPin")))
                            cajon.a(Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(strResponse, "indiceCPin" + n)));
                        // The entry is marked 1 when it has no CA value, and 0 otherwise.
                        versionCompatible = (cajon.getValorCA() == null) ? 1 : 0;
                        cajon.d(versionCompatible);
                        listCajones.add(cajon);
                    }
                    respuesta.d(listCajones);
                }

                // This is set only on this success path, so a failed or replayed initialization
                // leaves the flag as it was.
                canOperateOffline = true;
                return respuesta;
            } else {
                byte[] storedO3 = ltPreferences.getO3();
                msgEsperados.clear();
                msgEsperados.add(3010);
                response = sendMessageAndReadExpected(storedO3, msgEsperados);
                strResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), response);

                int idTipoMensaje = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strResponse, "id")));
                if (idTipoMensaje == 3010) {
                    final String tagBufferDatosActualizados = "datosActualizados";
                    strResponse = RedCLSXmlParser.parserCampoRespuesta(strResponse, tagBufferDatosActualizados);
                    int datosActualizados = Integer.parseInt(Objects.requireNonNull(strResponse));
                    if (datosActualizados == 1) {
                        // Inicializa de nuevo
                        return initializeOffline(true);
                    } else {
                        // This throw is caught by the catch block below, so callers receive a 1009
                        // response carrying this message rather than an exception.
                        throw RedCLSErrorCodes.getExceptionFromCode(1016,
                                "Error en la carga de parámetros");
                    }
                }
            }
        } catch (Exception e) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("" + sw);
            return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException(e.getMessage(), 1009));
        }
        // This point is reached only when the O3 reply id is not 3010. No exception is raised in
        // that case, so a generic 1009 failure is returned.
        Logger.writeToFile("No se ha podido inicializar el pinpad en offline");
        return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("No se ha podido inicializar el pinpad en offline", 1009));
    }

    /**
     * An empty string is passed as the argument to the full initialization.
     */
    public RedCLSInitPinPadResponse inicializarPinPad() {
        return inicializarPinPad("");
    }
}
