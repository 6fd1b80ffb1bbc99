package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import androidx.annotation.NonNull;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;

/**
 * Clase que contiene los elementos necesarios del SDK para el envio de datos al SSM relacionados con la inicializacion de la libreria
 */
class RedCLSInitializationLibraryData extends RedCLSGenericLibraryData {

    /**
     * Id del usuario
     */
    private String user = null;

    /**
     * Id del dispositivo
     */
    private String idDisp = null;

    /**
     * Bundle de la aplicacion
     */
    private String bundle = null;

    /**
     * Version actual del SDK
     */
    private String verSDK = null;

    /**
     * Version actual de la App
     */
    private String verApp = null;

    /**
     * Sistema operativo
     */
    private String operativeSystem = null;

    /**
     * Digito de control
     */
    private int controlDigit = -1;

    /**
     * Indica si se debe usar cifrado AES
     */
    private boolean useAes = false;

    /**
     * Constructor de la clase.
     *
     * @param ctx      Contexto actual de la aplicacion
     * @param user     Id del usuario
     */
    public RedCLSInitializationLibraryData(Context ctx, String user) {
        this(ctx, user, false);
    }

    /**
     * Constructor de la clase.
     *
     * @param ctx      Contexto actual de la aplicacion
     * @param user     Id del usuario
     * @param useAes   Indica si se debe usar cifrado AES
     */
    public RedCLSInitializationLibraryData(Context ctx, String user, boolean useAes) {
        this.useAes = useAes;
        this.setContext(ctx);
        this.setIdDisp(RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(ctx));
        this.setBundle(RedCLSClientServicesSSMUtils.getAppBundle(ctx));
        this.setVerSDK(RedCLSConfigurationLibrary.getVerSdk());
        this.setVerApp(RedCLSClientServicesSSMUtils.getVerApp(ctx));
        this.setOperativeSystem(RedCLSClientServicesSSMUtils.getOperativeSystem());
        this.setControlDigit(0);
        this.setUser(user);
    }

    /**
     * Genera un xml con los datos del objecto.
     */
    @Override
    public String generateXML() {
        String signature;

        if (!isParametersValid()) {
            return null;
        }

        signature = generateSignature();

        StringBuilder sb = new StringBuilder();

        if (signature != null) {
            sb.append("<init>");
            sb.append("<user>").append(getUser()).append("</user>");
            if (useAes) {
                sb.append("<alg>1</alg>");
            }
            sb.append("<idDisp>").append(getIdDisp()).append("</idDisp>");
            sb.append("<bundle>").append(getBundle()).append("</bundle>");
            sb.append("<verSdk>").append(getVerSDK()).append("</verSdk>");
            sb.append("<verApp>").append(getVerApp()).append("</verApp>");
            sb.append("<so>").append(getOperativeSystem()).append("</so>");
            sb.append("<dc>").append(getControlDigit()).append("</dc>");
            sb.append("<hc>").append(signature).append("</hc>");
            sb.append("</init>");

            Log.d("peticion init paysys", sb.toString());
        } else {
            return null;
        }

        return sb.toString();
    }

    /**
     * Valida los parametros necesarios para la peticion de inicializacion de la libreria
     * al SSM.
     *
     * @return Devuelve true si todos los parametros son aceptados. False en caso contrario.
     */
    protected boolean isParametersValid() {
        return ((getUser() != null) &&
                (getIdDisp() != null) &&
                (getBundle() != null) &&
                (getVerSDK() != null) &&
                (getVerApp() != null) &&
                (getOperativeSystem() != null) &&
                (getControlDigit() >= 0));
    }

    /**
     * Genera la firma hash(SHA).
     *
     * @return hash.
     */
    private String generateSignature() {
        String hash;
        StringBuilder sb = new StringBuilder();

        sb.append(getUser());
        sb.append(useAes ? 1 : "");
        sb.append(getIdDisp());
        sb.append(getBundle());
        sb.append(getVerSDK());
        sb.append(getVerApp());
        sb.append(getOperativeSystem());
        sb.append(getControlDigit());
        sb.append(RedCLSConfigurationLibrary.getAppLicense());
        sb.append(getIdDisp());
        sb.append(getBundle());

        try {
            hash = RedCLSCifradoUtil.SHA(sb.toString());
        } catch (RedCLSCifradoException e) {
            hash = null;
        }

        return hash;
    }

    /**
     * Devuelve el user almacenado.
     *
     * @return user.
     */
    protected String getUser() {
        return user;
    }

    /**
     * Le pasamos el user limpio y aqui se cifra con 3DES o AES y se
     * almacena el resultado en el atributo user
     *
     * @param user
     */
    protected void setUser(String user) {
        StringBuilder encriptionParam = new StringBuilder();
        encriptionParam.append(this.getIdDisp()).append(RedCLSConfigurationLibrary.getAppLicense()).append(this.getControlDigit());

        if (!useAes) {
            this.user = RedCLSCifradoUtil.encryptTdes(user, encriptionParam.toString());
        } else {
            this.user = RedCLSCifradoUtil.encryptAES(user, encriptionParam.toString());
        }
    }

    /**
     * Devuelve el idDisp almacenado.
     *
     * @return idDisp.
     */
    protected String getIdDisp() {
        return idDisp;
    }

    /**
     * Almacena el idDisp.
     *
     * @param idDisp
     */
    protected void setIdDisp(String idDisp) {
        this.idDisp = idDisp;
    }

    /**
     * Devuelve el bundle almacenado.
     *
     * @return bundle.
     */
    protected String getBundle() {
        return bundle;
    }

    /**
     * Almacena el bundle.
     *
     * @param bundle
     */
    protected void setBundle(String bundle) {
        this.bundle = bundle;
    }

    /**
     * Devuelve la verSDK almacenada.
     *
     * @return verSDK.
     */
    protected String getVerSDK() {
        return verSDK;
    }

    /**
     * Almacena la version del SDK.
     *
     * @param verSDK
     */
    protected void setVerSDK(String verSDK) {
        this.verSDK = verSDK;
    }

    /**
     * Devuelve la verApp almacenada.
     *
     * @return verApp.
     */
    protected String getVerApp() {
        return verApp;
    }

    /**
     * Almacena la version de la APP.
     *
     * @param verApp
     */
    protected void setVerApp(String verApp) {
        this.verApp = verApp;
    }

    /**
     * Devuelve el operativeSystem almacenado.
     *
     * @return operativeSystem.
     */
    protected String getOperativeSystem() {
        return operativeSystem;
    }

    /**
     * Almacena el operativeSystem.
     *
     * @param operativeSystem
     */
    protected void setOperativeSystem(String operativeSystem) {
        this.operativeSystem = operativeSystem;
    }

    /**
     * Devuelve el controlDigit almacenado.
     *
     * @return controlDigit.
     */
    protected int getControlDigit() {
        return controlDigit;
    }

    /**
     * Almacena el controlDigit.
     *
     * @param controlDigit
     */
    protected void setControlDigit(int controlDigit) {
        this.controlDigit = controlDigit;
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public String toString() {
        return "RedCLSInitializationLibraryData [user=" + user + ", idDisp=" + idDisp
                + ", bundle=" + bundle + ", verSDK=" + verSDK + ", verApp=" + verApp
                + ", operativeSystem=" + operativeSystem + ", controlDigit=" + controlDigit + "]";
    }
}
