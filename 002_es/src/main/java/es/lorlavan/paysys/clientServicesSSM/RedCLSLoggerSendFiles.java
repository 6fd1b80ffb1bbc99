package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Utils.Log;

/**
 * Clase principal de la petición de envio de logs al SSM.
 *
 */
public class RedCLSLoggerSendFiles {
	
	/**
	 * Para identificar logs de esta clase.
	 */
	private static final String TAG = RedCLSLoggerSendFiles.class.getName();

	
	  /**
     * Envio al SSM el log de la operativa contable del comercio.
     * 
     * @param loggerSendFilesData Datos necesarios para la petición.
     * @return Devuelve una instancia con los datos converidos de la respuesta del servidor.
     */
    public static RedCLSLoggerSendFilesResponse sendLog (RedCLSLoggerSendFilesData loggerSendFilesData){
    	Log.i(TAG, "<-- START SEND LOG -->");
    	RedCLSLoggerSendFilesResponse response = new RedCLSLoggerSendFilesResponse();
    	
    	// Se validan los parametros de entrada
    	if(loggerSendFilesData.isParametersValid()){
    		
    		RedCLSMainClientService.sendSSMPetition(loggerSendFilesData, response, 4);
    		
            Log.i(TAG, response.getStringRepresentation());
    	}
    	
    	Log.i(TAG, "<-- END START SEND LOG -->");
    	
    	return response;
    }

}
