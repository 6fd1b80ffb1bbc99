package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;

/**
 * Utilidades de los servicios SSM: direcciones por entorno y datos del dispositivo y de la aplicacion.
 */
public class RedCLSClientServicesSSMUtils {

	/**
	 * @return URL base de los servicios SSM del entorno configurado
	 */
	public static String dameURLSSM() {
		return dameHost() + "/TPV_PC_ModAdmin/services/ssm";
	}

	/**
	 * @return URL base de los servicios de login transparente del entorno configurado
	 */
	public static String dameURLSSMLoginTrans() {
		return dameHost() + "/TPV_PC_ModAdmin/services/loginTransparente";
	}

	private static String dameHost() {
		switch (RedCLSConfigurationLibrary.getiEntorno()) {
			case 0: return "https://pos-d.payments.example:27443";
			case 1: return "https://pos-i.payments.example:27443";
			case 3: return "https://pos-c.payments.example:29443";
			case 5: return "https://store-i.pos.payments.example:27443";
			case 6: return "https://store-c.pos.payments.example:29443";
			case 7: return "https://store.pos.payments.example";
			default: return "https://pos.payments.example";
		}
	}

	/**
	 * @return identificador del dispositivo (ANDROID_ID)
	 */
	public static String getUniqueDispotiveIdentifier(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return paquete de la aplicacion
	 */
	public static String getAppBundle(Context context) {
		return context.getPackageName();
	}

	/**
	 * @return version de la aplicacion, o "" si no se conoce
	 */
	public static String getVerApp(Context context) {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName != null ? versionName : "";
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("RedCLSClientServicesSSMUtils", "getVerApp: " + e.getMessage());
			return "";
		}
	}

	/**
	 * @return sistema operativo del dispositivo
	 */
	public static String getOperativeSystem() {
		return "Android";
	}
}
