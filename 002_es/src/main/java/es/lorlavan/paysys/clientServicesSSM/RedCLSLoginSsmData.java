/*
 * Builds the SSM login request. The constructor may first remove the user's stored preferences and
 * store a dc of -1, setting RedCLSMerchantConfigurationManager.context as shared static state on
 * the way. It then loads the user info, demo or regular as chosen by
 * RedCLSEnrollmentLibrary.isLoginDemo, and fills the request fields from it and from the library
 * configuration. generateXML checks those fields, hashes them with the license, device id, bundle
 * and activation code into the hc element and emits the login XML, returning null when a field is
 * missing or the hash fails.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.SharedPreferences;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;

import java.io.File;

class RedCLSLoginSsmData extends RedCLSGenericLibraryData{
	
	
	/**
	 * Instance field, so each object builds it from its runtime class name; it tags the error log
	 * in setPwd and is printed by toString.
	 */
	private final String TAG = getClass().getName();
	
	public RedCLSLoginSsmData(RedCLSLoginData loginData, boolean isCachedOperation){
		super(); 
		
		String prefFileName = RedCLSMerchantConfigurationManager.getPrefNameFromUserName(loginData.getUser());
		File sharesPrefDir = new File(loginData.getContext().getApplicationInfo().dataDir,"shared_prefs");
		if(sharesPrefDir.exists() && sharesPrefDir.isDirectory()){
			// The file checked is dataDir/shared_prefs/<prefFileName>.xml; a cached operation
			// keeps the existing preferences even when that file exists.
			if(new File(sharesPrefDir.getPath()+"/"+prefFileName+".xml").exists() && !isCachedOperation){
				// If preferences already exist for this user, remove them and reset the dc to -1
				// so that a new login against the SSM is forced
				RedCLSMerchantConfigurationManager.context = loginData.getContext();
				// RedCLSMerchantConfigurationManager.context is assigned just above, before this
				// call, and stays set afterwards as shared static state.
				RedCLSMerchantConfigurationManager.removeUserPrefs(loginData.getUser());
				prefFileName = RedCLSMerchantConfigurationManager.getPrefNameFromUserName(loginData.getUser());
				// The preferences are reopened through getEncryptedSharedPrefs under the name
				// computed again after removal.
				SharedPreferences sharedPref = RedCLSMerchantConfigurationManager.getEncryptedSharedPrefs(loginData.getContext(), prefFileName);
		        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
		    	preferencesEditor.putInt("dc", -1);

		    	// apply updates the in-memory preferences at once and writes them to disk in the
		    	// background.
		    	preferencesEditor.apply();
			}
		}
					
		RedCLSUserInfo currUserInfo = null;		
		if(RedCLSEnrollmentLibrary.isLoginDemo){
			currUserInfo = RedCLSUserInfoManager.getInfoDemo(loginData.getContext(), loginData.getUser());
		}else{
			currUserInfo = RedCLSUserInfoManager.getInfo(loginData.getContext(), loginData.getUser());
		}
		
		// When no user info is found, every field keeps its initial value (null, dc -1), so
		// isParametersValid fails and generateXML returns null.
		if(currUserInfo!=null){
			this.setContext(loginData.getContext());
			this.setUserId(currUserInfo.getUserId());
			// The user id is passed in because setPwd hashes the password followed by that id; the
			// plain password is never stored.
			this.setPwd(loginData.getPass(), currUserInfo.getUserId());
			this.setTerId(currUserInfo.getTerId());
			this.setAppId(currUserInfo.getAppId());
			this.setVerSdk(RedCLSConfigurationLibrary.getVerSdk());
			this.setVerApp(RedCLSClientServicesSSMUtils.getVerApp(getContext()));
			this.setOperativeSystem(RedCLSClientServicesSSMUtils.getOperativeSystem());
			// A negative value returned here makes isParametersValid reject the request.
			this.setControlDigit(currUserInfo.getNextDC(getContext()));
			this.setActivationCode(currUserInfo.getCodAct());
		}
	}

	/**
	 * Field initializers run after super() and before the constructor body, so declaring them
	 * below the constructor does not overwrite the values it sets.
	 */
	private String userId = null;
	
	private String pwd = null;
	
	private String terId = null;
	
	private String appId = null;
	
	private String verSdk = null;
	
	private String verApp = null;
	
	private String operativeSystem = null;
	
	private int controlDigit = -1;
	
	private String activationCode = null;

	@Override
	public String generateXML() {
		String hash;

		// Se validan los parametros de entrada
		if (!isParametersValid()) {
			return null;
		}

		// The activation code is not written to the XML; it only enters this hash.
		hash = generateSignature();

		StringBuilder sb = new StringBuilder();

		if (hash != null) {
			sb.append("<login>");
			sb.append("<userId>").append(getUserId()).append("</userId>");
			sb.append("<pwd>").append(getPwd()).append("</pwd>");
			sb.append("<terId>").append(getTerId()).append("</terId>");
			sb.append("<appId>").append(getAppId()).append("</appId>");
			sb.append("<verSdk>").append(getVerSdk()).append("</verSdk>");
			sb.append("<verApp>").append(getVerApp()).append("</verApp>");
			sb.append("<so>").append(getOperativeSystem()).append("</so>");
			sb.append("<dc>").append(getControlDigit()).append("</dc>");
			sb.append("<hc>").append(hash).append("</hc>");
			sb.append("</login>");
		} else {
			return null;
		}

		return sb.toString();
	}

	/**
	 * Valida los parametros necesarios para la comprobacion de activacion del
	 * sistema.
	 * 
	 * @return Devuelve true si todos los parametros son aceptados. False en
	 *         caso contrario.
	 */
	boolean isParametersValid() {
		// Example: an activationCode of null, or a dc left at its default of -1, makes this false
		// and generateXML returns null before hashing.
		return ((getUserId() != null) && (getPwd() != null) && (getTerId() != null) && (getAppId() != null)
				&& (getVerSdk() != null) && (getVerApp() != null) && (getOperativeSystem() != null)
				&& (getControlDigit() >= 0) && (getActivationCode() != null));
	}

	/**
	 * The hashed string joins, with no separators, the eight values sent in element order, then
	 * the license, device id, bundle, activation code and the hashed password a second time.
	 */
	private String generateSignature() {
		String hash;
		StringBuilder sb = new StringBuilder();

		sb.append(getUserId());
		sb.append(getPwd());
		sb.append(getTerId());
		sb.append(getAppId());
		sb.append(getVerSdk());
		sb.append(getVerApp());
		sb.append(getOperativeSystem());
		sb.append(getControlDigit());
		sb.append(RedCLSConfigurationLibrary.getAppLicense());
		sb.append(RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(getContext()));
		sb.append(RedCLSClientServicesSSMUtils.getAppBundle(getContext()));
		sb.append(getActivationCode());
		sb.append(getPwd());
		
		
		try {
			hash = RedCLSCifradoUtil.SHA(sb.toString());
		} catch (RedCLSCifradoException e) {
			// A failed hash yields null, which generateXML turns into a null request.
			hash = null;
		}

		return hash;
	}
	
	
	private void setPwd(String pwd, String userId) {
		StringBuilder pwdParam = new StringBuilder();
		pwdParam.append(pwd).append(userId);
		
		String newPrd = null;
		
		try {
			// Example: pass "1234" with userId "U1" hashes the string "1234U1".
			newPrd = RedCLSCifradoUtil.SHA(pwdParam.toString());
		} catch (RedCLSCifradoException e) {
			Log.e(TAG, "Exception: Imposible setPwd");
			// A null pwd is later rejected by isParametersValid, so the request is never built.
			newPrd=null;
		}
		
		this.pwd = newPrd;
	}

	String getUserId() {
		return userId;
	}

	void setUserId(String userId) {
		this.userId = userId;
	}

	String getTerId() {
		return terId;
	}

	void setTerId(String terId) {
		this.terId = terId;
	}

	String getAppId() {
		return appId;
	}

	void setAppId(String appId) {
		this.appId = appId;
	}

	String getVerSdk() {
		return verSdk;
	}

	void setVerSdk(String verSdk) {
		this.verSdk = verSdk;
	}

	String getVerApp() {
		return verApp;
	}

	void setVerApp(String verApp) {
		this.verApp = verApp;
	}

	int getControlDigit() {
		return controlDigit;
	}

	void setControlDigit(int controlDigit) {
		this.controlDigit = controlDigit;
	}

	String getPwd() {
		return pwd;
	}

	String getOperativeSystem() {
		return operativeSystem;
	}

	void setOperativeSystem(String operativeSystem) {
		this.operativeSystem = operativeSystem;
	}
	
	protected String getActivationCode() {
		return activationCode;
	}

	protected void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	@Override
	public String toString() {
		// The printed pwd is the stored hash, not the password given to the constructor.
		return "RedCLSLoginSsmData [TAG=" + TAG + ", userId=" + userId + ", pwd=" + pwd + ", terId=" + terId
				+ ", appId=" + appId + ", verSdk=" + verSdk + ", verApp=" + verApp + ", operativeSystem="
				+ operativeSystem + ", controlDigit=" + controlDigit + ", activationCode=" + activationCode + "]";
	}
}
