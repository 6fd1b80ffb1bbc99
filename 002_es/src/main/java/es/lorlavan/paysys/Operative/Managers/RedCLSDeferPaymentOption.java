/*
 * Holds one deferred-payment option as filled by RedCLSDeferPaymentData. Depending on the
 * constructor, it carries either an id, an option text and a payment code, or only an intro text.
 * The setters are protected, so code outside this package and its subclasses can only read the
 * values through the public getters.
 */
package es.lorlavan.paysys.Operative.Managers;

import java.io.Serializable;

public class RedCLSDeferPaymentOption implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * -1 marks an option built without an id, as the intro-text constructor leaves it.
     */
    private int id = -1;
    private String optionText = null;
    private String deferPaymentCode = null;
    private String introText;


    /**
     * Constructor parametrizado
     *
     * @param idPlazo             un identificador secuencial
     * @param textoCodigoPlazos   una breve descripcion del plazo
     * @param codigoFraccionamien
     *            codigo identificador del plazo
     */
    RedCLSDeferPaymentOption(int idPlazo, String textoCodigoPlazos, String codigoFraccionamien) {

        // For Plazo entries, RedCLSDeferPaymentData passes the month count, the joined child lines
        // and the MesesPlazo text. For CodigoFraccionamiento entries it passes the id attribute,
        // the textoCodigoPlazos attribute and the element's value.
        this.setId(idPlazo);
        this.setOptionText(textoCodigoPlazos);
        this.setDeferPaymentCode(codigoFraccionamien);
    }

    /**
     * Constructor parametrizado
     *
     * @param introText introText
     */
    protected RedCLSDeferPaymentOption(final String introText) {

        // Only introText is set, so id stays -1 and the option text and payment code stay null.
        super();
        this.setIntroText(introText);
    }

    /*#######################*/
    /* SETTERS AND GETTERS */
    /* #######################*/

    /**
     * @return the id
     */
    public int getId() {
        return this.id;
    }


    /**
     * @return the optionText
     */
    public String getOptionText() {
        return this.optionText;
    }


    /**
     * @return the deferPaymentCode
     */
    public String getDeferPaymentCode() {
        return this.deferPaymentCode;
    }

    protected void setId(final int id) {
        this.id = id;
    }

    protected void setOptionText(final String optionText) {
        this.optionText = optionText;
    }

    protected void setDeferPaymentCode(final String deferPaymentCode) {
        this.deferPaymentCode = deferPaymentCode;
    }

    protected void setIntroText(final String introText) {
        this.introText = introText;
    }

    public String getIntroText() {
        return this.introText;
    }

    @Override
    public String toString() {
        return "RedCLSDeferPaymentOption{" +
                "id=" + id +
                ", optionText='" + optionText + '\'' +
                ", deferPaymentCode='" + deferPaymentCode + '\'' +
                ", monthsNumber=" + 0 +
                ", introText='" + introText + '\'' +
                '}';
    }
}
