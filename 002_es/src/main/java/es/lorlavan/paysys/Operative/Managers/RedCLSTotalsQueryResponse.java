/*
 * Parses the XML reply of a totals query into totals fields and makes the result parcelable. The
 * String constructor hands the text to the base class and then runs parseResponse. That method
 * takes one of three paths: a result node holding Turno elements fills the turnos list through
 * parseTurno, one holding Totales elements directly fills this object's own fields through
 * parseTotals, and an Error node sets a status and KO message. Both totals paths use parseGroup
 * for each group of operations. writeToParcel and readFromParcel must keep the same field order,
 * and both skip the group and total fields when the shift list has entries.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RedCLSTotalsQueryResponse extends RedCLSGenericOperativeResponse implements Parcelable{

	/* Variable que contiene el LOGTAG de la clase*/
	private String logTag = this.getClass().getName();

	/* Fecha en la que se realizan los totales*/
	private String date = null; 

	/* Moneda en la que se expresan los importes*/
	private String currency = null;

	/* Formato en el que se muestran los importes*/
	private String currencyFormat = null;

	/* Grupo de los totales de autorizaciones aceptadas*/
	private RedCLSTotalsGroup authorizations = null;

	/*Grupo de totales de las devoluciones*/
	private RedCLSTotalsGroup refunds = null;

	/* Grupo de totales de las Preautorizaciones*/
	private RedCLSTotalsGroup preauthorizations = null;

	/* Grupo de totales de las confirmaciones*/
	private RedCLSTotalsGroup confirmations = null;

	/* Total Importe Neto de todas las operaciones */
	
	private double netTotal = -1;	
	
	/* Total Importe descuentos de todas las operaciones */
	private double dtoTotal = -1;
	
	/**
	 * Holds one entry per Turno element. It is empty, not null, after parseResponse when the reply
	 * has no shifts, and null when the object comes from the exception or no-argument constructor.
	 */
	private List<RedCLSTotalsTurno> turnos;
		
	protected RedCLSTotalsQueryResponse(){}

	protected RedCLSTotalsQueryResponse(RedCLSProcesoErroneoException ex) {
		super(ex);
	}

	/**
	 * Parsing runs as soon as the base class has stored the text, so the getters are filled on
	 * return. Parse failures end up in the status and KO message rather than in a thrown
	 * exception.
	 */
	protected RedCLSTotalsQueryResponse(String response) {
		super(response);
		parseResponse();
	}

	/**
	 * The base constructor reads its part of the parcel first, so readFromParcel starts where the
	 * base fields end, matching writeToParcel, which calls super before writing its own fields.
	 */
	protected RedCLSTotalsQueryResponse(Parcel p) {
		super(p);
		readFromParcel(p);
	}

    /**
     * Metodo que se encarga de obtener los datos del XML resultante.
     */

    private void parseResponse() {
		// Created before parsing so that getTurnosList gives an empty list, not null, for flat,
		// error and unparsable replies.
		turnos = new ArrayList<RedCLSTotalsTurno>();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Se rechazan las declaraciones DOCTYPE si el parser lo permite
        try {
            // A parser that does not know this feature throws here; that is ignored and parsing
            // goes ahead.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder db;
        NodeList datosNodeList;



        try {
        	db = dbf.newDocumentBuilder();
            // getBytes encodes with the platform default charset.
            Document dom = db.parse(new ByteArrayInputStream(getResponse()
                    .getBytes()));

            // Valid replies have exactly one child under the root, named resultadoConsultaTotales
            // or Error. Any other count, including whitespace text beside that child, falls to the
            // generic communication error.
            datosNodeList = dom.getDocumentElement().getChildNodes();

            if(datosNodeList.getLength() == 1 && datosNodeList.item(0).getNodeName().equalsIgnoreCase("resultadoConsultaTotales")){ //comprobamos validez XML
                // hijos del nodo resultadoConsultaTotales
                NodeList children = datosNodeList.item(0).getChildNodes();

                // Si no es un turno, ya que encontramos directamente una etiqueta tipo Totales, llama al método existente con el nodeList completo
                if (children.item(0).getNodeName().equalsIgnoreCase("Turno")) {
                	
                	// Only the first child decides the branch. Once it is Turno, non-Turno
                	// siblings are skipped, and a shift with no Totales child adds no entry.
                	for (int i = 0; i < children.getLength(); i++){
                		if (children.item(i).getNodeName().equalsIgnoreCase("Turno")) {
                			
                			NodeList turno = children.item(i).getChildNodes();
                			
                			for (int j = 0; j < turno.getLength(); j++) {
                				
                				// parseTurno is called once, at the first Totales child. It
                				// reads every Totales in the shift, so each shift adds one
                				// entry.
                				if (turno.item(j).getNodeName().equalsIgnoreCase("Totales")) {
                					
                					// Entries are added in document order, so index 0 is the first
                					// Turno that has totals.
                					turnos.add(parseTurno(turno));  
                					break;
                				}
                			}
                		}
                	}
                                	
    			}else{
    			
                	// In a flat reply the values go onto this object and the turnos list stays
                	// empty.
                	parseTotals(children);

    			}
                    
            }else if (datosNodeList.getLength() == 1 && datosNodeList.item(0).getNodeName().equalsIgnoreCase("Error")){

                // Each field defaults to empty, so a missing one leaves a blank between
                // separators. For example, codigo X with no mensaje or descripcion gives "X :  :
                // ".
                String codigoError = "", mensajeError = "", descripcionError = "" ;
                NodeList camposList = datosNodeList.item(0).getChildNodes();
                
                for (int j = 0;j < camposList.getLength(); j++) {

                	Node campo = camposList.item(j);

					if (campo.getNodeName().equalsIgnoreCase("codigo")) {
								codigoError = RedCLSXmlParser.secureGetNodeValue(campo);
					} else if (campo.getNodeName().equalsIgnoreCase(
							"mensaje")) {
								mensajeError = RedCLSXmlParser.secureGetNodeValue(campo);
					} else if (campo.getNodeName().equalsIgnoreCase(
							"descripcion")) {
								descripcionError = RedCLSXmlParser.secureGetNodeValue(campo);
					}
                }

                // PAY022 gives status 521, SOAP-TPVPC0002 or TPV-PC0957 gives 33, and any other
                // code gives 1021. A missing codigo element leaves the code empty, so it also
                // gives 1021.
                if ("PAY022".equals(codigoError)) {
                    this.setStatus(521);
                }
                else if ("SOAP-TPVPC0002".equals(codigoError) || codigoError.equals("TPV-PC0957")) {
                    this.setStatus(33);
					this.setStatus(33);
                } else {
                    this.setStatus(1021);
                }

                this.setMsgKO(codigoError + " : " + mensajeError + " : " + descripcionError);

            }else{
                Log.e(logTag, "Unexpected structure in XML - No encountered:resultadoConsultaTotales");

                // Uses the same status and message as the catch below, so a caller cannot tell a
                // wrong structure from a parse exception by status alone.
                this.setStatus(1010);
                this.setMsgKO("Se ha producido un error en la comunicación con el webservice");
            }
        } catch (Exception e) {
            // Failures inside the try land here: malformed XML, a non-numeric codeNew, total or
            // brand count, or a missing total in parseTurno. Entries already added to turnos stay
            // in the list.
            Log.e(logTag, "Exception in parse response: "
                    + e.getLocalizedMessage());

            this.setStatus(1010);
            this.setMsgKO("Se ha producido un error en la comunicación con el webservice");
        }


    }
	
	
	// Recorre directamente las etiquetas Totales cuando la respuesta no contiene etiquetas Turno
	private void parseTotals(NodeList children) {
		
		// Every Totales child is read in turn, so when there are several, later values overwrite
		// earlier ones field by field.
		for (int k = 0; k < children.getLength(); k++) {

            if(children.item(k).getNodeName().equalsIgnoreCase("Totales")){
                NodeList subChildren = children.item(k).getChildNodes();

                for (int l = 0; l < subChildren.getLength(); l++) {

                    Node nodoChild = subChildren.item(l);

                    if(nodoChild.getNodeName().equalsIgnoreCase("fecha")){ //nodo Fecha
                        this.setDate(RedCLSXmlParser.secureGetNodeValue(nodoChild));
                    }else if(nodoChild.getNodeName().equalsIgnoreCase("moneda")){
                        this.setCurrency(RedCLSXmlParser.secureGetNodeValue(nodoChild));
                    }else if(nodoChild.getNodeName().equalsIgnoreCase("formato_moneda")){
                        this.setCurrencyFormat(RedCLSXmlParser.secureGetNodeValue(nodoChild));
                    }else if(nodoChild.getNodeName().equalsIgnoreCase("Autorizaciones")){

                        this.setAuthorizations(parseGroup(nodoChild));
                    }else if(nodoChild.getNodeName().equalsIgnoreCase("Devoluciones")){

                        this.setRefunds(parseGroup(nodoChild));
                    }else if(nodoChild.getNodeName().equalsIgnoreCase("codeNew")){
						// Overwrites any status already set. A non-numeric value throws
						// NumberFormatException, which parseResponse turns into status 1010.
						this.setStatus(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(nodoChild)));
					}else if(nodoChild.getNodeName().equalsIgnoreCase("PreAutorizaciones")){
						this.setPreauthorizations(parseGroup(nodoChild));
					}
					else if(nodoChild.getNodeName().equalsIgnoreCase("Confirmaciones")){
						this.setConfirmations(parseGroup(nodoChild));
					}else if(nodoChild.getNodeName().equalsIgnoreCase("total_neto")){
						// Goes through parseNetTotal. A total that is absent from the reply leaves
						// the -1 default.
						this.parseNetTotal(RedCLSXmlParser.secureGetNodeValue(nodoChild));
					}else if(nodoChild.getNodeName().equalsIgnoreCase("total_dto")){
							this.parseDtoTotal(RedCLSXmlParser.secureGetNodeValue(nodoChild));
                    }
                }

            }


        }


	}
			
		/**
		 * Builds one shift from every Totales child in the shift's node list. As in parseTotals, a
		 * later Totales overwrites earlier values in the same entry.
		 */
		private RedCLSTotalsTurno parseTurno(NodeList children) {
			
		RedCLSTotalsTurno turnoActual = new RedCLSTotalsTurno();
	
		for (int k = 0; k < children.getLength(); k++) {

            if(children.item(k).getNodeName().equalsIgnoreCase("Totales")){
                NodeList subChildren = children.item(k).getChildNodes();

                for (int l = 0; l < subChildren.getLength(); l++) {

                    Node nodoChild = subChildren.item(l);

                    if(nodoChild.getNodeName().equalsIgnoreCase("fecha")){ //nodo Fecha
                        turnoActual.setDate(RedCLSXmlParser.secureGetNodeValue(nodoChild));

                    }else if(nodoChild.getNodeName().equalsIgnoreCase("moneda")){

                        turnoActual.setCurrency(RedCLSXmlParser.secureGetNodeValue(nodoChild));
                    }else if(nodoChild.getNodeName().equalsIgnoreCase("formato_moneda")){

                        turnoActual.setCurrency_format(RedCLSXmlParser.secureGetNodeValue(nodoChild));

                    }else if(nodoChild.getNodeName().equalsIgnoreCase("Autorizaciones")){

                        turnoActual.setAuthorizations(parseGroup(nodoChild));

                    }else if(nodoChild.getNodeName().equalsIgnoreCase("Devoluciones")){

                        turnoActual.setRefunds(parseGroup(nodoChild));
                        
                    }else if(nodoChild.getNodeName().equalsIgnoreCase("PreAutorizaciones")){
                    	
                    	turnoActual.setPreauthorizations(parseGroup(nodoChild));
                    }
                    else if(nodoChild.getNodeName().equalsIgnoreCase("Confirmaciones")){
                    	
                    	turnoActual.setConfirmations(parseGroup(nodoChild));
                    }else if(nodoChild.getNodeName().equalsIgnoreCase("total_neto")){

                        // requireNonNull turns a missing text value into a NullPointerException.
                        // parseResponse catches it, which ends parsing with status 1010.
                        turnoActual.setNetTotal(Double.valueOf(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(nodoChild))));

                    }else if(nodoChild.getNodeName().equalsIgnoreCase("total_dto")){

                        turnoActual.setDtoTotal(Double.valueOf(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(nodoChild))));

                    }

                }

            }


        }
		return turnoActual;
	}
	
	/**
	 * Reads counts and amounts as strings, unconverted. A field absent from the node leaves its
	 * setter uncalled.
	 */
	private static RedCLSTotalsGroup parseGroup(Node nodo) {

		RedCLSTotalsGroup result = new RedCLSTotalsGroup();

		NodeList groupNodes = nodo.getChildNodes();
		for (int i = 0; i < groupNodes.getLength(); i++) {

			Node subNode = groupNodes.item(i);

			if (subNode.getNodeName().equalsIgnoreCase("autorizadas")) {

				result.setAuthorizedTransactions(RedCLSXmlParser.secureGetNodeValue(subNode));

			} else if (subNode.getNodeName().equalsIgnoreCase("denegadas")) {

				result.setRefusalsTransactions(RedCLSXmlParser.secureGetNodeValue(subNode));

			} else if (subNode.getNodeName().equalsIgnoreCase(
					"importe_autorizadas")) {

				result.setAmountAuthorizations(RedCLSXmlParser.secureGetNodeValue(subNode));

			} else if (subNode.getNodeName().equalsIgnoreCase("dto_autorizadas")) {

				result.setDtoAuthorizations(RedCLSXmlParser.secureGetNodeValue(subNode));

			} else if (subNode.getNodeName().equalsIgnoreCase("Marcas")) {

				// Each child of Marcas is one brand, and that child's element name becomes the
				// brand code.
				NodeList marcas = subNode.getChildNodes();
				List<RedCLSTotalsBrand> brands = new ArrayList<RedCLSTotalsBrand>();

				for (int l = 0; l < marcas.getLength(); l++) {

					Node marca = marcas.item(l);
					String code = marca.getNodeName();

					RedCLSTotalsBrand redCLSTotalsBrand = new RedCLSTotalsBrand(
							code);

					NodeList subnodos = marca.getChildNodes();
					for (int m = 0; m < subnodos.getLength(); m++) {

						Node valor = subnodos.item(m);

						if (valor.getNodeName().equalsIgnoreCase("autorizadas")) {

							redCLSTotalsBrand
									.setNumAuthorizedTransactions(RedCLSXmlParser.secureGetNodeValue(valor));

						} else if (valor.getNodeName()
								.equalsIgnoreCase("denegadas")) {

							redCLSTotalsBrand
									.setNumDeniedTransactions(RedCLSXmlParser.secureGetNodeValue(valor));

						} else if (valor.getNodeName().equalsIgnoreCase(
								"importe_autorizadas")) {

							redCLSTotalsBrand
									.setAmountTransactionsAuthorized(RedCLSXmlParser.secureGetNodeValue(valor));
						}
					}
					// Brands with zero authorized and zero denied operations are left out:
					// autorizadas 0 with denegadas 2 is kept, while 0 with 0 is dropped. A count
					// that is not an integer throws and ends parsing with status 1010.
					if (Integer.valueOf(redCLSTotalsBrand
							.getNumAuthorizedTransactions()) > 0
							|| Integer.valueOf(redCLSTotalsBrand
									.getNumDeniedTransactions()) > 0)
						brands.add(redCLSTotalsBrand);

				}
				// A later Marcas node in the same group replaces this list.
				result.setRedCLSTotalsBrands(brands);
			};

		}
		return result;
	}

	public String getDate() {
		return date;
	}

	public String getCurrency() {
		return currency;
	}

	public String getCurrency_format() {
		return currencyFormat;
	}

	public RedCLSTotalsGroup getAuthorizations() {
		return authorizations;
	}

	public RedCLSTotalsGroup getRefunds() {
		return refunds;
	}

	public RedCLSTotalsGroup getPreauthorizations() {
		return preauthorizations;
	}

	public RedCLSTotalsGroup getConfirmations() {
		return confirmations;
	}

	/**
	 * -1 means no total_neto was read, which is also the case when the reply came in shifts, since
	 * that path fills only each turno.
	 */
	public double getNetTotal(){
		return netTotal;
	}
	
	public double getDtoTotal(){
		return dtoTotal;
	}

	protected void setDtoTotal(double dtoTotal){
		this.dtoTotal=dtoTotal;
	}

	/**
	 * Throws on null or non-numeric text; the caller in parseTotals relies on parseResponse's
	 * catch.
	 */
	private void parseDtoTotal(String dtoTotal){
		this.dtoTotal=Double.parseDouble(dtoTotal);
	}

	protected void setNetTotal(double netTotal){
		this.netTotal=netTotal;
	}
	
	private void parseNetTotal(String netTotal){
		this.netTotal = Double.parseDouble(netTotal);
		
	}
	protected void setDate(String date) {
		this.date = date;
	}

	protected void setCurrency(String currency) {
		this.currency = currency;
	}

	private void setCurrencyFormat(String currencyFormat) {
		this.currencyFormat = currencyFormat;
	}

	private void setAuthorizations(RedCLSTotalsGroup authorizations) {
		this.authorizations = authorizations;
	}

	private void setRefunds(RedCLSTotalsGroup refunds) {
		this.refunds = refunds;
	}

	private void setPreauthorizations(RedCLSTotalsGroup preauthorizations) {
		this.preauthorizations = preauthorizations;
	}

	private void setConfirmations(RedCLSTotalsGroup confirmations) {
		this.confirmations = confirmations;
	}
	
	
	/**
	 * Returns the list itself, not a copy. It is null when the object came from the exception or
	 * no-argument constructor.
	 */
	public List<RedCLSTotalsTurno> getTurnosList() {
		return this.turnos;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Base fields go first, and the base Parcel constructor consumes them before
		// readFromParcel runs.
		super.writeToParcel(dest, flags);
		
		dest.writeString(date);
		dest.writeString(currency);
		dest.writeString(currencyFormat);
		dest.writeList(turnos);
		// Group and total fields are written only when there are no shifts, and readFromParcel
		// tests the list it read back in the same way. A null list is written as null and reads
		// back as empty, so the two sides stay aligned.
		if (turnos == null || turnos.size() == 0) {
			
			dest.writeParcelable(authorizations, flags);
			dest.writeParcelable(refunds, flags);
			dest.writeParcelable(preauthorizations, flags);
			dest.writeParcelable(confirmations, flags);
			dest.writeDouble(netTotal);
			dest.writeDouble(dtoTotal);
		
		}
	}

	public static final Creator<RedCLSTotalsQueryResponse> CREATOR = new Creator<RedCLSTotalsQueryResponse>() {
		@Override
		public RedCLSTotalsQueryResponse createFromParcel(Parcel in) {
			return new RedCLSTotalsQueryResponse(in);
		}

		@Override
		public RedCLSTotalsQueryResponse[] newArray(int size) {
			return new RedCLSTotalsQueryResponse[size];
		}
	};

	private void readFromParcel(Parcel in) {
		/* No need to read the super class */

		date = in.readString();
		currency = in.readString();
		currencyFormat = in.readString();
		
		turnos = new ArrayList<RedCLSTotalsTurno>();
		// Uses this class's class loader to rebuild each RedCLSTotalsTurno element.
		in.readList(turnos, this.getClass().getClassLoader());
		
		// Same test as in writeToParcel: an empty shift list means the four groups and the two
		// totals follow in the parcel, in this order.
		if (turnos.size() == 0) {
			authorizations = in.readParcelable(RedCLSTotalsGroup.class.getClassLoader());
			refunds = in.readParcelable(RedCLSTotalsGroup.class.getClassLoader());
			preauthorizations = in.readParcelable(RedCLSTotalsGroup.class.getClassLoader());
			confirmations = in.readParcelable(RedCLSTotalsGroup.class.getClassLoader());

			netTotal = in.readDouble();
			dtoTotal = in.readDouble();
		}
	}
}
