/*
 * Immutable login credentials paired with the Android context. They are set once in the
 * constructor and only read afterwards.
 */
package es.lorlavan.paysys.Operative.DTO;

import android.content.Context;

/**
 * Credenciales con las que la aplicacion hace login en el SSM.
 */
public class RedCLSLoginData {

    private final Context context;
    private final String user;
    private final String pass;

    public RedCLSLoginData(Context context, String user, String pass) {
        this.context = context;
        this.user = user;
        this.pass = pass;
    }

    public Context getContext() {
        return context;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }
}
