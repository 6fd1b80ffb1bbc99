/*
 * Stores and restores RedCLSUserInfo records in a per-user preferences file whose name is derived
 * by RedCLSMerchantConfigurationManager. saveInfo writes the identifiers under the short keys "u",
 * "ui", "ti", "ai", "ca" and "dc". getInfo reads them back, removeInfo clears them, and
 * getInfoDemo reads them with fixed fallbacks. Files are opened with the same naming rule as
 * RedCLSUserInfo, and getInfo passes the derived name to setUser, so RedCLSUserInfo.getNextDC
 * advances the same "dc" entry saved here. getInfoLT reads only the counter, from LTPreferences.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

public class RedCLSUserInfoManager {
	private static final String TAG = "RedCLSUserInfoManager";
	
	/**
	 * Guardar info
	 * @param context
	 * @param userName
	 * @param response
	 * @param dc
	 */
	static boolean saveInfo( Context context, String userName, RedCLSInitializationLibraryResponse response, int dc) {

		final String prefName = RedCLSMerchantConfigurationManager.getPrefNameFromUserName(userName);
		// A null derived name writes nothing and returns false.
		if (prefName != null) {

			SharedPreferences encryptedPreferences = getEncryptedSharedPreferences(context,prefName);
			if( encryptedPreferences != null ) {
				final SharedPreferences.Editor edit = encryptedPreferences.edit();
				// The derived name itself is stored under "u" so getInfo can recognise a file
				// holding another name's record, which can happen when all users share "libprefs".
				edit.putString("u", prefName);
				edit.putString("ui",response.getUsuarioIdDb());
				edit.putString("ti", response.getTerminalIdDb());
				edit.putString("ai",response.getApplicationIdDb());
				edit.putString("ca", response.getActivationCode());
				edit.putInt("dc", dc);
				// apply() is asynchronous, so true means the edit was queued, not that it reached
				// disk.
				edit.apply();
				return true;
			} else {
				Log.e(TAG,"E: encryptedPreferences is null.");
				return false;
			}

		} else  {
			Log.e(TAG,"E: prefName is null.");
			return false;
		}
			
	}
	
	/**
	 * Devuelve info almacenada en caso de haber sido guardada previamente
	 */
	static RedCLSUserInfo getInfo( Context context, String userName ) {
		final String prefName = RedCLSMerchantConfigurationManager.getPrefNameFromUserName(userName);
		SharedPreferences encryptedPreferences = getEncryptedSharedPreferences(context,prefName);
		final String prefNameInPreferences = encryptedPreferences.getString("u", null );

		// The comparison ignores case. A missing "u" (never saved, or removed by removeInfo) also
		// counts as a match, and the record is then built from whatever keys remain. "dc" defaults
		// to 2 when absent, while a cleared record keeps -1, so its getNextDC returns -1 until
		// saveInfo runs again.
		if (prefNameInPreferences ==  null || prefNameInPreferences.equalsIgnoreCase(prefName) ) {

				final RedCLSUserInfo userInfo = new RedCLSUserInfo();
				userInfo.setUser( prefName );
				userInfo.setUserId( encryptedPreferences.getString("ui", null));
				userInfo.setTerId( encryptedPreferences.getString("ti", null ) );
				userInfo.setAppId( encryptedPreferences.getString("ai", null ) );
				userInfo.setCodAct( encryptedPreferences.getString("ca", null ) );
				userInfo.setDc( encryptedPreferences.getInt("dc", 2) );
				return userInfo;
		} else {
			//El nombre guardado no coincide: se borra la información y se vuelve a leer.
			removeInfo( context,userName );
			// With a non-null derived name, removeInfo has removed "u", so this second read takes
			// the first branch and the recursion ends there.
			return getInfo( context,userName );
		}
	}


	/**
	 * Borrar info
	 */
	static void removeInfo( Context context, String userName ) {
		final String prefName = RedCLSMerchantConfigurationManager.getPrefNameFromUserName(userName);
		if( prefName != null ) {
			 final SharedPreferences.Editor edit = getEncryptedSharedPreferences(context,prefName).edit();
				// Putting null for a string key removes that key from SharedPreferences.
				edit.putString("u", null);
				edit.putString("ui", null );
				edit.putString("ti", null );
				edit.putString("ai", null );
				edit.putString("ca", null );
				// "dc" is set to -1 rather than removed, so readers can tell a cleared record from
				// one never saved.
				edit.putInt("dc", -1 );
				edit.apply();
		}
	}
	
	/**
	 * Devuelve info almacenada en caso de haber sido guardada previamente referente a login transparente
	 */
	static RedCLSUserInfo getInfoLT(Context context) {
		// Only dc is filled; the user hash and ids stay null, so only getNextDCLoginTrans is
		// usable on this object. getNextDC returns -2 whenever dc is non-negative.
		final RedCLSUserInfo userInfo = new RedCLSUserInfo();
		userInfo.setDc(LTPreferences.getInstance(context).getControlDigit());
		return userInfo;
	}

	static RedCLSUserInfo getInfoDemo( Context context, String userName ) {

		final String prefName = RedCLSMerchantConfigurationManager.getPrefNameFromUserName(userName);
		if( prefName != null ) {

			SharedPreferences encryptedPreferences = getEncryptedSharedPreferences(context,prefName);

			final RedCLSUserInfo userInfo = new RedCLSUserInfo();
			// Missing keys fall back to fixed literal values instead of null.
			final String userId 	= encryptedPreferences.getString("ui","999151");
			final String terId 		= encryptedPreferences.getString("ti","4784");
			final String appId 		= encryptedPreferences.getString("ai","601");
			final String codAct 	= encryptedPreferences.getString("ca","sadsadasd");
			final int dc 			= encryptedPreferences.getInt("dc", 1 );
			// A stored dc of 0 or below, such as -1 after removeInfo, gives null even though
			// defaults exist. A null derived name also gives null.
			if( dc > 0 ) {
				userInfo.setUser( prefName);
				userInfo.setUserId( userId );
				userInfo.setTerId( terId );
				userInfo.setAppId( appId );
				userInfo.setCodAct(codAct);
				userInfo.setDc( dc );
				return userInfo;
			}
		}
		
		return null;
	}

	private static SharedPreferences getEncryptedSharedPreferences(Context context, String userName) {
		SharedPreferences encryptedPreferences;

		try {
			MasterKey myKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
					.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
					.build();

			// This is the same naming rule as RedCLSUserInfo.getPreferencesName, so both classes
			// open the same file for a given name.
			final String preferencesName = context.getPackageName().contains("bbva") ? "libprefs" : userName;
			encryptedPreferences = EncryptedSharedPreferences.create(context, preferencesName, myKey,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

		} catch (Exception e) {
			final String preferencesName = context.getPackageName().contains("bbva") ? "libprefs" : userName;
			// If building the key or the encrypted file throws, the same name is opened as plain
			// private preferences.
			encryptedPreferences = context.getSharedPreferences(preferencesName,0);
		}
		return encryptedPreferences;
	}
	
}
