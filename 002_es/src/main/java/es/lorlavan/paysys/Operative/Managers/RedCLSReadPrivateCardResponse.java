package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

/**
 * <b>RedCLSReadPrivateCardResponse</b> contiene los datos devueltos por la lectura de una tarjeta privada.
 */
public class RedCLSReadPrivateCardResponse extends RedCLSGenericOperativeResponse implements Parcelable {
	/**
	 * Tracks hold decoded text when the response was built with decode set.
	 */
	private String pista1;
	private String pista2;
	private String tipoTarjetaPrivada;
	private boolean tarjetaPrivada;
	private RedCLSDatosEMV datosEMV;
	private int modoCaptura;
	
	/**
	 * Obtiene la primera pista de la tarjeta privada leida.
	 * @return La primera pista de la tarjeta privada leida.
	 */
	public String getPista1() {
		return pista1;
	}

	void setPista1(String pista1) {
		this.pista1 = pista1;
	}

	/**
	 * Obtiene la segunda pista de la tarjeta privada leida.
	 * @return La segunda pista de la tarjeta privada leida.
	 */
	public String getPista2() {
		return pista2;
	}

	void setPista2(String pista2) {
		this.pista2 = pista2;
	}

	/**
	 * Obtiene el tipo de tarjeta privada.
	 * @return el tipo de tarjeta privada.
	 */
	public String getTipoTarjetaPrivada() {
		return tipoTarjetaPrivada;
	}

	void setTipoTarjetaPrivada(String tipoTarjetaPrivada) {
		this.tipoTarjetaPrivada = tipoTarjetaPrivada;
	}

	/**
	 * Indica si la tarjeta leida es una tarjeta privada.
	 * @return {@code true} si lo es, {@code false} en el resto de los casos.
	 */
	public boolean isTarjetaPrivada() {
		return tarjetaPrivada;
	}
	
	private void setTarjetaPrivada(boolean tarjetaPrivada) {
		this.tarjetaPrivada = tarjetaPrivada;
	}
	
	private void setDatosEMV(RedCLSDatosEMV datosEMV)
	{
		this.datosEMV = datosEMV;
	}
	
	/**
	 * Este método devuelve un objeto RedCLSDatosEMV.
	 * @return un objeto RedCLSDatosEMV
	 */
	public RedCLSDatosEMV getDatosEMV()
	{
		return datosEMV;
	}
	
	/**
	 * Devuelve el modo de captura usado.
	 * @return El modo de captura
	 */
	public int getModoCaptura() {
		return modoCaptura;
	}

	public void setModoCaptura(int modoCaptura) {
		this.modoCaptura = modoCaptura;
	}


	RedCLSReadPrivateCardResponse(RedCLSProcesoErroneoException exc)
	{
		super(exc);
	}
	
	/**
	 * When decode is true, the tracks are treated as hex and converted to text. A null track is
	 * skipped and stays null rather than being decoded.
	 */
	RedCLSReadPrivateCardResponse(String tipoTarjetaPrivada, String pista1, String pista2,
								boolean tarjetaPrivada, boolean decode, int modoCaptura)
	{
		this.setTipoTarjetaPrivada(tipoTarjetaPrivada);
		
		if (pista1 != null) {
			this.setPista1(decode ? RedCLSiTPVPCUtils.hexToString(pista1) : pista1);
		}
		if (pista2 != null) {
			this.setPista2(decode ? RedCLSiTPVPCUtils.hexToString(pista2) : pista2);
		}
		
		this.setTarjetaPrivada(tarjetaPrivada);
		this.setModoCaptura(modoCaptura);
	}

	/**
	 * Same as the constructor above, and also attaches the EMV data, which may be null.
	 */
	RedCLSReadPrivateCardResponse(String tipoTarjetaPrivada, String pista1, String pista2,
								  boolean tarjetaPrivada, boolean decode, int modoCaptura, RedCLSDatosEMV datos)
	{
		this(tipoTarjetaPrivada, pista1, pista2, tarjetaPrivada, decode, modoCaptura);
		this.setDatosEMV(datos);
	}

	RedCLSReadPrivateCardResponse(Parcel in) {
		super(in);
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The write order here must match readFromParcel exactly, after the superclass fields.
		// Adding or reordering a field on one side only corrupts every later read.
		dest.writeInt(getModoCaptura());
		dest.writeString(getTipoTarjetaPrivada());
		dest.writeString(getPista1());
		dest.writeString(getPista2());
		// The boolean is stored as 1 or 0. Any other int read back counts as false.
		dest.writeInt(tarjetaPrivada ? 1 : 0);
		dest.writeParcelable(getDatosEMV(), flags);
	}
	
	/**
	 * Reads in the same order as writeToParcel, after the superclass constructor has consumed its
	 * own fields.
	 */
	private void readFromParcel(Parcel in) {
		this.setModoCaptura(in.readInt());
		this.setTipoTarjetaPrivada(in.readString());
		this.setPista1(in.readString());
		this.setPista2(in.readString());
		this.setTarjetaPrivada(in.readInt() == 1 ? true : false);
		this.setDatosEMV(
				(RedCLSDatosEMV)in.readParcelable(RedCLSDatosEMV.class.getClassLoader()));
	}
	
	public static final Parcelable.Creator<RedCLSReadPrivateCardResponse> CREATOR 
			= new Parcelable.Creator<RedCLSReadPrivateCardResponse>() {
		public RedCLSReadPrivateCardResponse createFromParcel(Parcel in) {
			return new RedCLSReadPrivateCardResponse(in);
		}

		public RedCLSReadPrivateCardResponse[] newArray(int size) {
			return new RedCLSReadPrivateCardResponse[size];
		}
	};
	
	@Override
	public String toString() {
		// If building the full text throws, the fallback repeats the same fields without datosEMV.
		try{
		return "RedCLSReadPrivateCardResponse{" +
				"tipoTarjetaPrivada=" + getTipoTarjetaPrivada() +
				", tarjetaPrivada=" + isTarjetaPrivada() +
				", pista1=" + getPista1()+
				", pista2=" + getPista2()+
				", modoCaptura=" + getModoCaptura()+
				", datosEMV=" + getDatosEMV()+
				'}';
		}catch (Exception e){
			return "RedCLSReadPrivateCardResponse{" +
					"tipoTarjetaPrivada=" + getTipoTarjetaPrivada() +
					", tarjetaPrivada=" + isTarjetaPrivada() +
					", pista1=" + getPista1()+
					", pista2=" + getPista2()+
					", modoCaptura=" + getModoCaptura()+
					'}';
		}
	}
}
