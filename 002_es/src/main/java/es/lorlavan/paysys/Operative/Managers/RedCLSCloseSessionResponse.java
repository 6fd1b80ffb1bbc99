package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

import org.json.JSONObject;

/**
 * Respuesta del cierre de sesion: OK cuando el servicio contesta TPVPC200, si no el codigo de la
 * libreria que corresponde al codigo recibido.
 */
public class RedCLSCloseSessionResponse extends RedCLSGenericOperativeResponse {

    RedCLSCloseSessionResponse(JSONObject response) {
        super(response.optString("responseCode"));
        if (!"TPVPC200".equals(getResponse())) {
            setStatus(RedCLSErrorCodes.getErrorCodeFromName(getResponse()));
            setMsgKO(response.optString("responseDescription"));
        }
    }

    RedCLSCloseSessionResponse(RedCLSProcesoErroneoException rex) {
        super(rex);
    }
}
