package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Modela la respuesta a una operacion de envío de firma Digitalizada
 *
 */
public class RedCLSSignatureResponse extends RedCLSGenericOperativeResponse implements Parcelable 
{
	/**Nombre de la clase para log* */
	private String className = this.getClass().getName();
	
	/** Comercio* */
	private String 							merchant 			= null;
	/** Terminal* */
	private String 							terminal 			= null;
	/** Número de la operación* */
	private String 							numTransaction		= null;
	/** Repuesta del pago* */
	private String 							responseCode		= null;
	/** Marca de tiempo* */
	private String 							timeStamp			= null;
	/** Firma de autentificación* */
	private String 							signature			= null;
		
	protected RedCLSSignatureResponse()
	{
		super();
	}
	
	/**
     * Constructor
     * @param e: Excepcion
     * Metodo constructor
     */
	protected RedCLSSignatureResponse(RedCLSProcesoErroneoException e) 
	{
		super(e);
	}
	
	/**
     * Constructor
     * @param response: resultado de la operacion
     * Metodo constructor
     */
	protected RedCLSSignatureResponse(String response) 
	{
		super(response);
		parseResponse();
	}
	
	/**
     * Constructor
     * @param in Parcel con la informacion
     * metodo constructor desde parcel
     */
	protected RedCLSSignatureResponse(Parcel in) 
	{
		super(in);
		readFromParcel(in);
	}	
	
	private void parseResponse(){
		DocumentBuilderFactory 	factory 				= DocumentBuilderFactory.newInstance();		
		DocumentBuilder 		builder					;		
		ByteArrayInputStream	inputStream				;
		NodeList 				nodeList				;
		NodeList 				childList				;
		Node 					child					;
		String 					xmlReponse 				;
						
		try
		{
			builder = factory.newDocumentBuilder();
			xmlReponse = getResponse();
			inputStream = new ByteArrayInputStream(xmlReponse.getBytes());
			
			
			nodeList = builder.parse(inputStream).getDocumentElement().getChildNodes();
			
			if(1 == nodeList.getLength() && nodeList.item(0).getNodeName().equalsIgnoreCase("Firma"))
			{
				nodeList = nodeList.item(0).getChildNodes();
				
				if(1 == nodeList.getLength() && nodeList.item(0).getNodeName().equalsIgnoreCase("datosRespuesta"))
				{
					childList = nodeList.item(0).getChildNodes();
					
					for (int i = 0; i <childList.getLength();i++)
				   	{
						child = childList.item(i);
						
						if(child.getNodeName().equalsIgnoreCase("comercio"))
						{
							setMerchant(RedCLSXmlParser.secureGetNodeValue(child));
						}
						else if(child.getNodeName().equalsIgnoreCase("terminal"))
						{
							setTerminal(RedCLSXmlParser.secureGetNodeValue(child));
						}
						else if(child.getNodeName().equalsIgnoreCase("numOperacion"))
						{
							setNumTransaction(RedCLSXmlParser.secureGetNodeValue(child));
						}
						else if(child.getNodeName().equalsIgnoreCase("codRespuesta"))
						{
							setResponseCode(RedCLSXmlParser.secureGetNodeValue(child));
						}
						else if(child.getNodeName().equalsIgnoreCase("timestamp"))
						{
							setTimeStamp(RedCLSXmlParser.secureGetNodeValue(child));
						}
						else if(child.getNodeName().equalsIgnoreCase("signature"))
						{
							setSignature(RedCLSXmlParser.secureGetNodeValue(child));
						}
					}
				}
				else
				{
					Log.e(className, "Unexpected structure in XML - No encountered:datosRespuesta");
				}
			}
			else
			{
				Log.e(className, "Unexpected structure in XML - No encountered:Firma");
			}
			
			if(null != getResponseCode() && getResponseCode().equals("FRM000"))
			{
				//Success Case 
				//No Error info to set
				
			}
			else
			{
				//Error Cases
				setStatus(1021);
				setMsgKO("Send Signature KO -> Server error: " + getResponseCode());
			}
						
		}
		catch (Exception e) 
		{
			Log.e(className, "Exception in parse response: " + e.getLocalizedMessage());
			setStatus(1021);
			setMsgKO("Send Signature KO -> Exception in parse response: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Devuelve el idenficador del comercio de la respuesta obtenida
	 * @return Id comercio
	 */
	public String getMerchant()
	{
		return merchant;
	}

	/**
	 * Devuelve el idenficador del terminal de la respuesta obtenida
	 * @return Id terminal.
	 */
	public String getTerminal()
	{
		return terminal;
	}

	/**
	 * Devuelve la transacción de la respuesta obtenida
	 * @return Transacción
	 */
	public String getNumTransaction()
	{
		return numTransaction;
	}

	/**
	 * Devuelve el código de la respuesta recibida
	 * @return CodigoRespuesta
	 */
	public String getResponseCode()
	{
		return responseCode;
	}

	/**
	 * Devuelve el timeStamp recibido de la operación de la respuesta
	 * @return TimeStamp
	 */
	public String getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * Devuelve el identificador de firma obtenido
	 * @return firma de autentificación
	 */
	public String getSignature()
	{
		return signature;
	}

	/**
	 * Establecemos el idenficador del comercio de la petición
	 * @param merchant Id del comercio
	 */
	protected void setMerchant(String merchant)
	{
		this.merchant = merchant;
	}

	/**
	 * Establecemos el idenficador del terminal de la petición
	 * @param terminal Id del terminal
	 */
	protected void setTerminal(String terminal)
	{
		this.terminal = terminal;
	}

	/**
	 * Establecemos la transacciónn de la petición
	 * @param numTransaction NumeroTransaccion
	 */
	protected void setNumTransaction(String numTransaction)
	{
		this.numTransaction = numTransaction;
	}

	/**
	 * Establecemos el código de respuesta recibido de la operación
	 * @param responseCode Código de respuesta
	 */
	protected void setResponseCode(String responseCode)
	{
		this.responseCode = responseCode;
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
	 * Establecemos la firma recibido de la operación de la respuesta
	 * @param signature Firma
	 */
	protected void setSignature(String signature)
	{
		this.signature = signature;
	}

	@Override
	public int describeContents()
    {
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) 
    {
    	super.writeToParcel(out,flags);
    	
    	out.writeString(merchant);
		out.writeString(terminal);
		out.writeString(numTransaction);
		out.writeString(responseCode);
		out.writeString(timeStamp);
		out.writeString(signature);
    }

    private void readFromParcel(Parcel in)
    {
    	merchant = in.readString();
    	terminal = in.readString();
    	numTransaction = in.readString();
    	responseCode = in.readString();
    	timeStamp = in.readString();
    	signature = in.readString();
    }
    
    public static final Parcelable.Creator<RedCLSSignatureResponse> CREATOR 
    	= new Parcelable.Creator<RedCLSSignatureResponse>() 
    {
		public RedCLSSignatureResponse createFromParcel(Parcel in) 
		{
			return new RedCLSSignatureResponse(in);
		}
		
		public RedCLSSignatureResponse[] newArray(int size) 
		{
			return new RedCLSSignatureResponse[size];
		}
	};
}
