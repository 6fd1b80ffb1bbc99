/*
 * Holds twenty-seven string values and one boolean flag, and moves them between Android components
 * as a Parcelable. An instance starts empty through the protected no-argument constructor and is
 * filled through setters, most of them package-private, so code in this package writes the values
 * while outside code mostly reads them through public getters. writeToParcel and readFromParcel
 * move twenty-seven strings and one int in a fixed order that the two methods must keep identical.
 * The public key constants are not read by any method of this class. toString prints every field,
 * null values included.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

public class RedCLSDccSelectionData implements Parcelable {

    /**
     * Public key texts such as "ImporteOriginal" and "CodigoDivisa". No method of this class
     * refers to them, so changing one affects only code elsewhere that uses the constant.
     */
    public static final String ORIGINAL_AMOUNT = "ImporteOriginal";
    public static final String ORIGINAL_CURRENCY = "MonedaOriginal";
    public static final String CURRENCY_CHANGE_AMOUNT = "ImporteDivisa";
    public static final String CURRENCY_CHANGE_CODE = "CodigoDivisa";
    public static final String CURRENCY_CHANGE_NAME = "NombreDivisa";
    public static final String CURRENCY_CHANGE_SYMBOL = "SimboloDivisa";
    public static final String PERCENTAGE_COMMISSION = "PorcentajeComision";
    public static final String PERCENTAGE_COMMISSIONWRONGSPELL = "PocentajeComision";
    public static final String CURRENCY_RATE_WITH_COMMISSION = "TasaDivisaConComision";
    public static final String CURRENCY_RATE_WITH_OUT_COMMISSION = "TasaDivisaSinComision";
    public static final String NAME_ENT_TERM_ACT = "NombreEntTermAct";
    public static final String ECB_PERCENT= "PorcentajeECB";
    public static final String ECB_DATE_CHANGE= "FechaValidezCambio";
    public static final String DEC_TASA_DIVISA="DecTasaDivisa";
    public static final String BANCO="Banco";
    public static final String DIF_CAMBIO="DiferencialCambio";
    public static final String TASA_DIVISA="tasaDivisa";
    /**
     * Holds the same text as CURRENCY_RATE_WITH_OUT_COMMISSION, so both constants name the same
     * key.
     */
    public static final String TASA_DIVISA_SIN_COMISION = "TasaDivisaSinComision";


    /**
     * A second set of key texts whose names parallel the literal* fields below; this class does
     * not read these either.
     */
    public static final String DATOS_DCC = "DatosDCC";
    public static final String LIN_LIN_TRANS = "LinLitTrans";
    public static final String LIN_MARCA = "LinMarca";
    public static final String LIN_MARKUP = "LinMarkUp";
    public static final String LIN_LIT_COMISION = "LinLitComision";
    public static final String LIN_LIT_ENTIDAD = "LinLitEntidad";
    public static final String LIN_CAMBIO = "LinCambio";
    public static final String LIN_LIT_INF_CAMBIO = "LinLitInfCambio";
    public static final String LIN_LIT_INF = "LinLitInf";
    public static final String LIN_LIT_DIVISA = "LinLitDivisa";


    /**
     * These fields start null until a setter or readFromParcel fills them; the explicit = null
     * gives the same value as Java's default.
     */
    private String originalAmount = null;
    private String originalCurrency = null;
    private String currencyChangeAmount = null;
    private String currencyChangeCode = null;
    private String currencyChangeName = null;
    private String currencyChangeSymbol = null;
    private String percentageCommission = null;
    private String currencyRateWithCommission = null;
    private String currencyRateWithOutCommission = null;
    private String nameEntTermAct = null;

    /**
     * These six have no initializer but likewise start null.
     */
    private String decTasaConversion;
    private String banco;
    private String diferencialCambio;
    private String tasaConversion;
    private String importeEnDivisa;
    private String codISODivisa;

    /**
     * Eight text-line fields. They travel through the parcel as one block, in an order that
     * differs from this declaration order.
     */
    private String literalLinLitTrans = null;
    private String literalLinMarca = null;
    private String literalLinMarkUp = null;
    private String literalLinLitComision = null;
    private String literalLinLitEntidad = null;
    private String literalLinCambio = null;
    private String literalLinLitInfCambio = null;
    private String literalLinLitDivisa = null;

    /**
     * Plain boolean, so it is never null and reads false until it is set. It crosses the parcel as
     * an int.
     */
    private boolean porcentajeECB;
    private String fechaValidezCambio;


    private String exchangeRate;

    private String margenPorcentual;


    /**
     * Gives an instance whose strings are null and whose flag is false. It is protected, so only
     * this package and subclasses can create one and then fill it through the setters.
     */
    protected RedCLSDccSelectionData(){

    }

    /**
     * Used by CREATOR. It delegates to readFromParcel so that the read order is defined in one
     * place.
     */
    protected RedCLSDccSelectionData(Parcel in) {
        readFromParcel(in);
    }

    /** Getters **/
    public String getOriginalAmount() {
        return originalAmount;
    }

    public String getOriginalCurrency() {
        return originalCurrency;
    }

    public String getCurrencyChangeAmount() {
        return currencyChangeAmount;
    }

    public String getCurrencyChangeCode() {
        return currencyChangeCode;
    }

    public String getCurrencyChangeName() {
        return currencyChangeName;
    }

    public String getCurrencyChangeSymbol() {
        return currencyChangeSymbol;
    }

    public String getPercentageCommission() {
        return percentageCommission;
    }

    public String getCurrencyRateWithCommission() {
        return currencyRateWithCommission;
    }

    public String getCurrencyRateWithOutCommission() {
        return currencyRateWithOutCommission;
    }

    public String getNameEntTermAct() {
        return nameEntTermAct;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public String getMargenPorcentual() {
        return margenPorcentual;
    }

    /** Setters **/
    void setMargenPorcentual(String margenPorcentual) {
        this.margenPorcentual = margenPorcentual;
    }

    void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount;
    }

    void setOriginalCurrency(String originalCurrency) {
        this.originalCurrency = originalCurrency;
    }

    void setCurrencyChangeAmount(String currencyChangeAmount) {
        this.currencyChangeAmount = currencyChangeAmount;
    }

    void setCurrencyChangeCode(String currencyChangeCode) {
        this.currencyChangeCode = currencyChangeCode;
    }

    void setCurrencyChangeName(String currencyChangeName) {
        this.currencyChangeName = currencyChangeName;
    }

    void setCurrencyChangeSymbol(String currencyChangeSymbol) {
        this.currencyChangeSymbol = currencyChangeSymbol;
    }

    void setPercentageCommission(String percentageCommission) {
        this.percentageCommission = percentageCommission;
    }

    void setCurrencyRateWithCommission(String currencyRateWithCommission) {
        this.currencyRateWithCommission = currencyRateWithCommission;
    }

    void setCurrencyRateWithOutCommission(String currencyRateWithOutCommission) {
        this.currencyRateWithOutCommission = currencyRateWithOutCommission;
    }

    void setNameEntTermAct(String nameEntTermAct) {
        this.nameEntTermAct = nameEntTermAct;
    }

    /**
     * The setters for literalLinLitTrans, literalLinMarca, literalLinMarkUp, literalLinLitComision
     * and literalLinLitEntidad are public. Those for literalLinCambio, literalLinLitInfCambio and
     * literalLinLitDivisa are package-private, so outside code can change only the first five text
     * lines.
     */
    public String getLiteralLinLitTrans() {
        return literalLinLitTrans;
    }

    public void setLiteralLinLitTrans(String literalLinLitTrans) {
        this.literalLinLitTrans = literalLinLitTrans;
    }

    public String getLiteralLinMarca() {
        return literalLinMarca;
    }

    public void setLiteralLinMarca(String literalLinMarca) {
        this.literalLinMarca = literalLinMarca;
    }

    public String getLiteralLinMarkUp() {
        return literalLinMarkUp;
    }

    public void setLiteralLinMarkUp(String literalLinMarkUp) {
        this.literalLinMarkUp = literalLinMarkUp;
    }

    public String getLiteralLinLitComision() {
        return literalLinLitComision;
    }

    public void setLiteralLinLitComision(String literalLinLitComision) {
        this.literalLinLitComision = literalLinLitComision;
    }

    public String getLiteralLinLitEntidad() {
        return literalLinLitEntidad;
    }

    public void setLiteralLinLitEntidad(String literalLinLitEntidad) {
        this.literalLinLitEntidad = literalLinLitEntidad;
    }

    public String getLiteralLinCambio() {
        return literalLinCambio;
    }

    void setLiteralLinCambio(String literalLinCambio) {
        this.literalLinCambio = literalLinCambio;
    }

    public String getLiteralLinLitInfCambio() {
        return literalLinLitInfCambio;
    }

    void setLiteralLinLitInfCambio(String literalLinLitInfCambio) {
        this.literalLinLitInfCambio = literalLinLitInfCambio;
    }

    public String getLiteralLinLitDivisa() {
        return literalLinLitDivisa;
    }

    void setLiteralLinLitDivisa(String literalLinLitDivisa) {
        this.literalLinLitDivisa = literalLinLitDivisa;
    }

    public String getDecTasaConversion() {
        return decTasaConversion;
    }

    void setDecTasaConversion(String decTasaConversion) {
        this.decTasaConversion = decTasaConversion;
    }

    public String getBanco() {
        return banco;
    }

    void setBanco(String banco) {
        this.banco = banco;
    }

    public String getTasaConversion() {
        return tasaConversion;
    }

    void setTasaConversion(String tasaConversion) {
        this.tasaConversion = tasaConversion;
    }

    /**
     * setDiferencialCambio, setImporteEnDivisa and setCodISODivisa are public, unlike
     * setDecTasaConversion, setBanco and setTasaConversion in the same group.
     */
    public String getDiferencialCambio() {
        return diferencialCambio;
    }

    public void setDiferencialCambio(String diferencialCambio) {
        this.diferencialCambio = diferencialCambio;
    }

    public String getImporteEnDivisa() {
        return importeEnDivisa;
    }

    public void setImporteEnDivisa(String importeEnDivisa) {
        this.importeEnDivisa = importeEnDivisa;
    }

    public String getCodISODivisa() {
        return codISODivisa;
    }

    public void setCodISODivisa(String codISODivisa) {
        this.codISODivisa = codISODivisa;
    }

    /**
     * Package-private, so outside code can read the flag through isPorcentajeECB but not change
     * it.
     */
    void setPorcentajeECB(boolean porcentajeECB) {
        this.porcentajeECB = porcentajeECB;
    }
    public boolean isPorcentajeECB() {
        return porcentajeECB;
    }

    void setFechaValidezCambio(String fechaValidezCambio) {
        this.fechaValidezCambio = fechaValidezCambio;
    }
    public String getFechaValidezCambio() {
        return fechaValidezCambio;
    }

    /**
     * Returns 0, declaring that the parceled content holds no file descriptors or other special
     * objects, only strings and an int.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads values back in exactly the order writeToParcel wrote them: ten strings, eight text
     * lines, one int for the flag, then nine strings. The parameter called dest is the source
     * Parcel here. Any difference in order or count from writeToParcel would shift every later
     * value into the wrong field.
     */
    private void readFromParcel(Parcel dest) {
        setOriginalAmount(dest.readString());
        setOriginalCurrency(dest.readString());
        setCurrencyChangeAmount(dest.readString());
        setCurrencyChangeCode(dest.readString());
        setCurrencyChangeName(dest.readString());
        setCurrencyChangeSymbol(dest.readString());
        setPercentageCommission(dest.readString());
        setCurrencyRateWithCommission(dest.readString());
        setCurrencyRateWithOutCommission(dest.readString());
        setNameEntTermAct(dest.readString());
        // The text lines arrive in the order Cambio, LitComision, LitEntidad, LitInfCambio, Marca,
        // MarkUp, LitTrans, LitDivisa, the same sequence writeToParcel uses.
        setLiteralLinCambio(dest.readString());
        setLiteralLinLitComision(dest.readString());
        setLiteralLinLitEntidad(dest.readString());
        setLiteralLinLitInfCambio(dest.readString());
        setLiteralLinMarca(dest.readString());
        setLiteralLinMarkUp(dest.readString());
        setLiteralLinLitTrans(dest.readString());
        setLiteralLinLitDivisa(dest.readString());
        // Only 1 becomes true. Any other int, 0 included, gives false.
        setPorcentajeECB(dest.readInt() == 1 ? true: false);
        // The last nine strings follow the flag; they must stay after readInt, just as they come
        // after writeInt in writeToParcel.
        setFechaValidezCambio(dest.readString());
        setDecTasaConversion(dest.readString());
        setBanco(dest.readString());
        setDiferencialCambio(dest.readString());
        setTasaConversion(dest.readString());
        setImporteEnDivisa(dest.readString());
        setCodISODivisa(dest.readString());
        setMargenPorcentual(dest.readString());
        setExchangeRate(dest.readString());

    }
    /**
     * Writes the twenty-seven strings through their getters, nulls included, with the flag as an
     * int between the text lines and the last nine strings; flags is not used. A new field has to
     * be written here and read in readFromParcel at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getOriginalAmount());
        dest.writeString(getOriginalCurrency());
        dest.writeString(getCurrencyChangeAmount());
        dest.writeString(getCurrencyChangeCode());
        dest.writeString(getCurrencyChangeName());
        dest.writeString(getCurrencyChangeSymbol());
        dest.writeString(getPercentageCommission());
        dest.writeString(getCurrencyRateWithCommission());
        dest.writeString(getCurrencyRateWithOutCommission());
        dest.writeString(getNameEntTermAct());
        dest.writeString(getLiteralLinCambio());
        dest.writeString(getLiteralLinLitComision());
        dest.writeString(getLiteralLinLitEntidad());
        dest.writeString(getLiteralLinLitInfCambio());
        dest.writeString(getLiteralLinMarca());
        dest.writeString(getLiteralLinMarkUp());
        dest.writeString(getLiteralLinLitTrans());
        dest.writeString(getLiteralLinLitDivisa());
        // Encodes the flag as 1 for true and 0 for false, which readFromParcel turns back into the
        // same boolean.
        dest.writeInt(isPorcentajeECB()? 1 : 0);
        dest.writeString(getFechaValidezCambio());
        dest.writeString(getDecTasaConversion());
        dest.writeString(getBanco());
        dest.writeString(getDiferencialCambio());
        dest.writeString(getTasaConversion());
        dest.writeString(getImporteEnDivisa());
        dest.writeString(getCodISODivisa());
        dest.writeString(getMargenPorcentual());
        dest.writeString(getExchangeRate());
    }

    /**
     * Android reads this static CREATOR field to unparcel the class. createFromParcel hands the
     * Parcel to the protected constructor, which fills the fields through readFromParcel.
     */
    public static final Parcelable.Creator<RedCLSDccSelectionData> CREATOR
            = new Parcelable.Creator<RedCLSDccSelectionData>() {
        public RedCLSDccSelectionData createFromParcel(Parcel in) {
            return new RedCLSDccSelectionData(in);
        }

        // Returns an array of the requested size with every slot null.
        public RedCLSDccSelectionData[] newArray(int size) {
            return new RedCLSDccSelectionData[size];
        }
    };


    /**
     * Concatenates every field whether or not it is set, and Java string concatenation prints a
     * null as the text null. A fresh instance therefore shows originalAmount='null' and
     * porcentajeECB='false'. Unlike RedCLSDatosEMV.toString, nothing is skipped, and the field
     * order follows the declarations rather than the parcel order.
     */
    @Override
    public String toString() {
        return "RedCLSDccSelectionData{" +
                "originalAmount='" + originalAmount + '\'' +
                ", originalCurrency='" + originalCurrency + '\'' +
                ", currencyChangeAmount='" + currencyChangeAmount + '\'' +
                ", currencyChangeCode='" + currencyChangeCode + '\'' +
                ", currencyChangeName='" + currencyChangeName + '\'' +
                ", currencyChangeSymbol='" + currencyChangeSymbol + '\'' +
                ", percentageCommission='" + percentageCommission + '\'' +
                ", currencyRateWithCommission='" + currencyRateWithCommission + '\'' +
                ", currencyRateWithOutCommission='" + currencyRateWithOutCommission + '\'' +
                ", nameEntTermAct='" + nameEntTermAct + '\'' +
                ", decTasaConversion='" + decTasaConversion + '\'' +
                ", banco='" + banco + '\'' +
                ", diferencialCambio='" + diferencialCambio + '\'' +
                ", tasaConversion='" + tasaConversion + '\'' +
                ", importeEnDivisa='" + importeEnDivisa + '\'' +
                ", codISODivisa='" + codISODivisa + '\'' +
                ", literalLinLitTrans='" + literalLinLitTrans + '\'' +
                ", literalLinMarca='" + literalLinMarca + '\'' +
                ", literalLinMarkUp='" + literalLinMarkUp + '\'' +
                ", literalLinLitComision='" + literalLinLitComision + '\'' +
                ", literalLinLitEntidad='" + literalLinLitEntidad + '\'' +
                ", literalLinCambio='" + literalLinCambio + '\'' +
                ", literalLinLitInfCambio='" + literalLinLitInfCambio + '\'' +
                ", literalLinLitDivisa='" + literalLinLitDivisa + '\'' +
                ", porcentajeECB='" + isPorcentajeECB() + '\'' +
                ", FechaValidezCambio='" + getFechaValidezCambio() + '\'' +
                ", ExchangeRate='" + getExchangeRate() + '\'' +
                ", MargenPorcentual='" + getMargenPorcentual() + '\'' +
                '}';
    }
}
