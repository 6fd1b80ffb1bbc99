package es.lorlavan.paysys.Operative.Managers;

import java.nio.charset.StandardCharsets;

/**
 * Class which maps information for an operative that needs card data
 */
public class RedCLSOperativeWithCardData {

    /**
     * -1 marks an unset amount, kept when the String constructor receives null.
     */
    private double amount = -1;
    private String invoice = null;
    private String proprietaryData = "";
    private String propietaryExtraData;
    /**
     * Boxed Boolean, so setIsRecurrente accepts null and callers unboxing it can then throw.
     */
    private Boolean isRecurrente = false;

    //Aplazamientos
    private String aplazamiento;

    //Tipo de pago
    private int tipoPago = 1;

    private boolean opcionAutorizacionParcial;



    /**
     * Constructor with String amount
     *
     * @param amount Amount of the operation
     * @param invoice Invoice of the operation
     */
    public RedCLSOperativeWithCardData(final String amount, final String invoice) {
        if (amount != null) {
            // A non-numeric amount string throws NumberFormatException from the constructor.
            this.setAmount(Double.parseDouble(amount));
        }
        this.setInvoice(invoice);
    }

    /**
     * Constructor with double amount
     *
     * @param amount Amount of the operation
     * @param invoice Invoice of the operation
     */
    public RedCLSOperativeWithCardData(final double amount, final String invoice) {
        this.setAmount(amount);
        this.setInvoice(invoice);
    }

    /**
     * @param aplazamiento datos del plazo seleccionado
     */
    public void setAplazamiento(final String aplazamiento) {

        this.aplazamiento = aplazamiento;
    }

    /**
     * @return aplazamiento
     */
    public String getAplazamiento() {
        return this.aplazamiento;
    }


    /**
     * @return amount
     */
    public double getAmount() {
        return this.amount;
    }

    /**
     * @return invoice
     */
    public String getInvoice() {
        return this.invoice;
    }

    /**
     * @return proprietaryData
     */
    public String getProprietaryData() {
        return this.proprietaryData;
    }

    /**
     * @param amount amount
     */
    public void setAmount(final double amount) {
        this.amount = amount;
    }

    /**
     * @param tipoPago Establece un tipo de pago
     */
    public void setTipoPago(final int tipoPago) {
        this.tipoPago = tipoPago;
    }

    /**
     * Obtiene un tipo de pago
     *
     * @return tipo de pago
     */
    public int getTipoPago() {
        return this.tipoPago;
    }

    /**
     * get propietaryExtraData.
     *
     * @return propietaryExtraData
     */
    public String getPropietaryExtraData() {
        return propietaryExtraData;
    }

    /**
     * @param propietaryExtraData propietaryExtraData
     */
    public void setPropietaryExtraData(final String propietaryExtraData) {
        this.propietaryExtraData = propietaryExtraData;
    }

    /**
     * @param invoice invoice
     */
    public void setInvoice(final String invoice) {
        // Re-reads the text's ISO-8859-1 bytes as UTF-8, turning UTF-8 that was mis-decoded as
        // Latin-1 back into proper characters; a null invoice throws, including from both
        // constructors.
        this.invoice = new String(invoice.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /**
     * @param proprietaryData proprietaryData
     */
    public void setPropietaryData(final String proprietaryData) {
        this.proprietaryData = proprietaryData;
    }


    /**
     * @return isRecurrente
     */
    public Boolean getIsRecurrente() {
        return isRecurrente;
    }

    /**
     * @param isRecurrente isRecurrente
     */
    public void setIsRecurrente(final Boolean isRecurrente) {
        this.isRecurrente = isRecurrente;
    }

    /**
     * Establece si se incluye opción de autorización parcial en la operación
     * @param condicionAutorizacionParcial indica si se quiere incluir la opción de autorización
     *                                     parcial en la operación
     */
    public void setOpcionAutorizacionParcial(final boolean condicionAutorizacionParcial) {
        opcionAutorizacionParcial = condicionAutorizacionParcial;
    }

    /**
     * Devuelve si está o no activada la opción de autorización parcial
     * @return opcionAutorizacionParcial
     */
    public boolean isOpcionAutorizacionParcial() {
        return opcionAutorizacionParcial;
    }
}
