package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

/**
 * Contiene todos los datos de una transacción necesarios para autentificar la operación con su firma
 *
 */
public class RedCLSSignatureData extends RedCLSGenericOperativeData
{	
	/** Datos de transacción* */
	private RedCLSTransactionData					transactionData		= null;
	/** Firma de la operacion* */
	private byte[] 									signature			= null;
	/** Tipo de firma* */
	private Integer									format				= null;
	
	/**
	 * Constructor
	 * @param terminalData Datos terminal
	 * @param transactionData Datos de la transacción
	 * @param fileSign Firma de la operacion
	 * @param format Formato de la firma
	 */
	public RedCLSSignatureData(RedCLSTerminalData terminalData, RedCLSTransactionData transactionData, byte[] fileSign,int format)
	{
		super(terminalData, 3);
		
		setTransactionData(transactionData);		
		setSignature(fileSign);
		setFormat(format);
	}
	
	/**
	 * Devuelve la firma de la operacion
	 * @return firma
	 */
	public byte[] getSignature()
	{
		return signature;
	}
	
	/**
	 * Devuelve el tipo de firma o formato
	 * @return formato de la firma
	 */
	public Integer getFormat()
	{
		return format;
	}
	
	
	/**
	 * Establece la firma de la operacion
	 * @param signature firma
	 */
	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}
	
	/**
	 * Establece el formato o tipo de firma de la operacion
	 * @param format formato de la firma
	 */
	public void setFormat(Integer format)
	{
		this.format = format;
	}
		
	/**
	 * Devuelve los datos de la transacción
	 * @return Datos de la transacción
	 */
	public RedCLSTransactionData getTransactionData()
	{
		return transactionData;
	}
	
	/**
	 * Establece los datos de la transacción
	 * @param transactionData Datos de la transacción
	 */
	public void setTransactionData(RedCLSTransactionData transactionData)
	{
		this.transactionData = transactionData;
	}
	
	
	/** Esta operacion no genera peticion XML propia
     */
   
	@Override
	protected String generateXML(Context context)
	{
		return null;
	}
}
