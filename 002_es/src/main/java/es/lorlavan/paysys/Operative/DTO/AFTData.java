package es.lorlavan.paysys.Operative.DTO;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

/**
 * @Description  - Clase para para rellenar los datos de las operaciones AFT
 */
public class AFTData implements Parcelable {

    /**
     * Every field starts null and stays null unless set.
     */
    private String rcpFirstName = null;
    private String rcpLastName = null;
    private String rcpAddress = null;
    private String rcpCity = null;
    private String rcpContry = null;
    private String rcpAccountNumber = null;
    private String rcpAccountNumberType = null;
    private String sndName = null;
    private String utr = null;
    private String bai = null;
	
    /**
     * Crea los datos del cliente
     *   	
     * @param rcpFirstName String con el Nombre del cliente que recibe el pago
     * @param rcpLastName String con los Apellidos del cliente que recibe el pago
     * @param rcpAddress String con la Dirección del cliente que recibe el pago
     * @param rcpCity String con la Ciudad del cliente que recibe el pago
     * @param rcpContry String con el País del cliente que recibe el pago
     * @param rcpAccountNumber String con el Número de cuenta del cliente que recibe el pago
     * @param rcpAccountNumberType String con el Tipo de cuenta del cliente que recibe el pago 
     *                             (debe de tener un valor que no contenga espacios en blanco y hacer referencia a un valor válido de una clase ENUM facilitada por las APIs de cada país). 
     * 							   Ejemplo: valor de las monedas admitidas por las tarjetas…
     * @param sndName String con el Nombre de la empresa que envía el pago
     * @param utr String con el Identificador de la operación
     * @param bai String con el Código Swift o Bic del banco que realiza el pago
     */
	public AFTData(String rcpFirstName, String rcpLastName, String rcpAddress, String rcpCity, String rcpContry,
			String rcpAccountNumber, String rcpAccountNumberType, String sndName, String utr, String bai) {
		// Fields are assigned through the setters so any later setter logic also applies at
		// construction.
		super();
		setRcpFirstName(rcpFirstName);
		setRcpLastName(rcpLastName);
		setRcpAddress(rcpAddress);
		setRcpCity(rcpCity);
		setRcpContry(rcpContry);
		setRcpAccountNumber(rcpAccountNumber);
		setRcpAccountNumberType(rcpAccountNumberType);
		setSndName(sndName);
		setUtr(utr);
		setBai(bai);
	}

	
	
	/**
	 * Used only by CREATOR to rebuild an instance from a parcel.
	 */
	protected AFTData(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Devuelve el nombre
	 * @return El nombre
	 */
	public String getRcpFirstName() {
		return rcpFirstName;
	}

	
	/**
	 * @param rcpFirstName The rcpFirstName to set
	 */
	public void setRcpFirstName(String rcpFirstName) {
		this.rcpFirstName = rcpFirstName;
	}

	

	/**
	 * Devuelve el apellido
	 * @return Devuelve el apellido
	 */
	public String getRcpLastName() {
		return rcpLastName;
	}

	
	/**
	 * @param rcpLastName The rcpLastName to set
	 */
	public void setRcpLastName(String rcpLastName) {
		this.rcpLastName = rcpLastName;
	}

	

	/**
	 * Devuelve la dirección
	 * @return Devuelve la dirección
	 */
	public String getRcpAddress() {
		return rcpAddress;
	}

	
	/**
	 * @param rcpAddress The rcpAddress to set
	 */
	public void setRcpAddress(String rcpAddress) {
		this.rcpAddress = rcpAddress;
	}

	

	/**
	 * Devuelve la cuidad
	 * @return Devuelve la cuidad
	 */
	public String getRcpCity() {
		return rcpCity;
	}

	
	/**
	 * @param rcpCity The rcpCity to set
	 */
	public void setRcpCity(String rcpCity) {
		this.rcpCity = rcpCity;
	}

	

	/**
	 * Devuelve el país
	 * @return Devuelve los datos del país
	 */
	public String getRcpContry() {
		return rcpContry;
	}

	
	/**
	 * @param rcpContry The rcpContry to set
	 */
	public void setRcpContry(String rcpContry) {
		this.rcpContry = rcpContry;
	}

	

	/**
	 * Devuelve el número de cuenta 
	 * @return Devuelve el Número de cuenta
	 */
	public String getRcpAccountNumber() {
		return rcpAccountNumber;
	}

	
	/**
	 * @param rcpAccountNumber The rcpAccountNumber to set
	 */
	public void setRcpAccountNumber(String rcpAccountNumber) {
		this.rcpAccountNumber = rcpAccountNumber;
	}

	/**
	 * Devuelve el tipo de la cuenta
	 * @return Devuelve el tipo de la cuenta
	 */
	public String getRcpAccountNumberType() {
		return rcpAccountNumberType;
	}

	
	/**
	 * @param rcpAccountNumberType The rcpAccountNumberType to set
	 */
	public void setRcpAccountNumberType(String rcpAccountNumberType) {
		this.rcpAccountNumberType = rcpAccountNumberType;
	}

	

	/**
	 * Devuelve el nombre del enviador
	 * @return Devuelve el nombre del enviador
	 */
	public String getSndName() {
		return sndName;
	}

	
	/**
	 * @param sndName The sndName to set
	 */
	public void setSndName(String sndName) {
		this.sndName = sndName;
	}

	

	/**
	 * Devuelve el UTR
	 * @return Devuelve el UTR
	 */
	public String getUtr() {
		return utr;
	}

	
	/**
	 * @param utr The utr to set
	 */
	public void setUtr(String utr) {
		this.utr = utr;
	}

	

	/**
	 * Devuelve el BAI
	 * @return Devuelve el Bai
	 */
	public String getBai() {
		return bai;
	}

	
	/**
	 * @param bai The bai to set
	 */
	public void setBai(String bai) {
		this.bai = bai;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// No file descriptors are carried, so no special content flags.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel exactly; reordering either side silently swaps
		// fields.
		dest.writeString(getRcpFirstName());
    	dest.writeString(getRcpLastName()); 
       	dest.writeString(getRcpAddress());
       	dest.writeString(getRcpCity());
       	dest.writeString(getRcpContry());
       	dest.writeString(getRcpAccountNumber());
       	dest.writeString(getRcpAccountNumberType());
       	dest.writeString(getSndName());
       	dest.writeString(getUtr());
       	dest.writeString(getBai());
		
	}
	
	/**
	 * Read order mirrors writeToParcel field by field.
	 */
	private void readFromParcel(Parcel in) {
		setRcpFirstName(in.readString());
		setRcpLastName(in.readString());
		setRcpAddress(in.readString());
		setRcpCity(in.readString());
		setRcpContry(in.readString());
		setRcpAccountNumber(in.readString());
		setRcpAccountNumberType(in.readString());
		setSndName(in.readString());
		setUtr(in.readString());
		setBai(in.readString());
	    
	  }
		 
	  public static final Creator<AFTData> CREATOR = new Creator<AFTData>() {
		    public AFTData createFromParcel(Parcel in) {

		      return new AFTData(in);
		    }

		    public AFTData[] newArray(int size) {
		    	return new AFTData[size];
		    }
		  };




	/**
	 * Tag order here differs from the parcel order (city and country come before address) and must
	 * stay as is, since the hex output depends on it.
	 */
	public String getDatosFirma() {

		// Null fields are concatenated as the text "null" inside their tags.
		String firma = 
				"<rcpFirstName>"+getRcpFirstName()+"</rcpFirstName>"+
				"<rcpLastName>"+getRcpLastName()+"</rcpLastName>"+
				"<rcpCity>"+getRcpCity()+"</rcpCity>"+
				"<rcpCountry>"+getRcpContry()+"</rcpCountry>"+
				"<rcpAddress>"+getRcpAddress()+"</rcpAddress>"+
				"<sndName>"+getSndName()+"</sndName>"+
				"<rcpAccountNumber>"+getRcpAccountNumber()+"</rcpAccountNumber>"+
				"<rcpAccountNumberType>"+getRcpAccountNumberType()+"</rcpAccountNumberType>"+
				"<UTR>"+getUtr()+"</UTR>"+
				"<BAI>"+getBai()+"</BAI>";

		// Bytes use the platform default charset before hex conversion, so non-ASCII names give
		// device-dependent output.
		return RedCLSiTPVPCUtils.convertToHex(firma.getBytes());

	}

}
