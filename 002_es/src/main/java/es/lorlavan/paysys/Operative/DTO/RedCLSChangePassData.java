/*
 * Immutable holder for a password change request: the Android context, the user name, the current
 * password and the new one. It is filled once by its constructor and read only through getters.
 */
package es.lorlavan.paysys.Operative.DTO;

import android.content.Context;

/**
 * Datos del cambio de contrasena: usuario, contrasena actual y nueva.
 */
public class RedCLSChangePassData {

    private final Context context;
    private final String user;
    private final String oldPass;
    private final String newPass;

    public RedCLSChangePassData(Context context, String user, String oldPass, String newPass) {
        this.context = context;
        this.user = user;
        this.oldPass = oldPass;
        this.newPass = newPass;
    }

    public Context getContext() {
        return context;
    }

    public String getUser() {
        return user;
    }

    public String getOldPass() {
        return oldPass;
    }

    public String getNewPass() {
        return newPass;
    }
}
