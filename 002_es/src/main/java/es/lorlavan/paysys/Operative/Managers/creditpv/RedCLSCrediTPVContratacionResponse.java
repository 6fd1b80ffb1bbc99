/*
 * Holds the result of a loan-contracting request. The raw XML reply goes to the base response
 * class, and parseResponse then walks it once, copying known child elements into string fields
 * through setters. The setters for cuota, tae and comision rescale their values through
 * getComissionTAECuotaFormatted. A denial, an error element or an unexpected reply shape is
 * recorded through the base class's setStatus and setMsgKO instead of being thrown. The type is
 * also Parcelable, so writeToParcel and readFromParcel must handle the eighteen fields in the same
 * order, each after the base class's own data, and CREATOR rebuilds instances through the Parcel
 * constructor.
 */
package es.lorlavan.paysys.Operative.Managers.creditpv;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSGenericOperativeResponse;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances come only from the protected constructors: one from a raw reply, one from a failed
 * process and one from a Parcel.
 */
public class RedCLSCrediTPVContratacionResponse extends RedCLSGenericOperativeResponse implements Parcelable{

    /**
     * Uses the runtime class name, so a subclass would log under its own name.
     */
    private String logTag = this.getClass().getName();

    /**
     * Fields from here to resto come from the children of respuestaContratacion. Each stays null
     * when its element is missing from the reply.
     */
    private String importeAnticipo=null;
    private String tipoInfo;
    private String coste;
    private String importeAbonado;
    private String formaPago;
    private String cuota;
    private String tipoInteres;
    private String tae;
    private String nprestamo;
    private String comision;
    private String resto;
    /**
     * Fields from here to pedido come from the children of resultadoOperacion.
     */
    private String resultado;
    private String estado;
    private String comercio;
    private String terminal;
    private String fechaOperacion;
    private String identificadorRTS;
    private String pedido;


    /**
     * Divides a numeric string by 100 and returns it in Double's text form, so "1250" gives "12.5"
     * and "500" gives "5.0". Any text that Double.valueOf rejects, such as "12,5" with a comma or
     * null, is caught and returned unchanged.
     */
    public String getComissionTAECuotaFormatted(String value){
        try{
            double aux = Double.valueOf(value);
            aux=aux/100;
            // Concatenation uses Double.toString, which switches to exponent form from ten million
            // up: "1000000000" becomes 1.0E7.
            return aux+"";
        }catch(Exception e){
            return value;
        }
    }


    /**
     * ****************************************************************************************
     *                                                                                         *
     *  				Getter's y setter's                                                        *
     *                                                                                         *
     *  *****************************************************************************************
     */

    public String getResto() {
        return resto;
    }

    /**
     * The setters for the contracting fields are private, so only parseResponse fills them. The
     * resultadoOperacion setters further down are public.
     */
    private void setResto(String resto) {
        this.resto = resto;
    }


    /**
     * ****************************************************************************************
     *                                                                                         *
     *  				Getter's y setter's                                                        *
     *                                                                                         *
     *  *****************************************************************************************
     */

    public String getImporteAnticipo() {
        return importeAnticipo;
    }

    private void setImporteAnticipo(String importeAnticipo) {
        this.importeAnticipo = importeAnticipo;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getTipoInfo() {
        return tipoInfo;
    }

    private void setTipoInfo(String tipoInfo) {
        this.tipoInfo = tipoInfo;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getCoste() {
        return coste;
    }

    private void setCoste(String coste) {
        this.coste = coste;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getImporteAbonado() {
        return importeAbonado;
    }

    private void setImporteAbonado(String importeAbonado) {
        this.importeAbonado = importeAbonado;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getFormaPago() {
        return formaPago;
    }

    private void setFormaPago(String formaPago) {
        this.formaPago = formaPago;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getCuota() {
        return cuota;
    }

    /**
     * Stores the value already divided by 100, so getCuota returns the scaled text, not the raw
     * reply value.
     */
    private void setCuota(String cuota) {
        this.cuota = getComissionTAECuotaFormatted(cuota);
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getTipoInteres() {
        return tipoInteres;
    }

    private void setTipoInteres(String tipoInteres) {
        this.tipoInteres = tipoInteres;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getTae() {
        return tae;
    }

    /**
     * The same division by 100 as cuota applies to tae.
     */
    private void setTae(String tae) {
        this.tae = getComissionTAECuotaFormatted(tae);
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getNprestamo() {
        return nprestamo;
    }

    private void setNprestamo(String nprestamo) {
        this.nprestamo = nprestamo;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getComision() {
        return comision;
    }

    /**
     * comision is also stored divided by 100.
     */
    private void setComision(String comision) {
        this.comision = getComissionTAECuotaFormatted(comision);
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getComercio() {
        return comercio;
    }

    public void setComercio(String comercio) {
        this.comercio = comercio;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getFechaOperacion() {
        return fechaOperacion;
    }

    public void setFechaOperacion(String fechaOperacion) {
        this.fechaOperacion = fechaOperacion;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getIdentificadorRTS() {
        return identificadorRTS;
    }

    public void setIdentificadorRTS(String identificadorRTS) {
        this.identificadorRTS = identificadorRTS;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				Getter's y setter's
     *
     *  *****************************************************************************************
     */
    public String getPedido() {
        return pedido;
    }

    public void setPedido(String pedido) {
        this.pedido = pedido;
    }

    /**
     *
     * ****************************************************************************************
     *
     *  				FUNCIONES PROTEGIDAS DE PAQUETE
     *
     *  *****************************************************************************************
     */
    protected RedCLSCrediTPVContratacionResponse(Parcel in) {
        // The base data must be read first because writeToParcel writes it first; the subclass
        // fields follow in their written order.
        super(in);
        readFromParcel(in);
    }

    protected RedCLSCrediTPVContratacionResponse(RedCLSProcesoErroneoException ex) {

        // No reply fields are set here, so every getter of this class returns null and only the
        // base class's error data is meaningful.
        super(ex);
    }

    protected RedCLSCrediTPVContratacionResponse(String rawResponse) {

        // parseResponse reads the text back through getResponse(), so the base constructor must
        // have stored it before the next call.
        super(rawResponse);
        parseResponse();
    }

    /**
     * Looks only at the direct children of the root element and, for the two known container
     * names, at their direct children. Names are compared ignoring case, and deeper nesting is
     * never read.
     */
    private void parseResponse() {

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            // getBytes uses the platform default charset. A parse failure jumps to the outer
            // catch, which sets status 1021.
            Document doc = dBuilder.parse(new ByteArrayInputStream(getResponse().getBytes()));
            // The root element's own name is never checked; only its children are dispatched on.
            NodeList listOfkos = doc.getDocumentElement().getChildNodes();
            for(int s=0; s<listOfkos.getLength(); s++){
                Node firstCodNode = listOfkos.item(s);
                if(firstCodNode.getNodeName().equalsIgnoreCase("respuestaContratacion")){
                    NodeList listOfRespCont = listOfkos.item(s).getChildNodes();
                    for(int x=0; x<listOfRespCont.getLength(); x++){
                        Node firstCodNode2 = listOfRespCont.item(x);
                        // A Denegada child marks a denial whose text should be a numeric status.
                        // For example, "190" gives status 190 and the message "Transacción
                        // denegada 190", while non-numeric text replaces both with the generic
                        // message and 1021.
                        if(firstCodNode2.getNodeName().equalsIgnoreCase("Denegada")){
                            setMsgKO("Transacción denegada " + RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
                            try{
                                setStatus(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(firstCodNode2)));
                            }catch(Exception e){
                                setMsgKO("La respuesta del servidor contiene un error");
                                setStatus(1021);
                            }
						}
						// This chain starts with a plain if, so it runs after the Denegada check
						// as well. A Denegada node matches none of these names.
						if(firstCodNode2.getNodeName().equalsIgnoreCase("importeAnticipo")){
							setImporteAnticipo(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("tipoInfo")){
							setTipoInfo(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("coste")){
							setCoste(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("importeAbonado")){
							setImporteAbonado(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("formaPago")){
							setFormaPago(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("cuota")){
							setCuota(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("tipoInteres")){
							setTipoInteres(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("tae")){
							setTae(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("nprestamo")){
							setNprestamo(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("comision")){
							setComision(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
                        else if(firstCodNode2.getNodeName().equalsIgnoreCase("resto")){
                            setResto(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
                        }
                    }
                }else if(firstCodNode.getNodeName().equalsIgnoreCase("resultadoOperacion")){
					NodeList listOfRespCont = listOfkos.item(s).getChildNodes();
					for(int x=0; x<listOfRespCont.getLength(); x++){
						Node firstCodNode2 = listOfRespCont.item(x);
						if(firstCodNode2.getNodeName().equalsIgnoreCase("resultado")){
							setResultado(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("estado")){
							setEstado(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("comercio") || firstCodNode2.getNodeName().equalsIgnoreCase("comecio")){
							setComercio(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("terminal")){
							setTerminal(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("fechaOperacion")){
							setFechaOperacion(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("identificadorRTS")){
							setIdentificadorRTS(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
						else if(firstCodNode2.getNodeName().equalsIgnoreCase("pedido")){
							setPedido(RedCLSXmlParser.secureGetNodeValue(firstCodNode2));
						}
					}
				}else if(firstCodNode.getNodeName().equalsIgnoreCase("Error")){
					// Replaces listOfkos with the Error element's children. The break at the end
					// of this branch stops the outer loop, so it never continues over the replaced
					// list.
					listOfkos = listOfkos.item(s).getChildNodes();
					String codigoErr = "";
					String mensaje="";

					for(int ss=0; ss<listOfkos.getLength(); ss++){

						Node errNoFirstCodNode = listOfkos.item(ss);

						if(errNoFirstCodNode.getNodeName().equalsIgnoreCase("codigo")){
							codigoErr = RedCLSXmlParser.secureGetNodeValue(errNoFirstCodNode);
						}else if(errNoFirstCodNode.getNodeName().equalsIgnoreCase("mensaje")){
							mensaje = RedCLSXmlParser.secureGetNodeValue(errNoFirstCodNode);
						}

					}
					// A numeric codigo becomes the status directly. Any other text, including an
					// empty one when codigo is missing, is looked up as an error name through
					// RedCLSErrorCodes.
					try{
						setStatus(Integer.parseInt(codigoErr));
					}catch(NumberFormatException e){
						setStatus(RedCLSErrorCodes.getErrorCodeFromName(codigoErr));
					}
					// The message is set even when mensaje was missing and is still the empty
					// string.
					setMsgKO(mensaje);
					break;
				}
			else{
				// Any other top-level child sets the generic error and 1021, but the loop goes on.
				// A later Denegada or Error child can therefore still replace the status and
				// message.
				Log.e(logTag,"Unexpected structure in XML - No encountered: respuestaContratacion");
				setMsgKO("La respuesta del servidor contiene un error");
				setStatus(1021);
			}
		}

        } catch (Exception e) {
            // Any exception from creating the builder or from parsing ends the walk. Fields
            // already set keep their values while the status becomes 1021.
            Log.e(logTag, "Exception in parse response: "+e.getLocalizedMessage());
            setMsgKO("La respuesta del servidor contiene un error");
            setStatus(1021);
        }

    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // A new field must be written here and read in readFromParcel at the same position.
        // Otherwise every later string is read into the wrong field.
        super.writeToParcel(out, i);
        out.writeString(importeAnticipo);
        out.writeString(tipoInfo);
        out.writeString(coste);
        out.writeString(importeAbonado);
        out.writeString(formaPago);
        out.writeString(cuota);
        out.writeString(tipoInteres);
        out.writeString(tae);
        out.writeString(nprestamo);
        out.writeString(comision);
        out.writeString(resto);
        out.writeString(resultado);
        out.writeString(estado);
        out.writeString(comercio);
        out.writeString(terminal);
        out.writeString(fechaOperacion);
        out.writeString(identificadorRTS);
        out.writeString(pedido);
    }

    /**
     * Assigns the fields directly, bypassing the setters, so cuota, tae and comision are not
     * divided by 100 a second time.
     */
    private void readFromParcel(Parcel in){
        importeAnticipo = in.readString();
        tipoInfo = in.readString();
        coste = in.readString();
        importeAbonado = in.readString();
        formaPago = in.readString();
        cuota = in.readString();
        tipoInteres = in.readString();
        tae = in.readString();
        nprestamo = in.readString();
        comision = in.readString();
        resto = in.readString();
        resultado = in.readString();
        estado = in.readString();
        comercio = in.readString();
        terminal = in.readString();
        fechaOperacion = in.readString();
        identificadorRTS = in.readString();
        pedido = in.readString();
    }

    /**
     * Android looks up this static field to recreate instances from a Parcel. newArray supports
     * typed arrays of this class.
     */
    public static final Parcelable.Creator<RedCLSCrediTPVContratacionResponse> CREATOR = new Parcelable.Creator<RedCLSCrediTPVContratacionResponse>() {
        public RedCLSCrediTPVContratacionResponse createFromParcel(Parcel in) {
            return new RedCLSCrediTPVContratacionResponse(in);
        }

        public RedCLSCrediTPVContratacionResponse[] newArray(int size) {
            return new RedCLSCrediTPVContratacionResponse[size];
        }
    };

    @Override
    public String toString() {
        // Lists all eighteen reply fields, then the base class's error message and status, so
        // error responses also show their fields as null.
        final StringBuffer sb = new StringBuffer("RedCLSCrediTPVSimulacionResponse{");
        sb.append("importeAnticipo='").append(importeAnticipo).append('\'');
        sb.append(", tipoInfo='").append(tipoInfo).append('\'');
        sb.append(", coste='").append(coste).append('\'');
        sb.append(", importeAbonado='").append(importeAbonado).append('\'');
        sb.append(", formaPago='").append(formaPago).append('\'');
        sb.append(", cuota='").append(cuota).append('\'');
        sb.append(", tipoInteres='").append(tipoInteres).append('\'');
        sb.append(", tae='").append(tae).append('\'');
        sb.append(", nprestamo='").append(nprestamo).append('\'');
        sb.append(", comision='").append(comision).append('\'');
        sb.append(", resto='").append(resto).append('\'');
        sb.append(", resultado='").append(resultado).append('\'');
        sb.append(", estado='").append(estado).append('\'');
        sb.append(", comercio='").append(comercio).append('\'');
        sb.append(", terminal='").append(terminal).append('\'');
        sb.append(", fechaOperacion='").append(fechaOperacion).append('\'');
        sb.append(", identificadorRTS='").append(identificadorRTS).append('\'');
        sb.append(", pedido='").append(pedido).append('\'');
        sb.append(",ERROR MSG: '").append(getMsgKO()).append('\'');
        sb.append(",ERROR STATUS: '").append(getStatus()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
