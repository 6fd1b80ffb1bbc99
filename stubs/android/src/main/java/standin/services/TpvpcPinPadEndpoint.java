// Stand-in for the payment service's iTPVPC SOAP endpoint (SerClsWSiTPVPC): unwraps the request, answers through PinPadOperations.
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.function.Function;

public class TpvpcPinPadEndpoint implements HttpHandler {

    public static final String PATH = "/TPV_PC/services/SerClsWSiTPVPC";

    private final PinPadOperations operations;

    /** @param terminalKey the key of a terminal, by "fuc/terminal"; null for an unknown terminal */
    public TpvpcPinPadEndpoint(Function<String, String> terminalKey) {
        this.operations = new PinPadOperations(terminalKey);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        String body = Http.body(exchange);
        int start = body.indexOf("<![CDATA[");
        int end = body.lastIndexOf("]]>");
        if (action == null || start < 0 || end < start) {
            Http.send(exchange, 400, "text/plain", "not an iTPVPC request");
            return;
        }
        String[] answer;
        try {
            answer = operations.handle(action.replace("\"", ""), body.substring(start + 9, end), Http.cookie(exchange));
        } catch (Exception e) {
            Http.send(exchange, 500, "text/plain", "cannot read the request: " + e);
            return;
        }
        if (answer[1] != null) {
            exchange.getResponseHeaders().add("Set-Cookie", answer[1] + "; Path=/TPV_PC; Secure");
        }
        String escaped = answer[0].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        Http.send(exchange, 200, "text/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soapenv:Body><ns:" + action + "Response xmlns:ns=\"urn:standin:services\"><ns:return>"
                        + escaped + "</ns:return></ns:" + action + "Response></soapenv:Body></soapenv:Envelope>");
    }
}
