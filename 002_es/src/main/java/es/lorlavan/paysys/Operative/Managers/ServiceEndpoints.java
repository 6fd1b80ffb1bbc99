/*
 * Maps the environment code from RedCLSConfigurationLibrary.getiEntorno() to the address of each
 * remote service, and checks a terminal before an operation. Every URL method reads the code again
 * for each comparison and keeps no state, so a configuration change takes effect from the next
 * call. A code that matches none of a method's explicit branches falls into that method's final
 * else. Each method keeps its own branch list, so the set of codes with their own address differs
 * from one service to the next. validateTerminal reports a rejected terminal by filling the
 * caller's response object and returning false.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

import java.net.MalformedURLException;
import java.net.URL;

class ServiceEndpoints {
    /**
     * Builds the namespace address as a java.net.URL. Every branch yields the same address, so the
     * result does not depend on the environment code.
     */
    static URL getNamespaceUrl() {
        // Stays null when URL construction throws, and that null is the return value.
        URL myUrl = null;
        try {
            if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
                myUrl = new URL("http://webservices.pos.legacy.example/");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
                myUrl = new URL("http://webservices.pos.legacy.example/");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
                myUrl = new URL("http://webservices.pos.legacy.example/");
            } else {
                myUrl = new URL("http://webservices.pos.legacy.example/");
            }
        } catch (MalformedURLException ex) {
            // The exception is logged and swallowed, so the method returns null instead of
            // throwing, and callers must be ready for null.
            Log.e("RedCLSManagerUtils", "MarformedURLException in \"dameURLNameSpace\"");
        }

        return myUrl;
    }

    /**
     * Returns the main TPV_PC service address as a java.net.URL. Codes 0, 1, 3, 4, 5, 6, 7 and 8
     * each have their own branch, and any other code, for example 2, reaches the final else.
     */
    static URL getTpvpcUrl() {
        URL myUrl = null;

        try {
            if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
                myUrl = new URL("https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
                myUrl = new URL("https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
                myUrl = new URL("https://pos-c.payments.example:29443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
                myUrl = new URL("https://rail.pos.payments.example/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
                // Port 443 is the HTTPS default, so writing it explicitly resolves the same as
                // leaving it out.
                myUrl = new URL("https://rail.pos-i.payments.example:443/TPV_PC/services/SerClsWSiTPVPC");
            } else if(RedCLSConfigurationLibrary.getiEntorno() == 5) {
                myUrl = new URL("https://store-i.pos.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
                myUrl = new URL("https://store-c.pos.payments.example:29443/TPV_PC/services/SerClsWSiTPVPC");
            } else if(RedCLSConfigurationLibrary.getiEntorno() == 7){
                myUrl = new URL("https://store.pos.payments.example/TPV_PC/services/SerClsWSiTPVPC");
            }  else {
                myUrl = new URL("https://pos.payments.example/TPV_PC/services/SerClsWSiTPVPC");
            }
        } catch (MalformedURLException ex) {
            // As in getNamespaceUrl, a construction failure is only logged, and the method returns
            // null.
            Log.e("RedCLSManagerUtils", "MarformedURLException in \"dameURLiTPVPC\"");
        }

        return myUrl;
    }

    /**
     * Returns a plain String rather than a URL, so there is no MalformedURLException path and the
     * result is never null. Only codes 0, 1 and 3 have their own address; every other code,
     * including 4 to 8, gets the final else.
     */
    static String getSignatureServiceUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/firma/services/SerClsWSFirma";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            url = "https://pos-i.payments.example:27443/firma/services/SerClsWSFirma";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://pos-c.payments.example:29443/firma/services/SerClsWSFirma";
        } else {
            url = "https://pos.payments.example/firma/services/SerClsWSFirma";
        }

        return url;
    }

    /**
     * Matches codes 0, 1, 3, 4, 5, 6, 7 and 8 explicitly, and anything else uses the final else.
     * Each test is a plain equality on one code, so reordering the else-if chain does not change
     * any result.
     */
    static String getTicketServiceUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 5){
            url = "https://store-i.pos.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 6){
            url = "https://store-c.pos.payments.example:29443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 7){
            url = "https://store.pos.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 4){
            url = "https://rail.pos.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 8){
            url = "https://rail.pos-i.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        } else {
            url = "https://pos.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        }

        return url;
    }

    /**
     * Codes 1 and 3 share one address through a single combined condition. Codes 5 to 8 have no
     * branch here and fall to the final else, which, like the code 4 branch, spells out the HTTPS
     * default port 443.
     */
    static String getTaxFreeServiceUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSOperTaxFree";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1 || RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSOperTaxFree";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            url = "https://rail.pos.payments.example:443/TPV_PC/services/SerClsWSOperTaxFree";
        } else {
            url = "https://pos.payments.example:443/TPV_PC/services/SerClsWSOperTaxFree";
        }

        return url;
    }

    /**
     * The ?WSDL query asks a SOAP endpoint for its service description. The codes covered and the
     * hosts match getTpvpcUrl branch for branch, but the result is returned as a String.
     */
    static String getSoapWsdlUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://pos-c.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            url = "https://rail.pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            url = "https://rail.pos-i.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            url = "https://store-i.pos.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6){
            url = "https://store-c.pos.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 7){
            url = "https://store.pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else {
            url = "https://pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        }

        return url;
    }

    /**
     * Returns the same SOAP endpoint as getSoapWsdlUrl without the ?WSDL query, but over fewer
     * codes. Codes 5, 6 and 7 have no branch here, so they get the final else, whereas
     * getSoapWsdlUrl gives them their own hosts.
     */
    static String getSoapPeticionUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://pos-c.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP";
        }else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            url = "https://rail.pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            url = "https://rail.pos-i.payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        } else {
            url = "https://pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        }

        return url;
    }

    /**
     * Matches codes 0, 1, 3, 4, 5, 6, 7 and 8 explicitly. For example, code 6 returns the host on
     * port 29443 that code 6 gets in the other methods, and code 2 reaches the final else.
     */
    static String getQueryServiceUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://pos-c.payments.example:29443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            url = "https://store-i.pos.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6){
            url = "https://store-c.pos.payments.example:29443/TPV_PC/services/SerClsWSConsulta";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 7){
            url = "https://store.pos.payments.example/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            url = "https://rail.pos.payments.example/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            url = "https://rail.pos-i.payments.example/TPV_PC/services/SerClsWSConsulta";
        } else {
            url = "https://pos.payments.example/TPV_PC/services/SerClsWSConsulta";
        }

        return url;
    }

    /**
     * Points to an upload endpoint under a separate application path. Codes 4 and 8 have no branch
     * here, so they receive the final else address.
     */
    static String getUploadFileUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            url = "https://pos-i.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://pos-c.payments.example:29443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            url = "https://store-i.pos.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6){
            url = "https://store-c.pos.payments.example:29443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 7){
            url = "https://store.pos.payments.example/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        }  else {
            url = "https://pos.payments.example/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        }

        return url;
    }

    /**
     * Groups codes 1, 3, 5 and 6 onto one address with a single OR condition. Code 8 is not in
     * that group, so it takes the final else, as do 2, 4 and 7.
     */
    static String getRecoverPasswordUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/psa-front-end-web/services/gestionUsuario/v1/recordarPassword";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1 ||
                RedCLSConfigurationLibrary.getiEntorno() == 3 ||
                RedCLSConfigurationLibrary.getiEntorno() == 5 ||
                RedCLSConfigurationLibrary.getiEntorno() == 6) {
            url = "https://pos-i.payments.example:27443/psa-front-end-web/services/gestionUsuario/v1/recordarPassword";
        } else {
            url = "https://pos.payments.example/psa-front-end-web/services/gestionUsuario/v1/recordarPassword";
        }

        return url;
    }

    /**
     * Same grouping as getRecoverPasswordUrl with code 8 added: 0 has its own address, and 1, 3,
     * 5, 6 and 8 share one. Codes 2, 4, 7 and any other value take the final else.
     */
    static String getCloseTurnUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/closeTurn";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1 ||
                RedCLSConfigurationLibrary.getiEntorno() == 3 ||
                RedCLSConfigurationLibrary.getiEntorno() == 5 ||
                RedCLSConfigurationLibrary.getiEntorno() == 6 ||
                RedCLSConfigurationLibrary.getiEntorno() == 8) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/closeTurn";
        } else {
            url = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v1/closeTurn";
        }

        return url;
    }

    /**
     * Uses exactly the same code grouping as getCloseTurnUrl; the two differ only in the last path
     * segment.
     */
    static String getCloseSessionUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/closeSession";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1 ||
                RedCLSConfigurationLibrary.getiEntorno() == 3 ||
                RedCLSConfigurationLibrary.getiEntorno() == 5 ||
                RedCLSConfigurationLibrary.getiEntorno() == 6 ||
                RedCLSConfigurationLibrary.getiEntorno() == 8) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/closeSession";
        } else {
            url = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v1/closeSession";
        }

        return url;
    }

    /**
     * Matches codes 0, 1, 3, 5, 6 and 7. Codes 4 and 8 have no branch here, so they use the final
     * else together with 2.
     */
    static String getChallengeUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://pos-c.payments.example:29443/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            url = "https://store-i.pos.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6){
            url = "https://store-c.pos.payments.example:29443/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 7){
            url = "https://store.pos.payments.example/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else {
            url = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v2/challenge";
        }

        return url;
    }

    /**
     * Covers the same code set as getChallengeUrl with the same host for each code, under the v2
     * initialization path.
     */
    static String getInitializationUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://pos-c.payments.example:29443/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            url = "https://store-i.pos.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6){
            url = "https://store-c.pos.payments.example:29443/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 7){
            url = "https://store.pos.payments.example/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else {
            url = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v2/inicialization";
        }

        return url;
    }

    /**
     * The only method here that lists code 2 explicitly. Codes 4, 8 and any unlisted value take
     * the final else, whose address equals the one returned for code 7.
     */
    static String getPinGenerateUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/eci/pin/generate";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/eci/pin/generate";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://pos-c.payments.example:29443/TPV_PC/services/rest/tpvpc/v1/eci/pin/generate";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 2) {
            url = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v1/eci/pin/generate";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            url = "https://store-i.pos.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/eci/pin/generate";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6){
            url = "https://store-c.pos.payments.example:29443/TPV_PC/services/rest/tpvpc/v1/eci/pin/generate";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 7){
            url = "https://store.pos.payments.example/TPV_PC/services/rest/tpvpc/v1/eci/pin/generate";
        } else {
            url = "https://store.pos.payments.example/TPV_PC/services/rest/tpvpc/v1/eci/pin/generate";
        }

        return url;
    }

    /**
     * Matches codes 0, 1, 3, 4 and 8. Codes 5, 6 and 7 have no branch here and fall to the final
     * else together with 2.
     */
    static String getTapsUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/taps";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/taps";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://pos-c.payments.example:29443/TPV_PC/services/rest/tpvpc/v1/taps";
        } else if(RedCLSConfigurationLibrary.getiEntorno() == 8) {
            url = "https://rail.pos-i.payments.example/TPV_PC/services/rest/tpvpc/v1/taps";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            url = "https://rail.pos.payments.example/TPV_PC/services/rest/tpvpc/v1/taps";
        } else {
            url = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v1/taps";
        }

        return url;
    }

    /**
     * Uses a separate gateway host family with its own ports. The grouping is 0 alone, then 1, 3,
     * 5, 6 and 8 together, then every other code.
     */
    static String getEntityProfileUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://services-d.payments.example:55443/apiGWOlimpo/services/rest/admtpvpc/default/perfilEntidad";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1 ||
                RedCLSConfigurationLibrary.getiEntorno() == 3 ||
                RedCLSConfigurationLibrary.getiEntorno() == 5 ||
                RedCLSConfigurationLibrary.getiEntorno() == 6 ||
                RedCLSConfigurationLibrary.getiEntorno() == 8) {
            url = "https://services-i.payments.example:54443/apiGWOlimpo/services/rest/admtpvpc/default/perfilEntidad";
        } else {
            url = "https://services.payments.example/apiGWOlimpo/services/rest/admtpvpc/default/perfilEntidad";
        }

        return url;
    }

    /**
     * Follows the same three-way grouping as getCloseTurnUrl: 0, then 1, 3, 5, 6 and 8, then the
     * rest.
     */
    static String getTerminalSettingsUrl() {
        String url;

        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/terminalsettings";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1 ||
                RedCLSConfigurationLibrary.getiEntorno() == 3 ||
                RedCLSConfigurationLibrary.getiEntorno() == 5 ||
                RedCLSConfigurationLibrary.getiEntorno() == 6 ||
                RedCLSConfigurationLibrary.getiEntorno() == 8) {
            url = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/terminalsettings";
        } else {
            url = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v1/terminalsettings";
        }

        return url;
    }

    // Requires a type 2 terminal holding service "100101"; a null terminal passes.
    static boolean validateTerminal(RedCLSTerminalData terminalData, RedCLSGenericOperativeResponse redCLSGenericOperativeResponse) {
        // The type check runs first, so a terminal that both has the wrong type and lacks the
        // service is reported with 1022, never 1023. The response object is touched only on a
        // failure, and must then be non-null.
        if( terminalData != null && terminalData.getType() != 2 ){
            // The message carries the received type; for example, a type 1 terminal produces a
            // message ending in "recibido 1)".
            RedCLSProcesoErroneoException ex = RedCLSErrorCodes.getExceptionFromCode(1022, "Terminal no válido (Esperado: 2, recibido " + terminalData.getType() + ")");
            // The error is handed back through the response rather than thrown, so the caller has
            // to check the boolean and then read the response.
            redCLSGenericOperativeResponse.fillWithException(ex);
            return false;
        }

        // hasPermission iterates terminalData.getServices(), so that list must be non-null for any
        // terminal that reaches this check.
        if ( terminalData != null && !TerminalPermissions.hasPermission(terminalData, "100101")) {
            RedCLSProcesoErroneoException ex = RedCLSErrorCodes.getExceptionFromCode(1023, "El terminal no tiene los permisos necesarios (100101)");
            redCLSGenericOperativeResponse.fillWithException(ex);
            return false;
        }
        return true;
    }
}
