/*
 * Turns HTTPS replies and JSONObject fields into plain values.
 * proccessResponseFromHttpURLConnection records the HTTP code in the given ResponseData and, on
 * 200, the status_code and status_msg headers too; it then parses the body from the input or error
 * stream. On failure it stores status 1008 and the error message in ResponseData and returns null.
 * The getJson helpers read one field each and return an empty list, -1 or an empty string instead
 * of throwing.
 */
package es.lorlavan.paysys.Utils;

import es.lorlavan.paysys.clientServicesSSM.ResponseData;
import es.lorlavan.paysys.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase de parseo para las respuestas JSON de las peticiones al servidor con la librería paysys
 */
public class RedCLSJSONParser {

    /**Por defecto, las respuestas están codificadas en ISO-8859-1*/
    public static JSONObject proccessResponseFromHttpURLConnection(HttpsURLConnection conn, ResponseData responseData) {
        JSONObject responseJSON = null;
        try {
            int code = conn.getResponseCode();
            // Set before the body is read, so the caller has the HTTP code even when parsing fails
            // below.
            responseData.setRespuestaHttp(code);
            InputStream stream;
            if (code == HttpsURLConnection.HTTP_OK) {
                stream = conn.getInputStream();
                // status_code and status_msg headers are copied only on a 200 response. Header
                // index i runs until no header line is returned, and index 0 is usually the status
                // line with a null key, hence the null checks.
                for (int i = 0; conn.getHeaderField(i) != null; i++) {
                    String key = conn.getHeaderFieldKey(i);
                    String field = conn.getHeaderField(i);
                    if (key != null && key.equals("status_code")) {
                        responseData.setStatusCode(Integer.parseInt(field));
                    } else if (key != null && key.equals("status_msg")) {
                        responseData.setStatusMsg(field);
                    }
                }
            } else {
                stream = conn.getErrorStream();
                // A non-200 reply without a body is turned into an IOException, so it takes the
                // same 1008 path as a read or parse error.
                if (stream == null) {
                    throw new IOException("Respuesta HTTP " + code + " sin cuerpo");
                }
            }
            //Conversión del stream obtenido a una cadena de texto
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1), 8);
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, as in RedCLSHttpPetition.sendJsonString.
                    sb.append(line).append("");
                }
            } finally {
                stream.close();
            }
            String json = sb.toString();
            responseJSON = new JSONObject(json);
        } catch (IOException | JSONException e) {
            Log.e("RedCLSJSONParser", "error recuperando json");
            StringWriter exceptionWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(exceptionWriter));
            String bytes = exceptionWriter.toString();
            Logger.writeToFile("Error procesando json: " + bytes);
            // This overwrites any status_code header already copied from a 200 reply whose body
            // then failed to parse.
            responseData.setStatusCode(1008);
            responseData.setStatusMsg(e.getLocalizedMessage());
        }
        return responseJSON;
    }

    /**
     * Returns each element of the named array as a string. A missing key or a value that is not an
     * array gives an empty list, and if a later element fails, the items read so far are returned.
     */
    public static ArrayList<String> getJsonArrayListString(JSONObject jsonObject, String name) {
        ArrayList<String> resultados = new ArrayList<>();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray(name);
            for (int i = 0; i < jsonArray.length(); i++) {
                resultados.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            return resultados;
        }
        return resultados;
    }

    /**
     * Returns -1 both for a missing key and for a value getInt cannot convert, so a stored -1
     * cannot be told apart from an absent field.
     */
    public static int getJsonInt(JSONObject jsonObject, String name) {
        try {
            int res = -1;
            if (jsonObject.has(name)) {
                res = jsonObject.getInt(name);
            }
            return res;
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * Returns the empty string, after logging, when the key is missing or getString fails.
     */
    public static String getJsonString(JSONObject jsonObject, String name) {
        String res = "";
        try {
           res = jsonObject.getString(name);
        } catch (JSONException e) {
            Log.e("RedCLSJSONParser",e.getMessage(),e);
        }
        return res;
    }

}
