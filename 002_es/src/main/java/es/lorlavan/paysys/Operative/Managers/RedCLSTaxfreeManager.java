/*
 * Runs one tax-free request: it builds the message from a RedCLSTaxfreeData and sends it through a
 * new RedCLSiTPVPCConection to the tax-free service URL as web-service method
 * trataOperacionMultiIVA. It then parses the reply into a RedCLSTaxfreeResponse. On a
 * RedCLSProcesoErroneoException it instead returns an empty response marked with status 45 and an
 * error message.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;

public class RedCLSTaxfreeManager {

    /**
     * Static and shared by all calls; each call replaces it with a fresh connection before
     * sending.
     */
    private static RedCLSiTPVPCConection connection;

    public static RedCLSTaxfreeResponse peticionTaxfree(RedCLSTaxfreeData mdata){
        String url, origenPeticion;
        // nombre de la operacion del servicio web
        String methodName = "trataOperacionMultiIVA";
        RedCLSTaxfreeResponse respTaxfree = new RedCLSTaxfreeResponse();

        try {
            String msg_taxFree = RedCLSiTPVPCGeneration.MSG_TAXFREE(mdata);

            url = ServiceEndpoints.getTaxFreeServiceUrl();
            origenPeticion = "http://webservices.tpvpc.example/";
            connection = new RedCLSiTPVPCConection(url,origenPeticion);
            String responseTaxFree = connection.peticioniTPVPCTaxfree(methodName,msg_taxFree);
            respTaxfree = new RedCLSTaxfreeResponse(responseTaxFree);
        }
        catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSProcesoErroneoException","RedCLSProcesoErroneoException",e);
            respTaxfree.setMsgKO("Error: Imposible obtener la respuesta de taxfree, intentelo de nuevo ");
            respTaxfree.setStatus(45);
        }
        return respTaxfree;
    }

}
