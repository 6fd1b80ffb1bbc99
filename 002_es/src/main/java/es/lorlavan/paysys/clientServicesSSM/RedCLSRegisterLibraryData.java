/*
 * Builds the "registro" XML request that registers the library for a user, terminal and app. The
 * password is kept only as a SHA hash of password plus user id. An "hc" signature is a SHA over
 * the request fields plus the app license, device identifier, app bundle, activation code and the
 * hashed password again. generateXML returns null when a required field is missing, the control
 * digit is negative, or the signature cannot be computed.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;

class RedCLSRegisterLibraryData extends RedCLSGenericLibraryData {
	private String TAG = this.getClass().getName();

	private String userId = null;

	private String pwd = null;

	private String terId = null;

	private String appId = null;

	private String verSdk = null;

	private String verApp = null;
	private String operativeSystem = null;

	/**
	 * -1 fails the validity check; the constructor always sets it to 1.
	 */
	private int controlDigit = -1;

	private String activationCode = null;

	RedCLSRegisterLibraryData(Context context, String userId, String pwd,
                              String terId, String appId, String activationCode) {

		setContext(context);
		setUserId(userId);
		// userId is passed as well because it is part of the hashed text.
		setPwd(pwd, userId);
		setTerId(terId);
		setAppId(appId);
		setVerSdk(RedCLSConfigurationLibrary.getVerSdk());
		setVerApp(RedCLSClientServicesSSMUtils.getVerApp(context));
		setOperativeSystem(RedCLSClientServicesSSMUtils.getOperativeSystem());
		setControlDigit(1);
		setActivationCode(activationCode);
	}

	@Override
	public String generateXML() {
		// activationCode is not checked here; if it is null, the signature hashes the text "null"
		// in its place.
		if (!isParametersValid()) {

			return null;
		}

		// A null signature makes the method return null without building any XML.
		String hc = generateSignature();
		StringBuilder data = new StringBuilder();
		if (hc != null) {
			// Field values are appended without escaping, so any '<' or '&' in them goes into the
			// XML as is.
			data.append("<registro>");

			data.append("<userId>");
			data.append(getUserId());
			data.append("</userId>");

			data.append("<pwd>");
			data.append(getPwd());
			data.append("</pwd>");

			data.append("<terId>");
			data.append(getTerId());
			data.append("</terId>");

			data.append("<appId>");
			data.append(getAppId());
			data.append("</appId>");

			data.append("<verSdk>");
			data.append(getVerSdk());
			data.append("</verSdk>");

			data.append("<verApp>");
			data.append(getVerApp());
			data.append("</verApp>");

			data.append("<so>");
			data.append(getOperativeSystem());
			data.append("</so>");

			data.append("<dc>");
			data.append(getControlDigit());
			data.append("</dc>");

			data.append("<hc>");
			data.append(hc);
			data.append("</hc>");

			data.append("</registro>");
			return data.toString();

		}
		return null;

	}

	private boolean isParametersValid() {
		if (getUserId() == null || getPwd() == null || getTerId() == null
				|| getAppId() == null || getVerSdk() == null
				|| getVerApp() == null || getOperativeSystem() == null
                || getControlDigit() < 0) {
			return false;
		}
		return true;

	}

	private String generateSignature() {
		// The order of appends fixes the hashed text; reordering them, or dropping the second
		// getPwd, changes hc.
		StringBuilder data = new StringBuilder();
		data.append(getUserId());
		data.append(getPwd());
		data.append(getTerId());
		data.append(getAppId());
		data.append(getVerSdk());
		data.append(getVerApp());
		data.append(getOperativeSystem());
		data.append(getControlDigit());
		data.append(RedCLSConfigurationLibrary.getAppLicense());
		data.append(RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(getContext()));
		data.append(RedCLSClientServicesSSMUtils.getAppBundle(getContext()));
		data.append(getActivationCode());
		data.append(getPwd());

		String hc = null;
		try {
			hc = RedCLSCifradoUtil.SHA(data.toString());
		} catch (RedCLSCifradoException e) {
			hc = null;
		}
		return hc;
	}

	/**
	 * Stores SHA(pwd + userId). If hashing fails, pwd stays null, so isParametersValid fails and
	 * generateXML returns null. A null pwd is hashed as the text "null".
	 */
	private void setPwd(String pwd, String userId) {
		StringBuilder data = new StringBuilder();
		data.append(pwd);
		data.append(userId);
		String hashPwd = null;
		try {
			hashPwd = RedCLSCifradoUtil.SHA(data.toString());
		} catch (RedCLSCifradoException e) {
			Log.e(TAG, "Exception: Imposible setPwd");
		}

		this.pwd = hashPwd;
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

}
