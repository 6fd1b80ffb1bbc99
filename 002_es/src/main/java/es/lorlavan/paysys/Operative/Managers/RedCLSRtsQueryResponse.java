package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Modela la respuesta a una operacion de consulta RTS
 *
 */
public class RedCLSRtsQueryResponse extends RedCLSGenericOperativeResponse implements Parcelable {
	/**Constantes*/
	private final String 				className 		= this.getClass().getName();
	
	/** Datos del xml que recibimos. **/
	protected static final String TYPE 					= "tipoOper";
	protected static final String CARD 					= "tarjeta"; // numero tarjeta
	protected static final String EXPIRATION 			= "caducidad";
	protected static final String AMOUNT 				= "importe";
	protected static final String CURRENCY 				= "moneda";
	protected static final String TERMINAL 				= "terminal";
	protected static final String ORDER 				= "pedido";
	protected static final String IDENTIFIER_RTS 		= "identificadorRTS";
	protected static final String OPERATION_DATE 		= "fechaOperacion";
	protected static final String RATE_APPLIED 			= "tipoTasaAplicada";
	protected static final String STATE  				= "estado";
	protected static final String RESULT 				= "resultado";
	protected static final String RESPONSE_CODE 		= "codigoRespuesta";
	protected static final String AUTORIZATION_NUM 		= "numAutorizacion";
	protected static final String ARC 					= "ARC";
	protected static final String FACTURA 				= "factura";
	protected static final String IMPORTE_DIVISA 		= "importeDivisa";
	protected static final String COD_MONEDA 			= "codMoneda";
	protected static final String TASA_DIVISA 			= "tasaDivisa";
	
	
	/** Datos de transaccion**/	
	private RedCLSTransactionData	transactionData		= null;
	/** Numero de operaciones realizadas** */
	private int 					numTransactions 	= -1;
	/** Pagina que se solicita** */
	private int 					page 				= -1;
	/** Numero total de paginas** */
	private int 					totalPages 			= -1;
	/** Comercio del cual se hace la consulta*/
	private String 					merchant 			= null;
	/** Marca de tiempo*/
	private String 					timeStamp 			= null;
	/** firma de autentificación* */
	private String 					signature 			= null;
	
	/**
     * Constructor
     *  Constructor de la clase
     */
	protected RedCLSRtsQueryResponse() {
		super();
	}
	
	/**
     * Constructor
     * @param in Parcel con la informacion
     * Metodo que implementa el constructor desde parcel
     */
	protected RedCLSRtsQueryResponse(Parcel in) {
		super(in);
		readFromParcel(in);
	}
	

	/**
     * Constructor
     * @param e: Excepcion
     * metod constructor
     */
	protected RedCLSRtsQueryResponse(RedCLSProcesoErroneoException e) {
		super(e);
	}
	
	/**
     * Constructor
     * @param response: resultado de la operacion
     */
	protected RedCLSRtsQueryResponse(String response) {
		super(response);
		parseResponse();
	}
	
	private void parseResponse(){
		DocumentBuilderFactory 	factory 				= DocumentBuilderFactory.newInstance();
		Document 				doc						;
		DocumentBuilder 		builder					;
		Node 					node					;		
		ByteArrayInputStream	inputStream				;
		NodeList 				nodeList				;
		NodeList 				childList				;
		Node 					child					;
		Node 					attr					;
		RedCLSTransactionData 	transaction				;
		String 					xmlReponse 				;
		
		Element 				elemento				;
		String 					codigo 		= ""		;
		String 					mensaje 	= ""		;
		String 					descripcion = ""		;
		
		try
		{
			builder = factory.newDocumentBuilder();

			xmlReponse = getResponse();
			
			inputStream = new ByteArrayInputStream(xmlReponse.getBytes());
			doc = builder.parse(inputStream);
			
			elemento = doc.getDocumentElement();			
			
			nodeList = elemento.getElementsByTagName("operacion");
			
			transaction = new RedCLSTransactionData(); 
			
			if (nodeList.getLength()==1)
			{
				node = nodeList.item(0);					
				
				childList = node.getChildNodes();
				
				for (int j = 0; j < childList.getLength(); j++)
				{
					child = childList.item(j);
					
					String name = child.getNodeName();
					
					if (name.equalsIgnoreCase(TYPE))
					{
						transaction.setType(RedCLSXmlParser.secureGetNodeValue(child));
					}
					else if (name.equalsIgnoreCase(CARD))
					{
						transaction.setCard(RedCLSXmlParser.secureGetNodeValue(child));								
					}
					else if (name.equalsIgnoreCase(EXPIRATION))
					{
						transaction.setExpiration(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if ( name.equalsIgnoreCase(AMOUNT))
					{							
						transaction.setAmount(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if (name.equalsIgnoreCase(CURRENCY))
					{
						transaction.setCurrency(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if ( name.equalsIgnoreCase(TERMINAL) )
					{			
						transaction.setTerminal(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if ( name.equalsIgnoreCase(ORDER))
					{			
						transaction.setOrder(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if (name.equalsIgnoreCase(IDENTIFIER_RTS))
					{							
						transaction.setIdentifierRTS(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if ( name.equalsIgnoreCase(OPERATION_DATE))
					{							
						transaction.setOperationDate(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if (name.equalsIgnoreCase(FACTURA))
					{							
						transaction.setInvoice(RedCLSXmlParser.secureGetNodeValue(child));							
					}					
					else if (name.equalsIgnoreCase(TASA_DIVISA))
					{							
						transaction.setTasaDivisa(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if (name.equalsIgnoreCase(IMPORTE_DIVISA))
					{							
						transaction.setImporteDivisa(RedCLSXmlParser.secureGetNodeValue(child));
						
						NamedNodeMap attrs = child.getAttributes();
						
						for(int i=0; i < attrs.getLength(); i++)
						{
			                attr = attrs.item(i);
			                
			    			if (attr.getNodeName().equalsIgnoreCase(COD_MONEDA))
			    			{
			    				transaction.setMonedaDivisa(attr.getNodeValue());
			    			}
						}					
					}
					else if (name.equalsIgnoreCase(RATE_APPLIED))
					{
						transaction.setRateApplied(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if (name.equalsIgnoreCase(STATE))
					{							
						transaction.setState(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if ( name.equalsIgnoreCase(RESULT) )
					{							
						transaction.setResult(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if ( name.equalsIgnoreCase(RESPONSE_CODE) )
					{			
						transaction.setResponseCode(RedCLSXmlParser.secureGetNodeValue(child));							
					}
					else if (name.equalsIgnoreCase(AUTORIZATION_NUM))
					{
						transaction.setAutorizationNumber(RedCLSXmlParser.secureGetNodeValue(child));
					}
					else if (name.equalsIgnoreCase(ARC) )
					{							
						transaction.setArc(RedCLSXmlParser.secureGetNodeValue(child));							
					}					
					
					else if(name.equalsIgnoreCase("codeNew"))
					{
						try {
							this.setStatus(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(child)));
						} catch (NumberFormatException ignored) {
						}
					}
				}	
				
				setTransactionData(transaction);
			}
			
			nodeList = elemento.getChildNodes();
			
			if(1==nodeList.getLength() && nodeList.item(0).getNodeName().equalsIgnoreCase("resultadoConsulta")){
				
				childList = nodeList.item(0).getChildNodes();
				
				for (int j = 0; j < childList.getLength(); j++){
					child = childList.item(j);
					
					if(child.getNodeName().equalsIgnoreCase("numoperaciones"))
				   	{
				   		if (RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.secureGetNodeValue(child))) {
				   			setNumTransactions(RedCLSXmlParser.secureGetNodeValue(child));
				   		}
				   	}
				   	else if(child.getNodeName().equalsIgnoreCase("numpagina"))
				   	{
				   		if (RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.secureGetNodeValue(child))) {
				   			setPage(RedCLSXmlParser.secureGetNodeValue(child));
				   		}
				   	}
				   	else if(child.getNodeName().equalsIgnoreCase("totalpaginas"))
				   	{
				   		setTotalPages(RedCLSXmlParser.secureGetNodeValue(child));
				   	}
				   	else if(child.getNodeName().equalsIgnoreCase("comercio"))
				   	{
				   		setMerchant(RedCLSXmlParser.secureGetNodeValue(child));
				   	}
				   	else if(child.getNodeName().equalsIgnoreCase("timestamp"))
				   	{
				   		setTimeStamp(RedCLSXmlParser.secureGetNodeValue(child));
				   	}
				   	else if(child.getNodeName().equalsIgnoreCase("firma"))
				   	{
				   		setSignature(RedCLSXmlParser.secureGetNodeValue(child));
				   	}
				}
			}			
			else if (1==nodeList.getLength() && nodeList.item(0).getNodeName().equalsIgnoreCase("Error")) 
			{
				childList = nodeList.item(0).getChildNodes();
				
				for (int i = 0; i < childList.getLength(); i++)
				{
					child = childList.item(i);
					if (child.getNodeName().equalsIgnoreCase("codigo")) 
					{
						codigo = RedCLSXmlParser.secureGetNodeValue(child);
					}
					else if (child.getNodeName().equalsIgnoreCase("mensaje")) 
					{
						mensaje = RedCLSXmlParser.secureGetNodeValue(child);
					}
					else if (child.getNodeName().equalsIgnoreCase("descripcion")) 
					{
						descripcion = RedCLSXmlParser.secureGetNodeValue(child);
					}
				}
				
				if ("PAY022".equals(codigo))
					setStatus(521);
				else if ("SOAP-TPVPC0002".equals(codigo))
					setStatus(33);
				else 
					setStatus(1021);
		        
				setMsgKO(codigo + " : " + mensaje + " : " + descripcion);
			}
			else
			{				
				Log.e(className, "Unexpected structure in XML");
				setStatus(1010);
				setMsgKO("Se ha producido un error en la comunicaci\u00f3n con el webservice");
			}
		}
		catch (Exception e) 
		{
			Log.e(className, "Exception in parse response");
			setStatus(1010);
			setMsgKO("Se ha producido un error en la comunicaci\u00f3n con el webservice");
		}		
	}
	
	/**
	 * Devuelve los datos de transacción.
	 * @return Datos de la transacción
	 */
	public RedCLSTransactionData getTransactionData()
	{
		return transactionData;
	}
	
	/**
	 * Establece los datos de trasacción
	 * @param transactionData Datos de la transacción
	 */
	protected void setTransactionData(RedCLSTransactionData transactionData)
	{
		this.transactionData = transactionData;
	}
	
	/**
	 * Devuelve el número de transacciones
	 * @return numero de transacciones
	 */
	public int getNumTransactions()
	{
		return numTransactions;
	}

	/**
	 * Devuelve la página
	 * @return página
	 */
	public int getPage()
	{
		return page;
	}
	
	/**
	 * Devuelve el número de páginas
	 * @return numero de páginas
	 */
	public int getTotalPages()
	{
		return totalPages;
	}

	/**
	 * Devuelve el id de comercio
	 * @return Id comercio
	 */
	public String getMerchant()
	{
		return merchant;
	}

	/**
	 * Devuelve el timeStamp de la operación de la petición
	 * @return TimeStamp
	 */
	protected String getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * Devuelve el identificador de firma
	 * @return firma de autentificación
	 */
	protected String getSignature()
	{
		return signature;
	}

	/**
	 * Establece el número de transacciones
	 * @param numTransactions Nuemro de transacciones
	 */
	protected void setNumTransactions(int numTransactions)
	{
		this.numTransactions = numTransactions;
	}

	/**
	 * Establece el numero de transacciones
	 * @param numTransactions Numero de transacciones
	 */
	protected void setNumTransactions(String numTransactions)
	{
		this.numTransactions = Integer.parseInt(numTransactions);
	}

	/**
	 * Establece el número de página de la set de operaciones cargadas
	 * @param page pagina
	 */
	protected void setPage(int page)
	{
		this.page = page;
	}

	/**
	 * Establece el número de página de la set de operaciones cargadas
	 * @param page pagina
	 */
	protected void setPage(String page)
	{
		this.page = Integer.parseInt(page);
	}

	/**
	 * Establece el número total de páginas de la consulta
	 * @param totalPages Número total de páginas
	 */
	protected void setTotalPages(int totalPages)
	{
		this.totalPages = totalPages;
	}
	
	/**
	 * Establece el número total de páginas de la consulta
	 * @param totalPages Número total de páginas
	 */
	protected void setTotalPages(String totalPages)
	{
		this.totalPages = Integer.parseInt(totalPages);
	}

	/**
	 * Establecemos el idenficador del comercio
	 * @param merchant Id del comercio
	 */
	protected void setMerchant(String merchant)
	{
		this.merchant = merchant;
	}

	/**
	 * Establecemos el TimeStamp recibido de la operación de la respuesta
	 * @param timeStamp TimeStamp
	 */
	protected void setTimeStamp(String timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	/**
	 * Establecemos la firma recibida de la operación de la respuesta
	 * @param signature Firma
	 */
	protected void setSignature(String signature)
	{
		this.signature = signature;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out,flags);
		
		out.writeParcelable(getTransactionData(), flags);
		out.writeInt(getNumTransactions());
		out.writeInt(getPage());
		out.writeInt(getTotalPages());
		out.writeString(getMerchant());
		out.writeString(getTimeStamp());
		out.writeString(getSignature());
	}

	private void readFromParcel(Parcel in) 
	{
		setTransactionData((RedCLSTransactionData)in.readParcelable(RedCLSTransactionData.class.getClassLoader()));
		setNumTransactions(in.readInt());
		setPage(in.readInt());
		setTotalPages(in.readInt());
		setMerchant(in.readString());
		setTimeStamp(in.readString());
		setSignature(in.readString());
	}
	
	public static final Parcelable.Creator<RedCLSRtsQueryResponse> CREATOR 
    	= new Parcelable.Creator<RedCLSRtsQueryResponse>() 
    {
		public RedCLSRtsQueryResponse createFromParcel(Parcel in) 
		{
			return new RedCLSRtsQueryResponse(in);
		}
		
		public RedCLSRtsQueryResponse[] newArray(int size) 
		{
			return new RedCLSRtsQueryResponse[size];
		}
	};

}
