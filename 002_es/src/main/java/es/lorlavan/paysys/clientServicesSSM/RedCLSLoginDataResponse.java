package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;

/**
 * 
 * Clase con los datos de un login al SSM: los datos de la peticion y la respuesta recibida.
 *
 */
public class RedCLSLoginDataResponse {
	
	/**
	 * Datos de la peticion de login.
	 */
	private RedCLSLoginData loginData;
	
	
	/**
	 * Respuesta del SSM a la peticion de login.
	 */
	private RedCLSLoginSsmResponse loginResponse;
	
	/**
	 * Almacena los datos de la peticion y la respuesta del login.
	 */
	public RedCLSLoginDataResponse(RedCLSLoginData loginData, RedCLSLoginSsmResponse loginResponse){		
		this.loginData = loginData;
		this.loginResponse = loginResponse;
	}
	
	
		/**
	 * @return the loginData
	 */
	public RedCLSLoginData getLoginData() {
		return loginData;
	}
	/**
	 * @return the loginResponse
	 */
	public RedCLSLoginSsmResponse getLoginResponse() {
		return loginResponse;
	}


	/**
	 * 
	 * Obtiene el string que debe ser pasado al generador de signature (metodo SHA).
	 * @return retorna el string formado por los elementos necesarios que debe ser pasado al generador de SHA
	 */
	public String getSignatureExtraParams(){
		
		RedCLSUserInfo currUserInfo = null;		
		
		if(RedCLSEnrollmentLibrary.isLoginDemo){
			currUserInfo = RedCLSUserInfoManager.getInfoDemo(RedCLSMerchantConfigurationManager.context, getLoginData().getUser());
		}else{
			currUserInfo = RedCLSUserInfoManager.getInfo(RedCLSMerchantConfigurationManager.context, getLoginData().getUser());
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(RedCLSConfigurationLibrary.getAppLicense());
		sb.append(RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(RedCLSMerchantConfigurationManager.context));
		sb.append(RedCLSClientServicesSSMUtils.getAppBundle(RedCLSMerchantConfigurationManager.context));
		sb.append(currUserInfo.getCodAct());
		sb.append(loginResponse.getPwd());
		
		return sb.toString();
	}

}
