// Stand-in for the payment service's iTPVPC SOAP endpoint (SerClsWSiTPVPC): unwraps the request, answers through PinPadOperations.
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class TpvpcPinPadEndpoint implements HttpHandler {

    private final PinPadOperations operations;

    public TpvpcPinPadEndpoint(Operations book) {
        this.operations = new PinPadOperations(book);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String action = Soap.action(exchange);
        String[] answer;
        try {
            answer = operations.handle(action, Soap.payload(Http.body(exchange)), Http.cookie(exchange));
        } catch (Exception e) {
            Http.send(exchange, 500, "text/plain", "cannot read the request: " + e);
            return;
        }
        if (answer[1] != null) {
            exchange.getResponseHeaders().add("Set-Cookie", answer[1] + "; Path=/TPV_PC; Secure");
        }
        Soap.reply(exchange, action, answer[0]);
    }
}
