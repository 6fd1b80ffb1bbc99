/*
 * Holds the closing totals for one group: counts of authorised and refused transactions, the
 * authorised and dto amounts, and a list of per-brand totals. String setters parse numeric text
 * into those fields. The object travels through a Parcel as two ints, two doubles and the brand
 * list, and is rebuilt from them in the same order.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Entidad que se devuelve al usuario cuando consulta el cierre del total de un grupo
 */
public class RedCLSTotalsGroup extends RedCLSGenericOperativeResponse implements Parcelable{

    /**
     * Public text constants; nothing in this class reads them.
     */
    public final static String AUTHORIZED_TRANSACTIONS = "autorizadas";
    public final static String REFUSED_TRANSACTIONS = "denegadas";
    public final static String AMOUNT_AUTHORIZED = "importe_autorizadas";
    public final static String DTO_AUTHORIZATIONS = "dto_autorizadas";
    public final static String BRANDS = "Marcas";

    private int authorizedTransactions;
    private int refusalsTransactions;
    private double amountAuthorizations;
    private double dtoAuthorizations;
    private List<RedCLSTotalsBrand> redCLSTotalsBrands;


    /**
     * Every total starts at -1 rather than 0, so a total that was never filled in can be told
     * apart from a real zero; the brand list starts empty and non-null.
     */
    public RedCLSTotalsGroup() {
        authorizedTransactions=-1;
        refusalsTransactions=-1;
        amountAuthorizations=-1;
        dtoAuthorizations=-1;
        redCLSTotalsBrands = new ArrayList<>();
    }

    public static final Creator<RedCLSTotalsGroup> CREATOR = new Creator<RedCLSTotalsGroup>() {
        public RedCLSTotalsGroup createFromParcel(Parcel in) {
            return new RedCLSTotalsGroup(in);
        }

        public RedCLSTotalsGroup[] newArray(int size) {
            return new RedCLSTotalsGroup[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes; readList fills the new list using
     * RedCLSTotalsBrand's class loader, so each brand is rebuilt through its CREATOR.
     */
    RedCLSTotalsGroup(Parcel in) {
        authorizedTransactions = in.readInt();
        refusalsTransactions = in.readInt();
        amountAuthorizations = in.readDouble();
        dtoAuthorizations = in.readDouble();

        List<RedCLSTotalsBrand> aux = new ArrayList<>();
        in.readList(aux, RedCLSTotalsBrand.class.getClassLoader());
        redCLSTotalsBrands = aux;

    }

    public int getAuthorizedTransactions() {
        return authorizedTransactions;
    }

    public int getRefusalsTransactions() {
        return refusalsTransactions;
    }

    public double getAmountAuthorizations() {
        return amountAuthorizations;
    }

    public double getDtoAuthorizations() {
        return dtoAuthorizations;
    }

    public void setAuthorizedTransactions(int authorizedTransactions) {
        this.authorizedTransactions = authorizedTransactions;
    }

    /**
     * Parses decimal text, for example "42" gives 42; non-numeric or null text throws
     * NumberFormatException and leaves the old value in place.
     */
    public void setAuthorizedTransactions(String authorizedTransactions) {
        this.authorizedTransactions = Integer.parseInt(authorizedTransactions);
    }
    /**
     * There is no int overload for refusals; the value can only be set from text, parsed like the
     * authorised count.
     */
    public void setRefusalsTransactions(String refusalsTransactions) {
        this.refusalsTransactions = Integer.parseInt(refusalsTransactions);
    }
    /**
     * For example "15.50" gives 15.5; null throws NullPointerException and malformed text throws
     * NumberFormatException.
     */
    public void setAmountAuthorizations(String amountAuthorizations) {
        this.amountAuthorizations = Double.parseDouble(amountAuthorizations);
    }
    public void setDtoAuthorizations(String dtoAuthorizations) {
        this.dtoAuthorizations = Double.parseDouble(dtoAuthorizations);
    }
    /**
     * Returns the live list, so callers can add brands to it directly.
     */
    public List<RedCLSTotalsBrand> getRedCLSTotalsBrands() {
        return redCLSTotalsBrands;
    }

    public void setRedCLSTotalsBrands(List<RedCLSTotalsBrand> redCLSTotalsBrands) {
        this.redCLSTotalsBrands = redCLSTotalsBrands;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(authorizedTransactions);
        dest.writeInt(refusalsTransactions);
        dest.writeDouble(amountAuthorizations);
        dest.writeDouble(dtoAuthorizations);
        // writeList records each brand with its class, so readList can rebuild it; the list must
        // be non-null here for the brands to come back.
        dest.writeList(redCLSTotalsBrands);

    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("RedCLSTotalsGroup{");
        sb.append("authorizedTransactions=");
        sb.append(authorizedTransactions);
        sb.append(", refusalsTransactions=");
        sb.append(refusalsTransactions);
        sb.append(", amountAuthorizations=");
        sb.append(amountAuthorizations);
        sb.append(", dtoAuthorizations=");
        sb.append(dtoAuthorizations);
        sb.append(", redCLSTotalsBrands=");
        // Throws NullPointerException if the list was replaced with null through
        // setRedCLSTotalsBrands.
        sb.append(redCLSTotalsBrands.toString());
        sb.append('}');

        return sb.toString();
    }
}
