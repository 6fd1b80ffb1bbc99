package es.lorlavan.paysys.Operative;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.logger.Logger;

/**
 * Static holder of library-wide settings; values are shared by every caller in the process and
 * have no synchronization.
 */
public class RedCLSConfigurationLibrary {
	
	private static int iEntorno = 2;

	private static String appLicense = null;
	
	private RedCLSConfigurationLibrary(){
		
	}

	/**
	 * @return the iEntorno
	 */
	public static int getiEntorno() {
		return iEntorno;
	}

	/**
	 * @param iEntorno the iEntorno to set
	 */
	public static void setiEntorno(int iEntorno) {
		// Changing the environment always turns debug logging off as a side effect, before the new
		// value is stored.
		Log.setLogDebug(false);
		Logger.writeToFile("setiEntorno: " + iEntorno);
		RedCLSConfigurationLibrary.iEntorno = iEntorno;
	}


	/**
	 * Gets app license.
	 *
	 * @return the app license
	 */
	public static String getAppLicense() {
		return appLicense;
	}


	/**
	 * Sets app license.
	 *
	 * @param appLicense the app license
	 */
	public static void setAppLicense(String appLicense) {
		// The license value is written to the log file as given.
		Logger.writeToFile("setAppLicense: " + appLicense);
		RedCLSConfigurationLibrary.appLicense = appLicense;
	}

	/**
	 * Obtiene la version del SDK
	 *
	 * @return the ver sdk
	 */
	public static String getVerSdk() {
		return "2.5.4";
	}
	
	/**
	 * Gets ver sdk compilation.
	 *
	 * @return the ver sdk compilation
	 */
	public static String getVerSDKCompilation() {
		try {
			// Result joins the SDK version and a fixed build stamp with a hyphen, giving
			// "2.5.4-20250227".
			return getVerSdk() + "-" + "20250227";
		} catch (Exception e) {
			e.printStackTrace();
			return getVerSdk() + "-";
		}
	}
	
}
