// Stand-in for the payment services' books: the operations they authorised, refunded, confirmed or cancelled, and the loans they granted.
package standin.services;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class Operations {

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One operation as the services keep it; amounts in cents. */
    public static final class Operation {
        public final String fuc, terminal, order, rts, type, currency;
        public final long cents;
        public final LocalDateTime date = LocalDateTime.now();
        public String invoice = "", card = "", cardBrand = "1", baseRts, state = "F", mobile, mail;
        public boolean authorised = true, cancelled;
        public long refunded, confirmed;

        Operation(String fuc, String terminal, String order, String rts, String type, long cents, String currency) {
            this.fuc = fuc; this.terminal = terminal; this.order = order; this.rts = rts;
            this.type = type; this.cents = cents; this.currency = currency;
        }

        public String amount() {
            return Operations.amount(cents);
        }
    }

    /** A terminal as the services know it: its key and the remote payment methods it accepts. */
    public static final class Terminal {
        public final String key;
        public final boolean paygold, bizum;

        Terminal(String key, boolean paygold, boolean bizum) {
            this.key = key; this.paygold = paygold; this.bizum = bizum;
        }
    }

    private final List<Operation> operations = new ArrayList<>();
    private final Map<String, Terminal> terminals = new java.util.LinkedHashMap<>();
    private Merchants merchants;

    /** Routes the endpoint families that answer from these books. */
    public ServicesServer serve(ServicesServer server) {
        merchants = server.merchants;
        QueryEndpoints queries = new QueryEndpoints(this);
        AccountingEndpoints accounting = new AccountingEndpoints(this);
        VirtualEndpoints virtual = new VirtualEndpoints(this);
        return server.route("/TPV_PC/services/SerClsWSConsulta", queries)
                .route("/TPV_PC/services/SerClsWSGestionBoletas", queries)
                .route("/TPV_PC/services/rest/tpvpc/v1/closeTurn", queries)
                .route("/TPV_PC/services/rest/tpvpc/v1/closeSession", queries)
                .route("/TPV_PC/services/rest/tpvpc/v1/taps", queries)
                .route("/TPV_PC/services/SerClsWSPeticionSOAP", accounting)
                .route("/TPV_PC/services/SerClsWSOperTaxFree", accounting)
                .route("/firma/services/SerClsWSFirma", accounting)
                .route("/TPV_PC/services/SerClsWSCreditTPV", new LoanEndpoints(this))
                .route("/TPV_PC/services/SerClsWSiTPVPC", new TpvpcPinPadEndpoint(this))
                .route(PinPadRestEndpoints.PIN, new PinPadRestEndpoints(this))
                .route(PinPadRestEndpoints.UPLOAD, new PinPadRestEndpoints(this))
                .route("/sis/rest/", virtual)
                .route("/acquirement/commerces-channel/no-presencial/v1/", virtual);
    }

    public synchronized void register(String fuc, String terminal, String key, boolean paygold, boolean bizum) {
        terminals.put(fuc + "/" + terminal, new Terminal(key, paygold, bizum));
    }

    /**
     * A registered terminal, or one the merchant records hand out at login (its merchant's key, both
     * remote methods); with no terminal named, the merchant's first.
     */
    public synchronized Terminal terminal(String fuc, String terminal) {
        for (Map.Entry<String, Terminal> t : terminals.entrySet()) {
            if (terminal == null ? t.getKey().startsWith(fuc + "/") : t.getKey().equals(fuc + "/" + terminal)) return t.getValue();
        }
        Merchants.Merchant m = merchants == null ? null : merchants.merchants.get(fuc);
        return m != null && (terminal == null || m.terminals.contains(terminal)) ? new Terminal(m.key, true, true) : null;
    }
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 100000000L);

    /** Books an authorised operation; an empty order gets the next number. */
    public synchronized Operation add(String fuc, String terminal, String order, String type, long cents, String currency) {
        long n = sequence.incrementAndGet();
        String o = order == null || order.isEmpty() ? String.format("%010d", n % 10000000000L) : order;
        Operation op = new Operation(fuc, terminal, o, String.format("%024d", n), type, cents, currency);
        operations.add(op);
        return op;
    }

    public synchronized Operation byRts(String rts) {
        for (Operation op : operations) {
            if (op.rts.equals(rts)) return op;
        }
        return null;
    }

    /** The latest operation of a merchant with that order, of the given type when one is named, else not a refund. */
    public synchronized Operation byOrder(String fuc, String order, String type) {
        for (int i = operations.size() - 1; i >= 0; i--) {
            Operation op = operations.get(i);
            if (op.fuc.equals(fuc) && op.order.equals(order) && (type == null ? !"DEVOLUCION".equals(op.type) : op.type.equals(type))) return op;
        }
        return null;
    }

    public synchronized List<Operation> of(String fuc, String terminal) {
        List<Operation> list = new ArrayList<>();
        for (Operation op : operations) {
            if (op.fuc.equals(fuc) && (terminal == null || terminal.isEmpty() || op.terminal.equals(terminal))) list.add(op);
        }
        return list;
    }

    public static String amount(long cents) {
        return String.format(java.util.Locale.ROOT, "%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    /** "12.5", "12,50" or "1250" (when cents) to cents. */
    public static long cents(String amount, boolean alreadyCents) {
        String a = amount.trim().replace(',', '.');
        if (alreadyCents) return Long.parseLong(a);
        return new java.math.BigDecimal(a).movePointRight(2).longValueExact();
    }
}
