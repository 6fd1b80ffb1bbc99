package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSGenericSoapPetition;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.logger.Logger;

	/**
	 * Clase Java con funcionalidades para las firmas digitalizadas. Contiene
	 * métodos para la generación del xml y el envío de una firma digitalizada.
	 * Esta clase necesita como parametro general un objeto de tipo
	 * RedCLSSignatureData. Una vez realizado el envio de la firma genera un
	 * objeto con la respuesta a devolver.
	 * 
	 */
	public class RedCLSSignatureManager
	{

		public static RedCLSSignatureResponse envioFirmaDigitalizada(RedCLSSignatureData signatureData)
		{
			String firma;
			String concatenacion;
			String resultado = "";
			RedCLSSignatureResponse response = new RedCLSSignatureResponse();
			// Comprobamos los datos de entrada

			if (!ServiceEndpoints.validateTerminal(signatureData.getTerminalData(), response))
			{
				Log.i("RedCLSSignatureManager", "envioFirmaDigitalizada: La validación de los datos de entrada no ha sido correcta, alguno de los datos no es valido para este método");
				return response;
			}

			Log.i("RedCLSSignatureManager", "envioFirmaDigitalizada: La validación de los datos de entrada ha sido correcta");

			// Se transforma el byte array que recibimos en hexadecimal para
			// poder procesarlo más facilmente
			firma = toHex(signatureData.getSignature());

			// Comprobacion del tamaño, para bloquear aquellas que sean mas
			// grandes de 9999
			if (firma.length() > 9999)
			{
				Log.d("RedCLSSignatureManager", "envioFirmaDigitalizada:La firma es demasiado grande: "+firma.length()+"(en HEXA), debe ser menor de 9999");
				return new RedCLSSignatureResponse(new RedCLSProcesoErroneoException("La firma es demasiado grande: "+firma.length()+"(en HEXA), debe ser menor de 9999", 1007));
			}

			// Completamos con 0 a la izquierda hasta longitud 4
			concatenacion = RedCLSPupUtils.completarCerosIzquierda(Integer.toString(firma.length()), 4);

			// A continuación, el formato, que viene determinado dentro de
			// signatureData
			switch (signatureData.getFormat())
			{
			case 0://GIF
				resultado = "00";
				break;
			case 1://PNG
				resultado = "01";
				break;
			case 2://JPG
				resultado = "02";
				break;
			case 3://SIG
				resultado = "03";
				break;
			case 4://JS
				resultado = "04";
				break;
			default:
				resultado = "00";
				break;
			}

			concatenacion = concatenacion + resultado + firma;

			// Ahora construimos el xml con todos estos datos

			String xml = "<![CDATA[" + "<Firma>" + "<datosPeticion>" + "<comercio>#comercio</comercio>" + "<terminal>#terminal</terminal>" + "<constructor>#constructor</constructor>" + "<numOperacion>#numOperacion</numOperacion>" + "<timestamp>#timestamp</timestamp>" + "<firmaOperacion>#firmaOperacion</firmaOperacion>" + "<signature>#signature</signature>" + "</datosPeticion>" + "</Firma> ]]>";

			String password = "99";
			// Generamos la firma SHA
			String firmasha = signatureData.getTerminalData().getFuc() + signatureData.getTerminalData().getTerminal() + password + 
					signatureData.getTransactionData().getOrder() + signatureData.getTimestamp() + signatureData.getTerminalData().merchantKey;

			try
			{
				firmasha = RedCLSCifradoUtil.SHA(firmasha);
				xml = xml.replaceAll("#comercio", signatureData.getTerminalData().getFuc());
				xml = xml.replaceAll("#terminal", signatureData.getTerminalData().getTerminal());
				xml = xml.replaceAll("#constructor", password);
				xml = xml.replaceAll("#numOperacion", signatureData.getTransactionData().getOrder());
				xml = xml.replaceAll("#timestamp", signatureData.getTimestamp());
				xml = xml.replaceAll("#firmaOperacion", concatenacion);
				xml = xml.replaceAll("#signature", firmasha);
			}
			catch (RedCLSCifradoException e)
			{
				return new RedCLSSignatureResponse(new RedCLSProcesoErroneoException(e,
						"Error in encryption signatura",
						1008));
			}
			catch (NullPointerException e)
			{
				return new RedCLSSignatureResponse(new RedCLSProcesoErroneoException(e,
						"Error enviando firma, por favor, imprima un recuadro de firma en su recibo",
						1008));
			}

			Log.i("envioFirmaDigitalizada:", xml + "");
			Logger.writeToFile("peticion firma digitalizada: " + xml);

			try
			{
				resultado = RedCLSGenericSoapPetition.doPetition("enviarFirma", "datosFirma", xml, ServiceEndpoints.getSignatureServiceUrl());
			}
			catch (RedCLSProcesoErroneoException e)
			{
				return new RedCLSSignatureResponse(e);
			}

			Log.i("envioFirmaDigitalizada resp", resultado + "");
			Logger.writeToFile("respuesta firma digitalizada: " +resultado);
						
			return new RedCLSSignatureResponse(resultado);
		}
		/**
		 * Tabla de digitos hexadecimales.
		 */
		private static final byte[] hexDigits =
		{ // lookup table
				(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
				(byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F' };
	
		/**
		 * Convierte un array de bytes en su representacion hexadecimal en mayusculas.
		 */
		private static String toHex(byte[] bytes)
		{
			StringBuilder hexadecimal = new StringBuilder(bytes.length * 2);

			for (byte bin : bytes)
			{
				int low = bin & 0x0F;
				int high = (bin >> 4) & 0x0F;
				hexadecimal.append((char) hexDigits[high]);
				hexadecimal.append((char) hexDigits[low]);
			}
			return hexadecimal.toString();
		}
	
		/** Constantes* */
		public static final int	FORMAT_SIGNATURE_JPG	= 2;
	}
