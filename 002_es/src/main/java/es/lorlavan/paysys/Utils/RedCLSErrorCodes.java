/*
 * Holds the numeric error codes used by the payment library and turns them into exceptions that
 * carry Spanish messages for the user. getErrorCodeFromName converts a textual server error name
 * such as "PAY018" into its number. It searches a lookup list that is filled on the first call and
 * returns genericError when nothing matches. getExceptionFromCode then builds a
 * RedCLSProcesoErroneoException for a number, using the caller's message when one is given and
 * otherwise the message picked by a large switch. Named constants such as PAY018 (517) equal
 * numbers in the lookup list, so a name resolved by the first method lands on a case of the
 * second. The class is static-only, and its one piece of shared state is the static entries list.
 */
package es.lorlavan.paysys.Utils;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Only static members are used; the private constructor below stops instances from being created
 * outside the class, so callers go straight to the static methods and constants.
 */
public class RedCLSErrorCodes {

	// LORLAVAN ERROR CODES
	public static final int STATUS_OK = 0;
	/**
	 * The small codes in this block (0 to 117) get their text from the matching cases in
	 * getExceptionFromCode; a code added here shows only a caller-supplied message until a case is
	 * added for it.
	 */
	public static final int STATUS_KO_ACCESO_DATOS = 1;
	/**
	 * Shares no number with the lookup list, so it can only reach getExceptionFromCode when a
	 * caller passes 4 directly.
	 */
	public static final int STATUS_KO_MISSING_PARAMETERS = 4;
	public static final int STATUS_KO_WRONG_SIGNATURE = 11;
	/**
	 * In getExceptionFromCode this code and CRIPTOGRAPHY_ERROR (29) share one case and so produce
	 * the same message.
	 */
	public static final int MERCHANT_OR_TERMINAL_NOT_AVAILABLE = 12;
	public static final int STATUS_KO_FORMATO_RESP_XML_INCORRECTO = 24;
	public static final int  STATUS_KO_FORMATO_RESP_LOGIN_PWD_CAD=25;
	public static final int  STATUS_KO_FORMATO_RESP_LOGIN_PWD_ERRONEA=26;
	public static final int  STATUS_KO_FORMATO_RESP_LOGIN_DATA_ERROR=27;
	public static final int STATUS_KO_USER_BLOQUEADO = 28;
	public static final int CRIPTOGRAPHY_ERROR = 29;
	public static final int STATUS_KO_DC_NO_VALIDO=30;
	public static final int STATUS_KO_APLICACION_NO_VALIDA=31;
	public static final int STATUS_KO_VERSION_NO_VALIDA=32;
	/**
	 * Codes 33 to 37 each have their own message case; keep the numbers distinct, because a Java
	 * switch will not compile with two case labels of the same value.
	 */
	public static final int EXPIRED_PETITION=33;
	public static final int TERMINAL_UNAVAILABLE = 34;
	public static final int DEVICE_WITHOUT_AVAILABLE_TERMINALS = 35;
	public static final int UNAVAILABLE_PETITION = 36;
	public static final int MERCHANT_WITHOUT_ADMIN_USERS = 37;
	/**
	 * No case in getExceptionFromCode matches 41, so an exception for this code carries only what
	 * the caller passed as message (null or empty when none was given).
	 */
	public static final int STATUS_KO_INDETERMINATE_ERROR = 41;
	/**
	 * Codes 42 and 43 fall through to the same case as 26 in getExceptionFromCode, so all three
	 * yield the same password message.
	 */
	public static final int STATUS_KO_INCORRECT_ACTUAL_PASSWORD = 42;
	public static final int STATUS_KO_INCORRECT_NEW_PASSWORD = 43;
	public static final int STATUS_KO_INCORRECT_USER = 44;
	public static final int STATUS_KO_TAXFREE = 45;
	public static final int NO_VALID_PETITION = 60;
	public static final int STATUS_KO_OPERACION_FALLIDA = 78;
	public static final int NO_VALID_ACTIVATION_CODE = 80;
	public static final int ACTIVATION_CODE_SENT = 81;
	/**
	 * Value 117 has its own message case but no entry in the lookup list, so getErrorCodeFromName
	 * never returns it.
	 */
	public static final int pinIncorrecto = 117;
	/**
	 * Numbers 328 and 353 equal the codes that populateEntries pairs with the names "SIS0057" and
	 * "SIS0327". Looking up either name therefore returns a value that the switch matches by
	 * constant.
	 */
	public static final int SIS0057 = 328;
	public static final int SIS0327 = 353;
	/**
	 * Same pattern as above: 424, 517, 518, 521, 602 and 705 are the codes that the lookup list
	 * gives to the matching server names, and each is used as a named case label.
	 */
	public static final int XML0024 = 424;
	public static final int PAY018 = 517;
	public static final int PAY019 = 518;
	public static final int PAY022 = 521;
	public static final int TPV_PC0353 = 602;
	public static final int SOAP_TPVPC0005 = 705;

	// RED_CLS
	public static final int noInternetConnection = 1004;
	/**
	 * The values are not declared in numeric order (1010 and 1029 come before 1005), so scan the
	 * whole block before choosing a number for a new code.
	 */
	public static final int communicationWithWebServiceFailed = 1010;
	public static final int errorCheckServerTrusted = 1029;
	public static final int unrealizedOperation = 1005;
	public static final int transactionDeniedInPinPad = 1006;
	public static final int signatureTooBig = 1007;
	/**
	 * getErrorCodeFromName returns this value (1008) whenever the name is not found. A caller
	 * cannot tell an unknown name from a real general error by the number alone.
	 */
	public static final int genericError = 1008;
	public static final int communicationWithPinPadFailed = 1009;
	public static final int malformedPinPadResponse = 1011;
	public static final int malformedPinPadConfirmation = 1012;
	public static final int unInitializedPinpad = 1013;
	public static final int incorrectSignatureValidation = 1014;
	public static final int invalidSelectionDccCurrency = 1015;
	public static final int unInitializedPinpadByFailedUptade = 1016;
	public static final int unInitializedPinpadByFailedTDES = 1017;
	public static final int pinpadInitializationNotFinished = 1018;
	public static final int pinpadWithOutKeys = 1019;
	public static final int invalidPUPVersion = 1020;
	public static final int serverResponseWithError = 1021;
	public static final int invalidTerminalForOperation = 1022;
	public static final int terminalWithoutPermissionForOperation = 1023;
	/**
	 * Shares its message case with 283, so a card-validity failure reported by number or by the
	 * server name that maps to 283 reads the same to the user.
	 */
	public static final int creditCardNotValid = 1024;
	public static final int misApplication = 1025;
	public static final int misCodeDeferPayment = 1026;
	public static final int rejectedSWAutoDownload = 1027;
	public static final int rejectedSWAutoDownloadByTimeout = 1028;
	/**
	 * 1055 leaves a gap after 1029; a case for 1030 exists in the switch even though no constant
	 * is declared for it.
	 */
	public static final int noManualEntryEnabled = 1055;

	// Redcl INTERFACE
	public static final int STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED = 1056;


	/**
	 * No case in getExceptionFromCode matches 1057, so the exception gets only the caller's
	 * message.
	 */
	public static final int operationNotFound = 1057;

	/**
	 * These _NAME strings are the messages for some client-side codes. The switch assigns them by
	 * reference, so editing a string here changes what that case reports.
	 */
	public static final String communicationWithWebServiceFailed_NAME = "Se ha producido un error en la comunicación con el webservice";
	public static final String noInternetConnection_NAME = "No se detecta conexión a internet";
	public static final String genericerror_NAME = "Error general";
	public static final String unInitializedPinPad_NAME = "Pinpad no inicializado";
	public static final String incorrectSignatureValidation_NAME = "Validación del mensaje de respuesta incorrecta";
	public static final String unInitializedPinpadByFailedUpdate_NAME = "Error en la carga de parámetros";
	public static final String unInitializedPinpadByFailedTDES_NAME = "Error en la carga de claves";
	public static final String pinpadInitializationNotFinished_NAME = "Pinpad no inicializado";
	public static final String serverResponseWithError_NAME = "La respuesta del servidor contiene un error";
	public static final String unInitializedPinpad_NAME = "Pinpad no inicializado";
	public static final String pinpadWithOutKeys_NAME = "Terminal no Operativo. Sin Claves Simetricas";
	public static final String rejectedSWAutoDownload_NAME = "Solicitud de telecarga rechazada";
	
	/**
	 * getExceptionFromCode uses this text for STATUS_OK, so even code 0 comes back wrapped in an
	 * exception object.
	 */
	public static final String STATUS_OK_NAME = "Operación realizada correctamente";
	public static final String INDETERMINATED_ERROR_NAME = "Error indeterminado";
	public static final String NO_VALID_PETITION_NAME = "Petición no válida";
	public static final String STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED_NAME = "No se ha realizado una solicitud de acceso o esta ha sido erronea";

	

	/**
	 * The only negative code in the class, outside the range of every other value here. No switch
	 * case matches it, so only a caller-supplied message is attached.
	 */
	public static final int INDETERMINATED_ERROR = -1;

	/**
	 * One row of the name-to-code table: the numeric code paired with the server's textual error
	 * name. Fields are package-private and set once by the constructor.
	 */
	static class ErrorEntry {
		ErrorEntry(int code, String name) {
			this.code = code;
			this.name = name;
		}

		int code;
		String name;
	}

	/**
	 * Shared by every caller and empty until the first getErrorCodeFromName call fills it. The
	 * isEmpty check there is what keeps it from being filled twice.
	 */
	private static List<ErrorEntry> entries = new ArrayList<ErrorEntry>();

	/**
	 * Blocks instantiation outside the class; every member is used statically.
	 */
	private RedCLSErrorCodes() {
	}

	/**
	 * Appends each known server error name with its number. It must run only once, because a
	 * second call would add every row again. Its only caller invokes it only while the list is
	 * empty. Lookup returns the first row whose name matches, so row order would matter only if a
	 * name appeared twice.
	 */
	private static void populateEntries() {
        // Rows are grouped by name prefix, not sorted by code. For example, the 600-range "TPV-PC"
        // rows come before the 300-range "SIS" rows, and code 104 is added last.
        entries.add(new ErrorEntry(200,"TPV-PC0009"));
        entries.add(new ErrorEntry(209,"TPV-PC0025"));
        entries.add(new ErrorEntry(211,"TPV-PC0027"));
        entries.add(new ErrorEntry(213,"TPV-PC0031"));
        entries.add(new ErrorEntry(214,"TPV-PC0032"));
        entries.add(new ErrorEntry(218,"TPV-PC0036"));
        entries.add(new ErrorEntry(221,"TPV-PC0040"));
        entries.add(new ErrorEntry(225,"TPV-PC0048"));
        entries.add(new ErrorEntry(229,"TPV-PC0055"));
        entries.add(new ErrorEntry(232,"TPV-PC0058"));
        entries.add(new ErrorEntry(233,"TPV-PC0059"));
        entries.add(new ErrorEntry(234,"TPV-PC0060"));
        entries.add(new ErrorEntry(235,"TPV-PC0061"));
        entries.add(new ErrorEntry(237,"TPV-PC0063"));
        entries.add(new ErrorEntry(241,"TPV-PC0071"));
        entries.add(new ErrorEntry(242,"TPV-PC0072"));
        entries.add(new ErrorEntry(243,"TPV-PC0074"));
        entries.add(new ErrorEntry(250,"TPV-PC0084"));
        entries.add(new ErrorEntry(251,"TPV-PC0085"));
        entries.add(new ErrorEntry(252,"TPV-PC0087"));
        entries.add(new ErrorEntry(253,"TPV-PC0089"));
        entries.add(new ErrorEntry(255,"TPV-PC0091"));
        entries.add(new ErrorEntry(258,"TPV-PC0094"));
        entries.add(new ErrorEntry(259,"TPV-PC0096"));
        entries.add(new ErrorEntry(261,"TPV-PC0099"));
        entries.add(new ErrorEntry(262,"TPV-PC0100"));
        entries.add(new ErrorEntry(263,"TPV-PC0101"));
        entries.add(new ErrorEntry(267,"TPV-PC0107"));
        entries.add(new ErrorEntry(268,"TPV-PC0108"));
        entries.add(new ErrorEntry(269,"TPV-PC0109"));
        entries.add(new ErrorEntry(270,"TPV-PC0110"));
        entries.add(new ErrorEntry(273,"TPV-PC0114"));
        entries.add(new ErrorEntry(274,"TPV-PC0115"));
        entries.add(new ErrorEntry(283,"TPV-PC0126"));
        entries.add(new ErrorEntry(287,"TPV-PC0131"));
        entries.add(new ErrorEntry(288,"TPV-PC0148"));
        entries.add(new ErrorEntry(289,"TPV-PC0930"));
        // Codes 600 to 620 continue the "TPV-PC" names and then switch to the "TPVPC-EMV" prefix
        // at 614; each has a case in getExceptionFromCode.
        entries.add(new ErrorEntry(600,"TPV-PC0351"));
        entries.add(new ErrorEntry(601,"TPV-PC0352"));
        entries.add(new ErrorEntry(602,"TPV-PC0353"));
        entries.add(new ErrorEntry(603,"TPV-PC0354"));
        entries.add(new ErrorEntry(604,"TPV-PC0701"));
        entries.add(new ErrorEntry(605,"TPV-PC0702"));
        entries.add(new ErrorEntry(606,"TPV-PC0703"));
        entries.add(new ErrorEntry(607,"TPV-PC0705"));
        entries.add(new ErrorEntry(608,"TPV-PC0707"));
        entries.add(new ErrorEntry(609,"TPV-PC0711"));
        entries.add(new ErrorEntry(610,"TPV-PC0717"));
        entries.add(new ErrorEntry(611,"TPV-PC0718"));
        entries.add(new ErrorEntry(612,"TPV-PC0720"));
        entries.add(new ErrorEntry(613,"TPV-PC0721"));
        entries.add(new ErrorEntry(614,"TPVPC-EMV0000"));
        entries.add(new ErrorEntry(615,"TPVPC-EMV0001"));
        entries.add(new ErrorEntry(616,"TPVPC-EMV0002"));
        entries.add(new ErrorEntry(617,"TPVPC-EMV0003"));
        entries.add(new ErrorEntry(618,"TPVPC-EMV0004"));
        entries.add(new ErrorEntry(619,"TPVPC-EMV0005"));
        entries.add(new ErrorEntry(620,"TPVPC-EMV0006"));
        entries.add(new ErrorEntry(302,"SIS0009"));
        entries.add(new ErrorEntry(304,"SIS0011"));
        entries.add(new ErrorEntry(305,"SIS0014"));
        entries.add(new ErrorEntry(307,"SIS0016"));
        entries.add(new ErrorEntry(309,"SIS0019"));
        entries.add(new ErrorEntry(312,"SIS0022"));
        entries.add(new ErrorEntry(313,"SIS0023"));
        entries.add(new ErrorEntry(315,"SIS0027"));
        entries.add(new ErrorEntry(316,"SIS0028"));
        entries.add(new ErrorEntry(317,"SIS0030"));
        entries.add(new ErrorEntry(318,"SIS0031"));
        entries.add(new ErrorEntry(325,"SIS0051"));
        entries.add(new ErrorEntry(326,"SIS0054"));
        entries.add(new ErrorEntry(327,"SIS0056"));
        entries.add(new ErrorEntry(328,"SIS0057"));
        // "SIS0059" and "SIS0062" both map to 330, so either name returns 330 and then shows the
        // single message of case 330.
        entries.add(new ErrorEntry(330,"SIS0059"));
        entries.add(new ErrorEntry(330,"SIS0062"));
        entries.add(new ErrorEntry(336,"SIS0075"));
        entries.add(new ErrorEntry(337,"SIS0076"));
        entries.add(new ErrorEntry(344,"SIS0112"));
        // The "SIS0327" row uses 353, the value of the SIS0327 constant, so lookup and switch
        // agree on this code.
        entries.add(new ErrorEntry(353,"SIS0327"));
        entries.add(new ErrorEntry(424,"XML0024"));
        entries.add(new ErrorEntry(425,"XML0025"));
        entries.add(new ErrorEntry(426,"XML0026"));
        entries.add(new ErrorEntry(427,"XML0027"));
        entries.add(new ErrorEntry(500,"PAY001"));
        entries.add(new ErrorEntry(501,"PAY002"));
        entries.add(new ErrorEntry(502,"PAY003"));
        entries.add(new ErrorEntry(503,"PAY004"));
        entries.add(new ErrorEntry(504,"PAY005"));
        entries.add(new ErrorEntry(505,"PAY006"));
        entries.add(new ErrorEntry(506,"PAY007"));
        entries.add(new ErrorEntry(507,"PAY008"));
        entries.add(new ErrorEntry(508,"PAY009"));
        entries.add(new ErrorEntry(509,"PAY010"));
        entries.add(new ErrorEntry(510,"PAY011"));
        entries.add(new ErrorEntry(511,"PAY012"));
        entries.add(new ErrorEntry(512,"PAY013"));
        entries.add(new ErrorEntry(513,"PAY014"));
        entries.add(new ErrorEntry(514,"PAY015"));
        entries.add(new ErrorEntry(515,"PAY016"));
        entries.add(new ErrorEntry(516,"PAY017"));
        entries.add(new ErrorEntry(517,"PAY018"));
        entries.add(new ErrorEntry(518,"PAY019"));
        entries.add(new ErrorEntry(519,"PAY020"));
        entries.add(new ErrorEntry(521,"PAY022"));
        entries.add(new ErrorEntry(525,"PAY026"));
        entries.add(new ErrorEntry(526,"PAY027"));
        entries.add(new ErrorEntry(527,"PAY028"));
        entries.add(new ErrorEntry(528,"PAY029"));
        entries.add(new ErrorEntry(529,"PAY030"));
        entries.add(new ErrorEntry(530,"PAY031"));
        // The "SOAP-TPVPC" rows run from 700 to 716, and 713 has no row. Names "SOAP-TPVPC0000" to
        // "SOAP-TPVPC0016" map to 700 plus their suffix where present.
        entries.add(new ErrorEntry(700,"SOAP-TPVPC0000"));
        entries.add(new ErrorEntry(701,"SOAP-TPVPC0001"));
        entries.add(new ErrorEntry(702,"SOAP-TPVPC0002"));
        entries.add(new ErrorEntry(703,"SOAP-TPVPC0003"));
        entries.add(new ErrorEntry(704,"SOAP-TPVPC0004"));
        entries.add(new ErrorEntry(705,"SOAP-TPVPC0005"));
        entries.add(new ErrorEntry(706,"SOAP-TPVPC0006"));
        entries.add(new ErrorEntry(707,"SOAP-TPVPC0007"));
        entries.add(new ErrorEntry(708,"SOAP-TPVPC0008"));
        entries.add(new ErrorEntry(709,"SOAP-TPVPC0009"));
        entries.add(new ErrorEntry(710,"SOAP-TPVPC0010"));
        entries.add(new ErrorEntry(711,"SOAP-TPVPC0011"));
        entries.add(new ErrorEntry(712,"SOAP-TPVPC0012"));
        entries.add(new ErrorEntry(714,"SOAP-TPVPC0014"));
        entries.add(new ErrorEntry(715,"SOAP-TPVPC0015"));
        entries.add(new ErrorEntry(716,"SOAP-TPVPC0016"));
        // Added after the SOAP block, out of numeric order; the switch has a case 104 that gives
        // it a message.
        entries.add(new ErrorEntry(104,"TPV-PC0178"));
	}

	/**
	 * Returns the number for a server error name, comparing without regard to letter case.
	 * Synchronized so that two threads making the first call cannot both see an empty list and
	 * fill it twice. Example: "pay018" matches the row (517, "PAY018") and returns 517. An unknown
	 * name, an empty string or null matches no row, so the result is genericError (1008).
	 */
	public static synchronized int getErrorCodeFromName(String name) {
		// Lazy fill on first use: the table is built only when a lookup is actually needed, under
		// this method's lock.
		if (entries.isEmpty()) {
			populateEntries();
		}

		// The counter is declared outside the loop so its final value shows whether the loop
		// stopped early on a match or ran to the end.
		int i;
		for (i = 0; i < entries.size(); i++) {
			ErrorEntry entry = entries.get(i);
			// equalsIgnoreCase returns false for a null argument, so a null name never breaks out
			// and falls through to the fallback below.
			if (entry.name.equalsIgnoreCase(name)) {
				break;
			}
		}
		// After a full scan without a match, i equals the list size and this test fails. The
		// second half repeats the comparison for the matching row, so only a real match returns
		// its code.
		if (i < entries.size() && entries.get(i).name.equalsIgnoreCase(name)) {
			return entries.get(i).code;
		}

		// Fallback for any name not in the list, including names whose numbers have cases in the
		// switch but no table row.
		return genericError;
	}

	/**
	 * Builds the exception for a numeric code. A non-empty message from the caller is used as is;
	 * otherwise the switch picks a Spanish text for the code. The code is stored in the exception
	 * in both cases. Example: (1008, null) gives message "Error general" with code 1008, and
	 * (1008, "timeout") keeps "timeout". Does not touch the shared entries list, so it needs no
	 * lock.
	 */
	public static RedCLSProcesoErroneoException getExceptionFromCode(int errorCode, String message) {

		// A caller's non-empty text always wins over the built-in table, even for a known code.
		// Null and "" both fall through to the switch.
		if(message != null && !message.isEmpty()){
			return new RedCLSProcesoErroneoException(message, errorCode);
		}

		// Case labels mix named constants and bare literals; both are compile-time int constants,
		// and duplicate values are rejected at compile time, which keeps each code on a single
		// message.
		switch (errorCode) {
			case STATUS_OK:
				message = STATUS_OK_NAME;
				break;
			case STATUS_KO_WRONG_SIGNATURE:
				message = "La firma del mensaje no es correcta";
				break;
			case STATUS_KO_MISSING_PARAMETERS:
				message = "Faltan parámetros para realizar la operación";
				break;
			case STATUS_KO_ACCESO_DATOS:
				message = "Se ha producido un error al acceder a la BBDD";
				break;
			case STATUS_KO_FORMATO_RESP_LOGIN_PWD_CAD:
				message = "Contraseña caducada";
				break;
			// Three codes fall through to one message: 26 from the login response and 42 and 43
			// from password changes.
			case STATUS_KO_FORMATO_RESP_LOGIN_PWD_ERRONEA:
			case STATUS_KO_INCORRECT_NEW_PASSWORD:
			case STATUS_KO_INCORRECT_ACTUAL_PASSWORD:
				message = "Contraseña errónea";
				break;
			case STATUS_KO_FORMATO_RESP_LOGIN_DATA_ERROR:
				message = "Datos no disponibles para este usuario";
				break;
			case STATUS_KO_USER_BLOQUEADO:
				message = "Usuario bloqueado";
				break;
			case STATUS_KO_DC_NO_VALIDO:
				message = "Dígito de control no válido";
				break;
			case STATUS_KO_APLICACION_NO_VALIDA:
				message = "Aplicación no válida";
				break;
			case STATUS_KO_VERSION_NO_VALIDA:
				message = "Versión de librería no válida";
				break;
			// The two codes 29 and 12 fall through to the same text, so the exception's code field
			// is the only way to tell them apart.
			case CRIPTOGRAPHY_ERROR:
			case MERCHANT_OR_TERMINAL_NOT_AVAILABLE:
				message = "Comercio o terminal no disponible";
				break;
			case EXPIRED_PETITION:
				message = "Petición caducada";
				break;
			case TERMINAL_UNAVAILABLE:
				message = "Terminal desactivado o no válido";
				break;
			case DEVICE_WITHOUT_AVAILABLE_TERMINALS:
				message = "Dispositivo sin terminales disponibles";
				break;
			case UNAVAILABLE_PETITION:
				message = "Solicitud no válida, su solicitud no ha sido aceptada";
				break;
			case MERCHANT_WITHOUT_ADMIN_USERS:
				message = "Comercio sin usuarios administradores";
				break;
			case STATUS_KO_TAXFREE:
				message = "Error al realizar el Taxfree";
				break;
			case NO_VALID_PETITION:
				message = NO_VALID_PETITION_NAME;
				break;
			case STATUS_KO_OPERACION_FALLIDA:
				message = "Operación en WS fallida";
				break;
			case STATUS_KO_FORMATO_RESP_XML_INCORRECTO:
				message = "La respuesta del servidor contiene un error";
				break;
			case NO_VALID_ACTIVATION_CODE:
				message = "Código de activación erróneo";
				break;
			case ACTIVATION_CODE_SENT:
				message = "Su codigo de activación ya había sido enviado previamente";
				break;
			case STATUS_KO_INCORRECT_USER:
				message = "Usuario incorrecto";
				break;
			// Literal 104 is the code that the lookup list gives to "TPV-PC0178", the last row
			// added there.
			case 104:
				message = "Error al tratar la peticion de consulta de boletas";
				break;
			case pinIncorrecto:
				message = "Pin online incorrecto";
				break;
            // The bare literals from here on are the codes assigned in populateEntries, so a
            // server name resolved by getErrorCodeFromName selects its message here. For example
            // "TPV-PC0009" gives 200 and the text about the refund amount.
            case 200:
				message = "Importe de devolución superior al original";
				break;
            case 209:
				message = "Formato de tarjeta incorrecto";
				break;
            case 211:
				message = "Formato de fecha incorrecto";
				break;
            case 213:
				message = "Error al realizar la operación";
				break;
            case 214:
				message = "Imposible consultas sus operaciones en este momento";
				break;
            case 218:
				message = "Faltan datos para realizar la operación";
				break;
            case 221:
				message = "El sistema no ha podido completar la operación especificada. Por favor, inténtelo de nuevo.";
				break;
            case 225:
				message = "El medio de pago especificado no es válido.";
				break;
            case 229:
				message = "El comercio no tiene habilitada la operativa de Entrada Manual de datos.";
				break;
            case 232:
				message = "La moneda especificada no coincide con la moneda del terminal.";
				break;
            case 233:
				message = "El sistema no puede acceder al terminal especificado.";
				break;
            case 234:
				message = "No existe ningún terminal para  la marca de tarjeta introducida.";
				break;
            // 235 and 237 fall through to the same message even though they come from different
            // server names in the lookup list.
            case 235:
            case 237:
				message = "Imposible completar la operación especificada";
				break;
            case 241:
				message = "El comercio no tiene habilitada la operativa de Preautorizaciones";
				break;
            case 242:
				message = "No se ha recibido el dato de autenticación de la tarjeta: CVC2";
				break;
            case 243:
				message = "CVC2 incorrecto.";
				break;
            // 250 and 251 share the card-read message by fall-through.
            case 250:
            case 251:
				message = "La tarjeta no se ha leído correctamente";
				break;
            case 252:
				message = "El sistema está ocupado. Reinténtelo de nuevo en unos instantes";
				break;
            case 253:
				message = "Error al realizar la operación";
				break;
            case 255:
				message = "Operación no existe";
				break;
            case 258:
				message = "No es posible realizar más confirmaciones sobre la preautorizaci\u00f3n original";
				break;
            case 259:
				message = "Formato de datos pasados incorrecto";
				break;
            case 261:
				message = "El comercio no está habilitado para operar con la tarjeta de fidelizaci\u00f3n indicada";
				break;
            case 262:
				message = "No puede realizar una DEVOLUCI\u00D3N/CONFIRMACI\u00D3N sobre la operación especificada";
				break;
            case 263:
				message = "La firma no es correcta.";
				break;
            case 267:
				message = "El comercio no tiene configurada la moneda especificada";
				break;
            case 268:
				message = "Error al realizar la conversi\u00f3n de divisas";
				break;
            case 269:
				message = "La tarjeta no admite el pago en la divisa especificada";
				break;
            case 270:
				message = "El n\u00FAmero de plazos indicado no es válido";
				break;
            case 273:
				message = "Entrada Manual de datos no habilitada";
				break;
            case 274:
				message = "La tarjeta utilizada no admite aplazamiento de pagos";
				break;
            // A server code (283) and a client-side constant (creditCardNotValid, 1024) share this
            // case, so both report that the card is not valid.
            case 283:
            case creditCardNotValid:
				message = "La tarjeta utilizada no es válida";
				break;
            case 287:
				message = "El comercio no tiene activada esta operativa";
				break;
            case 288:
				message = "No es posible realizar el aplazamiento del pago";
				break;
            case 289:
				message = "El rango de fechas de la consulta supera los 30 días.";
				break;
            // The 300-range cases correspond to the "SIS" names in the lookup list; many messages
            // name the request field that failed its format check.
            case 302:
				message = "Error en el formato en Ds_Merchant_MerchantCode";
				break;
            case 304:
				message = "Error en el formato en Ds_Merchant_Terminal";
				break;
            case 305:
				message = "Error en el formato en Ds_Merchant_Order";
				break;
            case 307:
				message = "Error en el formato en Ds_Merchant_Currency";
				break;
            case 309:
				message = "Error en el formato en Ds_Merchant_Amount";
				break;
            case 312:
				message = "Error de formato en Ds_Merchant_TransactionType";
				break;
            case 313:
				message = "Error Ds_Merchant_TransactionType desconocido";
				break;
            case 315:
				message = "Error Moneda enviada por el comercio es diferente a la que tiene asignada para ese terminal";
				break;
            case 316:
				message = "Error Comercio / terminal está dado de baja";
				break;
            case 317:
				message = "Error en un pago con tarjeta ha llegado un tipo de operación no válido";
				break;
            case 318:
				message = "Método de pago no definido";
				break;
            case 325:
				message = "Error n\u00FAmero de pedido repetido";
				break;
            case 326:
				message = "Error no existe operación sobre la que realizar la devolución";
				break;
            case 327:
				message = "La opreación sobre la que se desea devolver no está autorizada";
				break;
            // Matched through the constant SIS0057 (328) rather than a literal; this is the code
            // returned for the name "SIS0057".
            case SIS0057:
				message = "Se está tratando de devolver una cantidad mayor del importe de la venta.";
				break;
            // Reached by both "SIS0059" and "SIS0062", since both rows in the lookup list carry
            // 330.
            case 330:
				message = "Error no existe operación sobre la que realizar la devolución.";
				break;
            case 336:
				message = "Error el Ds_Merchant_Order tiene menos de 4 posiciones o más de 12";
				break;
            case 337:
				message = "Error el Ds_Merchant_Order no tiene las cuatro primeras posiciones numéricas";
				break;
            case 344:
				message = "Error. El tipo de transacción especificado en Ds_Merchant_Transaction_Type no esta permitido";
				break;
            case SIS0327:
				message = "La entidad no tiene disponible la operativa de Paygold sin indicar email o teléfono.";
				break;
            // No row in the lookup list maps to 360, so this case is reached only when a caller
            // passes 360 directly.
            case 360:
				message = "El importe a confirmar supera el permitido";
				break;
            // The 400 and 500 cases match the "XML" and "PAY" rows, where a name such as "PAY002"
            // maps to 501 (500 plus the suffix minus one) for the rows shown.
            case XML0024:
				message = "No existen operaciones para los datos solicitados";
				break;
            case 425:
				message = "Error el XML de respuesta está mal formado";
				break;
            case 426:
				message = "Error no existe el elemento Ds_fecha_inicio en el XMLString recibido";
				break;
            case 427:
				message = "Error no existe el elemento Ds_fecha_fin en el XML-String recibido";
				break;
            case 500:
				message = "Error de formato en XML";
				break;
            case 501:
				message = "Falta parámetro : amount";
				break;
            case 502:
				message = "Falta parámetro: order";
				break;
            case 503:
				message = "Falta parámetro: FUC";
				break;
            case 504:
				message = "\ufffcFalta parámetro: currency";
				break;
            case 505:
				message = "Falta parámetro: Transaction Type";
				break;
            case 506:
				message = "Falta parámetro: no terminal";
				break;
            case 507:
				message = "Falta parámetro: email o teléfono";
				break;
            case 508:
				message = "Falta parámetro : digito de control";
				break;
            case 509:
				message = "Falta parámetro: firma";
				break;
            case 510:
				message = "Falta parámetro: idRTSOriginal";
				break;
            case 511:
				message = "Falta parámetro: numpagina";
				break;
            case 512:
				message = "Falta parámetro: fechaInicio";
				break;
            case 513:
				message = "Falta parámetro: fechaFin";
				break;
            case 514:
				message = "El digito de control no es correcto";
				break;
            case 515:
				message = "Comercio o comercio/terminal no existe";
				break;
            case 516:
				message = "Firma incorrecta";
				break;
            // PAY018, PAY019 and PAY022 appear as named constants and the neighbouring codes as
            // literals; the values are the same either way.
            case PAY018:
				message = "El comercio no dispone de permisos";
				break;
            case PAY019:
				message = "El comercio no dispone de permiso para esa operación";
				break;
            case 519:
				message = "El tipo de usuario no es compatible";
				break;
            case PAY022:
				message = "Sesión inexistente o expirada";
				break;
            case 525:
				message = "Falta parámetro: factura";
				break;
            case 526:
				message = "Falta parámetro: fecha";
				break;
            case 527:
				message = "Falta parámetro: timestamp";
				break;
            case 528:
				message = "Falta parámetro: IDRTS";
				break;
            case 529:
				message = "Falta parámetro: imporMax";
				break;
            case 530:
				message = "Falta parámetro: imporMin";
				break;
            // The 600 to 620 cases follow the "TPV-PC" and "TPVPC-EMV" rows of the lookup list.
            case 600:
				message = "El comercio no tiene permiso para operar con tarjeta prepago";
				break;
            case 601:
				message = "Parámetro moneda no es válido";
				break;
            case TPV_PC0353:
				message = "Parámetro importe no es válido";
				break;
            case 603:
				message = "Fecha/Hora Local no es válida";
				break;
            case 604:
				message = "Se ha superado el límite de facturas para el comercio";
				break;
            case 605:
				message = "Tipo de Iva no encontrado";
				break;
            case 606:
				message = "Firma no enviada";
				break;
            case 607:
				message = "No se han encontrado datos para el Comercio Tax Free";
				break;
            case 608:
				message = "No se ha encontrado la clave del comercio";
				break;
            case 609:
				message = "Firma incorrecta";
				break;
            case 610:
				message = "El Importe de la Operación Original y Operación TaxFree no coinciden";
				break;
            case 611:
				message = "La suma de los importes asociados a los conceptos no coincide con el importe total";
				break;
            case 612:
				message = "L\u00EDmite m\u00EDnimo de importe Tax Free no alcanzado";
				break;
            case 613:
				message = "No tiene permisos para Tax Free Multi IVA";
				break;
            // Four EMV protocol codes (614 to 617) fall through to one shared message.
            case 614:
			case 615:
			case 616:
			case 617:
				message = "Error interno en el protocolo TPVPC EMV";
				break;
            case 618:
				message = "Error en el proceso TLS.";
				break;
            case 619:
				message = "Pin OnLine Solicitado no Introducido.";
				break;
            case 620:
				message = "Terminal no Operativo. Sin Claves Simétricas.";
				break;
            // SOAP codes 700 to 716 follow the lookup rows; 713 has neither a row nor a case, so
            // it would get only a caller message.
            case 700:
				message = "Se ha producido un error al validar el mensaje";
				break;
            case 701:
				message = "Error genérico";
				break;
            case 702:
				message = "Firma Incorrecta";
				break;
            case 703:
				message = "La versión del mensaje no está soportada";
				break;
            case 704:
				message = "El mensaje no contiene los elementos requeridos";
				break;
            case SOAP_TPVPC0005:
				message = "Algunos elementos no contienen los valores esperados";
				break;
            case 706:
				message = "El mensaje está caducado";
				break;
            case 707:
				message = "Se ha producido un error desconocido";
				break;
            case 708:
				message = "La versión del mensaje no soporta la operativa especificada";
				break;
            case 709:
				message = "El mensaje de petición de consulta no puede incluir banda y número de tarjeta en el mismo mensaje";
				break;
            case 710:
				message = "El método al que se envía la petición no es el adecuado";
				break;
            case 711:
				message = "El mensaje EMV generado no contiene los elementos esperados";
				break;
            case 712:
				message = "Error grave al generar el documento XML";
				break;
            case 714:
				message = "No existe una operación con esos datos";
				break;
            case 715:
				message = "Clave no localizada";
				break;
            case 716:
				message = "Error en la versión del mensaje";
				break;
            // Client-side codes from here on reuse the _NAME strings where one exists, so changing
            // those constants changes these messages.
            case noInternetConnection:
				message = noInternetConnection_NAME;
				break;
            case unrealizedOperation:
				message = "Operación no realizada";
				break;
            case transactionDeniedInPinPad:
				message = "Operación EMV offline denegada";
				break;
            case signatureTooBig:
				message = "Firma demasiado grande (Array bytes > 4999)";
				break;
            case genericError:
				message = genericerror_NAME;
				break;
            case communicationWithPinPadFailed:
				message = "Comunicación con el PinPad fallida";
				break;
            case communicationWithWebServiceFailed:
				message = communicationWithWebServiceFailed_NAME;
				break;
            // Two different pinpad failures (1011 and 1012) carry identical text; only the code in
            // the exception distinguishes them.
            case malformedPinPadResponse:
				message = "Error en el formato de respuesta del Pinpad";
				break;
            case malformedPinPadConfirmation:
				message = "Error en el formato de respuesta del Pinpad";
				break;
            case unInitializedPinpad:
				message = unInitializedPinPad_NAME;
				break;
            case incorrectSignatureValidation:
				message = incorrectSignatureValidation_NAME;
				break;
            case invalidSelectionDccCurrency:
				message = "Selección de moneda DCC incorrecta";
				break;
            case unInitializedPinpadByFailedUptade:
				message = unInitializedPinpadByFailedUpdate_NAME;
				break;
            case unInitializedPinpadByFailedTDES:
				message = unInitializedPinpadByFailedTDES_NAME;
				break;
            case pinpadInitializationNotFinished:
				message = pinpadInitializationNotFinished_NAME;
				break;
            case invalidPUPVersion:
				message = "Versión de protocolo PUP incorrecta";
				break;
            case serverResponseWithError:
				message = serverResponseWithError_NAME;
				break;
            case invalidTerminalForOperation:
				message = "Terminal no válido para la operación";
				break;
            case terminalWithoutPermissionForOperation:
				message = "Terminal sin permisos para realizar la operación";
				break;
            case misApplication:
				message = "Aplicación incorrecta";
				break;
            case misCodeDeferPayment:
				message = "Selección de aplazamiento incorrecta";
				break;
            case rejectedSWAutoDownload:
				message = rejectedSWAutoDownload_NAME;
				break;
            case rejectedSWAutoDownloadByTimeout:
				message = "Telecarga cancelada por timeout";
				break;
            case errorCheckServerTrusted:
                message = "Error comprobando el certificado";
				break;
            // A bare literal with no named constant, sitting between errorCheckServerTrusted
            // (1029) and noManualEntryEnabled (1055).
            case 1030:
                message = "No se ha encontrado el fichero de LOG:";
                break;

            case noManualEntryEnabled:
                message = "Comercio no tiene active la entrada manual";
                break;
			case STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED:
				message = "No se ha realizado una solicitud de acceso o esta ha sido erronea";
				break;
			// Codes with no case, such as 41, 1057 or -1, keep message as passed in, which here is
			// null or empty because non-empty text returned earlier.
			default:
				break;
		}

		// Reached for every code without a caller message, including STATUS_OK. The caller decides
		// whether to throw the result or only inspect it.
		return new RedCLSProcesoErroneoException(message, errorCode);
	}

	/**
	 * Delegates to Object's identity hash. With the private constructor, code outside this class
	 * cannot create an instance to call it on.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
