// Stand-in for the services' consumer-loan endpoints: what a customer may borrow, the instalments of a loan and its signing, kept per customer.
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoanEndpoints implements HttpHandler {

    /** What one customer may borrow in all, in cents. */
    static final long LIMIT = 300000;
    /** Yearly interest in hundredths of a percent, and the opening fee of a loan. */
    static final long INTEREST = 500, FEE = 100;

    private final Operations operations;
    private final Map<String, Long> borrowed = new HashMap<>();

    public LoanEndpoints(Operations operations) {
        this.operations = operations;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String action = Soap.action(exchange);
        String xml = Soap.payload(Http.body(exchange));
        String nif = Soap.tag(xml, "dni");
        String answer = Soap.refused(operations, xml, "comercio", "terminal", "dni", "timestamp", "firmaUnica");
        if (answer != null) {
            Soap.reply(exchange, action, answer);
            return;
        }
        if (nif == null || !validNif(nif)) {
            answer = Soap.error("CRE0001", "NIF no valido");
        } else if ("consultaPrestamo".equals(action)) {
            answer = "<respuestaConsulta>" + Soap.element("importeMaximo", Operations.amount(available(nif)))
                    + Soap.element("plazos", "3,6,12,24") + "</respuestaConsulta>";
        } else {
            long cents = Operations.cents(Soap.tag(xml, "importe"), false);
            int months = Integer.parseInt(Soap.tag(xml, "plazo"));
            String loan = loan(nif, cents, months);
            if (cents > available(nif)) {
                answer = "simulacionPrestamo".equals(action) ? "<respuestaSimulacion>" + Soap.element("Denegada", "190") + "</respuestaSimulacion>"
                        : Soap.error("190", "Importe superior al disponible");
            } else if ("simulacionPrestamo".equals(action)) {
                answer = "<respuestaSimulacion>" + loan + "</respuestaSimulacion>";
            } else {
                synchronized (borrowed) {
                    borrowed.merge(nif, cents, Long::sum);
                }
                Operations.Operation op = operations.add(Soap.tag(xml, "comercio"), Soap.tag(xml, "terminal"), null, "PRESTAMO", cents, "978");
                answer = "<respuestaContratacion>" + loan + "</respuestaContratacion><resultadoOperacion>"
                        + Soap.element("resultado", "Autorizada") + Soap.element("estado", op.state) + Soap.element("comecio", op.fuc)
                        + Soap.element("terminal", op.terminal) + Soap.element("fechaOperacion", op.date.format(Operations.DATE))
                        + Soap.element("identificadorRTS", op.rts) + Soap.element("pedido", op.order) + "</resultadoOperacion>";
            }
        }
        Soap.reply(exchange, action, answer);
    }

    private long available(String nif) {
        synchronized (borrowed) {
            return LIMIT - borrowed.getOrDefault(nif, 0L);
        }
    }

    /** A loan repaid in equal monthly instalments; instalment, rate and fee in hundredths as the library reads them. */
    private static String loan(String nif, long cents, int months) {
        long interest = cents * INTEREST * months / 12 / 10000;
        long instalment = (cents + interest + months - 1) / months;
        return Soap.element("importeAnticipo", Operations.amount(cents)) + Soap.element("tipoInfo", "1")
                + Soap.element("coste", Operations.amount(interest + FEE)) + Soap.element("importeAbonado", Operations.amount(cents))
                + Soap.element("formaPago", "MENSUAL") + Soap.element("cuota", instalment) + Soap.element("tipoInteres", INTEREST)
                + Soap.element("tae", INTEREST + FEE * 10000 / Math.max(cents, 1)) + Soap.element("nprestamo", Math.abs((nif + cents + months).hashCode()))
                + Soap.element("comision", FEE) + Soap.element("resto", Operations.amount(instalment * months - cents - interest));
    }

    /** Spanish NIF: eight digits (or X/Y/Z and seven) and the control letter of the number. */
    static boolean validNif(String nif) {
        String n = nif.toUpperCase().replaceFirst("^X", "0").replaceFirst("^Y", "1").replaceFirst("^Z", "2");
        return n.matches("\\d{8}[A-Z]") && "TRWAGMYFPDXBNJZSQVHLCKE".charAt(Integer.parseInt(n.substring(0, 8)) % 23) == n.charAt(8);
    }
}
