/*
 * Sends refund and cancellation requests to the TPV-PC SOAP service and turns the replies into
 * results. Each method opens a RedCLSiTPVPCConection with the service URL and the terminal data,
 * builds the request message and sends it. The refund methods wrap either the reply, with its SOAP
 * envelope removed, or the RedCLSProcesoErroneoException in a RedCLSRefundResponse;
 * peticionAnulacion returns a numeric code instead and may retry through the static attemptCount.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.logger.Logger;

public class RedCLSRefundManager {
    /**
     * Static and shared by all calls; counts the retries of the current cancellation and is
     * reset to 0 once they finish.
     */
    private static int attemptCount = 0;


    public static RedCLSRefundResponse peticionDevolucion(Context context, RedCLSRefundData data){

        RedCLSRefundResponse response = new RedCLSRefundResponse();

        try {
            RedCLSiTPVPCConection server= new RedCLSiTPVPCConection(ServiceEndpoints.getSoapWsdlUrl(),"http://webservices.tpvpc.sermepa.es/", data.getTerminalData());
            // generateXML runs once for the log and again for the request, so the logged XML comes
            // from a separate call, and the first call may already set order and transactionData.
            Logger.writeToFile("peticion devolucion: "+ data.generateXML(context));
            String xmlDevolucion = server.peticionDevolucion(ServiceEndpoints.getSoapWsdlUrl(), data.generateXML(context) );
            Logger.writeToFile("respuesta devolucion: "+ xmlDevolucion);
            response = new RedCLSRefundResponse(RedCLSXmlParser.removeSoapEnvelope(xmlDevolucion));
        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSRefundManager", e.getMsgReturn());
            response = new RedCLSRefundResponse(e);
        }

        return  response;
    }

    public static RedCLSRefundResponse peticionDevolucionSinOriginal(Context context, RedCLSRefundData data) {

        RedCLSRefundResponse response;

        try {
            RedCLSiTPVPCConection server= new RedCLSiTPVPCConection(ServiceEndpoints.getSoapWsdlUrl(),"http://webservices.tpvpc.sermepa.es/", data.getTerminalData());
            // Uses generateXMLSinOriginal, so data must hold transaction data and a track; the
            // connection's peticionDevolucion method carries this request too.
            String xmlDevolucionSinOriginal = server.peticionDevolucion(ServiceEndpoints.getSoapWsdlUrl(), data.generateXMLSinOriginal(context) );
            response = new RedCLSRefundResponse(RedCLSXmlParser.removeSoapEnvelope(xmlDevolucionSinOriginal));
        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSRefundManager", e.getMsgReturn());
            response = new RedCLSRefundResponse(e);

        }

        return  response;
    }

    /**
     * Returns 0 when resultado is Autorizada in any letter case, 1057 for code TPV-PC0123,
     * otherwise the numeric codigo, and 1008 on a service error, a non-numeric code or a third
     * attempt.
     */
    public static int peticionAnulacion(RedCLSTerminalData terminalData, String order, String operationNumber){

        int resultadoAnulacion;
        try {
            RedCLSiTPVPCConection server = new RedCLSiTPVPCConection(ServiceEndpoints.getSoapWsdlUrl(),"http://webservices.tpvpc.sermepa.es/", terminalData);
            String msgAnulacion = server.msgAnulacionECI(terminalData, order, operationNumber);
            Logger.writeToFile("peticion anulacion: "+ msgAnulacion);
            String xmlAnulacionResponse = server.peticionAnulacion( ServiceEndpoints.getSoapWsdlUrl() , msgAnulacion );

            String respuestaAnulacion = RedCLSXmlParser.parserCampoRespuesta(xmlAnulacionResponse,"resultado");
            String codigoAnulacion = RedCLSXmlParser.parserCampoRespuesta(xmlAnulacionResponse,"codigo");

            Log.d("respuesta anulacion", xmlAnulacionResponse);
            Logger.writeToFile("respuesta anulacion: "+ xmlAnulacionResponse);
            if ((respuestaAnulacion != null) && (respuestaAnulacion.equalsIgnoreCase("Autorizada"))) {

                resultadoAnulacion = 0;

            } else if (attemptCount >= 2) {
                // This check comes before the code checks, so once attemptCount reaches 2 any
                // unauthorised reply gives 1008, even one with a code.
                resultadoAnulacion = 1008;
            } else if (codigoAnulacion != null && codigoAnulacion.equals("TPV-PC0123")) {
               resultadoAnulacion = 1057;
            } else {
                if (codigoAnulacion != null) {
                    // Integer.valueOf throws NumberFormatException for a non-numeric code, which
                    // the catch below turns into 1008.
                    resultadoAnulacion = Integer.valueOf(codigoAnulacion);
                } else {
                    // No response code: retry once more and report the result of the retry
                    attemptCount = attemptCount + 1;
                    // The result of the retry is returned, so this call reports 0 when the
                    // retry is authorised.
                    resultadoAnulacion = peticionAnulacion(terminalData, order, operationNumber);
                    // Trace with no code in every reply: the first call raises attemptCount to 1
                    // and recurses, the second raises it to 2 and recurses, and the third returns
                    // 1008. Each frame that retried then resets the count to 0, so at most three
                    // requests are sent.
                    attemptCount = 0;
                }
            }

        }catch (RedCLSProcesoErroneoException e1) {
            Log.e("RedCLSRefundManager",e1.getMsgReturn());
            resultadoAnulacion = 1008;
        }catch (NumberFormatException e){
            resultadoAnulacion = 1008;
        }
        return resultadoAnulacion;
    }
}
