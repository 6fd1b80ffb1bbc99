/*
 * Builds a query result from the XML reply of a payment service and lets it travel between Android
 * components as a Parcelable. The String constructor hands the raw reply to the superclass and
 * then calls parseResponse, which walks the root element's children. A resultadoConsulta element
 * fills one RedCLSTransactionData, its DCC selection data and the merchant name, while an Error
 * element sets status and message from its codigo and mensaje children. The transaction data and
 * merchant are written to a Parcel after the superclass state and read back in the same order.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>RedCLSQueryTicketCloudResponse</code> define una clase que es el resultado de una consulta.
 *
 */
public class RedCLSQueryTicketCloudResponse extends RedCLSGenericOperativeResponse implements Parcelable
{
    /**
     * Element names that parseResponse compares case-insensitively against node names.
     */
    protected static final String AMOUNT = "importe";
	protected static final String CURRENCY = "moneda";
	protected static final String TERMINAL = "terminal";
	protected static final String LITERALES = "Literales";
	protected static final String DCC_DATA = "datosDCC";
	//Contiene los datos devueltos por el servicio
	private RedCLSTransactionData transactionData = null;
	// Nombre del comercio 
	private String merchant = null;
	
	/**
	 * Obtiene el nombre del comercio de la última operativa realizada.
	 * @return El nombre del comercio
	 */
	public String getMerchant() {
		// Null until a comercio element is parsed or a Parcel restores it.
		return merchant;
	}
	
	protected void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	
	protected RedCLSQueryTicketCloudResponse(){
		super();
	}
	
	protected RedCLSQueryTicketCloudResponse(Parcel in) {
		super(in);
		readFromParcel(in);
	}
	
	/**
	 * The superclass stores the reply first, because parseResponse reads it back through
	 * getResponse.
	 */
	protected RedCLSQueryTicketCloudResponse(String response){
		super(response);
		parseResponse();
	}
	
	/**
	 * Parsing is skipped here, so transactionData and merchant stay null and only the superclass
	 * state describes the failure.
	 */
	protected RedCLSQueryTicketCloudResponse(RedCLSProcesoErroneoException exc)
	{
		super(exc);
	}
	
	/**
	 * Procesa la respuesta de la tpvpc, y rellena los campos correspondientes
	 */
	private void parseResponse(){
		
		DocumentBuilderFactory _documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Rechaza declaraciones DOCTYPE para evitar entidades externas
		try {
			// If the factory does not recognise this feature, the exception is ignored and parsing
			// continues with the factory defaults.
			_documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch ( ParserConfigurationException ignored ) {
		}
		String cardType = null;
		Matcher m = null;
		
		// Any failure here (malformed XML, a null value) is caught below and
		// only logged. Fields assigned before the failure keep their values, and the status stays
		// as the superclass left it.
		try {
			RedCLSDccSelectionData dccSelectionData = new RedCLSDccSelectionData();
			// getBytes encodes the reply with the platform default charset before the parser
			// decodes it.
			Document _document = _documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(getResponse().getBytes()));
			NodeList _listaNodo = _document.getDocumentElement().getChildNodes();
			RedCLSTransactionData ticketCloudTransactionData = new RedCLSTransactionData();
			
			// Children are handled in document order, so a later resultadoConsulta or Error
			// element overwrites status, message and fields set by an earlier one.
			for ( int i = 0 ; i < _listaNodo.getLength() ; i++ ) {

				if(new StringBuilder().append(_listaNodo.item(i).getNodeName()).append("").toString().equalsIgnoreCase("resultadoConsulta"))
				{
					final NodeList childs = _listaNodo.item(i).getChildNodes();
					for ( int j = 0 ; j < childs.getLength() ; j++ )
					{
						
						if(childs.item(j).getNodeName().equalsIgnoreCase("operacion")) {
							
							final NodeList infoOperacion = childs.item(j).getChildNodes();
							for ( int k = 0 ; k < infoOperacion.getLength() ; k++ )
							{
								final Node node = infoOperacion.item(k);
								final String nombre= node.getNodeName();
								
								// Both element names feed the same field, so if both are present
								// the one that comes later in the document wins.
								if(nombre.equalsIgnoreCase("tipoOperacion")
										||nombre.equalsIgnoreCase("tipoPago")){
									ticketCloudTransactionData.setType(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("tarjetaClienteRecibo")
										||nombre.equalsIgnoreCase("tarjetaComercioRecibo")){
									ticketCloudTransactionData.setCard(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("caducidad")){
									ticketCloudTransactionData.setExpiration(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("marcaTarjeta")){
									cardType = RedCLSXmlParser.secureGetNodeValue(node);
									ticketCloudTransactionData.setCardType(cardType);
									ticketCloudTransactionData.setCardBrand(brandFromCode(cardType));
								}
								
								else if(nombre.equalsIgnoreCase(CURRENCY)){
									ticketCloudTransactionData.setCurrency(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase(AMOUNT)){
									ticketCloudTransactionData.setAmount(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("ImporteDivisa")){
									// The same foreign-currency amount is stored in three places,
									// on the transaction and twice on the DCC selection data.
									ticketCloudTransactionData.setImporteDivisa(RedCLSXmlParser.secureGetNodeValue(node));
									dccSelectionData.setCurrencyChangeAmount(RedCLSXmlParser.secureGetNodeValue(node));
									dccSelectionData.setImporteEnDivisa(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("CodigoDivisa")){

                                    ticketCloudTransactionData.setMonedaDivisa(RedCLSXmlParser.secureGetNodeValue(node));
                                    dccSelectionData.setCodISODivisa(RedCLSXmlParser.secureGetNodeValue(node));
									dccSelectionData.setCurrencyChangeCode(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("TasaCambio")){

                                    ticketCloudTransactionData.setTasaDivisa(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("comercio")){
									// Concatenation turns a missing value into the text null, so
									// merchant is never null after this branch runs.
									setMerchant(RedCLSXmlParser.secureGetNodeValue(node)+"");
								}
								
								else if(nombre.equalsIgnoreCase(TERMINAL)){
									ticketCloudTransactionData.setTerminal(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("pedido")){
									ticketCloudTransactionData.setOrder(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("tipoTasaAplicada")){
									ticketCloudTransactionData.setRateApplied(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("identificadorRTS")){
									ticketCloudTransactionData.setIdentifierRTS(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("factura")){
									ticketCloudTransactionData.setInvoice(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("fechaOperacion")){
									ticketCloudTransactionData.setOperationDate(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("estado")){
									ticketCloudTransactionData.setState(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("datosEMV")){
									// The EMV block is taken from the raw response text rather
									// than from the DOM node, so its content keeps its original
									// escaping. Only the first occurrence in the whole response is
									// used. An empty element matches nothing and leaves the EMV
									// data unset.
									// Example: "X#V9F26" becomes "X#9F26" after the replacements
									// and "#9F26" after dropping the first character.
									m = Pattern.compile("<datosEMV>(.+?)</datosEMV>",Pattern.DOTALL).matcher(getResponse());
									if (m.find()) {
										ticketCloudTransactionData.setEmvData(
												m.group(1)
												  .replace("&;amp;","_")
												  .replace("#V","#")
												  .substring(1));
									}
								}
								
								else if(nombre.equalsIgnoreCase("resultado")){
                                    ticketCloudTransactionData.setResult(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
								else if(nombre.equalsIgnoreCase("codigoRespuesta")){
									// The response code is stored both as the response code and as
									// the authorization number.
									ticketCloudTransactionData.setResponseCode(RedCLSXmlParser.secureGetNodeValue(node));
                                    ticketCloudTransactionData.setAutorizationNumber(RedCLSXmlParser.secureGetNodeValue(node));
								}
								
							}
							// These values are set after every operacion element, so an Error
							// element that comes earlier at the top level is overwritten by them.
							setStatus(0);
							setMsgKO("Operación realizada correctamente");
						}
						else
						{ // Parseo de datos de respuesta de la tpv virtual
									
							if(childs.item(j).getNodeName().equalsIgnoreCase("idapp"))
							{
								ticketCloudTransactionData.setIdApp(RedCLSXmlParser.secureGetNodeValue(childs.item(j)));
							}
							else
							if(childs.item(j).getNodeName().equalsIgnoreCase("OperContactLess"))
							{
								ticketCloudTransactionData.parseContactlessOperation(RedCLSXmlParser.secureGetNodeValue(childs.item(j)));
							}
							else
							if(childs.item(j).getNodeName().equalsIgnoreCase("codrespauto"))
							{
								// The codrespauto value is decoded with hexToString before it is
								// stored as the ARC.
								ticketCloudTransactionData.setArc(RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.secureGetNodeValue(childs.item(j))));
							}
							else
							if(childs.item(j).getNodeName().equalsIgnoreCase("conttrans"))
							{
								ticketCloudTransactionData.setContTrans(RedCLSXmlParser.secureGetNodeValue(childs.item(j)));
							}
							else
							if(childs.item(j).getNodeName().equalsIgnoreCase("etiquetaApp"))
							{
								ticketCloudTransactionData.setLabelApp(RedCLSXmlParser.secureGetNodeValue(childs.item(j)));
							}
							else
							if(childs.item(j).getNodeName().equalsIgnoreCase("sectarjeta"))
							{
								ticketCloudTransactionData.setSecTarjeta(RedCLSXmlParser.secureGetNodeValue(childs.item(j)));
							}
							else
							if(childs.item(j).getNodeName().equalsIgnoreCase("resverificacion"))
							{
								ticketCloudTransactionData.setResVerification(RedCLSXmlParser.secureGetNodeValue(childs.item(j)));
							}
							else
							if(childs.item(j).getNodeName().equalsIgnoreCase(LITERALES))
							{
								NodeList childs2 = childs.item(j).getChildNodes();
								for(int k=0; k<childs2.getLength(); k++)
								{
									Node node = childs2.item(k);
									
									// This check is separate from the DatosDCC check below, so an
									// autenticadoPorPin node is parsed as a PIN flag and also
									// reaches the else branch, which appends its value to the
									// literals list.
									if (node.getNodeName().equalsIgnoreCase("autenticadoPorPin"))
									{
										ticketCloudTransactionData.parsePinAuthenticated(RedCLSXmlParser.secureGetNodeValue(node));
									}
									
									if(node.getNodeName().equalsIgnoreCase("DatosDCC"))
									{
										NodeList childs3 = node.getChildNodes();
										for(int l=0; l<childs3.getLength(); l++)
										{
											Node node2 = childs3.item(l);
											
											if (node2.getNodeName().equalsIgnoreCase("LinCambio"))
												dccSelectionData.setLiteralLinCambio(RedCLSXmlParser.secureGetNodeValue(node2));
											else if (node2.getNodeName().equalsIgnoreCase("LinLitTrans"))
												dccSelectionData.setLiteralLinLitTrans(RedCLSXmlParser.secureGetNodeValue(node2));
											else if (node2.getNodeName().equalsIgnoreCase("LinLitComision"))
												dccSelectionData.setLiteralLinLitComision(RedCLSXmlParser.secureGetNodeValue(node2));
											else if (node2.getNodeName().equalsIgnoreCase("LinLitEntidad"))
												dccSelectionData.setLiteralLinLitEntidad(RedCLSXmlParser.secureGetNodeValue(node2).replace("#N#", "\n"));
											else if (node2.getNodeName().equalsIgnoreCase("LinLitInfCambio"))
												dccSelectionData.setLiteralLinLitInfCambio(RedCLSXmlParser.secureGetNodeValue(node2).replace("#N#", "\n"));
											else if (node2.getNodeName().equalsIgnoreCase("LinMarca"))
												dccSelectionData.setLiteralLinMarca(RedCLSXmlParser.secureGetNodeValue(node2));
											else if (node2.getNodeName().equalsIgnoreCase("LinMarkUp"))
												dccSelectionData.setLiteralLinMarkUp(RedCLSXmlParser.secureGetNodeValue(node2));
											else if (node2.getNodeName().equalsIgnoreCase("LinLitDivisa"))
												dccSelectionData.setLiteralLinLitDivisa(RedCLSXmlParser.secureGetNodeValue(node2));
											else if (node2.getNodeName().equalsIgnoreCase("LinLitInf"))
												dccSelectionData.setLiteralLinLitInfCambio(RedCLSXmlParser.secureGetNodeValue(node2));
											
										}
										// dccSelectionData is a single shared object, so amounts
										// and codes taken from the operacion block, whether before
										// or after this point, are visible through it. The DCC
										// flag is set only when a DatosDCC element exists.
										ticketCloudTransactionData.setDccSelectionData(dccSelectionData);
										ticketCloudTransactionData.setDcc(true);
											
									} else {
										
										// Every other child of Literales, text nodes included, has
										// its value appended in document order.
										String literal = RedCLSXmlParser.secureGetNodeValue(node);
										ticketCloudTransactionData.getLiterals().add(literal);
									}
									
								}	
								
							}
						
						}
					}
					
				}
				else if ( _listaNodo.item(i).getNodeName().equalsIgnoreCase("Error") ) {
					final NodeList childs = _listaNodo.item(i).getChildNodes();
					
					for ( int j = 0 ; j < childs.getLength() ; j++ ) {

						final Node child = childs.item(j);

						if ( child.getNodeName().equalsIgnoreCase("codigo") ) {
							// The error name in codigo is mapped to a numeric status by
							// RedCLSErrorCodes.
							setStatus(RedCLSErrorCodes.getErrorCodeFromName(RedCLSXmlParser.secureGetNodeValue(child)));
						}
						else if ( child.getNodeName().equalsIgnoreCase("mensaje") ) {
							setMsgKO(RedCLSXmlParser.secureGetNodeValue(child));
						}
					}
				}
				// The same object is stored once per top-level child, so it is set even when the
				// only child is Error. If the root has no children, transactionData stays null.
				setTransactionData(ticketCloudTransactionData);
			}

		} catch ( Exception e ) {
			// The exception is logged and not rethrown, so the constructor still returns an
			// object.
			Log.e(RedCLSQueryTicketCloudResponse.class.getName() + "", "Exception in parse response", e);
		}
	}
	
	/**
	 * Devuelve los datos asociados a la transacción.
	 * @return Los datos de la última operativa realizada.
	 * */
	public RedCLSTransactionData getTransactionData() {
		return transactionData;
	}

	protected void setTransactionData(RedCLSTransactionData transactionData) {
		this.transactionData = transactionData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The write order must match readFromParcel exactly, after the superclass part:
		// transaction data, then merchant.
		dest.writeParcelable(getTransactionData(), flags);
		dest.writeString(getMerchant());
	}
	private void readFromParcel(Parcel in)
	{
		// This class's class loader is used to recreate the nested RedCLSTransactionData.
		setTransactionData((RedCLSTransactionData) in.readParcelable(RedCLSQueryTicketCloudResponse.class.getClassLoader()));
		setMerchant(in.readString());
	}
	public static final Parcelable.Creator<RedCLSQueryTicketCloudResponse> CREATOR 
			= new Parcelable.Creator<RedCLSQueryTicketCloudResponse>() {
		public RedCLSQueryTicketCloudResponse createFromParcel(Parcel in) {
			// Goes through the Parcel constructor, so the superclass reads its fields before
			// readFromParcel runs.
			return new RedCLSQueryTicketCloudResponse(in);
		}

		public RedCLSQueryTicketCloudResponse[] newArray(int size) {
			return new RedCLSQueryTicketCloudResponse[size];
		}
	};
	
	/**
	 * Maps the marcaTarjeta code to a brand name, so "2" gives MASTERCARD and "22" gives CUP. Any
	 * unlisted code returns null. A null code makes the string switch throw NullPointerException,
	 * which is caught and logged in parseResponse.
	 */
	private String brandFromCode(String cardCode){
		switch(cardCode){
		case "1": return "VISA";
		case "2": return "MASTERCARD";
		case "6": return "DINERS";
		case "8": return "AMEX";
		case "9": return "JCB";
		case "22":return "CUP";
		case "98":return "WECHAT";
		case "99":return "ALIPAY";
		default : return null;
		}
	}
	
	@Override
	public String toString() {
		// transactionData is printed through its own toString, or as null when nothing was parsed.
		return "RedCLSQueryTicketCloudResponse{" +
				"transactionData=" + transactionData +
				", merchant='" + merchant + '\'' +
				'}';
	}
}
