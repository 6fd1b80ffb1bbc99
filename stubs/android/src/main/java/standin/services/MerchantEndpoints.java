// Stand-in for the merchant services (SSM): enrolment (init, registro), login, password change, log upload and session end; terminal settings, entity profile and password reminder.
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SSM requests are form posts whose one field holds an XML fragment signed with "hc": SHA-1 of its
 * values, the app's licence, the device id and bundle (and, after enrolment, the activation code
 * and password hash). The licence is the one the services issued to the app's bundle.
 */
public class MerchantEndpoints extends MerchantFamily {

    public static final String SSM = "/TPV_PC_ModAdmin/services/ssm";
    public static final String SETTINGS = "/TPV_PC/services/rest/tpvpc/v1/terminalsettings";
    public static final String PROFILE = "/apiGWOlimpo/services/rest/admtpvpc/default/perfilEntidad";
    public static final String PASSWORD = "/psa-front-end-web/services/gestionUsuario/v1/recordarPassword";


    public MerchantEndpoints(Merchants merchants) {
        super(merchants);
    }

    @Override
    void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(SETTINGS)) {
            Http.json(exchange, 200, settings(new JSONObject(Http.body(exchange))));
        } else if (path.startsWith(PROFILE)) {
            Http.json(exchange, 200, profile(new JSONObject(Http.body(exchange))));
        } else if (path.startsWith(PASSWORD)) {
            String user = new JSONObject(Http.body(exchange)).getJSONObject("data").optString("usuario");
            boolean known = m.users.containsKey(user);
            if (known) {
                m.reminders.add(user);
            }
            Http.json(exchange, 200, new JSONObject().put("data", new JSONObject().put("mensajeError", known ? "0" : "1")));
        } else {
            String service = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> form = Http.form(exchange);
            String xml = form.getOrDefault(service, "");
            JSONObject answer;
            switch (service) {
                case "init": answer = init(xml); break;
                case "registro": answer = register(xml); break;
                case "login": answer = login(exchange, xml); break;
                case "cambiopwd": answer = changePassword(xml); break;
                case "logTer": answer = log(xml); break;
                case "invalidarSesion":
                    String cookie = Http.cookie(exchange);
                    boolean ended = m.sessions.remove(Merchants.sessionId(cookie)) != null;
                    answer = ended ? result(0, "Sesion finalizada") : result(36, "Sesion no valida");
                    break;
                default:
                    Http.send(exchange, 404, "text/plain", "no SSM service " + service);
                    return;
            }
            Http.json(exchange, 200, answer.put("op", service));
        }
    }

    static JSONObject result(int code, String desc) throws JSONException {
        return new JSONObject().put("code", code).put("desc", desc);
    }

    static String tag(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private JSONObject init(String xml) throws JSONException {
        String user = tag(xml, "user");
        String idDisp = tag(xml, "idDisp");
        String bundle = tag(xml, "bundle");
        String dc = tag(xml, "dc");
        String alg = tag(xml, "alg");
        String licence = m.licences.get(bundle);
        if (user == null || idDisp == null || dc == null) {
            return result(4, "Faltan parametros");
        }
        // the licence is the one secret the signature holds: an app without the bundle's licence is refused
        String signed = user + (alg == null ? "" : alg) + idDisp + bundle + tag(xml, "verSdk") + tag(xml, "verApp")
                + tag(xml, "so") + dc + licence + idDisp + bundle;
        if (licence == null || !ServiceCrypto.sha1(signed).equals(tag(xml, "hc"))) {
            return result(31, "Aplicacion no valida");
        }
        String material = idDisp + licence + dc;
        String name = "1".equals(alg) ? ServiceCrypto.openAes(user, material) : ServiceCrypto.tdes(false, user, material);
        Merchants.User known = name == null ? null : m.users.get(name);
        if (known == null) {
            return result(44, "Usuario incorrecto");
        }
        m.initialisations++;
        Merchants.Enrolment e = new Merchants.Enrolment(String.valueOf(m.nextId()), String.valueOf(m.nextId()),
                String.valueOf(m.nextId()), ServiceCrypto.randomHex(8), known, idDisp, bundle);
        m.enrolments.put(e.userId, e);
        return result(0, "Inicializacion correcta").put("codAct", e.codAct).put("aplicacionId", e.appId)
                .put("terminalId", e.terminalId).put("usuarioId", e.userId);
    }

    /** Checks the enrolment, the signature and the control digit a registro, login or cambiopwd carries. */
    private Object check(String xml, String... signedTags) throws JSONException {
        Merchants.Enrolment e = m.enrolments.get(String.valueOf(tag(xml, "userId")));
        if (e == null || !e.terminalId.equals(tag(xml, "terId")) || !e.appId.equals(tag(xml, "appId"))) {
            return result(27, "Datos de login incorrectos");
        }
        StringBuilder signed = new StringBuilder();
        for (String t : signedTags) {
            signed.append(tag(xml, t));
        }
        String pwd = tag(xml, "pwd");
        signed.append(m.licences.get(e.bundle)).append(e.idDisp).append(e.bundle).append(e.codAct).append(pwd);
        if (!ServiceCrypto.sha1(signed.toString()).equals(tag(xml, "hc"))) {
            return result(11, "Firma incorrecta");
        }
        int dc = Integer.parseInt(tag(xml, "dc"));
        if (dc <= e.lastDc) {
            return result(30, "Digito de control no valido");
        }
        e.lastDc = dc;
        return e;
    }

    private JSONObject register(String xml) throws JSONException {
        Object checked = check(xml, "userId", "pwd", "terId", "appId", "verSdk", "verApp", "so", "dc");
        if (checked instanceof JSONObject) {
            return (JSONObject) checked;
        }
        Merchants.Enrolment e = (Merchants.Enrolment) checked;
        if (!e.pwdHash().equals(tag(xml, "pwd"))) {
            return result(26, "Contrasena erronea");
        }
        e.registered = true;
        return result(0, "Registro correcto").put("terminalId", e.terminalId);
    }

    private JSONObject login(HttpExchange exchange, String xml) throws JSONException {
        Object checked = check(xml, "userId", "pwd", "terId", "appId", "verSdk", "verApp", "so", "dc");
        if (checked instanceof JSONObject) {
            return (JSONObject) checked;
        }
        Merchants.Enrolment e = (Merchants.Enrolment) checked;
        if (!e.registered) {
            return result(27, "Aplicacion no registrada");
        }
        if (!e.pwdHash().equals(tag(xml, "pwd"))) {
            return result(26, "Contrasena erronea");
        }
        exchange.getResponseHeaders().add("Set-Cookie", Merchants.cookie(m.newSession(e)));
        String material = m.licences.get(e.bundle) + e.idDisp + e.bundle + e.codAct + e.pwdHash();
        JSONArray merchants = new JSONArray();
        JSONArray csbs = new JSONArray();
        for (String fuc : e.user.fucs) {
            Merchants.Merchant merchant = m.merchants.get(fuc);
            String key = ServiceCrypto.tdes(true, merchant.key, material);
            JSONArray terminals = new JSONArray();
            for (String t : merchant.terminals) {
                terminals.put(new JSONObject().put("fuc", fuc).put("terminal", t).put("tipo", Merchants.MERCHANT_USER)
                        .put("nomCom", merchant.name).put("csb", merchant.csb).put("claveCom", key).put("moneda", 978)
                        .put("cod_moneda", "EUR").put("servicios", new JSONArray(merchant.services)));
            }
            String[] accepted = e.user.accepted.get(fuc);
            merchants.put(new JSONObject().put("id", fuc).put("nombreOficial", merchant.name).put("nombreReducido", merchant.name)
                    .put("claveComercio", key).put("listaTerm", terminals).put("servicios", new JSONArray())
                    .put("terminosAceptados", String.valueOf(accepted != null && accepted[0].equals(m.termsVersion))));
            csbs.put(merchant.csb);
        }
        return result(0, "Login correcto").put("terminalId", e.terminalId).put("diasCad", 90).put("tipoUsuario", Merchants.MERCHANT_USER)
                .put("listaCsb", csbs).put("listaComercios", merchants).put("versionTYC", m.termsVersion).put("urlTYC", m.termsUrl);
    }

    private JSONObject changePassword(String xml) throws JSONException {
        Object checked = check(xml, "userId", "pwd", "newPwd", "terId", "appId", "verSdk", "verApp", "so", "dc");
        if (checked instanceof JSONObject) {
            return (JSONObject) checked;
        }
        Merchants.Enrolment e = (Merchants.Enrolment) checked;
        if (!e.pwdHash().equals(tag(xml, "pwd"))) {
            return result(42, "Contrasena actual incorrecta");
        }
        String material = m.licences.get(e.bundle) + e.idDisp + e.bundle + e.codAct + e.pwdHash();
        String newPassword = ServiceCrypto.tdes(false, tag(xml, "newPwd"), material);
        if (newPassword == null || newPassword.length() < 8 || newPassword.equals(e.user.password)) {
            return result(43, "Contrasena nueva no valida");
        }
        e.user.password = newPassword;
        return result(0, "Contrasena cambiada");
    }

    /** A terminal's log ("fil", Base64), signed like a login with its user's enrolment, that user's password hash last. */
    private JSONObject log(String xml) throws JSONException {
        Merchants.Enrolment e = m.enrolmentOf(String.valueOf(tag(xml, "usuario")));
        if (e == null) {
            return result(27, "Datos de login incorrectos");
        }
        String signed = tag(xml, "fuc") + tag(xml, "terminal") + tag(xml, "tipo") + tag(xml, "fecha") + tag(xml, "usuario")
                + tag(xml, "dc") + m.licences.get(e.bundle) + e.idDisp + e.bundle + e.codAct + e.pwdHash();
        if (!ServiceCrypto.sha1(signed).equals(tag(xml, "hc"))) {
            return result(11, "Firma incorrecta");
        }
        String log = new String(Base64.getDecoder().decode(tag(xml, "fil")), StandardCharsets.UTF_8);
        m.logs.add(tag(xml, "fecha") + "\n" + log);
        return result(0, "Log recibido: " + log.length() + " caracteres");
    }

    /** Terminal settings, signed with SHA-256 of merchant, terminal, timestamp and merchant key. */
    private JSONObject settings(JSONObject request) throws JSONException {
        Merchants.Merchant merchant = m.merchants.get(request.optString("comercio"));
        if (merchant == null || !merchant.terminals.contains(request.optString("terminal"))) {
            return new JSONObject().put("responseCode", "TPVPC012").put("responseDescription", "Comercio o terminal no disponible");
        }
        String signed = merchant.fuc + request.optString("terminal") + request.optString("timestamp") + merchant.key;
        if (!ServiceCrypto.sha256(signed).equals(request.optString("firma"))) {
            return new JSONObject().put("responseCode", "TPVPC011").put("responseDescription", "Firma incorrecta");
        }
        // the RTS id of each offline sale starts with the six-digit CIERS id
        JSONObject offline = new JSONObject().put("enable", merchant.offlineLimit > 0).put("initOffline", merchant.offlineLimit > 0)
                .put("maxImporte", merchant.offlineLimit).put("maxFileSize", 20).put("maxTotalImporte", merchant.offlineLimit * 20)
                .put("maxTotalOperaciones", 20).put("listaAID", "A0000000031010,A0000000041010").put("paises", "724")
                .put("ciersIdRTS", "000" + merchant.fuc.substring(0, 3)).put("notificationType", merchant.offlineNotification);
        return new JSONObject().put("responseCode", "TPVPC200").put("perfilEntidad", entity(merchant))
                .put("perfilComercio", new JSONObject().put("comercioAFT", false).put("parametrosOffline", offline));
    }

    private static JSONObject entity(Merchants.Merchant merchant) throws JSONException {
        return new JSONObject().put("esAlipay", false).put("permitePreauto", merchant.preauthorisation)
                .put("devSinOrig", false).put("devMultiCom", false).put("entradaManual", true)
                .put("permiteDCC", merchant.dcc).put("importMinTicket", "0");
    }

    /** Entity profile of a merchant, named by its code padded to 15 digits and its entity (CSB). */
    private JSONObject profile(JSONObject request) throws JSONException {
        JSONObject asked = request.getJSONObject("info").getJSONObject("peticionPerfil");
        String padded = asked.optString("comercio");
        JSONObject info = new JSONObject();
        for (Merchants.Merchant merchant : m.merchants.values()) {
            String fuc = merchant.fuc;
            String asPadded = fuc.length() < 15 ? "00" + fuc.substring(0, 3) + "0000" + fuc.substring(3) : fuc;
            if (asPadded.equals(padded) && merchant.csb.equals(asked.optString("entidad"))) {
                info.put("respuestaPerfil", entity(merchant));
            }
        }
        return new JSONObject().put("info", info);
    }
}
