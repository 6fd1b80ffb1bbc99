// Stand-in for the services' accounting endpoints: refunds, payments with a reference, pre-authorisation confirmations, cancellations and replacements, tax-free forms and signature uploads, checked against the operations booked.
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountingEndpoints implements HttpHandler {

    private final Operations operations;

    public AccountingEndpoints(Operations operations) {
        this.operations = operations;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String action = Soap.action(exchange);
        String xml = Soap.payload(Http.body(exchange));
        String answer;
        String tipo = Soap.attribute(xml, "comunicacionContable", "tipo");
        String tipoPago = Soap.tag(xml, "tipoPago");
        if ("DEVOLUCION".equals(tipo) || "DEVOLSINORIG".equals(tipo)) {
            answer = refund(xml, tipo);
        } else if ("CONFIRMACION".equals(tipo)) {
            answer = confirm(xml);
        } else if (Soap.tag(xml, "datosPagoToken") != null) {
            answer = referencePayment(xml);
        } else if ("ANULACION".equals(tipoPago) || "PREAUT_REEMPLAZO".equals(tipoPago)) {
            answer = cancel(xml, tipoPago);
        } else if (Soap.tag(xml, "detalleCompra") != null) {
            answer = taxfree(xml);
        } else if (Soap.tag(xml, "datosPeticion") != null) {
            answer = signature(xml);
        } else {
            answer = Soap.error("SOAP-TPVPC0001", "Peticion no valida");
        }
        Soap.reply(exchange, action, answer);
    }

    private String refund(String xml, String tipo) {
        String refused = "DEVOLUCION".equals(tipo)
                ? Soap.refused(operations, xml, "=" + tipo, "comercio", "terminal", "idTerminal", "pedidoBase", "idRTSOriginal", "importe", "timestamp", "firmaUnica")
                : Soap.refused(operations, xml, "=" + tipo, "comercio", "terminal", "idTerminal", "pistaDevolucion", "importe", "timestamp", "firmaUnica");
        if (refused != null) {
            return refused;
        }
        String fuc = Soap.tag(xml, "comercio");
        long cents = Operations.cents(Soap.tag(xml, "importe"), false);
        Operations.Operation original = null;
        if ("DEVOLUCION".equals(tipo)) {
            String rts = Soap.tag(xml, "idRTSOriginal");
            original = rts != null && !rts.isEmpty() ? operations.byRts(rts)
                    : operations.byOrder(Soap.tag(xml, "comercioOriginal"), Soap.tag(xml, "pedidoBase"), null);
            if (original == null || !original.authorised || original.cancelled) {
                return Soap.error("TPV-PC0123", "Operacion original no encontrada");
            }
            if (original.refunded + cents > original.cents) {
                return Soap.error("SIS0057", "El importe a devolver supera el permitido");
            }
            original.refunded += cents;
        } else if (track(Soap.tag(xml, "pistaDevolucion")) == null) {
            return Soap.error("TPV-PC0027", "Pista de tarjeta no valida");
        }
        Operations.Operation refund = operations.add(fuc, Soap.tag(xml, "terminal"), original == null ? null : original.order,
                "DEVOLUCION", cents, original == null ? "978" : original.currency);
        refund.invoice = Soap.tag(xml, "factura");
        refund.card = original == null ? masked(track(Soap.tag(xml, "pistaDevolucion"))) : original.card;
        refund.baseRts = original == null ? null : original.rts;
        return accounting(refund, original);
    }

    private String confirm(String xml) {
        String refused = Soap.refused(operations, xml, "=CONFIRMACION", "comercio", "terminal", "idTerminal", "pedidoBase", "idRTSOriginal",
                "importe", "datosPropietarios", "timestamp", "firmaUnica");
        if (refused != null) {
            return refused;
        }
        Operations.Operation preauth = operations.byRts(Soap.tag(xml, "idRTSOriginal"));
        if (preauth == null || !"PREAUTORIZACION".equals(preauth.type) || preauth.cancelled) {
            return Soap.error("TPV-PC0123", "Preautorizacion no encontrada");
        }
        long cents = Operations.cents(Soap.tag(xml, "importe"), false);
        if (preauth.confirmed + cents > preauth.cents) {
            return Soap.error("SIS0057", "El importe a confirmar supera el preautorizado");
        }
        preauth.confirmed += cents;
        Operations.Operation confirmation = operations.add(preauth.fuc, preauth.terminal, preauth.order, "CONFIRMACION", cents, preauth.currency);
        confirmation.invoice = Soap.tag(xml, "factura");
        confirmation.card = preauth.card;
        confirmation.baseRts = preauth.rts;
        return accounting(confirmation, preauth);
    }

    private static String accounting(Operations.Operation op, Operations.Operation original) {
        return "<comunicacionContable><resultadoComunicacion>" + Soap.element("importe", op.amount()) + Soap.element("moneda", op.currency)
                + Soap.element("comercio", op.fuc) + Soap.element("terminal", op.terminal) + Soap.element("tarjeta", op.card)
                + Soap.element("pedido", op.order) + Soap.element("factura", op.invoice) + Soap.element("identificadorRTS", op.rts)
                + Soap.element("marcaTarjeta", op.cardBrand) + Soap.element("pedidoBase", original == null ? "" : original.order)
                + Soap.element("fechaOperacion", op.date.format(Operations.DATE)) + Soap.element("estado", op.state)
                + Soap.element("resultado", "Autorizada") + Soap.element("codigoRespuesta", "000")
                + "</resultadoComunicacion></comunicacionContable>";
    }

    /** Cancels by RTS and order, or by the owner's data (the order) of the merchant; a replacement books a new pre-authorisation. */
    private String cancel(String xml, String tipoPago) {
        String refused = Soap.refused(operations, xml, "tipoPago", "importe", "moneda", "pedidoBase", "idRTSOriginal", "datosPropietarios",
                "referenciaAnulacionECI", "comercio", "terminal", "idTerminal", "timestamp", "firmaUnica");
        if (refused != null) {
            return refused;
        }
        String fuc = Soap.tag(xml, "comercio");
        String rts = Soap.tag(xml, "idRTSOriginal");
        Operations.Operation op = rts != null ? operations.byRts(rts) : operations.byOrder(fuc, Soap.tag(xml, "datosPropietarios"), null);
        if (op == null || !op.fuc.equals(fuc) || op.cancelled
                || (rts != null && !op.order.equals(Soap.tag(xml, "pedidoBase")))) {
            return Soap.error("TPV-PC0123", "Operacion no encontrada");
        }
        op.cancelled = true;
        op.state = "A";
        Operations.Operation result = op;
        if ("PREAUT_REEMPLAZO".equals(tipoPago)) {
            result = operations.add(op.fuc, op.terminal, op.order, "PREAUTORIZACION", Operations.cents(Soap.tag(xml, "importe"), false), op.currency);
            result.invoice = Soap.tag(xml, "factura");
            result.card = op.card;
            result.baseRts = op.rts;
        }
        return "<resultadoOperacion>" + Soap.element("resultado", "Autorizada") + Soap.element("tipoPago", tipoPago)
                + Soap.element("importe", result.amount()) + Soap.element("moneda", result.currency) + Soap.element("pedido", result.order)
                + Soap.element("identificadorRTS", result.rts) + Soap.element("identificadorRTSOriginal", op.rts)
                + Soap.element("fechaOperacion", QueryEndpoints.now()) + "</resultadoOperacion>";
    }

    /**
     * A payment with a reference (token): refused when the reference is empty, the card number
     * (Tid) fails the Luhn check or the expiry (yyMM, in DatosPropietarios) has passed; otherwise
     * booked as an authorised sale of the amount.
     */
    private String referencePayment(String xml) {
        String token = Soap.tag(xml, "token");
        String pan = Soap.tag(xml, "Tid");
        String expiry = Soap.tag(xml, "DatosPropietarios");
        String refused = Soap.refused(operations, xml, "=PAGO", "token", "importe", "moneda", "comercio", "terminal", "idTerminal",
                "timestamp", "firmaUnica", "DatosPropietarios");
        if (refused != null) {
            return refused;
        }
        if (token == null || token.trim().isEmpty()) {
            return Soap.error("SIS0018", "Referencia no valida");
        }
        if (pan != null && !PinPadOperations.luhn(pan)) {
            return Soap.error("SIS0093", "Tarjeta no valida");
        }
        if (expiry != null && (!expiry.matches("[0-9]{4}")
                || expiry.compareTo(java.time.YearMonth.now().format(java.time.format.DateTimeFormatter.ofPattern("yyMM"))) < 0)) {
            return Soap.error("SIS0071", "Tarjeta caducada");
        }
        Operations.Operation sale = operations.add(Soap.tag(xml, "comercio"), Soap.tag(xml, "terminal"), null, "PAGO",
                Operations.cents(Soap.tag(xml, "importe"), false), Soap.tag(xml, "moneda"));
        sale.card = pan == null ? "" : masked(pan);
        return "<resultadoOperacion>" + Soap.element("TipoPago", "PAGO") + Soap.element("Importe", sale.amount())
                + Soap.element("Moneda", sale.currency) + Soap.element("Tarjeta", sale.card) + Soap.element("Caducidad", expiry)
                + Soap.element("Token", token) + Soap.element("Tid", pan) + Soap.element("Pedido", sale.order)
                + Soap.element("IdentificadorRTS", sale.rts) + Soap.element("FechaOperacion", sale.date.format(Operations.DATE))
                + Soap.element("Estado", sale.state) + Soap.element("Resultado", "Autorizada") + Soap.element("CodigoRespuesta", "000")
                + "</resultadoOperacion>";
    }

    /** Tax-free form of a sale: each product gives back the VAT it carries. */
    private String taxfree(String xml) {
        Operations.Operation sale = operations.byRts(Soap.tag(xml, "identificadorRTS"));
        if (sale == null || !sale.fuc.equals(Soap.tag(xml, "comercio")) || sale.cancelled) {
            return Soap.error("TPV-PC0123", "Operacion no encontrada");
        }
        StringBuilder products = new StringBuilder();
        java.util.List<String> signed = new java.util.ArrayList<>();
        long total = 0, base = 0;
        Matcher m = Pattern.compile("<producto\\s+descripcion=\"([^\"]*)\"\\s+cantidad=\"([^\"]*)\"\\s+tipoIva=\"([^\"]*)\">([^<]*)</producto>").matcher(xml);
        while (m.find()) {
            for (int g = 1; g <= 4; g++) {
                signed.add("=" + m.group(g));
            }
            long cents = Operations.cents(m.group(4), false);
            total += cents;
            base += Math.round(cents * 100.0 / (100 + Double.parseDouble(m.group(3))));
            products.append("<producto>").append(Soap.element("descripcion", m.group(1))).append(Soap.element("cantidad", m.group(2)))
                    .append(Soap.element("iva", m.group(3))).append("</producto>");
        }
        signed.addAll(java.util.Arrays.asList("paisTitular", "identificadorRTS", "comercio", "terminal", "importe", "moneda", "timestamp", "FirmaUnica"));
        String refused = Soap.refused(operations, xml, signed.toArray(new String[0]));
        if (refused != null) {
            return refused;
        }
        if (total == 0 || total > sale.cents) {
            return Soap.error("TPV-PC0009", "Productos no validos para la operacion");
        }
        long vat = total - base;
        long fee = vat / 10;
        return "<resultadoOperacion>" + Soap.element("comercio", sale.fuc) + Soap.element("terminal", sale.terminal)
                + Soap.element("factura", sale.invoice) + Soap.element("fechaOperacion", sale.date.toLocalDate())
                + Soap.element("horaOperacion", sale.date.toLocalTime().withNano(0)) + Soap.element("baseImponible", Operations.amount(base))
                + Soap.element("cuota", Operations.amount(vat)) + Soap.element("importe", Operations.amount(total))
                + Soap.element("comisionIva", Operations.amount(fee)) + Soap.element("importeDevolver", Operations.amount(vat - fee))
                + Soap.element("paisTitular", Soap.tag(xml, "paisTitular")) + Soap.element("timestamp", Soap.tag(xml, "timestamp"))
                + products + "</resultadoOperacion>";
    }

    /** A signature is kept for an operation of the merchant when its declared length matches the image sent. */
    private String signature(String xml) {
        String order = Soap.tag(xml, "numOperacion");
        String image = Soap.tag(xml, "firmaOperacion");
        String code;
        Operations.Terminal t = operations.terminal(Soap.tag(xml, "comercio"), Soap.tag(xml, "terminal"));
        if (t == null || !Soap.digest("SHA-1", Soap.tag(xml, "comercio") + Soap.tag(xml, "terminal") + Soap.tag(xml, "constructor") + order
                + Soap.tag(xml, "timestamp") + t.key).equals(Soap.tag(xml, "signature"))) {
            code = "FRM003";
        } else if (operations.byOrder(Soap.tag(xml, "comercio"), order, null) == null) {
            code = "FRM001";
        } else if (image == null || image.length() < 6 || Integer.parseInt(image.substring(0, 4)) != image.length() - 6) {
            code = "FRM002";
        } else {
            code = "FRM000";
        }
        return "<Firma><datosRespuesta>" + Soap.element("comercio", Soap.tag(xml, "comercio")) + Soap.element("terminal", Soap.tag(xml, "terminal"))
                + Soap.element("numOperacion", order) + Soap.element("codRespuesta", code)
                + Soap.element("timestamp", Soap.tag(xml, "timestamp")) + Soap.element("signature", Soap.tag(xml, "signature"))
                + "</datosRespuesta></Firma>";
    }

    /**
     * The card track of a refund without the original: as sent, or, from a pinpad, the track 2 (;pan=...?) of
     * its 0300 read, sent in ASCII hex after its 20-character prefix (serial, maker, track key, "02", PUP version).
     */
    private static String track(String sent) {
        if (sent == null || sent.contains("=")) {
            return sent;
        }
        if (sent.length() > 20 && sent.substring(20).matches("([0-9A-Fa-f]{2})+")) {
            Matcher track2 = Pattern.compile(";([0-9]{12,19}=[0-9]{4}[0-9]*)\\?").matcher(PinPadOperations.ascii(sent.substring(20)));
            return track2.find() ? track2.group(1) : null;
        }
        return null;
    }

    private static String masked(String track) {
        String pan = track.replaceAll("[^0-9=].*", "").split("=")[0].replaceAll("\\D", "");
        return pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
    }
}
