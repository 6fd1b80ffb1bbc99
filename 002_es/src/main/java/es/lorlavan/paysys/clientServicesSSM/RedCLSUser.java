/*
 * Holds a user's name and session string and carries them in a Parcel, name first, then jsession.
 * The context-taking methods look up the activation code and the next control digit through
 * RedCLSUserInfoManager. The static isLoginDemo flag chooses between demo and normal user info.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;

public class RedCLSUser implements Parcelable {
	private String name = null;
	private String jsession = null;

	protected RedCLSUser(Parcel in) {
		name = in.readString();
		jsession = in.readString();
	}


	public static final Creator<RedCLSUser> CREATOR = new Creator<RedCLSUser>() {
		@Override
		public RedCLSUser createFromParcel(Parcel in) {
			return new RedCLSUser(in);
		}

		@Override
		public RedCLSUser[] newArray(int size) {
			return new RedCLSUser[size];
		}
	};

	/**
	 * The context is not used; jsession stays null until setJsession is called.
	 */
	public RedCLSUser(Context context, String name) {

		setName(name);

	}

	public String getActivationCode(Context context) {
		if (RedCLSEnrollmentLibrary.isLoginDemo) {
			return RedCLSUserInfoManager.getInfoDemo(context, getName())
					.getCodAct();
		} else {
			return RedCLSUserInfoManager.getInfo(context, getName()).getCodAct();

		}
	}

	public int getDc(Context context) {
		// The login-trans state is checked first: when it is CODIGO_ACTIVADO, the login-trans info
		// supplies the digit whatever the demo flag says.
		if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) == LoginTransState.CODIGO_ACTIVADO) {
			return RedCLSUserInfoManager.getInfoLT(context).getNextDCLoginTrans(context);

		} else {
			if (RedCLSEnrollmentLibrary.isLoginDemo) {

				return RedCLSUserInfoManager.getInfoDemo(context, getName())
						.getNextDC(context);
			} else {
				return RedCLSUserInfoManager.getInfo(context, getName()).getNextDC(
						context);

			}
		}
	}

	public String getUniqueDispositiveIdentifier(Context context) {

		return RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(context);
	}

	public String getAppBundle(Context context) {

		return RedCLSClientServicesSSMUtils.getAppBundle(context);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJsession() {
		return jsession;
	}

	public void setJsession(String jsession) {
		this.jsession = jsession;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must match the Parcel constructor: name, then jsession.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(jsession);
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer("RedCLSUser{");
		sb.append("name='").append(name).append('\'');
		sb.append(", jsession='").append(jsession).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
