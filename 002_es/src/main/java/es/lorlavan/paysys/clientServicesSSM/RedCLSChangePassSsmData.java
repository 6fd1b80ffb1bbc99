/*
 * Builds the SSM password-change request from the user's stored enrolment. The constructor gathers
 * everything once: the identifiers, the old password hashed with the user id, the new password
 * encrypted with key material that includes that hash, and the next control digit. generateXML
 * checks all of these fields and adds a hash over the fields plus the key material.
 */
package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSChangePassData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;

/**
 * Peticion de cambio de contrasena al SSM, con los datos del enrolamiento guardado del usuario.
 * La nueva contrasena viaja cifrada con 3DES con la misma clave que la clave del comercio.
 */
class RedCLSChangePassSsmData extends RedCLSGenericLibraryData {

	private final String TAG = getClass().getName();

	private String userId = null;
	private String pwd = null;
	private String newPwd = null;
	private String terId = null;
	private String appId = null;
	/**
	 * -1 means no control digit was obtained, and isParametersValid requires a value of zero or
	 * more.
	 */
	private int controlDigit = -1;
	private String activationCode = null;

	/**
	 * @param isCachedOperation si es false no se usa el enrolamiento guardado.
	 */
	RedCLSChangePassSsmData(RedCLSChangePassData data, boolean isCachedOperation) {
		setContext(data.getContext());
		if (!isCachedOperation) {
			// For a non-cached operation, the stored info for this user is removed before it is
			// read again on the next line.
			RedCLSUserInfoManager.removeInfo(data.getContext(), data.getUser());
		}
		RedCLSUserInfo userInfo = RedCLSUserInfoManager.getInfo(data.getContext(), data.getUser());
		// Without a stored user id every field stays null and the digit stays -1, so generateXML
		// returns null.
		if (userInfo != null && userInfo.getUserId() != null) {
			userId = userInfo.getUserId();
			terId = userInfo.getTerId();
			appId = userInfo.getAppId();
			activationCode = userInfo.getCodAct();
			try {
				// If hashing fails, pwd stays null and isParametersValid later rejects the
				// request.
				pwd = RedCLSCifradoUtil.SHA(data.getOldPass() + userId);
			} catch (RedCLSCifradoException e) {
				Log.e(TAG, "Exception: Imposible setPwd");
			}
			// pwd must already be set here, because keyMaterial appends it; the same material is
			// used again for hc.
			newPwd = RedCLSCifradoUtil.encryptTdes(data.getNewPass(), keyMaterial());
			controlDigit = userInfo.getNextDC(getContext());
		}
	}

	private String keyMaterial() {
		// Order matters: the same parts joined in a different order give a different 3DES key and
		// a different hc.
		return RedCLSConfigurationLibrary.getAppLicense()
				+ RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(getContext())
				+ RedCLSClientServicesSSMUtils.getAppBundle(getContext())
				+ activationCode + pwd;
	}

	boolean isParametersValid() {
		return userId != null && pwd != null && newPwd != null && terId != null && appId != null
				&& controlDigit >= 0;
	}

	@Override
	public String generateXML() {
		// Any missing field makes this return null instead of XML, so callers must check the
		// result before sending.
		if (!isParametersValid()) {
			return null;
		}
		String verSdk = RedCLSConfigurationLibrary.getVerSdk();
		String verApp = RedCLSClientServicesSSMUtils.getVerApp(getContext());
		String so = RedCLSClientServicesSSMUtils.getOperativeSystem();
		String hc;
		try {
			// The hash covers every field that is sent plus the key material, which does not
			// appear in the XML.
			hc = RedCLSCifradoUtil.SHA(userId + pwd + newPwd + terId + appId + verSdk + verApp + so + controlDigit
					+ keyMaterial());
		} catch (RedCLSCifradoException e) {
			return null;
		}
		return "<cambiopwd>" + "<userId>" + userId + "</userId>" + "<pwd>" + pwd + "</pwd>"
				+ "<newPwd>" + newPwd + "</newPwd>" + "<terId>" + terId + "</terId>" + "<appId>" + appId + "</appId>"
				+ "<verSdk>" + verSdk + "</verSdk>" + "<verApp>" + verApp + "</verApp>" + "<so>" + so + "</so>"
				+ "<dc>" + controlDigit + "</dc>" + "<hc>" + hc + "</hc>" + "</cambiopwd>";
	}
}
