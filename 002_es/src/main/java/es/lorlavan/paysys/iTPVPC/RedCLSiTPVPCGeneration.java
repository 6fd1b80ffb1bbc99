/*
 * Builds the XML request strings that an Android payment client sends, each with a signature over
 * an ordered list of its values. Instance methods write a Peticion document: a DatIni header from
 * the constructor fields and the session id, optional PinPad and DatosEntrada blocks, the
 * OperativaAdicional block, then TimeStamp, FirmaUnica and Firma. Static fields such as clave,
 * firmaUnica and idTerminal are shared by every instance and by the static builders, and each
 * constructor call replaces them. Most instance builders throw unless setIdSesion was called
 * first. Serializer failures are logged and yield an empty string.
 */
package es.lorlavan.paysys.iTPVPC;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Xml;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTaxfreeData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * The lint suppression covers the SimpleDateFormat objects below. Each one is built with
 * Locale.US, so the digits and pattern output do not depend on the device locale.
 */
@SuppressLint("SimpleDateFormat")
public class RedCLSiTPVPCGeneration {
	/**
	 * clave is the last element of every signature array in this class. It is static, so the value
	 * set by the latest constructor call or msgConsultaBoleta is the one every instance and static
	 * builder signs with.
	 */
	static String clave;
	private String version;
	private String fuc;
	private String numTerminal;
	private String verPup;
	/**
	 * tagName becomes the name of a DatIni child element whose text is tagValueHex. tagValueHex is
	 * converted once in the constructor and signed right after verPup in every Peticion builder
	 * except msgOperacionOffline.
	 */
	private String tagName;
	private String tagValueHex;
	/**
	 * This stays null until setIdSesion is called. Every builder that writes IdSesion checks it
	 * first and throws code 1013 while it is null, before any XML is produced.
	 */
	private String idSesion = null;
	/**
	 * firmaUnica is written as the FirmaUnica (or firmaUnica) element and included in every
	 * signature array. It is static, so the constructor and msgConsultaBoleta each replace it for
	 * all users of the class.
	 */
	private static String firmaUnica;

	private static String claveAlternativa;
	/**
	 * idTerminal is optional. When it is null, the idTerminal element is omitted and its signature
	 * slot becomes "", so the array length does not depend on it. msgConsultaBoleta fills it from
	 * the terminal data only while it is still null.
	 */
	private static String idTerminal;
	/**
	 * This starts as "Android". The constructor replaces it with "Android-" plus the shortened
	 * package name. The value is sent as SistemaOperativo and signed in every Peticion builder.
	 */
	private static String sistemaOperativo = "Android";
	/**
	 * verApp holds the app version up to the first dash, fixed at construction. It is signed,
	 * while appendOperativaAdicional reads the version again to write VerAPPClient.
	 */
	private String verApp;
	private Context context;

	public Context getContext() { return this.context; }

	/**
	 * Every argument is stored as given except tagValue. tagValue must be non-null and is kept as
	 * the bytetoHex form of its bytes, which getBytes takes in the platform default charset.
	 * clave, claveAlternativa, firmaUnica and idTerminal go into static fields, so creating a
	 * second instance changes what the first one signs with.
	 */
	public RedCLSiTPVPCGeneration(String version, String fuc, String numTerminal, String verPup, String tagName,
								  String tagValue, String clave,Context context,String claveAlternativa, String firmaUnica,String idTerm) {
		super();
		this.version = version;
		this.fuc = fuc;
		this.numTerminal = numTerminal;
		this.verPup = verPup;
		this.tagName = tagName;
		// this.firmaUnica names the static field, so this assignment also replaces the value read
		// by MSG_TAXFREE and by every other instance.
		this.firmaUnica = firmaUnica;
		tagValueHex = RedCLSiTPVPCUtils.bytetoHex(tagValue.getBytes());
		RedCLSiTPVPCGeneration.claveAlternativa = claveAlternativa;
		RedCLSiTPVPCGeneration.clave = clave;
		RedCLSiTPVPCGeneration.idTerminal = idTerm;
		this.context = context;
		// Only the text before the first dash is kept: "abc-def" becomes "abc", and a version with
		// no dash is kept whole.
		this.verApp = RedCLSClientServicesSSMUtils.getVerApp(context).split("-")[0];
		//Obtenemos el nombre de la App
		String appNameWithPackage = context.getPackageName();
		//Se abrevian los segmentos del paquete de la App
		String appName = appNameWithPackage.replaceAll("\\B\\w+(\\.[a-z])","$1");
		// Continuing the example, this gives "Android-c.e.app". The value is static and therefore
		// shared by every instance, and it is the value appendOperativaAdicional writes and the
		// arrays sign.
		RedCLSiTPVPCGeneration.sistemaOperativo = "Android-" + appName;
	}

	/**
	 * Returns a new array holding a's elements followed by b's. For a of length 4 and b of length
	 * 9 the result has 13 elements, with b starting at index 4. Neither input may be null.
	 */
	private static String[] concat(String[] a, String[] b) {
		int aLen = a.length;
		int bLen = b.length;
		String[] c= new String[aLen+bLen];
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);
		return c;
	}

	/* *******************************************************
	 * Funcion para generar mensaje taxfree
	 * *******************************************************/
	public static String MSG_TAXFREE(RedCLSTaxfreeData taxData) {
		// MSG_TAXFREE is static, so it signs with the shared firmaUnica and clave left by the last
		// constructor call or msgConsultaBoleta, and one of those must run first. It builds an
		// Operaciones version 1.0 document with one producto per product, the purchase data,
		// timestamp, FirmaUnica and firma. It returns "" if the serializer throws.
		String devuelve ="";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			// No startDocument call is made here or in the other builders, so the output starts
			// directly at the root element with no XML declaration.
			serializer.setOutput(writer);
			serializer.startTag("", "Operaciones");
			serializer.attribute("", "version", "1.0");
			serializer.startTag("", "operacion");
			serializer.startTag("", "detalleCompra");
			for (RedCLSTaxfreeProduct product: taxData.getProducts()) {
				serializer.startTag("", "producto");
				serializer.attribute("", "descripcion", product.getDescripcion());
				serializer.attribute("", "cantidad", product.getCantidad());
				serializer.attribute("", "tipoIva", product.getTipoIva());
				// The product amount is turned into text by concatenation. The signature array
				// below uses the same conversion, so the element text and the signed value are the
				// same string.
				serializer.text("" + product.getImporte());
				serializer.endTag("", "producto");
			}
			serializer.startTag("", "paisTitular");
			serializer.text(taxData.getPaisTitular());
			serializer.endTag("", "paisTitular");
			serializer.endTag("", "detalleCompra");
			serializer.startTag("", "datosCompra");
			serializer.startTag("", "identificadorRTS");
			serializer.text(taxData.getIdentificadorRTS());
			serializer.endTag("", "identificadorRTS");
			serializer.startTag("", "comercio");
			serializer.text(taxData.getComercio());
			serializer.endTag("", "comercio");
			serializer.startTag("", "terminal");
			serializer.text(taxData.getTerminal());
			serializer.endTag("", "terminal");
			serializer.startTag("", "importe");
			serializer.text(taxData.getImporte());
			serializer.endTag("", "importe");
			serializer.startTag("", "moneda");
			serializer.text(taxData.getMoneda());
			serializer.endTag("", "moneda");
			serializer.endTag("", "datosCompra");

			// This pattern puts a space between date and time (8 digits, a space, 6 digits),
			// unlike the Peticion builders. format and date are reused for the signature, so the
			// timestamp element and the signed value match exactly.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
			Date date = new Date();
			serializer.startTag("", "timestamp");
			serializer.text(format.format(date));
			serializer.endTag("", "timestamp");

			// The array starts empty and grows by four entries per product, in list order:
			// descripcion, cantidad, tipoIva, importe. With two products it holds 8 entries before
			// the nine trailing values are added, 17 in total.
			String[] hash = new String[0];
			for (int i = 0; i < taxData.getProducts().size(); i++) {
				RedCLSTaxfreeProduct product = taxData.getProducts().get(i);
				hash = concat(hash, new String[]{
					product.getDescripcion(),
					product.getCantidad(),
					product.getTipoIva(),
					product.getImporte() + ""
				});
			}
			// A null paisTitular is signed as "", and the other purchase fields are signed as
			// returned. Reordering these entries changes the firma value.
			hash = concat(hash, new String[]{
				taxData.getPaisTitular() != null ? taxData.getPaisTitular() : "",
				taxData.getIdentificadorRTS(),
				taxData.getComercio(),
				taxData.getTerminal(),
				taxData.getImporte(),
				taxData.getMoneda(),
				format.format(date),
				firmaUnica,
				clave
			});
			// FirmaUnica follows timestamp and precedes firma. The firma text is computed from the
			// completed array by generacionFirmaHexSHA.
			serializer.startTag("", "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "FirmaUnica");
			serializer.startTag("", "firma");
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			serializer.endTag("", "firma");

			serializer.endTag("", "operacion");
			serializer.endTag("", "Operaciones");
			serializer.endDocument();

			devuelve  = writer.toString();
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			// On any of the three exceptions, whatever the writer holds is discarded and devuelve
			// stays "", which is what the caller receives.
			Log.e("redCLSiTPVPCGeneration", "Error:" +
					"Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		}


		return devuelve;

	}

	/* *******************************************************
	 * Funcion para generar mensaje iTPVPC 2010
	 * *******************************************************/
	public String MSG_iTPVPC_2010(Integer accion)
	{
		// MSG_iTPVPC_2010 is the only Peticion builder here without IdSesion, so it can be used
		// before setIdSesion. The timestamp is 14 digits with no separator and is taken once, then
		// reused for the TimeStamp element and the signature.
		Date d = new Date();
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d);

		// Each builder creates its own serializer and StringWriter, so calls never share output.
		// devuelve is replaced only after endDocument completes.
		String devuelve ="";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			//Nodo Raiz
			serializer.startTag("", "Peticion");
			serializer.attribute("", "version",version+"");

			//Nodo DatIni
			serializer.startTag("", "DatIni");
			serializer.startTag("", "Fuc");
			serializer.text(fuc);
			serializer.endTag("", "Fuc");
			serializer.startTag("", "NumTerm");
			serializer.text(numTerminal);
			serializer.endTag("", "NumTerm");
			serializer.startTag("", "VerPup");
			serializer.text(verPup);
			serializer.endTag("", "VerPup");
			// The element name comes from tagName and its text from tagValueHex, both fixed by the
			// constructor. The same pair appears in every Peticion builder.
			serializer.startTag("", tagName+"");
			serializer.text(tagValueHex);
			serializer.endTag("", tagName+"");

			// this.idTerminal reads the static field, so a value set by another instance or by
			// msgConsultaBoleta shows up here too.
			if (this.idTerminal != null) {
				//Etiqueta para incluir el idTerminal
				serializer.startTag("", "idTerminal");
				serializer.text(this.idTerminal);
				serializer.endTag("", "idTerminal");
			}
			serializer.endTag("", "DatIni");

			//Nodo PinPad
			if (accion != null) {
				// When accion is present, it is converted by completarCerosIzquierda with width 2.
				// The signature array repeats the same call, so the Accion text and the signed
				// value are equal.
				String accionStr = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion),2);
				serializer.startTag("", "PinPad");
				serializer.startTag("", "Accion");
				serializer.text(accionStr);
				serializer.endTag("", "Accion");
				serializer.endTag("", "PinPad");
			}
			//Fin Nodo PinPad

			serializer = appendOperativaAdicional(this.context, serializer);

			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");


			serializer.startTag("", "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "FirmaUnica");

			// A missing accion keeps its slot here as "", so this array always has 13 entries:
			// fuc, numTerminal, verPup, tagValueHex, idTerminal, accion, the four
			// OperativaAdicional values, timestamp, firmaUnica and clave.
			String[] hash = {
					this.fuc,
					this.numTerminal,
					this.verPup,
					this.tagValueHex,
					this.idTerminal != null ? this.idTerminal : "",
					accion != null ? RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion),2) : "",
					this.sistemaOperativo,
					Build.VERSION.RELEASE,
					RedCLSConfigurationLibrary.getVerSDKCompilation(),
					this.verApp,
					timeStamp,
					RedCLSiTPVPCGeneration.firmaUnica,
					clave
			};
			serializer.startTag("", "Firma");
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			serializer.endTag("", "Firma");

			//Nodo Raiz
			serializer.endTag("", "Peticion");
			// endDocument closes any element still open and flushes the output before the writer
			// is read.
			serializer.endDocument();


			//Nodo Raiz Fin
			devuelve  = writer.toString();
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error:" +
					"Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		}


		Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 2010");
		return devuelve;

	}


	/* *******************************************************
	 * Funcion para generar mensaje iTPVPC 2012
	 * *******************************************************/
	public String MSG_iTPVPC_2012_2013(Integer accion,String msg) throws RedCLSProcesoErroneoException {

		// This builder requires idSesion. accion is always written inside PinPad, and msg is
		// optional in the XML but always has a signature slot.
		String accionStr,msgErrorStr;
		if(idSesion==null){
			throw RedCLSErrorCodes.getExceptionFromCode(1013,"RedCLSiTPVPC(MSG_iTPVPC_2012_2013): Se ha intentado generar un mensaje sin haber fijado previamente el idSesion");
		}

		// accion is converted by completarCerosIzquierda with width 2, and that text is both
		// written and signed.
		accionStr = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion),2);

		// An empty msg stays "" and suppresses DatosEntrada, but its "" slot is still signed after
		// accionStr. msg must be non-null because length() is called on it.
		if (msg.length() > 0) {
			msgErrorStr = RedCLSiTPVPCUtils.bytetoHex(msg.getBytes());
		} else {
			msgErrorStr = msg;
		}



		String devuelve ="";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		Date d = new Date();
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d);

		try {
			serializer.setOutput(writer);
			//Nodo Raiz
			serializer.startTag("", "Peticion");
			serializer.attribute("", "version",version+"");

			//Nodo DatIni
			serializer.startTag("", "DatIni");
			serializer.startTag("", "Fuc");
			serializer.text(fuc);
			serializer.endTag("", "Fuc");
			serializer.startTag("", "NumTerm");
			serializer.text(numTerminal);
			serializer.endTag("", "NumTerm");
			serializer.startTag("", "VerPup");
			serializer.text(verPup);
			serializer.endTag("", "VerPup");
			serializer.startTag("", tagName+"");
			serializer.text(tagValueHex);
			serializer.endTag("", tagName+"");
			// In every session-bound builder, IdSesion follows the tagName element in DatIni and
			// is signed right after tagValueHex.
			serializer.startTag("", "IdSesion");
			serializer.text(idSesion);
			serializer.endTag("", "IdSesion");


			if(this.idTerminal != null) {
				//Etiqueta para incluir el idTerminal
				serializer.startTag("", "idTerminal");
				serializer.text(this.idTerminal);
				serializer.endTag("", "idTerminal");
			}

			serializer.endTag("", "DatIni");

			//Nodo PinPad
			serializer.startTag("", "PinPad");
			serializer.startTag("", "Accion");
			serializer.text(accionStr);
			serializer.endTag("", "Accion");
			serializer.endTag("", "PinPad");
			//Fin Nodo PinPad

			if (msg.length() > 0 ) {
				serializer.startTag("", "DatosEntrada");
				serializer.startTag("", "MsgPinPad");
				serializer.text(msgErrorStr);
				serializer.endTag("", "MsgPinPad");
				serializer.endTag("", "DatosEntrada");
			}

			serializer = appendOperativaAdicional(this.context, serializer);

			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");

			serializer.startTag("", "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "FirmaUnica");

			//Creacion de la Firma
			String[] hash = {
					this.fuc,
					this.numTerminal,
					this.verPup,	//Version de la PUP,
					this.tagValueHex,
					idSesion,
					this.idTerminal != null ? this.idTerminal : "",
					accionStr,
					msgErrorStr,
					this.sistemaOperativo,
					Build.VERSION.RELEASE,
					RedCLSConfigurationLibrary.getVerSDKCompilation(),
					this.verApp,
					timeStamp,
					firmaUnica,
					clave,
			};

			serializer.startTag("", "Firma");
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			serializer.endTag("", "Firma");

			//Nodo Raiz
			serializer.endTag("", "Peticion");
			serializer.endDocument();

			//Nodo Raiz Fin
			devuelve  = writer.toString();
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error:" +
					"Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		}


		Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 2012/2013");
		return devuelve;

	}

	/**
	 * Codes accepted by tipoOperacionName. 5 has no case there, so it falls back to
	 * "PAGO".
	 */
	public static final int TIPO_OPERACION_PAGO = 1;
	public static final int TIPO_OPERACION_PREAUTORIZACION = 2;
	public static final int TIPO_OPERACION_PREAUT_REEMPLAZO = 3;
	public static final int TIPO_OPERACION_ANULACION = 4;
	public static final int TIPO_OPERACION_PREAUTORIZACION_CONFIRMACION = 5;
	public static final int TIPO_OPERACION_PREAUTORIZACION_ANULACION = 6;
	public static final int TIPO_OPERACION_DEVOLUCION = 7;

	/**
	 * *******************************************************
	 * Funcion para generar mensaje iTPVPC 0100_0200_0010_0102
	 * *******************************************************
	 */
	public String MSG_iTPVPC_0100_0200_0010_0102_0060(Integer accion, String msg, RedCLSOperativeWithCardData product,
													   int tipoOperacion, int currency, String msgOn, AFTData datosAFT) throws RedCLSProcesoErroneoException {

		// This builder requires idSesion. The signed values are all computed before any XML is
		// written. Every optional element below has a fixed slot in the array, signed as "" when
		// the element is omitted. The exception is accion, whose slot is removed entirely when
		// accion is null.
		if (idSesion == null) {
			throw RedCLSErrorCodes.getExceptionFromCode(
					1013,"Pinpad no inicializado");
		}

		String accionStr = null;

		if (accion != null) {
			accionStr = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);
		}
		final String msgErrorStr = RedCLSiTPVPCUtils.bytetoHex(msg.getBytes());
		// The amount gets two decimals in the device locale, and a decimal comma is then turned
		// into a dot. For example, 12.5 formats as "12,50" under a comma-decimal locale and is
		// sent as "12.50".
		String importeStr = String.format(Locale.getDefault(), "%.02f", product.getAmount()).replace(",", ".");
		String tipoOper = this.tipoOperacionName(tipoOperacion);
		// currency is written in plain decimal with no padding, so 5 becomes "5". The same text is
		// written as Moneda and signed.
		String monedaStr = String.valueOf(currency);

		Date d = new Date();
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d);

		String[] hash;
		// With accion the array has 25 entries. Without it there are 24, because the accionStr
		// slot after idTerminal is dropped and everything after it moves up by one.
		if (accion != null) {
			hash = new String[] {
					this.fuc,
					this.numTerminal,
					this.verPup,
					this.tagValueHex,
					this.idSesion,
					this.idTerminal != null ? this.idTerminal : "",
					accionStr,
					msgErrorStr,
					importeStr,
					tipoOper,
					monedaStr,
					product.getInvoice(),
					datosAFT != null ? datosAFT.getDatosFirma() : "",
					product.getPropietaryExtraData() != null ? product.getPropietaryExtraData() : "",
					(product.getIsRecurrente()) ? "TRUE" : "",
					product.getAplazamiento() != null ? product.getAplazamiento() : "",
					msgOn != null ? msgOn : "",
					(product.isOpcionAutorizacionParcial())? "S" : "",
					sistemaOperativo,
					Build.VERSION.RELEASE,
					RedCLSConfigurationLibrary.getVerSDKCompilation(),
					verApp,
					timeStamp,
					firmaUnica,
					clave
			};
		} else {
			// This follows the same order as the branch above, minus accionStr. When adding a
			// field, update both arrays the same way or one of the two paths signs a different
			// list.
			hash = new String[] {
					this.fuc,
					this.numTerminal,
					this.verPup,
					this.tagValueHex,
					this.idSesion,
					this.idTerminal != null ? this.idTerminal : "",
					msgErrorStr,
					importeStr,
					tipoOper,
					monedaStr,
					product.getInvoice(),
					datosAFT != null ? datosAFT.getDatosFirma() : "",
					product.getPropietaryExtraData() != null ? product.getPropietaryExtraData() : "",
					(product.getIsRecurrente()) ? "TRUE" : "",
					product.getAplazamiento() != null ? product.getAplazamiento() : "",
					msgOn != null ? msgOn : "",
					(product.isOpcionAutorizacionParcial())? "S" : "",
					sistemaOperativo,
					Build.VERSION.RELEASE,
					RedCLSConfigurationLibrary.getVerSDKCompilation(),
					verApp,
					timeStamp,
					firmaUnica,
					clave
			};
		}

		String devuelve = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Nodo Raiz
			serializer.startTag("", "Peticion");
			serializer.attribute("", "version", version + "");
			// Nodo DatIni
			serializer.startTag("", "DatIni");
			serializer.startTag("", "Fuc");
			serializer.text(this.fuc);
			serializer.endTag("", "Fuc");
			serializer.startTag("", "NumTerm");
			serializer.text(this.numTerminal);
			serializer.endTag("", "NumTerm");
			serializer.startTag("", "VerPup");
			serializer.text(this.verPup);
			serializer.endTag("", "VerPup");
			serializer.startTag("", tagName + "");
			serializer.text(tagValueHex);
			serializer.endTag("", tagName + "");
			serializer.startTag("", "IdSesion");
			serializer.text(idSesion);
			serializer.endTag("", "IdSesion");
			if (this.idTerminal != null) {
				// Etiqueta para incluir el idTerminal
				serializer.startTag("", "idTerminal");
				serializer.text(this.idTerminal);
				serializer.endTag("", "idTerminal");
			}
			serializer.endTag("", "DatIni");

			// Nodo PinPad
			if (accion != null) {
				serializer.startTag("", "PinPad");
				serializer.startTag("", "Accion");
				serializer.text(accionStr);
				serializer.endTag("", "Accion");
				serializer.endTag("", "PinPad");
			}
			// Fin Nodo PinPad
			// PARAMETROS DE ENTRADA---

			serializer.startTag("", "DatosEntrada");
			// MsgPinPad is always written here, even when msg is empty, unlike
			// MSG_iTPVPC_2012_2013.
			serializer.startTag("", "MsgPinPad");
			serializer.text(msgErrorStr);
			serializer.endTag("", "MsgPinPad");
			serializer.startTag("", "Importe");
			serializer.text(importeStr);
			serializer.endTag("", "Importe");
			serializer.startTag("", "TipoOper");
			serializer.text(tipoOper);
			serializer.endTag("", "TipoOper");
			serializer.startTag("", "Moneda");
			serializer.text(monedaStr);
			serializer.endTag("", "Moneda");
			serializer.startTag("", "Factura");
			serializer.text(product.getInvoice());
			serializer.endTag("", "Factura");

			// The optional elements from here to the end of DatosEntrada appear in the same order
			// as their signature slots: datosAFT, DatosPropietarios, Recurrente,
			// FraccionamientoCaixaZD, MsgPinOn and opcionAutorizacionParcial.
			if (datosAFT != null) {
				serializer.startTag("", "datosAFT");
				serializer.text(datosAFT.getDatosFirma());
				serializer.endTag("", "datosAFT");
			}

			if (product.getPropietaryExtraData() !=null) {
				serializer.startTag("", "DatosPropietarios");
				serializer.text(product.getPropietaryExtraData());
				serializer.endTag("", "DatosPropietarios");
			}

			// Recurrente carries the fixed text "TRUE" and partial authorization carries the fixed
			// "S". When either flag is false, nothing is written and "" is signed in its slot.
			if (product.getIsRecurrente()) {
				serializer.startTag("", "Recurrente");
				serializer.text("TRUE");
				serializer.endTag("", "Recurrente");
			}

			if (product.getAplazamiento() != null) {
				serializer.startTag("", "FraccionamientoCaixaZD");
				serializer.text(product.getAplazamiento());
				serializer.endTag("", "FraccionamientoCaixaZD");
			}

			if (msgOn != null) {
				serializer.startTag("", "MsgPinOn");
				serializer.text(msgOn);
				serializer.endTag("", "MsgPinOn");
			}

			if (product.isOpcionAutorizacionParcial()) {
				serializer.startTag("", "opcionAutorizacionParcial");
				serializer.text("S");
				serializer.endTag("", "opcionAutorizacionParcial");
			}
			serializer.endTag("", "DatosEntrada");
			// FIN PARAMETROS DE
			// ENTRADA-------------------------------
			serializer = appendOperativaAdicional(this.context, serializer);

			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");

			serializer.startTag("", "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "FirmaUnica");

			serializer.startTag("", "Firma");
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			serializer.endTag("", "Firma");

			// Nodo Raiz
			serializer.endTag("", "Peticion");
			serializer.endDocument();

			// Nodo Raiz Fin
			devuelve = writer.toString();
		} catch (IllegalArgumentException e) {
			// Each catch logs which exception type occurred. In every case devuelve keeps "" and
			// that is returned.
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalArgumentException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalStateException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IOException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		}
		// Nodo Raiz Fin
		Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0100_0200_0010_0102");
		return devuelve;
	}

	/* *******************************************************
	 * Funcion para generar mensaje iTPVPC 0300
	 * *******************************************************/
	public String MSG_iTPVPC_0300(String msg) throws RedCLSProcesoErroneoException {
		// This builder requires idSesion. TipoOper is fixed to "LECTURAPRIVADA", and there is no
		// PinPad block and no amount. The 15-entry signature puts msgErrorStr and tipoOper between
		// idTerminal and the OperativaAdicional values.
		if (idSesion == null) {
			throw RedCLSErrorCodes.getExceptionFromCode(
					1013,"Pinpad No inicializado");
		}

		final String msgErrorStr = RedCLSiTPVPCUtils.bytetoHex(msg.getBytes());

		Date d = new Date();
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d);
		final String tipoOper = "LECTURAPRIVADA";

		final String[] hash = {
				this.fuc,
				this.numTerminal,
				this.verPup,
				this.tagValueHex,
				this.idSesion,
				this.idTerminal != null ? this.idTerminal : "",
				msgErrorStr,
				tipoOper,
				sistemaOperativo,
				Build.VERSION.RELEASE,
				RedCLSConfigurationLibrary.getVerSDKCompilation(),
				verApp,
				timeStamp,
				firmaUnica,
				clave
		};

		String devuelve = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			//Nodo Raiz
			serializer.startTag("", "Peticion");
			serializer.attribute("", "version",version+"");

			//Nodo DatIni
			serializer.startTag("", "DatIni");
			serializer.startTag("", "Fuc");
			serializer.text(this.fuc);
			serializer.endTag("", "Fuc");
			serializer.startTag("", "NumTerm");
			serializer.text(this.numTerminal);
			serializer.endTag("", "NumTerm");
			serializer.startTag("", "VerPup");
			serializer.text(this.verPup);
			serializer.endTag("", "VerPup");
			serializer.startTag("", tagName+"");
			serializer.text(tagValueHex);
			serializer.endTag("", tagName+"");
			serializer.startTag("", "IdSesion");
			serializer.text(idSesion);
			serializer.endTag("", "IdSesion");


			if(this.idTerminal != null) {
				//Etiqueta para incluir el idTerminal
				serializer.startTag("", "idTerminal");
				serializer.text(this.idTerminal);
				serializer.endTag("", "idTerminal");
			}
			serializer.endTag("", "DatIni");

			//PARAMETROS DE ENTRADA---
			serializer.startTag("", "DatosEntrada");
			serializer.startTag("", "MsgPinPad");
			serializer.text(msgErrorStr);
			serializer.endTag("", "MsgPinPad");
			serializer.startTag("", "TipoOper");
			serializer.text(tipoOper);
			serializer.endTag("", "TipoOper");
			serializer.endTag("", "DatosEntrada");
			//FIN PARAMETROS DE DATOS DE ENTRADA---
			serializer = appendOperativaAdicional(this.context, serializer);

			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");

			serializer.startTag("", "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "FirmaUnica");

			serializer.startTag("", "Firma");
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			serializer.endTag("", "Firma");


			//Nodo Raiz
			serializer.endTag("", "Peticion");
			serializer.endDocument();

			//Nodo Raiz Fin

			devuelve  = writer.toString();
		} catch (IllegalArgumentException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalArgumentException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalStateException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IOException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		}
		//Nodo Raiz Fin
		Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0100_0200_0010_0102");
		return devuelve;
	}


	/**
	 * This works like the 0100 builder, with the cardholder currency added as MonedaTitular right
	 * after MsgPinPad and signed right after msgErrorStr, plus an optional Divisas block from dcc.
	 * It writes no Recurrente, FraccionamientoCaixaZD or MsgPinOn elements. With accion the array
	 * has 31 entries; without it there are 38.
	 */
	public String MSG_iTPVPC_0200_0100_0010_monedaTitular(Integer accion, String msg, RedCLSOperativeWithCardData product,
														   int tipoOperacion, int currency, String currencyHolder, RedCLSDccSelectionData dcc, AFTData datosAFT) throws RedCLSProcesoErroneoException {

		if (idSesion == null) {
			throw RedCLSErrorCodes.getExceptionFromCode(
					1013,"RedCLSiTPVPC(MSG_iTPVPC_0200_0100_0010_monedaTitular): Se ha intentado generar un mensaje 0101 sin haber fijado previamente el idSesion");
		}

		String accionStr = null;

		if (accion != null) {
			accionStr = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion), 2);
		}
		final String msgErrorStr = RedCLSiTPVPCUtils.bytetoHex(msg.getBytes());

		String importeStr = String.format(Locale.getDefault(), "%.02f", product.getAmount()).replace(",", ".");

		String tipoOper = this.tipoOperacionName(tipoOperacion);
		String monedaStr = String.valueOf(currency);

		Date d = new Date();
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d);
		String[] hash;
		// With accion, the eight dcc values are signed only when the product's extra data is
		// non-null; otherwise those eight slots and the extra-data slot are all "". When extra
		// data is present, dcc is read with no null check, so callers passing extra data must also
		// pass dcc.
		if (accion != null) {
			hash = new String[]{
				this.fuc,
				this.numTerminal,
				this.verPup,
				this.tagValueHex,
				this.idSesion,
				this.idTerminal != null ? this.idTerminal : "",
				accionStr,
				msgErrorStr,
				currencyHolder,
				importeStr,
				tipoOper,
				monedaStr,
				product.getInvoice(),
				datosAFT != null ? datosAFT.getDatosFirma() : "",
				product.getPropietaryExtraData() != null ? (dcc.getOriginalAmount() != null ? dcc.getOriginalAmount() : "") : "",
						product.getPropietaryExtraData() != null ? (dcc.getCurrencyChangeAmount() != null ? dcc.getCurrencyChangeAmount()+"" : "") : "",
								product.getPropietaryExtraData() != null ? (dcc.getCurrencyChangeCode() != null ? dcc.getCurrencyChangeCode() : "") : "",
										product.getPropietaryExtraData() != null ? (dcc.getOriginalCurrency() != null ? dcc.getOriginalCurrency() : "") : "",
												product.getPropietaryExtraData() != null ? (dcc.getDecTasaConversion() != null ? dcc.getDecTasaConversion()+"" : "") : "",
														product.getPropietaryExtraData() != null ? (dcc.getBanco() != null ? dcc.getBanco() : "") : "",
																product.getPropietaryExtraData() != null ? (dcc.getDiferencialCambio() != null ? dcc.getDiferencialCambio() : "") : "",
																		product.getPropietaryExtraData() != null ? (dcc.getTasaConversion() != null ? dcc.getTasaConversion() : "") : "",
																				product.getPropietaryExtraData() != null ? (product.getPropietaryExtraData()) : "",
						(product.isOpcionAutorizacionParcial()) ? "S" : "",
						sistemaOperativo,
						Build.VERSION.RELEASE,
						RedCLSConfigurationLibrary.getVerSDKCompilation(),
						verApp,
						timeStamp,
						firmaUnica,
						clave
			};
		} else {
			// Without `accion`, the DCC fields are signed as "" when `dcc` is null.
			// They are signed twice: once plain and once under the extra-data condition.
			hash = new String[]{
					this.fuc,
					this.numTerminal,
					this.verPup,
					this.tagValueHex,
					this.idSesion,
					this.idTerminal != null ? this.idTerminal : "",
					msgErrorStr,
					currencyHolder,
					importeStr,
					tipoOper,
					monedaStr,
					product.getInvoice(),
					datosAFT != null ? datosAFT.getDatosFirma() : "",
					dcc != null && dcc.getOriginalAmount() != null ? dcc.getOriginalAmount() : "",
							dcc != null && dcc.getCurrencyChangeAmount() != null ? dcc.getCurrencyChangeAmount()+"" : "",
									dcc != null && dcc.getCurrencyChangeCode() != null ? dcc.getCurrencyChangeCode() : "",
											dcc != null && dcc.getOriginalCurrency() != null ? dcc.getOriginalCurrency() : "",
													dcc != null && dcc.getDecTasaConversion() != null ? dcc.getDecTasaConversion()+"" : "",
															dcc != null && dcc.getBanco() != null ? dcc.getBanco() : "",
																	dcc != null && dcc.getDiferencialCambio() != null ? dcc.getDiferencialCambio() : "",
																			dcc != null && dcc.getTasaConversion() != null ? dcc.getTasaConversion() : "",
																					product.getPropietaryExtraData() != null && dcc != null ? (dcc.getOriginalAmount() != null ? dcc.getOriginalAmount() : "") : "",
																							product.getPropietaryExtraData() != null && dcc != null ? (dcc.getCurrencyChangeAmount() != null ? dcc.getCurrencyChangeAmount()+"" : "") : "",
																									product.getPropietaryExtraData() != null && dcc != null ? (dcc.getCurrencyChangeCode() != null ? dcc.getCurrencyChangeCode() : "") : "",
																											product.getPropietaryExtraData() != null && dcc != null ? (dcc.getOriginalCurrency() != null ? dcc.getOriginalCurrency() : "") : "",
																													product.getPropietaryExtraData() != null && dcc != null ? (dcc.getDecTasaConversion() != null ? dcc.getDecTasaConversion()+"" : "") : "",
																															product.getPropietaryExtraData() != null && dcc != null ? (dcc.getBanco() != null ? dcc.getBanco() : "") : "",
																																	product.getPropietaryExtraData() != null && dcc != null ? (dcc.getDiferencialCambio() != null ? dcc.getDiferencialCambio() : "") : "",
																																			product.getPropietaryExtraData() != null && dcc != null ? (dcc.getTasaConversion() != null ? dcc.getTasaConversion() : "") : "",
																																					product.getPropietaryExtraData() != null ? (product.getPropietaryExtraData()) : "",
							(product.isOpcionAutorizacionParcial()) ? "S" : "",
							sistemaOperativo,
							Build.VERSION.RELEASE,
							RedCLSConfigurationLibrary.getVerSDKCompilation(),
							verApp,
							timeStamp,
							firmaUnica,
							clave
			};
		}

		String devuelve = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			// Nodo Raiz
			serializer.startTag("", "Peticion");
			serializer.attribute("", "version", version + "");

			// Nodo DatIni
			serializer.startTag("", "DatIni");
			serializer.startTag("", "Fuc");
			serializer.text(this.fuc);
			serializer.endTag("", "Fuc");
			serializer.startTag("", "NumTerm");
			serializer.text(this.numTerminal);
			serializer.endTag("", "NumTerm");
			serializer.startTag("", "VerPup");
			serializer.text(this.verPup);
			serializer.endTag("", "VerPup");
			serializer.startTag("", tagName + "");
			serializer.text(tagValueHex);
			serializer.endTag("", tagName + "");
			serializer.startTag("", "IdSesion");
			serializer.text(idSesion);
			serializer.endTag("", "IdSesion");

			if (this.idTerminal != null) {
				// Etiqueta para incluir el idTerminal
				serializer.startTag("", "idTerminal");
				serializer.text(this.idTerminal);
				serializer.endTag("", "idTerminal");
			}
			serializer.endTag("", "DatIni");

			// Nodo PinPad
			if (accion != null) {
				serializer.startTag("", "PinPad");
				serializer.startTag("", "Accion");
				serializer.text(accionStr);
				serializer.endTag("", "Accion");
				serializer.endTag("", "PinPad");
			}
			// Fin Nodo PinPad
			// PARAMETROS DE ENTRADA---

			serializer.startTag("", "DatosEntrada");
			serializer.startTag("", "MsgPinPad");
			serializer.text(msgErrorStr);
			serializer.endTag("", "MsgPinPad");
			// MonedaTitular is written as given, right after MsgPinPad, and that position matches
			// its slot after msgErrorStr in both arrays.
			serializer.startTag("", "MonedaTitular");
			serializer.text(currencyHolder);
			serializer.endTag("", "MonedaTitular");
			serializer.startTag("", "Importe");
			serializer.text(importeStr);
			serializer.endTag("", "Importe");
			serializer.startTag("", "TipoOper");
			serializer.text(tipoOper);
			serializer.endTag("", "TipoOper");
			serializer.startTag("", "Moneda");
			serializer.text(monedaStr);
			serializer.endTag("", "Moneda");
			serializer.startTag("", "Factura");
			serializer.text(product.getInvoice());
			serializer.endTag("", "Factura");

			if (datosAFT != null) {
				serializer.startTag("", "datosAFT");
				serializer.text(datosAFT.getDatosFirma());
				serializer.endTag("", "datosAFT");
			}

			// Divisas is written only when dcc and its DecTasaConversion are both non-null. Inside
			// it, each child is left out when its value is null. The children appear in the same
			// order as the dcc slots of the signature: original amount, change amount, change
			// code, original currency, rate decimals, bank, differential, rate.
			if(dcc != null && dcc.getDecTasaConversion() != null){
				serializer.startTag("", "Divisas");
				if(dcc.getOriginalAmount() != null) {
					serializer.startTag("", "ImporteOriginal");
					serializer.text(dcc.getOriginalAmount());
					serializer.endTag("", "ImporteOriginal");
				}

				if(dcc.getCurrencyChangeAmount() != null) {
					serializer.startTag("", "ImporteDivisa");
					serializer.text(dcc.getCurrencyChangeAmount()+"");
					serializer.endTag("", "ImporteDivisa");
				}

				if(dcc.getCurrencyChangeCode() != null) {
					serializer.startTag("", "CodigoDivisa");
					serializer.text(dcc.getCurrencyChangeCode()+"");
					serializer.endTag("", "CodigoDivisa");
				}
				if(dcc.getOriginalCurrency() != null) {
					serializer.startTag("", "MonedaOriginal");
					serializer.text(dcc.getOriginalCurrency());
					serializer.endTag("", "MonedaOriginal");
				}

				if(dcc.getDecTasaConversion() != null) {
					serializer.startTag("", "DecTasaDivisa");
					serializer.text(dcc.getDecTasaConversion()+"");
					serializer.endTag("", "DecTasaDivisa");
				}

				if(dcc.getBanco() != null) {
					serializer.startTag("", "Banco");
					serializer.text(dcc.getBanco());
					serializer.endTag("", "Banco");
				}

				if(dcc.getDiferencialCambio() != null) {
					serializer.startTag("", "DiferencialCambio");
					serializer.text(dcc.getDiferencialCambio());
					serializer.endTag("", "DiferencialCambio");
				}

				if(dcc.getTasaConversion() != null) {
					serializer.startTag("", "TasaDivisaSinComision");
					serializer.text(dcc.getTasaConversion());
					serializer.endTag("", "TasaDivisaSinComision");
				}
				serializer.endTag("", "Divisas");
			}

			if (product.getPropietaryExtraData() !=null) {
				serializer.startTag("", "DatosPropietarios");
				serializer.text(product.getPropietaryExtraData());
				serializer.endTag("", "DatosPropietarios");
			}

			if (product.isOpcionAutorizacionParcial()) {
				serializer.startTag("", "opcionAutorizacionParcial");
				serializer.text("S");
				serializer.endTag("", "opcionAutorizacionParcial");
			}
			serializer.endTag("", "DatosEntrada");
			// FIN PARAMETROS DE
			// ENTRADA-------------------------------
			serializer = appendOperativaAdicional(this.context, serializer);

			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");

			serializer.startTag("", "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "FirmaUnica");

			serializer.startTag("", "Firma");
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			serializer.endTag("", "Firma");

			// Nodo Raiz
			serializer.endTag("", "Peticion");
			serializer.endDocument();

			// Nodo Raiz Fin
			devuelve = writer.toString();
		} catch (IllegalArgumentException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalArgumentException) Se ha procido una excepción al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalStateException) Se ha procido una excepción al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IOException) Se ha procido una excepción al generar el XML del tratamiento de la respuesta.");
		}
		// Nodo Raiz Fin
		Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0200_0100_0010_monedaTitular");
		return devuelve;
	}



	/* *******************************************************
	 * Funcion para generar mensaje iTPVPC deferPayment
	 * *******************************************************/
	public String MSG_iTPVPC_0020_0100_0210_deferPayment(Integer accion, String msg, RedCLSOperativeWithCardData product,
														  int tipoOperacion, int currency, String opcionPago) throws RedCLSProcesoErroneoException {

		// This builder requires idSesion. It has the same shape as the 0100 builder, with
		// OpcionPago inserted after MsgPinPad and signed right after msgErrorStr. It has no AFT,
		// Recurrente, FraccionamientoCaixaZD or MsgPinOn data. With accion the array has 22
		// entries; without it, 21.
		String accionStr,msgErrorStr,importeStr,tipoOper,monedaStr;
		if(idSesion==null){
			throw RedCLSErrorCodes.getExceptionFromCode(1013,"RedCLSiTPVPC(MSG_iTPVPC_deferPayment): Se ha intentado generar un mensaje sin haber fijado previamente el idSesion");	}

		// accionStr stays null when accion is null. It is then neither written in PinPad nor
		// placed in the signature array.
		if(accion!=null){
			accionStr = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(accion),2);
		} else
			accionStr = null;

		msgErrorStr = RedCLSiTPVPCUtils.bytetoHex(msg.getBytes());
		importeStr =  String.format(Locale.getDefault(),"%.02f", product.getAmount()).replace(",", ".");
		tipoOper = this.tipoOperacionName(tipoOperacion);
		monedaStr = String.valueOf(currency);


		Date d = new Date();
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d);
		String[] hash;
		if(accion!=null){
			hash = new String[]{  this.fuc,
					this.numTerminal,
					this.verPup,
					this.tagValueHex,
					this.idSesion,
					this.idTerminal != null ? this.idTerminal : "",
					accionStr,
					msgErrorStr,
					opcionPago,
					importeStr,
					tipoOper,
					monedaStr,
					product.getInvoice(),
					product.getPropietaryExtraData() != null ? (product.getPropietaryExtraData()) : "",
					(product.isOpcionAutorizacionParcial())? "S" :"",
					sistemaOperativo,
					Build.VERSION.RELEASE,
					RedCLSConfigurationLibrary.getVerSDKCompilation(),
					verApp,
					timeStamp,
					firmaUnica,
					clave
			};
		}else{
			// Without `accion`, the Accion slot is left out of this array.
			// The remaining order must be kept for the signature to match.
			hash = new String[]{
					this.fuc,
					this.numTerminal,
					this.verPup,
					this.tagValueHex,
					this.idSesion,
					this.idTerminal != null ? this.idTerminal : "",
					msgErrorStr,
					opcionPago,
					importeStr,
					tipoOper,
					monedaStr,
					product.getInvoice(),
					product.getPropietaryExtraData() != null ? (product.getPropietaryExtraData()) : "",
					(product.isOpcionAutorizacionParcial())? "S" :"",
					sistemaOperativo,
					Build.VERSION.RELEASE,
					RedCLSConfigurationLibrary.getVerSDKCompilation(),
					verApp,
					timeStamp,
					firmaUnica,
					clave
			};
		}
		String devuelve = "";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			//Nodo Raiz
			serializer.startTag("", "Peticion");
			serializer.attribute("", "version",version+"");
			//Nodo DatIni
			serializer.startTag("", "DatIni");
			serializer.startTag("", "Fuc");
			serializer.text(this.fuc);
			serializer.endTag("", "Fuc");
			serializer.startTag("", "NumTerm");
			serializer.text(this.numTerminal);
			serializer.endTag("", "NumTerm");
			serializer.startTag("", "VerPup");
			serializer.text(this.verPup);
			serializer.endTag("", "VerPup");
			serializer.startTag("", tagName+"");
			serializer.text(tagValueHex);
			serializer.endTag("", tagName+"");
			serializer.startTag("", "IdSesion");
			serializer.text(idSesion);
			serializer.endTag("", "IdSesion");


			if(this.idTerminal != null) {
				//Etiqueta para incluir el idTerminal
				serializer.startTag("", "idTerminal");
				serializer.text(this.idTerminal);
				serializer.endTag("", "idTerminal");
			}
			serializer.endTag("", "DatIni");

			//Nodo PinPad
			if(accion!=null){
				serializer.startTag("", "PinPad");
				serializer.startTag("", "Accion");
				serializer.text(accionStr);
				serializer.endTag("", "Accion");
				serializer.endTag("", "PinPad");
			}
			//Fin Nodo PinPad
			//PARAMETROS DE ENTRADA---

			serializer.startTag("", "DatosEntrada");
			serializer.startTag("", "MsgPinPad");
			serializer.text(msgErrorStr);
			serializer.endTag("", "MsgPinPad");
			serializer.startTag("", "OpcionPago");
			serializer.text(opcionPago);
			serializer.endTag("", "OpcionPago");
			serializer.startTag("", "Importe");
			serializer.text(importeStr);
			serializer.endTag("", "Importe");
			serializer.startTag("", "TipoOper");
			serializer.text(tipoOper);
			serializer.endTag("", "TipoOper");
			serializer.startTag("", "Moneda");
			serializer.text(monedaStr);
			serializer.endTag("", "Moneda");
			serializer.startTag("", "Factura");
			serializer.text(product.getInvoice());
			serializer.endTag("", "Factura");

			if (product.getPropietaryExtraData() != null) {
				serializer.startTag("", "DatosPropietarios");
				serializer.text(product.getPropietaryExtraData());
				serializer.endTag("", "DatosPropietarios");
			}

			if (product.isOpcionAutorizacionParcial()) {
				serializer.startTag("", "opcionAutorizacionParcial");
				serializer.text("S");
				serializer.endTag("", "opcionAutorizacionParcial");
			}
			serializer.endTag("", "DatosEntrada");
			//FIN PARAMETROS DE ENTRADA-------------------------------
			serializer = appendOperativaAdicional(this.context, serializer);

			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");

			serializer.startTag("", "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "FirmaUnica");

			serializer.startTag("", "Firma");
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			serializer.endTag("", "Firma");

			//Nodo Raiz
			serializer.endTag("", "Peticion");
			serializer.endDocument();
			//Nodo Raiz Fin
			devuelve  = writer.toString();
		} catch (IllegalArgumentException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalArgumentException) Se ha procido una excepción al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalStateException) Se ha procido una excepción al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IOException) Se ha procido una excepción al generar el XML del tratamiento de la respuesta.");
		}
		//Nodo Raiz Fin
		Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0020_0100_0210_deferPayment");
		return devuelve;
	}

	/**
	 * This is shorthand for MSG_iTPVPC_0101_0040 with no additional data and accion 5. The request
	 * therefore always carries Importe, TipoOper, Moneda and Factura, and an Accion of "5".
	 */
	public String MSG_iTPVPC_0101(String msg, String identificadorRTS,RedCLSOperativeWithCardData product,
								   int tipoOperacion, int currency) throws RedCLSProcesoErroneoException {
		return MSG_iTPVPC_0101_0040(msg,identificadorRTS,product,tipoOperacion,currency,null,5);
	}

	/**
	 * Maps the TIPO_OPERACION_* codes to the TipoOper text. Any other code, including 5,
	 * yields "PAGO". Codes 4 and 6 are sent as "ANULACION".
	 */
	private String tipoOperacionName(int tipoOperacion) {
		switch (tipoOperacion) {
			case TIPO_OPERACION_PAGO:
				return "PAGO";
			case TIPO_OPERACION_PREAUTORIZACION:
				return "PREAUTORIZACION";
			case TIPO_OPERACION_PREAUT_REEMPLAZO:
				return "PREAUT_REEMPLAZO";
			case TIPO_OPERACION_ANULACION:
			case TIPO_OPERACION_PREAUTORIZACION_ANULACION:
				return "ANULACION";
			case TIPO_OPERACION_DEVOLUCION:
				return "DEVOLUCION";
		}
		return "PAGO";
	}

	/* *******************************************************
	 * Funcion para generar mensaje iTPVPC 0101
	 * *******************************************************/
	public String MSG_iTPVPC_0101_0040(String msg, String identificadorRTS,
										RedCLSOperativeWithCardData product, int tipoOperacion, int currency
			, String datosAdic,int accion) throws RedCLSProcesoErroneoException {
		// This builder requires idSesion. accion is turned into text by plain concatenation, so 5
		// is sent as "5" without the completarCerosIzquierda step the other builders use. The
		// timestamp uses the spaced pattern: 8 digits, a space, then 6 digits.
		if(idSesion==null){
			throw RedCLSErrorCodes.getExceptionFromCode(1013,"RedCLSiTPVPC(MSG_iTPVPC_0101_0040): Se intentado generar un mensaje 0101 sin haber fijado previamente el idSesion");
		}

		String msgErrorStr = RedCLSiTPVPCUtils.bytetoHex(msg.getBytes());
		String importeStr = String.format(Locale.getDefault(),"%.02f", product.getAmount()).replace(",", ".");
		String tipoOper = this.tipoOperacionName(tipoOperacion);
		String monedaStr = String.valueOf(currency);
		String accionStr = accion+"";

		String[] hash;
		String timeStamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());

		String devuelve ="";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();


		try {
			serializer.setOutput(writer);
			//Nodo Raiz
			serializer.startTag("", "Peticion");
			serializer.attribute("", "version",version+"");

			//Nodo DatIni
			serializer.startTag("", "DatIni");
			serializer.startTag("", "Fuc");
			serializer.text(this.fuc);
			serializer.endTag("", "Fuc");
			serializer.startTag("", "NumTerm");
			serializer.text(this.numTerminal);
			serializer.endTag("", "NumTerm");
			serializer.startTag("", "VerPup");
			serializer.text(this.verPup);
			serializer.endTag("", "VerPup");
			serializer.startTag("", tagName+"");
			serializer.text(tagValueHex);
			serializer.endTag("", tagName+"");
			serializer.startTag("", "IdSesion");
			serializer.text(idSesion);
			serializer.endTag("", "IdSesion");

			if(this.idTerminal != null) {
				//Etiqueta para incluir el idTerminal
				serializer.startTag("", "idTerminal");
				serializer.text(this.idTerminal);
				serializer.endTag("", "idTerminal");
			}
			serializer.endTag("", "DatIni");

			//Nodo PinPad
			serializer.startTag("", "PinPad");
			serializer.startTag("", "Accion");
			serializer.text(accionStr);
			serializer.endTag("", "Accion");
			serializer.endTag("", "PinPad");
			//Fin Nodo PinPad
			//DATOS ENTRADA----
			serializer.startTag("", "DatosEntrada");
			serializer.startTag("", "MsgPinPad");
			serializer.text(msgErrorStr);
			serializer.endTag("", "MsgPinPad");
			// IdentificadorRTS is omitted when null, but identificadorRTS is still placed in both
			// signature arrays exactly as passed, right after msgErrorStr.
			if(identificadorRTS != null){
				serializer.startTag("", "IdentificadorRTS");
				serializer.text(identificadorRTS );
				serializer.endTag("", "IdentificadorRTS");
			}
			// A non-empty datosAdic replaces the Importe, TipoOper, Moneda, Factura,
			// DatosPropietarios and partial-authorization elements with a single DatosAdicionales
			// element. A null or empty datosAdic keeps the full set.
			if(datosAdic!=null && datosAdic.length()>0){
				serializer.startTag("", "DatosAdicionales");
				serializer.text(datosAdic );
				serializer.endTag("", "DatosAdicionales");
			} else

				//DATOS DE LA FIRMA-----
			{
				serializer.startTag("", "Importe");
				serializer.text(importeStr);
				serializer.endTag("", "Importe");
				serializer.startTag("", "TipoOper");
				serializer.text(tipoOper);
				serializer.endTag("", "TipoOper");
				serializer.startTag("", "Moneda");
				serializer.text(monedaStr);
				serializer.endTag("", "Moneda");
				serializer.startTag("", "Factura");
				serializer.text(product.getInvoice());
				serializer.endTag("", "Factura");

				if (product.getPropietaryExtraData() !=null) {
					serializer.startTag("", "DatosPropietarios");
					serializer.text(product.getPropietaryExtraData());
					serializer.endTag("", "DatosPropietarios");
				}

				if (product.isOpcionAutorizacionParcial()) {
					serializer.startTag("", "opcionAutorizacionParcial");
					serializer.text("S");
					serializer.endTag("", "opcionAutorizacionParcial");
				}
			}
			//FIN DATOS DE LA FIRMA
			serializer.endTag("", "DatosEntrada");

			serializer = appendOperativaAdicional(this.context, serializer);

			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");

			serializer.startTag("", "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "FirmaUnica");

			serializer.startTag("", "Firma");
			// The array is built between the Firma start and end tags, and the branch matches the
			// DatosEntrada branch above. With datosAdic, the slots after identificadorRTS are
			// datosAdic, extra data and the partial flag, 19 entries in all. Without it, importe,
			// tipoOper, moneda and invoice precede those two, 22 entries in all.
			if(datosAdic!=null && datosAdic.length()>0){
				hash = new String[]{   this.fuc,
						this.numTerminal,
						this.verPup,
						this.tagValueHex,
						this.idSesion,
						this.idTerminal != null ? this.idTerminal : "",
						accionStr,
						msgErrorStr,
						identificadorRTS,
						datosAdic,
						product.getPropietaryExtraData() != null ? (product.getPropietaryExtraData()) : "",
						(product.isOpcionAutorizacionParcial())? "S" :"",
						sistemaOperativo,
						Build.VERSION.RELEASE,
						RedCLSConfigurationLibrary.getVerSDKCompilation(),
						verApp,
						timeStamp,
						firmaUnica,
						clave };
				serializer.text( RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			}
			else {
				hash = new String[]{  this.fuc,
						this.numTerminal,
						this.verPup,
						this.tagValueHex,
						this.idSesion,
						this.idTerminal !=null ? this.idTerminal : "",
						accionStr,
						msgErrorStr,
						identificadorRTS,
						importeStr,
						tipoOper,
						monedaStr,
						product.getInvoice(),
						product.getPropietaryExtraData() != null ? (product.getPropietaryExtraData()) : "",
						(product.isOpcionAutorizacionParcial())? "S" :"",
						sistemaOperativo,
						Build.VERSION.RELEASE,
						RedCLSConfigurationLibrary.getVerSDKCompilation(),
						verApp,
						timeStamp,
						firmaUnica,
						clave
				};
				serializer.text( RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			}
			serializer.endTag("", "Firma");

			//Nodo Raiz
			serializer.endTag("", "Peticion");
			serializer.endDocument();

			//Nodo Raiz Fin

			devuelve  = writer.toString();
		} catch (IllegalArgumentException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalArgumentException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalStateException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IOException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.");
		}

		Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");
		return devuelve;
	}

	/* *******************************************************
	 * Funcion para generar mensaje iTPVPC 4011
	 * *******************************************************/
	public String MSG_iTPVPC_4011_4012(String msg) throws RedCLSProcesoErroneoException {

		// This builder requires idSesion. Only MsgPinPad goes in DatosEntrada and there is no
		// PinPad block. The 14-entry signature has msgErrorStr right after idTerminal.
		if(idSesion==null){
			throw RedCLSErrorCodes.getExceptionFromCode(1013,"RedCLSiTPVPC(MSG_iTPVPC_4011_4012): Se intentado generar un mensaje de telecarga sin haber fijado previamente el idSesion");
		}

		String msgErrorStr = RedCLSiTPVPCUtils.bytetoHex(msg.getBytes());

		String devuelve ="";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			//Nodo Raiz
			serializer.startTag("", "Peticion");
			serializer.attribute("", "version",version+"");


			//Nodo DatIni
			serializer.startTag("", "DatIni");
			serializer.startTag("", "Fuc");
			serializer.text(fuc);
			serializer.endTag("", "Fuc");
			serializer.startTag("", "NumTerm");
			serializer.text(numTerminal);
			serializer.endTag("", "NumTerm");
			serializer.startTag("", "VerPup");
			serializer.text(verPup);
			serializer.endTag("", "VerPup");
			serializer.startTag("", tagName+"");
			serializer.text(tagValueHex);
			serializer.endTag("", tagName+"");
			serializer.startTag("", "IdSesion");
			serializer.text(idSesion);
			serializer.endTag("", "IdSesion");


			if (this.idTerminal != null) {
				//Etiqueta para incluir el idTerminal
				serializer.startTag("", "idTerminal");
				serializer.text(this.idTerminal);
				serializer.endTag("", "idTerminal");
			}

			serializer.endTag("", "DatIni");


			//PARAMETROS DE ENTRADA---
			serializer.startTag("", "DatosEntrada");
			serializer.startTag("", "MsgPinPad");
			serializer.text(msgErrorStr);
			serializer.endTag("", "MsgPinPad");
			serializer.endTag("", "DatosEntrada");
			//FIN PARAMETROS DE DATOS DE ENTRADA---
			serializer = appendOperativaAdicional(this.context, serializer);

			// The timestamp is taken after OperativaAdicional is written, but only once, so the
			// TimeStamp element and the signed value still agree.
			Date d = new Date();
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d);

			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");

			serializer.startTag("", "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "FirmaUnica");
			serializer.startTag("", "Firma");

			String[] hash = {
					this.fuc,
					this.numTerminal,
					this.verPup,
					this.tagValueHex,
					this.idSesion,
					this.idTerminal != null ? this.idTerminal : "",
					msgErrorStr,
					sistemaOperativo,
					Build.VERSION.RELEASE,
					RedCLSConfigurationLibrary.getVerSDKCompilation(),
					verApp,
					timeStamp,
					firmaUnica,
					clave
			};
			serializer.text( RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			serializer.endTag("", "Firma");
			//Nodo Raiz
			serializer.endTag("", "Peticion");
			serializer.endDocument();


			//Nodo Raiz Fin

			devuelve  = writer.toString();
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error:" +
					"Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		}


		Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");
		return devuelve;

	}


	public String getIdSesion() {
		return idSesion;
	}

	/**
	 * This must be called before the session-bound builders, and setting null makes them throw
	 * code 1013 again. The value belongs to this instance, unlike the static signing fields.
	 */
	public void setIdSesion(String idSesion) {
		this.idSesion = idSesion;
	}

	/**
	 * Writes the four client-environment elements and returns the serializer it was given, so
	 * callers that reassign it keep writing to the same output. SistemaOperativo, VersSO, VersLib
	 * and VerAPPClient are the four values each Peticion builder signs just before its timestamp,
	 * in this order, so changing one here without changing the arrays alters what Firma covers.
	 */
	private XmlSerializer appendOperativaAdicional(Context context, XmlSerializer serializer) throws IOException {

		serializer.startTag("", "OperativaAdicional");

		serializer.startTag("", "SistemaOperativo");
		serializer.text(sistemaOperativo);
		serializer.endTag("", "SistemaOperativo");

		serializer.startTag("", "VersSO");
		serializer.text(Build.VERSION.RELEASE);
		serializer.endTag("", "VersSO");

		serializer.startTag("", "VersLib");
		serializer.text(RedCLSConfigurationLibrary.getVerSDKCompilation());
		serializer.endTag("", "VersLib");

		// The app version is read again instead of using the verApp field. Splitting on "-" and
		// taking index 0 gives the same text the constructor stored, as long as getVerApp returns
		// the same string both times.
		String verApp = RedCLSClientServicesSSMUtils.getVerApp(context);
		String[] verBranchAndName = verApp.split("-");

		serializer.startTag("", "VerAPPClient");
		serializer.text(verBranchAndName[0]);
		serializer.endTag("", "VerAPPClient");


		serializer.endTag("", "OperativaAdicional");
		return serializer;
	}

	/**
	 * Builds the same request without DatosPropietarios, so the extra-data slot in the signature
	 * becomes "".
	 */
	public String msgPagoReferencia(String tokenCliente, String importe, String moneda, String tid) {
		return msgPagoReferencia(tokenCliente, importe, moneda, tid, null);
	}

	/**
	 * Builds an Operaciones version 6.0 payment by token, with comercio and terminal taken from
	 * this instance's fuc and numTerminal. It needs no idSesion and writes no OperativaAdicional.
	 * tipoPago is fixed to "PAGO". importe and moneda are sent exactly as the caller formats them.
	 */
	public String msgPagoReferencia(String tokenCliente, String importe, String moneda, String tid, String datosPropietarios) {

		String devuelve = "";

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		String tipoPago = "PAGO";
		try {

			serializer.setOutput(writer);
			serializer.startTag("", "Operaciones");
			serializer.attribute("", "version", "6.0");
			serializer.startTag("", "operacion");

			serializer.startTag("", "datosPago");
			serializer.startTag("", "datosPagoToken");

			serializer.startTag("", "token");
			serializer.text(tokenCliente);
			serializer.endTag("", "token");
			// Tid is optional and is written only inside datosPagoToken, while the optional
			// idTerminal goes into datosCompra.
			if (tid != null) {
				serializer.startTag("", "Tid");
				serializer.text(tid);
				serializer.endTag("", "Tid");
			}

			serializer.endTag("", "datosPagoToken");
			serializer.endTag("", "datosPago");

			serializer.startTag("", "datosCompra");
			serializer.startTag("", "moneda");
			serializer.text(moneda);
			serializer.endTag("", "moneda");
			serializer.startTag("", "importe");
			serializer.text(importe);
			serializer.endTag("", "importe");
			serializer.startTag("", "comercio");
			serializer.text(fuc);
			serializer.endTag("", "comercio");
			serializer.startTag("", "terminal");
			serializer.text(numTerminal);
			serializer.endTag("", "terminal");
			if (idTerminal != null) {
				serializer.startTag("", "idTerminal");
				serializer.text(idTerminal);
				serializer.endTag("", "idTerminal");
			}
			serializer.startTag("", "tipoPago");
			serializer.text(tipoPago);
			serializer.endTag("", "tipoPago");
			if (datosPropietarios != null) {
				serializer.startTag("", "DatosPropietarios");
				serializer.text(datosPropietarios);
				serializer.endTag("", "DatosPropietarios");
			}
			serializer.endTag("", "datosCompra");

			// This uses the spaced pattern, 8 digits, a space, then 6 digits. The one string is
			// reused for the timestamp element and the signature.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
			Date date = new Date();
			String timestamp = format.format(date);

			// The signature order differs from the element order: tipoPago comes first, and
			// datosPropietarios sits between firmaUnica and clave. The trailing comma adds no
			// element, so the array has 11 entries.
			String[] hash = {
				tipoPago,
				tokenCliente,
				importe,
				moneda,
				fuc,
				numTerminal,
				idTerminal != null ? idTerminal : "",
				timestamp,
				firmaUnica,
				datosPropietarios != null ? datosPropietarios : "",
				clave,
			};

			// Here firma comes before timestamp and firmaUnica in the XML, the reverse of the
			// Peticion builders. The signed array does not depend on element order.
			serializer.startTag("", "firma");
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			serializer.endTag("", "firma");

			serializer.startTag("", "timestamp");
			serializer.text(timestamp);
			serializer.endTag("", "timestamp");

			serializer.startTag("", "firmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "firmaUnica");

			serializer.endTag("", "operacion");
			serializer.endTag("", "Operaciones");
			serializer.endDocument();

			devuelve = writer.toString();
		} catch (IllegalArgumentException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalArgumentException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalStateException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IOException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.");
		}
		return devuelve;
	}

	/**
	 * Mensaje de consulta de boletas de una operacion de la terminal
	 */
	public static String msgConsultaBoleta(String idRTS, RedCLSTerminalData terminal, String claveAlt, String pass) {
		// msgConsultaBoleta is static and overwrites the shared claveAlternativa, clave and
		// firmaUnica, so instances built earlier sign later messages with these values. firmaUnica
		// goes through String.valueOf, which accepts whatever type the terminal returns.
		claveAlternativa = claveAlt;
		clave = pass;
		firmaUnica = String.valueOf(terminal.getFirmaUnica());
		String message = "";
		// This is a template with #-prefixed placeholders inside a CDATA section. Values are put
		// in by text replacement, not by an XML serializer, so they are inserted without escaping.
		String xml = "<![CDATA[<Consultas version='1.0'><consultaBoletas><operacion><identificadorRTS>#idRTS</identificadorRTS></operacion>"
				+ "<comercio>#comercio</comercio>"
				+ "<idTerminal>#idTerminal</idTerminal>"
				+ "<terminal>#terminal</terminal>"
				+ "<timestamp>#timestamp</timestamp>"
				+ "<firmaUnica>#firmaUnica</firmaUnica>"
				+ "<firma>#firma</firma></consultaBoletas></Consultas> ]]>";
		String timestamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());
		// idTerminal is taken from the terminal only while the static field is still null. Once
		// set, it stays for every later message built by any instance.
		if (idTerminal == null) {
			idTerminal = terminal.getIdTerminalE();
		}
		final String[] hash = {
				idRTS,
				terminal.getFuc(),
				terminal.getTerminal(),
				idTerminal != null ? idTerminal : "",
				timestamp,
				firmaUnica,
				clave
		};
		String hashedMsg = RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash);
		// Placeholders are matched as regular expressions and replaced in this order.
		// "#firmaUnica" must be replaced before "#firma", because "#firma" is a prefix of it and
		// would otherwise turn it into the signature followed by "Unica". replaceAll also reads
		// the replacement values, and a $ or backslash in them has special meaning there.
		message = xml.replaceAll("#comercio", terminal.getFuc())
				.replaceAll("#terminal", terminal.getTerminal())
				.replaceAll("#idRTS", idRTS)
				.replaceAll("#timestamp", timestamp)
				.replaceAll("#idTerminal", idTerminal != null ? idTerminal : "")
				.replaceAll("#firmaUnica", firmaUnica)
				.replaceAll("#firma", hashedMsg);
		return  message;
	}


	/**
	 * Mensaje 0100 para operaciones Offline
	 * @param offlineData 	Datos de la operacion offline
	 */
	public String msgOperacionOffline(RedCLSTerminalData terminal, String msg, String offlineData) throws RedCLSProcesoErroneoException {
		// This builder requires idSesion. It takes fuc, terminal and currency from the terminal
		// argument instead of the instance fields, and fixes TipoOper to "PAGO".
		if (idSesion == null) {
			throw RedCLSErrorCodes.getExceptionFromCode(
					1013,"RedCLSiTPVPC(MSG_iTPVPC_0100_0200_0010_0102): Se intentado generar un mensaje 0100 sin haber fijado previamente el idSesion");
		}
		String devuelve = "";
		String importe, factura, pedidoOffline, numAutoOffline, idRTSOffline, msgPinPad;
		// offlineData is read as fixed-width fields: importe 0 to 12 (13 chars), factura 13 to 20,
		// pedidoOffline 21 to 30, numAutoOffline 31 to 36, idRTSOffline 37 to 60, and msgPinPad
		// from 67 to the end. Characters 61 to 66 are not read. It must be at least 67 characters
		// long, or substring throws; at exactly 67, msgPinPad is empty.
		importe = offlineData.substring(0, 13);
        factura = offlineData.substring(13, 21);
        pedidoOffline = offlineData.substring(21, 31);
        numAutoOffline = offlineData.substring(31, 37);
        idRTSOffline = offlineData.substring(37, 61);
        msgPinPad = offlineData.substring(67);

		// Factura is always sent and signed as the fixed text "factura-Off".
		factura = "factura-Off";
        String tipoOper = "PAGO";
        // monedaStr is the terminal's currency converted by String.valueOf, with no padding.
        String monedaStr = String.valueOf(terminal.getCurrency());

		Date d = new Date();
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d);
		// Leading zeros are stripped, so "0000000001250" becomes "1250", and a field of only zeros
		// becomes empty.
		importe = StringUtils.stripStart(importe, "0");

		// This builder uses convertToHex. The hex of msg takes the place of tagValueHex, both as
		// the text of the tagName element and in the fourth signature slot.
		String msgErrorStr = RedCLSiTPVPCUtils.convertToHex(msg.getBytes());
		String msgPinPadHex = RedCLSiTPVPCUtils.convertToHex(msgPinPad.getBytes());

		// The 21 entries follow the DatosEntrada order, MsgPinPad through IdRTSOffline, after the
		// DatIni values and before the four OperativaAdicional values, timestamp, firmaUnica and
		// clave.
		final String[] hash = {
                terminal.getFuc(),
                terminal.getTerminal(),
                verPup,
                msgErrorStr,
                idSesion,
                this.idTerminal != null ? this.idTerminal : "",
                msgPinPadHex,
                importe,
                tipoOper,
                monedaStr,
				factura,
                pedidoOffline,
                numAutoOffline,
                idRTSOffline,
               	sistemaOperativo,
                Build.VERSION.RELEASE,
                RedCLSConfigurationLibrary.getVerSDKCompilation(),
                verApp,
                timeStamp,
                firmaUnica,
                clave
        };

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Nodo Raiz
			serializer.startTag("", "Peticion");
			serializer.attribute("", "version", version + "");
			// Nodo DatIni
			serializer.startTag("", "DatIni");
			serializer.startTag("", "Fuc");
			serializer.text(terminal.getFuc());
			serializer.endTag("", "Fuc");
			serializer.startTag("", "NumTerm");
			serializer.text(terminal.getTerminal());
			serializer.endTag("", "NumTerm");
			serializer.startTag("", "VerPup");
			serializer.text(this.verPup);
			serializer.endTag("", "VerPup");
			serializer.startTag("", tagName + "");
			serializer.text(msgErrorStr);
			serializer.endTag("", tagName + "");
			serializer.startTag("", "IdSesion");
			serializer.text(idSesion);
			serializer.endTag("", "IdSesion");
			if (this.idTerminal != null) {
				// Etiqueta para incluir el idTerminal
				serializer.startTag("", "idTerminal");
				serializer.text(this.idTerminal);
				serializer.endTag("", "idTerminal");
			}
			serializer.endTag("", "DatIni");

			// PARAMETROS DE ENTRADA
			serializer.startTag("", "DatosEntrada");
			serializer.startTag("", "MsgPinPad");
			serializer.text(msgPinPadHex);
			serializer.endTag("", "MsgPinPad");
			serializer.startTag("", "Importe");
			serializer.text(importe);
			serializer.endTag("", "Importe");
			serializer.startTag("", "TipoOper");
			serializer.text(tipoOper);
			serializer.endTag("", "TipoOper");
			serializer.startTag("", "Moneda");
			serializer.text(monedaStr);
			serializer.endTag("", "Moneda");
			serializer.startTag("", "Factura");
			serializer.text(factura);
			serializer.endTag("", "Factura");
			serializer.startTag("", "PedidoOffline");
			serializer.text(pedidoOffline);
			serializer.endTag("", "PedidoOffline");
			serializer.startTag("", "NumAutoOffline");
			serializer.text(numAutoOffline);
			serializer.endTag("", "NumAutoOffline");
			serializer.startTag("", "IdRTSOffline");
			serializer.text(idRTSOffline);
			serializer.endTag("", "IdRTSOffline");
			serializer.endTag("", "DatosEntrada");
			//FIN PARAMETROS DE ENTRADA---

			serializer = appendOperativaAdicional(this.context, serializer);

			serializer.startTag("", "TimeStamp");
			serializer.text(timeStamp);
			serializer.endTag("", "TimeStamp");

			serializer.startTag("", "FirmaUnica");
			serializer.text(firmaUnica);
			serializer.endTag("", "FirmaUnica");

			serializer.startTag("", "Firma");
			serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(hash));
			serializer.endTag("", "Firma");


			// Nodo Raiz
			serializer.endTag("", "Peticion");

			serializer.endDocument();

			devuelve = writer.toString();
		} catch (IllegalArgumentException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalArgumentException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IllegalStateException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IllegalStateException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		} catch (IOException e) {
			Log.e("redCLSiTPVPCGeneration", "Error: " + "(IOException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.");
		}
		// Nodo Raiz Fin
		Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0100_0200_0010_0102");
		return devuelve;
	}
}
