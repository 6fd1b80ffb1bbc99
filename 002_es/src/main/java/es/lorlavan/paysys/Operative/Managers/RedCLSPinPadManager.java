/*
 * Runs a card-payment pinpad over Bluetooth, USB or Wi-Fi and relays its PUP messages to the
 * iTPVPC web service. It covers initialization, card operations, refunds, tap queries,
 * private-card reads, PIN requests and shutdown. Pad exchanges go through
 * sendMessageAndReadExpected, sendFractionatedAndReadExpected and readExpectedMessage, which share
 * expectedMessageIds, so each caller clears and refills that list first. connectWithPinPad and
 * then inicializarPinPad set up the server connection, the PUP version, the stored 2010 texts and
 * the iTPVPCGeneration most operations require. Without connectivity, allowed card operations are
 * approved locally, appended to files in the offline folder and later uploaded by
 * sendOffOperationFiles.
 */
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
import android.util.Base64;
import com.google.gson.Gson;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Utils.RedCLSConstantes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.TagsEMVParser;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Keeps the state of one pad session in fields that all methods share: the current operation's RTS
 * identifier, order, status and result, the DCC choice, the ARC, the offline file and the last
 * error codes. Nothing here serializes calls. Two operations running at once on one instance would
 * share expectedMessageIds and these fields.
 */
public class RedCLSPinPadManager {

    private final String className = getClass().getName();
    /**
     * Chosen once by the constructor from the physical connection setting. Its configuration (PUP
     * version, buffer size, petition version) is read by every message builder and updated by
     * initialization.
     */
    private final RedCLSConnectionPinPad connectionPinPad;
    /**
     * Builds the server request texts and carries the session id. It stays null until
     * initialization, or a method that builds a bare one, creates it. devolucionSinOriginal,
     * lecturaTaps and identificacionTarjetaPrivada answer 1013 while it is null, and
     * cerrarConexiones clears it.
     */
    private RedCLSiTPVPCGeneration iTPVPCGeneration;
    /**
     * Created by connectWithPinPad and given the generator during initialization. sendTpvpcRequest
     * and the offline line upload both call through it, so connectWithPinPad must run before them.
     */
    private RedCLSiTPVPCConection iTPVPCConection;
    /**
     * Supplies the Android context and the user prompts for the DCC currency and the defer-payment
     * choices.
     */
    private final RedCLSPinPadInterface pinPadInterface;
    /**
     * Reply ids accepted by the next pad read. Each exchange clears and refills it just before
     * sending. processDccSelection with waitFor0101 false reuses whatever the previous exchange
     * left here. devolucionSinOriginal and lecturaTaps replace it with a new list.
     */
    private ArrayList<Integer> expectedMessageIds = new ArrayList<>();

    /**
     * Attempt limit for the three read helpers. With 2, a message is sent or read at most twice
     * before the helper gives up with an error.
     */
    private final int maxNumberReties = 2;


    private RedCLSTerminalData terminalData = null;
    private int tipoProceso;

    int mi_PPinPrivado = -2;
    int mi_PPinOffLine = -2;
    /**
     * Result of the last offline upload. It is written by the worker thread in
     * sendOfflineOperationFile and polled by the calling thread; -99 means no answer yet. volatile
     * makes the worker's write visible to the polling loop.
     */
    volatile int lastStatusCode = -99;
    private String configTerminal = null;
    /**
     * DCC data of the current card operation. selectPaymentCurrency fills it, and it is set back
     * to null when the customer keeps the original currency. operativaConTarjeta resets it at the
     * start and, when it is still non-null at the end, builds a DCC response through
     * buildOperativeResponse.
     */
    private RedCLSDccSelectionData letraDivisa = null;
    private String requestId = "";
    private String requestDate = "";
    private String responseCode = "";
    private String pinBlock = "";
    private String devName = "";
    /**
     * Whether card operations may be approved locally while there is no connection. A successful
     * offline initialization sets it true; buildInitResponse replaces it with
     * LTPreferences.getOE().
     */
    private boolean canOperateOffline;
    /**
     * File that receives offline operation lines. It is named by buildOfflineFileName during
     * initialization and replaced by writeOfflineLine once 100 lines are reached.
     */
    private File offlineFile;
    /**
     * Fixed at construction to the app's external files folder mPosOfflineOperations. Every
     * offline file is written there, and sendOffOperationFiles lists it.
     */
    private final File offlineDirectory;
    /**
     * Raw 2010 reply without headers from the last initialization. It heads every offline file and
     * supplies the device characters of each offline line. lecturaTaps and solicitudPinTarjeta
     * send it as hex, and solicitudPinTarjeta refuses with 1013 while it is null.
     */
    private String initMessage;
    /**
     * Processed XML of the last 2010 reply. It supplies serial number, maker and track key for
     * refunds, and is passed to the offline card response.
     */
    private String lastInitResponseText;
    private String strFinalizacion;
    private int iCodigoErrorTratarPIN;
    private int iPPinOfflinePeticion;
    /**
     * Held by sendOffOperationFiles while it sends a file's lines; buildInitResponse releases it
     * when it finds it locked.
     */
    private final ReentrantLock fileLock = new ReentrantLock();

    /** Operación a realizar e incluida en el TPV PC */
    private int operationCode;

    /**
     * ARC extracted from the server's MsgPinPad in online EMV flows. When non-null it is added to
     * the returned XML as an ARC field. operativaConTarjeta sets it to an empty string at the
     * start of each operation.
     */
    private String arc = null;

    /** Texto de factura */
    private String factura = "";
    /**
     * Outcome of the local offline checks: 0 when TpvLibUtils approved the operation, otherwise a
     * code such as 1005, -9, -10 or -17 set in this class. A line goes to the offline file only
     * when this and authorizationFlag are both 0.
     */
    private int lastErrorCode;

    /**
     * Result of TpvLibUtils.canAuthorizeOffline for the current offline operation. 0 allows
     * writing the line and building the accepted reply in buildOfflineResponse.
     */
    private int authorizationFlag;
    /**
     * rtsIdentifier, orderNumber, status and result describe the online operation in progress and
     * are copied from server replies. sendMessageAndReadExpected reads status and result to decide
     * whether a failed 0110 delivery must cancel an authorized operation. resetLastOperation
     * clears all four.
     */
    private String rtsIdentifier = "";
    private String orderNumber = "";
    private String status = "";
    private String result = "";
    int readerState = -2;
    int statusCode = -2;
    int lastResult = -2;
    /**
     * Hex message to send to the pad at the end of an operation. It is taken from MensajeSalida
     * when the server answers action 10 with DatosVisor; sendPinPadMessage sends it and then sets
     * it back to null.
     */
    private String exitMessage;
    /**
     * cerrarConexiones stores the result of checkIdleStatus here (0 idle, -1 not idle) and polls
     * it while it still holds -2.
     */
    int estadoReposoValue = -2; //initially, the state is unknown
    /**
     * Return value of closeConnection. cerrarConexiones reports success only when this and
     * estadoReposoValue are both 0.
     */
    int cierreConexionValue = -2; //initially, the state is unknown
    int resultCode = -2;

    //Receiver to capture Bluetooth connection changes.
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adapter state changes and ACL connections are only logged. An ACL disconnection
            // tears the session down through cerrarConexiones.
            String action = intent.getAction();

            //We check Bluetooth state changes
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // An absent state extra falls back to BluetoothAdapter.ERROR, which matches no
                // case, so nothing is logged.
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
                Log.w("BluetoothAdapter.BluetoothAdapter.ACTION_ACL_DISCONNECTED", "Device disconnected");
                // Runs on the receiver's handler thread, not the caller's. It checks idle status,
                // closes the link and unregisters this receiver, so later broadcasts are no longer
                // delivered.
                cerrarConexiones();
            }
        }
    };

    // -------------------- CONSTRUCTOR --------------------
    public RedCLSPinPadManager(final RedCLSPinPadInterface pinPadInterface, final RedCLSConfigurationPinPadData configuration, final RedCLSTerminalData terminalData) {
        // setTermData reads the currency of terminalData, so a null terminalData fails here.
        this.pinPadInterface = pinPadInterface;
        setTermData(terminalData);

        // A dedicated looper thread receives the Bluetooth broadcasts, so onReceive and the
        // cerrarConexiones it may call do not run on the main thread.
        HandlerThread handlerThread = new HandlerThread("Handler");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);

        try {
            // Each action is registered separately with the same receiver and a broadcast
            // permission string, so only senders holding that permission reach it. A registration
            // failure is only logged, and the manager then works without disconnect handling.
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

        // 0 is Bluetooth, 1 USB and 2 Wi-Fi; any other value falls back to Bluetooth. The init
        // responses later report these codes as tipoConexion 3, 2 and 4.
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

        // The same folder name is used by getNumberOfPendingOfflineOperations, which counts
        // pending files without an instance.
        offlineDirectory = pinPadInterface.getContext().getExternalFilesDir("mPosOfflineOperations");
    }

    // -------------------- PARSE HELPERS --------------------
    private static int parseMessageId(final String message) {
        // Returns the numeric id field of a processed pad message. It returns -1 when the text is
        // null, contains no "id", has no id field or holds a non-numeric value. Callers compare
        // against positive ids, so -1 fails every such check.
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
     * Returns the seleccionrealizada field as a number, or 0 when it is absent or not numeric.
     * Callers treat 1 as the foreign currency being chosen, so 0 counts as keeping the original
     * one.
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
     * Opens the link to the pad, then builds the iTPVPC connection from the service and namespace
     * URLs. If that construction throws, the error is only logged and iTPVPCConection keeps its
     * earlier value, possibly null. Later server calls therefore depend on a successful call here.
     */
    public void connectWithPinPad() {
        connectionPinPad.connectWithDevice();
        try {
            iTPVPCConection = new RedCLSiTPVPCConection(ServiceEndpoints.getTpvpcUrl().toString(), ServiceEndpoints.getNamespaceUrl().toString(), terminalData);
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
        // substring(56, 59) takes the characters at indexes 56, 57 and 58; requiring length above
        // 59 makes sure they exist. Example: a header whose characters 56–58 read "190" sets
        // version 190, while a shorter header skips all eight checks. When nothing matches,
        // including the "00" fallback below, the configured version is left as it was.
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

    /**
     * Initializes without the server: sends 2000, expects 2010 and builds the response from the
     * pad's own data. When no O3 message is stored, or when called with fromUseTable true, it
     * answers from the 2010 and allows offline operation. Otherwise it first replays the stored
     * O3, the 3000 saved by loadParameters. On an updated-data answer it starts again with
     * fromUseTable true, so the recursion stops after one replay.
     */
    private RedCLSInitPinPadResponse initializeOffline(final boolean fromUseTable) {
        String strResponse;
        String msgIniPinPad;
        int versionCompatible = 0;

        Logger.writeToFile("No hay conectividad, llamamos a inicializacion offline");
        try {
            // Enviamos 2000
            byte[] sendData = RedCLSPupGenerationManager.MSG2000(connectionPinPad.getConfigurationPinPad(), "");
            expectedMessageIds.clear();
            expectedMessageIds.add(2010);
            // The 2000 is sent at most twice. A timeout or a wrong id on both attempts throws, and
            // the catch below turns that into a 1009 response.
            byte[] response = sendMessageAndReadExpected(sendData, expectedMessageIds);

            // The raw reply, stripped of headers, is kept in initMessage for version detection. The
            // processed XML form is kept separately in lastInitResponseText.
            strResponse = RedCLSPupUtils.recuperaMsgSinCabeceras(response);
            msgIniPinPad = strResponse;
            initMessage = msgIniPinPad;
            setPupVersion(msgIniPinPad);

            strResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), response);
            lastInitResponseText = strResponse;

            // A null processed reply ends initialization with 1009 before any field is parsed.
            if (strResponse == null) {
                return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("No se ha podido inicializar el pinpad en offline", 1009));
            }
            // A non-numeric id throws here and becomes 1009 through the catch. A different number
            // gives the explicit "Mensaje no esperado" 1009.
            int id = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strResponse, "id")));
            if (id != 2010) {
                String msg = "Mensaje no esperado, Se ha recibido un " + id;
                return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException(msg, 1009));
            }

            // The buffer size from the 2010 becomes the chunk size that
            // sendFractionatedAndReadExpected uses later for software downloads.
            String strBuffer = RedCLSXmlParser.parserCampoRespuesta(strResponse, "buffer");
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
                // The 2010's versionpup field decides only when the header did not yield one of
                // the eight listed versions. This also replaces a 16 set by the "00" fallback in
                // setPupVersion.
                String strVersion = RedCLSXmlParser.parserCampoRespuesta(strResponse, "versionpup");
                connectionPinPad.getConfigurationPinPad().setPupVersion(Integer.parseInt(Objects.requireNonNull(strVersion)));
            }

            LTPreferences ltPreferences = LTPreferences.getInstance(this.pinPadInterface.getContext());

            // getO3 is null until loadParameters has stored a 3000 message. With none stored, or
            // on the second pass after a replay, the response is built directly from this 2010.
            if (ltPreferences.getO3() == null || fromUseTable) {

                //Creamos el fichero de offline
                try {
                    // A new offline file name is fixed only when external storage is writable;
                    // otherwise offlineFile keeps its previous value. A NoClassDefFoundError from
                    // the storage helpers is logged and skipped.
                    if (RedCLSiTPVPCUtils.isExternalStorageAvailable() &&
                            !RedCLSiTPVPCUtils.isExternalStorageReadOnly()) {
                        String filename = this.buildOfflineFileName();

                        this.offlineFile = new File(this.offlineDirectory.getPath(), filename);
                        Logger.writeToFile("creamos fichero off:" + this.offlineFile.getPath());
                    }
                } catch (NoClassDefFoundError e) {
                    Log.w("getFileName", "Cannot get filename");
                    Logger.writeToFile("getFileName Cannot get filename" + e.getMessage());
                }

                // Creamos el response con los datos obtenidos de la inicializacion
                RedCLSInitPinPadResponse respuesta = new RedCLSInitPinPadResponse(Integer.toString(0));
                // Status 0 marks a successful offline initialization, the same value
                // buildInitResponse uses online.
                respuesta.setStatus(0);
                respuesta.setCodFabricante(RedCLSXmlParser.parserCampoRespuesta(strResponse, "fabricante"));
                // A Build.MANUFACTURER equal to "unknown", in any case, is replaced by
                // Build.BRAND.
                respuesta.setDescFabricante((android.os.Build.MANUFACTURER.equalsIgnoreCase("unknown")) ? android.os.Build.BRAND : android.os.Build.MANUFACTURER);
                respuesta.setModeloPinpad(RedCLSXmlParser.parserCampoRespuesta(strResponse, "modelo"));
                // Models of 25 or more characters are cut to their first 24. A 30-character model
                // keeps characters 0–23, and a 25-character one also loses its last character.
                final String model = (android.os.Build.MODEL.length() >= 25) ? android.os.Build.MODEL.substring(0, 24) : android.os.Build.MODEL;
                respuesta.setDescModeloPinpad(model);
                respuesta.setNumeroSerie(RedCLSXmlParser.parserCampoRespuesta(strResponse, "numserie"));
                respuesta.setVersAppPinpad(RedCLSXmlParser.parserCampoRespuesta(strResponse, "versionsoft"));
                respuesta.setVersSDK(RedCLSConfigurationLibrary.getVerSdk());
                String strClavePublica = RedCLSXmlParser.parserCampoRespuesta(strResponse, "clavepublica");
                // A public key field of "000" marks the keys as not loaded (0) and, just below,
                // rejects offline initialization with 1019. Any other value gives 1.
                respuesta.setEstadoUltimaCargaClaves(!strClavePublica.equals("000") ? 1 : 0);

                if (strClavePublica.equals("000")) {
                    return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("Terminal no Operativo. Sin Claves Simetricas", 1019));
                }

                // Tipo conexion
                int tipoConexion = connectionPinPad.getConfigurationPinPad().getPhysicalConnection();
                // Physical connection 0, 1 and 2 become tipoConexion 3, 2 and 4, and anything else
                // -1. buildInitResponse uses the same mapping.
                if (tipoConexion == 0) {
                    respuesta.setTipoConexion(3);
                } else if (tipoConexion == 1) {
                    respuesta.setTipoConexion(2);
                } else if (tipoConexion == 2) {
                    respuesta.setTipoConexion(4);
                } else {
                    respuesta.setTipoConexion(-1);
                }

                // Cajones
                String strnumCajones = RedCLSXmlParser.parserCampoRespuesta(strResponse, "cajones");
                // An absent cajones field counts as zero drawers. Otherwise fields numcajon0,
                // numcajon1 and so on are read by index; for example, cajones "2" reads the fields
                // suffixed 0 and 1.
                int cajones = (strnumCajones != null) ? Integer.parseInt(Objects.requireNonNull(strnumCajones)) : 0;
                if (cajones > 0) {
                    List<RedCLSInitPinPadResponse.Cajon> listCajones = new ArrayList<>();
                    for (int n = 0; n < cajones; n++) {
                        // Cajon is an inner class, so each drawer is created through a throwaway
                        // RedCLSInitPinPadResponse instance.
                        RedCLSInitPinPadResponse.Cajon cajon = new RedCLSInitPinPadResponse().new Cajon();
                        cajon.setCajonClave(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strResponse, "numcajon" + n))));
                        cajon.setVersionCI(RedCLSXmlParser.parserCampoRespuesta(strResponse, "versionCI" + n));
                        cajon.setVersionClave(RedCLSXmlParser.parserCampoRespuesta(strResponse, "versionCI" + n));
                        cajon.setValorCI(RedCLSXmlParser.parserCampoRespuesta(strResponse, "VCCdelaCI" + n));
                        cajon.setValorCA(RedCLSXmlParser.parserCampoRespuesta(strResponse, "VCCdelaCA" + n));
                        cajon.setValorCTC(RedCLSXmlParser.parserCampoRespuesta(strResponse, "VCCdelaCTC" + n));
                        cajon.setValorCPin(RedCLSXmlParser.parserCampoRespuesta(strResponse, "VCCdeClavePin" + n));
                        if (RedCLSXmlParser.parserCampoRespuesta(strResponse, "indiceCPin") != null
                                && RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.parserCampoRespuesta(strResponse, "indiceCPin")))
                            cajon.setIndiceCPin(Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(strResponse, "indiceCPin" + n)));
                        // estadoCargaClaves is 1 when the drawer has no VCCdelaCA value and 0 when
                        // it has one. After the loop, versionCompatible holds the value of the
                        // last drawer.
                        versionCompatible = (cajon.getValorCA() == null) ? 1 : 0;
                        cajon.setEstadoCargaClaves(versionCompatible);
                        listCajones.add(cajon);
                    }
                    respuesta.setCajones(listCajones);
                }

                // Set here on success; from then on runCardOperation routes card reads to the
                // offline handlers while there is no connection.
                canOperateOffline = true;
                return respuesta;
            } else {
                // Replays the stored 3000 exactly as it was saved and expects 3010. A reply with
                // another id falls through to the generic 1009 at the end of the method.
                byte[] storedO3 = ltPreferences.getO3();
                expectedMessageIds.clear();
                expectedMessageIds.add(3010);
                response = sendMessageAndReadExpected(storedO3, expectedMessageIds);
                strResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), response);

                int idTipoMensaje = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(strResponse, "id")));
                if (idTipoMensaje == 3010) {
                    final String tagBufferDatosActualizados = "datosActualizados";
                    strResponse = RedCLSXmlParser.parserCampoRespuesta(strResponse, tagBufferDatosActualizados);
                    int datosActualizados = Integer.parseInt(Objects.requireNonNull(strResponse));
                    // datosActualizados 1 means the parameters were applied, and the second pass
                    // with fromUseTable true skips this replay and builds the response. Any other
                    // value throws 1016, which the catch reports as 1009.
                    if (datosActualizados == 1) {
                        // Inicializa de nuevo
                        return initializeOffline(true);
                    } else {
                        throw RedCLSErrorCodes.getExceptionFromCode(1016,
                                "Error en la carga de parámetros");
                    }
                }
            }
        } catch (Exception e) {
            // Every exception, including parse failures and the 1016 above, becomes a 1009
            // response carrying the exception's message. The stack trace goes to the file log.
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("" + sw);
            return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException(e.getMessage(), 1009));
        }
        // Reached only when the O3 replay answered with an id other than 3010.
        Logger.writeToFile("No se ha podido inicializar el pinpad en offline");
        return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("No se ha podido inicializar el pinpad en offline", 1009));
    }

    /**
     * Initializes without a terminal password. The parameter-update and key-reload steps also
     * restart through this overload, so a password given to the first call is not passed to those
     * restarts.
     */
    public RedCLSInitPinPadResponse inicializarPinPad() {
        return inicializarPinPad("");
    }

	/**
     * Inicialitation of pinpad
     *
     * @param terminalPassword password of terminal
     * @return a class with the data of the init response
     */
    public RedCLSInitPinPadResponse inicializarPinPad(String terminalPassword) {
        // Get the connection status
        boolean hasConnection = RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext()) ;
        // Online initialization: send 2000, receive 2010, ask the server
        // (validaConfiguracionPinPad) what to do, then act on its Accion. The Accion can finish,
        // update parameters, reload symmetric keys, download software or fail. Up to three
        // attempts run while msgFromPinPad is null. Steps that need a fresh start either recurse
        // into inicializarPinPad() or clear msgFromPinPad to take another attempt. A terminal that
        // fails validateTerminal returns at once with the response that check filled.
        RedCLSInitPinPadResponse initPinPadResponse = new RedCLSInitPinPadResponse();
        // Verify the terminal data
        if (!ServiceEndpoints.validateTerminal(terminalData, initPinPadResponse)) {
            return initPinPadResponse;
        }

        try {
            // Each initialization picks an offline file name from the current minute, so
            // operations approved later go to a file named after this start.
            if( (RedCLSiTPVPCUtils.isExternalStorageAvailable()) && (!RedCLSiTPVPCUtils.isExternalStorageReadOnly()) ){
                String nameFile = buildOfflineFileName();
                offlineFile = new File(offlineDirectory.getPath(), nameFile);
            }
        } catch (NoClassDefFoundError e) {
            Log.w("getFileName", "Cannot get filename");
            Logger.writeToFile("getFileName Cannot get filename" + e.getMessage());
        }

            LTPreferences ltPreferences = LTPreferences.getInstance(pinPadInterface.getContext());

        // With no connection and the Oinit preference set, the offline path is used. Otherwise the
        // online loop runs, even without connection.
        if (!hasConnection && ltPreferences.getOinit()) {
            return initializeOffline(false);
        }


        // intentos counts attempts 0, 1 and 2. The catch returns the error when a retryable
        // failure happens on the third attempt (intentos == 2).
        int intentos = 0;

        byte[] msgToSend;
        byte[] netMsgFromPinPad;
        String msgFromPinPad = null;
        String idSesion;
        // Intentar el proceso durante 3 veces
        while (msgFromPinPad == null && intentos < 3) {

            // idSesion is reset on each attempt and refilled from the previous generator, so the
            // new generator built after the 2010 keeps the same server session.
            idSesion = null;

            try {
                // Generar el MSG2000
                msgToSend = RedCLSPupGenerationManager.MSG2000(connectionPinPad.getConfigurationPinPad(), terminalPassword);
            } catch (RedCLSProcesoErroneoException e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Logger.writeToFile("error envío MSG2000 "+ errors);
                // A failure to build the 2000 ends initialization at once; it is not retried.
                return new RedCLSInitPinPadResponse(e);
            }

            try {

                if (iTPVPCGeneration != null){
                    idSesion = iTPVPCGeneration.getIdSesion();
                }

                // Mensaje esperado como respuesta
                expectedMessageIds.clear();
                // Only 2010 is accepted. sendMessageAndReadExpected resends the 2000 once if the
                // first reply is late or has another id.
                expectedMessageIds.add(2010);

                // Enviar el mensaje y obtener la respuesta
                netMsgFromPinPad = sendMessageAndReadExpected(msgToSend, expectedMessageIds);


                // The raw reply is stored before parsing, so offline files, taps and PIN requests
                // use the latest 2010 even when this attempt later fails.
                initMessage = RedCLSPupUtils.recuperaMsgSinCabeceras(netMsgFromPinPad);

                setPupVersion(initMessage);

                // Se procesa la respuesta
                msgFromPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsgFromPinPad);

                // lastInitResponseText keeps the 2010 XML after msgFromPinPad is cleared in the
                // key-reload branch; the Accion 3 case there relies on it.
                lastInitResponseText = msgFromPinPad;

                // Si se recibe un 2010
                if ((msgFromPinPad != null) && (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "id"))) == 2010)) {

                    // establece el tamaño de buffer del pinpad del mensaje de respuesta
                    connectionPinPad.getConfigurationPinPad()
                            .setSizeBufferPinPad(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "buffer"))));

                    // Update the PUP version unless it is one of the fixed versions
                    if (connectionPinPad.getConfigurationPinPad().getPupVersion() != 184 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 185 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 186 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 187 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 190 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 191 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 202 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 171) {

                        // Same rule as in initializeOffline: the listed header versions take
                        // precedence over the versionpup field.
                        connectionPinPad.getConfigurationPinPad().setPupVersion(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "versionpup"))));
                    }

                    // Kept to choose the wait after a software download: 55 s for the name
                    // APPPUP01 in any case, 10 s otherwise.
                    String softwareName = RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "nombresoft");

                    // The generator takes the petition version, merchant and terminal codes, the
                    // version string from getVersionForCode and the raw 2010. For example, PUP 190
                    // gives the version string "8.1".
                    iTPVPCGeneration = new RedCLSiTPVPCGeneration(connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                            getTerminalData().getFuc(),
                            getTerminalData().getTerminal(),
                            getVersionForCode(connectionPinPad.getConfigurationPinPad()
                                    .getPupVersion()),
                            "Msg2010",
                            RedCLSPupUtils.recuperaMsgSinCabeceras(netMsgFromPinPad),
                            getTerminalData().merchantKey,
                            pinPadInterface.getContext(),
                            getTerminalData().terminalKey,
                            getTerminalData().getFirmaUnica(), getTerminalData().getIdTerminalE());

                    if (idSesion != null){
                        iTPVPCGeneration.setIdSesion(idSesion);
                    }

                    // The connection built by connectWithPinPad needs this generator before any
                    // request is sent; without a connection this call fails.
                    iTPVPCConection.setiTPVPCGenerator(iTPVPCGeneration);

                    // Llamar a validaConfiguracionPinPad
                    String xmlResponse = sendTpvpcRequest("validaConfiguracionPinPad", "datosConfXML", iTPVPCGeneration.MSG_iTPVPC_2010(null), iTPVPCGeneration.getIdSesion());

                    // Accion must be a numeric code. An absent, empty or non-numeric value ends
                    // initialization after a return to idle.
                    String sAccion = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "Accion");
                    // Verificar que recibimos una acción
                    if ((sAccion == null) || (sAccion.equalsIgnoreCase("")) ||!RedCLSiTPVPCUtils.isNumeric(sAccion))
                    {
                        // No hay acción válida
                        Log.i(className, "RedCLSOperativa: Accion erronea "+ sAccion);

                        // poner el pinpad en reposo
                        try {
                            // The pad is put back to idle before replying. A failure there is only
                            // logged, so the server's error still reaches the caller.
                            resetPinPadToIdle();
                        } catch (RedCLSProcesoErroneoException e) {
                            Log.w(className, "Can't put PinPad down");
                        }

                        // TPV-PC_EMV0006 is reported as 1019 (no symmetric keys); every other case
                        // without a valid Accion is reported as 1013.
                        String sCodigo = RedCLSXmlParser.parserCampoRespuesta(xmlResponse,"Codigo");
                        if (sCodigo != null && sCodigo.equals("TPV-PC_EMV0006")) {
                            RedCLSInitPinPadResponse msg = new RedCLSInitPinPadResponse(Integer.toString(1019));
                            msg.setStatus(1019);
                            msg.setMsgKO("Terminal no Operativo. Sin Claves Simetricas");
                            return msg;
                        }

                        RedCLSInitPinPadResponse msg = new RedCLSInitPinPadResponse(Integer.toString(1013));
                        msg.setStatus(1013);
                        return msg;
                    }

                    // Accion selects the next step. Parsing cannot fail here because isNumeric was
                    // checked above.
                    switch (Integer.parseInt(sAccion))
                    {
                        // buildInitResponse ignores its first argument; the pad's 2010 XML
                        // supplies all fields.
                        case RedCLSiTPVPCUtils.INICIALIZACION_CORRECTA:
                        {
                            // Creamos la respuesta de iniciado correctamente
                            return buildInitResponse(xmlResponse, msgFromPinPad);
                        }
                        // After the 3000/3010 exchange in loadParameters the whole initialization
                        // restarts, so a parameter update costs a second 2000/2010 round and a new
                        // server validation. A 1016 from loadParameters lands in the catch below
                        // and is retried like other errors.
                        case RedCLSiTPVPCUtils.ACTUALIZACION_PARAMETROS: //Se actualizan los parametros
                            loadParameters(xmlResponse);
                            return inicializarPinPad();

                        // Key reload: the server's MsgPinPad goes to the pad as 2002 (reply 2012),
                        // and the 2012 goes back to the server. Its MsgPinPad then goes to the pad
                        // as 2003 (reply 2013), and the 2013 goes to the server again before the
                        // final decision.
                        case RedCLSiTPVPCUtils.ACTUALIZACION_CLAVES_SIMETRICAS: // Se procede a la carga de claves simétricas
                        {
                            Log.d(className, "Se inicia la actulización de claves simétricas");
                            // EnvRespPinPad must be exactly "true" to continue. Anything else,
                            // including null, resets the pad and returns 1017.
                            String sEnvRespPinPad = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "EnvRespPinPad");

                            if ((sEnvRespPinPad == null) || (sEnvRespPinPad.equals("true") == false))
                            {
                                RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode(1017,"Se esperaba \"true\" en el campo \"EnvRespPinPad\" de la respuesta WS-iTPVPC");
                                resetPinPadToIdle();
                                return new RedCLSInitPinPadResponse(e);
                            }

                            // MsgPinPad arrives as hex and is converted with hexToString before
                            // being framed as 2002.
                            byte[] msg = RedCLSPupGenerationManager.MSG2002(connectionPinPad.getConfigurationPinPad(),
                                    RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "MsgPinPad"))));

                            expectedMessageIds.clear();
                            expectedMessageIds.add(2012);

                            // Se envía el 2002 y se obtiene la respuesta
                            byte[] netMsg2002Rsp = sendMessageAndReadExpected(msg, expectedMessageIds);

                            // Se procesa la respuesta
                            msgFromPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsg2002Rsp);

                            // Any reply other than 2012 returns 1017 after resetting the pad.
                            if (parseMessageId(msgFromPinPad) == 2012)
                            {
                                xmlResponse = sendTpvpcRequest("validaConfiguracionPinPad",
                                                                "datosConfXML",
                                                                iTPVPCGeneration.MSG_iTPVPC_2012_2013(3, RedCLSPupUtils.recuperaMsgSinCabeceras(netMsg2002Rsp)),
                                                                iTPVPCGeneration.getIdSesion());

                                sEnvRespPinPad = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "EnvRespPinPad");
                                if ( (sEnvRespPinPad == null) || (sEnvRespPinPad.equals("true") == false) )
                                {
                                    RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode(1017,"Error en la carga de claves");
                                    resetPinPadToIdle();
                                    return new RedCLSInitPinPadResponse(e);
                                }

                                // Same hex-to-string conversion, this time framed as 2003.
                                byte[] msg2003 = RedCLSPupGenerationManager.MSG2003(connectionPinPad.getConfigurationPinPad(),
                                        RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "MsgPinPad"))));

                                expectedMessageIds.clear();
                                expectedMessageIds.add(2013);

                                // Se envía el 2003 y se obtiene la respuesta
                                byte[] netMsg2003Rsp = sendMessageAndReadExpected(msg2003, expectedMessageIds);

                                // Se procesa la respuesta
                                String sRsp2003 = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsg2003Rsp);

                                // Hay que enviar el 2013 al webservice y empezar de nuevo
                                xmlResponse = sendTpvpcRequest(
                                                    "validaConfiguracionPinPad",
                                                    "datosConfXML",
                                                    iTPVPCGeneration.MSG_iTPVPC_2012_2013(3, RedCLSPupUtils.recuperaMsgSinCabeceras(netMsg2003Rsp)),
                                                    iTPVPCGeneration.getIdSesion());

                                //Hay que revisar si el reposo es correcto.
                                String sIndicadorProceso = RedCLSXmlParser.parserCampoRespuesta(sRsp2003, "indicadorproceso");
                                // The 2013's indicadorproceso must be "000" or absent. Another
                                // value throws 1017, which the loop catch retries unless this was
                                // the third attempt. The server has already received the 2013
                                // before this check runs.
                                if (sIndicadorProceso != null && !sIndicadorProceso.equals("000")) {
                                    throw RedCLSErrorCodes.getExceptionFromCode(1017, "Error en la carga de claves");
                                }

                                // Clearing msgFromPinPad makes the while loop take another attempt
                                // whenever no branch below returns.
                                msgFromPinPad=null;

                                // Verificar los códigos
                                if (!xmlResponse.contains("Accion"))
                                {
                                    // A reply with MsgPinPad but no Accion restarts initialization
                                    // from scratch. A reply with neither triggers an extra request
                                    // with an empty 2013 body to obtain the action.
                                    if (xmlResponse.contains("MsgPinPad"))
                                    {
                                        //Volvemos a inicializar el pinpad
                                        return inicializarPinPad();

                                    }
                                    else
                                    {
                                        xmlResponse = sendTpvpcRequest(
                                                            "validaConfiguracionPinPad",
                                                            "datosConfXML",
                                                            iTPVPCGeneration.MSG_iTPVPC_2012_2013(3, ""),
                                                            iTPVPCGeneration.getIdSesion());

                                        sAccion = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "Accion");
                                        if ((sAccion != null) && (!sAccion.equalsIgnoreCase("")) && RedCLSiTPVPCUtils.isNumeric(sAccion)) {
                                            int accionReposo = Integer.parseInt(sAccion);
                                            Logger.writeToFile("Estado reposo accion: " + accionReposo);
                                            // The pad is returned to idle before the final action
                                            // is applied. A failure here propagates to the loop
                                            // catch.
                                            resetPinPadToIdle();

                                            switch (accionReposo)
                                            {
                                                // Action 1 restarts the whole initialization.
                                                case 1:     {
                                                    //Se vuelve a reiniciar el pinpad
                                                    return inicializarPinPad();

                                                }
                                                case 3: {
                                                    // Builds the success response from the first 2010
                                                    // reply saved in lastInitResponseText, because
                                                    // msgFromPinPad was cleared above.
                                                    return buildInitResponse(xmlResponse, lastInitResponseText);
                                                }
                                                // Action 2 loads parameters and then leaves the
                                                // switch; with msgFromPinPad null, the loop makes
                                                // another attempt.
                                                case 2: {
                                                    //Forzamos a que se vuelvan a descargar los parametros
                                                    Logger.writeToFile("Actualización params");
                                                    //Actualizamos parametros
                                                    loadParameters(xmlResponse);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode(1017,
                                        "Se esperaba un 2012 y se ha recibido un mensaje: " + parseMessageId(msgFromPinPad));
                                resetPinPadToIdle();
                                return new RedCLSInitPinPadResponse(e);
                            }
                            // Leaving the key-reload case without a return continues the while
                            // loop, because msgFromPinPad is null.
                            break;
                        }

                        // Software download: 4001 with the server's MsgPinPad (reply 4011), then
                        // the 4011 to the server. Chunked 4012 exchanges follow until estado 0,
                        // then 4003 (reply 4013), and finally a fixed wait.
                        case RedCLSiTPVPCUtils.ACTUALIZACION_SOFTWARE: // Se procede a la actualización de software
                        {
                            Log.i(className, "Se inicia la actualización de software");

                            byte[] msg = RedCLSPupGenerationManager.MSG4001(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "MsgPinPad"))));

                            expectedMessageIds.clear();
                            expectedMessageIds.add(4011);

                            // Se envía el 4001
                            byte[] netMsg4001Rsp = sendMessageAndReadExpected(msg, expectedMessageIds);

                            // Se procesa la respuesta
                            msgFromPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsg4001Rsp);

                            // estado 0 or 1 continues and 2 leaves via continue. 3 is a rejected
                            // download (1027), and any other value is an incorrect download
                            // (1016).
                            switch (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "estado")))) {
                                case 0:
                                case 1:
                                    break;
                                // continue skips intentos++. Because msgFromPinPad is not null,
                                // the loop then ends and the method returns the 1018 "Pinpad no
                                // inicializado" error.
                                case 2:
                                    // La respuesta no es nula, por lo que se sale del bucle sin inicializar
                                    continue;
                                case 3:
                                {
                                    try {
                                        resetPinPadToIdle();
                                    } catch (RedCLSProcesoErroneoException e) {
                                        Log.w(className, "Can't put PinPad down");
                                    }
                                    RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode(1027, "Solicitud de telecarga rechazada");
                                    return new RedCLSInitPinPadResponse(e);
                                }
                                default:
                                {
                                    try {
                                        resetPinPadToIdle();
                                    } catch (RedCLSProcesoErroneoException e) {
                                        Log.w(className, "Can't put PinPad down");
                                    }
                                    RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode
                                            (1016, "Telecarga de software incorrecta");
                                    return new RedCLSInitPinPadResponse(e);
                                }
                            }
                            String sNetMsg4011Rsp = null;
                            try {
                                /*se recupera el mensaje sin cabeceras para el iTPVPC*/
                                sNetMsg4011Rsp = RedCLSPupUtils.recuperaMsgSinCabeceras(netMsg4001Rsp);

                                // The 4011 body without headers goes to the server, whose
                                // MsgPinPad carries the next chunk.
                                xmlResponse = sendTpvpcRequest("validaConfiguracionPinPad", "datosConfXML",
                                        iTPVPCGeneration.MSG_iTPVPC_4011_4012(sNetMsg4011Rsp), iTPVPCGeneration.getIdSesion());

                                int estado;
                                // Each round sends the server's MsgPinPad to the pad in pieces
                                // sized by the 2010 buffer, expects 4012, and forwards that 4012
                                // to the server. estado 0 in the 4012 ends the loop.
                                do {
                                    String sMsgPinpad = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "MsgPinPad");

                                    expectedMessageIds.clear();
                                    expectedMessageIds.add(4012);

                                /*Envío troceado del mensaje*/

                                    netMsg4001Rsp = sendFractionatedAndReadExpected(sMsgPinpad, expectedMessageIds, connectionPinPad.getConfigurationPinPad().getSizeBufferPinPad());

                                /*se procesa netMsg*/
                                    msgFromPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsg4001Rsp);
                                    estado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "estado")));

                                    sNetMsg4011Rsp = RedCLSPupUtils.recuperaMsgSinCabeceras(netMsg4001Rsp);

                                    xmlResponse = sendTpvpcRequest("validaConfiguracionPinPad", "datosConfXML",
                                            iTPVPCGeneration.MSG_iTPVPC_4011_4012(sNetMsg4011Rsp), iTPVPCGeneration.getIdSesion());

                                } while (estado != 0);

                                // After the loop, the last server reply holds the 4003 payload.
                                String sMsgPinPad = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "MsgPinPad");

            /*Se envía el mensaje 4003*/

                                byte[] msg4003 = RedCLSPupGenerationManager.MSG4003(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(sMsgPinPad)));

                                expectedMessageIds.clear();
                                expectedMessageIds.add(4013);

                                byte[] netMsg4003Rsp = sendMessageAndReadExpected(msg4003, expectedMessageIds);

                                msgFromPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsg4003Rsp);

                                // For a 4013, a confirmation other than 1 gives 1016 without
                                // resetting the pad. A reply with another id skips this check.
                                if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "id"))) == 4013) {
                                    if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "confirmation"))) != 1) {
                                        RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode
                                                (1016, "Actualizacion de software incorrecta");
                                        return new RedCLSInitPinPadResponse(e);
                                    } else {
                                        Log.i(className, "Actualizacion de software correcta");
                                    }
                                }

                                // The wait runs on the calling thread; an interruption only cuts
                                // it short.
                                try {
                                    if(softwareName != null && softwareName.equalsIgnoreCase("APPPUP01")){
                                        Thread.sleep(55000);
                                    }else{
                                        Thread.sleep(10000);
                                    }
                                } catch (InterruptedException e) {
                                    Log.w("InterruptedException", e.getMessage());
                                }
                            } catch (RedCLSProcesoErroneoException e) {
                                // Errors during the download are reported as "Problem in
                                // initialization" with the original code, after trying to reset
                                // the pad. They are not retried.
                                try {
                                    resetPinPadToIdle();
                                } catch (RedCLSProcesoErroneoException e2) {
                                    Log.w(className, "Can't put PinPad down");
                                }
                                RedCLSProcesoErroneoException e3 =
                                        new RedCLSProcesoErroneoException("Problem in initialization / " + e.getMsgReturn(),
                                                e.getErrorCode());
                                return new RedCLSInitPinPadResponse(e3);                        }
                        // Actualización correcta
                            RedCLSInitPinPadResponse msgOK = new RedCLSInitPinPadResponse(Integer.toString(0));
                            // A completed download answers status 4013 instead of 0, so callers
                            // can tell it apart from a finished initialization.
                            msgOK.setStatus(4013);
                            return msgOK;
                    }

                        // Action 99 is a server refusal. TPC0957 becomes 33 with the server's
                        // Descripcion, TPV-PC_EMV0006 becomes 1019, and any other code becomes
                        // 1013.
                        case 99:
                            try {
                                Logger.writeToFile("Estado reposo, accion recibida 99:  "+ xmlResponse);
                                resetPinPadToIdle();
                            } catch (RedCLSProcesoErroneoException e) {
                                Log.w(className, "Can't put PinPad down");
                            }

                            String sCodigo = RedCLSXmlParser.parserCampoRespuesta(xmlResponse,"Codigo");

                            RedCLSInitPinPadResponse response;
                            if (sCodigo.equalsIgnoreCase("TPC0957")) {
                                response = new RedCLSInitPinPadResponse(Integer.toString(33));
                                response.setStatus(33);
                                String sDescripcion = RedCLSXmlParser.parserCampoRespuesta(xmlResponse,"Descripcion");
                                response.setMsgKO(sDescripcion);
                            } else if (sCodigo.equals("TPV-PC_EMV0006")){
                                response = new RedCLSInitPinPadResponse(Integer.toString(1019));
                                response.setStatus(1019);
                                response.setMsgKO("Terminal no Operativo. Sin Claves Simetricas");
                            }else {
                                response = new RedCLSInitPinPadResponse(Integer.toString(1013));
                                response.setStatus(1013);
                            }

                            Logger.writeToFile("InitPinpadResponse: " + response.toString());

                            return response;
                        // Unknown actions reset the pad and, with msgFromPinPad null, lead to
                        // another attempt.
                        default:
                            Log.i(className, "RedCLSOperativa: Accion erronea -> "+ Integer.parseInt(sAccion));
                            try {
                                resetPinPadToIdle();
                            } catch (RedCLSProcesoErroneoException e) {
                                Log.w(className, "Can't put PinPad down");
                            }

                            msgFromPinPad = null;
                    }
                }

            } catch (RedCLSProcesoErroneoException e) {

                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Logger.writeToFile("" + errors);
                // Codes 33 and 1009 end initialization at once; all others reset the pad and
                // retry, giving up with the error on the third attempt. A 1009 thrown by
                // sendMessageAndReadExpected after two failed reads is among those not retried.
                if ((e.getErrorCode() == 33) || (e.getErrorCode() == 1009)) {
                    return new RedCLSInitPinPadResponse(e);
                }
                else {
                    Log.e(className, "RedCLSProcesoErroneoException: "+ e.getMessage()+ "->Se reintenta el envio del mensaje");

                    msgFromPinPad = null;
                    try {
                        resetPinPadToIdle();
                    } catch (RedCLSProcesoErroneoException e1) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    if (intentos == 2) return new RedCLSInitPinPadResponse(e);
                }
            }
            // Counted only for attempts that did not return; the continue taken after a download
            // with estado 2 skips it.
            intentos++;
        }

        // Si se llega aqui es porque no se ha podido inicializar el pinpad, asi que da un error.
        RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode(1018, "Pinpad no inicializado");
        // Reached when all three attempts ended without a return, or after the estado 2 download
        // case.
        return new RedCLSInitPinPadResponse(e);
    }

    /**
     * Parse response from initialization and fill response
     *
     * @param type no se usa
     * @param xml  raw response
     */
    private RedCLSInitPinPadResponse buildInitResponse(String type, String xml) {

        // Builds the success response from the 2010 XML passed as xml. It then refreshes
        // canOperateOffline from preferences and, when offline operation is allowed, uploads
        // pending offline files before returning. Callers pass the server reply as the ignored
        // first argument.
        RedCLSInitPinPadResponse r = new RedCLSInitPinPadResponse(Integer.toString(0));
        //Inicialización correcta por parte de pinpad
        r.setStatus(0);

        r.setCodFabricante(RedCLSXmlParser.parserCampoRespuesta(xml, "fabricante"));

        // Si no hay información del fabricante se usa la marca
        r.setDescFabricante((Build.MANUFACTURER.equalsIgnoreCase("unknown") ? Build.BRAND : Build.MANUFACTURER));
        r.setModeloPinpad(RedCLSXmlParser.parserCampoRespuesta(xml, "modelo"));
        String deviceName = Build.MODEL;
        if (deviceName.length() >= 25) {
            deviceName = deviceName.substring(0, 24);
        }
        r.setDescModeloPinpad(deviceName);
        r.setNumeroSerie(RedCLSXmlParser.parserCampoRespuesta(xml, "numserie"));

        r.setVersAppPinpad(RedCLSXmlParser.parserCampoRespuesta(xml, "versionsoft"));
        r.setVersSDK(RedCLSConfigurationLibrary.getVerSdk());

        String clavePublicaStr = RedCLSXmlParser.parserCampoRespuesta(xml, "clavepublica");
        // Unlike the offline builder, an absent public key field is accepted here and reported as
        // not loaded (0).
        r.setEstadoUltimaCargaClaves(clavePublicaStr == null || clavePublicaStr.equals("000") ? 0 : 1);

        switch (connectionPinPad.getConfigurationPinPad().getPhysicalConnection()) {
            case 0:
                r.setTipoConexion(3);
                break;
            case 1:
                r.setTipoConexion(2);
                break;
            case 2:
                r.setTipoConexion(4);
                break;
            default:
                r.setTipoConexion(-1);
                break;
        }

        //Obtenemos los datos de los cajones
        String cajonesStr = RedCLSXmlParser.parserCampoRespuesta(xml, "cajones");
        // Drawer fields are read as in initializeOffline: cajones "3" reads the suffixes 0, 1 and
        // 2.
        int numCajones = cajonesStr != null ? Integer.parseInt(Objects.requireNonNull(cajonesStr)) : 0;
        if (numCajones > 0) {
            List<RedCLSInitPinPadResponse.Cajon> cajones = new ArrayList<>();
            for (int i = 0; i < numCajones; i++) {
                RedCLSInitPinPadResponse.Cajon c = new RedCLSInitPinPadResponse().new Cajon();
                c.setCajonClave(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "numcajon".concat(Integer.toString(i))))));
                c.setVersionCI(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "versionCI".concat(Integer.toString(i))));
                c.setVersionClave(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "versionCI".concat(Integer.toString(i))));
                c.setValorCI(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "VCCdelaCI".concat(Integer.toString(i))));
                c.setValorCA(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "VCCdelaCA".concat(Integer.toString(i))));
                c.setValorCTC(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "VCCdelaCTC".concat(Integer.toString(i))));
                c.setValorCPin(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "VCCdeClavePin".concat(Integer.toString(i))));
                if ((RedCLSXmlParser.parserCampoRespuesta(xml, "indiceCPin") != null) && (RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.parserCampoRespuesta(xml, "indiceCPin")))) {
                    c.setIndiceCPin(Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(xml,
                            "indiceCPin".concat(Integer.toString(i)))));
                }
                // The key load state is 0 when VCCdelaCA is present and 1 when it is absent.
                c.setEstadoCargaClaves(c.getValorCA() != null ? 0 : 1);
                cajones.add(c);
            }
            r.setCajones(cajones);
        }

        LTPreferences ltp = LTPreferences.getInstance(pinPadInterface.getContext());
        // After an online initialization the OE preference decides offline permission, replacing
        // what an earlier offline initialization set.
        canOperateOffline = ltp.getOE();
        // Frees the lock that sendOffOperationFiles may still hold from an earlier upload, so the
        // upload below can take it again.
        if (fileLock.isLocked()) {
            fileLock.unlock();
        }
        if (canOperateOffline) {
            // The returned status is only logged; upload failures do not change the init response.
            int result = sendOffOperationFiles();
            Logger.writeToFile("Resultado envio operaciones off: " + result);
        }
        return r;
    }

    /**
     * Contiene las llamadas necesarias para la carga de parámetros.
     *
     * @param cajonXml xml completo del cajón al que hay que cargar datos.
     * @throws RedCLSProcesoErroneoException error
     */
    private void loadParameters(String cajonXml) throws RedCLSProcesoErroneoException {
        // Obtenemos el campo MsgPinPad del cajón
        byte[] sendMessage = RedCLSPupGenerationManager.MSG3000(connectionPinPad.getConfigurationPinPad(),
                RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(cajonXml, "MsgPinPad"))));
        //Guardamos  el 03
        LTPreferences ltp = LTPreferences.getInstance(pinPadInterface.getContext());
        // The built 3000 is stored before sending. initializeOffline replays exactly these bytes
        // when it runs without connectivity.
        ltp.saveO3(sendMessage);

        expectedMessageIds.clear();
        expectedMessageIds.add(3010);
        // A 3010 with datosActualizados other than 1 throws 1016. A reply with another id returns
        // without error.
        byte[] rawResponse = sendMessageAndReadExpected(sendMessage, expectedMessageIds);
        String procXml = RedCLSPupProcessingManager.responseProcess(
                connectionPinPad.getConfigurationPinPad(),
                rawResponse);
        // Solo se comprueba la respuesta si es un 3010

        if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(procXml, "id")))
                == 3010) {
            if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(procXml, "datosActualizados")))
                    != 1) {
                throw RedCLSErrorCodes.getExceptionFromCode(1016,
                        "Error en la carga de parámetros");
            }
        }
    }

    /**
     * Realiza la petición a la TPVPC.
     *
     * @param tipoMetodo String
     * @param pem        String
     * @param pvd        String
     * @param dir        String
     * @return Respuesta XML
     * @throws RedCLSProcesoErroneoException error
     * @see #sendTpvpcRequest(String tipoMetodo, String pem, String pvd, String dir, boolean online)
     */
    private String sendTpvpcRequest(String tipoMetodo, String pem, String pvd, String dir) throws RedCLSProcesoErroneoException {
        // Passes online true to peticioniTPVPC; only the offline line upload uses false.
        return sendTpvpcRequest(tipoMetodo, pem, pvd, dir, true);
    }

    /**
     * Realiza la petición a la TPVPC.
     *
     * @param tipoMetodo String
     * @param pem        String
     * @param pvd        String
     * @param dir        String
     * @param online     boolean
     * @return String
     * @throws RedCLSProcesoErroneoException error
     */
    private String sendTpvpcRequest(String tipoMetodo, String pem, String pvd, String dir, boolean online) throws RedCLSProcesoErroneoException {
        String response = "";
        // Without a connection the request is not attempted and 1004 is thrown.
        if (RedCLSiTPVPCUtils.isConnected(pinPadInterface.getContext())) {

            try {
                response = iTPVPCConection.peticioniTPVPC(tipoMetodo, pem, pvd, dir, online);
            } catch (RedCLSProcesoErroneoException p) {

                // For a 1010 on a trataOperacionPinPad call, the exception thrown is the one built
                // by cancelLastOperation, which may cancel the last authorized operation for this
                // invoice. Error codes other than 1010 are rethrown unchanged.
                if (p.getErrorCode() == 1010) {
                    if (!response.toLowerCase(Locale.ROOT).contains("denegada")) {
                        if (tipoMetodo.equalsIgnoreCase("trataOperacionPinPad")) {
                            throw cancelLastOperation();
                        }
                    } else {
                        throw p;
                    }
                } else {
                    throw p;
                }
            }
        } else {
            throw new RedCLSProcesoErroneoException("No existe conectividad.", 1004);
        }

        return response;
    }

    /**
     * Send message to get current status.
     *
     * @return 0 si el PinPad está en reposo, -1 en otro caso
     */
    private int checkIdleStatus() {
        // Empties the connection's queue first, so a late reply from an earlier exchange is not
        // taken as the 2011.
        connectionPinPad.cleanQueue();
        try {
            // Siempre enviamos un payload vacío porque no se necesitan parámetros para este mensaje
            byte[] sendMsg = RedCLSPupGenerationManager.MSG2001(connectionPinPad.getConfigurationPinPad(), "");
            try {
                // A 300 ms pause precedes the 2001. An interruption returns -1 without sending
                // anything.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.e(className, "Interrupted Exception in sleep (estadoReposo)");
                return -1;
            }
            expectedMessageIds.clear();
            expectedMessageIds.add(2011);
            byte[] rawResponse = sendMessageAndReadExpected(sendMsg, expectedMessageIds);
            String procXml = RedCLSPupProcessingManager.responseProcess(
                    connectionPinPad.getConfigurationPinPad(),
                    rawResponse);
            // Only a 2011 reply gives 0. Any error, including exhausted retries, gives -1.
            if (parseMessageId(procXml) == 2011) {
                return 0;
            } else {
                return -1;
            }

        } catch (RedCLSProcesoErroneoException p) {
            return -1;
        }
    }

    /**
     * Send message to get current status.
     */
    private void resetPinPadToIdle() throws RedCLSProcesoErroneoException {
        // Same 2001/2011 exchange as checkIdleStatus, but failures throw: 1009 when the reply is
        // not 2011, or whatever sendMessageAndReadExpected throws. An interrupted pause is logged
        // and the message is still sent.
        connectionPinPad.cleanQueue();
        // Siempre enviamos un payload vacío porque no se necesitan parámetros para este mensaje
        byte[] sendMsg = RedCLSPupGenerationManager.MSG2001(connectionPinPad.getConfigurationPinPad(), "");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Log.e(className, "Interrupted Exception in sleep (estadoReposo)");
        }
        expectedMessageIds.clear();
        expectedMessageIds.add(2011);
        byte[] rawResponse = sendMessageAndReadExpected(sendMsg, expectedMessageIds);
        String msgResponse = RedCLSPupProcessingManager.responseProcess(
                connectionPinPad.getConfigurationPinPad(),
                rawResponse);
        if (parseMessageId(msgResponse) != 2011) {
            throw RedCLSErrorCodes.getExceptionFromCode(1009,
                    "Mensaje recibido no esperado, se esperaba un 2011");
        }
    }

    /**
     * Realiza el pago con referencia.
     *
     * @param sReferencia String
     * @param importe     double
     * @return RedCLSOperativeWithCardResponse
     * @see #pagoConReferencia(String sReferencia, double importe, String sPan, String sCaducidad)
     */
    public RedCLSOperativeWithCardResponse pagoConReferencia(String sReferencia, double importe) {
        // Without a PAN or expiry, the request carries nulls in those positions.
        return pagoConReferencia(sReferencia, importe, null);
    }

    /**
     * Realiza el pago con referencia.
     *
     * @param sReferencia String
     * @param importe     double
     * @param sPan        String
     * @return RedCLSOperativeWithCardResponse
     * @see #pagoConReferencia(String sReferencia, double importe, String sPan, String sCaducidad)
     */
    public RedCLSOperativeWithCardResponse pagoConReferencia(String sReferencia, double importe, String sPan) {
        return pagoConReferencia(sReferencia, importe, sPan, null);
    }

    /**
     * Realiza el pago con referencia.
     *
     * @param sReferencia String
     * @param importe     double
     * @param sPan        String
     * @param sCaducidad  String
     * @return RedCLSOperativeWithCardResponse
     */
    public RedCLSOperativeWithCardResponse pagoConReferencia(String sReferencia, double importe, String sPan, String sCaducidad) {
        // A bare generator with empty version and init fields is enough for this request, so a
        // reference payment can run without pad initialization.
        if (iTPVPCGeneration == null) {
            iTPVPCGeneration = new RedCLSiTPVPCGeneration(connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                    getTerminalData().getFuc(),
                    getTerminalData().getTerminal(),
                    "",
                    "",
                    "",
                    getTerminalData().merchantKey,
                    pinPadInterface.getContext(),
                    getTerminalData().terminalKey,
                    getTerminalData().getFirmaUnica(),
                    getTerminalData().getIdTerminalE());
        }

        // DecimalFormat follows the default locale, so a comma separator is turned into a dot. For
        // example, 12.5 becomes "12,50" in a Spanish locale and then "12.50".
        DecimalFormat importeFormato = new DecimalFormat("0.00");
        String importeFinal = importeFormato.format(importe).replace(",", ".");

        // operationCode, the terminal currency set by setTermData, is sent as text.
        String peticion = iTPVPCGeneration.msgPagoReferencia(sReferencia, importeFinal, operationCode + "", sPan, sCaducidad);

        Log.d("Peticion pagoref", peticion + "");

        Logger.writeToFile("peticion pago referencia: " + peticion);
        RedCLSProcesoErroneoException p;
        String respuesta;

        try {
            // A separate connection to the SOAP petition URL is built for each call;
            // iTPVPCConection is not used here.
            RedCLSiTPVPCConection tpvpc = new RedCLSiTPVPCConection(
                    ServiceEndpoints.getSoapPeticionUrl(),
                    "http://webservices.payments.example/", // namespace
                    terminalData);
            respuesta = tpvpc.peticionPagoReferencia(ServiceEndpoints.getSoapPeticionUrl(), peticion);

            Log.d("respuesta pagoref", respuesta + "");
            Logger.writeToFile("respuesta pago referencia: " + respuesta);
            // The mensaje field is read up front, but it only becomes the 1008 error when the
            // reply text contains "Error".
            String error = RedCLSXmlParser.parserCampoRespuesta(respuesta, "mensaje");

            p = new RedCLSProcesoErroneoException(error, 1008);

            if (respuesta.contains("Error")) {
                Logger.writeToFile("RedCLSOperativeWithCardResponse Error: " + new RedCLSOperativeWithCardResponse(p).toString());
                return new RedCLSOperativeWithCardResponse(p);
            } else {
                Logger.writeToFile("RedCLSOperativeWithCardResponse: " + new RedCLSOperativeWithCardResponse(respuesta).toString());
                return new RedCLSOperativeWithCardResponse(respuesta);
            }
        } catch (RedCLSProcesoErroneoException rp) {
            // Any failure of the request is reported as 1005 with a fixed text; the original
            // message only goes to the log.
            Log.e(className, rp.getMessage());
            p = new RedCLSProcesoErroneoException("Pago con Referencia: No se ha podido realizar la operación", 1005);
            return new RedCLSOperativeWithCardResponse(p);
        }
    }

    /**
     * Card operation without AFT data.
     */
    public RedCLSOperativeWithCardResponse operativaConTarjeta(RedCLSOperativeWithCardData ventaConTarjeta) {
        return operativaConTarjeta(ventaConTarjeta, null);
    }

    /**
     * Operativa con tarjeta, para ello debe estar ya inicializado el PinPad.
     * Si todo acaba correctamente debera recibir un 1011, pero en determinados escenarios puede
     * recibir un 1010 la aplicación tiene que poder soportarlo.
     * Si se ha producido algún error o la operación ha ido mal, tiene que volver a dejar el PinPad
     * en estadoReposo antes de devolver una respuesta.
     * @param ventaConTarjeta operación requerida
     * @param aft datos AFT, puede ser null
     * @return Respuesta en función del resultado obtenido.
     */
    public RedCLSOperativeWithCardResponse operativaConTarjeta(RedCLSOperativeWithCardData ventaConTarjeta, AFTData aft) {

        String respuesta = null;
        RedCLSProcesoErroneoException p;

        // The invoice is kept for cancelLastOperation, which cancels only a recent authorized
        // transaction with this invoice.
        this.factura = ventaConTarjeta.getInvoice();
        // Reseteamos los parámetros.
        this.arc = "";
        this.letraDivisa = null;


        // Without a generator, initialization is attempted only when there is a connection. Its
        // result is ignored and the operation proceeds either way.
        if (iTPVPCGeneration == null) {
            if (RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                inicializarPinPad();
            }
        }

        // Amounts of 1.2345678901E08 or more are rejected with 602 before anything is sent to the
        // pad.
        if (ventaConTarjeta.getAmount() >= 1.2345678901E08) {
            return new RedCLSOperativeWithCardResponse(RedCLSErrorCodes.getExceptionFromCode(602, null));
        }

        try {
            // 1000 starts the operation with the amount and proprietary data. The pad answers 1010
            // or 1011, and either is accepted.
            byte[] aplicationMessage = RedCLSPupGenerationManager.MSG1000(connectionPinPad.getConfigurationPinPad(),
                    ventaConTarjeta.getAmount(),
                    ventaConTarjeta.getProprietaryData());

            expectedMessageIds.clear();
            expectedMessageIds.add(1010);
            expectedMessageIds.add(1011);
            byte[] rawResponse = sendMessageAndReadExpected(aplicationMessage, expectedMessageIds);


            String procXml = RedCLSPupProcessingManager.responseProcess(
                    connectionPinPad.getConfigurationPinPad(),
                    rawResponse);

            // A reply that is neither 1010 nor 1011 throws 1009, which the outer catch turns into
            // a reset and an error response.
            if (parseMessageId(procXml) != 1010 && parseMessageId(procXml) != 1011) {
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(procXml) + ") no esperado, se esperaba un 1010", 1009);
            }
            // estadolectura 0 continues with the card read, and 1, 2, 3 and 9 throw 1009 with
            // their own texts. Other numbers, and non-numeric values, skip the read and leave
            // respuesta null. That null ends below as "Error respuesta operación" (1008) after a
            // reset.
            String estadoLectura = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(procXml, "estadolectura"));

            if (RedCLSiTPVPCUtils.isNumeric(estadoLectura)) {
                switch (Integer.parseInt(estadoLectura)) {
                    // 0 CORRECTO
                    case 0:
                        try {
                            // Errors inside the card flow reset the pad here and return at once,
                            // skipping the offline upload at the end.
                            respuesta = runCardOperation(ventaConTarjeta, aft);
                        } catch (RedCLSProcesoErroneoException p1) {
                            try {
                                resetPinPadToIdle();
                            } catch (RedCLSProcesoErroneoException p2) {
                                Log.w(this.getClass().getName(), "Exception in estadoResposo, not critically");
                            }
                            return new RedCLSOperativeWithCardResponse(p1);
                        }


                        break;
                    case 1:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                    case 2:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", 1009);
                    case 3:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", 1009);
                    case 9:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009);
                    default:
                        break;
                }
            }
            // A server reply with Accion 99 is a refusal: TPV-PC0055 maps to 1055, TPC0957 to 33,
            // and anything else to 1008. An absent Descripcion or Codigo becomes the text "null"
            // through the + "" concatenation. The pad is reset before the error is returned.
            if (respuesta != null && respuesta.contains("Accion")) {
                String accion1099 = RedCLSXmlParser.parserCampoRespuesta(respuesta, "Accion");
                if (accion1099 != null) {
                    if (!accion1099.equals("")) {
                        if (RedCLSiTPVPCUtils.isNumeric(accion1099)) {
                            if (Integer.parseInt(accion1099) == 99) {

                                String descripcionResp = (RedCLSXmlParser.parserCampoRespuesta(respuesta, "Descripcion") + "");
                                String codigoDenegada = (RedCLSXmlParser.parserCampoRespuesta(respuesta, "Codigo") + "");

                                int codigo;

                                if (codigoDenegada.equalsIgnoreCase("TPV-PC0055")) {
                                    codigo = 1055;
                                } else if (codigoDenegada.equalsIgnoreCase("TPC0957")) {
                                    codigo = 33;
                                } else {
                                    codigo = 1008;
                                }
                                // Devolvemos el PinPad a estado de reposo
                                resetPinPadToIdle();
                                return new RedCLSOperativeWithCardResponse(new RedCLSProcesoErroneoException(descripcionResp, codigo));
                            }
                        }
                    }
                }
            }

            // An empty reply becomes "1005", which is then handed to the response constructor as
            // its text.
            if (respuesta != null && respuesta.equals("")) {
                respuesta = Integer.toString(1005);
            }

            LTPreferences ltp = LTPreferences.getInstance(pinPadInterface.getContext());

            // A non-null letraDivisa means the customer chose the foreign currency. The DCC
            // response is built after pending offline files are uploaded, when that is allowed and
            // a connection exists.
            if (letraDivisa != null) {
                if (ltp.getOE() && RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                    int result = sendOffOperationFiles();
                    Logger.writeToFile("Resultado envio operaciones off en venta: " + result);
                }
                return buildOperativeResponse(respuesta);
            } else {
                if (respuesta != null) {
                    // A reply with a positive numeric id field, such as the processed pad message
                    // returned by runCardOperation's offline paths, is wrapped with the init data,
                    // amount and terminal. It passes lastErrorCode when that is non-zero and
                    // authorizationFlag otherwise; for example, lastErrorCode -10 is passed as
                    // -10.
                    if (parseMessageId(respuesta) > 0) {
                        return new RedCLSOperativeWithCardResponse(pinPadInterface.getContext(),
                                respuesta,
                                lastInitResponseText,
                                ventaConTarjeta.getAmount(),
                                terminalData,
                                lastErrorCode == 0 ? authorizationFlag : lastErrorCode);
                    } else {
                        // ErrorProceso replies also reset the pad. Pending offline files are
                        // uploaded when that is allowed and a connection exists.
                        if (respuesta.contains("ErrorProceso")) {
                            resetPinPadToIdle();
                        }
                        if (ltp.getOE() && RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                            sendOffOperationFiles();
                        }
                        Logger.writeToFile("RedCLSOperativeWithCardResponse: " + new RedCLSOperativeWithCardResponse(respuesta).toString());
                        return new RedCLSOperativeWithCardResponse(respuesta);
                    }
                } else {
                    // Sin respuesta: se fuerza el estado de reposo del PinPad
                    try {
                        // No reply at all (respuesta null) resets the pad, uploads pending files
                        // when possible and answers 1008.
                        resetPinPadToIdle();
                    } catch (RedCLSProcesoErroneoException p2) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    if (ltp.getOE() && RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        sendOffOperationFiles();
                    }
                    p = new RedCLSProcesoErroneoException("Error respuesta operación", 1008);
                    return new RedCLSOperativeWithCardResponse(p);
                }
            }
        } catch (
                RedCLSProcesoErroneoException p1) {
            // Any pad or server error resets the pad, logs the response and returns the error as
            // it came; a reset failure is only logged.
            try {
                resetPinPadToIdle();
            } catch (RedCLSProcesoErroneoException p2) {
                Log.w(className, "Can't put PinPad down");
            }
            Logger.writeToFile("RedCLSOperativeWithCardResponse: " + new RedCLSOperativeWithCardResponse(p1).toString());
            return new RedCLSOperativeWithCardResponse(p1);

        }

    }

    /**
     * Realiza la devolución sin tarjeta original.
     *
     * @param importe double
     * @param inv     String
     * @return RedCLSRefundResponse
     */
    public RedCLSRefundResponse devolucionSinOriginal(double importe, String inv) {

        RedCLSProcesoErroneoException p;
        // Requires an earlier initialization. Without a generator the refund fails with 1013 and
        // nothing is sent.
        if (iTPVPCGeneration == null) {
            p = RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado");
            return new RedCLSRefundResponse(p);
        }

        try {

            // MSG1001 type 1 carries the amount in cents, truncated by the int cast: 12.50 becomes
            // "1250".
            byte[] sendMessage = RedCLSPupGenerationManager.MSG1001(
                    connectionPinPad.getConfigurationPinPad(),
                    1,
                    // El importe lo necesitamos en céntimos
                    Integer.toString((int) (importe * 100)),
                    "");

            expectedMessageIds.clear();
            expectedMessageIds.add(1011);
            byte[] rawResponse = sendMessageAndReadExpected(sendMessage, expectedMessageIds);

            String procXml = RedCLSPupProcessingManager.responseProcess(
                    connectionPinPad.getConfigurationPinPad(),
                    rawResponse);
            // A reply other than 1011 skips everything and ends in the generic 1008 at the bottom.
            if (parseMessageId(procXml) == 1011) {


                String estadoLectura = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(procXml, "estadolectura"));

                // A non-numeric estadolectura throws 1009. Numeric values outside 0, 1, 2, 3 and 9
                // leave the switch and also end in 1008.
                if (!RedCLSiTPVPCUtils.isNumeric(estadoLectura)) {
                    throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(procXml) + ") no esperado, se esperaba un 1010", 1009);
                }
                switch (Integer.parseInt(estadoLectura)) {
                    // 0 CORRECTO
                    case 0:

                        // After the 1011 the pad sends the card data unprompted, so the next
                        // message is read without sending, expecting 300 or 200.
                        expectedMessageIds = new ArrayList<>();
                        expectedMessageIds.clear();
                        expectedMessageIds.add(300);
                        expectedMessageIds.add(200);
                        byte[] rawResponse2 = readExpectedMessage(expectedMessageIds);

                        procXml = RedCLSPupProcessingManager.responseProcess(
                                connectionPinPad.getConfigurationPinPad(),
                                rawResponse2);
                        int idProcXml = parseMessageId(procXml);
                        if (idProcXml == 300) {

                            int resultado = 0;
                            // Only the PUP versions listed here report an estado in the 300; other
                            // versions keep resultado 0 and continue.
                            if (connectionPinPad.getConfigurationPinPad().getPupVersion() == 184
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 185
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 186
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 187
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 190
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 191
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 202) {

                                resultado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(procXml,
                                        "estado")));
                            }

                            // estado 1 is an invalid card (1024) and 2 is a cancellation (1005);
                            // both reset the pad first.
                            if (resultado == 1) {
                                resetPinPadToIdle();
                                return new RedCLSRefundResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
                            } else if (resultado == 2) {
                                resetPinPadToIdle();
                                return new RedCLSRefundResponse(new RedCLSProcesoErroneoException("0300 - Operación cancelada", 1005));
                            }


                            // 0310 with 1 answers the 300 before the refund request goes to the
                            // server.
                            sendMessage = RedCLSPupGenerationManager.MSG0310(connectionPinPad.getConfigurationPinPad(), 1, "");
                            connectionPinPad.sendMessage(sendMessage);


                            // The track string uses a short version code: 184 to 191 become 18 and
                            // 202 becomes 20. Other versions, such as 16, are used as they are.
                            int pupVersion = connectionPinPad.getConfigurationPinPad().getPupVersion();
                            if (pupVersion == 184 ||
                                    pupVersion == 185 ||
                                    pupVersion == 186 ||
                                    pupVersion == 187 ||
                                    pupVersion == 190 ||
                                    pupVersion == 191) {

                                pupVersion = 18;
                            } else if (pupVersion == 202) {
                                pupVersion = 20;
                            }

                            // Número de serie, fabricante, clave de pista, "02", versión PUP y mensaje en hexadecimal
                            String sTrack = RedCLSXmlParser.parserCampoRespuesta(this.lastInitResponseText, "numserie") +
                                    RedCLSXmlParser.parserCampoRespuesta(this.lastInitResponseText, "fabricante") +
                                    RedCLSXmlParser.parserCampoRespuesta(this.lastInitResponseText, "clavepista") +
                                    "02" + pupVersion + RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(rawResponse2));


                            RedCLSRefundManager devolucionSinOriginalManager = new RedCLSRefundManager();
                            RedCLSTransactionData tData = new RedCLSTransactionData();
                            tData.setAmount(importe);
                            tData.setInvoice(inv);


                            // sTrack is the serial number, maker and track key from the 2010, then
                            // "02", the short version and the 300 message in hex. Together with
                            // amount and invoice it forms the refund request.
                            RedCLSRefundData rData = new RedCLSRefundData(terminalData, tData, sTrack);

                            // The refund response is returned as the server gave it; the pad is
                            // not reset on this path.
                            RedCLSRefundResponse rr = RedCLSRefundManager.peticionDevolucionSinOriginal(pinPadInterface.getContext(), rData);

                            return rr;

                        } else if (idProcXml == 200) {
                            // A 200 is answered with 0210 and then refused, because manual entry
                            // is not allowed for refunds.
                            sendMessage = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                            connectionPinPad.sendMessage(sendMessage);
                            throw new RedCLSProcesoErroneoException("Actualmente no se permite la entrada manual para este tipo de operativa", 1009);
                        } else {
                            throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                        }
                    case 1:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                    case 2:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", 1009);
                    case 3:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", 1009);
                    case 9:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009);
                    default:
                        break;
                }

            }

        } catch (
                RedCLSProcesoErroneoException p1) {
            return new RedCLSRefundResponse(p1);
        }
        // Reached when the first reply is not 1011, or when estadolectura is an unlisted number.
        p = RedCLSErrorCodes.getExceptionFromCode(1008,
                "No se ha podido realizar la devolución");
        return new RedCLSRefundResponse(p);

    }

    /**
     * Realiza la operativa de lectura de Taps contra el PinPad.
     *
     * @param queryTapsData para realizar la operativa de lectura de Taps
     */
    public RedCLSQueryTapsResponse lecturaTaps(RedCLSQueryTapsData queryTapsData) {

        // Days are counted by integer division of milliseconds by 86,400,000. A range of 7 days
        // and 23 hours gives 7 and is allowed, while 8 full days gives 8 and is refused with 1008.
        if ((queryTapsData.getFinalDate().getTime() - queryTapsData.getInitDate().getTime()) / (1000 * 60 * 60 * 24) > 7) {
            return new RedCLSQueryTapsResponse(new RedCLSProcesoErroneoException("No se puede hacer una consulta de más de una semana", 1008));
        }
        if (iTPVPCGeneration == null) {
            //Control de excepción si no se ha llamado al método de inicialización
            return new RedCLSQueryTapsResponse(RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado"));
        }

        try {
            // MSG1001 type 2 with amount "0" asks the pad for a card read without a charge.
            byte[] messageData = RedCLSPupGenerationManager.MSG1001(connectionPinPad.getConfigurationPinPad(), 2, "0", "");
            //configuramos la información de la petición
            expectedMessageIds.clear();
            expectedMessageIds.add(1011);

            byte[] recepcionBytes = sendMessageAndReadExpected(messageData, expectedMessageIds);
            String mensaje = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), recepcionBytes);
            if (parseMessageId(mensaje) == 1011) {
                String estado = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje, "estadolectura"));
                if (!RedCLSiTPVPCUtils.isNumeric(estado)) {
                    throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(mensaje) + ") no esperado, se esperaba un 1011", 1009);
                }
                // Only estadolectura 0 continues, and 1, 2, 3 and 9 throw 1009. Other values fall
                // through to the generic 1008 after the try.
                switch (Integer.parseInt(estado)) {
                    case 0:
                        // A 300 is read without sending; any other id is rejected below with 1009.
                        expectedMessageIds = new ArrayList<>();
                        expectedMessageIds.clear();
                        expectedMessageIds.add(300);
                        recepcionBytes = readExpectedMessage(expectedMessageIds);
                        mensaje = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), recepcionBytes);
                        if (parseMessageId(mensaje) == 300) {
                            int value = 0;
                            // The listed versions carry estado: 1 is an invalid card (1024) and 2
                            // a cancellation (1005). Unlike devolucionSinOriginal, the pad is not
                            // reset on these two outcomes.
                            if (connectionPinPad.getConfigurationPinPad().getPupVersion() == 184
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 185
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 186
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 187
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 190
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 191
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 202) {
                                value = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje, "estado")));
                            }
                            if (value == 1) {
                                return new RedCLSQueryTapsResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
                            }
                            if (value == 2) {
                                // operación cancelada
                                return new RedCLSQueryTapsResponse(new RedCLSProcesoErroneoException("0300 - Operación cancelada", 1005));
                            }

                            // 0310 acknowledges the card read before the query goes to the server.
                            messageData = RedCLSPupGenerationManager.MSG0310(connectionPinPad.getConfigurationPinPad(), 1, "");
                            connectionPinPad.sendMessage(messageData);
                            // The query gets the version string (for example "8.1" for PUP 202),
                            // the stored 2010 in hex and the 300 in hex.
                            return RedCLSQueryManager.queryTaps(queryTapsData, getVersionForCode(connectionPinPad.getConfigurationPinPad().getPupVersion()), RedCLSiTPVPCUtils.asciiToHex(this.initMessage), RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(recepcionBytes)));
                        } else {
                            throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                        }

                    case 1:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);

                    case 2:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", 1009);

                    case 3:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", 1009);

                    case 9:
                        // hemos recibido un 1011 con status 9 que nos indica que el PinPad
                        // no está operativo.
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo"
                                , 1009);

                }
            }
        } catch (RedCLSProcesoErroneoException ex) {
            return new RedCLSQueryTapsResponse(ex);
        }
        return new RedCLSQueryTapsResponse(RedCLSErrorCodes.getExceptionFromCode(1008, "No se ha podido realizar la lectura de taps"));
    }

    /**
     * Reads a private card with 1003 and 320. Cards read in clear with one of the two BINs listed
     * below get their tracks straight from the 320; any other card is sent to the server, which
     * returns the tracks. suStoreId is passed as the start code of the 1003.
     */
    public RedCLSReadPrivateCardResponse identificacionTarjetaPrivada(final int suStoreId, RedCLSOperativeWithCardData operativeWithCardData) {
        if (iTPVPCGeneration == null) {
            //Control de excepción si no se ha llamado al método de inicialización
            return new RedCLSReadPrivateCardResponse(RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado"));
        }

        // Código a utilizar
        int startTrx = suStoreId;

        try {
            byte[] messageData = RedCLSPupGenerationManager.MSG1003(connectionPinPad.getConfigurationPinPad(), operativeWithCardData.getProprietaryData(), startTrx, "");

            expectedMessageIds.clear();
            expectedMessageIds.add(1013);

            // Send 1003, wait for 1013
            byte[] recepcionBytes = sendMessageAndReadExpected(messageData, expectedMessageIds);
            String mensaje = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), recepcionBytes);

            // Any reply other than 1013 is logged and thrown as 1009, which the catch turns into
            // the error response.
            if (parseMessageId(mensaje) != 1013) {
                // si no recibimos un 1013 abortamos la operación.
                Logger.writeToFile("El mensaje recibido no es el esperado: " + parseMessageId(mensaje));
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(mensaje) + ") no esperado, se esperaba un 1010", 1009);
            } else {
                String estado = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje, "estadolectura"));
                if (RedCLSiTPVPCUtils.isNumeric(estado)) {
                    // estadolectura 1, 3 and 9 return errors at once, and 0 reads the card. Other
                    // numbers, such as 2, and non-numeric values end in the 1024 at the bottom.
                    switch (Integer.parseInt(estado)) {

                        case 1:
                            return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009));

                        case 3:
                            return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", 1009));

                        case 9:
                            // hemos recibido un 1013 con status 9 que nos indica que el PinPad
                            // no está operativo.
                            return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009));

                        case 0:
                            ArrayList<Integer> receivedMessage = new ArrayList<>();
                            receivedMessage.clear();
                            receivedMessage.add(320);

                            // read 320 (card data)
                            recepcionBytes = readExpectedMessage(receivedMessage);
                            String mensaje320 = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), recepcionBytes);
                            // A message other than 320 also ends in 1024.
                            if (parseMessageId(mensaje320) == 320) {
                                int status = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje320, "estado")));
                                // estado 1 (invalid card) is answered with 0330 to release the
                                // pad. estado 2 (cancelled) resets it to idle instead.
                                if (status == 1) {
                                    // Send 0330 to exit from stopped mode
                                    messageData = RedCLSPupGenerationManager.MSG0330(connectionPinPad.getConfigurationPinPad(), 1, "");
                                    connectionPinPad.sendMessage(messageData);

                                    // tarjeta no válida
                                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
                                }
                                if (status == 2) {
                                    // operación cancelada
                                    // Need to put Pinpad Down
                                    try {
                                        resetPinPadToIdle();
                                    } catch (RedCLSProcesoErroneoException e) {
                                        Log.w(className, "Can't put PinPad down");
                                    }
                                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("LecturaPrivada - Operación cancelada", 1005));
                                }
                                // For a valid read the pad gets 0330 and is then reset to idle,
                                // before the BIN decides where the tracks come from.
                                messageData = RedCLSPupGenerationManager.MSG0330(connectionPinPad.getConfigurationPinPad(), 1, "");
                                connectionPinPad.sendMessage(messageData);

                                int cifrado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje320, "cifrado")));
                                String bin = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje320, "bin"));
                                // Need to put Pinpad Down
                                try {
                                    resetPinPadToIdle();
                                } catch (RedCLSProcesoErroneoException e) {
                                    Log.w(className, "Can't put PinPad down");
                                }
                                // cifrado 0 with one of the two listed BINs keeps the data local
                                // and answers with the identifier "099".
                                if (cifrado == 0 && (bin.equals("600833") || bin.equals("600841"))) {
                                    String pista1 = RedCLSXmlParser.parserCampoRespuesta(mensaje320, "pista1");
                                    String pista2 = RedCLSXmlParser.parserCampoRespuesta(mensaje320, "pista2");
                                    String sTipoTarjeta = RedCLSXmlParser.parserCampoRespuesta(mensaje320, "tipotarjeta");
                                    int tipoTarjeta = 0;
                                    if (RedCLSiTPVPCUtils.isNumeric(sTipoTarjeta)) {
                                        tipoTarjeta = Integer.parseInt(sTipoTarjeta);
                                    }

                                    // Card type codes are remapped 3 to 2, 4 to 3 and 1 to 4.
                                    // Other values stay, including the 0 used for non-numeric
                                    // input.
                                    switch (tipoTarjeta) {
                                        case 3:
                                            tipoTarjeta = 2;
                                            break;
                                        case 4:
                                            tipoTarjeta = 3;
                                            break;
                                        case 1:
                                            tipoTarjeta = 4;
                                            break;
                                    }

                                    // When the 320 carries EMV data (peta), the tags are parsed
                                    // into RedCLSDatosEMV; an empty map is only logged.
                                    if (mensaje320.contains("peta")) {
                                        final String emvData = RedCLSXmlParser.parserCampoRespuesta(mensaje320, "peta");
                                        final Map emvTags = new TagsEMVParser().parse(emvData);
                                        if (emvTags.isEmpty()) {
                                            Logger.writeToFile("No estan llegando tagsEMV.");
                                        }
                                        final RedCLSDatosEMV datosEMV = new RedCLSDatosEMV(emvTags);
                                        RedCLSReadPrivateCardResponse response = new RedCLSReadPrivateCardResponse("099", pista1, pista2, true, false, tipoTarjeta, datosEMV);
                                        Logger.writeToFile("respuesta lectura tarjeta privada: " + response.toString());
                                        return response;
                                    } else {
                                        RedCLSReadPrivateCardResponse response = new RedCLSReadPrivateCardResponse("099", pista1, pista2, true, false, tipoTarjeta);
                                        Logger.writeToFile("respuesta lectura tarjeta privada: " + response.toString());
                                        return response;
                                    }
                                } else {

                                    // Get Pista1/Pista2 from TPVPC
                                    String callResponse = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", iTPVPCGeneration.MSG_iTPVPC_0300(RedCLSPupUtils.recuperaMsgSinCabeceras(recepcionBytes)), iTPVPCGeneration.getIdSesion());
                                    // The server reply counts as success only when it contains
                                    // Pista2. It supplies both tracks and the TarjetaPrivadaECI
                                    // identifier, while the card type is taken raw from the 320,
                                    // without the remapping above.
                                    if (callResponse.contains("Pista2")) {
                                        // We got a successful response
                                        String pista1 = RedCLSXmlParser.parserCampoRespuesta(callResponse, "Pista1") + "";
                                        String pista2 = RedCLSXmlParser.parserCampoRespuesta(callResponse, "Pista2") + "";
                                        String idNumber = RedCLSXmlParser.parserCampoRespuesta(callResponse, "TarjetaPrivadaECI");
                                        String sTipoTarjeta = RedCLSXmlParser.parserCampoRespuesta(mensaje320, "tipotarjeta");
                                        int tipoTarjeta = 0;
                                        if (RedCLSiTPVPCUtils.isNumeric(sTipoTarjeta)) {
                                            tipoTarjeta = Integer.parseInt(sTipoTarjeta);
                                        }
                                        RedCLSReadPrivateCardResponse response = new RedCLSReadPrivateCardResponse(idNumber, pista1, pista2, true, true, tipoTarjeta);
                                        Logger.writeToFile("respuesta lectura tarjeta privada: " + response.toString());
                                        return response;
                                    }
                                    // Without Pista2 the card is reported invalid (1024).
                                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
                                }
                            }
                            break;
                    }
                }
            }

        } catch (RedCLSProcesoErroneoException ex) {
            return new RedCLSReadPrivateCardResponse(ex);
        }
        return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
    }


    /**
     * Reads a private card through a nominal 0.01 operation. PUP versions 184 to 202 use the
     * dedicated 1003 flow with start code 2. Other versions run a full operativaConTarjeta and
     * take the private-card fields from its transaction data.
     */
    public RedCLSReadPrivateCardResponse lecturaTarjetaPrivada() {
        Logger.writeToFile("entra en Lectura Tarjeta privada");
        RedCLSOperativeWithCardData operativeWithCardData = new RedCLSOperativeWithCardData(0.01, "");
        if (getPinPadConnection().getConfigurationPinPad().getPupVersion() == 184
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 185
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 186
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 187
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 190
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 191
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 202) {
            return identificacionTarjetaPrivada(2, operativeWithCardData);
        } else {
            RedCLSOperativeWithCardResponse response = operativaConTarjeta(operativeWithCardData);
            if (response.getTransactionData() != null && response.getTransactionData().getTipoTarjetaPrivada() != null) {
                String pista1 = response.getTransactionData().getPista1();
                String pista2 = response.getTransactionData().getPista2();
                String tarjetaPrivada = response.getTransactionData().getTipoTarjetaPrivada();
                int capture = response.getTransactionData().getModoCaptura();
                String emvData = response.getTransactionData().getEMVData();
                TagsEMVParser parser = new TagsEMVParser();
                RedCLSDatosEMV datosEMV = new RedCLSDatosEMV(parser.parse(emvData));
                RedCLSReadPrivateCardResponse readPrivateCardResponse = new RedCLSReadPrivateCardResponse(tarjetaPrivada, pista1, pista2, true, true, capture, datosEMV);
                readPrivateCardResponse.setPista1(pista1);
                readPrivateCardResponse.setPista2(pista2);
                Logger.writeToFile("Lectura Tarjeta privada correcta: " + readPrivateCardResponse.toString());
                return readPrivateCardResponse;
            } else {
                // Only a 1005 cancellation keeps its own status and message; every other failure
                // becomes 1024.
                if (response.getStatus() == 1005) {
                    Logger.writeToFile("Lectura Tarjeta privada erronea: 1005");
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException(response.getMsgKO(), response.getStatus()));
                } else {
                    Logger.writeToFile("Lectura Tarjeta privada: " + response.getStatus());
                    return new RedCLSReadPrivateCardResponse(RedCLSErrorCodes.getExceptionFromCode(1024, "La tarjeta utilizada no es v\u00e1lida"));
                }
            }
        }
    }

    /**
     * Comproba la información de la tarjeta.
     * @param message320 La información
     * @return True si el BIN de la tarjeta es 600833 o 600841.
     */
    private boolean checkCardBin(String message320) {
        // For cards read in clear (cifrado 0) the pad is answered first: 0410 for a 400 message,
        // 0020 for any other id. A send failure is only logged. The BIN is compared afterwards
        // whatever cifrado was.
        int cifrado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(message320, "cifrado")));
        if (cifrado == 0) {
            try {
                byte[] cardData;
                if (parseMessageId(message320) == 400) {
                    cardData = RedCLSPupGenerationManager.MSG0410(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(cardData);
                } else {
                    cardData = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(cardData);
                }
            } catch (RedCLSProcesoErroneoException e) {
                Log.w(className, "Can't put PinPad down");
            }
        }
        String bin = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(message320, "bin"));
        return bin.equals("600833") || bin.equals("600841");
    }

    /**
     * Reads the pad's card message after the 1000/1010 exchange and routes it by id: 100, 102,
     * 200, 10 and 400. Each route either finishes locally or sends the message to the server and
     * follows its Accion. Local endings are an offline approval or private-card data as a
     * pipe-separated string. The result is therefore a server XML, a processed pad XML, a
     * pipe-separated string or null.
     */
    private String runCardOperation(RedCLSOperativeWithCardData operation, AFTData aftData) throws RedCLSProcesoErroneoException {
        ArrayList<Integer> messageIds = new ArrayList<>();
        messageIds.clear();
        // In decimal, 0x64 is 100, 0x0a is 10, 0x66 is 102 and 0xc8 is 200.
        messageIds.add(0x64);
        messageIds.add(0x0a);
        messageIds.add(0x66);
        messageIds.add(0xc8);
        messageIds.add(0x12c); // 300
        messageIds.add(0x190); // 400

        // readExpectedMessage reads without sending, up to two times, and throws 1009 when none of
        // these ids arrives.
        byte[] received = readExpectedMessage(messageIds);

        // Procedemos con el análisis del mensaje recibido
        String xml = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), received);
        int messageId = parseMessageId(xml);

        // If no generator exists, one is built here, with the message just read placed in the slot
        // that initialization fills with the 2010.
        if (iTPVPCGeneration == null) {
            iTPVPCGeneration = new RedCLSiTPVPCGeneration(
                connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                getTerminalData().getFuc(),
                getTerminalData().getTerminal(),
                getVersionForCode(connectionPinPad.getConfigurationPinPad().getPupVersion()),
                "Msg2010",
                RedCLSPupUtils.recuperaMsgSinCabeceras(received),
                getTerminalData().merchantKey,
                pinPadInterface.getContext(),
                getTerminalData().terminalKey,
                getTerminalData().getFirmaUnica(),
                getTerminalData().getIdTerminalE()
            );
        }

        switch(messageId) {
            case 100:
                // estado 0 and 4 continue. 1 (invalid card), 2 (cancelled) and 3 (wrong
                // application) throw. Other values return null, which operativaConTarjeta turns
                // into 1008 after resetting the pad.
                int estado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "estado")));
                switch (estado) {
                    case 0:
                    case 4:

                        boolean hasConnection = RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext());
                        Logger.writeToFile("canOperateoffline:" + canOperateOffline + " has connection:" + hasConnection);
                        // Offline approval needs both the permission and no connection. AFT
                        // operations are refused offline, with lastErrorCode -9 and a null result.
                        if (canOperateOffline && !hasConnection) {
                            if (aftData != null) {
                                lastErrorCode = -9;
                                Logger.writeToFile("Operacion OFF con datos AFT no permitida");
                                break;
                            }

                            // No hay conexión: operativa offline
                            handleOfflineOperation(operation, received);
                            Logger.writeToFile("Resultado operacion off lectura MSG0100: " + xml);
                            // The processed 100 is returned so that operativaConTarjeta recognizes
                            // a pad message by its id and builds the offline response.
                            return xml;
                        }

                        // Mandamos peticion iTPVPC
                        String response = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",
                                iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(received), operation, operation.getTipoPago(), this.operationCode, null, aftData),
                                iTPVPCGeneration.getIdSesion());

                        // The server's Accion selects the follow-up: 5 EMV completion, 6 currency
                        // choice on the pad, 7 the DCC flow, 24 handlePinPadResponse, 16
                        // contactless and 20 defer payment. Other numbers give null, and an absent
                        // or non-numeric Accion returns the reply as it is.
                        String accion = RedCLSXmlParser.parserCampoRespuesta(response, "Accion"); // Accion
                        if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
                            messageId = Integer.parseInt(accion);

                            switch (messageId) {
                                case 5:
                                    // Without MsgPinPad nothing is sent to the pad and null is
                                    // returned. With it, the ARC is taken from that message before
                                    // the 0110 exchange.
                                    if (response.contains("MsgPinPad")) {
                                        this.arc = RedCLSiTPVPCUtils.analizarTagEmv8AARC(RedCLSXmlParser.parserCampoRespuesta(response, "MsgPinPad"));
                                        response = handleEmv0101Response(response, operation);
                                        //Añadimos el ARC a la respuesta
                                        if (arc != null) {
                                            response = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(response, "ARC", arc);
                                        }
                                        return response;
                                    }
                                    return null;
                                case 6:
                                    return handleCurrencySelection(response, xml, received, operation, aftData);

                                case 7:
                                    return processOperationResponse(response, messageId, received, operation, aftData);

                                case 24:
                                    return handlePinPadResponse(response, operation, aftData);
                                case 16:
                                    return handleContactlessResponse(response, operation);
                                case 20:
                                    response = selectDeferPayment(response, received, operation);
                                    if (arc != null) {
                                        response = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(response, "ARC", arc);
                                    }
                                    return response;
                                default:
                                    return null;
                            }

                        }
                        return response;
                    case 1:
                        throw new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
                    case 2:
                        throw new RedCLSProcesoErroneoException("0100 - Operación cancelada", 1005);
                    case 3:
                        throw new RedCLSProcesoErroneoException("0100 - Aplicación incorrecta", 1025);
                    default:
                        return null;
                }
                // Reached only after the AFT refusal above breaks out of the estado switch.
                return null;
            case 102:
                // estado 1 throws 1024; any other estado continues.
                estado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "estado")));
                if (estado == 1){
                    throw new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
                }

                if (canOperateOffline && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                    // No hay conexión: operativa offline
                    handleOfflineOperation(operation, received);
                    Logger.writeToFile("Lectura offline MSG0102: devolvemos null");
                    return xml;
                }
                // Online, the 102 goes through processEmvOfflineTag, which checks the 9F27 tag
                // before contacting the server.
                return processEmvOfflineTag(received, operation, aftData);
            case 200:
                // cifradotarjeta 0 means the card data came in clear. The result is
                // "1||number||expiry", with no server call and no reply to the pad in this branch.
                int resultadoCifrado = Integer.valueOf(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "cifradotarjeta")));
                // Tarjeta sin cifrar: devolvemos número y caducidad
                if (resultadoCifrado == 0) {
                    String numTarjeta = RedCLSXmlParser.parserCampoRespuesta(xml, "numerotarjeta");
                    String caducidad = RedCLSXmlParser.parserCampoRespuesta(xml, "caducidad");
                    xml = "1" + "||" + numTarjeta + "||" + caducidad;

                    return xml;
                } else {
                    if (canOperateOffline && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        // No hay conexión: operativa offline
                        handleOfflineOperation(operation, received);
                        Logger.writeToFile("Resultado operacion off lectura MSG0200: " + xml);
                        return xml;
                    }
                    return processAction200Response(received, operation, aftData);
                }
            case 10:
                // checkCardBin answers the pad and reports whether the BIN is one of the two
                // private-card BINs. Those cards return "type||track1||track2" without a server
                // call.
                if (checkCardBin(xml)) {
                    String pista1 = RedCLSXmlParser.parserCampoRespuesta(xml, "pista1");
                    String pista2 = RedCLSXmlParser.parserCampoRespuesta(xml, "pista2");
                    String tipoTarjeta = RedCLSXmlParser.parserCampoRespuesta(xml, "contactless"); // El tipo de tarjeta viene en el campo contactless del PUP
                    // The type taken from the contactless field is remapped 1 to 4 and 4 to 3, so
                    // "1" gives "4||…||…".
                    if (tipoTarjeta.equalsIgnoreCase("1")) {
                        tipoTarjeta = "4";
                    } else if (tipoTarjeta.equalsIgnoreCase("4")) {
                        tipoTarjeta = "3";
                    }
                    xml = tipoTarjeta + "||" + pista1 + "||" + pista2;
                    return xml;
                } else {
                    if (canOperateOffline && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        // No hay conexión: operativa offline
                        handleOfflineOperation(operation, received);
                        Logger.writeToFile("Resultado operacion off lectura MSG0010: " + xml);
                        return xml;
                    }
                    return processCardReadResponse(received,operation, aftData);
                }
            case 400:
                if (checkCardBin(xml)) {
                    String pista1 = RedCLSXmlParser.parserCampoRespuesta(xml, "pista1");
                    String pista2 = RedCLSXmlParser.parserCampoRespuesta(xml, "pista2");
                    String tipoTarjeta = RedCLSXmlParser.parserCampoRespuesta(xml, "tipotarjeta");
                    switch (tipoTarjeta){
                        case "1": tipoTarjeta = "4"; break;
                        case "3": tipoTarjeta = "2"; break;
                        case "4": tipoTarjeta = "3"; break;
                        default: break;
                    }
                    try {
                        // When the 400 carries peta, the EMV tags are appended as a fourth field.
                        // A NullPointerException while building falls back to the three-field
                        // form.
                        if (xml != null && xml.contains("peta")) {
                            String tags = (RedCLSXmlParser.parserCampoRespuesta(xml, "peta"));
                            xml = tipoTarjeta + "||" + pista1 + "||" + pista2 + "||" + tags;
                        } else {
                            xml = tipoTarjeta + "||" + pista1 + "||" + pista2;
                        }
                    }catch (NullPointerException e){
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String exceptionAsString = sw.toString();
                        Logger.writeToFile("Excepcion al obtener tags EMV: " + exceptionAsString);
                        xml = tipoTarjeta + "||" + pista1 + "||" + pista2;
                    }
                    return xml;
                } else{
                    if (canOperateOffline && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        // No hay conexión: operativa offline
                        handleOfflineOperation(operation, received);
                        Logger.writeToFile("Resultado operacion off lectura MSG0400: " + xml);
                        return xml;
                    }
                    // Online, a 400 from a non-private card is forwarded with sendPinPadRequest,
                    // and the server reply is returned without further pad steps.
                    return sendPinPadRequest(received, operation);
                }
            // Any id without a case above, 300 included, ends the operation with 1009.
            default:
                // Mensaje no esperado, error de comunicaciones
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(xml) + ") no esperado, se esperaba un 0100 o 0200", 1009);
        }
    }

    /**
     * Currency selection on the pad. The server's MsgPinPad goes out as 1002, and the pad answers
     * 1012 (0x3f8) with the customer's choice.
     */
    private String handleCurrencySelection(String xml, String xmlOriginal, byte[] received, RedCLSOperativeWithCardData operation, AFTData aftData) throws RedCLSProcesoErroneoException {
        byte[] msg1002 = RedCLSPupGenerationManager.MSG1002(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "MsgPinPad"))));

        expectedMessageIds.clear();
        expectedMessageIds.add(0x3f8);//1012

        msg1002 = sendMessageAndReadExpected(msg1002, expectedMessageIds);
        // seleccionrealizada 3 is a cancellation (1005); otherwise option 1 means the foreign
        // currency was chosen.
        int estado = Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), msg1002), "seleccionrealizada"));
        if(estado == 3){
            throw new RedCLSProcesoErroneoException("Seleccion moneda - Operación cancelada", 1005);
        }
        boolean dccSelected = parseSelectedOption(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), msg1002)) == 1;
        // primeraVez false fills letraDivisa from the server reply without asking the user,
        // because the pad has already made the choice.
        selectPaymentCurrency(xml, false);

        // The choice goes back to the server with action 6 and "true" or "false", and the new
        // reply replaces xmlOriginal.
        xmlOriginal = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",
                iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(6, RedCLSPupUtils.recuperaMsgSinCabeceras(received), operation, operation.getTipoPago(), this.operationCode, dccSelected+"", letraDivisa, aftData),
                iTPVPCGeneration.getIdSesion());

        // This must run after the request that sends letraDivisa and before addDccDataToXml, so
        // DCC fields are only added to the reply when DCC was accepted.
        if(!dccSelected)
            letraDivisa = null;

        xml = addDccDataToXml(xmlOriginal, letraDivisa);

        // On the new reply, contactless and reinforced-authentication actions have their own
        // handlers. Every other action, and an absent Accion, goes through handleEmv0101Response.
        String accion = RedCLSXmlParser.parserCampoRespuesta(xml, "Accion"); // Accion
        if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
            int codigoAccion = Integer.parseInt(accion);

            if(codigoAccion == RedCLSiTPVPCUtils.OPERACION_EMV_CONTACTLESS) {
                return handleContactlessResponse(xml, operation);
            }

            if (codigoAccion == RedCLSiTPVPCUtils.OPERACION_EMV_AUTENTICACION_REFORZADA) {
                return handlePinPadResponse(xml, operation, aftData);
            }

            if (codigoAccion == RedCLSiTPVPCUtils.OPERACION_EMV) {
                return handleEmv0101Response(xml, operation);
            }else{
                return handleEmv0101Response(xml, operation);
            }
        }else {
            xml = handleEmv0101Response(xml, operation);
        }
        return xml;
    }

    /**
     * Completes an EMV operation: sends the server's MsgPinPad as 0110, reads the 101 and answers
     * the pad with 0111 according to the 9F27 tag and any captured signature. It then returns the
     * server reply, or continues to the signature step.
     */
    private String handleEmv0101Response(String xml, RedCLSOperativeWithCardData operation) throws RedCLSProcesoErroneoException {
        byte[] msg0101;
        // The reply's RTS identifier, order, status and result are stored before the 0110 is sent.
        // This lets sendMessageAndReadExpected cancel the operation if the 0110 gets no valid
        // answer after an authorization.
        this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(xml, "IdentificadorRTS"); // IdentificadorRTS
        this.orderNumber = RedCLSXmlParser.parserCampoRespuesta(xml, "Pedido");
        this.status = RedCLSXmlParser.parserCampoRespuesta(xml, "estado");
        this.result = RedCLSXmlParser.parserCampoRespuesta(xml, "resultado");

        // Obtenemos mensaje 0110 para enviar al PinPad
        byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "MsgPinPad"))));

        // 0x65 is 101, the pad's answer to 0110.
        expectedMessageIds.clear();
        expectedMessageIds.add(0x65);

        msg0101 = sendMessageAndReadExpected(msg0110, expectedMessageIds);

        // Obtenemos el id de mensaje para validar si es el esperado
        String pinpadXML = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), msg0101);
        int mensajeId = parseMessageId(pinpadXML);
        if (mensajeId == 101) {
            // analizarTagEmv9F27 yields null when the tag is absent, true to continue and false
            // when the card declined. The three cases send 0111 with 0, with 2 or 1, and with 0
            // respectively.
            Boolean processChange = RedCLSiTPVPCUtils.analizarTagEmv9F27(msg0101);

            // Without the tag the pad gets 0111 with 0 and the 0101 goes to the server. The
            // server's reply is returned at once, without the signature step.
            if (processChange == null) {
                Log.i(className, "No se ha encontrado el TAG EMV 9F27. No se puede continuar la transacción.");
                // Generamos el 0111
                msg0110 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 0, operation.getProprietaryData());
                connectionPinPad.sendMessage(msg0110);

                // Mandamos peticion iTPVPC
                this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(xml, "IdentificadorRTS"); // IdentificadorRTS
                this.status = RedCLSXmlParser.parserCampoRespuesta(xml, "estado");
                this.result = RedCLSXmlParser.parserCampoRespuesta(xml, "resultado");
                return sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",
                        iTPVPCGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(msg0101), this.rtsIdentifier, operation, operation.getTipoPago(), this.operationCode),
                        iTPVPCGeneration.getIdSesion());
            }

            String endpinTag = "</PinPad>";
            int indexEndPin = xml.indexOf(endpinTag);
            // Si el TAG EMV 9F27 es correcto
            if (processChange) {

                Log.i(className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");
                // Generación de firma digitalizada
                String tipoInformacion = RedCLSXmlParser.parserCampoRespuesta(pinpadXML, "tipoinformacion");

                // A tipoinformacion value means the pad captured a signature. The pad gets 0111
                // with 2, the 0101 goes to the server, and FirmaPinpadRealizada is inserted right
                // after </PinPad> in the server's new reply.
                if (tipoInformacion != null && !tipoInformacion.equals("")) {

                    Log.i(className, "Se ha encontrado firma digitalizada. Enviamos 101.");
                    // Generamos el 0111
                    msg0110 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 2, operation.getProprietaryData());
                    connectionPinPad.sendMessage(msg0110);

                    // Mandamos peticion iTPVPC
                    this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(xml, "IdentificadorRTS"); // IdentificadorRTS
                    this.status = RedCLSXmlParser.parserCampoRespuesta(xml, "estado");
                    this.result = RedCLSXmlParser.parserCampoRespuesta(xml, "resultado");
                    String xmlItpvpc = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",
                            iTPVPCGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(msg0101), this.rtsIdentifier, operation, operation.getTipoPago(), this.operationCode),
                            iTPVPCGeneration.getIdSesion());

                    int indexEndPinItpvpc = xmlItpvpc.indexOf(endpinTag);
                    // Example: "<PinPad>…</PinPad><Rest/>" becomes
                    // "<PinPad>…</PinPad><FirmaPinpadRealizada>true</FirmaPinpadRealizada><Rest/>".
                    xmlItpvpc = xmlItpvpc.substring(0, indexEndPinItpvpc + endpinTag.length()) + "<FirmaPinpadRealizada>true</FirmaPinpadRealizada>" + xmlItpvpc.substring(indexEndPinItpvpc + endpinTag.length());


                    // Mensaje de respuesta desde el servidor
                    xml = xmlItpvpc;
                } else {
                    // No signature: 0111 with 1, and FirmaPinpadCancelada is inserted into the
                    // earlier server reply without another server call.
                    Log.i(className, "No se ha encontrado firma digitalizada. Transacción finalizada.");
                    // Generamos el 0111
                    msg0110 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, operation.getProprietaryData());
                    connectionPinPad.sendMessage(msg0110);
                    xml = xml.substring(0, indexEndPin + endpinTag.length()) + "<FirmaPinpadCancelada>true</FirmaPinpadCancelada>" + xml.substring(indexEndPin + endpinTag.length());
                }
            } else {
                // Declined by the card: 0111 with 0, then the 0101 goes to the server, and that
                // reply continues to the signature step.
                Log.i(className, "El TAG EMV 9F27 ha denegado la transacción. Transaccón finalizada.");
                // Generamos el 0111
                msg0110 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 0, operation.getProprietaryData());
                connectionPinPad.sendMessage(msg0110);
                xml = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",
                        iTPVPCGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(msg0101), RedCLSXmlParser.parserCampoRespuesta(xml, "IdentificadorRTS"), operation, operation.getTipoPago(), this.operationCode),
                        iTPVPCGeneration.getIdSesion());
            }
            // Procesamos firma
            return processPinPadSignature(xml, operation);
        } else {
            // Any reply other than 101 throws 1009.
            throw new RedCLSProcesoErroneoException("Se ha recibido un mensaje: " + parseMessageId(pinpadXML) + " donde se espera un 0101", 1009);
        }
    }

    /**
     * DCC flow for Accion 7. The user is asked for the currency, the answer and DCC data go to the
     * server, ARC and DCC fields are added to the reply, and letraDivisa is cleared when the
     * original currency was kept.
     */
    private String processOperationResponse(String xml, int messageId, byte[] received, RedCLSOperativeWithCardData operation, AFTData aftData) throws RedCLSProcesoErroneoException {
        // Procesamos la información
        String digitalizaFirma = selectPaymentCurrency(xml, true);
        xml = sendCurrencyRequest(messageId, received, operation, digitalizaFirma, aftData);

        // Si devolvemos datos de ARC lo añadimos al xml de respuesta
        if (arc != null) {
            xml = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(xml, "ARC", arc);
        }
        // Keeping the original currency clears letraDivisa, so addDccDataToXml adds nothing and
        // operativaConTarjeta builds a normal response.
        if (digitalizaFirma.equals("false")) {
            letraDivisa = null;
        }
        xml = addDccDataToXml(xml, letraDivisa);

        return xml;
    }

    /**
     * Contactless completion. It sends the server's MsgPinPad as 0110 without waiting, then either
     * finishes through processPinPadSignature or captures a signature with 0030/0040 and sends it
     * to the server. Without MsgPinPad the reply is returned unchanged and the pad gets nothing.
     */
    private String handleContactlessResponse(String xml, RedCLSOperativeWithCardData operation) throws RedCLSProcesoErroneoException {
        byte[] msg0110;
        // The RTS identifier is read with parserCampoRespuesta2, while the other fields use
        // parserCampoRespuesta.
        this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta2(xml, "IdentificadorRTS"); // IdentificadorRTS
        this.orderNumber = RedCLSXmlParser.parserCampoRespuesta(xml, "Pedido");
        this.status = RedCLSXmlParser.parserCampoRespuesta(xml, "estado");
        this.result = RedCLSXmlParser.parserCampoRespuesta(xml, "resultado");

        // Preguntamos si viene msg0110 con el msg0101 para enviar al PinPad
        if (xml.contains("MsgPinPad")) {

            // The decoded MsgPinPad is both framed as 0110 and read below to see whether the pad
            // confirmed a signature.
            String msg0101Hex = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "MsgPinPad"));

            msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(msg0101Hex));

            try {
                connectionPinPad.sendMessage(msg0110);
            } catch (RedCLSProcesoErroneoException e1) {
                // Si falla el envío del 0110 en Contactless la operativa ya ha finalizado, se devuelve la respuesta.
                Log.w("operativaConTarjeta_TransaccionEmvContactless", "Error in sending 0110 in Contactless but the operation is finished - Return the response.");
            }

            boolean requiereFirma = Boolean.parseBoolean(RedCLSXmlParser.parserCampoRespuesta(xml, "RequiereFirma"));
            boolean operContactless = Boolean.parseBoolean(RedCLSXmlParser.parserCampoRespuesta(xml, "OperContactLess"));

            String cadenaConConfirmacion = RedCLSiTPVPCUtils.hexToString(msg0101Hex);
            try {
                // Characters 8–11 of the decoded message hold an offset, and the confirmation is
                // the four characters at 12 plus that offset. Example: "0010" at 8–11 reads the
                // confirmation from characters 22–25. A non-numeric confirmation counts as 2. No
                // signature required, or confirmation 2 outside contactless, skips the pad
                // signature.
                int indexEmv = Integer.parseInt(cadenaConConfirmacion.substring(8, 12));
                int confirmacionFirma;
                String confirmacionEmv = cadenaConConfirmacion.substring(12 + indexEmv, (12 + indexEmv) + 4);
                if (RedCLSiTPVPCUtils.isNumeric(confirmacionEmv)) {
                    confirmacionFirma = Integer.parseInt(cadenaConConfirmacion.substring(12 + indexEmv, (12 + indexEmv) + 4));
                } else {
                    confirmacionFirma = 2;
                }

                // Continua la operativa
                if (!requiereFirma || (confirmacionFirma == 2 && !operContactless)) {
                    // En dispositivos todo en uno se espera antes de continuar si se requiere firma
                    if (RedCLSConstantes.isAllinOneDevice() && requiereFirma) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Generación de firma digitalizada
                    xml = processPinPadSignature(xml, operation);
                } else {
                    // Generamos el MSG0030 para iniciar la firma en el PinPad
                    msg0110 = RedCLSPupGenerationManager.MSG0030(connectionPinPad.getConfigurationPinPad(), null);


                    // Signature on the pad: 0030 is sent, and 0x28 (40) is expected back with the
                    // signature.
                    expectedMessageIds.clear();
                    expectedMessageIds.add(0x28); // Respuesta de firma;
                    // Enviamos el mensaje y esperamos un mensaje 0040 Respuesta del PinPad;
                    msg0110 = sendMessageAndReadExpected(msg0110, expectedMessageIds);

                    String longitudFirma = RedCLSXmlParser.parserCampoRespuesta(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), msg0110), "longitudFirma");
                    xml.indexOf("<PinPad>");
                    String endPinTag = "</PinPad>";
                    int indexEndPin = xml.indexOf(endPinTag);
                    // A null, "0000" or zero longitudFirma means no signature, and
                    // FirmaPinpadCancelada is added to the server reply. Otherwise the 0040 goes
                    // to the server with action 10, and FirmaPinpadRealizada is added to that
                    // reply.
                    if (longitudFirma == null || longitudFirma.equals("0000") || Integer.parseInt(longitudFirma) == 0) {
                        xml = xml.substring(0, indexEndPin + endPinTag.length()) + "<FirmaPinpadCancelada>true</FirmaPinpadCancelada>" + xml.substring(indexEndPin + endPinTag.length());
                    } else {
                        String datosAdicionales = RedCLSXmlParser.parserCampoRespuesta(xml, "DatosAdicionales");
                        // Mandamos peticion iTPVPC
                        String xml2 = iTPVPCGeneration.MSG_iTPVPC_0101_0040(RedCLSPupUtils.recuperaMsgSinCabeceras(msg0110), this.rtsIdentifier, operation, operation.getTipoPago(),
                                this.operationCode, datosAdicionales, 10);
                        Log.e("id sesion itpvpcgnrator", iTPVPCGeneration.getIdSesion());
                        Log.e("id sesion xml", RedCLSXmlParser.parserCampoRespuesta(xml, "IdSesion"));
                        xml2 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", xml2, iTPVPCGeneration.getIdSesion());

                        int indexEndPinItpvpc = xml2.indexOf(endPinTag);
                        xml2 = xml2.substring(0, indexEndPinItpvpc + endPinTag.length()) + "<FirmaPinpadRealizada>true</FirmaPinpadRealizada>" + xml2.substring(indexEndPinItpvpc + endPinTag.length());
                        // Mensaje de respuesta desde el servidor
                        xml = xml2;
                    }

                }
            }

            catch (Exception e){
                    // Any failure in this block, including server errors and string index errors,
                    // is reported as 1008 with a fixed text.
                    throw new RedCLSProcesoErroneoException("RedCLSPinpadManager. Error al continuar el mensaje", 1008);
        }
        }

            return xml;
        }

    /**
     * Runs the 1004/1014 exchange. The decoded MsgPinPad goes out as 1004, and its tail from index
     * 18 (pinPadResult) decides how the flow continues: "00", "01" or "02".
     */
    private String handlePinPadResponse(String response, RedCLSOperativeWithCardData data, AFTData aftData) throws RedCLSProcesoErroneoException {
        String msgPinPad = RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "MsgPinPad")));
        String pinPadResult = msgPinPad.substring(18);

        byte[] msg1004 = RedCLSPupGenerationManager.MSG1004(connectionPinPad.getConfigurationPinPad(), msgPinPad);
        expectedMessageIds.clear();
        expectedMessageIds.add(1014);
        byte[] operationXmlBytes = sendMessageAndReadExpected(msg1004, expectedMessageIds);
        String indicadorProceso = RedCLSXmlParser.parserCampoRespuesta(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), operationXmlBytes), "indicadorproceso");

        // indicadorproceso 0 continues, and 1, 2 and 9 throw 1009 with their texts. Other values
        // return the original server reply.
        switch (Integer.parseInt(Objects.requireNonNull(indicadorProceso))) {
            case 0: {
                // The 1014 is sent to the server with action 24 and an empty extra field.
                String MsgiTPVPC0100 = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(24, RedCLSPupUtils.recuperaMsgSinCabeceras(operationXmlBytes), data, data.getTipoPago(), operationCode, "", aftData);
                String ResponseiTPVPC0100 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", MsgiTPVPC0100, iTPVPCGeneration.getIdSesion());
                String accion = RedCLSXmlParser.parserCampoRespuesta(ResponseiTPVPC0100, "Accion");
                // An absent Accion, or Accion 99, throws 1021.
                if (accion != null && !accion.equalsIgnoreCase("99")) {
                    // For "00", the reply's MsgPinPad goes to the pad as 0050 through
                    // processPinPadMessage. When the next reply sets EnvRespPinPad, its MsgPinPad
                    // is sent as 0110 and the signature step follows; otherwise that reply is
                    // returned.
                    if (pinPadResult.equalsIgnoreCase("00")) {
                        response = processPinPadMessage(ResponseiTPVPC0100, 24, data, aftData);

                        // Forward the server's reply to the PinPad when it asks for it
                        String envRespPinPad = RedCLSXmlParser.parserCampoRespuesta(response, "EnvRespPinPad");
                        if (envRespPinPad != null && envRespPinPad.equals("true")) {
                            byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "MsgPinPad"))));
                            connectionPinPad.sendMessage(msg0110);
                            return processPinPadSignature(response, data);
                        }
                    } else {
                        // Other results: the reply's MsgPinPad goes out as 0110, and the pad
                        // answers with a new 100, which is sent to the server again as a plain
                        // card message.
                        byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(ResponseiTPVPC0100, "MsgPinPad"))));
                        expectedMessageIds.clear();
                        expectedMessageIds.add(100);
                        operationXmlBytes = sendMessageAndReadExpected(msg0110, expectedMessageIds);
                        String processedResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), operationXmlBytes);
                        int messageId = parseMessageId(processedResponse);
                        int error = 0;
                        if (messageId == 100) {
                            // The listed versions report estado, where 2 is a cancellation (1005).
                            // Other versions keep 0.
                            if (connectionPinPad.getConfigurationPinPad().getPupVersion() == 184 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 185 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 186 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 187 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 190 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 191 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 202) {
                                error = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(processedResponse, "estado")));
                            }

                            if (error != 2) {
                                MsgiTPVPC0100 = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(operationXmlBytes), data, data.getTipoPago(), operationCode, null, aftData);
                                response = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", MsgiTPVPC0100, iTPVPCGeneration.getIdSesion());
                                String accion0100 = RedCLSXmlParser.parserCampoRespuesta(response, "Accion");
                                int action = Integer.parseInt(accion0100);

                                // Accion 7 runs the DCC flow. Otherwise "01" goes to EMV 0101 or
                                // contactless, and "02" goes to currency selection (Accion 6) or
                                // EMV 0101. Any other combination returns the latest server reply.
                                if (action == 7) {
                                    return processOperationResponse(response, action, operationXmlBytes, data, aftData);
                                } else if (pinPadResult.equalsIgnoreCase("01")) {
                                    if (accion0100 != null && !accion0100.equals("") && RedCLSiTPVPCUtils.isNumeric(accion0100)) {
                                        if (action == RedCLSiTPVPCUtils.OPERACION_EMV) {
                                            return handleEmv0101Response(response, data);
                                        } else {
                                            return handleContactlessResponse(response, data);
                                        }
                                    }
                                } else if (pinPadResult.equalsIgnoreCase("02")) {
                                    if (action == 6) {
                                        return handleCurrencySelection(response, processedResponse, operationXmlBytes, data, aftData);
                                    } else {
                                        return handleEmv0101Response(response, data);
                                    }
                                }
                            } else {
                                throw new RedCLSProcesoErroneoException("0100 - Operación cancelada", 1005);
                            }

                        } else {
                            throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                        }
                    }
                } else {
                    throw RedCLSErrorCodes.getExceptionFromCode(1021, "La respuesta del servidor contiene un error");
                }
            }
            break;
            case 2:
                throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", 1009);
            case 9:
                throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009);
            case 1:
                throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
            default:
                break;
        }
        // Returns the reply currently held in response: the original one for unknown
        // indicadorproceso values, or the processed one from the "00" path when no pad reply was
        // requested.
        return response;
    }

    /**
     * Offline PIN step. The 1004 body is a fixed prefix, the amount in cents padded to 10 by the
     * caller and a fixed suffix; the caller turns 12.34 into 1234 before padding. After the 1014,
     * a fixed closing message is sent without waiting.
     */
    private byte[] runOfflineAuthorization(String aftResponse) throws RedCLSProcesoErroneoException {
        String message = "10040020" + aftResponse + "02";
        byte[] msg1004 = RedCLSPupGenerationManager.MSG1004(connectionPinPad.getConfigurationPinPad(), message);
        expectedMessageIds.clear();
        expectedMessageIds.add(1014);
        sendMessageAndReadExpected(msg1004, expectedMessageIds);

        byte[] finmsgsincabecera = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("0110002200000001%%@000", false);
        connectionPinPad.sendMessage(finmsgsincabecera);

        // The pad then sends 100 or 102, which is read without sending.
        expectedMessageIds.clear();
        expectedMessageIds.add(100);
        expectedMessageIds.add(102);
        byte[] operationXmlBytes = readExpectedMessage(expectedMessageIds);
        String processedResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), operationXmlBytes);
        int messageId = parseMessageId(processedResponse);
        // For a 100 with estado 0, the local rules set lastErrorCode; an offline reply from
        // buildOfflineResponse is sent, 101 is expected, and 0111 with 1 closes the exchange. A
        // non-zero estado sets 1005.
        if (messageId == 100) {
            if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(processedResponse, "estado"))) != 0) {
                lastErrorCode = 1005;
            } else {
                lastErrorCode = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), processedResponse, authorizationFlag, true);
                byte[] offlineResponse = buildOfflineResponse(operationXmlBytes);
                expectedMessageIds.clear();
                expectedMessageIds.add(101);
                sendMessageAndReadExpected(offlineResponse, expectedMessageIds);
                byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, "");
                connectionPinPad.sendMessage(msg0111);
            }
        } else if (messageId == 102) {
            // For a 102, a non-zero estado sends one fixed 0112 text and sets -17; estado 0 runs
            // the local rules and sends the other fixed text.
            if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(processedResponse, "estado"))) != 0) {
                byte[] msg0112 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160000@000", false);
                connectionPinPad.sendMessage(msg0112);
                lastErrorCode = -17;
            } else {
                lastErrorCode = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), processedResponse, authorizationFlag, true);
                byte[] msg0111 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160001@000", false);
                connectionPinPad.sendMessage(msg0111);
            }
        }
        // The pad message is returned only when lastErrorCode is 0, so processOfflineOperation
        // reprocesses it with ops103 true; null tells it to stop.
        return lastErrorCode == 0 ? operationXmlBytes : null;
    }

    /**
     * pedidoyReferencia carries the user's currency answer ("true" or "false"), sent together with
     * letraDivisa and the selected action.
     */
    private String sendCurrencyRequest(int accion, byte[] operationXmlBytes, RedCLSOperativeWithCardData data, String pedidoyReferencia, AFTData aftData) throws RedCLSProcesoErroneoException {
        String MsgiTPVPC0200 = iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(accion, RedCLSPupUtils.recuperaMsgSinCabeceras(operationXmlBytes), data, data.getTipoPago(), operationCode, pedidoyReferencia, letraDivisa, aftData);
        String responseiTPVPC0100 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", MsgiTPVPC0200, iTPVPCGeneration.getIdSesion());
        ConditionalLog.logInfo(className, "respuestaiTPVPC0100moneda:" + responseiTPVPC0100);

        // The reply's RTS identifier, order, status and result become the current operation, so a
        // later failed 0110 can lead to cancellation.
        rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "IdentificadorRTS");
        orderNumber = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "Pedido");
        status = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "estado");
        result = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "resultado");
        String accion0100 = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "Accion");
        String envRespPinPad = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "EnvRespPinPad");

        // Accion 5 ("05" or "5") with EnvRespPinPad true takes the ARC from MsgPinPad, runs the
        // 0110/0101 exchange, then the signature step. Accion 16 with EnvRespPinPad true goes to
        // contactless, and 24 goes to handlePinPadResponse; anything else is returned as it is.
        if (accion0100 != null && (accion0100.equals("05") || accion0100.equals("5")) && envRespPinPad != null && envRespPinPad.equals("true")) {
            arc = RedCLSiTPVPCUtils.analizarTagEmv8AARC(RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "MsgPinPad"));
            responseiTPVPC0100 = processDccSelection(responseiTPVPC0100, data, true);
            return processPinPadSignature(responseiTPVPC0100, data);
        } else {
            if (accion0100 != null && accion0100.equals("16") && envRespPinPad != null && envRespPinPad.equals("true")) {
                return handleContactlessResponse(responseiTPVPC0100, data);
            } else if (accion0100 != null && accion0100.equals("24")) {
                return handlePinPadResponse(responseiTPVPC0100, data, aftData);
            }
        }
        return responseiTPVPC0100;
    }

    /**
     * Sends the server's MsgPinPad as 0110, checks the 9F27 tag in the 101 answer and replies to
     * the pad with 0111.
     */
    private String processDccSelection(String ResponseiTPVPC0100, RedCLSOperativeWithCardData data, boolean waitFor0101) throws RedCLSProcesoErroneoException {
        byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(ResponseiTPVPC0100, "MsgPinPad"))));

        // With waitFor0101 false, the accepted ids are whatever the previous exchange left in
        // expectedMessageIds.
        if (waitFor0101) {
            expectedMessageIds.clear();
            expectedMessageIds.add(101);
        }

        byte[] operationXmlBytes;
        operationXmlBytes = sendMessageAndReadExpected(msg0110, expectedMessageIds);
        String processedResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), operationXmlBytes);

        int messageId = parseMessageId(processedResponse);
        if (messageId == 101) {
            Log.i(className, "(DCC)Estado 0101:" + RedCLSXmlParser.parserCampoRespuesta(processedResponse, "estado"));
            Boolean tagEMV9F27 = RedCLSiTPVPCUtils.analizarTagEmv9F27(operationXmlBytes);
            // Absent 9F27: 0111 with 0, then 1011 is thrown.
            if (tagEMV9F27 == null) {
                byte[] operationAuthorizedMsg = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 0, data.getProprietaryData());
                connectionPinPad.sendMessage(operationAuthorizedMsg);
                throw new RedCLSProcesoErroneoException("RedCLSOperativa(operativaConTarjeta_TransaccionEmvDccAplicacion): No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacción.", 1011);
            } else {
                if (tagEMV9F27) {
                    Log.i(className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");
                    String infoType = RedCLSXmlParser.parserCampoRespuesta(processedResponse, "tipoinformacion");
                    // Only an empty tipoinformacion counts as no signature (0111 with 1); a null
                    // value, like a filled one, sends 0111 with 2. In both cases the original
                    // server reply is returned.
                    if (infoType != null && infoType.equals("")) {
                        Log.i(className, "No se ha encontrado firma digitalizada. Transaccion finalizada.");
                        byte[] operationAuthorizedMsg = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, data.getProprietaryData());
                        connectionPinPad.sendMessage(operationAuthorizedMsg);

                    } else {
                        Log.i(className, "Se ha encontrado informacion sobre la firma.");
                        byte[] operationAuthorizedMsg = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 2, data.getProprietaryData());
                        connectionPinPad.sendMessage(operationAuthorizedMsg);
                    }
                } else {
                    // Declined by the card: 0111 with 0, the 0101 goes to the server, and the
                    // server's new reply is returned instead.
                    Log.i(className, "El TAG EMV 9F27 ha denegado la transacción. Transaccón finalizada.");
                    byte[] operationDeniedMsg = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 0, data.getProprietaryData());
                    connectionPinPad.sendMessage(operationDeniedMsg);
                    String msgiTPVPC0101 = iTPVPCGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(operationXmlBytes), RedCLSXmlParser.parserCampoRespuesta(ResponseiTPVPC0100, "IdentificadorRTS"), data, data.getTipoPago(), operationCode);
                    String responseiTPVPC0101 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", msgiTPVPC0101, iTPVPCGeneration.getIdSesion());
                    ConditionalLog.logInfo(className, "respuestaiTPVPC0101:" + responseiTPVPC0101);
                    return responseiTPVPC0101;
                }
            }
        } else {
            throw new RedCLSProcesoErroneoException(new StringBuilder().append("Se ha recibido un mensaje: ").append(parseMessageId(processedResponse)).append(" donde se espera un 0101").toString(), 1009);
        }
        return ResponseiTPVPC0100;
    }

    /**
     * Handles a 102 online. An absent tag sends 0111 with 0 and throws 1011. A false tag sends
     * 0112 with 0 and throws 1006. A true tag sends the 102 to the server.
     */
    private String processEmvOfflineTag(byte[] operationXmlBytes, RedCLSOperativeWithCardData data, AFTData aftData) throws RedCLSProcesoErroneoException {
        Boolean tagEMV9F27 = RedCLSiTPVPCUtils.analizarTagEmv9F27(operationXmlBytes);
        if (tagEMV9F27 == null) {
            byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 0, data.getProprietaryData());
            connectionPinPad.sendMessage(msg0111);
            Log.i(className, "RedCLSOperativa: No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacción.");
            throw new RedCLSProcesoErroneoException("RedCLSOperativa(operativaConTarjeta_EMVOffline): No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacción.", 1011);
        } else if (tagEMV9F27) {
            Log.i(className, "tagEMV9F27 TRUE");

            String msgiTPVPC0102 = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(operationXmlBytes), data, data.getTipoPago(), operationCode, null, aftData);
            String responseiTPVPC0102 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", msgiTPVPC0102, iTPVPCGeneration.getIdSesion());
            ConditionalLog.logInfo(className, "respuestaiTPVPC0102:" + responseiTPVPC0102);
            String accion0102 = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0102, "Accion");

            // Accion 0 sends the reply's MsgPinPad to the pad as 0110 or, without one, resets the
            // pad to idle. Any other action skips both and goes straight to the signature step.
            if (accion0102 != null && !accion0102.equals("") && RedCLSiTPVPCUtils.isNumeric(accion0102) && Integer.parseInt(accion0102) == 0) {
                if (responseiTPVPC0102.contains("MsgPinPad")) {
                    byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0102, "MsgPinPad"))));
                    connectionPinPad.sendMessage(msg0110);
                } else {
                    resetPinPadToIdle();
                }
                Log.i(className, "Se ha enviado MSG0112-ERROR");
            }
            return processPinPadSignature(responseiTPVPC0102, data);
        } else {
            Log.i(className, "tagEMV9F27 FALSE");
            Log.i(className, "El TAG EMV 9F27 ha denegado la transacción. Transacción EMV OFFLINE finalizada.");
            byte[] msg0112 = RedCLSPupGenerationManager.MSG0112(connectionPinPad.getConfigurationPinPad(), 0, "");
            connectionPinPad.sendMessage(msg0112);
            throw new RedCLSProcesoErroneoException("EMVOffline denied by TAGEMV9F27 - Send MSG0112-ERROR", 1006);
        }
    }

    /**
     * Sends the card read data to iTPVPC and handles the action returned in the answer.
     */
    private String processCardReadResponse(byte[] msgPIC, RedCLSOperativeWithCardData operativeData, AFTData aftData) throws RedCLSProcesoErroneoException{

        // The server's Accion on the 0010: 0 finish, 8 resend with action 8, 9 currency choice on
        // the pad, 11 currency choice by the user, 12 pad message exchange, 21 defer payment.
        // Other numbers reset the pad and return the reply. An absent Accion throws 1010 as
        // "Codigo: Descripcion".
        String sOperXML = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, null, aftData);
        String respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",sOperXML, iTPVPCGeneration.getIdSesion());

        ConditionalLog.logInfo(className + " lectura banda", "respuestaiTPVPC0010:" + respuesta_vpos_0010);

        if (respuesta_vpos_0010.contains("Accion")) {
            String accion = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion");
            if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
                switch (Integer.parseInt(accion)) {
                    // Action 0 answers the pad with 0020 only for PUP versions above 16: 0 when
                    // Resultado is "Denegada" in any case, 1 otherwise.
                    case 0:
                        //trans:0 Con PUP mayor que 16 se envía al PinPad el resultado de la operación.
                        int resultCode = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Resultado").equalsIgnoreCase("Denegada") ? 0 : 1;
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                            byte[] msgResult = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), resultCode, "");
                            connectionPinPad.sendMessage(msgResult);
                        }
                        return respuesta_vpos_0010;
                    // Action 8: PUP 16 and below get 0020 with 1 before the new server call. Later
                    // versions get 0020 after it: 0 for a refused Resultado, 1 otherwise, or 0
                    // when Resultado is absent.
                    case 8:
                        //trans:8 Se responde al PinPad y se vuelve a llamar a iTPVPC con acción 8.
                        byte[] msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            connectionPinPad.sendMessage(msg0020);
                        }
                        sOperXML = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(8, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, null, aftData);
                        respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, iTPVPCGeneration.getIdSesion());
                        Log.i(className, "Envio 0010 con acción 8");
                        ConditionalLog.logInfo(className, "respuestaiTPVPC0010_8:"+respuesta_vpos_0010);
                        if (!RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals(0) && connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                            String lastResult = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Resultado");
                            if (lastResult != null) {
                                int res = 0;
                                if (lastResult.equalsIgnoreCase("Denegada")) {
                                    res = 0;
                                } else {
                                    res = 1;
                                }
                                msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), res, "");
                            } else {
                                msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                            }
                            connectionPinPad.sendMessage(msg0020);
                        }
                        // Accion 17 sends a pad message through sendPinPadMessage. Accion 10 with
                        // DatosVisor keeps MensajeSalida as exitMessage for the signature step to
                        // send.
                        if (Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion")).equals("17")) {
                            sendPinPadMessage(respuesta_vpos_0010, msgPIC, operativeData);

                        } else if (Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion")).equals("10") && respuesta_vpos_0010.contains("DatosVisor")) {
                            exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                        }
                        return processPinPadSignature(respuesta_vpos_0010, operativeData);
                    // Action 9 runs 1002/1012 as in handleCurrencySelection, and
                    // seleccionrealizada 3 cancels with 1005. Otherwise PUP 16 and below get 0020
                    // with 1, and the choice goes to the server with action 9. Later versions then
                    // get the Resultado verdict when it is present.
                    case 9:
                        //trans:9 Selección de moneda en el PinPad (1002 / 1012) y envío a iTPVPC con acción 9.
                        byte[] msg1002 = RedCLSPupGenerationManager.MSG1002(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MsgPinPad")));
                        expectedMessageIds.clear();
                        expectedMessageIds.add(1012);
                        byte[] byResponse = sendMessageAndReadExpected(msg1002, expectedMessageIds);

                        String sResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), byResponse);
                        if (Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(sResponse, "seleccionrealizada")) == 3) {
                            throw new RedCLSProcesoErroneoException("Seleccion moneda - Operación cancelada", 1005);
                        } else {
                            boolean currencySelected = parseSelectedOption(sResponse) == 1;
                            selectPaymentCurrency(respuesta_vpos_0010, false);
                            msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                            if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                                connectionPinPad.sendMessage(msg0020);
                            }
                            selectPaymentCurrency(respuesta_vpos_0010, false);
                            sOperXML = iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(9, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, currencySelected + "", letraDivisa, aftData);
                            respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, iTPVPCGeneration.getIdSesion());
                            // letraDivisa is cleared only after the request was built with it.
                            // addDccDataToXml then adds fields only when the foreign currency was
                            // chosen.
                            letraDivisa = !currencySelected ? null : letraDivisa;
                            respuesta_vpos_0010 = addDccDataToXml(respuesta_vpos_0010, letraDivisa);

                            if (respuesta_vpos_0010 != null) {
                                if (!RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals(0) && connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                                    String lastResult = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Resultado");
                                    if (lastResult != null) {
                                        int res = 0;
                                        if (lastResult.equalsIgnoreCase("Denegada")) {
                                            res = 0;
                                        } else {
                                            res = 1;
                                        }
                                        msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), res, "");
                                        connectionPinPad.sendMessage(msg0020);
                                    }
                                }
                                if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                                    sendPinPadMessage(respuesta_vpos_0010, msgPIC, operativeData);
                                } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                                    if (respuesta_vpos_0010.contains("DatosVisor")) {
                                        exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                                    }
                                } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("24")) {
                                    respuesta_vpos_0010 = handlePinPadResponse(respuesta_vpos_0010, operativeData, aftData);
                                }
                            }
                            return processPinPadSignature(respuesta_vpos_0010, operativeData);
                        }
                    // Action 11: PUP 16 and below get 0020 with 1 first. The user then picks the
                    // currency through selectPaymentCurrency(true), the answer and letraDivisa go
                    // to the server with action 11, and the reply's operation fields are stored.
                    case 11:
                        //trans:11 Se elige la moneda y se envía a iTPVPC con acción 11.
                        msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            connectionPinPad.sendMessage(msg0020);
                        }
                        String msgMoneda = selectPaymentCurrency(respuesta_vpos_0010, true);
                        String operacionXML11 = iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(11, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, msgMoneda, letraDivisa, aftData);
                        respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", operacionXML11, iTPVPCGeneration.getIdSesion());
                        rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "IdentificadorRTS");
                        orderNumber = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Pedido");
                        status = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "estado");
                        result = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "resultado");

                        if (msgMoneda.equals("false")) {
                            letraDivisa = null;
                        }
                        respuesta_vpos_0010 = addDccDataToXml(respuesta_vpos_0010, letraDivisa);

                        // Accion 99 answers the pad with 0020 and 0; otherwise versions above 16
                        // get 0020 with the Resultado verdict.
                        if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("99")) {
                            msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                            connectionPinPad.sendMessage(msg0020);

                        } else if (!RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals(0) && connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                            int res = 0;
                            String lastResult = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Resultado");
                            if (lastResult.equalsIgnoreCase("Denegada")) {
                                res = 0;
                            } else {
                                res = 1;
                            }
                            msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), res, "");
                            connectionPinPad.sendMessage(msg0020);
                        }

                        if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                            sendPinPadMessage(respuesta_vpos_0010, msgPIC, operativeData);
                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                            if (respuesta_vpos_0010.contains("DatosVisor")) {
                                exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                            }
                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("24")) {
                            respuesta_vpos_0010 = handlePinPadResponse(respuesta_vpos_0010, operativeData, aftData);
                        }
                        return processPinPadSignature(respuesta_vpos_0010, operativeData);
                    // Action 12 answers the pad with MSG0020 and 3 first. Only when EnvRespPinPad
                    // is "true" do the 0050/0060 exchange (action 12) and the signature step
                    // follow; otherwise the reply is returned as it is.
                    case 12:
                        //trans:12 Se responde al PinPad con resultado 3 y, si se pide, se le envía el mensaje de iTPVPC.
                        byte[] msg0050 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 3, "");
                        connectionPinPad.sendMessage(msg0050);

                        String envPinPad = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "EnvRespPinPad");
                        if (envPinPad != null && envPinPad.equals("true")) {

                            respuesta_vpos_0010 = processPinPadMessage(respuesta_vpos_0010, 12, operativeData, aftData);

                            if (!RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals(0) && connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                            }
                            String accion12 = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion");
                            if (accion12 != null && accion12.equals("17")) {
                                sendPinPadMessage(respuesta_vpos_0010,msgPIC, operativeData);

                            } else if (accion12 != null && accion12.equals("10") && respuesta_vpos_0010.contains("DatosVisor")) {
                                exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                            }
                            respuesta_vpos_0010 = processPinPadSignature(respuesta_vpos_0010, operativeData);
                        }
                        return respuesta_vpos_0010;
                    // Action 21: the user chooses a defer payment through selectionDeferPayment,
                    // with mode 2 for RedCLSDeferPaymentData, and the code goes to the server with
                    // action 21.
                    case 21:
                        //trans:21 Se elige el aplazamiento y se envía a iTPVPC con acción 21.
                        RedCLSDeferPaymentData datosAplazamiento = new RedCLSDeferPaymentData(respuesta_vpos_0010, 2);
                        String sCodAplazamiento = pinPadInterface.selectionDeferPayment(datosAplazamiento);

                        if(datosAplazamiento.containsDeferPaymentCode(sCodAplazamiento)) {
                            throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + sCodAplazamiento + " el cual no esta entre los posibles.", 1026);
                        }
                        operacionXML11 = iTPVPCGeneration.MSG_iTPVPC_0020_0100_0210_deferPayment(21, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, sCodAplazamiento);
                        respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", operacionXML11, iTPVPCGeneration.getIdSesion());

                        // PUP 16 and below get 0020 with 1; later versions get 0 for Denegada and
                        // 1 otherwise.
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                            connectionPinPad.sendMessage(msg0020);
                        } else {
                            String res = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Resultado");
                            if (res.equalsIgnoreCase("Denegada")) {
                                msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                            } else {
                                msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                            }
                            connectionPinPad.sendMessage(msg0020);
                        }

                        ConditionalLog.logInfo(className, "respuestaiTPVPC0010_21:"+respuesta_vpos_0010);
                        if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                            sendPinPadMessage(respuesta_vpos_0010,msgPIC, operativeData);

                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                            if (respuesta_vpos_0010.contains("DatosVisor")) {
                                exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                            }
                        }
                        return processPinPadSignature(respuesta_vpos_0010, operativeData);

                    // Unknown actions reset the pad and return the reply; a reset failure is only
                    // logged.
                    default:
                        try {
                            resetPinPadToIdle();
                        } catch (RedCLSProcesoErroneoException exc) {
                            Log.w(className, "Can't put PinPad down");
                        }
                        return respuesta_vpos_0010;
                }
            }
        }
        // Without a usable Accion, the reply's Codigo and Descripcion become a 1010 error.
        String descERROR = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Descripcion");
        String codERROR = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Codigo");
        throw new RedCLSProcesoErroneoException(codERROR+": "+descERROR, 1010);
    }

    /**
     * Sends the PinPad message data to iTPVPC and returns its answer.
     */
    private String sendPinPadRequest(byte[] msgPIC, RedCLSOperativeWithCardData operativeData) throws RedCLSProcesoErroneoException {
        // Sends the card message with no extra action and returns the server reply untouched; the
        // pad is not answered here.
        String operacionXML = this.iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, null, null);
        return sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", operacionXML, this.iTPVPCGeneration.getIdSesion());
    }

    /**
     * Sends the PinPad message of the iTPVPC answer as 0050, waits for the 0060
     * answer of the PinPad and forwards it to iTPVPC with the given action.
     */
    private String processPinPadMessage(String respuesta_vpos_0010, Integer accion, RedCLSOperativeWithCardData operativeData, AFTData aftData) throws RedCLSProcesoErroneoException {
        // MsgPinPad goes to the pad as 0050, and 60 is expected back. That 0060 goes to the server
        // under the given action, with its hex form as the extra field, except for the
        // reinforced-authentication action, which gets null.
        byte[] msg0050 = RedCLSPupGenerationManager.MSG0050(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MsgPinPad")));

        expectedMessageIds.clear();
        expectedMessageIds.add(60);

        byte[] rsp_PinPad = sendMessageAndReadExpected(msg0050, expectedMessageIds);
        String rsp_uid = RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(rsp_PinPad));

        String sOperXML = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(accion, RedCLSPupUtils.recuperaMsgSinCabeceras(rsp_PinPad), operativeData, operativeData.getTipoPago(), operationCode, accion == RedCLSiTPVPCUtils.OPERACION_EMV_AUTENTICACION_REFORZADA ? null : rsp_uid, aftData);
        return sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, iTPVPCGeneration.getIdSesion());
    }

    /**
     * Sends the 0200 operation to iTPVPC and handles the action returned in the answer.
     */
    private String processAction200Response(byte[] msgPIC, RedCLSOperativeWithCardData operativeData, AFTData aftData) throws RedCLSProcesoErroneoException {
        // The server's Accion on the 0200: 13 answer 0210 and resend, 14 currency on the pad, 15
        // currency by the user, 22 defer payment. Other numbers reset the pad and return the
        // reply, and an absent Accion throws 1010.
        String sOperXML = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, null, aftData);
        String respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, iTPVPCGeneration.getIdSesion());

        String accion = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion");

        if (accion != null && !accion.equalsIgnoreCase("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
            ConditionalLog.logInfo(className, "respuestaiTPVPC0200 con accion : " + Integer.parseInt(accion) + "  " + respuesta_vpos_0010);
            switch (Integer.parseInt(accion)) {

                // Action 13: 0210 with 1 answers the pad, then the message is resent with action
                // 13 before the pad-message, exit-message and signature steps.
                case 13:
                    //trans:13 Se envía al PinPad el mensaje 0210 y se vuelve a llamar a iTPVPC con acción 13.
                    byte[] msg0210 = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(msg0210);

                    sOperXML = this.iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(13, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, null, aftData);
                    respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, this.iTPVPCGeneration.getIdSesion());

                    if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                        sendPinPadMessage(respuesta_vpos_0010,msgPIC, operativeData );
                    } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                        if (respuesta_vpos_0010.contains("DatosVisor")) {
                            exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                        }
                    }
                    respuesta_vpos_0010 = processPinPadSignature(respuesta_vpos_0010, operativeData);
                    return respuesta_vpos_0010;

                // Action 14: 1002/1012 on the pad, cancelled with 1005 on 3. The pad then gets
                // 0210, and the choice goes to the server with action 14.
                case 14:
                    //trans:14 Selección de moneda en el PinPad (1002 / 1012) y envío a iTPVPC con acción 14.
                    byte[] msg1002 = RedCLSPupGenerationManager.MSG1002(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MsgPinPad")));

                    expectedMessageIds.clear();
                    expectedMessageIds.add(1012);
                    byte[] byResponse1002 = sendMessageAndReadExpected(msg1002, expectedMessageIds);

                    String sResponse1002 = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), byResponse1002);

                    if (Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(sResponse1002, "seleccionrealizada")) == 3) {
                        throw new RedCLSProcesoErroneoException("Seleccion moneda - Operación cancelada", 1005);
                    } else {
                        boolean selectedCurrency = parseSelectedOption(sResponse1002) == 1;
                        selectPaymentCurrency(respuesta_vpos_0010, false);
                        msg0210 = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                        connectionPinPad.sendMessage(msg0210);

                        sOperXML = iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(14, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, selectedCurrency + "", letraDivisa, aftData);

                        // Cleared before the reply is decorated, so DCC fields are added only when
                        // the foreign currency was chosen; the request above was already built
                        // with the data.
                        letraDivisa = !selectedCurrency ? null : letraDivisa;
                        respuesta_vpos_0010 = addDccDataToXml(sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, iTPVPCGeneration.getIdSesion()), letraDivisa);

                        if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                            sendPinPadMessage(respuesta_vpos_0010, msgPIC, operativeData);
                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                            if (respuesta_vpos_0010.contains("DatosVisor")) {
                                exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                            }
                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("24")) {
                            respuesta_vpos_0010 = handlePinPadResponse(respuesta_vpos_0010, operativeData, aftData);
                        }
                        return processPinPadSignature(respuesta_vpos_0010, operativeData);
                    }

                // Action 15: 0210 first, then the user's currency answer. Unlike the other
                // branches, the DCC fields are added after the signature step, and only Accion 24
                // gets a follow-up.
                case 15:
                    //trans:15 Se elige la moneda y se envía a iTPVPC con acción 15.
                    msg0210 = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(msg0210);

                    String msgMoneda = selectPaymentCurrency(respuesta_vpos_0010, true);
                    respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(15, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, msgMoneda, letraDivisa, aftData), iTPVPCGeneration.getIdSesion());
                    ConditionalLog.logInfo(className, "respuestaiTPVPC0200_15:" + respuesta_vpos_0010);

                    if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("24")) {
                        respuesta_vpos_0010 = handlePinPadResponse(respuesta_vpos_0010, operativeData, aftData);
                    }
                    respuesta_vpos_0010 = processPinPadSignature(respuesta_vpos_0010, operativeData);

                    letraDivisa = msgMoneda.equals("false") ? null : letraDivisa;
                    respuesta_vpos_0010 = addDccDataToXml(respuesta_vpos_0010, letraDivisa);
                    return respuesta_vpos_0010;

                // Action 22: defer payment with mode 3. The pad gets 0210 after the server call.
                case 22:
                    //trans:22 Se elige el aplazamiento y se envía a iTPVPC con acción 22.
                    RedCLSDeferPaymentData datosAplazamiento0200 = new RedCLSDeferPaymentData(respuesta_vpos_0010, 3);
                    String sCodAplazamiento0200 = pinPadInterface.selectionDeferPayment(datosAplazamiento0200);
                    if(datosAplazamiento0200.containsDeferPaymentCode(sCodAplazamiento0200)) {
                        throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + sCodAplazamiento0200 + " el cual no esta entre los posibles.", 1026);
                    }

                    respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", iTPVPCGeneration.MSG_iTPVPC_0020_0100_0210_deferPayment(22, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, sCodAplazamiento0200), iTPVPCGeneration.getIdSesion());

                    msg0210 = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(msg0210);

                    if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                        sendPinPadMessage(respuesta_vpos_0010, msgPIC, operativeData);

                    } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                        if (respuesta_vpos_0010.contains("DatosVisor")) {
                            exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                        }
                    }
                    respuesta_vpos_0010 = processPinPadSignature(respuesta_vpos_0010, operativeData);
                    ConditionalLog.logInfo(className, "respuestaiTPVPC0200_22:" + respuesta_vpos_0010);
                    return respuesta_vpos_0010;
                default:
                    try {
                        resetPinPadToIdle();
                    } catch (RedCLSProcesoErroneoException exc) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    return respuesta_vpos_0010;
            }
        } else {
            // The reply's Codigo and Descripcion become a 1010 error.
            String descERROR = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Descripcion");
            String codERROR = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Codigo");
            throw new RedCLSProcesoErroneoException(codERROR+": "+descERROR, 1010);
        }
    }

    /**
     * Sends the selected defer payment to iTPVPC and handles the answer.
     */
    private String selectDeferPayment(String respuesta_vpos_0010, byte[] msgPIC, RedCLSOperativeWithCardData operativeData) throws RedCLSProcesoErroneoException {
        //trans:20 Se elige el aplazamiento y se envía a iTPVPC con acción 20.
        RedCLSDeferPaymentData datosAplazamiento = new RedCLSDeferPaymentData(respuesta_vpos_0010, 1);
        // The user chooses through pinPadInterface. A code outside RedCLSDeferPaymentData's list
        // is refused with 1026 before anything is sent. This flow uses mode 1; the 0010 and 0200
        // flows use 2 and 3.
        String sCodAplazamiento = pinPadInterface.selectionDeferPayment(datosAplazamiento);
        if(!datosAplazamiento.containsDeferPaymentCode(sCodAplazamiento)) {
            throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + sCodAplazamiento + " el cual no esta entre los posibles.", 1026);
        }
        String operacionXML = iTPVPCGeneration.MSG_iTPVPC_0020_0100_0210_deferPayment(20, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, sCodAplazamiento);
        respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", operacionXML, iTPVPCGeneration.getIdSesion());

        String accion = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion");
        // The contactless action goes to handleContactlessResponse; every other reply, numeric or
        // not, goes to handleEmv0101Response.
        if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
            if (Integer.parseInt(accion) == RedCLSiTPVPCUtils.OPERACION_EMV_CONTACTLESS) {
                return handleContactlessResponse(respuesta_vpos_0010, operativeData);
            } else {
                return handleEmv0101Response(respuesta_vpos_0010, operativeData);
            }
        } else {
            return handleEmv0101Response(respuesta_vpos_0010, operativeData);
        }
    }

    /**
     * Fills the DCC data from the iTPVPC response and, if requested, asks the
     * user to select the payment currency.
     *
     * @return "true" if the foreign currency was selected, "false" if the
     * original currency was selected, "" if no selection was requested
     */
    private String selectPaymentCurrency(String respiTPVPCFormasPago, boolean primeraVez) throws RedCLSProcesoErroneoException {
        // A new RedCLSDccSelectionData replaces any earlier one on each call.
        letraDivisa = new RedCLSDccSelectionData();
        letraDivisa.setOriginalAmount(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "ImporteOriginal"));
        // contains checks the whole reply text, so an ImporteOriginal tag anywhere keeps that
        // value; otherwise Importe is used. MonedaOriginal falls back to Moneda the same way.
        if (!respiTPVPCFormasPago.contains("ImporteOriginal")) {//puede o no encontrar el campo
            letraDivisa.setOriginalAmount(RedCLSXmlParser.parserCampoRespuesta(
                    respiTPVPCFormasPago, "Importe"));
        }
        letraDivisa.setOriginalCurrency(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "MonedaOriginal"));
        if (!respiTPVPCFormasPago.contains("MonedaOriginal")) {//puede o no encontrar el campo
            letraDivisa.setOriginalCurrency(RedCLSXmlParser.parserCampoRespuesta(
                    respiTPVPCFormasPago, "Moneda"));
        }
        // An absent PorcentajeECB is false. When present it is parsed with Boolean.parseBoolean,
        // so only "true", in any case, gives true.
        if (!respiTPVPCFormasPago.contains("PorcentajeECB")) {
            letraDivisa.setPorcentajeECB(false);
        } else {
            letraDivisa.setPorcentajeECB(Boolean.parseBoolean(RedCLSXmlParser.parserCampoRespuesta(
                    respiTPVPCFormasPago, "PorcentajeECB")));
        }
        if (respiTPVPCFormasPago.contains("FechaValidezCambio")) {
            letraDivisa.setFechaValidezCambio(RedCLSXmlParser.parserCampoRespuesta(
                    respiTPVPCFormasPago, "FechaValidezCambio"));
        }
        letraDivisa.setCurrencyChangeAmount(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "ImporteDivisa"));
        letraDivisa.setImporteEnDivisa(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "ImporteDivisa"));
        letraDivisa.setCurrencyChangeCode(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "CodigoDivisa"));
        letraDivisa.setCodISODivisa(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "CodigoDivisa"));
        letraDivisa.setCurrencyChangeName(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "NombreDivisa"));
        letraDivisa.setCurrencyChangeSymbol(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "SimboloDivisa"));
        // PorcentajeComision is preferred; the spelling PocentajeComision is read only when the
        // first is absent.
        if (respiTPVPCFormasPago.contains("PorcentajeComision")) {
            letraDivisa.setPercentageCommission(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "PorcentajeComision"));
        } else {
            if (respiTPVPCFormasPago.contains("PocentajeComision")) {
                letraDivisa.setPercentageCommission(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "PocentajeComision"));
            }
        }
        letraDivisa.setCurrencyRateWithCommission(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "TasaDivisaConComision"));
        letraDivisa.setCurrencyRateWithOutCommission(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "TasaDivisaSinComision"));
        letraDivisa.setNameEntTermAct(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "NombreEntTermAct"));
        if (respiTPVPCFormasPago.contains("DecTasaDivisa")) {
            letraDivisa.setDecTasaConversion(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "DecTasaDivisa"));
        }
        letraDivisa.setBanco(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "Banco"));
        letraDivisa.setDiferencialCambio(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "DiferencialCambio"));
        letraDivisa.setTasaConversion(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "TasaDivisaSinComision"));

        String seleccionarDivisa = "";
        // Only the first call asks the user. The answer must be the foreign currency code, giving
        // "true", or the original currency, giving "false". Any other value, or null, cancels with
        // 1015.
        if (primeraVez) {
            seleccionarDivisa = pinPadInterface.seleccionMonedaPagoDCC(letraDivisa);

            if (seleccionarDivisa != null) {
                if (seleccionarDivisa.equals(letraDivisa.getCurrencyChangeCode())) {
                    seleccionarDivisa = "true";
                } else if (seleccionarDivisa.equals(letraDivisa.getOriginalCurrency())) {
                    seleccionarDivisa = "false";
                } else {
                    throw new RedCLSProcesoErroneoException(this.getClass().getName() + ": El valor de la moneda utilizada no es válido" + seleccionarDivisa, 1015);
                }
            } else {
                throw new RedCLSProcesoErroneoException(this.getClass().getName() + ": No ha seleccionado ninguna moneda, se cancela la operación: ", 1015);
            }
        }
        return seleccionarDivisa;
    }

    /**
     * Runs the pad signature step when Accion is "10" or MsgPinPad starts with either listed
     * prefix, checked only on strings longer than 4 and 9 characters respectively. In all cases it
     * ends by clearing the operation fields and returning the possibly decorated reply.
     */
    private String processPinPadSignature(String responseOper, RedCLSOperativeWithCardData operativeWithCardData) throws RedCLSProcesoErroneoException {
        String respPUP;
        String accion2 = RedCLSXmlParser.parserCampoRespuesta(responseOper, "Accion");
        String msgpinpad = RedCLSXmlParser.parserCampoRespuesta(responseOper, "MsgPinPad");

        if ((accion2 != null && accion2.equals("10")) || (msgpinpad != null && ((msgpinpad.length() > 4 && msgpinpad.substring(0, 4).equals("0030")) || (msgpinpad.length() > 9 && msgpinpad.substring(0, 8).equals("30303330"))))) {

            byte[] msgP = RedCLSPupGenerationManager.MSGSWithoutHeaders(
                    connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(msgpinpad));

            // The pad answers 40 with the signature and its length.
            expectedMessageIds.clear();
            expectedMessageIds.add(40);

            byte[] response;
            response = sendMessageAndReadExpected(msgP, expectedMessageIds);
            // 9.a Procesar mensaje 0040
            respPUP = RedCLSPupProcessingManager.responseProcess(
                    connectionPinPad.getConfigurationPinPad(), response);

            // 10. Generar la firma basándose en la longitud de la misma
            String longitudFirma = RedCLSXmlParser.parserCampoRespuesta(respPUP, "longitudFirma");
            // The <PinPad>…</PinPad> block of the original reply provides the IdentificadorRTS
            // sent with the signature.
            int inicio = responseOper.indexOf("<PinPad>");
            String fin = "</PinPad>";
            int posicion = responseOper.indexOf(fin);
            String cadena;
            cadena = responseOper.substring(inicio, posicion + fin.length());
            // A non-empty length other than "0000" or 0 means a signature: the 0040 goes to the
            // server with action 10, and FirmaPinpadRealizada is inserted after </PinPad> in its
            // reply. Otherwise FirmaPinpadCancelada is inserted into the original reply.
            if ((longitudFirma != null) && (!longitudFirma.equalsIgnoreCase("")
             && !longitudFirma.equals("0000")
             && !(Integer.parseInt(longitudFirma) == 0))) {
                String identificadorRTS = RedCLSXmlParser.parserCampoRespuesta(cadena, "IdentificadorRTS");
                String datosAdicionales = RedCLSXmlParser.parserCampoRespuesta(responseOper, "DatosAdicionales");
                String firma = RedCLSPupUtils.recuperaMsgSinCabeceras(response);

                // 11 y 12. Enviamos la firma generada; Recibimos la firma y el mensaje de final de pin-pad.
                String xmlFirma = iTPVPCGeneration.MSG_iTPVPC_0101_0040(
                        firma, identificadorRTS, operativeWithCardData,
                        operativeWithCardData.getTipoPago(), this.operationCode, datosAdicionales, 10);
                String respiTPVPCFirma = sendTpvpcRequest("trataOperacionPinPad",
                        "datosOperXML", xmlFirma, iTPVPCGeneration.getIdSesion());

                int pos = respiTPVPCFirma.indexOf(fin);
                cadena = respiTPVPCFirma.substring(0, pos + fin.length());
                cadena = cadena + "<FirmaPinpadRealizada>true</FirmaPinpadRealizada>";
                cadena = cadena + respiTPVPCFirma.substring(pos + fin.length());
                responseOper = cadena;

                // A pending exitMessage is sent after the signature is handled, in either branch.
                if (exitMessage != null) {
                    // 13. Enviamos el mensaje de fin al PinPad
                    byte[] msgFin = RedCLSPupGenerationManager.MSGSWithoutHeaders(
                        connectionPinPad.getConfigurationPinPad(),
                        RedCLSiTPVPCUtils.hexToString(exitMessage));
                    sendPinPadMessage(responseOper, msgFin, operativeWithCardData);
                }

            } else {

                if (exitMessage != null) {
                    // 11a. Enviamos el mensaje de fin al PinPad
                    byte[] msgFin = RedCLSPupGenerationManager.MSGSWithoutHeaders(
                        connectionPinPad.getConfigurationPinPad(),
                        RedCLSiTPVPCUtils.hexToString(exitMessage));
                    sendPinPadMessage(responseOper, msgFin, operativeWithCardData);
                }

                cadena = responseOper.substring(0, posicion + fin.length());
                cadena = cadena + "<FirmaPinpadCancelada>true</FirmaPinpadCancelada>";
                cadena = cadena + responseOper.substring(posicion + fin.length());
                responseOper = cadena;
            }

        }
        // Clearing the operation fields ends the window in which a failed 0110 would cancel the
        // operation.
        resetLastOperation();
        return responseOper;

    }

    /**
     * If the last operation is successfully authorized, this method cancel the
     * operation.
     *
     * @return Result of operation.
     * @throws es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException
     */
    private RedCLSProcesoErroneoException cancelLastOperation() throws RedCLSProcesoErroneoException {
        try {
            // Returns the error describing the outcome instead of throwing it; sendTpvpcRequest
            // throws it. It waits 3 s, then looks up the terminal's transactions of the last 15
            // minutes, so a call at 10:30 searches from 10:15.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Log.w("Error general", "Error al anular la operación");

        }
        RedCLSDateQueryResponse queryResponse;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, -15);
        Date dateFrom = cal.getTime();

        RedCLSQueryData queryData = new RedCLSQueryData(terminalData, dateFrom, new Date());
        queryResponse = RedCLSQueryManager.peticionConsultaFecha(pinPadInterface.getContext(), queryData);
        // Only the first transaction of the list is considered, and only when its invoice equals
        // factura, ignoring case.
        if (queryResponse.getTransactionDataList() != null && queryResponse.getTransactionDataList().size() > 0) {
            RedCLSTransactionData lastTransaction = queryResponse.getTransactionDataList().get(0);
            if (lastTransaction.getInvoice().equalsIgnoreCase(factura)) {
                // It is cancelled only when its state is F and its result AUTORIZADA; otherwise
                // 1008 is returned.
                if (!lastTransaction.getState().equalsIgnoreCase("F")
                        || !lastTransaction.getResult().equalsIgnoreCase("AUTORIZADA")) {
                    //last transaction don't need to cancel..
                    return RedCLSErrorCodes.getExceptionFromCode(1008,
                            "El numero de factura no coincide con la ultima operacion y no se puede anular");
                } else {
                    if (iTPVPCGeneration == null) {
                        return RedCLSErrorCodes.getExceptionFromCode(1013,
                                "operativaConTarjeta: No se ha realizado una inicilización antes de realizar la operativa");
                    }
                    // The cancellation message, type 4, uses the transaction's RTS identifier and
                    // order and goes to the SOAP WSDL URL through a new connection.
                    String msgAnulacion = iTPVPCConection.msgAnulacion(4,
                            lastTransaction.getIdentifierRTS(), lastTransaction.getOrder(), terminalData);
                    Log.d("peticion anulacion", msgAnulacion + "");
                    //enviar peticion anulacion
                    RedCLSiTPVPCConection conexiontTPVPC = new RedCLSiTPVPCConection(ServiceEndpoints.getSoapWsdlUrl(),
                            "http://webservices.tpvpc.example/", terminalData);

                    try {
                        String responseCancellation = conexiontTPVPC.peticionAnulacion(ServiceEndpoints.getSoapWsdlUrl(), msgAnulacion);
                        Log.i("Operacion anulada", responseCancellation + "");

                        // A resultado of Autorizada for the cancellation yields 1005 "Operacion
                        // anulada"; any other answer yields 1008.
                        String resutadoAnul = RedCLSXmlParser.parserCampoRespuesta(responseCancellation, "resultado");
                        if (resutadoAnul != null && resutadoAnul.equalsIgnoreCase("Autorizada")) {
                            Log.d("", "Operacion anulada por no poder comunicarse con el pinpad");
                            Logger.writeToFile("Operacion anulada por no poder comunicarse con el pinpad");
                            return new RedCLSProcesoErroneoException("Operacion anulada", 1005);
                        } else {
                            return RedCLSErrorCodes.getExceptionFromCode(1008, "Error al anular la operación");
                        }
                    } catch (RedCLSProcesoErroneoException e) {
                        cancelLastOperation();
                        resetLastOperation();
                    }
                }

            }

        }
        // Also reached when the list is empty or the invoice does not match.
        return RedCLSErrorCodes.getExceptionFromCode(1008,
                "El numero de factura no coincide con la ultima operacion y no se puede anular");
    }

    /**
     * Empty strings make the "F"/"autorizada" check in sendMessageAndReadExpected fail, so no
     * cancellation follows a later 0110 failure.
     */
    private void resetLastOperation() {
        rtsIdentifier = "";
        orderNumber = "";
        status = "";
        result = "";

    }

    /**
     * Build response to into {@link RedCLSOperativeWithCardResponse}.
     *
     * @param respiTPVPC iTPVPC response
     */
    private RedCLSOperativeWithCardResponse buildOperativeResponse(String respiTPVPC) {
        // Called only while letraDivisa is non-null. The literal lines and rates of the final
        // reply are added to it before the response is built.
        letraDivisa.setLiteralLinLitTrans(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinLitTrans"));
        letraDivisa.setLiteralLinMarkUp(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinMarkUp"));
        letraDivisa.setLiteralLinCambio(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinCambio"));
        letraDivisa.setLiteralLinLitComision(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinLitComision"));
        letraDivisa.setLiteralLinMarca(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinMarca"));
        letraDivisa.setLiteralLinLitEntidad(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinLitEntidad"));
        letraDivisa.setLiteralLinLitInfCambio(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinLitInfCambio"));
        letraDivisa.setLiteralLinLitInfCambio(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinLitDivisa"));
        letraDivisa.setDecTasaConversion(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "DecTasaDivisa"));
        letraDivisa.setBanco(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "Banco"));
        letraDivisa.setDiferencialCambio(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "DiferencialCambio"));
        letraDivisa.setTasaConversion(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "TasaDivisaSinComision"));
        letraDivisa.setImporteEnDivisa(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "ImporteDivisa"));
        letraDivisa.setCodISODivisa(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "CodigoDivisa"));
        Logger.writeToFile("RedCLSOperativeWithCardResponse: " + new RedCLSOperativeWithCardResponse(respiTPVPC).toString());
        return new RedCLSOperativeWithCardResponse(respiTPVPC);
    }

    /**
     * This method returns the PinPad to idle and closes the connection with it.
     *
     * @return Result of closing operation: "0" on success, "-1" otherwise
     */
    public RedCLSCloseConnectionPinPadResponse cerrarConexiones() {
        // Closes the session: unregisters the Bluetooth receiver, checks idle status on a helper
        // thread, clears the generator and operation fields, and closes the link only when the pad
        // answered idle. The response is "0" only when both the idle check and the close gave 0.
        Logger.writeToFile("CerrarConexiones");
        RedCLSCloseConnectionPinPadResponse closeResponse = null;
        try {
            // If unregisterReceiver throws, as Android does for a receiver that is not registered
            // (for example on a second call), the idle check is skipped. estadoReposoValue then
            // keeps its earlier value, and a -2 that was never set makes the loop below wait the
            // full 5000 ms.
            pinPadInterface.getContext().unregisterReceiver(bluetoothReceiver);

            // The idle check runs on its own thread and is joined, so estadoReposoValue is set
            // before the wait loop unless the join is interrupted.
            Thread th = new Thread(new Runnable() {

                @Override
                public void run() {
                    estadoReposoValue = checkIdleStatus();
                }
            });
            th.start();
            try {
                th.join();
            } catch (InterruptedException e) {
                Log.e("Thread interrupted", e.getMessage());
            }
        } catch (Exception e) {
            Log.e("Exception closing connection", e.getMessage(), e);
            Logger.writeToFile("Exception closing connection");
        }
        iTPVPCGeneration = null;
        resetLastOperation();
        //waiting for confirmation from pinpad
        long startTime = System.currentTimeMillis();
        // Polls for up to 5000 ms while the value is still -2; after a completed join it ends at
        // once.
        while (estadoReposoValue == -2) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime > 5000L) {
                Log.e("Timeout", "estadoReposoValue no cambió en el tiempo esperado");
                Logger.writeToFile("estadoReposoValue no cambió en el tiempo esperado");
                break; // Salir del bucle si se excede el tiempo de espera
            }
        }

        // The link is closed only after an idle answer (0); with -1 or -2 it stays open and the
        // result is "-1".
        if (connectionPinPad != null && estadoReposoValue == 0) {
            cierreConexionValue = connectionPinPad.closeConnection();
        } else {
            Log.e("Connection error", "conectionPinPad es null o estadoReposoValue no es 0");
            Logger.writeToFile("conectionPinPad es null o estadoReposoValue no es 0");
        }

        if (cierreConexionValue == 0 && estadoReposoValue == 0) {
            closeResponse = new RedCLSCloseConnectionPinPadResponse(Integer.toString(0));
        } else {
            closeResponse = new RedCLSCloseConnectionPinPadResponse(Integer.toString(-1));
        }
        Log.e("close response", closeResponse.toString());
        Logger.writeToFile("cerrarConexiones: " + closeResponse);
        return closeResponse;

    }

    /**
     * @return return the connection manager
     */
    private RedCLSConnectionPinPad getPinPadConnection() {
        return this.connectionPinPad;
    }

    /**
     * Call to {@link #getPinPadConnection()} and return pinPadConnection.
     *
     * @return true if pinpad is connected in other case return false
     */
    public boolean isPinPadConnected() {
        // Asks the connection object directly; no message is sent to the pad.
        return getPinPadConnection().isDeviceConnected();
    }

    /**
     * Method send msg to PinPad and wait the response. </br>
     * <b>An exception is thrown If there was an error in the communication or
     * recepction of the response.</b>
     *
     * @param msg Message to send
     * @param msgReturnExpectedListCodes Array of List with codes of the
     * expected response msg of the PinPad
     * @return The selected response msg in byte[] format
     * @throws RedCLSProcesoErroneoException - No more retries are possible to get the response
     * configured
     */
    private byte[] sendMessageAndReadExpected(byte[] msg, List<Integer> msgReturnExpectedListCodes) throws RedCLSProcesoErroneoException {
        // Sends msg and reads one reply per attempt, up to maxNumberReties (2). A timeout or an id
        // outside the list counts as a failed attempt and causes a resend. Example: a timeout
        // followed by an accepted 2011 returns on the second attempt. Two failures throw 1005 when
        // msg is a 0110, after a possible cancellation, and 1009 otherwise.
        byte[] response = null;
        boolean retryAllowed;
        int intento = 0;
        do {

            retryAllowed = false;
            int expectedId = Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(msg));
            connectionPinPad.sendMessage(msg);

            boolean successRead = true;
            try {
                // readStreamTimeOut throws TimeoutException when nothing arrives in time.
                response = connectionPinPad.readStreamTimeOut();
            } catch (TimeoutException iOException) {
                Log.e(this.getClass().getName(),
                        "Exception in recieve or send msg,"
                        + " retrying the last msg send to PinPad if possible "
                        + intento);

                successRead = false;
                intento++;
                retryAllowed = true;

            }

            if (successRead) { //Read success
                int actualExpectedId;
                try {
                    // An unreadable id breaks out of the loop and returns that reply as if it were
                    // accepted, because the attempt count is still below the limit.
                    actualExpectedId = Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(response));
                } catch (NumberFormatException e) {
                    Log.e(className, "NumberFormatException in getting ID msg.", e);
                    e.printStackTrace();
                    break;
                }
                if (msgReturnExpectedListCodes.contains(actualExpectedId)) {
                    break;
                }
                intento++;
                retryAllowed = true;

            }
        } while (retryAllowed && intento < maxNumberReties);

        // A 0110 is recognized by the first four characters of the header-less message being
        // numeric and equal to 110.
        if (intento == maxNumberReties
                && RedCLSiTPVPCUtils.isNumeric(RedCLSPupUtils.recuperaMsgSinCabeceras(msg).substring(0, 4))
                && Integer.parseInt(RedCLSPupUtils.recuperaMsgSinCabeceras(msg).substring(0, 4)) == 110) {
            // result is only compared after status matches, and both start as
            // "".
            if (status != null && status.equals("F") && result.equalsIgnoreCase("autorizada")) {
                // The exception returned by cancelLastOperation is discarded; the 1005 below is
                // thrown in every case.
                cancelLastOperation();
            }
            // A Bluetooth link is marked disconnected, so later calls see the pad as gone.
            if (this.connectionPinPad instanceof RedCLSConnectionPinPadBluetooth) {
                ((RedCLSConnectionPinPadBluetooth) connectionPinPad).setIsConnected(false);
            }

            throw new RedCLSProcesoErroneoException("" + "Class:" + this.getClass().getName()
                    + "Operacion anulada por no poder comunicarse con el pinpad",
                    1005);
        }
        // Any other message that runs out of attempts throws 1009.
        if (intento == maxNumberReties) {
            throw new RedCLSProcesoErroneoException("" + "Class:" + this.getClass().getName()
                    + " No more retries possible,"
                    + " the expected response msg can not be read in "
                    + maxNumberReties + "attempts",
                    1009);
        } else {
            return response;
        }
    }

    /**
     * Method send fractioned msg to PinPad and recieve and return the response.
     * </br> <b>An exception is throw If there was an error in the communication
     * or recepction of the response.</b>
     *
     * @param msg Message to send
     * @param msgReturnExpectedListCodes Array of List with codes of the expected response msg of the PinPad
     * @param numberOfFractions Fractioning value passed to the connection
     * @return The selected response msg in byte[] format
     * @throws RedCLSProcesoErroneoException - No more retries are possible to get the response configured
     */
    private byte[] sendFractionatedAndReadExpected(String msg,
            List<Integer> msgReturnExpectedListCodes, int numberOfFractions) throws RedCLSProcesoErroneoException {
        // Same retry scheme as sendMessageAndReadExpected, except that the text message is sent
        // through sendMessageFractionated with the given size. Running out of both attempts resets
        // the pad to idle before 1009 is thrown.
        byte[] response = null;
        boolean retryAllowed;
        int intento = 0;
        do {
            retryAllowed = false;

            connectionPinPad.sendMessageFractionated(connectionPinPad, msg, numberOfFractions);

            boolean successRead = true;
            try {
                response = connectionPinPad.readStreamTimeOut();
            } catch (TimeoutException iOException) {
                Log.e(this.getClass().getName(),
                        "Exception in recieve or send msg,"
                        + " retrying the last msg send to PinPad if possible");

                successRead = false;
                intento++;
                retryAllowed = true;

            }

            if (successRead) {
                int actualExpectedId;
                try {
                    actualExpectedId = Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(response));
                } catch (NumberFormatException e) {
                    // An unreadable id hits continue, which in this do-while jumps to the
                    // condition. retryAllowed is false, so the loop ends and the reply is
                    // returned.
                    Log.w(className, "NumberFormatException in getting ID msg "
                            + "in sendMsgWithExpectedListResponseAndRetryMsgFraccionated.");
                    continue;
                }

                if (msgReturnExpectedListCodes.contains(actualExpectedId)) {
                    break;
                }
                intento++;
                retryAllowed = true;

            }
        } while (retryAllowed && intento < maxNumberReties);
        if (intento == maxNumberReties) {
            try {
                // return the PinPad to idle
                resetPinPadToIdle();
            } catch (RedCLSProcesoErroneoException e) {
                Log.w(className, "Can't put PinPad down");
            }
            throw new RedCLSProcesoErroneoException("" + "Class:" + this.getClass().getName() + " No more retries possible,"
                    + " the expected response msg can not be read in " + maxNumberReties + "attempts", 1009);
        }
        return response;
    }

    /**
     * Reads msgs from the PinPad until one of the expected ones arrives.
     * </br> <b>An exception is throw If the expected msg can not be read.</b>
     *
     * @param msgReturnExpectedListCodes Array of List with codes of the
     * expected response msg of the PinPad
     * @return The selected response msg in byte[] format
     * @throws es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException
     */
    private byte[] readExpectedMessage(final List<Integer> msgReturnExpectedListCodes) throws RedCLSProcesoErroneoException {
        // Reads without sending, up to two times; a read or parse error counts as one try and is
        // only logged. Returns the reply whose id is in the list, or throws 1009 naming the last
        // id seen. expectedId keeps its previous value when a read fails.
        int expectedId = 0;
        int actualExpectedId;
        byte[] response = null;
        int tries = 0;
        do {
            try {
                response = connectionPinPad.readStreamTimeOut();
                actualExpectedId = Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(response));
                expectedId = actualExpectedId;
            } catch (Exception iOException) {
                Log.e(this.getClass().getName(),
                        "" + iOException.getLocalizedMessage());
            }
            tries++;
        } while (!msgReturnExpectedListCodes.contains(expectedId) && tries < maxNumberReties);
        if (tries == maxNumberReties && !msgReturnExpectedListCodes.contains(expectedId)) {
            throw new RedCLSProcesoErroneoException("The expected msg ( " + expectedId + ")"
                    + "can not be read in " + maxNumberReties + "attempts", 1009);
        }
        return response;
    }

    /**
     * Get version from identifier
     *
     * @param code identifier
     * @return version
     */
    private String getVersionForCode(int code) {
        String version;

        // Maps a PUP version to the version string sent to the server: 14 gives "4.1", 15 "5.1",
        // 16 "6.1", 171 "7.1" and 184 to 202 "8.1". Any other value gives "6.1".
        switch (code) {

            case 14:
                version = "4.1";
                break;
            case 15:
                version = "5.1";
                break;
            case 16:
                version = "6.1";
                break;
            case 171:
                version = "7.1";
                break;
            case 184:
            case 185:
            case 186:
            case 187:
            case 190:
            case 191:
            case 202:
                version = "8.1";
                break;
            default:
                version = "6.1";
        }

        return version;

    }

    /**
     * Add data to response iTPVPC
     *
     * @param respiTPVPCOrigen iTPVPC response
     * @param datosDivisa DCC data to add
     */
    private String addDccDataToXml(String respiTPVPCOrigen, RedCLSDccSelectionData datosDivisa) {
        String resp = respiTPVPCOrigen;
        // With no DCC data, the reply is returned unchanged.
        if (datosDivisa == null) {
            return respiTPVPCOrigen;
        }
        // Fields are added in order. If addValueToXMLiTPVPCResponse throws, the text with the
        // fields added so far is returned.
        try {
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "ImporteOriginal", datosDivisa.getOriginalAmount());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "MonedaOriginal", datosDivisa.getOriginalCurrency());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "ImporteDivisa", datosDivisa.getCurrencyChangeAmount());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "ImporteDivisa", datosDivisa.getImporteEnDivisa());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "CodigoDivisa", datosDivisa.getCurrencyChangeCode());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "CodigoDivisa", datosDivisa.getCodISODivisa());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "NombreDivisa", datosDivisa.getCurrencyChangeName());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "SimboloDivisa", datosDivisa.getCurrencyChangeSymbol());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "PorcentajeComision", datosDivisa.getPercentageCommission());
            if (datosDivisa.getPercentageCommission() == null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "PocentajeComision", datosDivisa.getPercentageCommission());
            }
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "TasaDivisaConComision", datosDivisa.getCurrencyRateWithCommission());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "TasaDivisaSinComision", datosDivisa.getCurrencyRateWithOutCommission());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "NombreEntTermAct", datosDivisa.getNameEntTermAct());

            // Optional fields are added only when present, and PorcentajeECB only when it is true.
            if (datosDivisa.getDecTasaConversion() != null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "DecTasaDivisa",
                        datosDivisa.getDecTasaConversion() + "");
            }

            if (datosDivisa.getBanco() != null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "Banco", datosDivisa.getBanco());
            }

            if (datosDivisa.getDiferencialCambio() != null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "DiferencialCambio",
                        datosDivisa.getDiferencialCambio());
            }

            if (datosDivisa.getTasaConversion() != null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "TasaDivisaSinComision",
                        datosDivisa.getTasaConversion());
            }

            if (datosDivisa.getFechaValidezCambio() != null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "FechaValidezCambio",
                        datosDivisa.getFechaValidezCambio());
            }

            if (datosDivisa.isPorcentajeECB()) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "PorcentajeECB",
                        datosDivisa.isPorcentajeECB() + "");
            }

            return resp;
        } catch (RedCLSProcesoErroneoException trxMgmtOperationException) {
            return resp;

        }
    }

    private RedCLSTerminalData getTerminalData() {
        return this.terminalData;
    }

    /**
     * Stores the terminal and derives operationCode from its currency, falling back to 978 when
     * none is set. The code is sent with the card and reference-payment requests.
     */
    public void setTermData(RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
        operationCode = terminalData.getCurrency() != null ? terminalData.getCurrency() : 978;
    }

    /**
     * Appends one line to offlineFile. A count of 100 or more first switches to a new file and
     * writes initMessage as its header, passing 0 so that the recursion does not roll over again;
     * the line then goes to the new file.
     */
    private void writeOfflineLine(String line, int numLineas) {
        String fileName;
        if (numLineas >= 100) {
            // The current file is full: start a new one, headed by the init message
            Logger.writeToFile("Hay mas de 100 registros offline, creamos nuevo fichero");
            fileName = buildOfflineFileName();
            offlineFile = new File(offlineDirectory.getPath(), fileName);
            Logger.writeToFile("WriteToFile creamos un fichero nuevo porque ya hemos completado todas las lineas de uno");
            writeOfflineLine(initMessage, 0);
        }

        // The stream opens in append mode and writes line in the platform's default encoding.
        // Write errors are logged and the line is not written.
        try (FileOutputStream fos = new FileOutputStream(offlineFile,true)) {
            fos.write(line.getBytes());
        } catch (Exception e) {
            Log.e("exception writing file", "cannot write offline operation");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("cannot write offline operation: "+sw);
        }
    }


    /**
     * The offline number is the stored ONA plus 1, wrapping to 1 above 500000, passed to
     * completarCerosIzquierda with width 6. Example: "000123" gives 124, and "500000" gives
     * 500001, which wraps to 1. Without a stored ONA, a random value in 1..499999 is used. Each
     * call saves its result.
     */
    private String generateOfflineNumber() {

        LTPreferences prefs = LTPreferences.getInstance(pinPadInterface.getContext());
        if(prefs.getONA() != null){
            int newONA = Integer.parseInt(prefs.getONA()) + 1;
            if (newONA > 500000) newONA = 1;
            String offlineNum = RedCLSPupUtils.completarCerosIzquierda(newONA+"", 6);
            prefs.saveONA(offlineNum);
            Logger.writeToFile("offline num auto with ONA: "+ offlineNum);
            return offlineNum;

        }

        Random rand = new Random();
        int number = rand.nextInt();

        if (number < 0) {
            number *= -1;
        }

        // A non-negative number modulo 499999, plus 1, falls in 1..499999. For example, 1000000 %
        // 499999 is 2, which gives 3.
        number = 1 + number % 499999;
        String offlineNum2 = RedCLSPupUtils.completarCerosIzquierda(number+"", 6);
        prefs.saveONA(offlineNum2);

        Log.e("Num aleatorio generado", offlineNum2);
        Logger.writeToFile("offline num aleatorio generado: "+ offlineNum2);

        return offlineNum2;
    }

    /**
     * Builds one offline line: amount, day, the "2" plus minute chain, offline number, ots
     * identifier, six spaces and the operation message. A leading "|" is added when numEntries is
     * below the stored Ono value. Building the line also updates the OO, Otia, counter and Orts
     * preferences.
     */
    private String buildOfflineLine(double importe, String tipoOper, int numEntries) {
        StringBuilder posLine = new StringBuilder();

        SimpleDateFormat dateFormatDay = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat dateFormatMinunte = new SimpleDateFormat("MMddHHmms", Locale.US);

        LTPreferences prefs = LTPreferences.getInstance(pinPadInterface.getContext());
        if (numEntries < prefs.getOno()) {
            posLine.append("|");
        }

        // The amount is formatted with two decimals and a dot whatever the locale, so 12.5 gives
        // "12.50", which is then padded to 13 characters.
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
        otherSymbols.setDecimalSeparator('.');

        df.setDecimalFormatSymbols(otherSymbols);


        Date date = new Date();
        // MMddHHmms leaves seconds unpadded, so the text has 9 or 10 characters. substring keeps
        // the first 9, which drops the last seconds digit when seconds are 10 or more.
        String month2 = dateFormatMinunte.format(date);
        String minuteChain = month2.substring(0, 9);
        prefs.saveOO("2" + minuteChain);
        // Otia accumulates the amount of each line built.
        prefs.saveOtia(prefs.getOtia() + importe);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String fecha = dateFormat.format(new Date());
        // Removing the first two characters leaves the two-digit-year form, 12 characters long.
        fecha = fecha.substring(2);
        // Characters 15–18 of the stored 2010 form the devices part of the line.
        String devices = initMessage.substring(15, 19);
        // The saveOic value is right-aligned in two characters and spaces become zeros, so 7 gives
        // "07". Values with three or more digits are kept whole.
        String deviceTransactionCounter = String.format("%2s", prefs.saveOic()).replace(' ', '0');
        // The identifier joins CiersIdRTS, the 12-character timestamp, the four device characters
        // and the counter, and is saved as Orts.
        String ots = prefs.getCiersIdRTS() + fecha + devices + deviceTransactionCounter;
        prefs.saveOrts(ots);

        posLine.append(RedCLSPupUtils.completarCerosIzquierda(df.format(importe), 13)).append(dateFormatDay.format(date)
                )
                .append("2" + minuteChain)
                .append(prefs.getONA())
                .append(ots)
                .append("      ")
                .append(tipoOper);


        Logger.writeToFile("Añadida linea offline: "+posLine.toString());
        return posLine.toString();
    }

    /**
     * The name is the FUC, the terminal padded to 2, the PUP version padded to 3, yyMMddHHmm and
     * ".txt". sendOffOperationFiles matches files by their first nine characters against the FUC.
     * Two names built in the same minute are equal.
     */
    private String buildOfflineFileName() {

        int pupVersion;
        StringBuilder fileNameBuilder = new StringBuilder();

        pupVersion = connectionPinPad.getConfigurationPinPad().getPupVersion();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        Date date = new Date();

        fileNameBuilder
                .append(this.terminalData.getFuc())
                .append(RedCLSPupUtils.completarCerosIzquierda(this.terminalData.getTerminal(), 2))
                .append(RedCLSPupUtils.completarCerosIzquierda(String.valueOf(pupVersion), 3))
                .append(dateFormat.format(date))
                .append(".txt");

        return fileNameBuilder.toString();
    }

    /**
     * Offline handling of a first card message (ops103 false).
     */
    private void handleOfflineOperation(RedCLSOperativeWithCardData opValidatedByCard, byte[] preprocessedResponse) {
        processOfflineOperation(opValidatedByCard, preprocessedResponse, false);
    }

    /**
     * Approves a card message locally. It checks the amount and rules through TpvLibUtils and
     * answers the pad according to the message type. When authorizationFlag and lastErrorCode are
     * both 0, it appends a line to offlineFile. Errors while talking to the pad are logged, the
     * method returns normally, and the caller reads lastErrorCode.
     */
    private void processOfflineOperation(RedCLSOperativeWithCardData opValidatedByCard, byte[] preprocessedResponse, boolean ops103) {
        byte[] sendMsgPinPad;
        String originalResponseMessage;
        String responseMessage = null;

        originalResponseMessage = RedCLSPupUtils.recuperaMsgSinCabeceras(preprocessedResponse);

        try {
            responseMessage = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), preprocessedResponse);

            // canAuthorizeOffline gets the amount and the current file;
            // isOperationAuthorizedOffline then checks the processed message under that flag.
            authorizationFlag = TpvLibUtils.canAuthorizeOffline(pinPadInterface.getContext(), opValidatedByCard.getAmount(), offlineFile);
            lastErrorCode = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), responseMessage, authorizationFlag, ops103);

            Logger.writeToFile("canAuthorizeOffline: "+authorizationFlag+ " isOpAuthorizedoffline:"+lastErrorCode);

            if (originalResponseMessage.startsWith("0100")) {
                boolean tipoInformacionToSendPin = false;
                // Character 8 of a 0100 is the operation type; types 1, 2 and 5 expect a PIN step.
                String operationType = originalResponseMessage.substring(8, 9);

                if (operationType.equalsIgnoreCase("1") || operationType.equalsIgnoreCase("2") ||
                    operationType.equalsIgnoreCase("5"))
                    tipoInformacionToSendPin = true;

                // With a PIN block present, the PIN step runs through runOfflineAuthorization with
                // the amount in cents, rounded and padded to 10. A non-null reply is reprocessed
                // with ops103 true, and this pass ends.
                String pinBlock = RedCLSXmlParser.parserCampoRespuesta(responseMessage, "bloquepincifrado");
                if((tipoInformacionToSendPin && pinBlock != null)){

                    byte[] ressponse = runOfflineAuthorization(RedCLSPupUtils.completarCerosIzquierda(Integer.toString((int) Math.round(opValidatedByCard.getAmount() * 100)), 10));
                    if (ressponse != null) {
                        processOfflineOperation(opValidatedByCard, ressponse, true);
                        return;
                    }

                } else if(!ops103){

                    // Without the PIN step, and only on the first pass, the rules are checked
                    // again and the offline reply from buildOfflineResponse is sent.
                    lastErrorCode = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), responseMessage, authorizationFlag, false);
                    sendMsgPinPad = buildOfflineResponse(preprocessedResponse);

                    // When a PIN is expected, the reply ends the exchange. Otherwise the pad
                    // must still answer with message 101, a refused operation too, which is
                    // then checked.
                    if(tipoInformacionToSendPin) {
                        connectionPinPad.sendMessage(sendMsgPinPad);
                    } else {
                        expectedMessageIds.clear();
                        expectedMessageIds.add(101);
                        preprocessedResponse = sendMessageAndReadExpected(sendMsgPinPad, expectedMessageIds);

                        int estado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(validateOffline101(preprocessedResponse, opValidatedByCard), "estado")));
                        if (estado != 0 && lastErrorCode == 0){
                            // -10 marks a 101 answer whose estado is not 0. This keeps the
                            // operation out of the offline file; a refusal keeps its own code.
                            lastErrorCode = -10;
                        }
                    }
                }

            } else if (originalResponseMessage.startsWith("0200")) {
                // A 0200 is answered with 0210 and 1, and a 0010 with 0020 and 0.
                sendMsgPinPad = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                connectionPinPad.sendMessage(sendMsgPinPad);

            } else if (originalResponseMessage.startsWith("0010")) {
                sendMsgPinPad = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                connectionPinPad.sendMessage(sendMsgPinPad);
            } else if (originalResponseMessage.startsWith("0102")) {
                // A 0102 with non-zero estado is refused with -17 and the first fixed 0112 text;
                // estado 0 runs the rules and sends the other text.
                if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseMessage, "estado"))) != 0) {
                    sendMsgPinPad = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160000@000", false);
                    connectionPinPad.sendMessage(sendMsgPinPad);
                    lastErrorCode = -17;
                } else {
                    lastErrorCode = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), responseMessage, authorizationFlag, true);

                    sendMsgPinPad = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160001@000", false);
                    connectionPinPad.sendMessage(sendMsgPinPad);

                }
            }

            // Lines are written only for approved operations. An empty file first receives
            // initMessage as its header; the operation line then follows in both branches.
            if(authorizationFlag == 0 && lastErrorCode == 0){
                int numEntriesInFile = TpvLibUtils.readFileNumberLines(offlineFile);
                Logger.writeToFile("numEntriesInFile:"+numEntriesInFile);
                if (numEntriesInFile == 0) {
                    // A new file starts with the init message
                    writeOfflineLine(initMessage, numEntriesInFile);
                    String addedLine = buildOfflineLine(opValidatedByCard.getAmount(), originalResponseMessage, numEntriesInFile);
                    writeOfflineLine(addedLine, numEntriesInFile);
                } else {
                    String addedLine = buildOfflineLine(opValidatedByCard.getAmount(), originalResponseMessage, numEntriesInFile);
                    writeOfflineLine(addedLine, numEntriesInFile);
                }
            }

        } catch (RedCLSProcesoErroneoException rppe) {
            Log.w("operativaConTarjeta_Transaccion Offline", "Error in sending message but the operation is " +
                                                             "finished - Return the response.");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            rppe.printStackTrace(pw);
            Logger.writeToFile("Transaccion Offline fallida: "+sw);
        }
    }


    /**
     * Uploads pending offline files of this merchant, found by the first nine characters of each
     * name. With preference Ont 0, the whole file is posted as JSON and that status is returned.
     * Otherwise the file's lines go through the server, and the method returns after the first
     * line it sends. It returns -99 when nothing was sent.
     */
    public int sendOffOperationFiles() {
        List<File> listFiles = RedCLSiTPVPCUtils.getListFiles(this.offlineDirectory);

        for (File offlineFile : listFiles) {
            if (offlineFile.exists() && terminalData.getFuc().equalsIgnoreCase(offlineFile.getName().substring(0,9))) {
                byte[] fileBytes = RedCLSiTPVPCUtils.getFileBytes(offlineFile);
                if (fileBytes == null) {
                    continue;
                }
                // The file content is Base64 without line breaks, as the JSON upload expects.
                String encodedString = Base64.encodeToString(fileBytes, android.util.Base64.NO_WRAP);
                // The regex removes the last extension when some character precedes its dot:
                // "X.txt" becomes "X", while ".txt" stays as it is.
                String fileName = Pattern.compile("(?<=.)\\.[^.]+$").matcher(offlineFile.getName()).replaceAll("");
                LTPreferences prefs = LTPreferences.getInstance(pinPadInterface.getContext());

                if(prefs.getOnt() == 0){
                    return sendOfflineOperationFile(ServiceEndpoints.getUploadFileUrl(), fileName, encodedString,
                                                    offlineDirectory, terminalData, null, null, null, null, null
                            , offlineFile, true);
                }
                if (iTPVPCGeneration == null) {
                    iTPVPCGeneration = new RedCLSiTPVPCGeneration(connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                                                                  this.getTerminalData().getFuc(),
                                                                  this.getTerminalData().getTerminal(), "", "", "",
                                                                  this.getTerminalData().merchantKey,
                                                                  pinPadInterface.getContext(),
                                                                  this.getTerminalData().terminalKey,
                                                                  this.getTerminalData().getFirmaUnica(),
                                                                  this.getTerminalData().getIdTerminalE());
                    this.inicializarPinPad();
                }
                fileLock.lock();


                if(terminalData.getFuc().equalsIgnoreCase(fileName.substring(0,9))){
                    String s = TpvLibUtils.readFile(offlineFile);
                    // The first entry is the file header, the rest are operations
                    String[] entries = s.split("\\|");
                    Logger.writeToFile("Numero de lineas en el fichero off a enviar:"+entries.length);
                    for (int i = 1; i < entries.length;i++){
                        try {
                            String msg = iTPVPCGeneration.msgOperacionOffline(terminalData, entries[0], entries[i]);
                            return sendOfflineOperationFile(ServiceEndpoints.getUploadFileUrl(), fileName, encodedString,
                                                            offlineDirectory, terminalData, "trataOperacionPinPad",
                                                            "datosOperXML", msg, iTPVPCGeneration.getIdSesion(),
                                                            entries[i]
                                    , offlineFile, false);

                        } catch (RedCLSProcesoErroneoException e) {
                            if (e.getErrorCode() == 1013){
                                this.inicializarPinPad();
                                fileLock.lock();
                            } else {
                                if (fileLock.isLocked()) {
                                    fileLock.unlock();
                                }
                                throw new RuntimeException(e);
                            }
                        }
                    }
                    if (fileLock.isLocked()) {
                        fileLock.unlock();
                    }
                }

            }
        }

        return -99;

    }

    private int sendOfflineOperationFile(String urlPetition, String name, String encodedString,
                                         File offlineDirectory, RedCLSTerminalData terminalData, String method,
                                         String parameterName, String msg, String idSession, String posLine,
                                         File offlineFile,
                                         boolean isFile) {
        String signature = "";
        String datetime = null;

        Map<String, Object> jsonValues = new LinkedHashMap<>();
        jsonValues.put("fileName", name);
        jsonValues.put("fileContent", encodedString);

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
        datetime = df.format(new Date());
        jsonValues.put("timestamp", datetime);

        try {
            String key = terminalData.getMerchantKey();
            signature = CifradoUtil.sha256(name + encodedString + datetime + key);
        } catch (Exception e) {
            Log.e("Cannot calculate sign", "sha256 no calculated");
        }
        jsonValues.put("firma", signature);

        JSONObject json = new JSONObject(jsonValues);

        Thread threadCallOperationFile = new Thread(() -> {
            if (isFile) {
                String op = json.toString();
                Logger.writeToFile("petition offline: "+op);
                lastStatusCode = RedCLSHttpPetition.sendJson(pinPadInterface.getContext(), urlPetition, op);
            } else {
                String resultOp = null;
                try {
                    resultOp = iTPVPCConection.peticioniTPVPC(method, parameterName, msg, idSession, false);
                    Logger.writeToFile("Respuesta envio op offline: "+resultOp);

                    if (resultOp.contains("Autorizada")) {
                        lastStatusCode = 3;
                    } else {
                        Logger.writeToFile("Operacion offline no procesada online");
                        lastStatusCode = 4;
                    }
                } catch (RedCLSProcesoErroneoException e) {
                    throw new RuntimeException(e);
                }

            }
        });
        // Each upload waits for its own answer, not the previous upload's
        lastStatusCode = -99;
        threadCallOperationFile.start();

        // Busy-wait until the worker thread sets the status code
        while (lastStatusCode == -99){}

        if (lastStatusCode == 3) {
            TpvLibUtils.deleteOperationFromOfflineFile(offlineFile, posLine);
        } else if (lastStatusCode == 0) {
            TpvLibUtils.deleteOfflineFile(offlineDirectory, name);
        } else if (lastStatusCode != 1) {
            TpvLibUtils.moveFileToErrorDirectory(pinPadInterface.getContext(), offlineDirectory, name);
        }
        return lastStatusCode;
    }

    private String validateOffline101(byte[] pupResponseBytes, RedCLSOperativeWithCardData cardData){

        String xmlResponse = null;
        try {
            xmlResponse = RedCLSPupProcessingManager.responseProcess(
                    connectionPinPad.getConfigurationPinPad(),
                    pupResponseBytes);

            int msgId = parseMessageId(xmlResponse);

            if (msgId == 101) {

                if (RedCLSiTPVPCUtils.analizarTagEmv9F27(pupResponseBytes)) {
                    Log.i(className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");

                    String tipoInformacion = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "tipoinformacion");

                    if (tipoInformacion == null || tipoInformacion.equals("")) {
                        Log.i(className, "No se ha encontrado firma digitalizada. Transacción finalizada.");
                        byte[] sendMsgPinPad = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, cardData.getProprietaryData());
                        connectionPinPad.sendMessage(sendMsgPinPad);

                    } else {
                        Log.i(className, "Se ha encontrado firma digitalizada. Enviamos 101.");
                        byte[] sendMsgPinPad = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 2, cardData.getProprietaryData());
                        connectionPinPad.sendMessage(sendMsgPinPad);
                    }
                } else {
                    byte[] sendMsgPinPad = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, cardData.getProprietaryData());
                    connectionPinPad.sendMessage(sendMsgPinPad);
                }
            }
        } catch (RedCLSProcesoErroneoException rppe) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            rppe.printStackTrace(pw);
            Logger.writeToFile("validate offline 101 exception: "+sw);
        }

        return xmlResponse;
    }

    private byte[] buildOfflineResponse(byte[] preprocessedResponse) {
        byte[] offlineResponse;
        String codResponse;
        String originalResponseMessage = RedCLSPupUtils.recuperaMsgSinCabeceras(preprocessedResponse);

        if(lastErrorCode == 0 && authorizationFlag == 0) {
            codResponse = RedCLSiTPVPCUtils.generateCodAut(originalResponseMessage);

            offlineResponse = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("0110006000248A0259338906"+ codResponse +"00030003%ACEPTADA" + generateOfflineNumber() + "%@000", false);

        } else {
            offlineResponse = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("0110002600088A023035%%@000", false);
        }

        return offlineResponse;
    }

    public static int getNumberOfPendingOfflineOperations(Context context) {
        int numberOfPendingOfflineOperations = 0;
        List<File> listFiles = RedCLSiTPVPCUtils.getListFiles(context.getExternalFilesDir("mPosOfflineOperations"));

        for (File offlineFile : listFiles) {
            numberOfPendingOfflineOperations += TpvLibUtils.readFileNumberLines(offlineFile);
        }

        return numberOfPendingOfflineOperations;
    }


    private void sendPinPadMessage(String originalResponseMessage, byte[] preprocessedResponse, RedCLSOperativeWithCardData opValidatedByCard){
            try {
            byte[] sendMsgPinPad;
            if(exitMessage != null) {
                sendMsgPinPad = preprocessedResponse;
            } else {
                sendMsgPinPad = RedCLSPupGenerationManager.MSG0070(connectionPinPad.getConfigurationPinPad(),RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(originalResponseMessage, "MsgPinPad"))));
            }
            expectedMessageIds.clear();
            expectedMessageIds.add(80);
            byte[] pupResponseBytes = sendMessageAndReadExpected(sendMsgPinPad, expectedMessageIds);

            String msgPP = RedCLSPupUtils.recuperaMsgSinCabeceras(pupResponseBytes);
            String msgPinPad = RedCLSiTPVPCUtils.asciiToHex(msgPP);

            exitMessage = null;

        } catch(RedCLSProcesoErroneoException rppe){
                rppe.printStackTrace();
        }
    }

    public RedCLSPinTarjetaResponse solicitudPinTarjeta(String operationId ,RedCLSTerminalData terminalData){
        if(initMessage == null){
            return new RedCLSPinTarjetaResponse("1013","Es necesario inicializar el terminal", null, null, null, null, 0);
        }

        String sendMsgPinPad = RedCLSiTPVPCUtils.asciiToHex("0050002202@008DF010101");
        expectedMessageIds.clear();
        expectedMessageIds.add(60);

        try {
            byte[] pupResponseBytes = this.sendMessageAndReadExpected(RedCLSPupGenerationManager.MSG0050(connectionPinPad.getConfigurationPinPad(),RedCLSiTPVPCUtils.hexToString(sendMsgPinPad)), expectedMessageIds);
            String responseMessage = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), pupResponseBytes);

            String msgPP = RedCLSPupUtils.recuperaMsgSinCabeceras(pupResponseBytes);
            String msgPinPad = RedCLSiTPVPCUtils.asciiToHex(msgPP);


            int tipoInformacion = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseMessage, "tipoinformacion")));

            if(tipoInformacion == 0) {
                return new RedCLSPinTarjetaResponse("1005","Transacción cancelada", null, null, null, null, 0);
            }

            if(tipoInformacion == 1) {
                return new RedCLSPinTarjetaResponse("1005","No existe PIN, se ha cancelado la introducción del PIN.", null, null, null, null, 0);
            }

            if(tipoInformacion == 2) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
                String timestamp = dateFormat.format(new Date());

                String version = "8.1";
                Map<String, Object> jsonValues = new LinkedHashMap<>();
                jsonValues.put("comercio",terminalData.getFuc());
                jsonValues.put("terminal",terminalData.getTerminal());
                jsonValues.put("idTerminal",operationId);
                jsonValues.put("versionPUP",version);
                jsonValues.put("mensajeIniPUP", RedCLSiTPVPCUtils.asciiToHex(initMessage));
                jsonValues.put("mensajePinPUP", msgPinPad);
                jsonValues.put("timestamp", timestamp);
                jsonValues.put("firmaUnica", terminalData.getFirmaUnica());

                String signature = null;
                try {
                    signature = CifradoUtil.sha256(terminalData.getFuc()
                            + terminalData.getTerminal()
                            + operationId
                            + version
                            + RedCLSiTPVPCUtils.asciiToHex(initMessage)
                            + msgPinPad
                            + timestamp
                            + terminalData.getFirmaUnica()
                            + terminalData.getTerminalKey());
                } catch (Exception e) {
                    Log.e("Cannot calculate sign", "sha256 no calculated");
                }
                jsonValues.put("firma", signature);

                JSONObject json = new JSONObject(jsonValues);

                Log.e("peticion solicitud pin",  json.toString());
                Logger.writeToFile("peticion solicitud pin: "+  json.toString());

                JSONObject jsonResponse = RedCLSHttpPetition.sendJsonString(ServiceEndpoints.getPinGenerateUrl(), json.toString());

                if (jsonResponse != null){
                    Log.d("respuesta solicitud pin", jsonResponse.toString());
                    Logger.writeToFile("respuesta solicitud pin: "+  jsonResponse.toString());

                    Gson gson = new Gson();
                    return gson.fromJson(jsonResponse.toString(), RedCLSPinTarjetaResponse.class);

                } else {
                    Logger.writeToFile("ERROR: No se ha podido recuperar el pin solicitado");
                    return new RedCLSPinTarjetaResponse("1008","ERROR: No se ha podido recuperar el pin solicitado", null, null, null, null, 0);
                }
            }
        } catch (RedCLSProcesoErroneoException e) {
            Logger.writeToFile("ERROR: No se ha podido recuperar el pin solicitado. Error al analizar respuesta");
            return new RedCLSPinTarjetaResponse("1008","ERROR: No se ha podido recuperar el pin solicitado", null, null, null, null, 0);
        }

        return new RedCLSPinTarjetaResponse("1008","ERROR: No se ha podido recuperar el pin solicitado", null, null, null, null, 0);
    }
}
