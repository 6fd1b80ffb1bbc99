package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.RedCLSGenericLibraryResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSMerchantData;
import es.lorlavan.paysys.clientServicesSSM.RedCLSUser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que contiene los campos devueltos del servidor tras la solicitud de login de la capa de negocio
 */
public class RedCLSLoginTransLoginResponse extends RedCLSGenericLibraryResponse implements Serializable {
	private static final String TAG = "RedCLSLoginTransLoginResponse";

	// String del json retornado por el login
	private static final String TERMINAL_ID_DB = "terminalId";
	private static final String USER_TYPE = "tipoUsuario";
	
	private static final String MERCHANT_LIST = "listaComercios";
	private static final String TERMINAL_LIST = "listaTerm";
	
	private static final String MERCHANT_NAME_COMPLETE = "nombreOficial";
	private static final String MERCHANT_NAME_REDUCED = "nombreReducido";
	private static final String MERCHANT_MERCHANT_KEY = "claveComercio";
	private static final String MERCHANT_TYC_ACCEPTED = "terminosAceptados";
	
	private static final String N_SERIE = "n_serie";
	private static final String TPV_TYPE = "tipoTpv";
	private static final String MERCHANT_KEY = "claveCom";
	private static final String MERCHANT_KEY256="claveComSHA256";
	
	private static final String CSB = "csb";
	private static final String FUC = "fuc";
	private static final String TERMINAL = "terminal";
	private static final String TYPE = "tipo";
	private static final String MERCHANT_NAME = "nomCom";
	private static final String CITY = "ciudad";
	private static final String SERVICES_MERCHANT = "servicios";
	private static final String BLUETOOTH_ID = "idBluetooth";
	private static final String CURRENCY = "moneda";
	private static final String LOGKEY = "claveLog";
	private static final String CURRENCY_CODE = "cod_moneda";
	private static final String MANUFACTURER = "fabr";
	private static final String MODEL = "model";
	private static final String SERNUM = "serNum";
	private static final String PINPAD_TYPE = "tipoPinPad";
	private static final String VERS_PUP = "versPUP";

	private static final String TYC_VERSION_ID_DB = "versionTYC";
	private static final String TYC_URL_DB = "urlTYC";
	
	/**
	 * Es el getContext de la actividad. Lo que se le debe pasar a la librería.
	 */
	private Context context = null;
	/**
	 * Id del terminal del response de la petición de login.
	 */
	private String terminalIdDb = "";
	/**
	 * Tipo de usuario
	 */
	private Integer userType = -1;

	/**
	 * Lista de csb.
	 */
	private List<String> csbList = null;
	/**
	 * Lista de todos los comercios.
	 */
	private List<RedCLSMerchantData> merchantList = null;

	// Datos adicionales
	private String versionTYC;
	private String urlTYC;


	/**
	 * Context is stored so that every RedCLSUser built while parsing terminals receives it.
	 */
	public RedCLSLoginTransLoginResponse (Context context) {
		super();
		setContext(context);
	}
	/**
	 * Cuando salta una excepción en la aplicacion se devuelve este objeto 
	 * @param context: contexto que se debe pasar a la librería de red.
	 * @param e: excepción recibida
	 */
	public RedCLSLoginTransLoginResponse (Context context,  RedCLSProcesoErroneoException e) {
		// With a null exception, code and desc keep the superclass defaults.
		super();
		setContext(context);
		if (e != null){
			setCode(e.getErrorCode());
			setDesc(e.getMsgReturn());
		}
	}	
	
	/**
	 * The context is set before parsing because getJsonArrayListTerminal passes it to each
	 * RedCLSUser.
	 */
	public RedCLSLoginTransLoginResponse (JSONObject jsonObject, Context context) {
		super();
		setContext(context);
		getDataFromJson(jsonObject);
	}

	/** 
	 * Función que recoge los datos del JSON y los guarda en la clase. Carga todos los datos de la clase, es decir:
	 *  - Datos de esta clase
	 *  - Los datos de la clase heredada: RedCLSGenericLibraryResponse ==> al llamar a este método el jsonObject debe ser el jsonObject total y no el json interior.
	 */
	@Override
	public void getDataFromJson (JSONObject jsonObject) {
		// The superclass reads its own fields, such as code and desc, from the same top-level
		// object, so the whole response must be passed here and not an inner node.
		super.getDataFromJson (jsonObject);
		
        // Each key is optional; a missing key keeps the field default: "" for terminalIdDb, null
        // for the lists and TYC fields.
        if (jsonObject.has(TERMINAL_ID_DB)){
        	setTerminalIdDb(RedCLSJSONParser.getJsonString(jsonObject, TERMINAL_ID_DB));
        }
		if (jsonObject.has(MERCHANT_LIST)) {
			setMerchantList(getJsonArrayListMerchant(jsonObject, MERCHANT_LIST));
		}
		if (jsonObject.has(TYC_URL_DB)) {
			setUrlTYC(RedCLSJSONParser.getJsonString(jsonObject, TYC_URL_DB));
		}
		if (jsonObject.has(TYC_VERSION_ID_DB)) {
			setVersionTYC(RedCLSJSONParser.getJsonString(jsonObject, TYC_VERSION_ID_DB));
		}
		if (jsonObject.has(USER_TYPE)) {
			String usertype = RedCLSJSONParser.getJsonString(jsonObject, USER_TYPE);
			// A non-numeric tipoUsuario is ignored and userType stays -1.
			if (RedCLSiTPVPCUtils.isNumeric(usertype)) {
				setUserType((Integer.parseInt(usertype)));
			}
		}
	}
	/**
	 * Devuelve un JSONObject con el error. 
	 */
	public JSONObject getJSonFronDataError(){
		// The JSONException is swallowed, so a partially filled object may be returned.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("code", this.getCode());
			jsonObject.put("desc", this.getDesc());
		} catch (JSONException e) {
		}
		return jsonObject;
	}
	
	/**
	 * @return the urlTYC
	 */
	public String getUrlTYC() {
		return urlTYC;
	}
	/**
	 * @param urlTYC the urlTYC to set
	 */
	private void setUrlTYC(String urlTYC) {
		this.urlTYC = urlTYC;
	}
	/**
	 * @return the versionTYC
	 */
	public String getVersionTYC() {
		return versionTYC;
	}
	/**
	 * @param versionTYC the versionTYC to set
	 */
	private void setVersionTYC(String versionTYC) {
		this.versionTYC = versionTYC;
	}

	
	/**
	 * Obtiene el objeto completo de Comercio para JSON
	 */
	protected List<RedCLSMerchantData> getJsonArrayListMerchant (JSONObject jsonObject, String mKey) {
		// An absent key or a null value gives an empty list; null is returned only when the outer
		// JSONException is caught.
		List<RedCLSMerchantData> list = new ArrayList<RedCLSMerchantData> ();
		try {
			if (!jsonObject.has(mKey)){
				return list;
			}
			if (jsonObject.get(mKey) == null){
				return list;
			}
			// If the array or any element is not valid, the merchants parsed so far are kept and
			// the rest are dropped.
			try {
				JSONArray jsonObjectMerchantArray = jsonObject.getJSONArray(mKey);
				for (int i = 0; i < jsonObjectMerchantArray.length(); ++i) {
					String merchantKey = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(i),
							MERCHANT_MERCHANT_KEY);
					List<RedCLSTerminalData> lTerm = getJsonArrayListTerminal
							(jsonObjectMerchantArray.getJSONObject(i), TERMINAL_LIST, merchantKey);
					String merchantName = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(i),
							MERCHANT_NAME_COMPLETE);
					String merchantNameReduced = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(i),
							MERCHANT_NAME_REDUCED);
					// Boolean.parseBoolean yields false for anything other than "true"
					// (case-insensitive), including null.
					boolean termAccepted = Boolean.parseBoolean
							(RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(i), MERCHANT_TYC_ACCEPTED));
					// The name and key are attached only when both names are present; otherwise
					// the merchant carries only its terminals and the terms flag.
					if (merchantName != null && merchantNameReduced != null){
						list.add (new RedCLSMerchantData("", null, lTerm, merchantName, merchantNameReduced, merchantKey, termAccepted));
					}
					else {
						list.add (new RedCLSMerchantData("", null, lTerm, termAccepted));
					}
				}
			}
			catch (JSONException e) {
				// No se encontró la lista
			}
		} catch (JSONException e) {
			Log.e (TAG, "Exception parsing the JSON - MerchantList", e);
			return null;
		}
		return list;
	}
	
	/**
	 * Obtiene la lista de terminales
	 */
	protected List<RedCLSTerminalData> getJsonArrayListTerminal (JSONObject jsonObject, String mKey, String merchantKey) {
		JSONArray jsonObjectMerchantArray;
		// A missing listaTerm or a bad element stops the loop, leaving the terminals parsed so
		// far.
		List<RedCLSTerminalData> list = new ArrayList<RedCLSTerminalData> ();
		try {
			jsonObjectMerchantArray = jsonObject.getJSONArray(mKey);
			for (int j = 0; j < jsonObjectMerchantArray.length(); ++j) {
				String fuc = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), FUC);
				String model = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), MODEL);
				String city = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), CITY);
				String logKey = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), LOGKEY);
				Integer currency = RedCLSJSONParser.getJsonInt(jsonObjectMerchantArray.getJSONObject(j), CURRENCY);
				String tpvType = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), TPV_TYPE);
				String pinPadType = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), PINPAD_TYPE);
				String serNum = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), SERNUM);
				ArrayList<String> serviceList = null;
				serviceList = RedCLSJSONParser.getJsonArrayListString (jsonObjectMerchantArray.getJSONObject(j),
						SERVICES_MERCHANT);
				String nSerie = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), N_SERIE);
				String terminal = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), TERMINAL);
				String manufacturer = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), MANUFACTURER);
				String merchantName = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), MERCHANT_NAME);
				Integer type = RedCLSJSONParser.getJsonInt(jsonObjectMerchantArray.getJSONObject(j), TYPE);
				String csb = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), CSB);
				String merchantKeyTerm = "";
				// El tipo 2 usa la clave de comercio sin SHA256
				if (type.intValue() == 2){
					merchantKeyTerm = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), MERCHANT_KEY);
				}
				else{
					// Any type other than 2 reads the SHA-256 variant of the merchant key.
					merchantKeyTerm = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), MERCHANT_KEY256);
				}
				String currencyCode = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), CURRENCY_CODE);
				String bluetoothId = RedCLSJSONParser.getJsonString(jsonObjectMerchantArray.getJSONObject(j), BLUETOOTH_ID);
				list.add (new RedCLSTerminalData (fuc, model, city, logKey, currency.intValue(), 
						tpvType, pinPadType, serNum,
						serviceList, nSerie, terminal, manufacturer,
						merchantName, type.intValue(), csb,	merchantKeyTerm, currencyCode, bluetoothId, "",
						new RedCLSUser(context, fuc), merchantKey));
			}
		} catch (JSONException e) {
			Log.e (TAG, "Exception parsing the JSON - TerminalList", e);
		}
		return list;
	}	
	
	/**
	 * @return the terminalIdDb
	 */
	public String getTerminalIdDb () {
		return terminalIdDb;
	}

	/** 
	 * @param terminalIdDb the terminalIdDb to set
	 */
	protected void setTerminalIdDb (String terminalIdDb) {
		this.terminalIdDb = terminalIdDb;
	}
	
	/**
	 * csbList is never filled by this class and stays null.
	 */
	protected List<String> getCsbList () {
		return csbList;
	}
	
	protected void setUserType (Integer userType) {
		this.userType = userType;
	}

	public Integer getUserType () {
		return userType;
	}

	/**
	 * @return the merchantList
	 */
	public List<RedCLSMerchantData> getMerchantList () {
		return merchantList;
	}

	/** 
	 * @param merchantList the merchantList to set
	 */
	protected void setMerchantList (List<RedCLSMerchantData> merchantList) {
		this.merchantList = merchantList;
	}

	private Context getContext () {
		return context;
	}

	private void setContext (Context context) {
		this.context = context;
	}
	
	/**
	 * Función que recorre toda la lista de merchanteData para incluir el identificador de sesión en cada uno de los
	 * objetos RedCLSTerminalData
	 */
	public void setJsession (String jsession){
		if (merchantList != null) {
			for (RedCLSMerchantData merchantData: merchantList) {
				// Obtengo los terminales
				List<RedCLSTerminalData> terminalList = merchantData.getTerminalList();
				for (RedCLSTerminalData terminalData: terminalList) {
					// Obtengo el usuario
					RedCLSUser user = terminalData.getUser();
					user.setJsession(jsession);
				}	
			}
		}
	}
	
	@Override
	public String toString () {
		final StringBuffer sb = new StringBuffer("RedCLSLoginTransLoginResponse{");
		// Printing the context relies on its own toString.
		sb.append("context=").append(context);
		sb.append(", terminalIdDb='").append(terminalIdDb).append('\'');
		sb.append(", userType=").append(userType);
		sb.append(", csbList=").append(csbList);
		sb.append(", merchantList=").append(merchantList);
		sb.append(", code=").append(getCode());
		sb.append(", desc=").append(getDesc());
		sb.append('}');
		return sb.toString();
	}

	
	
}
