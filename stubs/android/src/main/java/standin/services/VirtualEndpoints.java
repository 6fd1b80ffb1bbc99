// Stand-in for the services' remote-payment endpoints (payment links, Bizum requests, refunds) and the query API of remote operations; requests and answers carry HMAC_SHA256_V1 signatures.
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualEndpoints implements HttpHandler {

    static final int PAYGOLD = 67, BIZUM = 68;

    private final Operations operations;

    public VirtualEndpoints(Operations operations) {
        this.operations = operations;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = Http.body(exchange);
        String answer;
        try {
            JSONObject request = new JSONObject(body);
            answer = (path.contains("/sis/rest/") ? payment(path, request) : query(path, request, signedData(body))).toString();
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            answer = "{\"errorCode\":\"SIS0042\"}";
        }
        Http.json(exchange, 200, answer);
    }

    private JSONObject payment(String path, JSONObject request) throws GeneralSecurityException, JSONException {
        String params = request.getString("Ds_MerchantParameters");
        JSONObject p = new JSONObject(new String(Base64.getDecoder().decode(params), StandardCharsets.UTF_8));
        String fuc = p.optString("DS_MERCHANT_MERCHANTCODE");
        String terminal = p.optString("DS_MERCHANT_TERMINAL");
        String order = p.optString("DS_MERCHANT_ORDER");
        Operations.Terminal t = operations.terminal(fuc, terminal);
        if (t == null || !MerchantSignature.same(MerchantSignature.sign(t.key, params, order), request.optString("Ds_Signature"))) {
            return new JSONObject().put("errorCode", "SIS0042");
        }
        String mobile = p.optString("DS_MERCHANT_BIZUM_MOBILENUMBER");
        JSONObject out = new JSONObject();
        if (path.endsWith("/RTP/checkRtpUsuario")) {
            // Here a number counts as reachable whenever the terminal has Bizum and the number has
            // the shape of a Spanish mobile (6 or 7 and eight more digits, with an optional +34).
            // The real service answers from whether that user is actually enrolled in Bizum, which
            // this stub never checks.
            boolean reachable = t.bizum && mobile.matches("(\\+34)?[67]\\d{8}");
            out.put("Ds_Order", order).put("Ds_RtpStatus", reachable ? "OK" : "KO").put("Ds_RtpResponse", reachable ? "0000" : "0094")
                    .put("Ds_RtpDescription", reachable ? "Usuario con Bizum activo" : "Usuario sin Bizum");
            return signed(t, out, order);
        }
        String type = p.optString("DS_MERCHANT_TRANSACTIONTYPE");
        long cents = Long.parseLong(p.optString("DS_MERCHANT_AMOUNT", "0"));
        Operations.Operation op;
        if ("3".equals(type)) {
            Operations.Operation original = operations.byOrder(fuc, order, null);
            if (original == null || !original.authorised || original.cancelled) {
                return new JSONObject().put("errorCode", "SIS0062");
            }
            if (original.refunded + cents > original.cents) {
                return new JSONObject().put("errorCode", "SIS0057");
            }
            original.refunded += cents;
            op = operations.add(fuc, terminal, order, "DEVOLUCION", cents, original.currency);
            op.card = original.card;
        } else if ("F".equals(type) && t.paygold) {
            op = operations.add(fuc, terminal, order, "PAYGOLD", cents, p.optString("DS_MERCHANT_CURRENCY", "978"));
            op.authorised = false;
            op.state = "P";
            op.mobile = p.optString("DS_MERCHANT_CUSTOMER_MOBILE");
            op.mail = p.optString("DS_MERCHANT_CUSTOMER_MAIL");
        } else if ("0".equals(type) && "z".equals(p.optString("DS_MERCHANT_PAYMETHODS")) && t.bizum && mobile.matches("(\\+34)?[67]\\d{8}")) {
            op = operations.add(fuc, terminal, order, "BIZUM", cents, p.optString("DS_MERCHANT_CURRENCY", "978"));
            op.mobile = mobile;
            op.card = mobile;
        } else {
            return new JSONObject().put("errorCode", "SIS0093");
        }
        out.put("Ds_Amount", String.valueOf(cents)).put("Ds_Currency", op.currency).put("Ds_Order", op.order)
                .put("Ds_MerchantCode", fuc).put("Ds_Terminal", terminal).put("Ds_TransactionType", type)
                .put("Ds_Response", op.authorised ? "0000" : "9998").put("Ds_AuthorisationCode", op.authorised ? op.rts.substring(18) : "")
                .put("Ds_MerchantData", p.optString("DS_MERCHANT_MERCHANTDATA"));
        if ("F".equals(type)) {
            out.put("Ds_UrlPago2Fases", "https://sis-d.lorlavan.es:25443/sis/p2f?o=" + op.rts);
        }
        return signed(t, out, order);
    }

    private static JSONObject signed(Operations.Terminal t, JSONObject params, String order) throws GeneralSecurityException, JSONException {
        String encoded = Base64.getEncoder().encodeToString(params.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("Ds_SignatureVersion", "HMAC_SHA256_V1").put("Ds_MerchantParameters", encoded)
                .put("Ds_Signature", MerchantSignature.sign(t.key, encoded, order));
    }

    /** The data block exactly as the request wrote it: the signature covers that text. */
    private static String signedData(String body) {
        int start = body.indexOf('{', body.indexOf("\"data\""));
        return body.substring(start, body.indexOf('}', start) + 1);
    }

    private JSONObject query(String path, JSONObject request, String signedData) throws GeneralSecurityException, JSONException {
        JSONObject data = request.getJSONObject("info").getJSONObject("data");
        String fuc = data.optString("fuc");
        Operations.Terminal t = operations.terminal(fuc, data.optString("terminal"));
        JSONObject result = new JSONObject().put("code", 2000).put("description", "OK");
        JSONObject out = new JSONObject();
        if (t == null || !MerchantSignature.same(MerchantSignature.sign(t.key, signedData, data.optString("idTransaction")),
                request.getJSONObject("signatureData").optString("signature"))) {
            result.put("code", 4001).put("description", "Firma no valida");
        } else if (path.endsWith("/merchant/detail")) {
            JSONArray methods = new JSONArray();
            if (t.paygold) methods.put(new JSONObject().put("idPaymentMethod", PAYGOLD));
            if (t.bizum) methods.put(new JSONObject().put("idPaymentMethod", BIZUM));
            out.put("paymethods", methods).put("activatedC2ER", t.bizum ? 1 : 0);
        } else if (path.endsWith("/operation/detail")) {
            Operations.Operation op = operations.byOrder(fuc, data.optString("order"), null);
            if (op == null) {
                result.put("code", 4004).put("description", "Operacion no encontrada");
            } else {
                out = operation(op);
            }
        } else {
            LocalDate from = QueryEndpoints.date(data.optString("initialDate", null));
            LocalDate to = QueryEndpoints.date(data.optString("finalDate", null));
            JSONArray list = new JSONArray();
            for (Operations.Operation op : operations.of(fuc, data.optString("terminal"))) {
                LocalDate day = op.date.toLocalDate();
                if ((from != null && day.isBefore(from)) || (to != null && day.isAfter(to))
                        || (path.endsWith("/paygoldOperations/search") && !"PAYGOLD".equals(op.type))) continue;
                list.put(operation(op));
            }
            out.put("numRecords", list.length()).put("operations", list);
        }
        JSONObject info = new JSONObject().put("result", result);
        if (result.getInt("code") == 2000) info.put("data", out);
        return new JSONObject().put("info", info);
    }

    private static JSONObject operation(Operations.Operation op) throws JSONException {
        JSONObject o = new JSONObject().put("fuc", op.fuc).put("terminal", op.terminal).put("order", op.order)
                .put("transactionType", op.type).put("date", op.date.format(Operations.DATE)).put("transactionId", op.rts)
                .put("state", op.state).put("authorized", op.authorised ? "S" : "N").put("amount", op.amount())
                .put("currency", op.currency).put("codResponse", op.authorised ? "0000" : "9998")
                .put("cardNumber", op.card).put("paymethod", "BIZUM".equals(op.type) ? "z" : "PAYGOLD".equals(op.type) ? "p" : "c");
        if (op.mobile != null) {
            o.put("paygoldDetails", new JSONObject().put("phone", op.mobile).put("email", op.mail));
        }
        return o;
    }
}
