// Stand-in for the services' query endpoints (totals, date, RTS and amount queries, extended tickets) and the shift, session and taps calls; answers come from the operations booked.
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryEndpoints implements HttpHandler {

    private final Operations operations;
    private final Map<String, Integer> shifts = new HashMap<>();

    public QueryEndpoints(Operations operations) {
        this.operations = operations;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException e) {
            Http.send(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String body = Http.body(exchange);
        if (path.endsWith("/closeTurn") || path.endsWith("/closeSession")) {
            closeShift(exchange, new JSONObject(body), path.endsWith("/closeTurn"));
        } else if (path.endsWith("/taps")) {
            taps(exchange, new JSONObject(body));
        } else {
            String action = Soap.action(exchange);
            String xml = Soap.payload(body);
            String answer;
            if (Soap.tag(xml, "consultaTotales") != null) {
                answer = totals(xml);
            } else if (Soap.tag(xml, "consultaBoletas") != null) {
                answer = ticket(xml);
            } else if (Soap.tag(xml, "consulta") != null) {
                answer = list(xml);
            } else {
                answer = Soap.error("SOAP-TPVPC0001", "Peticion no valida");
            }
            Soap.reply(exchange, action, answer);
        }
    }

    private String totals(String xml) {
        String fuc = Soap.tag(xml, "comercio");
        LocalDate day = date(Soap.tag(xml, "fecha"));
        if (fuc == null || day == null) {
            return Soap.error("TPV-PC0009", "Datos de entrada incorrectos");
        }
        String refused = Soap.refused(operations, xml, "comercio", "terminal", "idTerminal", "fecha", "desgloseMarcas",
                "desgloseVisaMaster", "desgloseTurnos", "timestamp", "firmaUnica");
        if (refused != null) {
            return refused;
        }
        long[][] groups = new long[4][3];
        String currency = "978";
        for (Operations.Operation op : operations.of(fuc, Soap.tag(xml, "terminal"))) {
            // the card operations only: a loan or a remote payment booked beside them is no card sale
            int g = List.of("PAGO", "DEVOLUCION", "PREAUTORIZACION", "CONFIRMACION").indexOf(op.type);
            if (!op.date.toLocalDate().equals(day) || g < 0) continue;
            groups[g][op.authorised && !op.cancelled ? 0 : 1]++;
            if (op.authorised && !op.cancelled) groups[g][2] += op.cents;
            currency = op.currency;
        }
        String[] names = {"Autorizaciones", "Devoluciones", "PreAutorizaciones", "Confirmaciones"};
        StringBuilder sb = new StringBuilder("<resultadoConsultaTotales><Totales>")
                .append(Soap.element("fecha", day)).append(Soap.element("moneda", currency)).append(Soap.element("formato_moneda", "2"));
        for (int g = 0; g < 4; g++) {
            sb.append('<').append(names[g]).append('>').append(Soap.element("autorizadas", groups[g][0]))
                    .append(Soap.element("denegadas", groups[g][1])).append(Soap.element("importe_autorizadas", Operations.amount(groups[g][2])))
                    .append(Soap.element("dto_autorizadas", "0.00")).append("</").append(names[g]).append('>');
        }
        return sb.append(Soap.element("total_neto", Operations.amount(groups[0][2] + groups[3][2] - groups[1][2])))
                .append(Soap.element("total_dto", "0.00")).append("</Totales></resultadoConsultaTotales>").toString();
    }

    /** Date, amount-range and RTS queries: every filter the request fills narrows the list. */
    private String list(String xml) {
        String fuc = Soap.tag(xml, "comercio");
        String rts = Soap.tag(xml, "identificadorRTS");
        LocalDate from = date(Soap.tag(xml, "fechaInicio"));
        LocalDate to = date(Soap.tag(xml, "fechaFin"));
        String type = Soap.tag(xml, "tipoOperacion");
        String order = Soap.tag(xml, "numpedido");
        String min = Soap.tag(xml, "imporMin");
        String max = Soap.tag(xml, "imporMax");
        if (fuc == null) {
            return Soap.error("TPV-PC0009", "Datos de entrada incorrectos");
        }
        String refused = from == null ? Soap.refused(operations, xml, "identificadorRTS", "terminal", "idTerminal", "comercio", "timestamp", "firmaUnica")
                : min != null ? Soap.refused(operations, xml, "terminal", "idTerminal", "fechaInicio", "fechaFin", "comercio", "timestamp", "firmaUnica")
                : Soap.refused(operations, xml, "tarjeta", "caducidad", "tipoOperacion", "numpedido", "terminal", "idTerminal", "factura",
                "fechaInicio", "fechaFin", "codigoRespuesta", "resultado", "divisa", "tasaDivisa", "comercio", "timestamp", "firmaUnica");
        if (refused != null) {
            return refused;
        }
        List<Operations.Operation> found = new ArrayList<>();
        for (Operations.Operation op : operations.of(fuc, Soap.tag(xml, "terminal"))) {
            LocalDate day = op.date.toLocalDate();
            if ((rts != null && !rts.equals(op.rts)) || (from != null && day.isBefore(from)) || (to != null && day.isAfter(to))
                    || (type != null && !type.isEmpty() && !type.equalsIgnoreCase(op.type))
                    || (order != null && !order.isEmpty() && !order.equals(op.order))
                    || (min != null && !min.isEmpty() && op.cents < Operations.cents(min, false))
                    || (max != null && !max.isEmpty() && op.cents > Operations.cents(max, false))) continue;
            found.add(op);
        }
        if (rts != null && found.isEmpty()) {
            return Soap.error("TPV-PC0123", "Operacion no encontrada");
        }
        StringBuilder sb = new StringBuilder("<resultadoConsulta>").append(Soap.element("numoperaciones", found.size()))
                .append(Soap.element("numpagina", "1")).append(Soap.element("totalpaginas", "1"));
        for (Operations.Operation op : found) {
            sb.append("<operacion>").append(Soap.element("tipoOper", op.type)).append(Soap.element("importe", op.amount()))
                    .append(Soap.element("moneda", op.currency)).append(Soap.element("terminal", op.terminal))
                    .append(Soap.element("pedido", op.order)).append(Soap.element("identificadorRTS", op.rts))
                    .append(Soap.element("factura", op.invoice)).append(Soap.element("fechaOperacion", op.date.format(Operations.DATE)))
                    .append(Soap.element("estado", op.state)).append(Soap.element("resultado", op.cancelled ? "Anulada" : op.authorised ? "Autorizada" : "Denegada"))
                    .append(Soap.element("tarjeta", op.card)).append(Soap.element("marcaTarjeta", op.cardBrand)).append("</operacion>");
        }
        return sb.append(Soap.element("comercio", fuc)).append(Soap.element("timestamp", Soap.tag(xml, "timestamp")))
                .append(Soap.element("firma", Soap.tag(xml, "firma"))).append("</resultadoConsulta>").toString();
    }

    private String ticket(String xml) {
        String refused = Soap.refused(operations, xml, "identificadorRTS", "comercio", "terminal", "idTerminal", "timestamp", "firmaUnica");
        if (refused != null) {
            return refused;
        }
        Operations.Operation op = operations.byRts(Soap.tag(xml, "identificadorRTS"));
        if (op == null || !op.fuc.equals(Soap.tag(xml, "comercio"))) {
            return Soap.error("TPV-PC0123", "Operacion no encontrada");
        }
        return "<resultadoConsulta><operacion>" + Soap.element("tipoOperacion", op.type) + Soap.element("tarjetaClienteRecibo", op.card)
                + Soap.element("marcaTarjeta", op.cardBrand) + Soap.element("moneda", op.currency) + Soap.element("importe", op.amount())
                + Soap.element("comercio", op.fuc) + Soap.element("terminal", op.terminal) + Soap.element("pedido", op.order)
                + Soap.element("identificadorRTS", op.rts) + Soap.element("factura", op.invoice)
                + Soap.element("fechaOperacion", op.date.format(Operations.DATE)) + Soap.element("estado", op.state)
                + Soap.element("resultado", op.cancelled ? "Anulada" : "Autorizada") + "</operacion></resultadoConsulta>";
    }

    /** Closing a shift numbers it; closing a session ends the shifts of the terminal. */
    private void closeShift(HttpExchange exchange, JSONObject request, boolean shift) throws IOException, JSONException {
        JSONObject answer = new JSONObject();
        String key = request.optString("comercio") + "/" + request.optString("terminal");
        String signed = request.optString("comercio") + request.optString("terminal") + (shift ? request.optString("idTerminal") : "")
                + request.optString("timestamp") + (shift ? request.optString("firmaUnica") : "");
        if (!signedBy(request, signed)) {
            answer.put("responseCode", "TPVPC401").put("responseDescription", "Firma incorrecta");
        } else if (shift) {
            int number;
            synchronized (shifts) {
                number = shifts.merge(key, 1, Integer::sum);
            }
            answer.put("responseCode", "TPVPC200").put("responseDescription", "Turno " + number + " cerrado");
        } else {
            synchronized (shifts) {
                shifts.remove(key);
            }
            answer.put("responseCode", "TPVPC200").put("responseDescription", "Sesion cerrada");
        }
        Http.json(exchange, 200, answer.toString());
    }

    /** Each operation booked for the terminal in the dates asked is a tap of the operator. */
    private void taps(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONObject pup = request.optJSONObject("parametrosPUP");
        if (pup == null || !signedBy(request, request.optString("comercio") + request.optString("terminal") + request.optString("idOperador")
                + request.optString("fechaInicio") + request.optString("fechaFin") + pup.optString("versionPUP") + pup.optString("mensajeIniPUP")
                + pup.optString("mensajePUP") + request.optString("timestamp") + request.optString("firmaUnica"))) {
            Http.json(exchange, 200, new JSONObject().put("responseCode", "TPVPC401").put("responseDescription", "Firma incorrecta"));
            return;
        }
        LocalDate from = date(request.optString("fechaInicio"));
        LocalDate to = date(request.optString("fechaFin"));
        JSONArray taps = new JSONArray();
        // a pinpad's read (parametrosPUP.mensajePUP, its 0300 in hex) keeps the taps of that card only
        Matcher track = Pattern.compile(";[0-9]{8,15}([0-9]{4})=").matcher(pup == null ? "" : PinPadOperations.ascii(pup.optString("mensajePUP")));
        String card = track.find() ? track.group(1) : null;
        for (Operations.Operation op : operations.of(request.optString("comercio"), request.optString("terminal"))) {
            LocalDate day = op.date.toLocalDate();
            if ((from != null && day.isBefore(from)) || (to != null && day.isAfter(to))) continue;
            if (card != null && !op.card.endsWith(card)) continue;
            taps.put(new JSONObject().put("tapId", op.rts).put("tapType", op.type).put("tapDate", op.date.format(Operations.DATE))
                    .put("operatorId", request.optString("idOperador")).put("amount", op.amount()).put("currency", op.currency)
                    .put("operationTerminalNumber", op.terminal));
        }
        JSONObject answer = new JSONObject().put("responseCode", "TPVPC200").put("responseDescription", taps.length() + " taps").put("tapsData", taps);
        Http.json(exchange, 200, answer.toString());
    }

    /** Whether the request's firma is the SHA-256 of the values and its terminal's key. */
    private boolean signedBy(JSONObject request, String values) {
        Operations.Terminal t = operations.terminal(request.optString("comercio"), request.optString("terminal"));
        return t != null && Soap.digest("SHA-256", values + t.key).equalsIgnoreCase(request.optString("firma"));
    }

    /** The first three numbers of a date text (2024-3-5, 2024-03-05 10.00.00 …). */
    static LocalDate date(String text) {
        if (text == null) return null;
        Matcher m = Pattern.compile("(\\d{4})\\D(\\d{1,2})\\D(\\d{1,2})").matcher(text);
        return m.find() ? LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
    }

    static String now() {
        return LocalDateTime.now().format(Operations.DATE);
    }
}
