/*
 * Holds twenty tag values as strings, one field per tag, each either a string or null. Code in
 * this package builds an instance from a map of tag name to value, and outside code can only read
 * it back through the public getters, because every setter is private. Instances cross Android
 * component boundaries as Parcelables. writeToParcel writes the twenty strings in one fixed order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 * toString lists only the tags that hold a value.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class RedCLSDatosEMV implements Parcelable {

    /**
     * Package-private fields, one per tag. The text after "tag" is the map key that fills each one
     * in the map constructor, for example "9F26" fills tag9F26, and null means that key was
     * absent.
     */
    String tag5F34;
    String tag5F2A;
    String tag82;
    String tag95;
    String tag9A;
    String tag9C;
    String tag9F02;
    String tag9F10;
    String tag9F1A;
    String tag9F26;
    String tag9F27;
    String tag9F33;
    String tag9F36;
    String tag9F37;
    String tag9F34;
    String tag84;
    String tag9F03;
    String tag9F05;
    String tag5A;
    String tag5F24;

    /**
     * Rebuilds an instance from a Parcel by reading twenty strings in exactly the order
     * writeToParcel wrote them; a string written as null comes back null. Reading in any other
     * order would put values into the wrong tags without raising an error.
     */
    protected RedCLSDatosEMV(Parcel in) {
        tag5F34 = in.readString();
        tag5F2A = in.readString();
        tag82 = in.readString();
        tag95 = in.readString();
        tag9A = in.readString();
        tag9C = in.readString();
        tag9F02 = in.readString();
        tag9F10 = in.readString();
        tag9F1A = in.readString();
        tag9F26 = in.readString();
        tag9F27 = in.readString();
        tag9F33 = in.readString();
        // From here the parcel order is 9F34, 9F36, 9F37, which is not the field declaration
        // order. writeToParcel uses the same sequence, so the two must change together.
        tag9F34 = in.readString();
        tag9F36 = in.readString();
        tag9F37 = in.readString();
        tag84 = in.readString();
        tag9F03 = in.readString();
        tag9F05 = in.readString();
        tag5A = in.readString();
        tag5F24 = in.readString();
    }

    /**
     * Fills each field from the map entry whose key is that tag's name, such as "5F2A" into
     * tag5F2A. A missing key leaves its field null, and keys other than these twenty are ignored.
     * The map itself must not be null, because containsKey is called on it directly. This
     * constructor is package-private, so only code in this package can build instances this way.
     */
    RedCLSDatosEMV(Map<String, String> responseMap) {
        // containsKey is checked before get, so an absent key stores null. A key mapped to null
        // also ends as null.
        setTag5F34(responseMap.containsKey("5F34") ? responseMap.get("5F34") : null);

        setTag5F2A(responseMap.containsKey("5F2A")
                ? responseMap.get("5F2A") : null);
        setTag82(responseMap.containsKey("82")
                ? responseMap.get("82") : null);
        setTag95(responseMap.containsKey("95")
                ? responseMap.get("95") : null);
        setTag9A(responseMap.containsKey("9A")
                ? responseMap.get("9A") : null);
        setTag9C(responseMap.containsKey("9C")
                ? responseMap.get("9C") : null);
        setTag9F02(responseMap.containsKey("9F02")
                ? responseMap.get("9F02") : null);
        setTag9F10(responseMap.containsKey("9F10")
                ? responseMap.get("9F10") : null);
        setTag9F1A(responseMap.containsKey("9F1A")
                ? responseMap.get("9F1A") : null);
        setTag9F26(responseMap.containsKey("9F26")
                ? responseMap.get("9F26") : null);
        setTag9F27(responseMap.containsKey("9F27")
                ? responseMap.get("9F27") : null);
        setTag9F33(responseMap.containsKey("9F33")
                ? responseMap.get("9F33") : null);
        setTag9F34(responseMap.containsKey("9F34")
                ? responseMap.get("9F34") : null);
        setTag9F36(responseMap.containsKey("9F36")
                ? responseMap.get("9F36") : null);
        setTag9F37(responseMap.containsKey("9F37")
                ? responseMap.get("9F37") : null);
        setTag84(responseMap.containsKey("84")
                ? responseMap.get("84") : null);
        setTag9F03(responseMap.containsKey("9F03")
                ? responseMap.get("9F03") : null);
        setTag9F05(responseMap.containsKey("9F05")
                ? responseMap.get("9F05") : null);
        setTag5A(responseMap.containsKey("5A")
                ? responseMap.get("5A") : null);
        setTag5F24(responseMap.containsKey("5F24")
                ? responseMap.get("5F24") : null);
    }

    /**
     * Each getter returns the stored field as is, possibly null. The matching setters are private,
     * so once an instance is built its values cannot be changed from outside this class.
     */
    public String getTag5F34() {
        return tag5F34;
    }

    private void setTag5F34(String tag5F34) {
        this.tag5F34 = tag5F34;
    }

    public String getTag5F2A() {
        return tag5F2A;
    }

    private void setTag5F2A(String tag5F2A) {
        this.tag5F2A = tag5F2A;
    }

    public String getTag82() {
        return tag82;
    }

    private void setTag82(String tag82) {
        this.tag82 = tag82;
    }

    public String getTag95() {
        return tag95;
    }

    private void setTag95(String tag95) {
        this.tag95 = tag95;
    }

    public String getTag9A() {
        return tag9A;
    }

    private void setTag9A(String tag9A) {
        this.tag9A = tag9A;
    }

    public String getTag9C() {
        return tag9C;
    }

    private void setTag9C(String tag9C) {
        this.tag9C = tag9C;
    }

    public String getTag9F02() {
        return tag9F02;
    }

    private void setTag9F02(String tag9F02) {
        this.tag9F02 = tag9F02;
    }

    public String getTag9F10() {
        return tag9F10;
    }

    private void setTag9F10(String tag9F10) {
        this.tag9F10 = tag9F10;
    }

    public String getTag9F1A() {
        return tag9F1A;
    }

    private void setTag9F1A(String tag9F1A) {
        this.tag9F1A = tag9F1A;
    }

    public String getTag9F26() {
        return tag9F26;
    }

    private void setTag9F26(String tag9F26) {
        this.tag9F26 = tag9F26;
    }

    public String getTag9F27() {
        return tag9F27;
    }

    private void setTag9F27(String tag9F27) {
        this.tag9F27 = tag9F27;
    }

    public String getTag9F33() {
        return tag9F33;
    }

    private void setTag9F33(String tag9F33) {
        this.tag9F33 = tag9F33;
    }

    public String getTag9F34() {
        return tag9F34;
    }

    private void setTag9F34(String tag9F34) {
        this.tag9F34 = tag9F34;
    }

    public String getTag9F36() {
        return tag9F36;
    }

    private void setTag9F36(String tag9F36) {
        this.tag9F36 = tag9F36;
    }

    public String getTag9F37() {
        return tag9F37;
    }

    private void setTag9F37(String tag9F37) {
        this.tag9F37 = tag9F37;
    }

    public String getTag84() {
        return tag84;
    }

    private void setTag84(String tag84) {
        this.tag84 = tag84;
    }

    public String getTag9F03() {
        return tag9F03;
    }

    private void setTag9F03(String tag9F03) {
        this.tag9F03 = tag9F03;
    }

    public String getTag9F05() {
        return tag9F05;
    }

    private void setTag9F05(String tag9F05) {
        this.tag9F05 = tag9F05;
    }

    public String getTag5A() {
        return tag5A;
    }

    private void setTag5A(String tag5A) {
        this.tag5A = tag5A;
    }

    public String getTag5F24() {
        return tag5F24;
    }

    private void setTag5F24(String tag5F24) {
        this.tag5F24 = tag5F24;
    }

    /**
     * Builds a one-line summary that walks the tags in parcel order. For example, with only
     * tag5F34 = "01" and tag9F27 = "AB" set, the result is RedCLSDatosEMV{ tag5F34='01',
     * tag9F27='AB'}.
     */
    @Override
    public String toString() {
        // A null tag is skipped entirely; a present tag prints its name and its value enclosed
        // in single quotes.
        return "RedCLSDatosEMV{ " +
                (getTag5F34() != null ? "tag5F34='" + getTag5F34() + '\'' : "") +
                (getTag5F2A() != null ? ", tag5F2A='" + getTag5F2A() + '\'' : "") +
                (getTag82() != null ? ", tag82='" + getTag82() + '\'' : "") +
                (getTag95() != null ? ", tag95='" + getTag95() + '\'' : "") +
                (getTag9A() != null ? ", tag9A='" + getTag9A() + '\'' : "") +
                (getTag9C() != null ? ", tag9C='" + getTag9C() + '\'' : "") +
                (getTag9F02() != null ? ", tag9F02='" + getTag9F02() + '\'' : "") +
                (getTag9F10() != null ? ", tag9F10='" + getTag9F10() + '\'' : "") +
                (getTag9F1A() != null ? ", tag9F1A='" + getTag9F1A() + '\'' : "") +
                (getTag9F26() != null ? ", tag9F26='" + getTag9F26() + '\'' : "") +
                (getTag9F27() != null ? ", tag9F27='" + getTag9F27() + '\'' : "") +
                (getTag9F33() != null ? ", tag9F33='" + getTag9F33() + '\'' : "") +
                (getTag9F34() != null ? ", tag9F34='" + getTag9F34() + '\'' : "") +

                (getTag9F36() != null ? ", tag9F36='" + getTag9F36() + '\'' : "") +
                (getTag9F37() != null ? ", tag9F37='" + getTag9F37() + '\'' : "") +
                (getTag84() != null ? ", tag84='" + getTag84() + '\'' : "") +
                (getTag9F03() != null ? ", tag9F03='" + getTag9F03() + '\'' : "") +
                (getTag9F05() != null ? ", tag9F05='" + getTag9F05() + '\'' : "") +
                (getTag5A() != null ? ", tag5A='" + getTag5A() + '\'' : "") +
                (getTag5F24() != null ? ", tag5F24='" + getTag5F24() + '\'' : "") +

                '}';
    }

    /**
     * Returns 0, declaring that the parceled content holds no special objects such as file
     * descriptors; the instance carries only strings.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the twenty tags through their getters, nulls included, in the order the Parcel
     * constructor reads them; flags is not used. A new tag has to be added at the same position
     * here and in that constructor, or every value after it shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTag5F34());
        dest.writeString(getTag5F2A());
        dest.writeString(getTag82());
        dest.writeString(getTag95());
        dest.writeString(getTag9A());
        dest.writeString(getTag9C());
        dest.writeString(getTag9F02());
        dest.writeString(getTag9F10());
        dest.writeString(getTag9F1A());
        dest.writeString(getTag9F26());
        dest.writeString(getTag9F27());
        dest.writeString(getTag9F33());
        dest.writeString(getTag9F34());
        dest.writeString(getTag9F36());
        dest.writeString(getTag9F37());
        dest.writeString(getTag84());
        dest.writeString(getTag9F03());
        dest.writeString(getTag9F05());
        dest.writeString(getTag5A());
        dest.writeString(getTag5F24());
    }

    /**
     * Android reads this static CREATOR field to unparcel the class. createFromParcel passes the
     * Parcel to the protected constructor, which code outside the package and its subclasses
     * cannot call directly.
     */
    public static final Parcelable.Creator<RedCLSDatosEMV> CREATOR = new Parcelable.Creator<RedCLSDatosEMV>() {
        @Override
        public RedCLSDatosEMV createFromParcel(Parcel in) {
            return new RedCLSDatosEMV(in);
        }

        // Returns an array of the requested size with every slot null, ready for the caller to
        // fill.
        @Override
        public RedCLSDatosEMV[] newArray(int size) {
            return new RedCLSDatosEMV[size];
        }
    };

}
