// Stand-in for the merchant services' records: licences, merchants, terminals, users, enrolments, access requests, devices and sessions.
package standin.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What the merchant endpoints keep between requests. The program that starts the stand-in fills
 * the licences, merchants and users; the endpoints add enrolments, access requests, devices and
 * sessions as the library's requests arrive.
 */
public class Merchants {

    public static final int MERCHANT_USER = 2;

    public static class Merchant {
        public final String fuc;
        public final String name;
        public final String key;
        public final String csb;
        public final List<String> terminals = new ArrayList<>();
        /** The service codes its terminals may use (e.g. 100101, card payments with a pinpad). */
        public final List<String> services = new ArrayList<>();
        /** Offline sales allowed up to this amount; 0 allows none. */
        public double offlineLimit;
        /** How its terminals send offline sales: "fichero" the whole file in one upload, else one operation per upload. */
        public String offlineNotification = "fichero";
        public boolean preauthorisation = true;
        public boolean dcc;

        Merchant(String fuc, String name, String key, String csb) {
            this.fuc = fuc;
            this.name = name;
            this.key = key;
            this.csb = csb;
        }
    }

    public static class User {
        public final String name;
        public String password;
        public final List<String> fucs = new ArrayList<>();
        /** TyC version accepted, per merchant, with the date. */
        public final Map<String, String[]> accepted = new LinkedHashMap<>();

        User(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    /** One app on one device, enrolled for a user by /init and /registro. */
    public static class Enrolment {
        public final String userId;
        public final String terminalId;
        public final String appId;
        public final String codAct;
        public final User user;
        public final String idDisp;
        public final String bundle;
        public boolean registered;
        public int lastDc;

        Enrolment(String userId, String terminalId, String appId, String codAct, User user, String idDisp, String bundle) {
            this.userId = userId;
            this.terminalId = terminalId;
            this.appId = appId;
            this.codAct = codAct;
            this.user = user;
            this.idDisp = idDisp;
            this.bundle = bundle;
        }

        /** The user's password as the library hashes it with the user id. */
        String pwdHash() {
            return ServiceCrypto.sha1(user.password + userId);
        }
    }

    /** A transparent-login access request for one terminal; its code reaches the merchant apart. */
    public static class AccessRequest {
        public final long id;
        public final String code;
        public final String fuc;
        public final int terminal;
        public final int type;
        public final String idDisp;
        public final String bundle;

        AccessRequest(long id, String code, String fuc, int terminal, int type, String idDisp, String bundle) {
            this.id = id;
            this.code = code;
            this.fuc = fuc;
            this.terminal = terminal;
            this.type = type;
            this.idDisp = idDisp;
            this.bundle = bundle;
        }
    }

    /** A device activated for transparent login, with the keys it was sent. */
    public static class Device {
        public final long idTerm;
        public final AccessRequest request;
        public final String cipherKey;
        public final String signKey;
        public final List<String[]> terminals = new ArrayList<>();
        public boolean acknowledged;
        public boolean active = true;

        Device(long idTerm, AccessRequest request, String cipherKey, String signKey) {
            this.idTerm = idTerm;
            this.request = request;
            this.cipherKey = cipherKey;
            this.signKey = signKey;
            terminals.add(new String[]{request.fuc, String.valueOf(request.terminal), String.valueOf(request.type)});
        }
    }

    /** App bundle → the licence issued to it. */
    public final Map<String, String> licences = new LinkedHashMap<>();
    public final Map<String, Merchant> merchants = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Enrolment> enrolments = new LinkedHashMap<>();
    public final Map<Long, AccessRequest> requests = new LinkedHashMap<>();
    public final Map<Long, Device> devices = new LinkedHashMap<>();
    /** Session id → the enrolment (SSM login) or device (transparent login) it belongs to. */
    public final Map<String, Object> sessions = new LinkedHashMap<>();
    /** Users who asked for a password reminder, and the logs terminals sent, each after its day (yyyyMMdd) and a line break. */
    public final List<String> reminders = new ArrayList<>();
    public final List<String> logs = new ArrayList<>();
    public String termsVersion = "1";
    public String termsUrl = "https://pos-d.payments.example:27443/tyc/1.pdf";
    /** How many /init requests arrived: each one enrols the app again. */
    public int initialisations;

    private final AtomicLong ids = new AtomicLong(1000);

    public Merchants licence(String bundle, String licence) {
        licences.put(bundle, licence);
        return this;
    }

    public Merchant merchant(String fuc, String name, String key, String csb, String... terminals) {
        Merchant m = new Merchant(fuc, name, key, csb);
        m.terminals.addAll(List.of(terminals));
        merchants.put(fuc, m);
        return m;
    }

    public User user(String name, String password, String... fucs) {
        User u = new User(name, password);
        u.fucs.addAll(List.of(fucs));
        users.put(name, u);
        return u;
    }

    /** The activation code of an access request, as the merchant receives it. */
    public String activationCode(long requestId) {
        AccessRequest r = requests.get(requestId);
        return r == null ? null : r.code;
    }

    long nextId() {
        return ids.incrementAndGet();
    }

    String newSession(Object owner) {
        String id = String.valueOf(nextId());
        sessions.put(id, owner);
        return id;
    }

    /** The enrolment or device of the session a Cookie header names (JSESSIONID=0000id:node). */
    Object session(String cookie) {
        return sessions.get(sessionId(cookie));
    }

    static String sessionId(String cookie) {
        return cookie == null || !cookie.contains("JSESSIONID=") ? ""
                : cookie.substring(cookie.indexOf("JSESSIONID=") + 11).split("[;:]")[0].replaceFirst("^0+(?!$)", "");
    }

    static String cookie(String session) {
        return "JSESSIONID=0000" + session + ":standin; Path=/";
    }

    /** The latest enrolment of a user. */
    Enrolment enrolmentOf(String user) {
        Enrolment last = null;
        for (Enrolment e : enrolments.values()) {
            if (e.user.name.equals(user) && e.registered) {
                last = e;
            }
        }
        return last;
    }
}
