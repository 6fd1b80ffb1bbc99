/*
 * Sends preauthorization follow-up requests (confirmation, cancellation and replacement) to a SOAP
 * service through RedCLSiTPVPCConection, at ServiceEndpoints.getSoapWsdlUrl() with the same
 * namespace each time. Each static method builds its request, writes request and reply to the file
 * logger, and catches only RedCLSProcesoErroneoException, logging it before returning a fallback.
 * Other runtime exceptions reach the caller. The fallbacks differ: an empty confirmation response,
 * an empty string for cancellation, and null for replacement.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.logger.Logger;

public class RedCLSPreautorizationManager {
    public static RedCLSConfirmationResponse peticionConfirmacion(Context context, RedCLSConfirmationData confirmationData) {
        // Built from an empty string up front so that a failed request still returns a non-null
        // response object.
        RedCLSConfirmationResponse response = new RedCLSConfirmationResponse("");
        try {
            // generateXML runs here for the log and again for the request, so the logged XML is a
            // separate build from the XML that is sent.
            Logger.writeToFile("peticion confirmacion preautorizacion: " + confirmationData.generateXML(context));
            String respuesta = new RedCLSiTPVPCConection(ServiceEndpoints.getSoapWsdlUrl(), "http://webservices.tpvpc.sermepa.es/", confirmationData.getTerminalData()).peticionConfirmacion(ServiceEndpoints.getSoapWsdlUrl(), confirmationData.generateXML(context));
            // The SOAP envelope is stripped before the confirmation response parses the body.
            response = new RedCLSConfirmationResponse(RedCLSXmlParser.removeSoapEnvelope(respuesta));
            Log.d("respuesta tpvpc", response.toString());
            Logger.writeToFile("respuesta confirmacion preautorizacion: " + response.toString());
        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSPreautorizationManager", e.getMsgReturn());
        }
        return response;
    }

    public static String peticionAnulacionPreautorizacion(RedCLSTerminalData td, RedCLSTransactionData timData) {
        try {
            RedCLSiTPVPCConection tpvpc = new RedCLSiTPVPCConection(ServiceEndpoints.getSoapWsdlUrl(), "http://webservices.tpvpc.sermepa.es/", td);
            String msgReversal = tpvpc.msgAnulacion(6,td, timData);
            Log.d("peticion tpvpc", msgReversal);
            Logger.writeToFile("peticion anulacion preautorizacion: " + msgReversal);
            String respuesta = tpvpc.peticionAnulacion(ServiceEndpoints.getSoapWsdlUrl(), msgReversal);
            String anulacion;
            // When the reply contains "mensaje", only that field's content is returned; otherwise
            // the raw reply is passed through.
            if (respuesta.contains("mensaje")) {
                anulacion = RedCLSXmlParser.parserCampoRespuesta(respuesta, "mensaje");
            } else {
                anulacion = respuesta;
            }
            Log.d("respuesta tpvpc", respuesta);
            Logger.writeToFile("respuesta anulacion preautorizacion: " + anulacion);
            return anulacion;
        } catch (RedCLSProcesoErroneoException cErr) {
            Log.e("RedCLSPreautorizationManager", cErr.getMsgReturn());
        }
        return "";
    }

    public static String peticionReemplazoPreautorizacion(String IsoCodAut, RedCLSTerminalData td, RedCLSTransactionData timData) {
        String reemplazo=null;
        try {
            RedCLSiTPVPCConection tpvpc = new RedCLSiTPVPCConection(ServiceEndpoints.getSoapWsdlUrl(),"http://webservices.tpvpc.sermepa.es/",td);
            // Unlike the cancellation message, this one is built from individual fields: the
            // caller supplies the authorization code, and string concatenation turns the currency
            // into text.
            String msgReversal = tpvpc.msgAnulacion(3,timData.getIdentifierRTS(),timData.getOrder(),td,IsoCodAut,timData.getCurrency()+"",timData.getInvoice());
            Log.d("peticion tpvpc", msgReversal);
            Logger.writeToFile("peticion reemplazo preautorizacion: " + msgReversal);
            reemplazo = tpvpc.peticionAnulacion(ServiceEndpoints.getSoapWsdlUrl(),msgReversal);
            Log.d("respuesta tpvpc", reemplazo);
            Logger.writeToFile("respuesta reemplazo preautorizacion: " + reemplazo);

        }catch (RedCLSProcesoErroneoException cErr) {
            Log.e("RedCLSPreautorizationManager", cErr.getMsgReturn());
        }
        // Null when the request failed; otherwise the unparsed service reply.
        return reemplazo;
    }
}
