/*
 * Holds one payment terminal's configuration and carries it between Android components as a
 * Parcelable. The full constructor stores every value, and when the configuration library reports
 * environment 0 with no merchant key it puts in a fixed default key pair. The copy constructor
 * reuses that constructor, so the default-key rule runs again on each copy. writeToParcel and
 * readFromParcel must handle the same 23 values in the same order, and the Parcel constructor and
 * CREATOR both go through readFromParcel. Currency and type are stored boxed but written with
 * writeInt, so both must be non-null before the object is copied or parcelled.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.RedCLSUser;

import java.util.ArrayList;
import java.util.List;

public class RedCLSTerminalData implements Parcelable{
    /**
     * Public int codes; nothing in this class reads them, and the terminal type itself is kept in
     * the String field tpvType.
     */
    public static final int TPV_VIRTUAL = 1;
    public static final int TPV_PC = 2;
    /**
     * logKey has no getter; it is only passed through the Parcel, printed by toString, and
     * replaced by an empty string in the copy constructor.
     */
    private String fuc=null,model=null,city=null,logKey=null;
    /**
     * Boxed and null until set; writeToParcel and the copy constructor unbox it, so a null here
     * throws NullPointerException there.
     */
    private Integer currency=null;
    private String tpvType=null,pinpadType=null,serNum=null;
    private List<String> services=null;
    private String n_serie=null,terminal=null, manufacturer=null,merchantName=null, idTerminalE;
    /**
     * Same rule as currency: getType, writeToParcel and the copy constructor unbox it.
     */
    private Integer type=null;
    private String csb=null;
    /**
     * The key fields are read directly by the copy constructor and the parcel methods; terminalKey
     * has no setter, so after construction it changes only through readFromParcel.
     */
    String terminalKey=null;
    protected String merchantKey=null;
    private String currencyCode = null;
    private String bluetoothId = null;
    private String userSignature = null;
    private RedCLSUser user = null;
    /**
     * Kept as text with the default "false"; no constructor sets it, so only setFirmaUnica or
     * readFromParcel change it.
     */
    private String firmaUnica = "false";

    /**
     * Delegates to readFromParcel so that the read order is defined in one place; CREATOR builds
     * instances through this constructor.
     */
    public RedCLSTerminalData(final Parcel _in) {readFromParcel(_in);} //Constructor de Datos para el Activity

    /**
     * Copies through the full constructor, so logKey becomes "", firmaUnica goes back to "false",
     * idTerminalE stays null, and the environment 0 default-key check runs again on the copied
     * merchantKey.
     */
    public RedCLSTerminalData(final RedCLSTerminalData terminalControlData) {
        this(terminalControlData.getFuc(),
                terminalControlData.getModel(),
                terminalControlData.getCity(),
                "",
                terminalControlData.getCurrency(),
                terminalControlData.getTpvType(),
                terminalControlData.getPinpadType(),
                terminalControlData.getSerNum(),
                terminalControlData.getServices(),
                terminalControlData.getN_serie(),
                terminalControlData.getTerminal(),
                terminalControlData.getManufacturer(),
                terminalControlData.getMerchantName(),
                terminalControlData.getType(),
                terminalControlData.getCsb(),
                terminalControlData.merchantKey,
                terminalControlData.getCurrencyCode(),
                terminalControlData.getBluetoothId(),
                terminalControlData.getUserSignature(),
                terminalControlData.getUser(),
                terminalControlData.getTerminalKey());
    }

    /**
     * Each argument is stored through its setter; the int currency and type are boxed into the
     * Integer fields.
     */
    public RedCLSTerminalData(String fuc, String model,
                              String city, String logKey,
                              int currency, String tpvType,
                              String pinpadType, String serNum,
                              List<String> services,
                              String n_serie, String terminal,
                              String manufacturer, String merchantName, int type,
                              String csb,
                              String merchantKey,
                              String currencyCode,
                              String bluetoothId,
                              String userSignature,
                              RedCLSUser user,
                              String terminalKey){
        //In this constructor we build a complete dataset for the Activity
        this.setFuc(fuc);
        this.setModel(model);
        this.setCity(city);
        this.setLogKey(logKey);
        this.setCurrency(currency);
        this.setTpvType(tpvType);
        this.setPinpadType(pinpadType);
        this.setSerNum(serNum);
        this.setServices(services);
        this.setN_serie(n_serie);
        this.setTerminal(terminal);
        this.setManufacturer(manufacturer);
        this.setMerchantName(merchantName);
        this.setType(type);
        this.setCsb(csb);
        // Both keys are assigned before the environment check so that the check can overwrite
        // them.
        this.merchantKey=merchantKey;
        this.terminalKey=terminalKey;
        // En el entorno 0 sin llave de comercio se usan llaves por defecto
        if ((RedCLSConfigurationLibrary.getiEntorno()==0)&&(merchantKey==null)){
            // Only merchantKey is tested, so in environment 0 a null merchantKey replaces both
            // keys with the same literal, even when a terminalKey was passed in.
            this.terminalKey="AAABBB";
            this.merchantKey="AAABBB";
        }

        this.setCurrencyCode(currencyCode);
        this.setBluetoothId(bluetoothId);
        this.setUserSignature(userSignature);
        this.setUser(user);
    }

    //Metodos para Salvaguardar los datos
    private void setFuc(String fuc){this.fuc=fuc;}
    /**
     * Subclasses can replace the merchant key after construction; no matching setter exists for
     * terminalKey.
     */
    protected void setMerchantKey(String merchantKey){this.merchantKey=merchantKey;}
    public String getFuc(){return this.fuc;}

    public String getTerminal() {
        return terminal;
    }

    /**
     * Unboxes the Integer field, so it throws NullPointerException while type is null.
     */
    public int getType() {
        return type;
    }
    public String getCsb() {        return csb;    }

    public String getCity() {
        return city;
    }

    private void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    /**
     * Calls with an int, from the full constructor and from readFromParcel, resolve to this
     * overload rather than the protected setType(Integer).
     */
    private void setType(int type) {this.type = type;}

    private void setCsb(String csb) {
        this.csb = csb;
    }

    private void setCity(String city) {
        this.city = city;
    }

    public String getMerchantName() {
        return merchantName;
    }

    //Metodo para obtener la llave del comercio
    public String getMerchantKey() {return merchantKey;}
    //Metodo para obtener la llave del terminal
    public String getTerminalKey() {return terminalKey;}
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    //Metodo para obtener los servicios que se puede realizar
    public List<String> getServices() {
        // Returns the stored list itself, so changes made by callers show up in this object;
        // readFromParcel depends on this.
        return services;
    }

    public void setServices(List<String> services) {
        this.services = services;
    }

    public String getUserSignature() {
        return userSignature;
    }

    public void setUserSignature(String userSignature) {
        this.userSignature = userSignature;
    }

    //Metodo para obtener el Usuario del terminal
    public RedCLSUser getUser() {
        return user;
    }

    public void setUser(RedCLSUser user) {
        this.user = user;
    }


    private void setLogKey(String logKey){this.logKey=logKey;}


    /**
     * Returns the boxed value and can return null, unlike getType.
     */
    public Integer getCurrency() {
        return currency;
    }

    private void setCurrency(Integer currency) {
        this.currency = currency;
    }

    protected String getModel() {
        return model;
    }

    protected void setModel(String model) {
        this.model = model;
    }

    protected String getTpvType() {
        return tpvType;
    }

    protected String getPinpadType() {
        return pinpadType;
    }

    public String getSerNum() {
        return serNum;
    }

    public String getN_serie() {
        return n_serie;
    }

    protected String getManufacturer() {
        return manufacturer;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    protected String getBluetoothId() {
        return bluetoothId;
    }


    protected void setTpvType(String tpvType){
        this.tpvType = tpvType;
    }

    protected void setPinpadType(String pinpadType){
        this.pinpadType = pinpadType;
    }

    protected void setSerNum(String serNum){this.serNum = serNum;}

    protected void setN_serie(String n_serie) {
        this.n_serie = n_serie;
    }

    protected void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * Protected overload that lets subclasses store a boxed value, including null, which would
     * then make getType and writeToParcel throw.
     */
    protected void setType(Integer type){
        this.type = type;
    }

    protected void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    protected void setBluetoothId(String bluetoothId) {
        this.bluetoothId = bluetoothId;
    }

    /**
     * Any text is accepted; the class neither checks nor interprets the value.
     */
    public void setFirmaUnica(String firmaUnica) {
        this.firmaUnica = firmaUnica;
    }

    public String getFirmaUnica() {
        return firmaUnica;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written into the parcel.
        return 0;
    }

    //Metodo para escribir datos por medio del paquete
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format; readFromParcel reads them back one by one,
        // so a field added here must be read at the same position there.
        dest.writeString(getFuc());
        dest.writeString(getModel());
        dest.writeString(getCity());
        dest.writeString(logKey);
        // Unboxes currency; a null value throws NullPointerException before anything else is
        // written.
        dest.writeInt(getCurrency());



        dest.writeString(getTpvType());

        dest.writeString(getPinpadType());

        dest.writeString(getSerNum());
        // Writes the list size followed by each string, and readFromParcel reads them back into a
        // fresh list.
        dest.writeStringList(getServices());
        dest.writeString(getN_serie());
        dest.writeString(getTerminal());
        dest.writeString(getManufacturer());
        dest.writeString(getMerchantName());
        dest.writeInt(getType());
        dest.writeString(getCsb());
        dest.writeString(merchantKey);
        dest.writeString(getCurrencyCode());
        dest.writeString(getBluetoothId());
        dest.writeString(getUserSignature());
        // Writes the user's class name and then its own data, which readFromParcel uses to rebuild
        // a RedCLSUser.
        dest.writeParcelable(getUser(), flags);
        dest.writeString(terminalKey);
        // The last two values follow terminalKey and must keep this position at the end of the
        // read sequence too.
        dest.writeString(getFirmaUnica());
        dest.writeString(getIdTerminalE());
    }

    //Metodo para leer datos del paquete incorporado
    public void readFromParcel(Parcel _in){
        //Guardamos la representacion en el mismo estricto orden en el metodo writeToParcel()
        setFuc(_in.readString());
        setModel(_in.readString());
        setCity(_in.readString());
        this.logKey=_in.readString();
        setCurrency(_in.readInt());
        //Configuraciones de PINPAD
        setTpvType(_in.readString());
        setPinpadType(_in.readString());
        setSerNum(_in.readString());
        // readStringList fills an existing list rather than returning one, so an empty list is put
        // in place first and getServices hands that same instance to the reader.
        setServices(new ArrayList<String>());
        _in.readStringList(getServices());
        setN_serie(_in.readString());
        setTerminal(_in.readString());
        setManufacturer(_in.readString());
        setMerchantName(_in.readString());
        // readInt returns an int, so this resolves to the private setType(int).
        setType(_in.readInt());
        setCsb(_in.readString());
        //Llave del COMERCIO
        merchantKey=_in.readString();
        //Obtenemos el Codigo de la Moneda del Pais
        //Obtenemos el Id del Dispositivo Bluetooth
        setCurrencyCode(_in.readString());
        setBluetoothId(_in.readString());
        //Obtenemos la firma del Usuario
        setUserSignature(_in.readString());
        //Obtenemos el Usuario
        setUser((RedCLSUser) _in.readParcelable(RedCLSTerminalData.class.getClassLoader()));
        //Llave de la TERMINAL
        terminalKey=_in.readString();
        //Leemos el estado de si FirmaUnica esta Activa o desactivada
        setFirmaUnica(_in.readString());
        // Read last to match the final write in writeToParcel; idTerminalE has no other setter
        // outside this package.
        setIdTerminalE(_in.readString());
    }
    //Objeto que lee y escribe datos
    public static final Creator<RedCLSTerminalData> CREATOR = new Creator<RedCLSTerminalData>() {
        //Construimos un terminal desde el packete recibido
        @Override
        public RedCLSTerminalData createFromParcel(final Parcel _in) {return new RedCLSTerminalData(_in);}

        // Returns an array of null slots that the Parcelable framework fills.
        @Override
        public RedCLSTerminalData[] newArray(final int _size) {return new RedCLSTerminalData[_size];}
    };

    public String getIdTerminalE() {
        return idTerminalE;
    }

    /**
     * Package-private, so only code in this package or readFromParcel can set it; no constructor
     * does.
     */
    void setIdTerminalE(String idTerminalE) {
        this.idTerminalE = idTerminalE;
    }

    @Override
    public String toString() {
        // Prints logKey but leaves out merchantKey, terminalKey, firmaUnica and idTerminalE;
        // currency and type are appended as objects, so a null prints as "null" here instead of
        // throwing.
        final StringBuffer sb = new StringBuffer("RedCLSTerminalData{");
        sb.append("fuc='").append(fuc).append('\'');
        sb.append(", model='").append(model).append('\'');
        sb.append(", city='").append(city).append('\'');
        sb.append(", logKey='").append(logKey).append('\'');
        sb.append(", currency=").append(currency);
        sb.append(", tpvType='").append(tpvType).append('\'');
        sb.append(", pinpadType='").append(pinpadType).append('\'');
        sb.append(", serNum='").append(serNum).append('\'');
        sb.append(", services=").append(services);
        sb.append(", n_serie='").append(n_serie).append('\'');
        sb.append(", terminal='").append(terminal).append('\'');
        sb.append(", manufacturer='").append(manufacturer).append('\'');
        sb.append(", merchantName='").append(merchantName).append('\'');
        sb.append(", type=").append(type);
        sb.append(", csb='").append(csb).append('\'');
        sb.append(", currencyCode='").append(currencyCode).append('\'');
        sb.append(", bluetoothId='").append(bluetoothId).append('\'');
        sb.append(", userSignature='").append(userSignature).append('\'');
        sb.append(", user=").append(user);
        sb.append('}');
        return sb.toString();
    }
}
