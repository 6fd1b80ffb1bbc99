/*
 * Holds a merchant's identifiers, display names, key, accepted-terms flag, service names and
 * terminal list, and carries them across Android Parcels. writeToParcel and the Parcel constructor
 * must keep the same order: four strings as an array, one boolean as an array, the services list,
 * then the terminal list. Changing one side without the other misreads every later field.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;

import java.util.ArrayList;
import java.util.List;

public class RedCLSMerchantData implements Parcelable {

	private String fuc = null;

	private String nameComplete = null;

	private String nameReduced = null;

	private String merchantKey = null;

	private boolean terminosAceptados = false;

	/**
	 * Stays null until set through a constructor or setServices.
	 */
	private List<String> services = null;

	private List<RedCLSTerminalData> terminalList = null;

	/**
	 * Leaves nameComplete, nameReduced and merchantKey null; the seven-argument constructor fills
	 * them after calling this one.
	 */
	public RedCLSMerchantData(String fuc, List<String> services,
			List<RedCLSTerminalData> terminalList, boolean acceptTYC) {
		super();
		setFuc(fuc);
		setServices(services);
		setTerminalList(terminalList);
		setAcceptTYC(acceptTYC);
	}

	public RedCLSMerchantData() {
		super();
	}

	public RedCLSMerchantData(Parcel in){
		// The array length must be 4 to match the four strings written by writeToParcel.
		String[] data = new String[4];
		in.readStringArray(data);
		this.fuc  = data[0];
		this.nameComplete = data[1];
		this.nameReduced = data[2];
		this.merchantKey = data[3];
		boolean[] data1 = new boolean[1];
		in.readBooleanArray(data1);
		this.terminosAceptados = data1[0];
		this.services = new ArrayList<String>();
		// The empty list created above is replaced by the list read from the parcel.
		this.services = in.readArrayList(String.class.getClassLoader());
		this.terminalList = new ArrayList<RedCLSTerminalData>();
		// readList adds the entries into the new list, using the terminal class loader to recreate
		// each RedCLSTerminalData.
		in.readList(this.terminalList, RedCLSTerminalData.class.getClassLoader() );
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[]{this.fuc, this.nameComplete, this.nameReduced, this.merchantKey});
		dest.writeBooleanArray(new boolean[]{this.terminosAceptados});
		dest.writeList(this.services);
		dest.writeList(this.terminalList);

	}

	/**
	 * Raw Creator: createFromParcel delegates to the Parcel constructor, which reads the fields in
	 * the order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public RedCLSMerchantData createFromParcel(Parcel in) {
			return new RedCLSMerchantData(in);
		}

		public RedCLSMerchantData[] newArray(int size) {
			return new RedCLSMerchantData[size];
		}
	};

	public RedCLSMerchantData(String fuc, List<String> services,
			List<RedCLSTerminalData> terminalList, String nameComplete,
			String nameReduced, String merchantKey, boolean acceptTYC) {
		this(fuc, services, terminalList, acceptTYC);
		this.nameComplete = nameComplete;
		this.nameReduced = nameReduced;
		this.merchantKey = merchantKey;
	}

	public String getFuc() {
		return fuc;
	}

	protected void setFuc(String fuc) {
		this.fuc = fuc;
	}

	protected List<String> getServices() {
		return services;
	}

	protected void setServices(List<String> services) {
		this.services = services;
	}

	public List<RedCLSTerminalData> getTerminalList() {
		return terminalList;
	}

	public String getNameComplete() {
		return nameComplete;
	}

	public String getNameReduced() {
		return nameReduced;
	}

	protected void setTerminalList(List<RedCLSTerminalData> terminalList) {
		this.terminalList = terminalList;
	}

	public boolean isAcceptTYC() {
		return terminosAceptados;
	}

	public void setAcceptTYC(boolean terminosAceptados) {
		this.terminosAceptados = terminosAceptados;
	}

	@Override
	public String toString() {
		String auxListTerminal = "";
		// terminalList is null after the no-argument constructor; the terminal text is then left
		// empty.
		for (int i = 0; terminalList != null && i < terminalList.size(); i++) {
			auxListTerminal = auxListTerminal + terminalList.get(i).toString();
		}
		final StringBuffer sb = new StringBuffer("RedCLSMerchantData{");
		sb.append("fuc='").append(fuc).append('\'');
		sb.append(", nameComplete='").append(nameComplete).append('\'');
		sb.append(", nameReduced='").append(nameReduced).append('\'');
		// The merchant key is masked in the returned string.
		sb.append(", merchantKey='").append(merchantKey == null ? "null" : "****").append('\'');
		sb.append(", services=").append(services);
		sb.append(", terminalList=").append(auxListTerminal);
		sb.append(", terminosAceptados=").append(isAcceptTYC());

		sb.append('}');
		return sb.toString();
	}

}
