/*
 * Holds the totals of one shift: its date, currency and format, four operation groups, and net and
 * discount totals. RedCLSTotalsQueryResponse creates one per Turno element with the no-argument
 * constructor and fills it through the public setters. Instances then travel inside a Parcel as
 * items of that response's shift list, rebuilt through CREATOR.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

public class RedCLSTotalsTurno extends RedCLSGenericOperativeResponse implements Parcelable {

    /* Fecha en la que se realizan los totales*/
    private String date = null;

    /* Moneda en la que se expresan los importes*/
    private String currency = null;

    /* Formato en el que se muestran los importes*/
    private String currencyFormat = null;

    /* Group Total de las autorizaciones aceptadas*/
    private RedCLSTotalsGroup authorizations = null;

    /* Group de totales de las devoluciones*/
    private RedCLSTotalsGroup refunds = null;

    /* Group de totales de las Preautorizaciones*/
    private RedCLSTotalsGroup preauthorizations = null;

    /* Group de totales de las Confirmaciones*/
    private RedCLSTotalsGroup confirmations = null;

    /* Total Importe Neto de todas las operaciones */
    private double netTotal = -1;

    /* Total Importe descuentos de todas las operaciones */
    private double dtoTotal = -1;

    /**
     * Strings and groups start as null and the totals as -1 until the setters run.
     */
    public RedCLSTotalsTurno(){}

    /**
     * super reads the base fields first, matching writeToParcel, which writes them first.
     */
    protected RedCLSTotalsTurno(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency_format() {
        return currencyFormat;
    }

    public void setCurrency_format(String currencyFormat) { this.currencyFormat = currencyFormat; }

    public RedCLSTotalsGroup getAuthorizations() {
        return authorizations;
    }

    public void setAuthorizations(RedCLSTotalsGroup authorizations) {
        this.authorizations = authorizations;
    }

    public RedCLSTotalsGroup getRefunds() {
        return refunds;
    }

    public void setRefunds(RedCLSTotalsGroup refunds) {
        this.refunds = refunds;
    }

    public RedCLSTotalsGroup getPreauthorizations() {
        return preauthorizations;
    }

    public void setPreauthorizations(RedCLSTotalsGroup preauthorizations) { this.preauthorizations = preauthorizations; }

    public RedCLSTotalsGroup getConfirmations() {
        return confirmations;
    }

    public void setConfirmations(RedCLSTotalsGroup confirmations) {
        this.confirmations = confirmations;
    }

    /**
     * -1 means no total_neto was set for this shift.
     */
    public double getNetTotal() {
        return netTotal;
    }

    public void setNetTotal(double netTotal) {
        this.netTotal = netTotal;
    }

    public double getDtoTotal() {
        return dtoTotal;
    }

    public void setDtoTotal(double dtoTotal) {
        this.dtoTotal = dtoTotal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with readFromParcel: three strings, four groups, then two
        // doubles. Changing one side without the other misreads every later field.
        super.writeToParcel(dest, flags);

        dest.writeString(date);
        dest.writeString(currency);
        dest.writeString(currencyFormat);
        dest.writeParcelable(authorizations, flags);
        dest.writeParcelable(refunds, flags);
        dest.writeParcelable(preauthorizations, flags);
        dest.writeParcelable(confirmations, flags);
        dest.writeDouble(netTotal);
        dest.writeDouble(dtoTotal);
    }

    /**
     * Read data from a parcel
     * @param in Parcel with de data
     */
    private void readFromParcel(Parcel in) {
        /* No need to read the super class */
        date = in.readString();
        currency = in.readString();
        currencyFormat = in.readString();

        // A group may be null; writeParcelable and readParcelable carry a null marker for it.
        authorizations = in.readParcelable(RedCLSTotalsGroup.class.getClassLoader());
        refunds = in.readParcelable(RedCLSTotalsGroup.class.getClassLoader());
        preauthorizations = in.readParcelable(RedCLSTotalsGroup.class.getClassLoader());
        confirmations = in.readParcelable(RedCLSTotalsGroup.class.getClassLoader());

        netTotal = in.readDouble();
        dtoTotal = in.readDouble();

    }

    /**
     * Used when the response's readList rebuilds each shift entry from the parcel.
     */
    public static final Parcelable.Creator<RedCLSTotalsTurno> CREATOR = new

            Parcelable.Creator<RedCLSTotalsTurno>() {
                @Override
                public RedCLSTotalsTurno createFromParcel(Parcel in) {
                    return new RedCLSTotalsTurno(in);
                }

                @Override
                public RedCLSTotalsTurno[] newArray(int size) {
                    return new RedCLSTotalsTurno[size];
                }
            };


    /**
     * Groups are printed through their own toString, and a null field prints as null.
     */
    @Override
    public String toString() {
        return "RedCLSTotalsTurno{" +
                "date='" + date + '\'' +
                ", currency='" + currency + '\'' +
                ", currency_format='" + currencyFormat + '\'' +
                ", authorizations=" + authorizations +
                ", refunds=" + refunds +
                ", preauthorizations=" + preauthorizations +
                ", confirmations=" + confirmations +
                ", netTotal=" + netTotal +
                ", dtoTotal=" + dtoTotal +
                '}';
    }
}
