package es.lorlavan.paysys.Operative.Managers;

import android.annotation.SuppressLint;

/**
 * Respuesta del cierre de conexiones con el PinPad: "0" si se ha cerrado correctamente, "-1" si no
 */
@SuppressLint("ParcelCreator")
public class RedCLSCloseConnectionPinPadResponse extends RedCLSGenericOperativeResponse {

    /**
     * @param response resultado del cierre
     */
    RedCLSCloseConnectionPinPadResponse(final String response) {
        super(response);
    }
}
