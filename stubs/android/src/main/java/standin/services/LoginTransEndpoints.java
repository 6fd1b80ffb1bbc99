// Stand-in for the transparent-login services: access requests, device activation and key acknowledgement, sessions, login, autologin, new terminals and deactivation.
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests carry datoEntrada = {"mensaje": json, "firma": …}; answers come in the same envelope.
 * Before activation a request is signed with SHA-256 of the message and the app's licence (or the
 * HMAC keyed with SHA-256 of the activation code); afterwards with the HMAC keyed with the signing
 * key the device was sent. The activation answer is sealed with the key the code derives.
 */
public class LoginTransEndpoints extends MerchantFamily {

    public static final String PATH = "/TPV_PC_ModAdmin/services/loginTransparente";

    /** The library's white-box transform, handed in by whoever starts the stand-in. */
    public ServiceCrypto.Transform transform;

    public LoginTransEndpoints(Merchants merchants) {
        super(merchants);
    }

    @Override
    void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String service = path.substring(path.lastIndexOf('/') + 1);
        String cookie = Http.cookie(exchange);
        JSONObject envelope = new JSONObject(Http.form(exchange).getOrDefault("datoEntrada", "{}"));
        JSONObject message = new JSONObject(envelope.optString("mensaje", "{}"));
        String signature = envelope.optString("firma");
        String raw = envelope.optString("mensaje");
        Object answer;
        switch (service) {
            case "solicitudLogin": answer = request(message, raw, signature); break;
            case "activacionTerminal":
                try {
                    answer = activate(message, raw, signature);
                } catch (JSONException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
                break;
            case "ackClaves": answer = acknowledge(message, raw, signature); break;
            case "iniciarSesion":
                String session = m.newSession(null);
                exchange.getResponseHeaders().add("Set-Cookie", Merchants.cookie(session));
                answer = MerchantEndpoints.result(0, "Sesion iniciada").put("idSesion", session);
                break;
            case "login":
                // every login answer says whether it is new: the library reads only answers that do
                JSONObject loggedIn = login(message, raw, signature, cookie);
                answer = loggedIn.put("codeNew", loggedIn.getInt("code"));
                break;
            case "autoLogin": answer = autoLogin(message, raw, signature, cookie); break;
            case "nuevoTerminal": answer = newTerminal(message, raw, signature); break;
            case "desactivaLogin": answer = deactivate(raw, signature, cookie); break;
            default:
                Http.send(exchange, 404, "text/plain", "no login service " + service);
                return;
        }
        Http.json(exchange, 200, new JSONObject().put("mensaje", answer.toString()));
    }

    private JSONObject request(JSONObject msg, String raw, String signature) throws JSONException {
        String licence = m.licences.get(msg.optString("bundle"));
        if (licence == null || !ServiceCrypto.sha256(raw + licence).equals(signature)) {
            return MerchantEndpoints.result(31, "Aplicacion no valida");
        }
        Merchants.Merchant merchant = m.merchants.get(msg.optString("fuc"));
        if (merchant == null || !merchant.terminals.contains(String.valueOf(msg.optInt("terminal")))) {
            return MerchantEndpoints.result(12, "Comercio o terminal no disponible");
        }
        Merchants.AccessRequest r = newRequest(merchant.fuc, msg.optInt("terminal"), msg.optInt("tipo"), msg.optString("idDisp"), msg.optString("bundle"));
        return MerchantEndpoints.result(0, "Solicitud enviada").put("op", "solicitudLogin").put("codSolicitud", String.valueOf(r.id));
    }

    private Merchants.AccessRequest newRequest(String fuc, int terminal, int type, String idDisp, String bundle) {
        Merchants.AccessRequest r = new Merchants.AccessRequest(m.nextId(), ServiceCrypto.randomDigits(8), fuc, terminal, type, idDisp, bundle);
        m.requests.put(r.id, r);
        return r;
    }

    private Object activate(JSONObject msg, String raw, String signature) throws Exception {
        Merchants.AccessRequest r = m.requests.get(msg.optLong("idSolicitud"));
        if (r == null || !r.idDisp.equals(msg.optString("idDisp"))) {
            return MerchantEndpoints.result(36, "Solicitud no disponible");
        }
        String tweak = ServiceCrypto.sha256(r.code);
        if (!ServiceCrypto.hmac(raw, tweak).equals(signature)) {
            return MerchantEndpoints.result(80, "Codigo de activacion no valido");
        }
        m.requests.remove(r.id);
        Merchants.Device d = new Merchants.Device(m.nextId(), r, ServiceCrypto.randomHex(32), ServiceCrypto.randomHex(32));
        m.devices.put(d.idTerm, d);
        JSONObject keys = MerchantEndpoints.result(0, "Dispositivo activado").put("claveCifra", d.cipherKey)
                .put("claveFirma", d.signKey).put("iv", tweak).put("itera", 13529).put("idTerm", d.idTerm);
        return ServiceCrypto.sealMobile(transform, keys.toString(), ServiceCrypto.derive(r.code), tweak);
    }

    private JSONObject acknowledge(JSONObject msg, String raw, String signature) throws JSONException {
        Merchants.Device d = m.devices.get(msg.optLong("idTerm"));
        if (d == null || !ServiceCrypto.hmac(raw, d.signKey).equals(signature)) {
            return MerchantEndpoints.result(11, "Firma incorrecta");
        }
        String ok = ServiceCrypto.openMobile(transform, msg.optString("codCifrado"), d.cipherKey, ServiceCrypto.sha256(d.request.code));
        if (!"OK".equals(ok)) {
            return MerchantEndpoints.result(29, "Error criptografico");
        }
        d.acknowledged = true;
        return MerchantEndpoints.result(0, "Claves confirmadas");
    }

    /** The device's signed session: the device and the session cookie, or an answer that refuses. */
    private Object device(String raw, String signature, String cookie, long idTerm) throws JSONException {
        Merchants.Device d = m.devices.get(idTerm);
        if (d == null || !d.acknowledged || !d.active) {
            return MerchantEndpoints.result(34, "Terminal no disponible");
        }
        if (!ServiceCrypto.hmac(raw, d.signKey).equals(signature)) {
            return MerchantEndpoints.result(11, "Firma incorrecta");
        }
        return d;
    }

    private JSONObject login(JSONObject msg, String raw, String signature, String cookie) throws JSONException {
        Object checked = device(raw, signature, cookie, msg.optLong("idTerm"));
        if (checked instanceof JSONObject) {
            return (JSONObject) checked;
        }
        Merchants.Device d = (Merchants.Device) checked;
        if (!m.sessions.containsKey(Merchants.sessionId(cookie))) {
            return MerchantEndpoints.result(33, "Sesion caducada");
        }
        m.sessions.put(Merchants.sessionId(cookie), d);
        JSONArray merchants = new JSONArray();
        for (String[] t : d.terminals) {
            Merchants.Merchant merchant = m.merchants.get(t[0]);
            JSONObject terminal = new JSONObject().put("fuc", t[0]).put("terminal", t[1]).put("tipo", Integer.parseInt(t[2]))
                    .put("nomCom", merchant.name).put("csb", merchant.csb).put("moneda", 978).put("cod_moneda", "EUR")
                    .put("claveCom", merchant.key).put("claveComSHA256", ServiceCrypto.sha256(merchant.key));
            merchants.put(new JSONObject().put("nombreOficial", merchant.name).put("nombreReducido", merchant.name)
                    .put("claveComercio", merchant.key).put("terminosAceptados", "true")
                    .put("listaTerm", new JSONArray().put(terminal)));
        }
        return MerchantEndpoints.result(0, "Login correcto").put("terminalId", String.valueOf(d.idTerm))
                .put("tipoUsuario", d.request.type).put("listaComercios", merchants)
                .put("versionTYC", m.termsVersion).put("urlTYC", m.termsUrl);
    }

    /** Logged in by the SSM, the user asks for transparent login on these terminals: a request with a code sealed for the app. */
    private JSONObject autoLogin(JSONObject msg, String raw, String signature, String cookie) throws JSONException {
        Object owner = m.session(cookie);
        if (!(owner instanceof Merchants.Enrolment)) {
            return MerchantEndpoints.result(33, "Sesion caducada");
        }
        Merchants.Enrolment e = (Merchants.Enrolment) owner;
        String material = m.licences.get(e.bundle) + e.idDisp + e.bundle + e.codAct + e.pwdHash();
        if (!ServiceCrypto.sha256(raw + material).equals(signature)) {
            return MerchantEndpoints.result(11, "Firma incorrecta");
        }
        JSONArray terminals = msg.optJSONArray("listadoTerminales");
        JSONObject first = terminals == null || terminals.length() == 0 ? null : terminals.getJSONObject(0);
        if (first == null || !e.user.fucs.contains(first.optString("fuc"))) {
            return MerchantEndpoints.result(35, "Dispositivo sin terminales disponibles");
        }
        Merchants.AccessRequest r = newRequest(first.optString("fuc"), Integer.parseInt(first.optString("terminal")),
                first.optInt("tipo", Merchants.MERCHANT_USER), e.idDisp, e.bundle);
        JSONObject data = new JSONObject().put("codAct", ServiceCrypto.tdes(true, r.code, material)).put("fuc", r.fuc)
                .put("terminal", String.valueOf(r.terminal)).put("idSolicitud", r.id).put("tipo", r.type);
        return MerchantEndpoints.result(0, "Autologin correcto").put("datosActivacion", data);
    }

    private JSONObject newTerminal(JSONObject msg, String raw, String signature) throws JSONException {
        Merchants.Device d = m.devices.get(msg.optLong("idTerm"));
        if (d == null || !d.active) {
            return MerchantEndpoints.result(34, "Terminal no disponible");
        }
        if (!ServiceCrypto.sha256(raw + m.licences.get(d.request.bundle)).equals(signature)) {
            return MerchantEndpoints.result(11, "Firma incorrecta");
        }
        Merchants.Merchant merchant = m.merchants.get(msg.optString("fuc"));
        String terminal = String.valueOf(msg.optInt("terminal"));
        if (merchant == null || !merchant.terminals.contains(terminal)) {
            return MerchantEndpoints.result(12, "Comercio o terminal no disponible");
        }
        d.terminals.add(new String[]{merchant.fuc, terminal, String.valueOf(msg.optInt("tipo"))});
        return MerchantEndpoints.result(0, "Terminal anadido: " + d.terminals.size() + " terminales");
    }

    private JSONObject deactivate(String raw, String signature, String cookie) throws JSONException {
        Object owner = m.sessions.get(Merchants.sessionId(cookie));
        if (!(owner instanceof Merchants.Device)) {
            return MerchantEndpoints.result(33, "Sesion caducada");
        }
        Object checked = device(raw, signature, cookie, ((Merchants.Device) owner).idTerm);
        if (checked instanceof JSONObject) {
            return (JSONObject) checked;
        }
        ((Merchants.Device) checked).active = false;
        return MerchantEndpoints.result(0, "Login transparente desactivado");
    }
}
