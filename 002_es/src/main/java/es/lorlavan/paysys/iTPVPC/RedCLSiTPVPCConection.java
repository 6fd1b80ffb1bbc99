/*
 * Sends SOAP and JSON requests over HTTPS to a payment web service and builds signed XML messages
 * whose tipoPago is ANULACION or PREAUT_REEMPLAZO. Most request methods wrap their payload in an
 * element, usually inside CDATA, and pass it to postSoapRequest, which wraps that in a SOAP
 * envelope, posts it and returns the body after HTML conversion with the envelope removed.
 * peticioniTPVPC does the same work inline but also swaps a JSESSIONID cookie through the
 * generator set by setiTPVPCGenerator, so the generator must be set before it is called. The msg
 * builders return XML carrying a hex signature, and peticionTPVPCRecordarDatos posts JSON and
 * reports the outcome as a boolean.
 */
package es.lorlavan.paysys.iTPVPC;

import android.util.Xml;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTransactionData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConversionHTML;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.SSLSocketFactoryValidate;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class RedCLSiTPVPCConection
{
  /**
   * Holds the session id across calls: peticioniTPVPC stores the captured JSESSIONID value here
   * and reads it back as the Cookie header when consulta is true.
   */
  private RedCLSiTPVPCGeneration generator;
  
  private RedCLSTerminalData terminalData;
  
  /**
   * Endpoint returned by getUrl and used by peticioniTPVPC, peticioniTPVPCTaxfree and
   * peticionAlipay; the other request methods take their URL as an argument instead.
   */
  private final String url;
  
  /**
   * Once set to true, later Set-Cookie headers are ignored for the life of this instance, so only
   * the first JSESSIONID seen is kept.
   */
  private boolean sessionCaptured = false;
  
  /**
   * Must be called before peticioniTPVPC runs with consulta true or gets a JSESSIONID cookie back,
   * because both paths call into the generator.
   */
  public void setiTPVPCGenerator(RedCLSiTPVPCGeneration g)
  {
    generator = g;
  }
  
  /**
   * Both arguments must be non-null; a null for either throws the exception built from code 1008
   * before any field is set.
   */
  public RedCLSiTPVPCConection(String url, String namespace)
    throws RedCLSProcesoErroneoException
  {
    if (url == null) {
      throw RedCLSErrorCodes.getExceptionFromCode(1008, getClass().getName() + ": Campo URL no puede ser null en constructor de la clase.");
    }
    if (namespace == null) {
      throw RedCLSErrorCodes.getExceptionFromCode(1008, getClass().getName() + ": Campo namespace no puede ser null en constructor de la clase.");
    }
    this.url = url;
  }
  
  /**
   * Runs the two-argument null checks first, then keeps the terminal data alongside the URL.
   */
  public RedCLSiTPVPCConection(String url, String namespace, RedCLSTerminalData terminal)
    throws RedCLSProcesoErroneoException
  {
    this(url, namespace);
    
    terminalData = terminal;
  }
  
  /**
   * Shared transport for the wrapper methods: builds the envelope, posts it and returns the
   * processed body. Every failure becomes an exception from code 1010. Failures up to opening the
   * connection carry the message that asks the user to cancel the operation by hand, while
   * failures from setting POST onward carry the message that asks them to check whether it went
   * through.
   */
  private String postSoapRequest(String action, String url, String methodContent) throws RedCLSProcesoErroneoException {
    URL url2;
    try {
      url2 = new URL(url);
    } catch (IOException e) {
      throw RedCLSErrorCodes.getExceptionFromCode(1010, "Imposible realizar la conexión con el servidor. Asegurese de anular la operación manualmente.");
    }
    
    HttpsURLConnection conn;
    try {
      conn = (HttpsURLConnection)url2.openConnection();
    } catch (IOException e) {
      throw RedCLSErrorCodes.getExceptionFromCode(1010, "Imposible realizar la conexión con el servidor. Asegurese de anular la operación manualmente.");
    }
    StringBuilder soapMessage = new StringBuilder();
    // The action name becomes the element that wraps methodContent in the web namespace, for
    // example action "trataPeticionPago" yields web:trataPeticionPago around the payload.
    soapMessage.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservices.tpvpc.sermepa.es\">").append("<soapenv:Header/>").append("<soapenv:Body>").append("<web:").append(action).append(">").append(methodContent).append("</web:").append(action).append(">").append("</soapenv:Body>").append("</soapenv:Envelope>");
    
    
    // Connecting may take up to 4 seconds and each read may wait up to 60 seconds; when the read
    // wait runs out, the failure surfaces as an IOException from getInputStream or readLine.
    conn.setConnectTimeout(4000);
    conn.setReadTimeout(60000);
  
    Log.d("peticion tpvpc", methodContent + "");
    Logger.writeToFile("peticion tpvpc: " + methodContent);
    
    // Content-Length is counted from the same getBytes() call that is later written, so the header
    // and the body use one encoding.
    conn.setRequestProperty("Content-Length", String.valueOf(soapMessage.toString().getBytes().length));
    conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    // The Input, Output and SOAPAction headers are all derived from the action, for example
    // "trataPeticionConsulta" gives "trataPeticionConsultaRequest" and
    // "trataPeticionConsultaResponse".
    conn.setRequestProperty("Input", action + "Request");
    conn.setRequestProperty("Output", action + "Response");
    conn.setRequestProperty("SOAPAction", action);
    try
    {
      // SSLSocketFactoryValidate is built around this connection; when building it fails, only a
      // log line is written and the request continues.
      conn.setSSLSocketFactory(new SSLSocketFactoryValidate(conn));
    }
    catch (NoSuchAlgorithmException|KeyManagementException e) { Log.e("Cannot create socket", "error creating socket factory validate");
    }
    
    try {
      conn.setRequestMethod("POST");
    } catch (ProtocolException e) {
      throw RedCLSErrorCodes.getExceptionFromCode(1010, "Imposible realizar la conexión con el servidor. Compruebe si la operación ha sido realizada.");
    }
    
    // Both directions are enabled because the body is written first and the response is read back
    // on the same connection.
    conn.setDoOutput(true);
    conn.setDoInput(true);
    
    try (OutputStream os = conn.getOutputStream()) {
      os.write(soapMessage.toString().getBytes());
    } catch (IOException e) {
      throw RedCLSErrorCodes.getExceptionFromCode(1010, "Imposible realizar la conexión con el servidor. Compruebe si la operación ha sido realizada.");
    }
    InputStreamReader in;
    try
    {
      in = new InputStreamReader(conn.getInputStream());
    } catch (IOException e) {
      throw RedCLSErrorCodes.getExceptionFromCode(1010, "Imposible realizar la conexión con el servidor. Compruebe si la operación ha sido realizada.");
    }
    StringBuilder buff = new StringBuilder();
    // readLine drops line breaks, so a multi-line response is joined into one string with no
    // separators before it is parsed.
    try (BufferedReader br = new BufferedReader(in)) {
      String readLine = null;
      while ((readLine = br.readLine()) != null) {
        buff.append(readLine);
      }
    } catch (IOException e) { throw RedCLSErrorCodes.getExceptionFromCode(1010, "Imposible realizar la conexión con el servidor. Compruebe si la operación ha sido realizada.");
    }
    // HTML conversion runs first and the SOAP envelope is stripped from its result, so callers get
    // only the inner response XML.
    String respuestaXMLRaw = RedCLSXmlParser.removeSoapEnvelope(RedCLSConversionHTML.realizarConversionDeHtml(buff.toString()));
    Log.d("respuesta tpvpc", respuestaXMLRaw);
    Logger.writeToFile("respuesta tpvpc: " + respuestaXMLRaw);
    return respuestaXMLRaw;
  }
  
  /**
   * Sends the query payload inside xmlPeticion CDATA as trataPeticionConsulta to the URL passed in
   * rather than the stored one.
   */
  public String peticionTPVPCConsulta(String url, String methodContent) throws RedCLSProcesoErroneoException {
    String respuestaXML = postSoapRequest("trataPeticionConsulta", url, "<xmlPeticion><![CDATA[" + methodContent + "]]></xmlPeticion>");
    
    return respuestaXML;
  }
  
  /**
   * Unlike the query call, the SOAP action here is whatever methodName the caller supplies, and
   * the stored URL is used.
   */
  public String peticioniTPVPCTaxfree(String methodName, String methodContent) throws RedCLSProcesoErroneoException {
    methodContent = "<xmlPeticion><![CDATA[" + methodContent + "]]></xmlPeticion>";
    String respuestaXML = postSoapRequest(methodName, getUrl(), methodContent);
    
    return respuestaXML;
  }
  
  /**
   * Inline version of postSoapRequest that also handles the session cookie. The request always
   * goes to getUrl(), and tipoEnvioString names the body element while action fills the headers. A
   * malformed URL, a failure to set POST or a failure while reading the body throws from code
   * 1008; failures opening the connection, writing the request or getting the response throw from
   * code 1010.
   */
  public String peticioniTPVPC(String action, String tipoEnvioString, String methodContent, String url, boolean consulta)
    throws RedCLSProcesoErroneoException
  {
    // Here the content goes straight into CDATA with no xmlPeticion wrapper, so the element named
    // by tipoEnvioString holds the CDATA directly.
    methodContent = "<![CDATA[" + methodContent + "]]>";
    URL url2;
    try {
      url2 = new URL(getUrl());
    } catch (MalformedURLException e) {
      throw RedCLSErrorCodes.getExceptionFromCode(1008, "MalformedURLException");
    }
    
    HttpsURLConnection conn;
    try {
      conn = (HttpsURLConnection)url2.openConnection();
    } catch (IOException e) {
      throw RedCLSErrorCodes.getExceptionFromCode(1010, "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.");
    }
    conn.setConnectTimeout(4000);
    conn.setReadTimeout(60000);
    StringBuilder soapMessage = new StringBuilder();
    soapMessage.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservices.tpvpc.sermepa.es\">").append("<soapenv:Header/>").append("<soapenv:Body>").append("<web:").append(tipoEnvioString).append(">").append(methodContent).append("</web:").append(tipoEnvioString).append(">").append("</soapenv:Body>").append("</soapenv:Envelope>");
    
    conn.setRequestProperty("Content-Length", String.valueOf(soapMessage.toString().getBytes().length));
  
    
    conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    conn.setRequestProperty("Input", action + "Request");
    conn.setRequestProperty("Output", action + "Response");
    conn.setRequestProperty("SOAPAction", action);
    
    // On query requests the stored session string, such as "JSESSIONID=ABC123", is sent back as
    // the Cookie header so the server can link this call to the earlier one.
    if (consulta) {
      conn.setRequestProperty("Cookie", generator.getIdSesion());
    }
    try {
      conn.setSSLSocketFactory(new SSLSocketFactoryValidate(conn));
    } catch (NoSuchAlgorithmException|KeyManagementException e) {
      Log.e("Cannot create socket", "error creating socket factory validate");
      Logger.writeToFile("error creating socket factory validate");
    }
    
    try
    {
      conn.setRequestMethod("POST");
    } catch (ProtocolException e) {
      throw RedCLSErrorCodes.getExceptionFromCode(1008, "ProtocolException: conn.setRequestMethod");
    }
    
    conn.setDoOutput(true);
    conn.setDoInput(true);
    Log.d("peticion itpvpc", methodContent + "");
    Logger.writeToFile("peticion itpvpc: " + methodContent);
    // On a write failure the full stack trace is written to the log file before the exception from
    // code 1010 is thrown.
    try (OutputStream os = conn.getOutputStream()) {
      os.write(soapMessage.toString().getBytes());
    } catch (IOException e) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String stackTrace = sw.toString();
      
      Logger.writeToFile("conexión con ws fallida: " + e.getLocalizedMessage() + "\n" + stackTrace);
      throw RedCLSErrorCodes.getExceptionFromCode(1010, "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.");
    }
    InputStreamReader in;
    try {
      in = new InputStreamReader(conn.getInputStream());
      // Walks the response headers by index; a position where both the key and the value are null
      // ends the scan early.
      for (int i = 0; i < conn.getHeaderFields().size(); i++) {
        String key = conn.getHeaderFieldKey(i);
        String val = conn.getHeaderField(i);
        if ((key == null) && (val == null)) {
          break;
        }
        if ((key != null) && 
          (key.equalsIgnoreCase("Set-Cookie")) && (!sessionCaptured)) {
          // Keeps only the cookie pair: for "Set-Cookie: lang=es; JSESSIONID=ABC123; Path=/" the
          // value is cut to start at JSESSIONID= and then at the first ';', giving
          // "JSESSIONID=ABC123".
          if (val.contains("JSESSIONID=")) {
            val = val.substring(val.indexOf("JSESSIONID="));
            val = val.substring(0, 10) + val.substring(10);
            if (val.indexOf(';') >= 0) val = val.substring(0, val.indexOf(';'));
            try
            {
              // The value is checked against the pattern of letters, digits, ':', '-' and '_', but
              // a mismatch is only logged and the value is still stored below.
              TpvLibUtils.validate(val, "JSESSIONID=[0-9A-Za-z:\\-_]*");
            } catch (Exception e) {
              Log.d("Error validando", "no se ha podido validar patron");
              Logger.writeToFile("Error validando cabecera, no se ha podido validar patron");
            }
            // The generator must already be set here; the break after this ends the scan after the
            // first matching cookie.
            generator.setIdSesion(val);
            sessionCaptured = true;
            break;
          }
        }
      }
    }
    catch (SocketTimeoutException e) {
      Log.e("SocketTimeoutException", "salta error");
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      Logger.writeToFile("SocketTimeoutException: " + sw);
      throw RedCLSErrorCodes.getExceptionFromCode(1010, "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.");
    } catch (IOException e) {
      Logger.writeToFile("conexión con ws fallida o respuesta incorrecta");
      throw RedCLSErrorCodes.getExceptionFromCode(1010, "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.");
    }
    StringBuilder buff = new StringBuilder();
    try (BufferedReader br = new BufferedReader(in)) {
      String readLine = null;
      while ((readLine = br.readLine()) != null) {
        buff.append(readLine);
      }
    } catch (IOException e) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      Logger.writeToFile("error respuesta itpvpc " + sw);
      throw RedCLSErrorCodes.getExceptionFromCode(1008, "IOException: Reading input buffer");
    }
    // Same post-processing as postSoapRequest: HTML conversion first, then envelope removal.
    String respuestaXMLRaw = RedCLSXmlParser.removeSoapEnvelope(RedCLSConversionHTML.realizarConversionDeHtml(buff.toString()));
    Log.d("respuesta itpvpc", respuestaXMLRaw+"");
    Logger.writeToFile("respuesta itpvpc: " + respuestaXMLRaw);

    return respuestaXMLRaw;
  }
  
  /**
   * The action argument is used as the endpoint URL, and the payload is sent as trataPeticionPago
   * inside xmlPeticion CDATA.
   */
  public String peticionAnulacion(String action, String methodContent) throws RedCLSProcesoErroneoException {
    String respuestaXML = postSoapRequest("trataPeticionPago", action, "<xmlPeticion><![CDATA[" + methodContent + "]]></xmlPeticion>");
    
    return respuestaXML;
  }
  
  /**
   * Here too the action argument is the URL; the SOAP operation is fixed to
   * trataComunicacionContable.
   */
  public String peticionDevolucion(String action, String methodContent)
    throws RedCLSProcesoErroneoException
  {
    methodContent = "<xmlPeticion><![CDATA[" + methodContent + "]]></xmlPeticion>";
    String respuestaXML = postSoapRequest("trataComunicacionContable", action, methodContent);
    
    return respuestaXML;
  }
  
  /**
   * Delegates unchanged, so a confirmation goes out as the same trataComunicacionContable request
   * as peticionDevolucion.
   */
  public String peticionConfirmacion(String action, String methodContent) throws RedCLSProcesoErroneoException {
    String respuestaXML = peticionDevolucion(action, methodContent);
    
    return respuestaXML;
  }
  
  /**
   * The content is wrapped in entradaXML without CDATA, so it is inserted as markup and must
   * already be well-formed XML.
   */
  public String peticionConsultaBoleta(String action, String methodContent) throws RedCLSProcesoErroneoException { methodContent = "<entradaXML>" + methodContent + "</entradaXML>";
    String respuestaXML = postSoapRequest("trataPeticionBoletas", action, methodContent);
    
    return respuestaXML;
  }
  
  /**
   * Delegates to peticionAnulacion, so the request goes out as trataPeticionPago to the URL given
   * in action.
   */
  public String peticionPagoReferencia(String action, String methodContent) throws RedCLSProcesoErroneoException {
    return peticionAnulacion(action, methodContent);
  }
  
  /**
   * Uses xmlEntrada rather than xmlPeticion around the CDATA, and the caller supplies both the URL
   * (action) and the SOAP operation (methodName).
   */
  public String peticionCrediTPV(String action, String methodContent, String methodName) throws RedCLSProcesoErroneoException {
    methodContent = "<xmlEntrada><![CDATA[" + methodContent + "]]></xmlEntrada>";
    
    return postSoapRequest(methodName, action, methodContent);
  }
  
  /**
   * Same wrapping and operation as peticionAnulacion, but sent to the stored URL.
   */
  public String peticionAlipay(String methodContent) throws RedCLSProcesoErroneoException {
    methodContent = "<xmlPeticion><![CDATA[" + methodContent + "]]></xmlPeticion>";
    return postSoapRequest("trataPeticionPago", getUrl(), methodContent);
  }
  
  /**
   * Builds an ANULACION message that carries owner data and an optional ECI reference instead of
   * an order and RTS id. If the serializer throws IllegalArgumentException, IllegalStateException
   * or IOException, the error is logged and an empty string is returned, because xmlString is only
   * assigned after endDocument.
   */
  public String msgAnulacionECI(RedCLSTerminalData terminal, String datosPropietarios, String anulECI) {
    String xmlString = "";
    String fecha = "";
    String[] arrayHash = null;
    String firma = "";
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    try {
      // The timestamp has eight date digits, a space and six time digits; the same string goes
      // both into the timestamp element and into the signature input, so the two always agree.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss", 
        Locale.US);
      Date date = new Date();
      fecha = sdf.format(date);
      // Signature input in fixed order. A null idTerminalE becomes an empty string here while its
      // element is left out of the XML, and anulECI is part of the input even when its element is
      // skipped.
      arrayHash = new String[] { "ANULACION", datosPropietarios, anulECI, terminal.getFuc(), terminal.getTerminal(), terminal.getIdTerminalE() == null ? "" : terminal.getIdTerminalE(), fecha, String.valueOf(terminal.getFirmaUnica()), terminal.getMerchantKey() };
      serializer.setOutput(writer);
      serializer.startTag("", "Operaciones");
      serializer.attribute("", "version", "6.0");
      serializer.startTag("", "operacion");
      serializer.startTag("", "datosCompra");
      
      serializer.startTag("", "tipoPago");
      serializer.text("ANULACION");
      serializer.endTag("", "tipoPago");
      
      serializer.startTag("", "datosPropietarios");
      serializer.text(datosPropietarios);
      serializer.endTag("", "datosPropietarios");
      
      // The ECI reference element is written only when anulECI is non-null and non-empty.
      if ((anulECI != null) && (anulECI.length() > 0)) {
        serializer.startTag("", "referenciaAnulacionECI");
        serializer.text(anulECI);
        serializer.endTag("", "referenciaAnulacionECI");
      }
      
      serializer.startTag("", "comercio");
      serializer.text(terminal.getFuc());
      serializer.endTag("", "comercio");
      
      serializer.startTag("", "terminal");
      serializer.text(terminal.getTerminal());
      serializer.endTag("", "terminal");
      
      if (terminal.getIdTerminalE() != null) {
        serializer.startTag("", "idTerminal");
        serializer.text(terminal.getIdTerminalE());
        serializer.endTag("", "idTerminal");
      }
      
      serializer.endTag("", "datosCompra");
      
      serializer.startTag("", "timestamp");
      serializer.text(fecha);
      serializer.endTag("", "timestamp");
      serializer.startTag("", "firmaUnica");
      serializer.text(String.valueOf(terminal.getFirmaUnica()));
      serializer.endTag("", "firmaUnica");
      // The signature is computed from arrayHash, not from the serialized XML, so any field added
      // to the message must also be added to arrayHash in the same position to be signed.
      firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(arrayHash);
      serializer.startTag("", "firma");
      serializer.text(firma);
      serializer.endTag("", "firma");
      serializer.endTag("", "operacion");
      serializer.endTag("", "Operaciones");
      serializer.endDocument();
      xmlString = writer.toString();
    } catch (IllegalArgumentException e) {
      Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
    } catch (IllegalStateException e) {
      Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
    } catch (IOException e) {
      Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
    }
    Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");
    return xmlString;
  }
  
  /**
   * Shortcut with empty importe, moneda and factura; with tipoPago 3 this would emit those three
   * elements empty.
   */
  public String msgAnulacion(int tipoPago, String idRTS, String pedidoBase, RedCLSTerminalData terminal)
  {
    return msgAnulacion(tipoPago, idRTS, pedidoBase, terminal, "", "",
      "");
  }
  
  /**
   * tipoPago 3 selects PREAUT_REEMPLAZO, and any other value selects ANULACION. Serializer
   * exceptions are logged and leave the result as an empty string.
   */
  public String msgAnulacion(int tipoPago, String idRTS, String pedidoBase, RedCLSTerminalData terminal, String importe, String moneda, String factura)
  {
    String xmlString = "";
    String fecha = "";
    String[] arrayHash = null;
    String firma = "";
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    try {
      String tipoPagoFinal;
      if (tipoPago == 3) {
        tipoPagoFinal = "PREAUT_REEMPLAZO";
      }
      else {
        tipoPagoFinal = "ANULACION";
      }
      
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss", 
        Locale.US);
      Date date = new Date();
      fecha = sdf.format(date);
      // For PREAUT_REEMPLAZO, importe and moneda go into the signature input after tipoPago, while
      // factura is written to the XML but not signed. For ANULACION the input starts with
      // pedidoBase.
      if (tipoPago == 3) {
        arrayHash = new String[] { tipoPagoFinal, importe, moneda, pedidoBase, idRTS, terminal.getFuc(), terminal.getTerminal(), terminal.getIdTerminalE() == null ? "" : terminal.getIdTerminalE(), fecha, String.valueOf(terminal.getFirmaUnica()), terminal.getMerchantKey() };
      } else {
        arrayHash = new String[] { tipoPagoFinal, pedidoBase, idRTS, terminal.getFuc(), terminal.getTerminal(), terminal.getIdTerminalE() == null ? "" : terminal.getIdTerminalE(), fecha, String.valueOf(terminal.getFirmaUnica()), terminal.getMerchantKey() };
      }
      serializer.setOutput(writer);
      serializer.startTag("", "Operaciones");
      serializer.attribute("", "version", "6.0");
      serializer.startTag("", "operacion");
      serializer.startTag("", "datosCompra");
      
      serializer.startTag("", "tipoPago");
      serializer.text(tipoPagoFinal);
      serializer.endTag("", "tipoPago");
      
      // The amount, currency and invoice elements appear only for tipoPago 3, ahead of pedidoBase.
      if (tipoPago == 3) {
        serializer.startTag("", "importe");
        serializer.text(importe);
        serializer.endTag("", "importe");
        
        serializer.startTag("", "moneda");
        serializer.text(moneda);
        serializer.endTag("", "moneda");
        
        serializer.startTag("", "factura");
        serializer.text(factura);
        serializer.endTag("", "factura");
      }
      
      serializer.startTag("", "pedidoBase");
      serializer.text(pedidoBase);
      serializer.endTag("", "pedidoBase");
      
      serializer.startTag("", "idRTSOriginal");
      serializer.text(idRTS);
      serializer.endTag("", "idRTSOriginal");
      
      serializer.startTag("", "comercio");
      serializer.text(terminal.getFuc());
      serializer.endTag("", "comercio");
      
      serializer.startTag("", "terminal");
      serializer.text(terminal.getTerminal());
      serializer.endTag("", "terminal");
      
      if (terminal.getIdTerminalE() != null) {
        serializer.startTag("", "idTerminal");
        serializer.text(terminal.getIdTerminalE());
        serializer.endTag("", "idTerminal");
      }
      
      serializer.endTag("", "datosCompra");
      
      serializer.startTag("", "timestamp");
      serializer.text(fecha);
      serializer.endTag("", "timestamp");
      serializer.startTag("", "firmaUnica");
      serializer.text(String.valueOf(terminal.getFirmaUnica()));
      serializer.endTag("", "firmaUnica");
      firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(arrayHash);
      serializer.startTag("", "firma");
      serializer.text(firma);
      serializer.endTag("", "firma");
      serializer.endTag("", "operacion");
      serializer.endTag("", "Operaciones");
      serializer.endDocument();
      xmlString = writer.toString();
    } catch (IllegalArgumentException e) {
      Log.e("redCLSiTPVPCGeneration", "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
    } catch (IllegalStateException e) {
      Log.e("redCLSiTPVPCGeneration", "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
    } catch (IOException e) {
      Log.e("redCLSiTPVPCGeneration", "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
    }
    Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");
    return xmlString;
  }
  
  /**
   * Takes the RTS id, order, amount, currency and invoice from the transaction; the currency is
   * turned into text by concatenating it with an empty string.
   */
  public String msgAnulacion(int tipoPago, RedCLSTerminalData terminal, RedCLSTransactionData transactionData)
  {
    return msgAnulacion(tipoPago, transactionData.getIdentifierRTS(), transactionData.getOrder(), terminal, transactionData.getAmount(), transactionData.getCurrency() + "", transactionData.getInvoice());
  }
  
  public String getUrl()
  {
    return url;
  }
  
  /**
   * Posts a UTF-8 JSON body to the URL in action and returns true only when the response JSON has
   * data.mensajeError equal to "0". Any exception, including a network error, a non-JSON body or a
   * missing field, is logged and gives false. The connection is closed in finally whether or not
   * the call succeeded.
   */
  public boolean peticionTPVPCRecordarDatos(String action, String jsonInputString) {
    boolean passCorrect = false;
    String jsonResponse = "";
    HttpsURLConnection conn = null;
    try
    {
      URL url = new URL(action);
      conn = (HttpsURLConnection)url.openConnection();
      conn.setAllowUserInteraction(false);
      conn.setInstanceFollowRedirects(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);
      
      conn.setSSLSocketFactory(new SSLSocketFactoryValidate(conn));
      try (OutputStream os = conn.getOutputStream()) {
        byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
        os.write(input, 0, input.length);
      }
      // Unlike the SOAP readers, this one keeps a newline after each line; JSON parsing ignores
      // that whitespace.
      BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String inputLine;
      StringBuilder dejaValu = new StringBuilder();
      try {
        while ((inputLine = in.readLine()) != null) {
          dejaValu.append(inputLine).append('\n');
        }
      } finally {
        in.close();
      }
      jsonResponse = dejaValu.toString();
      
      JSONObject objResponse = new JSONObject(jsonResponse);
      
      Log.e("Respuesta recordar pass", objResponse.toString());
      
      JSONObject objData = objResponse.getJSONObject("data");
      String messageCode = objData.getString("mensajeError");
      
      Log.e("result", messageCode+"");
      
      // The code is compared as a string, so a numeric 0 in the JSON still matches once getString
      // turns it into "0".
      if (messageCode.equals("0")) {
        passCorrect = true;
      }
      
    }
    catch (Exception e)
    {
      Log.e("Error recordar datos", e.toString());
      Logger.writeToFile("Error recordar datos: " + e.toString());
    }
    finally
    {
      if (conn != null) {
        conn.disconnect();
      }
    }
    
    return passCorrect;
  }
}
