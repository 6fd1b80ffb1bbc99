package es.lorlavan.paysys.Operative;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConversionHTML;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.SSLSocketFactoryValidate;
import es.lorlavan.paysys.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

/**
 * @brief Clase generica para establecer las conexiones SOAP del TPV
 *
 */
public class RedCLSGenericSoapPetition {

	 /**
     * Metodo de Peticion SOAP de tipo HTTPS.
     *
     * @param operation      Cadena con el nombre de la operacion
     * @param nombreCampo    Cadena con el nombre del campo o etiqueta a manejar
     * @param datoCampo      Cadena con el valor de campo
     * @param direccionWeb   Cadena con la direccion de la web a la que conectarse
     * @return the string
     * @throws RedCLSProcesoErroneoException Si falla la conexion o la lectura de la respuesta
     */
	public static String doPetition(String operation,String nombreCampo,String datoCampo,String direccionWeb)
		throws RedCLSProcesoErroneoException {
        // Always uses envelope type 1, so the body carries the peticionSOAPTPVPC namespace and
        // untyped field tags.
        return sendSoapRequest(operation, nombreCampo, datoCampo, direccionWeb, 1);
	}
	
	/**
	 * Metodo de Peticion SOAP.
     *
     * @param operation      Cadena con el nombre de la operacion
     * @param nombreCampo    Cadena con el nombre del campo o etiqueta a manejar
     * @param datoCampo      Cadena con el valor de campo
     * @param direccionWeb   Cadena con la direccion de la web a la que conectarse
     * @param tipo           Tipo de SOAP request (1 - peticionSOAPTPVPC, otro - mensajeriaCIBERPAC)
     * @return the string
     * @throws RedCLSProcesoErroneoException Si falla la conexion o la lectura de la respuesta
	 */
	private static String sendSoapRequest(String operation,String nombreCampo,String datoCampo,String direccionWeb, int tipo)
		throws RedCLSProcesoErroneoException {

		// The envelope is built before any connection is opened, so a bad operation or field name
		// fails nothing until the server replies.
		String requestXML = buildSoapEnvelope(operation, nombreCampo, datoCampo, tipo);
		HttpsURLConnection conn;
		URL			website;

	    String result = "";

	    try {
			website = new URL(direccionWeb);
		} catch (MalformedURLException e) {

			throw new RedCLSProcesoErroneoException(e, "MalformedURLException", 1008);
		}

	    try {
			conn = (HttpsURLConnection)website.openConnection();
		} catch (IOException e) {

			throw new RedCLSProcesoErroneoException(e, "Imposible realizar la conexi\u00f3n con el servidor.", 1010);
		}

		// Only the connect timeout is set; reads have no timeout here.
		conn.setConnectTimeout(5000);
		// Content-Length uses the platform default charset byte count, the same encoding used for
		// the write below, so header and body stay in step.
		conn.setRequestProperty ( "Content-Length", String.valueOf(requestXML.getBytes().length) );
		conn.setRequestProperty ( "Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty ( "SOAPAction", "http://tempuri.org/" + operation);

		try {
			// If the validating socket factory cannot be built, the error is only logged and the
			// request goes ahead with the connection's default factory.
			conn.setSSLSocketFactory(new SSLSocketFactoryValidate(conn));
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			Log.e("Exception creating socket","cannot assign socketFactoryValidate");
		}

		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {

			RedCLSProcesoErroneoException msgException = new RedCLSProcesoErroneoException (e, "ProtocolException: conn.setRequestMethod", 1008);

			// The exception is built before disconnect so its stack and log entry are recorded
			// even if disconnect has side effects.
			conn.disconnect();

			throw msgException;
		}

		conn.setDoOutput(true);
		conn.setDoInput(true);

		// Writing the body triggers the actual connect; any network failure here maps to code
		// 1010.
		try ( OutputStream os = conn.getOutputStream()) {

			os.write(requestXML.getBytes());

		} catch (IOException e) {

			RedCLSProcesoErroneoException msgException = new RedCLSProcesoErroneoException (e,"Imposible realizar la conexi\u00f3n con el servidor.", 1010);

			conn.disconnect();

			throw msgException;
		}

		InputStreamReader is;
		try {
			is = new InputStreamReader(conn.getInputStream());
		} catch (IOException e) {

			// The full stack trace is captured to text so it can go to the log file, which only
			// takes strings.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			Logger.writeToFile("Imposible realizar la conexi\u00f3n con el servidor." + sw.toString());

			RedCLSProcesoErroneoException msgException = new RedCLSProcesoErroneoException(e,"Imposible realizar la conexi\u00f3n con el servidor.", 1010);

			conn.disconnect();

			throw msgException;
		}

		StringBuilder sb = new StringBuilder();

		try( BufferedReader br = new BufferedReader(is)) {
			String read;

			// readLine drops line breaks, so the response is concatenated into a single line
			// before parsing.
			while ((read = br.readLine()) != null) {
				sb.append(read);
			}

		} catch (IOException e) {

			RedCLSProcesoErroneoException msgException = new RedCLSProcesoErroneoException (e, "IOException: Reading input buffer", 1008);

			conn.disconnect();

			throw msgException;
		}

		result = sb.toString();

		// HTML entities are decoded before the envelope is stripped, so escaped inner XML becomes
		// parseable tags.
		String cadenaDecodificada=RedCLSConversionHTML.realizarConversionDeHtml(result);

		cadenaDecodificada = RedCLSXmlParser.removeSoapEnvelope(cadenaDecodificada);

		conn.disconnect();

	    return cadenaDecodificada;

	}

	private static String buildSoapEnvelope(String operation, String nombreCampo, String datoCampo, int tipo) {
		StringBuilder sb = new StringBuilder();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" ");

		// Type 1 uses the pet namespace; any other value falls back to the urn namespace.
		if(tipo == 1){
			sb.append("xmlns:pet=\"peticionSOAPTPVPC\">");
		}else{
			sb.append("xmlns:urn=\"urn:mensajeriaCIBERPAC\" >");
		}

		sb.append("<soapenv:Header/>").append("<soapenv:Body>");
		// Operation, field name and value are appended raw; none are escaped, so they must already
		// be valid XML.
		sb.append("<").append(operation).append(">");

		if(tipo == 1){
			sb.append("<").append(nombreCampo).append(">");
		}else{
			// Non-type-1 requests declare the field explicitly as an xsd string.
			sb.append("<").append(nombreCampo).append(" xsi:type=\"xsd:string\">");
		}

		sb.append(datoCampo).append("</").append(nombreCampo).append(">");
		sb.append("</").append(operation).append(">");
		sb.append("</soapenv:Body>").append("</soapenv:Envelope>");

		return sb.toString();
	}

}
