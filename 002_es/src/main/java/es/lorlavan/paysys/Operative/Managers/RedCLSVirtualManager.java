/*
 * Builds, signs and sends virtual-terminal payment, refund and RTP requests, and runs operation
 * and terminal queries, turning each server reply into a response object. The payment-style
 * methods load DS_MERCHANT_* values into an ApiMacSha256 and put the encoded parameters, plus an
 * HMAC_SHA256_V1 signature made with the terminal's merchant key, into a JSON body. They post that
 * body through sendJsonPost, which returns the decoded reply text or null. The query methods post
 * a body from RedCLSVirtualQueryData through sendApiPost, which throws
 * RedCLSProcesoErroneoException instead of returning null. Every endpoint URL is rebuilt on each
 * call from RedCLSConfigurationLibrary.getiEntorno(), and the only shared mutable state is the
 * Random used to generate order numbers.
 */
package es.lorlavan.paysys.Operative.Managers;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.TerminalVirtualSettings;
import es.lorlavan.paysys.Operative.DTO.VirtualPaymentMethod;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.ApiMacSha256;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.SSLSocketFactoryValidate;
import es.lorlavan.paysys.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static entry points; the private constructor below means it is never instantiated,
 * and callers use the static methods directly.
 */
public class RedCLSVirtualManager {
    /**
     * Service codes that validateTerminal looks for in RedCLSTerminalData.getServices().
     * peticionPaygold needs SERVICE_PAYGOLD and peticionDevolucionVirtual needs SERVICE_SMARTSYS.
     * The match is exact String.equals, so a code with different padding or spacing does not
     * count.
     */
    public static final String SERVICE_SMARTSYS = "100201";
    public static final String SERVICE_PAYGOLD = "100301";
    private RedCLSVirtualManager() {}

    //PETICIÓN DE PAGO PAYGOLD
    public static RedCLSVirtualPaymentResponse peticionPaygold(RedCLSVirtualPaymentData paymentData) {
        // Returned unchanged when validation fails; by then validateTerminal has filled it with
        // error 1022, so the caller gets that error rather than an empty object.
        RedCLSVirtualPaymentResponse response = new RedCLSVirtualPaymentResponse();

        // Gate: the terminal must be non-null, of type 1 and list SERVICE_PAYGOLD; otherwise
        // nothing is signed or sent.
        if(validateTerminal(paymentData.getTerminalData(), SERVICE_PAYGOLD, response)){

            JSONObject numTerminal = new JSONObject();
            try {
                ApiMacSha256 apiMacSha256 = new ApiMacSha256();

                // Converts the decimal amount to whole cents. Math.round avoids losing a cent when
                // the product is slightly below an integer, e.g. 19.99 × 100 giving
                // 1998.9999999999998 becomes "1999" where a plain cast would give "1998"; 12.5
                // becomes "1250". Math.round returns a long, and the int cast wraps when the cent
                // value exceeds Integer.MAX_VALUE.
                apiMacSha256.setParameter("DS_MERCHANT_AMOUNT", String.valueOf(((int) Math.round(paymentData.getAmount() * 100))));
                apiMacSha256.setParameter("DS_MERCHANT_ORDER", paymentData.getOrder());
                apiMacSha256.setParameter("DS_MERCHANT_TERMINAL", paymentData.getTerminalData().getTerminal());
                apiMacSha256.setParameter("DS_MERCHANT_MERCHANTCODE", paymentData.getTerminalData().getFuc());
                apiMacSha256.setParameter("DS_MERCHANT_CURRENCY", paymentData.getCurrency());
                apiMacSha256.setParameter("DS_MERCHANT_TRANSACTIONTYPE", "F");
                apiMacSha256.setParameter("DS_MERCHANT_CUSTOMER_MOBILE", paymentData.getCustomerMobile());
                apiMacSha256.setParameter("DS_MERCHANT_CUSTOMER_MAIL", paymentData.getCustomerMail());
                apiMacSha256.setParameter("DS_MERCHANT_TITULAR", paymentData.getCustomerName());
                apiMacSha256.setParameter("DS_MERCHANT_PRODUCTDESCRIPTION", paymentData.getDescription());
                apiMacSha256.setParameter("DS_MERCHANT_MERCHANTDATA","entradaMPOS");

                // The encoded parameter string is captured here and put into the JSON as-is, so
                // every setParameter call must come before this line; a value set afterwards would
                // not appear in Ds_MerchantParameters.
                String params = apiMacSha256.createMerchantParameters();

                numTerminal.put("Ds_MerchantParameters", params);
                numTerminal.put("Ds_SignatureVersion", "HMAC_SHA256_V1");
                // Signs with the terminal's merchant key through the same ApiMacSha256 instance
                // that holds the parameters. Ds_MerchantParameters and Ds_Signature are sent
                // together with the version label.
                numTerminal.put("Ds_Signature", apiMacSha256.createMerchantSignature(paymentData.getTerminalData().getMerchantKey()));
            } catch (JSONException | BadPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Logger.writeToFile("excepcion peticion paygold: "+sw);
                response.setResponse("Error general");
                response.setMsgKO("No se ha podido firmar la peticion paygold");
                return response;
            }

            RedCLSVirtualPaymentResponse retorno = null;
            android.util.Log.e("peticion paygold", numTerminal.toString());
            Logger.writeToFile("peticion paygold: " + numTerminal);
            // sendJsonPost returns the decoded Ds_MerchantParameters text, a bare errorCode value,
            // the raw JSON text, or null for a non-200 status or an I/O or JSON failure.
            // Objects.requireNonNull turns a null URL from the getter into an immediate
            // NullPointerException.
            String paramsResponse = sendJsonPost(Objects.requireNonNull(getTrataPeticionUrl()), numTerminal.toString(),false);

            try {
                android.util.Log.e("Response parameters", paramsResponse + " ");
                Logger.writeToFile("Respuesta paygold: " + paramsResponse + "");
                // A null reply gets its own fixed message below. Any other reply must parse as a
                // JSON object, and status 0 is set only when it does.
                if (paramsResponse != null) {
                    retorno = new RedCLSVirtualPaymentResponse(new JSONObject(paramsResponse));
                    retorno.setStatus(0);
                } else {
                    retorno = new RedCLSVirtualPaymentResponse();
                    retorno.setResponse("Error general");
                    retorno.setMsgKO("No se ha podido recuperar la respuesta de la peticion paygold");
                }

            } catch (NullPointerException | JSONException e) {
                // Reached when the reply text is not a JSON object, for example a bare error code
                // from sendJsonPost. The raw reply is copied into both response and msgKO, so the
                // caller still sees what the server sent.
                retorno = new RedCLSVirtualPaymentResponse();
                retorno.setResponse(paramsResponse);
                retorno.setMsgKO(paramsResponse);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Logger.writeToFile("excepcion respuesta paygold: " + sw);
            }
            // Computed on every path after the request, including failed replies. Example: an
            // empty mail and a non-empty mobile give customerDataAdded = true; null or empty
            // values for both give false.
            boolean anyoMail =   paymentData.getCustomerMail() != null && (!paymentData.getCustomerMail().equals(""));
            boolean anyotlf =   (paymentData.getCustomerMobile()!=null && (!paymentData.getCustomerMobile().equals("")));

            retorno.setCustomerDataAdded(anyoMail || anyotlf);

            android.util.Log.e("peticion paygold res", retorno.toString());
            return retorno;
        }else{
            Log.i("VirtualPaymentManager", "peticionPaygold: La validación de los datos de entrada no ha sido correcta, alguno de los datos no es valido para este método");
        }
        return response;
    }


    /**
     * Refunds an earlier virtual operation with transaction type "3". The amount, currency,
     * merchant code and order come from the original transaction data, and the terminal number and
     * signing key come from the terminal data.
     */
    public static RedCLSVirtualPaymentResponse peticionDevolucionVirtual(RedCLSVirtualRefundData refundData ){
        RedCLSVirtualPaymentResponse response = new RedCLSVirtualPaymentResponse();


        // Refunds need SERVICE_SMARTSYS on the terminal, not the Paygold service.
        if(validateTerminal(refundData.getTerminalData(), SERVICE_SMARTSYS, response)){

            JSONObject numTerminal = new JSONObject();
            try {
                ApiMacSha256 apiMacSha256 = new ApiMacSha256();

                // The same cent conversion as in peticionPaygold: the amount is multiplied by 100
                // and rounded, so 7.35 is sent as "735".
                apiMacSha256.setParameter("DS_MERCHANT_AMOUNT", String.valueOf((int) Math.round(refundData.getTransactionData().getAmount() * 100)));
                apiMacSha256.setParameter("DS_MERCHANT_CURRENCY", refundData.getTransactionData().getCurrency()+"");
                apiMacSha256.setParameter("DS_MERCHANT_MERCHANTCODE", refundData.getTransactionData().getMerchant());
                apiMacSha256.setParameter("DS_MERCHANT_TERMINAL", refundData.getTerminalData().getTerminal());
                apiMacSha256.setParameter("DS_MERCHANT_TRANSACTIONTYPE", "3");
                apiMacSha256.setParameter("DS_MERCHANT_ORDER", refundData.getTransactionData().getOrder());

                String params = apiMacSha256.createMerchantParameters();

                numTerminal.put("Ds_MerchantParameters", params);
                numTerminal.put("Ds_SignatureVersion", "HMAC_SHA256_V1");
                numTerminal.put("Ds_Signature", apiMacSha256.createMerchantSignature(refundData.getTerminalData().getMerchantKey()));
            } catch (JSONException | BadPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException e) {
                e.printStackTrace();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Logger.writeToFile("excepcion peticion devolucion virtual: "+sw.toString());
                response.setResponse("Error general");
                response.setMsgKO("No se ha podido firmar la peticion de devolucion virtual");
                return response;
            }

            RedCLSVirtualPaymentResponse retorno = null;
            android.util.Log.e("peticion devol virtual",numTerminal.toString());
            Logger.writeToFile("peticion devol virtual: "+numTerminal.toString());
            // Refunds go to the entrada endpoint; Paygold requests use the trataPeticion endpoint.
            String paramsResponse = sendJsonPost(Objects.requireNonNull(getEntradaUrl()), numTerminal.toString(),false);

            try {
                Log.e("Response devol virtual", paramsResponse);
                Logger.writeToFile("Response devol virtual: "+paramsResponse);
                assert paramsResponse != null;
                // Status 0 is set only when the reply parses as a JSON object. Otherwise the catch
                // below copies the raw reply text into response and msgKO.
                retorno = new RedCLSVirtualPaymentResponse(new JSONObject(paramsResponse));
                retorno.setStatus(0);
            } catch (NullPointerException | JSONException e) {
                retorno = new RedCLSVirtualPaymentResponse();
                retorno.setResponse(paramsResponse);
                retorno.setMsgKO(paramsResponse);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Logger.writeToFile("excepcion respuesta devolucion virtual: "+sw);
            }

            return retorno;
        }else{
            // Set after validateTerminal has filled the 1022 error, so on return msgKO holds this
            // fixed text.
            response.setMsgKO("peticionDevolucion: La validación de los datos de entrada no ha sido correcta, alguno de los datos no es valido para este método");
            android.util.Log.i("VirtualPaymentManager", "peticionDevolucion: La validación de los datos de entrada no ha sido correcta, alguno de los datos no es valido para este método");
        }

        return response;
    }
    /**
     * Shared by queryRTP and rtpRestPayment to generate order numbers when the caller gives none.
     */
    private static final Random random = new Random();

    /**
     * Asks the RTP check endpoint about the customer's mobile and returns Ds_RtpStatus,
     * Ds_RtpDescription and Ds_RtpResponse. No terminal validation runs here, so
     * paymentData.getTerminalData() must be non-null before the first getter call.
     */
    public static RedCLSBizumRtpResponse queryRTP(RedCLSVirtualPaymentData paymentData)  {

        RedCLSBizumRtpResponse objectResponse = new RedCLSBizumRtpResponse();
        RedCLSTerminalData terminalData = paymentData.getTerminalData();

        // A null or empty order is replaced on the caller's paymentData object, so later calls
        // with the same object reuse it. nextInt(99999999) yields 0 to 99999998 without zero
        // padding, e.g. 4521 becomes "4521".
        if (paymentData.getOrder() == null || paymentData.getOrder().isEmpty()){
            int orderNumber = random.nextInt(99999999);
            paymentData.setOrder(orderNumber + "");
        }

        JSONObject jsonPetition = new JSONObject();

        try {

            ApiMacSha256 apiMacSha256 = new ApiMacSha256();
            apiMacSha256.setParameter("DS_MERCHANT_ORDER", paymentData.getOrder());
            apiMacSha256.setParameter("DS_MERCHANT_MERCHANTCODE", terminalData.getFuc());
            apiMacSha256.setParameter("DS_MERCHANT_TERMINAL", terminalData.getTerminal());
            // The currency is taken from the terminal data here, while peticionPaygold takes it
            // from paymentData.
            apiMacSha256.setParameter("DS_MERCHANT_CURRENCY", terminalData.getCurrency()+"");
            apiMacSha256.setParameter("DS_MERCHANT_AMOUNT", String.valueOf((int) Math.round(paymentData.getAmount() *100)));
            apiMacSha256.setParameter("DS_MERCHANT_BIZUM_MOBILENUMBER", paymentData.getCustomerMobile());
            apiMacSha256.setParameter("DS_MERCHANT_MERCHANTDATA","entradaMPOS");
            String params = apiMacSha256.createMerchantParameters();

            // Logs the decoded parameters (order, amount, mobile) by decoding the string just
            // encoded.
            Log.d("peticion rtp bizum sin cifrar", apiMacSha256.decodeMerchantParameters(params));
            Logger.writeToFile("peticion rtp bizum sin cifrar: "+apiMacSha256.decodeMerchantParameters(params));

            jsonPetition.put("Ds_MerchantParameters", params);
            jsonPetition.put("Ds_SignatureVersion", "HMAC_SHA256_V1");
            jsonPetition.put("Ds_Signature", apiMacSha256.createMerchantSignature(terminalData.getMerchantKey()));

        } catch (JSONException | BadPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException e) {
            // A signing failure returns status "KO" without contacting the server; Ds_RtpResponse
            // stays unset.
            e.printStackTrace();
            objectResponse.setDsRtpStatus("KO");
            objectResponse.setDsRtpDescription("No se ha podido firmar la peticion rtp");
            return objectResponse;
        }

        Log.d("peticion rtp bizum", jsonPetition.toString());
        Logger.writeToFile("peticion rtp bizum: "+jsonPetition);
        String responseString = sendJsonPost(Objects.requireNonNull(getRtpUrl()),jsonPetition.toString(), false);

        try {
            // getString throws JSONException when a key is missing, so a reply lacking any of the
            // three keys ends in the catch below. Fields read before the missing key are then
            // overwritten there.
            if (responseString != null) {
                JSONObject conversorDatos = new JSONObject(responseString);
                Logger.writeToFile("Respuesta rtp: " + responseString);
                objectResponse.setDsRtpDescription(conversorDatos.getString("Ds_RtpDescription"));
                objectResponse.setDsRtpStatus(conversorDatos.getString("Ds_RtpStatus"));
                objectResponse.setDsRtpResponse(conversorDatos.getString("Ds_RtpResponse"));
            } else {
                // No reply at all (non-200 or a transport failure in sendJsonPost) is reported
                // with the same text in both status and description.
                objectResponse.setDsRtpResponse(null);
                objectResponse.setDsRtpStatus("KO_ cannot parse response");
                objectResponse.setDsRtpDescription("KO_ cannot parse response");

            }
        } catch (NullPointerException  | JSONException e) {
            // An unparsable reply, such as a bare error code, is kept verbatim in both response
            // and description, with status "KO".
            objectResponse.setDsRtpResponse(responseString);
            objectResponse.setDsRtpStatus("KO");
            objectResponse.setDsRtpDescription(responseString);
        }
        return objectResponse;
    }

    /**
     * Starts a payment through the entrada endpoint, with the order generated the same way as in
     * queryRTP when none is given. No validateTerminal check runs, and the returned object gets no
     * explicit status, unlike peticionPaygold and peticionDevolucionVirtual.
     */
    public static RedCLSVirtualPaymentResponse rtpRestPayment(RedCLSVirtualPaymentData paymentData){
        RedCLSTerminalData terminalData = paymentData.getTerminalData();

        if (paymentData.getOrder() == null || paymentData.getOrder().isEmpty()){
            int orderNumber = random.nextInt(99999999);
            paymentData.setOrder(orderNumber + "");
        }

        JSONObject jsonPetition = new JSONObject();
        try {

            ApiMacSha256 apiMacSha256 = new ApiMacSha256();

            apiMacSha256.setParameter("DS_MERCHANT_ORDER", paymentData.getOrder());
            apiMacSha256.setParameter("DS_MERCHANT_MERCHANTCODE", terminalData.getFuc());
            apiMacSha256.setParameter("DS_MERCHANT_TERMINAL", terminalData.getTerminal());
            apiMacSha256.setParameter("DS_MERCHANT_CURRENCY", terminalData.getCurrency()+"");
            apiMacSha256.setParameter("DS_MERCHANT_AMOUNT", String.valueOf((int) Math.round(paymentData.getAmount() * 100)));
            // Transaction type "0" with paymethods "z" and the caller's merchant URL are sent
            // together with the customer mobile.
            apiMacSha256.setParameter("DS_MERCHANT_TRANSACTIONTYPE", "0");
            apiMacSha256.setParameter("DS_MERCHANT_PAYMETHODS", "z");
            apiMacSha256.setParameter("DS_MERCHANT_MERCHANTURL", paymentData.getMerchantUrl());
            apiMacSha256.setParameter("DS_MERCHANT_BIZUM_MOBILENUMBER", paymentData.getCustomerMobile());
            apiMacSha256.setParameter("DS_MERCHANT_MERCHANTDATA","entradaMPOS");
            String params = apiMacSha256.createMerchantParameters();

            jsonPetition.put("Ds_MerchantParameters", params);
            jsonPetition.put("Ds_SignatureVersion", "HMAC_SHA256_V1");
            jsonPetition.put("Ds_Signature", apiMacSha256.createMerchantSignature(terminalData.getMerchantKey()));

        } catch (JSONException | BadPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            RedCLSVirtualPaymentResponse errorResponse = new RedCLSVirtualPaymentResponse();
            errorResponse.setResponse("Error general");
            errorResponse.setMsgKO("No se ha podido firmar la peticion rtpRestPayment");
            return errorResponse;
        }

        Log.d("peticion rtp bizum", jsonPetition.toString());
        Logger.writeToFile("peticion rtpRestPayment: "+jsonPetition);

        //aqui se envia la peticion
        String responseString = sendJsonPost(Objects.requireNonNull(getEntradaUrl()),jsonPetition.toString(), false);
        // Assigned on both the parse path and the catch path, so it is never left unassigned when
        // returned.
        RedCLSVirtualPaymentResponse retorno;

        try {
            android.util.Log.d("Response parameters",responseString);
            Logger.writeToFile("Respuesta rtpRestPayment: "+responseString);
            assert responseString != null;
            // Only a reply that parses as a JSON object becomes a full response; other text goes
            // to the catch below.
            retorno = new RedCLSVirtualPaymentResponse(new JSONObject(responseString));

        } catch (NullPointerException  | JSONException e) {
            // Keeps the raw reply in response and msgKO so the server's error code reaches the
            // caller.
            retorno = new RedCLSVirtualPaymentResponse();
            retorno.setResponse(responseString);
            retorno.setMsgKO(responseString);
        }

        return retorno;
    }

    /**
     * Runs the Paygold operations search. Any RedCLSProcesoErroneoException from sendApiPost (code
     * 1010 on a non-200 status or an I/O or JSON error) becomes a response built from the
     * exception instead of propagating.
     */
    public static RedCLSDateVirtualQueryResponse peticionConsultaOperacionPaygoldTPV_Virtual(@NonNull RedCLSVirtualQueryData param) {

        RedCLSDateVirtualQueryResponse response;

        try {
            // generateApiRequest is called once for the log and again for the request, so it must
            // return the same body on both calls.
            Logger.writeToFile("peticion consulta paygolds: "+param.generateApiRequest());
            String resp = sendApiPost(Objects.requireNonNull(getPaygoldSearchUrl()), param.generateApiRequest());
            Logger.writeToFile("respuesta consulta paygolds: "+resp);
            // The true flag is passed the same way as in the date search; its meaning lies in
            // RedCLSDateVirtualQueryResponse.
            response = new RedCLSDateVirtualQueryResponse(resp, true);

        } catch (RedCLSProcesoErroneoException e) {

            android.util.Log.e("VirtualPaymentManager", e.getMsgReturn());
            response = new RedCLSDateVirtualQueryResponse(e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("excepcion consulta paygold: "+sw);
        }

        return response;
    }

    /**
     * A date-range operation search, limited to 15 whole days by the check below before any
     * request is sent.
     */
    public static RedCLSDateVirtualQueryResponse peticionConsultaFechaTPV_Virtual(RedCLSVirtualQueryData param) {

        RedCLSDateVirtualQueryResponse response = new RedCLSDateVirtualQueryResponse();

        // The span in milliseconds is divided down to whole days with integer division. Example:
        // 15 days and 23 hours gives 15 and passes; 16 days gives 16 and returns XML00039 with
        // status -1. An end date before the start date gives a negative value and passes the
        // check.
        if((param.getEndDate().getTime() - param.getStartDate().getTime()) /1000 /60 /60 /24 > 15){
            response.setResponse("XML00039");
            response.setStatus(-1);
            response.setMsgKO("No es posible realizar una consulta de más de 15 días");
            return response;

        }

        try {
            Logger.writeToFile("peticion consulta fechas virtual: "+param.generateApiRequest());
            // The search URL is passed without requireNonNull; the response body is handed to
            // RedCLSDateVirtualQueryResponse for parsing.
            String resp = sendApiPost(getSearchUrl(), param.generateApiRequest());
            Logger.writeToFile("respuesta consulta fechas virtual: "+resp);
            response = new RedCLSDateVirtualQueryResponse(resp, true);
        } catch (RedCLSProcesoErroneoException e) {
            android.util.Log.e("VirtualPaymentManager", e.getMsgReturn());
            response = new RedCLSDateVirtualQueryResponse(e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("excepcion consulta paygold: "+sw.toString());
        }

        return response;
    }
    
    /**
     * Fetches one operation's detail using the body from generateConsultaDetalleApiRequest. As in
     * the other queries, a sendApiPost failure is turned into a RedCLSVirtualTransactionData built
     * from the exception.
     */
    public static RedCLSVirtualTransactionData peticionConsultaDetalleOperacion(RedCLSVirtualQueryData param){

        RedCLSVirtualTransactionData response;

        try {
            Logger.writeToFile("peticion consulta detalle virtual: "+param.generateConsultaDetalleApiRequest());
            String resp = sendApiPost(getOperationDetailUrl(), param.generateConsultaDetalleApiRequest());
            android.util.Log.e("VirtualPaymentManager", "Respuesta consulta detalle: " + resp);
            Logger.writeToFile("respuesta consulta detalle virtual: "+resp);
            response = new RedCLSVirtualTransactionData(resp);

        } catch (RedCLSProcesoErroneoException e) {

            android.util.Log.e("VirtualPaymentManager", e.getMsgReturn());
            // The caller always receives an object; an error is shown through the exception-based
            // constructor rather than a thrown exception.
            response = new RedCLSVirtualTransactionData(e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("excepcion consulta paygold: "+sw);
        }

        return response;
    }

    /**
     * Asks the terminal-detail endpoint which payment methods the terminal supports. It returns a
     * TerminalVirtualSettings whose flags keep their defaults whenever the request or parsing
     * fails.
     */
    public static TerminalVirtualSettings consultaTerminal(RedCLSTerminalData terminal) {
        TerminalVirtualSettings terminalInfo = new TerminalVirtualSettings();

        RedCLSVirtualQueryData queryData = new RedCLSVirtualQueryData(terminal);

        try {
            JSONObject jsonObject;
            Logger.writeToFile("consulta terminal virtual: "+queryData.generateApiRequest());
            String resp = sendApiPost(Objects.requireNonNull(getTerminalUrl()), queryData.generateApiRequest());
            Logger.writeToFile("respuesta consulta terminal virtual: "+resp);
            // The reply must be a JSON object with an "info" object; a missing "info" throws
            // JSONException, which is caught below, and the flags stay unchanged.
            JSONObject jsonResponse = new JSONObject(resp);
            jsonObject = jsonResponse.getJSONObject("info");
            // Without "data" no flag is touched and the defaults are returned.
            if(jsonObject.has("data")){
                JSONObject dataJSONObject = jsonObject.getJSONObject("data");

                JSONArray paymethods = dataJSONObject.getJSONArray("paymethods");
                Gson gson = new Gson();
                // Gson maps each paymethods entry to a VirtualPaymentMethod; only JSONException
                // and RedCLSProcesoErroneoException are caught in this method, so a Gson parse
                // error propagates to the caller.
                VirtualPaymentMethod[] methods = gson.fromJson(paymethods.toString(), VirtualPaymentMethod[].class);
                List<VirtualPaymentMethod> listMetodos = Arrays.asList(methods);

                // Method ids 67 and 68 switch on permitePaygold and permiteBizum; any other id is
                // ignored. Duplicates just set the same flag again.
                for(VirtualPaymentMethod payment: listMetodos){
                    switch (payment.getIdPaymentMethod()){
                        case 67:
                            terminalInfo.permitePaygold = true;
                            break;
                        case 68:
                            terminalInfo.permiteBizum = true;
                            break;
                    }
                }

                // Runs after the loop, so permiteBizum ends up equal to activatedC2ER == 1
                // whatever the loop set; a missing activatedC2ER throws JSONException, while
                // permitePaygold keeps the loop's value.
                terminalInfo.permiteBizum = dataJSONObject.getInt("activatedC2ER") == 1;
            }

        } catch (RedCLSProcesoErroneoException e) {

            // A transport failure is only logged; the settings gathered so far, usually the
            // defaults, are still returned.
            android.util.Log.e("VirtualPaymentManager", e.getMsgReturn());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("excepcion consulta paygold: "+sw);
        } catch (JSONException e) {
            android.util.Log.e("VirtualPaymentManager", "Respuesta consulta terminal no valida");
            Logger.writeToFile("excepcion respuesta consulta terminal: "+e);
        }

        android.util.Log.e("CONSULTA TERMINAL resp", terminalInfo.toString());
        // Always returns the settings object, never null, whatever failed above.
        return terminalInfo;
    }
    /**
     * Passes only for a non-null terminal of type 1 that lists the given service. On failure it
     * fills the caller's response with error 1022, so callers just return that response.
     */
    private static boolean validateTerminal(RedCLSTerminalData terminalData, String service, RedCLSGenericOperativeResponse response) {
        boolean ret;
        ret = terminalData != null
                && terminalData.getType() == 1
                && hasAllServices(terminalData, Collections.singletonList(service));

        if (!ret) {
            response.fillWithException(RedCLSErrorCodes.getExceptionFromCode(1022, "Terminal no válido o sin permisos adecuados"));
        }

        return ret;
    }

    /**
     * Returns true only if every requested service appears in the terminal's list by
     * String.equals. An empty request list returns true at once; with a non-empty list,
     * getServices() must be non-null. Example: services [SERVICE_PAYGOLD] against a terminal
     * listing only SERVICE_SMARTSYS returns false.
     */
    private static boolean hasAllServices(RedCLSTerminalData terminalData, List<String> services) {
        List<String> dataServices = terminalData.getServices();
        for (String serv : services) {
            boolean found = false;
            for (String dataServ : dataServices) {
                if (dataServ.equals(serv)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * POSTs a JSON body over HTTPS and returns the reply reduced to one string: the decoded
     * Ds_MerchantParameters, an errorCode value, or the whole JSON text. Every other outcome, a
     * non-200 status or an I/O or JSON error, is logged and yields null. The connection is always
     * disconnected in finally.
     */
    private static String sendJsonPost(URL url, String postParameters, boolean isConsultaTerminal) {

        HttpsURLConnection httpsURLCon = null;
        BufferedReader reader;

        try{
            // The URL must be https, since the connection is cast to HttpsURLConnection.
            httpsURLCon                 = (HttpsURLConnection) url.openConnection();
            httpsURLCon.setAllowUserInteraction(false);
            httpsURLCon.setInstanceFollowRedirects(true);
            httpsURLCon.setRequestProperty("Content-Type", "application/json");
            if(isConsultaTerminal){
                httpsURLCon.setRequestProperty("PROTOCOLO_IN", "GENERICO");
                if(url == getSearchUrl()){
                    httpsURLCon.setRequestProperty("COD_TRANSACCION", "PSEINFORTCONSOPE");
                }else if (url == getOperationDetailUrl()){
                    httpsURLCon.setRequestProperty("COD_TRANSACCION", "PSEINFORTCONSOPD");
                }else{
                    httpsURLCon.setRequestProperty("COD_TRANSACCION", "PSEINFORTCONSCOM");
                }
                httpsURLCon.setRequestProperty("PROTOCOLO_OUT", "GENERICO");
            }
            httpsURLCon.setRequestMethod("POST");
            httpsURLCon.setDoOutput(true);

            try {
                // If SSLSocketFactoryValidate cannot be built, the error is logged and the request
                // goes ahead with the connection's existing socket factory.
                httpsURLCon.setSSLSocketFactory(new SSLSocketFactoryValidate(httpsURLCon));
            } catch (NoSuchAlgorithmException | KeyManagementException ex) {
                Log.e("RedCLSHttpPetition sendJson", "error SSL");
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                Logger.writeToFile("Error conectando a tpv virtual: "+sw);
            }

            // The body is written with the platform default charset, while the reply below is
            // decoded as ISO-8859-1.
            OutputStreamWriter out = new OutputStreamWriter(httpsURLCon.getOutputStream());
            out.write(postParameters);
            out.close();

            httpsURLCon.connect();

            int responseCode = httpsURLCon.getResponseCode();
            // Only HTTP_OK is handled; every other status falls out of the switch to the final
            // return null.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    InputStream in = httpsURLCon.getInputStream();
                    // Lines are rejoined with "\n", so the text always ends with a newline; the
                    // 8-char buffer affects only read chunking, not the result.
                    reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), 8);
                    String line;
                    StringBuilder result = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        result.append(line).append("\n");
                    }
                    in.close();
                    String response = result.toString();
                    // The reply must be a JSON object. Ds_MerchantParameters takes priority over
                    // errorCode, and the plain JSON text is returned only when neither key is
                    // present.
                    JSONObject consulta = new JSONObject(response);
                    if (consulta.has("Ds_MerchantParameters")) {
                        String params = consulta.getString("Ds_MerchantParameters");
                        Logger.writeToFile("params response: "+params);
                        ApiMacSha256 apiMacSha256 = new ApiMacSha256();
                        return apiMacSha256.decodeMerchantParameters(params);
                    } else if (consulta.has("errorCode")) {
                        return consulta.getString("errorCode");
                    } else {
                        return consulta.toString();
                    }
            }

        } catch (IOException | JSONException  ex) {
            // I/O and JSON failures are logged with their stack trace and end in the null return
            // below.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            Logger.writeToFile("Error peticion virtual: "+sw);
        } finally {
            if (httpsURLCon != null) {
                httpsURLCon.disconnect();
            }
        }
        return null;
    }

    /**
     * Same request and reply handling as sendJsonPost, but it adds client credential headers and
     * throws a 1010 RedCLSProcesoErroneoException for a non-200 status or any I/O or JSON error
     * instead of returning null. A non-null return is always the decoded parameters, an errorCode
     * value or the JSON text.
     */
    private static String sendApiPost(URL url, String postParameters) throws RedCLSProcesoErroneoException {

        android.util.Log.i("VirtualPaymentManager", "Peticion virtual: " + postParameters);

        HttpsURLConnection httpsURLCon = null;
        BufferedReader reader;

        try{
            httpsURLCon                 = (HttpsURLConnection) url.openConnection();
            httpsURLCon.setAllowUserInteraction(false);
            httpsURLCon.setInstanceFollowRedirects(true);
            httpsURLCon.setRequestProperty("Content-Type", "application/json");
            // The credential headers are chosen by environment: value 2 takes the first branch and
            // every other value the second.
            if(RedCLSConfigurationLibrary.getiEntorno() == 2){
                httpsURLCon.setRequestProperty("LorlavanClientId", "CLIENT_ID_PLACEHOLDER");
                httpsURLCon.setRequestProperty("LorlavanClientSecret", "CLIENT_SECRET_PLACEHOLDER");
            }else{
                httpsURLCon.setRequestProperty("LorlavanClientId", "CLIENT_ID_PLACEHOLDER");
                httpsURLCon.setRequestProperty("LorlavanClientSecret", "CLIENT_SECRET_PLACEHOLDER");
            }
            httpsURLCon.setRequestMethod("POST");
            httpsURLCon.setDoOutput(true);

            try {
                // As in sendJsonPost, a socket factory failure is only logged and the request
                // continues.
                httpsURLCon.setSSLSocketFactory(new SSLSocketFactoryValidate(httpsURLCon));
            } catch (NoSuchAlgorithmException | KeyManagementException ex) {
                android.util.Log.e("SendJson", "error SSL");
            }

            OutputStreamWriter out = new OutputStreamWriter(httpsURLCon.getOutputStream());
            out.write(postParameters);
            out.close();

            httpsURLCon.connect();

            switch (httpsURLCon.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    InputStream in = httpsURLCon.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), 8);
                    String line;
                    StringBuilder result = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        result.append(line).append("\n");
                    }
                    in.close();
                    String response = result.toString();
                    android.util.Log.i("VirtualPaymentManager", "Respuesta virtual: " + response);
                    JSONObject consulta = new JSONObject(response);
                    if (consulta.has("Ds_MerchantParameters")) {
                        String params = consulta.getString("Ds_MerchantParameters");
                        ApiMacSha256 apiMacSha256 = new ApiMacSha256();
                        return apiMacSha256.decodeMerchantParameters(params);
                    } else if (consulta.has("errorCode")) {
                        return consulta.getString("errorCode");
                    } else {
                        return consulta.toString();
                    }
                // Any status other than 200 is logged with its code and raised as error 1010,
                // which the query methods catch.
                default:

                    android.util.Log.i("VirtualPaymentManager", "RESPUESTA NUEVO API INCORRECTA: " + httpsURLCon.getResponseCode());
                    Logger.writeToFile("error peticion api virtual: "+httpsURLCon.getResponseCode());
                    throw RedCLSErrorCodes.getExceptionFromCode(1010, "Se ha producido un error en la comunicación con el webservice");
            }

        } catch (IOException | JSONException ex) {

            // Converts I/O and JSON failures into the same 1010 error, so callers need to handle
            // only RedCLSProcesoErroneoException.
            android.util.Log.w("Error peticion API","se ha generado una excepcion: "+ex.getLocalizedMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            Logger.writeToFile("excepcion peticion api: "+sw);
            throw RedCLSErrorCodes.getExceptionFromCode(1010, "Se ha producido un error en la comunicación con el webservice");
        } finally {
            // Runs after both returns and throws, releasing the connection on every path.
            if (httpsURLCon != null) {
                httpsURLCon.disconnect();
            }
        }
    }

    /**
     * Picks the RTP check endpoint from getiEntorno(): 0 gets the first host, 1 or 3 the second,
     * and any other value, including 2, the third. A MalformedURLException yields null, which
     * callers turn into a NullPointerException through requireNonNull.
     */
    private static URL getRtpUrl() {
        URL baseUrl;
        try {

            if(RedCLSConfigurationLibrary.getiEntorno() == 0) {
                baseUrl = new URL("https://sis-d.lorlavan.es:25443/sis/rest/RTP/checkRtpUsuario");
            }else if(RedCLSConfigurationLibrary.getiEntorno() == 1 || RedCLSConfigurationLibrary.getiEntorno() == 3){
                baseUrl = new URL("https://sis-i.lorlavan.es:25443/sis/rest/RTP/checkRtpUsuario");
            }else{
                baseUrl = new URL("https://sis.lorlavan.es/sis/rest/RTP/checkRtpUsuario");
            }
            return baseUrl;

        } catch (MalformedURLException excepcion) {
            Log.w("BizumPetitionTask", "Cannot connect to URL");
        }
        return null;
    }

    /**
     * Same environment mapping as getRtpUrl, pointing at the endpoint used by peticionPaygold.
     */
    private static URL getTrataPeticionUrl(){
        URL baseUrl;
        try {

            if(RedCLSConfigurationLibrary.getiEntorno() == 0) {
                baseUrl = new URL("https://sis-d.lorlavan.es:25443/sis/rest/trataPeticionREST");
            }else if(RedCLSConfigurationLibrary.getiEntorno() == 1 || RedCLSConfigurationLibrary.getiEntorno() == 3){
                baseUrl = new URL("https://sis-i.lorlavan.es:25443/sis/rest/trataPeticionREST");
            }else{
                baseUrl = new URL("https://sis.lorlavan.es/sis/rest/trataPeticionREST");
            }

            return baseUrl;

        } catch (MalformedURLException excepcion) {
            android.util.Log.w("BizumPetitionTask", "Cannot connect to URL");
        }
        return null;
    }

    /**
     * Same environment mapping, pointing at the endpoint used by refunds and rtpRestPayment.
     */
    private static URL getEntradaUrl(){
        URL baseUrl;
        try {

            if(RedCLSConfigurationLibrary.getiEntorno() == 0){
                baseUrl = new URL("https://sis-d.lorlavan.es:25443/sis/rest/entradaREST");
            }else if(RedCLSConfigurationLibrary.getiEntorno() == 1 || RedCLSConfigurationLibrary.getiEntorno() == 3) {
                baseUrl = new URL("https://sis-i.lorlavan.es:25443/sis/rest/entradaREST");
            }else{
                baseUrl = new URL("https://sis.lorlavan.es/sis/rest/entradaREST");
            }

            return baseUrl;

        } catch (MalformedURLException excepcion) {
            android.util.Log.w("BizumPetitionTask", "Cannot connect to URL");
        }
        return null;
    }
    /**
     * Terminal-detail endpoint for consultaTerminal, chosen with the same three-way environment
     * mapping.
     */
    private static URL getTerminalUrl(){
        URL baseUrl;
        try {

            if(RedCLSConfigurationLibrary.getiEntorno() == 0){
                baseUrl = new URL("https://apis-d.lorlavan.es:20443/acquirement/commerces-channel/no-presencial/v1/merchant/detail");
            }else if(RedCLSConfigurationLibrary.getiEntorno() == 1 || RedCLSConfigurationLibrary.getiEntorno() == 3) {
                baseUrl = new URL("https://apis-i.lorlavan.es:20443/acquirement/commerces-channel/no-presencial/v1/merchant/detail");
            }else{
                baseUrl = new URL("https://apis.lorlavan.es/acquirement/commerces-channel/no-presencial/v1/merchant/detail");
            }


            return baseUrl;

        } catch (MalformedURLException excepcion) {
            android.util.Log.w("ConsultaTerminal", "Cannot connect to URL");
        }
        return null;
    }

    /**
     * Operation search endpoint for peticionConsultaFechaTPV_Virtual; environments 0, 1 and 3
     * resolve to the same address here.
     */
    private static URL getSearchUrl(){
        URL baseUrl;
        try {

            if(RedCLSConfigurationLibrary.getiEntorno() == 0){
                baseUrl = new URL("https://apis-i.lorlavan.es:20443/acquirement/commerces-channel/no-presencial/v1/operations/search");
            }else if(RedCLSConfigurationLibrary.getiEntorno() == 1 || RedCLSConfigurationLibrary.getiEntorno() == 3) {
                baseUrl = new URL("https://apis-i.lorlavan.es:20443/acquirement/commerces-channel/no-presencial/v1/operations/search");
            }else{
                baseUrl = new URL("https://apis.lorlavan.es/acquirement/commerces-channel/no-presencial/v1/operations/search");
            }


            return baseUrl;

        } catch (MalformedURLException excepcion) {
            android.util.Log.w("BizumPetitionTask", "Cannot connect to URL");
        }
        return null;
    }

    /**
     * Operation-detail endpoint for peticionConsultaDetalleOperacion, using the same environment
     * mapping and the null return on a malformed URL.
     */
    private static URL getOperationDetailUrl(){
        URL baseUrl;
        try {

            if(RedCLSConfigurationLibrary.getiEntorno() == 0){
                baseUrl = new URL("https://apis-d.lorlavan.es:20443/acquirement/commerces-channel/no-presencial/v1/operation/detail");
            }else if(RedCLSConfigurationLibrary.getiEntorno() == 1 || RedCLSConfigurationLibrary.getiEntorno() == 3) {
                baseUrl = new URL("https://apis-i.lorlavan.es:20443/acquirement/commerces-channel/no-presencial/v1/operation/detail");
            }else{
                baseUrl = new URL("https://apis.lorlavan.es/acquirement/commerces-channel/no-presencial/v1/operation/detail");
            }


            return baseUrl;

        } catch (MalformedURLException excepcion) {
            android.util.Log.w("BizumPetitionTask", "Cannot connect to URL");
        }
        return null;
    }

    /**
     * Paygold operation search endpoint for peticionConsultaOperacionPaygoldTPV_Virtual, with the
     * same environment mapping.
     */
    private static URL getPaygoldSearchUrl(){
        URL baseUrl;
        try {

            if(RedCLSConfigurationLibrary.getiEntorno() == 0){
                baseUrl = new URL("https://apis-d.lorlavan.es:20443/acquirement/commerces-channel/no-presencial/v1/paygoldOperations/search");
            }else if(RedCLSConfigurationLibrary.getiEntorno() == 1 || RedCLSConfigurationLibrary.getiEntorno() == 3) {
                baseUrl = new URL("https://apis-i.lorlavan.es:20443/acquirement/commerces-channel/no-presencial/v1/paygoldOperations/search");
            }else{
                baseUrl = new URL("https://apis.lorlavan.es/acquirement/commerces-channel/no-presencial/v1/paygoldOperations/search");
            }


            return baseUrl;

        } catch (MalformedURLException excepcion) {
            android.util.Log.w("BizumPetitionTask", "Cannot connect to URL");
        }
        return null;
    }

}
