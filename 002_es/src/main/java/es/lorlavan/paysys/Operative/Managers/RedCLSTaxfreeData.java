/*
 * Carries the input of a tax-free request: the product list plus holder country, RTS identifier,
 * merchant, terminal, amount and currency, all held as strings with no checks or conversion.
 * RedCLSTaxfreeManager.peticionTaxfree hands it to RedCLSiTPVPCGeneration.MSG_TAXFREE, which
 * builds the request message from it. toString gives a readable dump of every field.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;

import java.util.List;

/**
 * clase par pasar la info a la peticion de taxfree
 */
public class RedCLSTaxfreeData {
    /**
     * Kept by reference as passed in, so later changes to the caller's list show up here;
     * productsToString needs it to be non-null.
     */
    private List<RedCLSTaxfreeProduct> products;
    private String paisTitular;
    private String identificadorRTS;
    private String comercio;
    private String terminal;
    private String importe;
    private String moneda;

    public RedCLSTaxfreeData(List<RedCLSTaxfreeProduct> products, String paisTitular, String identificadorRTS, String comercio, String terminal, String importe, String moneda) {
        this.products = products;
        this.paisTitular = paisTitular;
        this.identificadorRTS = identificadorRTS;
        this.comercio = comercio;
        this.terminal = terminal;
        this.importe = importe;
        this.moneda = moneda;
    }

    public RedCLSTaxfreeData(List<RedCLSTaxfreeProduct> products, String comercio, String terminal, String importe, String moneda) {
        // Shorter form for requests without holder country or RTS identifier: both are set to
        // empty strings, not null, so toString prints them as ''.
        this(products, "", "", comercio, terminal, importe, moneda);
    }

    public List<RedCLSTaxfreeProduct> getProducts() {
        return products;
    }

    public String getPaisTitular() {
        return paisTitular;
    }

    public String getIdentificadorRTS() {
        return identificadorRTS;
    }

    public String getComercio() {
        return comercio;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getImporte() {
        return importe;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setProducts(List<RedCLSTaxfreeProduct> products) {
        this.products = products;
    }

    public void setPaisTitular(String paisTitular) {
        this.paisTitular = paisTitular;
    }

    public void setIdentificadorRTS(String identificadorRTS) {
        this.identificadorRTS = identificadorRTS;
    }

    public void setComercio(String comercio) {
        this.comercio = comercio;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    /**
     * Joins each product's toString with a newline after every one, e.g. two products A and B give
     * "A\nB\n"; an empty list gives "" and a null list throws NullPointerException in the loop.
     */
    private String productsToString() {
        String allproducts = "";
        for (RedCLSTaxfreeProduct product : products) {
            allproducts = allproducts + product.toString() + "\n";
        }
        return allproducts;
    }

    @Override
    public String toString() {
        return "RedCLSTaxfreeData{" +
                "products=" + productsToString() +
                ", paisTitular='" + paisTitular + '\'' +
                ", identificadorRTS='" + identificadorRTS + '\'' +
                ", comercio='" + comercio + '\'' +
                ", terminal='" + terminal + '\'' +
                ", importe='" + importe + '\'' +
                ", moneda='" + moneda + '\'' +
                '}';
    }
}
