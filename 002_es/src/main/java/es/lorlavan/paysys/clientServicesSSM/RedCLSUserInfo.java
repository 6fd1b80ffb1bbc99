/*
 * Holds one user's identifiers and a counter that guards against replays, and advances that
 * counter. getNextDC reads the counter from a per-user preferences file, adds one, writes it back
 * and caches it in dc. That file is built with an AndroidX master key, or is plain preferences if
 * the encrypted store cannot be built. getNextDCLoginTrans instead increments the cached dc and
 * saves it through LTPreferences. setUser must have run before getNextDC, and both methods need a
 * non-negative dc.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

class RedCLSUserInfo {
	private final String TAG = this.getClass().getName();
	
	//Hash del user
	private String userHash = null;
	//Usuario
	private String userId = null;
	//Terminal
	private String terId = null;
	//Application
	private String appId = null;
	//Cod - act
	private String codAct = null;
	//Control digit proteccion contra replays
	private int dc = 1;

	String getUserId() {
		return userId;
	}
	String getTerId() {
		return terId;
	}
	String getAppId() {
		return appId;
	}
	/**
	 * Never returns null: a missing activation code yields an empty string.
	 */
	String getCodAct() {
		if( codAct != null )
			return codAct;
		else
			return "";
	}
	protected int getDc() {
		return dc;
	}
	
	void setUserId(String userId) {
		this.userId = userId;
	}
	void setTerId(String terId) {
		this.terId = terId;
	}
	void setAppId(String appId) {
		this.appId = appId;
	}
	void setCodAct(String codAct) {
		this.codAct = codAct;
	}
	protected void setDc(int dc) {
		this.dc = dc;
	}
	protected void setUser(String user) {
		this.userHash = user;
	}
	

	/**
	 * Returns -1 when dc is negative and -2 when no user hash is set. Otherwise it returns the
	 * stored counter plus one. The field is checked only for its sign; the next value comes from
	 * the store, so a stored dc of 7 writes and returns 8, and a store with no "dc" key gives 1.
	 */
	public int getNextDC(Context context ){
		if( this.dc < 0 ) {
			Log.e(TAG,"The dc is not initialized or less than 0.");
			return -1;
		} else if( this.userHash == null ) {
			Log.e(TAG,"The userHash is null or dc is less than 0.");
			return -2;
		}	else {

			final SharedPreferences encryptedSharedPreferences = getEncryptedSharedPreferences( context,this.userHash );
			this.dc = encryptedSharedPreferences.getInt("dc",0) + 1;
			final SharedPreferences.Editor edit = encryptedSharedPreferences.edit();
			edit.putInt("dc", this.dc );
			// apply() writes asynchronously, so the new value is also kept in the field and
			// returned at once.
			edit.apply();
			return this.dc;
		}

	}

	private SharedPreferences getEncryptedSharedPreferences(Context context, String userName) {
		SharedPreferences encryptedPreferences;

		try {
			MasterKey myKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
					.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
					.build();

			encryptedPreferences = EncryptedSharedPreferences.create(context, getPreferencesName(context,userName), myKey,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

		} catch (Exception e) {
			// Any failure building the key or the encrypted file falls back to an unencrypted
			// preferences file of the same name in private mode (0), so the counter is then kept
			// in plain storage.
			encryptedPreferences = context.getSharedPreferences(getPreferencesName(context,userName),0);
		}

		return encryptedPreferences;
	}

	String getPreferencesName(Context context, String userName) {
		// When the package name contains a fixed marker string, every user shares the file
		// "libprefs" and therefore one counter. Otherwise the file is named after the user hash.
		return context.getPackageName().contains("bbva") ? "libprefs" : userName;
	}

	
	/**
	 * Unlike getNextDC, this counts from the in-memory dc, so dc must have been loaded first, for
	 * example by getInfoLT. With dc 4 it saves and returns 5.
	 */
	int getNextDCLoginTrans(Context context){
		if( this.dc < 0 ) {
			Log.e(TAG, "The user is not initializated.");
			return -1;
		}	else {
			this.dc++;
			LTPreferences.getInstance(context).saveControlDigit(this.dc);
			return this.dc;
		}
	}

	 /* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	@NonNull public String toString() {
		// The output includes every field, among them the user hash and activation code.
		return "RedCLSUserInfo [TAG=" + TAG + ", userHash=" + userHash + ", userId=" + userId + ", terId=" + terId
				+ ", appId=" + appId + ", codAct=" + codAct + ", dc=" + dc + "]";
	}	
}
