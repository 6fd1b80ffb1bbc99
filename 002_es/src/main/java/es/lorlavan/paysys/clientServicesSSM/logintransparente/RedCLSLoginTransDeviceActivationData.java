/*
 * Builds the signed device-activation request: the terminal and app identity fields are serialized
 * to JSON with Gson, and that JSON is signed with an HMAC. The signing key is the SHA-256 of the
 * merchant activation code read from RedCLSMerchantConfigurationManager, so that code must be
 * configured before getPetition is called. The result is a PetitionData envelope that carries the
 * exact JSON string and its signature, itself serialized to JSON.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

/**
 * Every instance field is written into the request JSON under its own name, so renaming a field
 * changes the wire format and the signed text.
 */
public class RedCLSLoginTransDeviceActivationData implements Serializable {
    private static final long serialVersionUID = -5372127782678748747L;
    private String fuc;
    private int terminal;
    private int tipo;
    private String idDisp;
    private String so;
    private String bundle;
    private String versionLib;
    private String versionApp;
    private long idSolicitud;
    private long timestamp;


    public String getBundle() {
        return bundle;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public String getFuc() {
        return fuc;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
    }

    public void setSo(String so) {
        this.so = so;
    }

    public int getTerminal() {
        return terminal;
    }

    public void setTerminal(int terminal) {
        this.terminal = terminal;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public void setIdDisp(String idDisp) {
        this.idDisp = idDisp;
    }

    public void setVersionLib(String versionLib) {
        this.versionLib = versionLib;
    }

    public void setVersionApp(String versionApp) {
        this.versionApp = versionApp;
    }

    public void setIdSolicitud(long idSolicitud) {
        this.idSolicitud = idSolicitud;
    }


    /**
     * The signed text is the exact JSON string stored in the envelope, so a receiver has to verify
     * against that string and not against a re-serialization. A plain Gson instance escapes
     * characters such as '<' and '=' as unicode escapes, and those escapes are part of what gets
     * signed.
     */
    public String getPetition() {
        Gson gson = new Gson();
        // The static serialVersionUID is skipped by Gson, so only the ten instance fields,
        // timestamp included, end up in the message.
        String mensaje = gson.toJson(this);
        // If hashing or signing throws, no envelope is returned; an IllegalStateException is
        // raised instead.
        String firma = "";
        try {
            // The activation code is hashed first, and that digest is the HMAC key, not the raw
            // code.
            String codCifrado = CifradoUtil.sha256(RedCLSMerchantConfigurationManager.getActivationCode());
            firma = CifradoUtil.firmaDatosHMAC(mensaje, codCifrado);
        } catch (Exception e) {
            Log.e("RedCLSLoginTransDeviceActivationData", "error generando firma");
            throw new IllegalStateException("error generando firma", e);
        }
        PetitionData data = new PetitionData();
        data.setMensaje(mensaje);
        data.setFirma(firma);
        return gson.toJson(data);
    }

    @Override
    @NonNull
    public String toString() {
        // Prints every field in plain text, including the device id and bundle.
        return "RedCLSLoginTransDeviceActivationData{" +
                "fuc='" + fuc + '\'' +
                ", terminal=" + terminal +
                ", tipo=" + tipo +
                ", idDisp='" + idDisp + '\'' +
                ", so='" + so + '\'' +
                ", bundle='" + bundle + '\'' +
                ", versionLib='" + versionLib + '\'' +
                ", versionApp='" + versionApp + '\'' +
                ", idSolicitud=" + idSolicitud +
                ", timestamp=" + timestamp +
                '}';
    }
}
