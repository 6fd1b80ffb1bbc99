// Stand-in for the terms-and-conditions service: the versions a user accepted per merchant, and new acceptances.
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests are signed with SHA-256 of the message, the app's licence, the device id and bundle, the
 * activation code and the password hash of the user's latest enrolment.
 */
public class TermsEndpoints extends MerchantFamily {

    public static final String PATH = "/WebService/TYCController";


    public TermsEndpoints(Merchants merchants) {
        super(merchants);
    }

    @Override
    void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        JSONObject envelope = new JSONObject(Http.form(exchange).getOrDefault("datoEntrada", "{}"));
        String raw = envelope.optString("mensaje", "{}");
        JSONObject msg = new JSONObject(raw);
        Merchants.Enrolment e = m.enrolmentOf(msg.optString("nombreUsuario"));
        JSONObject answer;
        if (e == null) {
            answer = answer(path, 44, "Usuario incorrecto");
        } else if (!ServiceCrypto.sha256(raw + m.licences.get(e.bundle) + e.idDisp + e.bundle + e.codAct + e.pwdHash())
                .equals(envelope.optString("firma"))) {
            answer = answer(path, 11, "Firma incorrecta");
        } else if (path.endsWith("/consultaTerminos")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String[]> a : e.user.accepted.entrySet()) {
                list.put(new JSONObject().put("nombreUsuario", e.user.name).put("fuc", a.getKey()).put("versionTYC", a.getValue()[0])
                        .put("urlTYC", m.termsUrl).put("fechaAceptacion", a.getValue()[1]));
            }
            answer = answer(path, 0, "Consulta correcta").put("listadoTerminos", list);
        } else if (path.endsWith("/aceptaTerminos")) {
            if (!m.termsVersion.equals(msg.optString("versionTYC"))) {
                answer = answer(path, 32, "Version no valida");
            } else {
                JSONArray fucs = msg.optJSONArray("listaFuc");
                String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
                for (String fuc : e.user.fucs) {
                    if (fucs == null || fucs.toString().contains("\"" + fuc + "\"")) {
                        e.user.accepted.put(fuc, new String[]{m.termsVersion, now});
                    }
                }
                answer = answer(path, 0, "Terminos aceptados");
            }
        } else {
            Http.send(exchange, 404, "text/plain", "no terms service at " + path);
            return;
        }
        Http.json(exchange, 200, new JSONObject().put("mensaje", answer.toString()));
    }

    /** The query answers respCode/respDesc, the acceptance code/respDesc. */
    private static JSONObject answer(String path, int code, String desc) throws JSONException {
        return new JSONObject().put(path.endsWith("/consultaTerminos") ? "respCode" : "code", code).put("respDesc", desc);
    }
}
