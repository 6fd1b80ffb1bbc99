// Stand-in for the payment service's REST calls of a pinpad terminal: the PIN of a card (eci/pin/generate) and the upload of offline operations (tpvpcOffline/v2/uploadFile).
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both requests are signed with the lower-case hex SHA-256 (ISO-8859-1) of their values in
 * order, followed by the key the book holds for the terminal (the library signs the PIN request
 * with the terminal key and the upload with the merchant key). A PIN request carries the pinpad's 0060; the PIN block,
 * key zone and PIN length it holds come back when the cardholder typed a PIN (tipoinformacion 2).
 * An upload carries a file named after the FUC and terminal, whose "|"-separated entries are the
 * pinpad's 2010 and then one operation each (amount in its first 13 characters): each operation
 * is booked as a sale, and the answer is TPVPC200 (the file may go). A wrong signature gets
 * TPVPC401, an unknown terminal TPVPC404, a file without operations TPVPC201 (kept).
 */
public class PinPadRestEndpoints implements HttpHandler {

    public static final String PIN = "/TPV_PC/services/rest/tpvpc/v1/eci/pin/generate";
    public static final String UPLOAD = "/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";

    private final Operations book;

    public PinPadRestEndpoints(Operations book) {
        this.book = book;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(Http.body(exchange));
            Http.json(exchange, 200, exchange.getRequestURI().getPath().startsWith(PIN) ? pin(request) : upload(request));
        } catch (JSONException e) {
            Http.send(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private JSONObject pin(JSONObject request) throws JSONException {
        String fuc = request.optString("comercio");
        String term = request.optString("terminal");
        Operations.Terminal terminal = book.terminal(fuc, term);
        if (terminal == null) {
            return answer("TPVPC404", "Terminal desconocido");
        }
        String signed = fuc + term + request.optString("idTerminal") + request.optString("versionPUP")
                + request.optString("mensajeIniPUP") + request.optString("mensajePinPUP") + request.optString("timestamp")
                + request.optString("firmaUnica") + terminal.key;
        if (!Soap.digest("SHA-256", signed).equals(request.optString("firma"))) {
            return answer("TPVPC401", "Firma incorrecta");
        }
        // 0060: id, length, tipoinformacion (4), random (6), PIN block (16), key zone (2), PIN length (1)
        String msg = PinPadOperations.ascii(request.optString("mensajePinPUP"));
        if (msg.length() < 37 || !msg.startsWith("0060") || !msg.startsWith("0002", 8)) {
            return answer("TPVPC400", "Sin PIN");
        }
        return answer("TPVPC200", "PIN generado").put("comercio", fuc).put("terminal", term)
                .put("bloquePIN", msg.substring(18, 34)).put("indiceZonaClave", msg.substring(34, 36))
                .put("longitudPIN", Integer.parseInt(msg.substring(36, 37)));
    }

    private JSONObject upload(JSONObject request) throws JSONException {
        String name = request.optString("fileName");
        String content = request.optString("fileContent");
        if (name.length() < 11) {
            return answer("TPVPC400", "Nombre de fichero incorrecto");
        }
        String fuc = name.substring(0, 9);
        String term = name.substring(9, 11).replaceFirst("^0+(?=.)", "");
        Operations.Terminal terminal = book.terminal(fuc, term);
        if (terminal == null) {
            return answer("TPVPC404", "Terminal desconocido");
        }
        if (!Soap.digest("SHA-256", name + content + request.optString("timestamp") + terminal.key).equals(request.optString("firma"))) {
            return answer("TPVPC401", "Firma incorrecta");
        }
        String[] entries = new String(Base64.getDecoder().decode(content), StandardCharsets.ISO_8859_1).split("\\|");
        if (entries.length < 2) {
            return answer("TPVPC201", "Fichero sin operaciones");
        }
        for (int i = 1; i < entries.length; i++) {
            book.add(fuc, term, null, "PAGO", Operations.cents(entries[i].substring(0, 13), false), "978");
        }
        return answer("TPVPC200", (entries.length - 1) + " operaciones recibidas");
    }

    private static JSONObject answer(String code, String description) throws JSONException {
        return new JSONObject().put("responseCode", code).put("responseDescription", description);
    }
}
