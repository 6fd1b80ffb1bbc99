/*
 * Offers static entry points for the three loan operations: query, simulation and contracting.
 * Each builds the request XML from its data object and opens a RedCLSiTPVPCConection with the
 * environment's endpoint, a fixed namespace and the terminal data. It then sends the request with
 * peticionCrediTPV under the operation's name and wraps the raw reply in the matching response
 * type. A RedCLSProcesoErroneoException from these steps becomes a response built from the
 * exception, so callers check the response status instead of catching it. Other exceptions are not
 * caught here.
 */
package es.lorlavan.paysys.Operative.Managers.creditpv;

import android.content.Context;
import android.util.Log;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;

public class RedCLSCrediTPVManager {

    /************************************************************************************************
     *                                                                                             *
     *                        FUNCIONES PÚBLICAS                                                   *
     *                                                                                             *
     ***********************************************************************************************/

    public static RedCLSCrediTPVConsultaResponse consultaPrestamo(Context ctx,
            RedCLSCrediTPVConsultaData post){
    	final String NAME_SPACE = "http://webservices.tpvpc.sermepa.es/";
    	
        RedCLSCrediTPVConsultaResponse retorno;
        String response;
        try {
            String xml = post.generateXML(ctx);
            RedCLSiTPVPCConection con = new RedCLSiTPVPCConection(getServiceUrl(),NAME_SPACE, post.getTerminalData());
            // The last argument names the remote operation, and each entry point passes its own.
            response= con.peticionCrediTPV(getServiceUrl(),xml,"consultaPrestamo");
            // Concatenation with an empty string lets a null reply be logged as "null" instead of
            // failing.
            Log.d("respuesta consultacredi",response+"");
            retorno = new RedCLSCrediTPVConsultaResponse(response);
        }catch (RedCLSProcesoErroneoException e) {
            // Turns the failure into a response object, so this method returns a result in place
            // of this exception.
            retorno = new RedCLSCrediTPVConsultaResponse(e);
        }

        return retorno;
    }

    public static RedCLSCrediTPVSimulacionResponse simulacionPrestamo(Context ctx,
            RedCLSCrediTPVSimulacionData post){

        final String NAME_SPACE = "http://webservices.tpvpc.sermepa.es/";
        RedCLSCrediTPVSimulacionResponse retorno;
        String response;
        try {
            String xml = post.generateXML(ctx);
            RedCLSiTPVPCConection con = new RedCLSiTPVPCConection(getServiceUrl(),NAME_SPACE, post.getTerminalData());
            response = con.peticionCrediTPV(getServiceUrl(),xml,"simulacionPrestamo");
            retorno = new RedCLSCrediTPVSimulacionResponse(response);
        }catch (RedCLSProcesoErroneoException e) {
            retorno = new RedCLSCrediTPVSimulacionResponse(e);
        }
        return retorno;
    }


    public static RedCLSCrediTPVContratacionResponse contratacionPrestamo(Context ctx, RedCLSCrediTPVContratacionData post) {
        final String NAME_SPACE = "http://webservices.tpvpc.sermepa.es/";
        RedCLSCrediTPVContratacionResponse retorno;
        String response;
        try {
            String xml = post.generateXML(ctx);
            RedCLSiTPVPCConection con = new RedCLSiTPVPCConection(getServiceUrl(), NAME_SPACE, post.getTerminalData());
            response = con.peticionCrediTPV(getServiceUrl(),xml,"contratacionPrestamo");
            // The response constructor parses the reply at once and records any parse problem in
            // its status.
            retorno = new RedCLSCrediTPVContratacionResponse(response);
        }catch (RedCLSProcesoErroneoException e) {
            retorno = new RedCLSCrediTPVContratacionResponse(e);
        }

        return retorno;
    }


    // Service endpoint for the configured environment
    private static String getServiceUrl(){
        String url;

        // Reads the environment index on every call. Value 0 has its own host, 1 and 3 share one
        // host, and any other value, negatives included, gets the default host. Each operation
        // calls this twice, so the connection and the request get the same URL only if the setting
        // does not change in between.
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            url = "https://sis-d.lorlavan.es/TPV_PC/services/SerClsWSCreditTPV";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            url = "https://tpvpc-i.lorlavan.es:27443/TPV_PC/services/SerClsWSCreditTPV";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            url = "https://tpvpc-i.lorlavan.es:27443/TPV_PC/services/SerClsWSCreditTPV";
        } else {
            url = "https://tpvpc.lorlavan.es/TPV_PC/services/SerClsWSCreditTPV";
        }
        return url;
    }

}
