/*
 * Holds the closing totals for one card brand as four text values: the name, the authorised count,
 * the denied count and the authorised amount. It is parcelled as a single four-element string
 * array, and the read side unpacks it by index in the same order writeToParcel packs it.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Entidad que se devuelve al usuario cuando consulta el cierre del total de una marca
 */
public class RedCLSTotalsBrand implements Parcelable{

    private String name;
    private String numAuthorizedTransactions;
    private String numDeniedTransactions;
    private String amountTransactionsAuthorized;

    /**
     * Raw Creator whose createFromParcel uses the package-private Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public RedCLSTotalsBrand createFromParcel(Parcel in) {
            return new RedCLSTotalsBrand(in);
        }
        public RedCLSTotalsBrand[] newArray(int size) {
            return new RedCLSTotalsBrand[size];
        }
    };

    /**
     * Only the name is set; the three totals stay null until their setters are called.
     */
    public RedCLSTotalsBrand(String name) { this.name = name; }

    RedCLSTotalsBrand(Parcel in) {
        // Exactly four slots: readStringArray throws unless the array length written to the parcel
        // equals this length.
        String[] data = new String[4];

        in.readStringArray(data);
        this.name = data[0];
        this.numAuthorizedTransactions = data[1];
        this.numDeniedTransactions = data[2];
        this.amountTransactionsAuthorized = data[3];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Index order name, authorised count, denied count, amount matches data[0] to data[3] in
        // the Parcel constructor.
        dest.writeStringArray(new String[]{this.name,
                                            this.numAuthorizedTransactions,
                                            this.numDeniedTransactions,
                                            this.amountTransactionsAuthorized});
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The counts and amount are stored and returned as text, and nothing here parses or checks
     * them.
     */
    public String getNumAuthorizedTransactions() {
        return numAuthorizedTransactions;
    }

    public void setNumAuthorizedTransactions(String numAuthorizedTransactions) {
        this.numAuthorizedTransactions = numAuthorizedTransactions;
    }

    public String getNumDeniedTransactions() {
        return numDeniedTransactions;
    }

    public void setNumDeniedTransactions(String numDeniedTransactions) {
        this.numDeniedTransactions = numDeniedTransactions;
    }

    public String getAmountTransactionsAuthorized() {
        return amountTransactionsAuthorized;
    }

    public void setAmountTransactionsAuthorized(String amountTransactionsAuthorized) {
        this.amountTransactionsAuthorized = amountTransactionsAuthorized;
    }

    @Override
    public String toString() {
        return  "RedCLSTotalsBrand{" +
                "name='" + name + '\'' +
                ", numAuthorizedTransactions='" + numAuthorizedTransactions + '\'' +
                ", numDeniedTransactions='" + numDeniedTransactions + '\'' +
                ", amountTransactionsAuthorized='" + amountTransactionsAuthorized + '\'' +
                '}';
    }
}
