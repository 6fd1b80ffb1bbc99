// Stand-in helper for the merchant services' endpoint families: each answers JSON from the merchant records.
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.json.JSONException;

abstract class MerchantFamily implements HttpHandler {

    final Merchants m;

    MerchantFamily(Merchants merchants) {
        this.m = merchants;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Http.json(exchange, this::serve);
    }

    abstract void serve(HttpExchange exchange) throws IOException, JSONException;
}
