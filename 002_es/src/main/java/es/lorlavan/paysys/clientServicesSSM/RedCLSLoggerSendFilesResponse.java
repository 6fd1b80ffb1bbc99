package es.lorlavan.paysys.clientServicesSSM;

/**
 * Clase modelo que almacena los datos devueltos en la petici√≥n de envio de logs.
 *
 */
public class RedCLSLoggerSendFilesResponse extends RedCLSGenericLibraryResponse {

	/**
     * Metodo que devuelve un String con el contenido del objecto. 
     * 
     * @return Contenido del objecto.
     */
    public String getStringRepresentation(){
    	StringBuilder returnString = new StringBuilder();
        returnString.append("\nCode: " + getCode());        
        returnString.append("\nDesc: " + getDesc());
        returnString.append("\nOperation: " + getOperation());
        return returnString.toString();
    }

}
