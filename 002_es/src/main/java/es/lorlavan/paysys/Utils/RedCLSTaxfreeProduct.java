/*
 * Holds the four string values of one product in a payment: descripcion, cantidad, tipoIva and
 * importe. They are set once by the constructor and read back through getters. There are no
 * setters, and nothing is parsed or checked, so nulls pass through unchanged.
 */
package es.lorlavan.paysys.Utils;

/**
 * Clase utilizada para el almacenamiento de la información de los productos incluidos en un pago
 */
public class RedCLSTaxfreeProduct {
    private String descripcion;
    private String cantidad;
    private String tipoIva;
    private String importe;

    public RedCLSTaxfreeProduct(
            String descripcion,
            String cantidad,
            String tipoIva,
            String importe
    ) {
        this.descripcion = descripcion;
        this.cantidad = cantidad;
        this.tipoIva = tipoIva;
        this.importe = importe;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getCantidad() {
        return cantidad;
    }

    public String getTipoIva() {
        return tipoIva;
    }

    public String getImporte() {
        return importe;
    }
}
