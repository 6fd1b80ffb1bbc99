/*
 * Gson target for the nested paygoldDetails object of an operation: phone, email, expiryDate and
 * url, all kept as raw strings.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

public class PaygoldDetails {

    @SerializedName("phone")
    private String phone;

    @SerializedName("email")
    private String email;

    /**
     * Kept as text with no date parsing; a missing key leaves it null.
     */
    @SerializedName("expiryDate")
    private String expiryDate;

    @SerializedName("url")
    private String url;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Returned as read, with no URL validation.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
