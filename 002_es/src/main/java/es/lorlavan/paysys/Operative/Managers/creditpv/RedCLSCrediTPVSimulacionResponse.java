/*
 * Turns the XML reply of a CrediTPV simulation into a response object whose status and error
 * message live in the superclass. The String constructor hands the text to the superclass and then
 * runs parseResponse. parseResponse looks at the first child of the root element and fills the
 * eleven fields through private setters, or sets the status and msgKO for a denial, an Error block
 * or an unexpected reply. Three setters store cuota, tae and comision already divided by 100. The
 * object moves between Android components as a Parcelable: the superclass part is written first,
 * then the fields in a fixed order that readFromParcel replays.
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

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RedCLSCrediTPVSimulacionResponse extends RedCLSGenericOperativeResponse implements Parcelable {
    /**
     * Runtime class name, used only as the tag for the Log.e calls in parseResponse.
     */
    private String className = this.getClass().getName();

    /**
     * Only this field has an explicit null initialiser, but every field starts as null. A field
     * stays null when the reply lacks its element or when the exception constructor is used.
     */
    private String importeAnticipo = null;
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
     * Parses valor as a double, divides it by 100 and returns Java's default double text, so
     * "1250" gives "12.5" and "500" gives "5.0". Any failure, such as a null or non-numeric value,
     * is caught and valor is returned unchanged.
     */
    public String getComissionTAECuotaFormatted(String valor) {
        try {
            double number = Double.valueOf(valor) / 100;
            return number + "";
        } catch (Exception e) {
            return valor;
        }
    }

    public String getResto() {
        return resto;
    }

    /**
     * The setters are private, so only parseResponse fills the fields through them; restoring from
     * a Parcel assigns the fields directly instead.
     */
    private void setResto(String resto) {
        this.resto = resto;
    }

    public String getImporteAnticipo() {
        return importeAnticipo;
    }

    private void setImporteAnticipo(String importeAnticipo) {
        this.importeAnticipo = importeAnticipo;
    }

    public String getTipoInfo() {
        return tipoInfo;
    }

    private void setTipoInfo(String tipoInfo) {
        this.tipoInfo = tipoInfo;
    }

    public String getCoste() {
        return coste;
    }

    private void setCoste(String coste) {
        this.coste = coste;
    }

    public String getImporteAbonado() {
        return importeAbonado;
    }

    private void setImporteAbonado(String importeAbonado) {
        this.importeAbonado = importeAbonado;
    }

    public String getFormaPago() {
        return formaPago;
    }

    private void setFormaPago(String formaPago) {
        this.formaPago = formaPago;
    }

    public String getCuota() {
        return cuota;
    }

    private void setCuota(String cuota) {
        // Stores the converted text, so getCuota never returns the raw reply value: "1250" is kept
        // as "12.5".
        this.cuota = getComissionTAECuotaFormatted(cuota);
    }

    public String getTipoInteres() {
        return tipoInteres;
    }

    private void setTipoInteres(String tipoInteres) {
        this.tipoInteres = tipoInteres;
    }

    public String getTae() {
        return tae;
    }

    private void setTae(String tae) {
        // Same conversion as cuota: a tae of "350" is stored as "3.5".
        this.tae = getComissionTAECuotaFormatted(tae);
    }

    public String getNprestamo() {
        return nprestamo;
    }

    private void setNprestamo(String nprestamo) {
        this.nprestamo = nprestamo;
    }

    public String getComision() {
        return comision;
    }

    private void setComision(String comision) {
        // comision is divided by 100 in the same way before it is stored.
        this.comision = getComissionTAECuotaFormatted(comision);
    }

    /**
     * The superclass reads its part of the parcel first, then readFromParcel reads this class's
     * fields in the order writeToParcel wrote them.
     */
    protected RedCLSCrediTPVSimulacionResponse(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    /**
     * Only the superclass state is taken from the exception; no parsing happens and every
     * simulation field stays null.
     */
    protected RedCLSCrediTPVSimulacionResponse(RedCLSProcesoErroneoException e) {
        super(e);
    }

    /**
     * Parsing must come after super(response), because parseResponse reads the text back through
     * getResponse().
     */
    protected RedCLSCrediTPVSimulacionResponse(String response) {
        super(response);
        parseResponse();
    }

    /**
     * Never throws to the caller: any failure ends in the outer catch with status 1021 and a
     * generic error message.
     */
    private void parseResponse() {

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        try {
            // The reply text is turned into bytes with the platform default charset and parsed
            // into a DOM tree.
            Document document = f.newDocumentBuilder().parse(new ByteArrayInputStream(this.getResponse().getBytes()));
            Node tPV = document.getDocumentElement();

            // Only the first child of the root decides the branch: respuestaSimulacion, Error, or
            // anything else. DOM keeps whitespace as #text nodes, so a line break right after the
            // root tag sends the reply to the final else branch.
            NodeList resp = tPV.getChildNodes();
            //Check if respuestaSimulacion exists
            if (resp.item(0).getNodeName().equalsIgnoreCase("respuestaSimulacion")) {
                NodeList respSim = resp.item(0).getChildNodes();
                // Children are matched by name, ignoring case. Unknown names are skipped, and a
                // repeated name overwrites the earlier value.
                for (int i = 0; i < respSim.getLength(); i++) {
                    Node node = respSim.item(i);
                    // Denegada is a separate if, outside the chain below, so the loop still
                    // collects the other fields after a denial. Its text becomes both the message
                    // and the status: "190" gives status 190. Non-numeric text replaces the
                    // message and sets status 1021.
                    if (node.getNodeName().equalsIgnoreCase("Denegada")) {
                        setMsgKO("Transacción denegada " + RedCLSXmlParser.secureGetNodeValue(node));
                        try {
                            setStatus(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(node)));
                        } catch (Exception e) {
                            setMsgKO("La respuesta del servidor contiene un error");
                            setStatus(1021);
                        }
                    }
                    if (node.getNodeName().equalsIgnoreCase("importeAnticipo")) {
                        this.setImporteAnticipo(RedCLSXmlParser.secureGetNodeValue(node));
                    } else if (node.getNodeName().equalsIgnoreCase("tipoInfo")) {
                        this.setTipoInfo(RedCLSXmlParser.secureGetNodeValue(node));
                    } else if (node.getNodeName().equalsIgnoreCase("coste")) {
                        this.setCoste(RedCLSXmlParser.secureGetNodeValue(node));
                    } else if (node.getNodeName().equalsIgnoreCase("importeAbonado")) {
                        this.setImporteAbonado(RedCLSXmlParser.secureGetNodeValue(node));
                    } else if (node.getNodeName().equalsIgnoreCase("formaPago")) {
                        this.setFormaPago(RedCLSXmlParser.secureGetNodeValue(node));
                    } else if (node.getNodeName().equalsIgnoreCase("cuota")) {
                        this.setCuota(RedCLSXmlParser.secureGetNodeValue(node));
                    } else if (node.getNodeName().equalsIgnoreCase("tipoInteres")) {
                        this.setTipoInteres(RedCLSXmlParser.secureGetNodeValue(node));
                    } else if (node.getNodeName().equalsIgnoreCase("tae")) {
                        this.setTae(RedCLSXmlParser.secureGetNodeValue(node));
                    } else if (node.getNodeName().equalsIgnoreCase("nprestamo")) {
                        this.setNprestamo(RedCLSXmlParser.secureGetNodeValue(node));
                    } else if (node.getNodeName().equalsIgnoreCase("comision")) {
                        this.setComision(RedCLSXmlParser.secureGetNodeValue(node));
                    } else if (node.getNodeName().equalsIgnoreCase("resto")) {
                        this.setResto(RedCLSXmlParser.secureGetNodeValue(node));
                    }
                }
            } else if (resp.item(0).getNodeName().equalsIgnoreCase("Error")){
                // codigo and mensaje may come in any order. If codigo is missing, numError stays
                // empty, parseInt fails, and the empty string goes to the name lookup.
                NodeList msgError = resp.item(0).getChildNodes();
                String numError = "";
                String descError = "";
                for (int i=0; i < msgError.getLength(); i++) {
                    Node node = msgError.item(i);
                    if (node.getNodeName().equalsIgnoreCase("codigo")) {
                        numError = RedCLSXmlParser.secureGetNodeValue(node);
                    } else if (node.getNodeName().equalsIgnoreCase("mensaje")) {
                        descError = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                }
                try {
                    // A numeric code is used as the status directly; otherwise the code text is
                    // treated as a name and mapped through RedCLSErrorCodes.
                    setStatus(Integer.parseInt(numError));
                }
                catch (NumberFormatException ex) {
                    setStatus(RedCLSErrorCodes.getErrorCodeFromName(numError));
                }
                setMsgKO(descError);
            } else {
                // The root's first child is neither expected element, so the reply is logged and
                // reported as status 1021.
                Log.e(className, "Unexpected structure in XML - No encountered: respuestaSimulacion");
                setMsgKO("La respuesta del servidor contiene un error");
                setStatus(1021);
            }
        } catch (Exception ex) {
            // Parser errors, malformed XML and a root with no children (item(0) is null) all end
            // here as status 1021.
            Log.e(className, "Exception in parse response: " + ex.getLocalizedMessage());
            setMsgKO("La respuesta del servidor contiene un error");
            setStatus(1021);
        }
    }


    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass must write first because the Parcel constructor lets super(in) read
        // first. The eleven strings after it must keep the same order as in readFromParcel.
        super.writeToParcel(dest, flags);
        dest.writeString(this.importeAnticipo);
        dest.writeString(this.tipoInfo);
        dest.writeString(this.coste);
        dest.writeString(this.importeAbonado);
        dest.writeString(this.formaPago);
        dest.writeString(this.cuota);
        dest.writeString(this.tipoInteres);
        dest.writeString(this.tae);
        dest.writeString(this.nprestamo);
        dest.writeString(this.comision);
        dest.writeString(this.resto);

    }

    /**
     * Assigns the fields directly rather than through the setters, so cuota, tae and comision,
     * already divided when parsed, are not divided a second time.
     */
    private void readFromParcel(Parcel in) {
        this.importeAnticipo = in.readString();
        this.tipoInfo = in.readString();
        this.coste = in.readString();
        this.importeAbonado = in.readString();
        this.formaPago = in.readString();
        this.cuota = in.readString();
        this.tipoInteres = in.readString();
        this.tae = in.readString();
        this.nprestamo = in.readString();
        this.comision = in.readString();
        this.resto = in.readString();

    }

    /**
     * Parcelable needs this to rebuild instances; createFromParcel goes through the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<RedCLSCrediTPVSimulacionResponse> CREATOR = new Parcelable.Creator<RedCLSCrediTPVSimulacionResponse>() {
        @Override
        public RedCLSCrediTPVSimulacionResponse createFromParcel(Parcel source) {
            return new RedCLSCrediTPVSimulacionResponse(source);
        }

        @Override
        public RedCLSCrediTPVSimulacionResponse[] newArray(int size) {
            return new RedCLSCrediTPVSimulacionResponse[size];
        }
    };

    @Override
    public String toString() {
        // Appends the superclass message and status, so one log line shows both the simulation
        // values and any error.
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
        sb.append(",ERROR MSG: '").append(this.getMsgKO()).append('\'');
        sb.append(",ERROR STATUS: '").append(this.getStatus()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
