/*
 * Builds the byte frames of PUP messages for a pinpad, picking the encoder class from the PUP
 * version stored in the pinpad configuration. Each MSGxxxx method reads getPupVersion once,
 * switches on it and forwards its own arguments to a static builder of PupRequestFactory,
 * PupVersionedRequestBuilder, PupEncoder, PupTerminalEncoder, PupEncoderBase or PupRequestBuilder,
 * returning that builder's bytes unchanged. A version a method does not list raises
 * RedCLSProcesoErroneoException with RedCLSErrorCodes.invalidPUPVersion, so callers must handle it
 * before sending anything. Apart from three constants the class keeps no fields, so the methods
 * can be called in any order. The finalizacionMSGSinCabecera methods at the end take no
 * configuration and choose an encoder without any version check.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

/*
 * Genera los mensajes PUP con el codificador que corresponde a la version PUP del pinpad.
 */
public class RedCLSPupGenerationManager {
	
	/**
	 * Three distinct codes, 0, 1 and 2, grouped under the MSG0112 name; MSG0112 below returns only
	 * the encoded bytes and does not use them, so their meaning lies with the code that compares
	 * against them.
	 */
	public static final int MSG0112_ERROR   = 0x00;
	public static final int MSG0112_RECIBIDO_SIN_FIRMA = 0x01;
	public static final int MSG0112_RECIBIDO_CON_FIRMA = 0x02;
		
	/**
	 * Routes the type 20 message with its numeric id and text. Versions 184 to 187, 190, 191 and
	 * 202 share PupRequestFactory's padded builder, while 14, 15, 16 and 171 each have their own
	 * encoder; for example a configuration reporting 15 ends in
	 * PupTerminalEncoder.buildType20(iId, strMessage).
	 */
	public static byte[] MSG0020(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, 
							int iId, String strMessage) throws RedCLSProcesoErroneoException
	{
		// A null configuration fails here with a NullPointerException before any version check.
		// Cases need an exact match, so a version lying between listed values, such as 188 or 200,
		// still falls to the default branch.
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187:
			case 190: 
			case 191:
			case 202: return PupRequestFactory.buildType20Padded(iId, strMessage);
			
			case 14: return PupEncoder.buildType20(iId, strMessage);
			case 15: return PupTerminalEncoder.buildType20(iId, strMessage);
			case 16: return PupEncoderBase.buildType20(iId, strMessage);
			case 171: return PupRequestBuilder.buildType20(iId, strMessage);
			// The message text is the same for every rejected version and does not name it; only
			// MSGSWithoutHeaders appends the version number.
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}
	
	/**
	 * Selects the type 30 builder for the version, with the same version grouping as MSG0020.
	 */
	public static byte[] MSG0030(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, String strMessage) throws RedCLSProcesoErroneoException
	{
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187:
			case 190: 
			case 191:
			case 202: return PupRequestFactory.buildType30();
			
			case 14: return PupEncoder.buildType30();
			case 15: return PupTerminalEncoder.buildType30();
			case 16: return PupEncoderBase.buildType30();
			case 171: return PupRequestBuilder.buildType30();
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}		
	}
	
	/**
	 * Forwards the initial character string to encodeBody of the encoder matching the version; no
	 * checks on its length or content are made here.
	 */
	public static byte[] MSG0050(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, String strInitalCharacter)	throws RedCLSProcesoErroneoException
	{
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187:
			case 190: 
			case 191:
			case 202: return PupRequestFactory.encodeBody(strInitalCharacter);
			
			case 14: return PupEncoder.encodeBody(strInitalCharacter);
			case 15: return PupTerminalEncoder.encodeBody(strInitalCharacter);
			case 16: return PupEncoderBase.encodeBody(strInitalCharacter);
			case 171: return PupRequestBuilder.encodeBody(strInitalCharacter);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}		
	}
	
	/**
	 * Forwards the identifier to encodeFrame of the encoder matching the version, grouped as in
	 * MSG0020.
	 */
	public static byte[] MSG0070(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, String strIdentifier)	throws RedCLSProcesoErroneoException
	{
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187:
			case 190: 
			case 191:
			case 202: return PupRequestFactory.encodeFrame(strIdentifier);
			
			case 14: return PupEncoder.encodeFrame(strIdentifier);
			case 15: return PupTerminalEncoder.encodeFrame(strIdentifier);
			case 16: return PupEncoderBase.encodeFrame(strIdentifier);
			case 171: return PupRequestBuilder.encodeFrame(strIdentifier);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}		
	}
				
	/**
	 * Sends the text to be shown to encodeText of the matching encoder; the text is passed
	 * unchanged, so any truncation or padding belongs to the encoder.
	 */
	public static byte[] MSG0110(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, String strMostrarMensaje) 
						throws RedCLSProcesoErroneoException
	{	
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187:
			case 190: 
			case 191:
			case 202: return PupRequestFactory.encodeText(strMostrarMensaje);
			
			case 14: return PupEncoder.encodeText(strMostrarMensaje);
			case 15: return PupTerminalEncoder.encodeText(strMostrarMensaje);
			case 16: return PupEncoderBase.encodeText(strMostrarMensaje);
			case 171: return PupRequestBuilder.encodeText(strMostrarMensaje);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}		
	}

	/**
	 * Type 111 pairs a timeout with the text; iTimeOut is handed to the builder as given, with no
	 * range check or unit conversion in this method.
	 */
	public static byte[] MSG0111(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, int iTimeOut, String strMostrarMensaje) 
						throws RedCLSProcesoErroneoException
	{
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{		
			case 184: 
			case 185: 
			case 186: 
			case 187:
			case 190: 
			case 191:
			case 202: return PupRequestFactory.buildType111(iTimeOut, strMostrarMensaje);	
			
			case 14: return PupEncoder.buildType111(iTimeOut, strMostrarMensaje);
			case 15: return PupTerminalEncoder.buildType111(iTimeOut, strMostrarMensaje);
			case 16: return PupEncoderBase.buildType111(iTimeOut, strMostrarMensaje);
			case 171: return PupRequestBuilder.buildType111(iTimeOut, strMostrarMensaje);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}		
	}
	
	/**
	 * Type 112 takes the same timeout and text arguments as MSG0111 and dispatches the same way,
	 * calling buildType112 instead.
	 */
	public static byte[] MSG0112(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, int iTimeOut, String strMostrarMensaje) 
						throws RedCLSProcesoErroneoException
	{	
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187:
			case 190: 
			case 191:
			case 202: return PupRequestFactory.buildType112(iTimeOut, strMostrarMensaje);
			
			case 14: return PupEncoder.buildType112(iTimeOut, strMostrarMensaje);
			case 15: return PupTerminalEncoder.buildType112(iTimeOut, strMostrarMensaje);
			case 16: return PupEncoderBase.buildType112(iTimeOut, strMostrarMensaje);
			case 171: return PupRequestBuilder.buildType112(iTimeOut, strMostrarMensaje);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}		
	}
	
	/**
	 * Type 210 carries a maximum size next to the text; iMaxSize is forwarded untouched, so zero
	 * or negative values reach the builder as they are.
	 */
	public static byte[] MSG0210(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, int iMaxSize, String strMostrarMensaje) 
						throws RedCLSProcesoErroneoException
	{	
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187:
			case 190: 
			case 191:
			case 202: return PupRequestFactory.buildType210(iMaxSize, strMostrarMensaje);
			
			case 14: return PupEncoder.buildType210(iMaxSize, strMostrarMensaje);
			case 15: return PupTerminalEncoder.buildType210(iMaxSize, strMostrarMensaje);
			case 16: return PupEncoderBase.buildType210(iMaxSize, strMostrarMensaje);
			case 171: return PupRequestBuilder.buildType210(iMaxSize, strMostrarMensaje);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}		
	}
	
	/**
	 * Type 310 mirrors MSG0210 in its arguments and version grouping, calling buildType310.
	 */
	public static byte[] MSG0310(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, int iMaxSize, String strMostrarMensaje)  
						throws RedCLSProcesoErroneoException
	{	
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187:
			case 190: 
			case 191:
			case 202: return PupRequestFactory.buildType310(iMaxSize, strMostrarMensaje);
			
			case 14: return PupEncoder.buildType310(iMaxSize, strMostrarMensaje);
			case 15: return PupTerminalEncoder.buildType310(iMaxSize, strMostrarMensaje);
			case 16: return PupEncoderBase.buildType310(iMaxSize, strMostrarMensaje);
			case 171: return PupRequestBuilder.buildType310(iMaxSize, strMostrarMensaje);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}
	
	/**
	 * Only the PupRequestFactory group (184 to 187, 190, 191, 202) supports type 330; a pinpad on
	 * version 14, 15, 16 or 171 gets the invalid version exception.
	 */
	public static byte[] MSG0330(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, int iMaxSize, String strMostrarMensaje)
											throws RedCLSProcesoErroneoException
	{
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187:
			case 190: 
			case 191:
			case 202: return PupRequestFactory.buildType330(iMaxSize, strMostrarMensaje);	
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}		
	}

	
	/**
	 * The amount travels as a double straight to buildAmountMessage; turning it into the digits of
	 * the frame is left entirely to the builder of each version.
	 */
	public static byte[] MSG1000(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, 
						double dCantidad, String strMostrarMensaje) throws RedCLSProcesoErroneoException
	{	
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186:
			case 187: 
			case 190: 
			case 191:
			case 202: return PupRequestFactory.buildAmountMessage(dCantidad, strMostrarMensaje);
								
			case 14: return PupEncoder.buildAmountMessage(dCantidad, strMostrarMensaje);
			case 15: return PupTerminalEncoder.buildAmountMessage(dCantidad, strMostrarMensaje);
			case 16: return PupEncoderBase.buildAmountMessage(dCantidad, strMostrarMensaje);
			case 171: return PupRequestBuilder.buildAmountMessage(dCantidad, strMostrarMensaje);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}		
	}
	
	/**
	 * The method takes the text before the id, but buildType1003 receives iId first, so the order
	 * is swapped at the call. Versions 14, 15, 16 and 171 are rejected.
	 */
	public static byte[] MSG1003(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, String strMensaje, 
					int iId, String strDatosAdicionalesInput) throws RedCLSProcesoErroneoException
	{
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187: 
			case 190:
			case 191:
			case 202: return PupRequestFactory.buildType1003(iId, strMensaje, strDatosAdicionalesInput);
						
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}	
	}
	
	/**
	 * Type 1001 is the one message that splits the PupRequestFactory group: 184 to 187 and 190 go
	 * to buildCodedRequest, while 191 and 202 go to a separate versioned builder.
	 */
	public static byte[] MSG1001(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData,int iId, String strMensaje, String strDatosAdicionales) throws RedCLSProcesoErroneoException
	{
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187: 
			// For example a 186 pinpad gets PupRequestFactory.buildCodedRequest(iId, strMensaje,
			// strDatosAdicionales).
			case 190: return PupRequestFactory.buildCodedRequest(iId, strMensaje, strDatosAdicionales);
			
			case 191:
			// PupVersionedRequestBuilder is reached only from this method and only for versions
			// 191 and 202.
			case 202: return PupVersionedRequestBuilder.buildVersionedRequest(iId, strMensaje, strDatosAdicionales);
						
			// Versions 14 and 15 call buildType1001 with just the id and the additional data, so
			// strMensaje plays no part in their frames; 16 and 171 receive all three arguments.
			case 14: return PupEncoder.buildType1001(iId, strDatosAdicionales);
			case 15: return PupTerminalEncoder.buildType1001(iId, strDatosAdicionales);
			case 16: return PupEncoderBase.buildRequest(iId, strMensaje, strDatosAdicionales);
			case 171: return PupRequestBuilder.buildRequest(iId, strMensaje, strDatosAdicionales);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}
	
	//dependiendo de la version usar el adecuado
	public static byte[] MSGSWithoutHeaders(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, String strValue) throws RedCLSProcesoErroneoException
	{
		// This switch has no case 202, so a 202 pinpad is rejected here, while MSG4001 and MSG4003
		// accept 202 with the same encodeValue call.
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186:				
			case 187:
			case 190: 
			case 191: return PupRequestFactory.encodeValue(strValue);
						
			case 14: return PupEncoder.encodeValue(strValue);
			case 15: return PupTerminalEncoder.encodeValue(strValue);
			case 16: return PupEncoderBase.encodeValue(strValue);
			case 171: return PupRequestBuilder.encodeValue(strValue);
			// Here the version is concatenated into the message, giving for example
			// "GenerationMSG: PUP Version Incorrect, 202" for a 202 pinpad.
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect, "+
																			oRedCLSConfigurationPinPadData.getPupVersion(), RedCLSErrorCodes.invalidPUPVersion);
		}
	}
	
	/**
	 * Type 1002 forwards one string to encodeString, grouped as in MSG0020.
	 */
	public static byte[] MSG1002(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, String strValue) throws RedCLSProcesoErroneoException
	{
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186: 
			case 187:
			case 190: 
			case 191:
			case 202: return PupRequestFactory.encodeString(strValue);
			
			case 14: return PupEncoder.encodeString(strValue);
			case 15: return PupTerminalEncoder.encodeString(strValue);
			case 16: return PupEncoderBase.encodeString(strValue);
			case 171: return PupRequestBuilder.encodeString(strValue);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}
	
	/**
	 * Type 1004 exists only for the PupRequestFactory group; 14, 15, 16 and 171 end in the
	 * exception.
	 */
	public static byte[] MSG1004(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData,  String strFill) 
		throws RedCLSProcesoErroneoException
	{
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186:
			case 187: 
			case 190: 
			case 191:
			case 202: return PupRequestFactory.encodeRawF(strFill);
							
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}
	
	/**
	 * Unlike the other methods, the two timeouts are not parameters: they are read from the
	 * configuration at call time, so changing getTimeOutMsg or getTimeOutUser changes the next
	 * frame built.
	 */
	public static byte[] MSG2000(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, 
						String strMostrarMensaje) throws RedCLSProcesoErroneoException
	{	
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186:
			case 187: 
			case 190: 
			case 191:
			// Message timeout comes first and user timeout second; the same order is kept for
			// every encoder below.
			case 202: return PupRequestFactory.buildTimestampedRequest(	oRedCLSConfigurationPinPadData.getTimeOutMsg(), 
																				oRedCLSConfigurationPinPadData.getTimeOutUser(), 																				
																				strMostrarMensaje);	
			
			case 14: return PupEncoder.buildTimestamped( 	oRedCLSConfigurationPinPadData.getTimeOutMsg(), 
																				oRedCLSConfigurationPinPadData.getTimeOutUser(), 
																				strMostrarMensaje);
			case 15: return PupTerminalEncoder.buildTimestamped(	oRedCLSConfigurationPinPadData.getTimeOutMsg(), 
																				oRedCLSConfigurationPinPadData.getTimeOutUser(), 
																				strMostrarMensaje);
			case 16: return PupEncoderBase.buildTimestamped(	oRedCLSConfigurationPinPadData.getTimeOutMsg(), 
																			oRedCLSConfigurationPinPadData.getTimeOutUser(), 
																			strMostrarMensaje);
			case 171: return PupRequestBuilder.buildTimestamped(	oRedCLSConfigurationPinPadData.getTimeOutMsg(), 
																					oRedCLSConfigurationPinPadData.getTimeOutUser(), 
																					strMostrarMensaje);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}
	
	/**
	 * Versions 184 to 187, 190 and 191 use PupRequestFactory, but 202 has no case here and is
	 * rejected, unlike in MSG2000 and MSG2002.
	 */
	public static byte[] MSG2001(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData,
						String strDate) throws RedCLSProcesoErroneoException
	{	
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 			
			case 186:
			case 187: 
			case 190:	
			case 191: return PupRequestFactory.buildType2001(strDate);
											
			case 14: return PupEncoder.buildType2001(strDate);
			case 15: return PupTerminalEncoder.buildType2001(strDate);
			case 16: return PupEncoderBase.buildType2001(strDate);
			case 171: return PupRequestBuilder.buildType2001(strDate);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}
	
	/**
	 * Type 2002 forwards the text to encodePlain of the matching encoder.
	 */
	public static byte[] MSG2002(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, 
						String strMostrarMensaje) throws RedCLSProcesoErroneoException
	{	
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186:
			case 187: 
			case 190:	
			case 191:	
			case 202: return PupRequestFactory.encodePlain(strMostrarMensaje);
						
			case 14: return PupEncoder.encodePlain(strMostrarMensaje);
			case 15: return PupTerminalEncoder.encodePlain(strMostrarMensaje);
			case 16: return PupEncoderBase.encodePlain(strMostrarMensaje);
			case 171: return PupRequestBuilder.encodePlain(strMostrarMensaje);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}

	
	/**
	 * Type 2003 forwards the additional data string to encodeField, grouped as in MSG0020.
	 */
	public static byte[] MSG2003(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, String strDatosAdicionales) throws RedCLSProcesoErroneoException
	{	
			
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185:
			case 186:
			case 187: 
			case 190:
			case 191: 
			case 202: return PupRequestFactory.encodeField(strDatosAdicionales);
			
			case 14: return PupEncoder.encodeField(strDatosAdicionales);
			case 15: return PupTerminalEncoder.encodeField(strDatosAdicionales);
			case 16: return PupEncoderBase.encodeField(strDatosAdicionales);
			case 171: return PupRequestBuilder.encodeField(strDatosAdicionales);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}
	
	/**
	 * Type 3000 calls a different method name per group: the PupRequestFactory versions use
	 * encodeWithLength5, while 14, 15, 16 and 171 use encodeSimple of their own encoders.
	 */
	public static byte[] MSG3000(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData, String strDatosPropios) throws RedCLSProcesoErroneoException
	{	
			
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 	
			case 186:
			case 187:
			case 190:
			case 191: 
			case 202: return PupRequestFactory.encodeWithLength5(strDatosPropios);
			
			case 14: return PupEncoder.encodeSimple(strDatosPropios);
			case 15: return PupTerminalEncoder.encodeSimple(strDatosPropios);
			case 16: return PupEncoderBase.encodeSimple(strDatosPropios);
			case 171: return PupRequestBuilder.encodeSimple(strDatosPropios);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}

	
	/**
	 * Makes the same calls with the same argument as MSG4003; only the message name told apart by
	 * the caller differs.
	 */
	public static byte[] MSG4001(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData,
						String strValue) throws RedCLSProcesoErroneoException
	{	
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186:
			case 187: 
			case 190: 
			case 191: 			
			case 202: return PupRequestFactory.encodeValue(strValue);
						
			case 14: return PupEncoder.encodeValue(strValue);
			case 15: return PupTerminalEncoder.encodeValue(strValue);
			case 16: return PupEncoderBase.encodeValue(strValue);
			case 171: return PupRequestBuilder.encodeValue(strValue);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}
	
	/**
	 * The boolean acknowledge flag is forwarded with the data to encodeFlagged; how it alters the
	 * frame is decided by each encoder.
	 */
	public static byte[] MSG4002(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData,
							String strData, boolean bAcknowledge) throws RedCLSProcesoErroneoException
	{	
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 
			case 186:
			case 187: 
			case 190: 
			case 191: 
			case 202: return PupRequestFactory.encodeFlagged(strData, bAcknowledge);
						
			case 14: return PupEncoder.encodeFlagged(strData, bAcknowledge);
			case 15: return PupTerminalEncoder.encodeFlagged(strData, bAcknowledge);
			case 16: return PupEncoderBase.encodeFlagged(strData, bAcknowledge);
			case 171: return PupRequestBuilder.encodeFlagged(strData, bAcknowledge);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
		
	}
	
	//dependiendo de la version usar el adecuado
	public static byte[] MSG4003(RedCLSConfigurationPinPadData oRedCLSConfigurationPinPadData,String strValue) throws RedCLSProcesoErroneoException
	{
		// Same version table and encodeValue calls as MSG4001, including 202.
		switch(oRedCLSConfigurationPinPadData.getPupVersion())
		{
			case 184: 
			case 185: 	
			case 186:
			case 187: 
			case 190:	
			case 191:
			case 202: return PupRequestFactory.encodeValue(strValue);
						
			case 14: return PupEncoder.encodeValue(strValue);
			case 15: return PupTerminalEncoder.encodeValue(strValue);
			case 16: return PupEncoderBase.encodeValue(strValue);
			case 171: return PupRequestBuilder.encodeValue(strValue);
			default: throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}	
	}
	
	/**
	 * Type 410 is built only by PupRequestFactory's padded builder, so versions 14, 15, 16 and 171
	 * are rejected.
	 */
	public static byte[] MSG0410(RedCLSConfigurationPinPadData oConfig, int iId, String strQuestion) throws RedCLSProcesoErroneoException {
		switch(oConfig.getPupVersion()){
			case 184:
			case 185:
			case 186:
			case 187:
			case 190:
			case 191:
			case 202: 
				return PupRequestFactory.buildType410Padded(iId, strQuestion);
			default: 
				throw new RedCLSProcesoErroneoException("GenerationMSG: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
		}
	}
	

	//------------------------------------ MSGs sin cabecera ------------------------------------	
	
	public static byte[] finalizacionMSGSinCabecera(String strMessage, boolean bPDS)
	{
		// No configuration or version is consulted: the fixed length encoding of PupEncoder is
		// used for every caller, with bPDS forwarded as given.
		byte baMSG[] = PupEncoder.encodeFixedLength(strMessage, bPDS);
		return baMSG;
	}
	/**
	 * Chooses the encoder from the prefix length alone. With iPrefixLength 5 the call goes to
	 * PupRequestFactory.encodeSizedText; with 4, 0 or any other value it goes to
	 * PupEncoder.encodeSized. No exception is raised for any length.
	 */
	public static byte[] finalizacionMSGSinCabecera(String strMessage, boolean bPDS, int iPrefixLength)
	{
		switch(iPrefixLength){
			// The length is passed on to encodeSizedText as well, even though this case only ever
			// sees 5.
			case 0x05: return PupRequestFactory.encodeSizedText(strMessage, bPDS, iPrefixLength);
			default: return PupEncoder.encodeSized(strMessage, bPDS, iPrefixLength);
						
		}
	}
	public static byte[] finalizacionMSGSinCabecera2(String strMessage, boolean bPDS)
	{
		// Same shape as the first overload, using PupEncoder's normalized encoding instead of the
		// fixed length one; no version check takes place.
		byte baMSG[] =  PupEncoder.encodeNormalized(strMessage, bPDS);
		return baMSG;

	}

	
}
