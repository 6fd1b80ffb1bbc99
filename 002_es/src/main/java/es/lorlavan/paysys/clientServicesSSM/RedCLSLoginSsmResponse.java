package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que contiene la resupuesta a un login de SSM.
 * 
 */
public class RedCLSLoginSsmResponse extends RedCLSGenericLibraryResponse implements Parcelable {
	
	/*
	 * Constantes para JSON para analizar los datos recibidos del servicio de login
	 */
	private static final String TERMINAL_ID_DB = "terminalId";

	// Numero de dias para la caducidad
	private static final String DAYS_EXPIRE = "diasCad";

	// Tipo de usuario: 2 == comercio / 3 == terminal
	private static final String USER_TYPE = "tipoUsuario";
	// Lista de CSB del usuario
	private static final String CSB_LIST = "listaCsb";
	// Lista de Comercios asociados al usuario y sus terminales
	private static final String MERCHANT_LIST = "listaComercios";

	// Version de los terminos y condiciones
	private static final String TYC_VERSION_ID_DB = "versionTYC";
	
	// url de los term y condiciones
	private static final String TYC_URL_DB = "urlTYC";
	
	private static final String FUC_MERCHANT = "id";
	
	private static final String SERVICES_MERCHANT = "servicios";
	// Lista de terminales del comercio
	private static final String TERMINAL_LIST = "listaTerm";
	// Nombre oficial
	private static final String MERCHANT_NAME_COMPLETE = "nombreOficial";
	// Nombre reducido
	private static final String MERCHANT_NAME_REDUCED = "nombreReducido";
	// Clave cifrada del comercio; una vez descifrada se pasa a cada terminal
	private static final String MERCHANT_MERCHANT_KEY = "claveComercio";
	// indica si los términos y condiciones han sido aceptados
	private static final String MERCHANT_TYC_ACCEPTED = "terminosAceptados";

	// FUC del comercio al que pertenece el terminal
	private static final String FUC = "fuc";

	// Modelo de datafono
	private static final String MODEL = "model";
	// Ciudad del comercio
	private static final String CITY = "ciudad";
	// Clave de la tecla log del datafono
	private static final String LOGKEY = "claveLog";
	// Moneda que esta permitada para realizar operaciones
	private static final String CURRENCY = "moneda";
	// Tipo de datafono
	private static final String TPV_TYPE = "tipoTpv";
	// Tipo de teclado
	private static final String PINPAD_TYPE = "tipoPinPad";
	private static final String SERNUM = "serNum";
	// Versiion PUP disponible
	private static final String VERS_PUP = "versPUP";
	// Servicios disponibles para este terminal
	private static final String SERVICES = "servicios";
	// Numero de serie del terminal
	private static final String N_SERIE = "n_serie";
	// numero de terminal
	private static final String TERMINAL = "terminal";
	// Fabricante del terminal
	private static final String MANUFACTURER = "fabr";
	// Nombre reducido o de trabajo del comercio
	private static final String MERCHANT_NAME = "nomCom";
	// Tipo de usuario, 2 == comercio, 3 == Terminal
	private static final String TYPE = "tipo";
	// CSB del usuario
	private static final String CSB = "csb";
	// Clave cifrada del comercio, se descifra cuando el tipo es comercio
	private static final String MERCHANT_KEY = "claveCom";
	// Clave del comercio en SHA256, usada cuando el tipo no es comercio
	private static final String MERCHANT_KEY256 = "claveComSHA256";
	// Codigo de moneda del terminal
	private static final String CURRENCY_CODE = "cod_moneda";
	// Id del bluetooth
	private static final String BLUETOOTH_ID = "idBluetooth";
	
	
	/** Constante para tipo de usuario comercio. */
	public static final int MERCHANT_USER = 2;
	/** Constante para tipo de usuario terminal. */
	public static final int TERMINAL_USER = 3;
	
	// Atributos del modelo
	private String user = "";
	private String pwd = "";
	private Context context = null;
	private String terminalIdDb = "";
	private Integer daysExpire = -1;
	private Integer userType = -1;
	private List<String> csbList = null;
	private List<RedCLSMerchantData> merchantList = null;
	private String versionTYC;
	private String urlTYC;
	
	private static final String TAG = "RedCLSLoginSsmResponse";
	
	
	/**
	 * Constructor.
	 * @param pwd
	 * @param context
	 */
	protected RedCLSLoginSsmResponse(String pwd, Context context, String us) {
		setPwd(pwd);
		setContext(context);
		setUser(us);
	}
	
	/**
	 * Constructor.
	 */
	public RedCLSLoginSsmResponse() {
	}
	
	/**
	 * Constructor.
	 * @param parcel
	 */
	public RedCLSLoginSsmResponse(Parcel parcel) {
		String[] data = new String[5];
		parcel.readStringArray(data);
		this.user = data[0];
		this.pwd = data[1];
		this.terminalIdDb = data[2];
		this.versionTYC = data[3];
		this.urlTYC = data[4];
		
		int[] data2 = new int[2];
		parcel.readIntArray(data2);
		this.daysExpire = data2[0];
		this.userType = data2[1];
		
		this.csbList = parcel.readArrayList(String.class.getClassLoader());
		List<RedCLSMerchantData> merchantList = new ArrayList<RedCLSMerchantData>();
		parcel.readList(merchantList, RedCLSMerchantData.class.getClassLoader());
		this.merchantList = merchantList;
	}
	
	/**
	 * Constructor desde los datos de un terminal.
	 * @param terminalData
	 * @param merchKey 
	 */
	public RedCLSLoginSsmResponse(RedCLSTerminalData terminalData, String merchKey) {
		merchantList = new ArrayList<RedCLSMerchantData>();
		List<RedCLSTerminalData> list = new ArrayList<RedCLSTerminalData>();
		list.add(terminalData);
		RedCLSMerchantData merch = new RedCLSMerchantData(terminalData.getFuc(), null, list, terminalData.getMerchantName(), terminalData.getMerchantName(), merchKey, false);
		merchantList.add(merch);
		setCode(0);
		setDesc("Operación realizada correctamente");
	}
	
	/**
	 * Constructor a partir de un error Erroneo.
	 * @param e 
	 */
	public RedCLSLoginSsmResponse(RedCLSProcesoErroneoException e) {
		setCode(e.getErrorCode());
		setDesc(e.getMsgReturn());
	}
	
	/**
	 *  Constructor a partir de la respuesta al login transparente.
	 * @param decLoginData
	 */
	public RedCLSLoginSsmResponse(RedCLSLoginTransLoginResponse decLoginData) {
		this.terminalIdDb = decLoginData.getTerminalIdDb();
		this.versionTYC = decLoginData.getVersionTYC();
		this.urlTYC = decLoginData.getUrlTYC();
		
		// tipo = 2 => comercio y 3 => terminal
		this.userType = decLoginData.getUserType();
		
		this.merchantList = decLoginData.getMerchantList();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeStringArray(new String[] {this.user, this.pwd, this.terminalIdDb, this.versionTYC, this.urlTYC});
		parcel.writeIntArray(new int[] {this.daysExpire, this.userType});
		parcel.writeList(csbList);
		parcel.writeList(merchantList);
	}

	
	// Converting the object to String.
	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append("Expire: " + getDaysExpire())
				.append("\nUser Type: " + getUserType())
				.append("\nCode: " + getCode())
				.append("\nDesc: " + getDesc())
				.append("\nOperation: " + getOperation());

		return stringBuilder.toString();
	}

	@Override
	public void getDataFromJson(JSONObject jObj) {
		super.getDataFromJson(jObj);
		try {
			setTerminalIdDb(RedCLSJSONParser.getJsonString(jObj, TERMINAL_ID_DB));
			setDaysExpire(RedCLSJSONParser.getJsonInt(jObj, DAYS_EXPIRE));
			if (jObj.has(CSB_LIST)) {
				Object cv = jObj.get(CSB_LIST);
				setCsbList(RedCLSJSONParser.getJsonArrayListString(jObj, CSB_LIST));
			}
			if (jObj.has(MERCHANT_LIST)) {
				List<RedCLSMerchantData> list = getJsonArrayListMerchant(jObj, MERCHANT_LIST);
				setMerchantList(list);
			}
			
			setUrlTYC(RedCLSJSONParser.getJsonString(jObj, TYC_URL_DB));
			setVersionTYC(RedCLSJSONParser.getJsonString(jObj, TYC_VERSION_ID_DB));
			
			Object value = jObj.get(USER_TYPE);
			 if (value instanceof Integer) {
			    setUserType(RedCLSJSONParser.getJsonInt(jObj, USER_TYPE));
			 } else if (value instanceof String){
				 String userTypeString = RedCLSJSONParser.getJsonString(jObj, USER_TYPE);
				 if (RedCLSiTPVPCUtils.isNumeric(userTypeString)) {
					setUserType(Integer.parseInt(userTypeString)); 
				 } 
			 }
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Método para obtener una lista de comercios desde un JSON
	 * @param obj
	 * @param list
	 * @return list
	 */
	private List<RedCLSMerchantData> getJsonArrayListMerchant(JSONObject obj, String list) {
		List<RedCLSMerchantData> listMerch = new ArrayList<RedCLSMerchantData>();
		JSONArray jArray;

		try {
			jArray = obj.getJSONArray(list);
			for (int i = 0; i < jArray.length(); i++) {
				// Proceso todos los elementos
				String merchKey = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), MERCHANT_MERCHANT_KEY);
				if (merchKey != null && !merchKey.equalsIgnoreCase("null")) {
					merchKey = processMerchantKey(RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), MERCHANT_MERCHANT_KEY));
				}
				String fuc = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), FUC_MERCHANT);
				List<String> listServices = RedCLSJSONParser.getJsonArrayListString(jArray.getJSONObject(i), SERVICES_MERCHANT);
				List<RedCLSTerminalData> listTer = getJsonArrayListTerminal(jArray.getJSONObject(i), TERMINAL_LIST, merchKey);
				String merchantNameComplete = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), MERCHANT_NAME_COMPLETE);
				String merchantNameReduced = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), MERCHANT_NAME_REDUCED);
				boolean accepted = Boolean.valueOf(RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), MERCHANT_TYC_ACCEPTED));
				
				if (merchantNameComplete != null && merchantNameReduced != null && merchKey != null) {
					listMerch.add(
							new RedCLSMerchantData(fuc, listServices, listTer, merchantNameComplete, merchantNameReduced, merchKey, accepted));
				} else {
					listMerch.add(new RedCLSMerchantData(fuc, listServices, listTer, accepted));
				}
			}
		} catch (JSONException e) {
			listMerch = null;
		}

		return listMerch;
	}

	/**
	 * Metodo para obtener datos de los terminales.
	 * @param obj
	 * @param list
	 * @param merchKey
	 * @return List<RedCLSTerminalData>
	 */
	private List<RedCLSTerminalData> getJsonArrayListTerminal(JSONObject obj, String list, String merchKey) {
		List<RedCLSTerminalData> listTer = new ArrayList<RedCLSTerminalData>();
		JSONArray jArray;
		try {
			jArray = obj.getJSONArray(list);
			for (int i = 0; i < jArray.length(); i++) {
				// Proceso todos los elementos
				String fuc = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), FUC);
				String model = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), MODEL);
				String city = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), CITY);
				String logKey = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), LOGKEY);
				int currency = RedCLSJSONParser.getJsonInt(jArray.getJSONObject(i), CURRENCY);
				String tipoTpv = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), TPV_TYPE);
				String tipoPad = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), PINPAD_TYPE);
				String serNum = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), SERNUM);
				List<String> services = RedCLSJSONParser.getJsonArrayListString(jArray.getJSONObject(i), SERVICES);
				String nSerie = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), N_SERIE);
				String terminal = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), TERMINAL);
				String manufacturer = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), MANUFACTURER);
				String merchantName = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), MERCHANT_NAME);
				int type = RedCLSJSONParser.getJsonInt(jArray.getJSONObject(i), TYPE);
				String csb = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), CSB);
				String merchantKey = null;
				if (type == RedCLSLoginSsmResponse.MERCHANT_USER) {
					merchantKey = processMerchantKey(RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), MERCHANT_KEY));
				} else {
					merchantKey = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), MERCHANT_KEY256);
				}

				String currencyCode = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), CURRENCY_CODE);
				String idBluetooth = RedCLSJSONParser.getJsonString(jArray.getJSONObject(i), BLUETOOTH_ID);
				listTer.add(new RedCLSTerminalData(fuc, model, city, logKey, currency, 
						tipoTpv, tipoPad, serNum, services, nSerie, terminal, manufacturer, merchantName, type, csb, merchantKey, currencyCode, idBluetooth, getPwd(), new RedCLSUser(context, getUser()), merchKey));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Exception parsing the JSON - TerminalList", e);
		}
		
		return listTer;
	}

	/**
	 * Metodo para obtener los datos de la clave del comercio.
	 * @param data
	 * @return clear mechant key
	 */
	private String processMerchantKey(String data) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
			.append(RedCLSConfigurationLibrary.getAppLicense())
			.append(RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(getContext()))
			.append(RedCLSClientServicesSSMUtils.getAppBundle(getContext()))
			.append(RedCLSUserInfoManager.getInfo(getContext(), getUser()).getCodAct())
			.append(getPwd());
		
	    // Descifrar la clave del comercio con los datos del usuario y su contraseña
	    String merchantKeyDec = RedCLSCifradoUtil.decipherTdes(data, stringBuilder.toString());
	    return merchantKeyDec;
	}
	
	// Getters & Setters
	protected String getTerminalIdDb() {
		return terminalIdDb;
	}

	protected void setTerminalIdDb(String terminalIdDb) {
		this.terminalIdDb = terminalIdDb;
	}

	protected List<String> getCsbList() {
		return csbList;
	}

	protected void setCsbList(ArrayList<String> list) {
		this.csbList = list;
	}

	public Integer getDaysExpire() {
		return daysExpire;
	}

	protected void setDaysExpire(Integer daysExpire) {
		this.daysExpire = daysExpire;
	}

	public Integer getUserType() {
		return userType;
	}

	protected void setUserType(Integer userType) {
		this.userType = userType;
	}

	public List<RedCLSMerchantData> getMerchantList() {
		return merchantList;
	}

	protected void setMerchantList(List<RedCLSMerchantData> merchantList) {
		this.merchantList = merchantList;
	}

	private String getUser() {
		return user;
	}

	protected String getPwd() {
		return pwd;
	}

	private Context getContext() {
		return context;
	}

	// creator
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public RedCLSLoginSsmResponse createFromParcel(Parcel parcel) {
			return new RedCLSLoginSsmResponse(parcel);
		}

		public RedCLSLoginSsmResponse[] newArray(int i) {
			return new RedCLSLoginSsmResponse[i];
		}
	};

	private void setUser(String us) {
		this.user = us;
	}

	private void setPwd(String pwd) {
		this.pwd = pwd;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	public String getUrlTYC() {
		return urlTYC;
	}

	private void setUrlTYC(String urlTYC) {
		this.urlTYC = urlTYC;
	}

	public String getVersionTYC() {
		return versionTYC;
	}

	private void setVersionTYC(String versionTYC) {
		this.versionTYC = versionTYC;
	}

	/**
	 * Actualiza el JSESSION que se debe utilizar en todas las peticiones.
	 * @param jsession
	 */
	protected void setJsession(String jsession) {
		super.setSession(jsession);
		if (merchantList != null) {
			for (RedCLSMerchantData merch : merchantList) {
				for (RedCLSTerminalData terminalData : merch.getTerminalList()) {
					terminalData.getUser().setJsession(jsession);
				}
			}
		}
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer("RedCLSLoginSsmResponse{");
		sb.append("user='").append(user).append('\'');
		sb.append(", pwd='").append(pwd != null ? "****" : null).append('\'');
		sb.append(", terminalIdDb='").append(terminalIdDb).append('\'');
		sb.append(", daysExpire=").append(daysExpire);
		sb.append(", userType=").append(userType);
		sb.append(", csbList=").append(csbList);
		sb.append(", merchantList=").append(merchantList);
		sb.append(", code=").append(getCode());
		sb.append(", desc=").append(getDesc());
		sb.append('}');
		return sb.toString();
	}

}
