/*
 * Sends form-encoded or JSON bodies over HTTPS connections and, for JSON, reads and interprets the
 * reply. sendHttps builds the URL, sets headers, cookie and timeout, and installs
 * SSLSocketFactoryValidate. It then writes one name=value form body and hands the open connection
 * back, so the caller reads the response. openJsonConnection does the same setup for a JSON body
 * and is shared by sendJsonString, which parses the reply into a JSONObject, and by sendJson,
 * which maps the reply's responseCode field to an int. Errors caught in these methods are written
 * to Logger and turned into null or -1.
 */
package es.lorlavan.paysys.Utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase encargada del envío de peticiones a las URLs https
 */
public class RedCLSHttpPetition {

    public static HttpsURLConnection sendHttps(Context context, String urlBase, String url, String stringToPost,
                                               String urlParameters, String cookie) throws RedCLSServerInaccesibleException, RedCLSNoConnectionException {
        URL obj;
        try {
            if (url != null) {
                // url is appended to urlBase as plain text, so urlBase must end where the path
                // begins; a null url posts to urlBase alone.
                obj = new URL(urlBase + url);
            } else {
                obj = new URL(urlBase);
            }
            Logger.writeToFile("peticion paysys (" + url + ") : " + urlParameters);

            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            con.setRequestMethod("POST");
            // With redirects off, a 3xx reply reaches the caller as is rather than being followed.
            con.setInstanceFollowRedirects(false);
            if (cookie != null) {
                con.addRequestProperty("Cookie", cookie);
            }
            // Only the read timeout is set, 50000 ms; the connect timeout keeps its default.
            con.setReadTimeout(50000);

            // This can throw NoSuchAlgorithmException or KeyManagementException, which the catch
            // below logs before null is returned.
            con.setSSLSocketFactory(new SSLSocketFactoryValidate(con));

            con.setDoOutput(true);
            con.setDoInput(true);
            // Connectivity is checked only after the connection object is configured; nothing is
            // sent until getOutputStream below.
            if (RedCLSiTPVPCUtils.isConnected(context)) {

                String connection;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Example: stringToPost "datos" and urlParameters "a b" give the body
                    // datos=a+b here, since URLEncoder turns a space into a plus; Uri.encode on
                    // older releases gives datos=a%20b instead.
                    connection = String.format(stringToPost + "=%s", URLEncoder.encode(urlParameters, StandardCharsets.UTF_8));
                } else {
                    connection = String.format(stringToPost + "=%s", Uri.encode(urlParameters, StandardCharsets.UTF_8.name()));
                }

                // Content-Length is measured in UTF-8 bytes, the same encoding written below, so
                // datos=a+b declares and sends 9 bytes.
                con.setRequestProperty("Content-Length", Integer.toString(connection.getBytes(StandardCharsets.UTF_8).length));

                // try-with-resources closes the output stream, which ends the body; the response
                // is read later by the caller through the returned connection.
                try (OutputStream output = con.getOutputStream()) {
                    output.write(connection.getBytes(StandardCharsets.UTF_8));
                }

            } else {
                throw new RedCLSNoConnectionException();
            }
            return con;
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            StringWriter exceptionWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(exceptionWriter));

            Logger.writeToFile("RedCLSHttpPetition sendXml error: " + exceptionWriter);
            JSONObject objRet = new JSONObject();
            try {
                objRet.put("error", e.getMessage());
            } catch (JSONException ex) {
            }
        }
        // Reached only after a logged IOException or SSL setup error; callers must treat null as a
        // failed send.
        return null;
    }

    /**
     * Opens an HTTPS connection, writes jsonString as UTF-8 and returns it with the response still
     * unread, or null on any exception. No method is set, so HttpURLConnection sends the body as a
     * POST once doOutput is enabled.
     */
    private static HttpsURLConnection openJsonConnection(String urlString, String jsonString) {
        try {
            URL url = new URL(urlString);
            HttpsURLConnection connection;

            connection = (HttpsURLConnection) url.openConnection();

            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setReadTimeout(50000);
            try {
                connection.setSSLSocketFactory(new SSLSocketFactoryValidate(connection));
            } catch (NoSuchAlgorithmException | KeyManagementException ex) {
                Log.e("RedCLSHttpPetition sendJson", "error SSL");
                StringWriter exceptionWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(exceptionWriter));
                String bytes = exceptionWriter.toString();
                Logger.writeToFile("RedCLSHttpPetition sendJson error SSL: " + ex.getLocalizedMessage() + "\n" + bytes);
                connection.setSSLSocketFactory(null);
            }
            connection.setDoOutput(true);
            if(!urlString.contains("eci")){
                connection.setDoInput(true);
            }

            // getOutputStream connects to the server, so all headers and the socket factory must
            // be set before this line.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(jsonString);
            writer.flush();
            writer.close();
            os.close();
            return connection;
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            Logger.writeToFile("ErrorAPP sendMSG: " + sw);
            return null;
        }
    }

    /**
     * Returns the reply body parsed as a JSONObject whatever the HTTP status, reading the error
     * stream for non-200 codes. Returns null when the connection could not be opened, there is no
     * body, or reading or parsing fails.
     */
    public static JSONObject sendJsonString(String urlString, String jsonString) {
        try {
            HttpsURLConnection connection = openJsonConnection(urlString, jsonString);
            if (connection == null) {
                return null;
            }
            InputStream stream;
            // getResponseCode sends the request and waits for the reply headers, bounded by the
            // 50000 ms read timeout.
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                stream = connection.getInputStream();
            } else {
                stream = connection.getErrorStream();
            }
            if (stream == null) {
                return null;
            }
            // Decoded as ISO-8859-1, the same charset the parser class uses, so each byte becomes
            // one char.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so a three-line body {, "a":1, } becomes the
                // single line {"a":1}, which JSONObject parses the same.
                sb.append(line).append("");
            }
            stream.close();
            String json = sb.toString();
            JSONObject jsonObject = new JSONObject(json);
            Log.i("Parse JSON OK! ", "" + jsonObject);
            return jsonObject;
        } catch (IOException | JSONException e) {
            StringWriter exceptionWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(exceptionWriter));
            Logger.writeToFile("cannot sendJsonString: " + exceptionWriter);
            return null;
        }
    }

    /**
     * Posts jsonString when the device has a connection and maps the reply's responseCode:
     * TPVPC200 gives 0, TPVPC201 gives 1 and any other value gives 2. -1 means no connection or
     * any exception, including a missing responseCode field or a reply that is not JSON.
     */
    public static int sendJson(Context context, String cadenaWebService, String jsonString) {
        try {
            if (RedCLSiTPVPCUtils.hasConnection(context)) {
                HttpsURLConnection connection = openJsonConnection(cadenaWebService, jsonString);

                InputStream inputStream;
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }
                // Unlike sendJsonString, this reads with the platform default charset and keeps
                // line breaks, which the JSON parser ignores between tokens.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                reader.close();

                Log.e("respuesta", sb.toString());
                Logger.writeToFile("respuesta send json: " + sb);

                String responseCode = new JSONObject(sb.toString()).getString("responseCode");

                // Case is ignored, so tpvpc200 also returns 0.
                if (responseCode.equalsIgnoreCase("TPVPC200")) {
                    return 0;
                } else if (responseCode.equalsIgnoreCase("TPVPC201")) {
                    return 1;
                } else {
                    return 2;
                }
            } else {
                Logger.writeToFile("ErrorAPP sendJSON sin conexion");
            }
        } catch (Exception e) {
            Log.e("ErrorAPP sendJSON", e.toString());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Logger.writeToFile("" + sw);

        }
        // Reached when hasConnection is false or after a logged exception.
        return -1;
    }

}
