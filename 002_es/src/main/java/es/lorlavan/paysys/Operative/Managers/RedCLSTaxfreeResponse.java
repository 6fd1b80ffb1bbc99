/*
 * Holds the reply to a tax-free request and is built either from the service's XML or from
 * explicit values. The String constructor passes the raw reply to RedCLSGenericOperativeResponse,
 * and parseResponse then reads it back through getResponse(). Parsing fills the merchant, invoice,
 * amount and product fields, or sets status 45 and an error message when the reply reports an
 * error or cannot be parsed. Parcelable support lets the object travel in an Android Parcel:
 * writeToParcel and readFromParcel must list the fields in the same order, after the parent
 * class's own data.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RedCLSTaxfreeResponse extends RedCLSGenericOperativeResponse implements Parcelable {

    //**** Atributos parseados de la respuesta
    private String factura, identificadorRTS, fechaOperacion, horaOperacion, baseImponible,
            cuota, importe, comisionIva, importeDevolver, paisTitular, comercio, terminal, nombre_comercio, direccion, localidad,
            provincia, codPostal, cif, timestamp, firma;
    /**
     * Never null after the String or Parcel constructors, because this initializer runs after
     * super(...) and before parseResponse or readFromParcel fill it; the value constructors
     * replace it with whatever list they are given.
     */
    private List<RedCLSTaxfreeProduct> products = new ArrayList<>();

    //********** CONSTRUCTORES
    public RedCLSTaxfreeResponse(String response) {
        // The parent must store the raw reply first, because parseResponse reads it back with
        // getResponse().
        super(response);
        parseResponse();
    }

    /**
     * Leaves every text field null and products empty; RedCLSTaxfreeManager starts from this
     * object and fills in only the status and message when the request fails.
     */
    public RedCLSTaxfreeResponse() {
    }

    /**
     * Stores every value as given, including the products list reference; timestamp and firma stay
     * null because this form has no parameters for them.
     */
    public RedCLSTaxfreeResponse(String comercio, String terminal, String nombre_comercio, String direccion, String localidad, String provincia,
                                 String codPostal, String cif,
                                 String factura, String identificadorRTS,
                                 String fechaOperacion, String horaOperacion,
                                 String baseImponible, String cuota, String importe,
                                 String comisionIva, String importeDevolver,
                                 String paisTitular,
                                 List<RedCLSTaxfreeProduct> products) {
        super();
        this.comercio = comercio;
        this.terminal = terminal;
        this.nombre_comercio = nombre_comercio;
        this.direccion = direccion;
        this.localidad = localidad;
        this.provincia = provincia;
        this.codPostal = codPostal;
        this.cif = cif;
        this.factura = factura;
        this.fechaOperacion = fechaOperacion;
        this.identificadorRTS = identificadorRTS;
        this.horaOperacion = horaOperacion;
        this.baseImponible = baseImponible;
        this.cuota = cuota;
        this.importe = importe;
        this.comisionIva = comisionIva;
        this.importeDevolver = importeDevolver;
        this.paisTitular = paisTitular;
        this.products = products;

    }

    /**
     * The parent reads its part of the Parcel first, matching writeToParcel, which writes the
     * parent's data before this class's fields.
     */
    protected RedCLSTaxfreeResponse(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    /**
     * Same as the full constructor, with direccion and horaOperacion set to empty strings.
     */
    public RedCLSTaxfreeResponse(String comercio, String terminal, String nombre_comercio,
                                 String localidad, String provincia,
                                 String codPostal, String cif,
                                 String factura, String identificadorRTS,
                                 String fechaOperacion,
                                 String baseImponible, String cuota,
                                 String importe, String comisionIva,
                                 String importeDevolver,
                                 String paisTitular, List<RedCLSTaxfreeProduct> products) {
        this(comercio,terminal,nombre_comercio,"",
                localidad, provincia, codPostal,
                cif,
                factura,identificadorRTS,
                fechaOperacion,"",
                baseImponible,cuota,
                importe,comisionIva,
                importeDevolver,
                paisTitular,products);

    }

    /**
     * Walks the children of the single resultadoOperacion element under the root and copies each
     * known element's text into the field of the same name, matched case-insensitively. A repeated
     * element overwrites the earlier value, and unknown elements are skipped. Any exception,
     * including malformed XML, ends in status 45 with the exception text in msgKO.
     */
    private void parseResponse (){
        this.products = new ArrayList<RedCLSTaxfreeProduct>();
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // evitar la resolucion de entidades externas
        try {
            // Refusing DOCTYPE declarations blocks external entities; a parser that does not know
            // this feature throws, and entity expansion is turned off instead.
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            builderFactory.setExpandEntityReferences(false);
        }
        DocumentBuilder builder = null;
        try {
            builder = builderFactory.newDocumentBuilder();
            // The reply text is encoded with the platform default charset before parsing.
            Document xmlDoc = builder.parse(new ByteArrayInputStream(this.getResponse().getBytes()));

            Element rootElement = xmlDoc.getDocumentElement();
            NodeList nodesRespuesta = rootElement.getChildNodes();

            // Requires exactly one child under the root, named resultadoOperacion. Whitespace text
            // between elements counts as a child, so
            // <r><resultadoOperacion>…</resultadoOperacion></r> passes, but the same with a
            // newline before the inner element goes to the else branch.
            if (nodesRespuesta.getLength()==1 && nodesRespuesta.item(0).getNodeName().equalsIgnoreCase("resultadoOperacion")) {
                NodeList nodesRespuestaPeticion = nodesRespuesta.item(0).getChildNodes();

                for (int i = 0 ; i< nodesRespuestaPeticion.getLength() ; ++i) {
                    Node node = nodesRespuestaPeticion.item(i);
                    // mensaje and codigo are tested outside the else-if chain below; any codigo
                    // element sets status 45 whatever its value, and mensaje fills msgKO.
                    if (node.getNodeName().equalsIgnoreCase("mensaje")) {
                        setMsgKO(RedCLSXmlParser.secureGetNodeValue(node));
                    }
                    if (node.getNodeName().equalsIgnoreCase("codigo")) {
                        setStatus(45);
                    }
                    // Only one field is set per child, and values stay text:
                    // <importe>10.00</importe> stores "10.00" in importe with no number parsing.
                    if (node.getNodeName().equalsIgnoreCase("comercio")) {
                        comercio = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("terminal")) {
                        terminal = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("nombre_comercio")) {
                        nombre_comercio = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("direccion")) {
                        direccion = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("localidad")) {
                        localidad = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("provincia")) {
                        provincia = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("codPostal")) {
                        codPostal = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("cif")) {
                        cif = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("factura")) {
                        factura = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("identificadorRTS")) {
                        identificadorRTS = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("fechaOperacion")) {
                        fechaOperacion = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("horaOperacion")) {
                        horaOperacion = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("baseImponible")) {
                        baseImponible = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("cuota")) {
                        cuota = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("importe")) {
                        importe = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("comisionIva")) {
                        comisionIva = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("importeDevolver")) {
                        importeDevolver = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("paisTitular")) {
                        paisTitular = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("timestamp")) {
                        // timestamp and firma are parsed but have no getters and are not written
                        // to the Parcel; toString is the only place they appear.
                        timestamp = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("firma")) {
                        firma = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                    else if (node.getNodeName().equalsIgnoreCase("producto")) {
                        NamedNodeMap attributes = node.getAttributes();
                        String descripcion = "";
                        String cantidad = "";
                        String iva = "";
                        int attrCount = attributes.getLength();
                        for (int j=0; j<attrCount;j++){
                            Attr attrib = (Attr) attributes.item(j);
                            String name = attrib.getNodeName();
                            if (name.equalsIgnoreCase("descripcion")) {
                                descripcion = attrib.getNodeValue();
                            }
                            else if (name.equalsIgnoreCase("cantidad")) {
                                cantidad = attrib.getNodeValue();
                            }
                            else if (name.equalsIgnoreCase("iva")) {
                                iva = attrib.getNodeValue();
                            }
                        }
                        products.add(new RedCLSTaxfreeProduct(descripcion, cantidad, iva, RedCLSXmlParser.secureGetNodeValue(node)));
                    }
                }
            } else {
                // If the root has no children, item(0) returns null and this call throws, which
                // the catch below turns into status 45.
                if (nodesRespuesta.item(0).getNodeName().equalsIgnoreCase("Error")) {
                    // An Error element carries mensaje and codigo children, which are read the
                    // same way as in a normal reply.
                    NodeList nodesError = nodesRespuesta.item(0).getChildNodes();
                    for (int i = 0 ; i< nodesError.getLength() ; ++i) {
                        Node node = nodesError.item(i);
                        if (node.getNodeName().equalsIgnoreCase("mensaje")) {
                            setMsgKO(RedCLSXmlParser.secureGetNodeValue(node));
                        }
                        if (node.getNodeName().equalsIgnoreCase("codigo")) {
                            setStatus(45);
                        }
                    }
                }
                // Written whenever the reply lacks the single resultadoOperacion child, even after
                // an Error element has been read.
                Log.e("RedCLSTaxfreeResponse","Unexpected structure in XML - No encountered:resultadoOperacion");
            }


        } catch (Exception e) {
            // Catches every exception from building, parsing or walking the document, so a bad
            // reply gives a response with status 45 instead of an exception; fields set before the
            // failure keep their values.
            setStatus(45);
            setMsgKO("Exception in parse response: " + e.getLocalizedMessage());
            Log.e("RedCLSTaxfreeResponse","Exception in parse response: " + e.getLocalizedMessage());
        }

    }

    /**
     * Products are concatenated with no separator, and the list follows firma directly as
     * ...firma='x'PRODUCTOS= followed by the products and a closing brace; a null products list
     * throws here.
     */
    @Override
    public String toString() {
        String productosString = "";
        for (RedCLSTaxfreeProduct product : products) {
            productosString += product.toString();
        }
        return "RedCLSTaxfreeResponse{" +
                "comercio='" + comercio + '\'' +
                ", terminal='" + terminal + '\'' +
                ", factura='" + factura + '\'' +
                ", identificadorRTS='" + identificadorRTS + '\'' +
                ", fechaOperacion='" + fechaOperacion + '\'' +
                ", horaOperacion='" + horaOperacion + '\'' +
                ", baseImponible='" + baseImponible + '\'' +
                ", cuota='" + cuota + '\'' +
                ", importe='" + importe + '\'' +
                ", comisionIva='" + comisionIva + '\'' +
                ", importeDevolver='" + importeDevolver + '\'' +
                ", paisTitular='" + paisTitular + '\'' +
                ", nombre_comercio='" + nombre_comercio + '\'' +
                ", direccion='" + direccion + '\'' +
                ", localidad='" + localidad + '\'' +
                ", provincia='" + provincia + '\'' +
                ", codPostal='" + codPostal + '\'' +
                ", cif='" + cif + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", firma='" + firma + '\'' +
                'P' +
                "RODUCTOS= " + productosString +
                '}';
    }

    public String getFactura() {
        return factura;
    }

    public String getIdentificadorRTS() {
        return identificadorRTS;
    }

    public String getFechaOperacion() {
        return fechaOperacion;
    }

    public String getHoraOperacion() {
        return horaOperacion;
    }

    public String getBaseImponible() {
        return baseImponible;
    }

    public String getCuota() {
        return cuota;
    }

    public String getImporte() {
        return importe;
    }

    public String getComisionIva() {
        return comisionIva;
    }

    public String getImporteDevolver() {
        return importeDevolver;
    }

    public String getPaisTitular() {
        return paisTitular;
    }

    public String getNombre_comercio() {
        return nombre_comercio;
    }

    public String getLocalidad() {
        return localidad;
    }

    public String getProvincia() {
        return provincia;
    }

    public String getCodPostal() {
        return codPostal;
    }

    public List<RedCLSTaxfreeProduct> getProducts() {
        return products;
    }

    public String getComercio() {
        return comercio;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getCif() {
        return cif;
    }

    public void setCif(String cif) {
        this.cif = cif;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    /**
     * 0 means the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the parent's data, then 18 strings and the product list. timestamp and firma are not
     * written, so an object rebuilt from the Parcel has them null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeString(this.getComercio());
        dest.writeString(this.getTerminal());
        dest.writeString(this.getNombre_comercio());
        dest.writeString(this.getDireccion());
        dest.writeString(this.getLocalidad());
        dest.writeString(this.getProvincia());
        dest.writeString(this.getCodPostal());
        dest.writeString(this.getCif());
        dest.writeString(this.getFactura());
        dest.writeString(this.getFechaOperacion());
        dest.writeString(this.getHoraOperacion());
        dest.writeString(this.getBaseImponible());
        dest.writeString(this.getCuota());
        dest.writeString(this.getImporte());
        dest.writeString(this.getComisionIva());
        dest.writeString(this.getImporteDevolver());
        dest.writeString(this.getPaisTitular());
        dest.writeString(this.getIdentificadorRTS());
        // Each product must be a type that Parcel.writeList can write; readList reads it back with
        // this class's class loader.
        dest.writeList(this.getProducts());

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving or adding a field in one
     * method without the other shifts every later value.
     */
    private void readFromParcel (Parcel in){
        this.comercio = in.readString();
        // Goes through the setters for terminal, direccion and cif, which only assign, so the
        // effect is the same as a direct assignment.
        this.setTerminal(in.readString());
        this.nombre_comercio = in.readString();
        this.setDireccion(in.readString());
        this.localidad = in.readString();
        this.provincia = in.readString();
        this.codPostal = in.readString();
        this.setCif(in.readString());
        this.factura = in.readString();
        this.fechaOperacion = in.readString();
        this.horaOperacion = in.readString();
        this.baseImponible = in.readString();
        this.cuota = in.readString();
        this.importe = in.readString();
        this.comisionIva = in.readString();
        this.importeDevolver = in.readString();
        this.paisTitular = in.readString();
        this.identificadorRTS = in.readString();
        // Appends into the list that the field initializer has just made empty, so the result
        // holds only the written products.
        in.readList(this.products,this.getClass().getClassLoader());
    }

    /**
     * Android looks up this static field to rebuild the object; createFromParcel goes through the
     * Parcel constructor, and newArray makes a typed array of the given size.
     */
    public static final Creator<RedCLSTaxfreeResponse> CREATOR = new Creator<RedCLSTaxfreeResponse>() {
        @Override
        public RedCLSTaxfreeResponse createFromParcel(Parcel source) {
            return new RedCLSTaxfreeResponse(source);
        }

        @Override
        public RedCLSTaxfreeResponse[] newArray(int size) {
            return new RedCLSTaxfreeResponse[size];
        }
    };

}
