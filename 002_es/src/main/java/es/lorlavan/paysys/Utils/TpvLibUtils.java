/*
 * Helpers for offline card payments: regex patterns and bit masks, management of an offline
 * operations file whose entries are counted by '|' separators, and two checks that return 0 when
 * nothing denies an operation or a code, mostly negative, when something does. canAuthorizeOffline
 * compares the file count, the amount and running totals against limits held in LTPreferences.
 * isOperationAuthorizedOffline reads the response fields through RedCLSXmlParser and the tag map
 * from TagsEMVParser, then checks card data and TVR bits in a fixed order where the first failing
 * check decides. The singleton exists only to reach the two private non-static checks.
 */
package es.lorlavan.paysys.Utils;

import android.content.Context;
import android.util.Log;

import es.lorlavan.paysys.Operative.Managers.RedCLSPinPadManager;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class TpvLibUtils
{
	/**
	 * Matches "JSESSIONID=" followed by any run, possibly empty, of letters, digits, ':', '-' and
	 * '_'.
	 */
	public static final String PATTERN_JSESSIONID = "JSESSIONID=[0-9A-Za-z:\\-_]*";

	/**
	 * Matches the text of a USB device record where each field value is a run of non-whitespace
	 * and the configurations bracket holds anything except tab, vertical tab, form feed, carriage
	 * return or ']'.
	 */
	public static final String  PATTERN_DEVICE  = "UsbDevice\\[mName=(\\S)*,mVendorID=(\\S)*,mProductID=(\\S)*,mClass=(\\S)*,mSubclass=(\\S)*,mProtocol=(\\S)*,mManufacturerName=(\\S)*,mProductName=(\\S)*,mVersion=(\\S)*,mSerialNumber=(\\S)*,mConfigurations=\\[([^\\t\\x0B\\f\\r\\]])*]{1}";
	public static final String PATTERN_IPV4 ="^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";

	private static TpvLibUtils instance;
	private TpvLibUtils() {
	}

	/**
	 * The instance is created on the first call and reused afterwards; the class has no fields, so
	 * it carries no state.
	 */
	public static TpvLibUtils getInstance()
	{
		if(instance == null)
		{
			instance = new TpvLibUtils();
		}
		return instance;
	}

	/**
	 * Masks are ANDed with one byte of the TVR hex string; SERV_NO_PERMITIDO and
	 * PIN_REQ_SIN_PINPAD share the value 8 but are tested against different bytes (chars 2–3 and
	 * chars 4–5).
	 */
	public static final int APP_CADUCADA = 2;
	public static final int APP_NO_EFECTIVA = 4;
	public static final int SERV_NO_PERMITIDO = 8;
	public static final int VERIF_ERR_TITULAR = 1;
	public static final int POS_PTO_SERV_FALL_BACK = 6;
	public static final int PIN_REQ_SIN_PINPAD = 8;
	/**
	 * Compared with the single character at index 6 of the TVR in esFallBack.
	 */
	public static final String PTO_SERV_FALL_BACK1 = "S";
	public static final String PTO_SERV_FALL_BACK2 = "T";
	public static final int BY_PASS_PIN = 16;
	/**
	 * Both are tested against hex chars 4–5 of the IAD, not the TVR.
	 */
	public static final int LIM_PIN_OFF_EXCED_CVR1 = 2;
	public static final int LIM_PIN_OFF_EXCED_CVR2 = 64;

	/**
	 * Result codes; 0 is what both authorization checks return when no rule denies, the negatives
	 * name the rule that did.
	 */
	public static final int DENEGADA_OFF_IMPORTE_0 = 0;
	public static final int DENEGADA_OFF_PAIS_O_MONEDA_EXTRANJERO = -1;
	public static final int DENEGADA_OFF_LIMITE_IMPORTE_SUPERADO = -3;
	public static final int DENEGADA_OFF_LIMITE_OPERACIONES_SUPERADO = -4;
	public static final int DENEGADA_APLICACION_NO_PERMITIDA = -8;
	public static final int DENEGADA_OPERACION_NO_PERMITIDA = -9;
	public static final int DENEGADA_9F27 = -10;
	public static final int DENEGADA_TARJETA_PRIVADA = -11;
	public static final int DENEGADA_OPERACION_MOVIL_NO_AUTENTICADA = -12;
	public static final int DENEGADA_OPERACION_NO_AUTENTICADA = -13;
	public static final int DENEGADA_OFF_LIMITE_IMPORTE_ACUMULADO_SUPERADO = -14;
	public static final int DENEGADA_OFF_LIMITE_OPERACIONES_ACUMULADAS_SUPERADO = -15;
	public static final int DENEGADA_PIN_OFF_EXCEDIDO = -16;
	public static final int DENEGADA_BYPASS_PIN = -17;
	public static final int DENEGADA_SDA_FALLIDA = -18;
	public static final int DENEGADA_DDA_FALLIDA = -19;
	public static final int DENEGADA_APP_CADUCADA = -20;
	public static final int DENEGADA_APP_NO_EFECTIVA = -21;
	public static final int DENEGADA_SERV_NO_PERMITIDO = -22;
	public static final int DENEGADA_VERIF_ERR_TITULAR = -23;
	public static final int DENEGADA_PIN_NO_PINPAD = -24;
	public static final int DENEGADA_FALLBACK = -25;

	public static final int DENEGADA_LISTANEGRA = -26;

	/**
	 * "#.##" keeps at most two decimals and drops trailing zeros, and replacing ',' gives a dot in
	 * any locale: 3.456 gives "3.46", 2.50 gives "2.5", 2.0 gives "2".
	 */
	public static String roundDoubleTwoDecimals(double value)
	{
	    return String.valueOf(new DecimalFormat("#.##").format(value)).replace(",", ".");
	}

	/**
	 * Both the text and the regex are lowercased with the default locale, then matches() must
	 * cover the whole text; any mismatch throws IOException and a null text throws
	 * NullPointerException.
	 */
	public static void validate(String stringToValidate, String regex) throws IOException { if(!stringToValidate.toLowerCase(Locale.getDefault()).matches(regex.toLowerCase(Locale.getDefault()))) throw new IOException("- - - FORGING ATTEMPT IN MSG - - -"); }

	/**
	 * Returns the number of '|' characters in the file, which the callers treat as the entry
	 * count; any exception, including a file that cannot be opened, is logged and yields 0.
	 */
	public static int readFileNumberLines(File offlineFile) {


		StringBuilder offlineText = new StringBuilder();
		// try-with-resources closes the reader chain on every exit path, including the early
		// return.
		try (FileInputStream fstream = new FileInputStream(offlineFile);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader
						(in))) {
			if (offlineFile.exists()) {
				String strLine;
				while ((strLine = br.readLine()) != null) {
					offlineText.append("\n").append(strLine);
				}
				// Limit -1 keeps trailing empty pieces, so pieces minus one is exactly the bar
				// count: "\n|A|B" splits into three pieces and gives 2.
				String[] splitOfflineText = offlineText.toString().split("\\|", -1);
				return splitOfflineText.length - 1;
			} else {
				Logger.writeToFile("no existe el fichero " + offlineFile);
			}

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Logger.writeToFile("Cannot read offline file: " + e.getMessage());
			Log.w("Exception reading off file", "Cannot read offline file");
		}

		return 0;
	}


	/**
	 * Lines are joined with no separator, so line breaks are lost; an empty file gives "" and any
	 * exception gives null, which callers must check.
	 */
	public static String readFile(File offlineFile) {

		StringBuilder offlineText = new StringBuilder();

		try (FileInputStream fstream = new FileInputStream(offlineFile);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
			if (offlineFile.exists()) {
				String strLine;
				while ((strLine = br.readLine()) != null) {
					offlineText.append(strLine);
				}
			} else {
				Logger.writeToFile("no existe el fichero " + offlineFile);
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Logger.writeToFile("Cannot read offline file: " + e.getMessage());
			return null;

		}
		return offlineText.toString();
	}

	/**
	 * Removes every "|"+numOperacion occurrence and rewrites the file; for "|A|B" and "B" the file
	 * becomes "|A".
	 */
	public static void deleteOperationFromOfflineFile(File offlineFile, String numOperacion) {
		String request = readFile(offlineFile);
		// A null content from readFile or an absent id leaves the file untouched.
		if (request != null && request.contains(numOperacion)) {
			String newRequest = request.replace("|" + numOperacion, "");
			// append=false truncates the file before the new content is written.
			try (FileOutputStream fOut = new FileOutputStream(offlineFile, false)) {
				fOut.write("".getBytes());
				// FileOutputStream writes straight through without buffering, so the recount below
				// already sees the new content while the stream is still open.
				fOut.write(newRequest.getBytes());
				// With no bar left, the file holds no entries and is deleted.
				if(readFileNumberLines(offlineFile) == 0){
					deleteOfflineFile(offlineFile);
				}
			} catch (Exception e) {
				Log.e("exception writing file", "cannot write offline operation");
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				Logger.writeToFile("cannot delete offline operation: " + sw);
			}
		}
	}

	/**
	 * Deletes each file in the folder whose name, minus its last extension, equals terminalid
	 * ignoring case: "T123.txt" matches "t123".
	 */
	public static void deleteOfflineFile(File folder, String terminalid)
	{
		for (File fileEntry : RedCLSiTPVPCUtils.getListFiles(folder)) {
			String fileName = fileEntry.getName();
			int pos = fileName.lastIndexOf(".");
			// pos > 0 leaves names that start with a dot, such as ".cfg", whole.
			if (pos > 0) {
				fileName = fileName.substring(0, pos);
			}
			if(fileName.equalsIgnoreCase(terminalid))
			{
				deleteOfflineFile(fileEntry);
			}

		}
	}

	public static void deleteOfflineFile(File offlineFile)
	{
		// A failed delete returns false and is silently ignored.
		if(offlineFile.delete()){
			Log.i("deleted file", offlineFile.getName());
		}
	}

	/**
	 * Same name matching as deleteOfflineFile, but matching files are moved into the app's
	 * external "mPosOfflineErrorOperations" folder instead of deleted.
	 */
	public static void moveFileToErrorDirectory(Context context, File folderToGetFile, String terminalid) {
		for (File fileEntry : RedCLSiTPVPCUtils.getListFiles(folderToGetFile)) {
			String fileName = fileEntry.getName();
			int pos = fileName.lastIndexOf(".");
			if (pos > 0) {
				fileName = fileName.substring(0, pos);
			}

			if(fileName.equalsIgnoreCase(terminalid))
			{
				File folderToAddFile = context.getExternalFilesDir("mPosOfflineErrorOperations");
				moveErrorFile(folderToAddFile, fileEntry);
			}
		}
	}

	/**
	 * Copies the file and then deletes the source, so if the copy fails partway the source
	 * remains. The streams are also closed when an exception is thrown.
	 */
	public static void moveErrorFile(File errorDir, File fileToMove) {

		// Kept outside the try so finally can close whatever was opened before a failure.
		InputStream in = null;
		OutputStream out = null;
		try {
			if (!errorDir.exists()) {
				errorDir.mkdirs();
			}
			in = new FileInputStream(fileToMove.getPath());
			// The copy keeps the source file name; FileOutputStream truncates an existing file of
			// that name.
			out = new FileOutputStream(errorDir + File.separator + fileToMove.getName());

			byte[] buffer = new byte[1024];
			int read;


			// read returns -1 at end of stream; only the bytes actually read are written each
			// pass.
			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			// write the output file
			out.flush();
			out.close();
			out = null;
			// The source is removed only after the copy has been flushed and closed without an
			// exception.
			deleteOfflineFile(fileToMove);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("tag", e.getMessage());
		} finally {
			try { if (in != null) in.close(); } catch (IOException ignored) { }
			try { if (out != null) out.close(); } catch (IOException ignored) { }
		}
	}

	/**
	 * Returns the first failing limit in this order: entries in the file, non-positive amount,
	 * single amount above getOi, pending operations, then the accumulated amount; 0 means all
	 * passed.
	 */
	public static int canAuthorizeOffline(Context context, double auth_amount, File offline_file) {

		int numberEntriesAdded = readFileNumberLines(offline_file);

		LTPreferences mLTPreferences = LTPreferences.getInstance(context);

		// The logged count is one higher because it shows the position this operation would take.
		Log.e("NumEntries ", (numberEntriesAdded + 1) + " - de  " + mLTPreferences.getOno());
		Logger.writeToFile("NumEntries " + (numberEntriesAdded + 1) + " - de  " + mLTPreferences.getOno());


		// This count comes from the pin pad manager, separate from the file count used for the
		// first limit.
		int numberEntriesAuthorized = RedCLSPinPadManager.getNumberOfPendingOfflineOperations(context);

		// A count at or above the limit is denied here.
		if (numberEntriesAdded >= mLTPreferences.getOno()) {
			Logger.writeToFile("Se ha alcanzado el maximo numero de operaciones off");
			Logger.writeToFile("Hay: "+numberEntriesAdded+" operaciones a\u00f1adidas de un total de "+ mLTPreferences.getOno());
			return DENEGADA_OFF_LIMITE_OPERACIONES_SUPERADO;
		}
		// Checked before the amount limit, so a zero or negative amount is always denied.
		if (auth_amount <= 0) {
			Logger.writeToFile("El importe "+auth_amount+"no puede ser 0 o negativo");
			return DENEGADA_OPERACION_NO_PERMITIDA;
		}
		if (auth_amount > mLTPreferences.getOi()) {
			Logger.writeToFile("El importe "+auth_amount+" es superior al permitido ("+mLTPreferences.getOi()+")");
			return DENEGADA_OFF_LIMITE_IMPORTE_SUPERADO;
		}
		if (numberEntriesAuthorized >= mLTPreferences.getOtno()) {
			Logger.writeToFile("El numero de operaciones "+numberEntriesAuthorized+" es superior al permitido ("+mLTPreferences.getOtno()+")");
			return DENEGADA_OFF_LIMITE_OPERACIONES_ACUMULADAS_SUPERADO;
		}
		// Only the stored running total is compared; the current auth_amount is not added to it.
		if (mLTPreferences.getOtia() >= mLTPreferences.getOti()) {
			Logger.writeToFile("El importe de las operaciones acumuladas"+mLTPreferences.getOtia()+" es superior al permitido ("+mLTPreferences.getOti()+")");
			return DENEGADA_OFF_LIMITE_IMPORTE_ACUMULADO_SUPERADO;
		}
		return DENEGADA_OFF_IMPORTE_0;
	}

	/**
	 * Only responses with id "0100" go through card checks; "0010" gives -5, "0200" gives -6, any
	 * other id gives DENEGADA_OPERACION_NO_PERMITIDA, and a missing id throws
	 * NullPointerException.
	 */
	public static int isOperationAuthorizedOffline(Context context, String response, int valOff, boolean forceAuth) {

		// Currency and terminal country start as denied and pass only when their tags are present
		// and match, while the issuer country passes when its tag is absent.
		boolean allowedCurrencyIsEuro = false;
		boolean allowedTerminalCountry = false;
		boolean allowedIssuerCountry = true;
		LTPreferences mLTPreference = LTPreferences.getInstance(context);

		if (Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "id")).equalsIgnoreCase("0100")) {

			String operationPine = RedCLSXmlParser.parserCampoRespuesta(response, "bloquepincifrado");

			String peta = RedCLSXmlParser.parserCampoRespuesta(response, "peta");

			String contactless = RedCLSXmlParser.parserCampoRespuesta(response, "contactless");
			// Values "1", "2" and "5" count as contactless, and "5" also marks a mobile; a missing
			// field ends in NullPointerException.
			boolean isContactless = contactless != null && contactless.equalsIgnoreCase("1") || Objects.requireNonNull(contactless).equalsIgnoreCase("2") || contactless.equalsIgnoreCase("5");

			boolean isMobile = contactless.equalsIgnoreCase("5");

			String bin = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "bin"));

			// A bin starting with '9' is denied before any tag parsing.
			if (bin.startsWith("9"))
				return DENEGADA_TARJETA_PRIVADA;

			String cvmResults = null;
			String importeString = null;
			byte[] aip = null;
			String tvr = null;
			String iad = null;
			// All tag-based checks run only when the peta field is present; without it tvr stays
			// null and the TVR block below is skipped.
			if (peta != null) {
				TagsEMVParser tagsEmvParser = new TagsEMVParser();
				Map<String, String> mapTags = tagsEmvParser.parse(peta);
				try {
					cvmResults = mapTags.get("9F34");
					importeString = mapTags.get("9F02");
					tvr = mapTags.get("95");
					iad = mapTags.get("9F10");

					String dateOfExpiry = mapTags.get("5F24");
					String dateOfToday = mapTags.get("9A");
					SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.US);

					// Both dates are parsed as yyMMdd; when the tag for today parses later than
					// the expiry tag the result is -7, and a ParseException only logs and skips
					// this check.
					if(dateOfExpiry != null && dateOfToday != null){
						Date expDate = format.parse(dateOfExpiry);
						Date currentDate = format.parse(dateOfToday);

						assert currentDate != null;
						if(currentDate.compareTo(expDate) > 0){
							Logger.writeToFile("hoy es: " + dateOfToday + " y la fecha de caducidad de la tarjeta: " + dateOfExpiry);
							return -7;
						}
					}

				}catch (ParseException e){
					Logger.writeToFile("No se ha podido formatear la fecha de caducidad de la tarjeta");
				}

				// Currency passes only when the tag equals the one code compared here.
				if (mapTags.containsKey("5F2A"))
					allowedCurrencyIsEuro = Objects.requireNonNull(mapTags.get("5F2A")).equalsIgnoreCase("0978");

				// The terminal country passes when its tag value contains any configured country;
				// an empty country list leaves it denied.
				if(mapTags.containsKey("9F1A")){
					String TerminalCountryCode = mapTags.get("9F1A");
					for (String bankCountryCode : mLTPreference.getPaisesList()) {
						assert TerminalCountryCode != null;
						allowedTerminalCountry = TerminalCountryCode.contains(bankCountryCode);
						if (allowedTerminalCountry)
							break;
					}

				}
				if(mapTags.containsKey("5F28")) {

					String IssuerCountryCode = mapTags.get("5F28");
					// With an empty country list this loop never runs, so the issuer country keeps
					// its default of allowed.
					for (String bankCountryCode : mLTPreference.getPaisesList()) {
						assert IssuerCountryCode != null;
						allowedIssuerCountry = IssuerCountryCode.contains(bankCountryCode);
						if (allowedIssuerCountry)
							break;
					}

				}

				// The application id is read from one tag, falling back to a second tag when the
				// first is absent.
				String applicationIdCard = mapTags.get("9F06");
				if (applicationIdCard == null)
					applicationIdCard = mapTags.get("84");

				boolean allowedAppliction = false;

				// An entry passes when the card's id contains it; an empty AID list leaves the
				// application denied.
				for (String appId : mLTPreference.getAidList()) {

					assert applicationIdCard != null;
					allowedAppliction = applicationIdCard.contains(appId) || applicationIdCard.startsWith(appId);

					if (allowedAppliction)
						break;
				}

				if (!allowedAppliction) {
					Logger.writeToFile("El AID " + applicationIdCard + "no est\u00e1 en la lista de AIDs admitidos");
					return DENEGADA_APLICACION_NO_PERMITIDA;
				}
			}

			assert importeString != null;
			// The amount tag holds minor units: "000000001250" gives 12.5. It is parsed before the
			// valOff check, so a missing amount throws even when valOff would be returned.
			double importe = Double.parseDouble(importeString) / 100;
			// A nonzero valOff is returned unchanged, after the private card, expiry and AID
			// checks but before all later ones.
			if (valOff != 0) {
				return valOff;
			}
			// A contact read that carries a PIN block returns -2.
			if (!isContactless && operationPine != null) {
				return -2;
			}

			// A mobile payment above 50.00 needs its CVM result in the mobile-authenticated set.
			if (isMobile && importe > 50.00 && !getInstance().isMobileAuthenticated(cvmResults)) {
				return DENEGADA_OPERACION_MOVIL_NO_AUTENTICADA;
			}

			// The bin-and-amount decision is delegated to Logger; false denies with
			// DENEGADA_LISTANEGRA.
			if(!Logger.canAcceptBinOfflineByAmount(bin,importe)){
				return DENEGADA_LISTANEGRA;
			}

			if (tvr != null) {
				// An unverified contactless cardholder is denied unless forceAuth is set or the
				// payment is a mobile with an authenticated CVM.
				if (isContactless && !getInstance().isCardholderVerified(Objects.requireNonNull(cvmResults)) && !forceAuth) {
					if (!isMobile || !getInstance().isMobileAuthenticated(cvmResults))
						return DENEGADA_OPERACION_NO_AUTENTICADA;

				}
				// The TVR bit checks run only when currency and both countries passed; otherwise
				// the country/currency code is returned.
				if (allowedCurrencyIsEuro && allowedTerminalCountry && allowedIssuerCountry) {
					if (isOfflinePinLimitExceeded(tvr, Objects.requireNonNull(iad))) return DENEGADA_PIN_OFF_EXCEDIDO;
					if (isByPassPin(tvr)) return DENEGADA_BYPASS_PIN;
					if (isSdaFailed(tvr)) return DENEGADA_SDA_FALLIDA;
					if (esDDAFallida(tvr)) return DENEGADA_DDA_FALLIDA;
					if (esAppCaducada(tvr)) return DENEGADA_APP_CADUCADA;
					if (esAppNoEfectiva(tvr)) return DENEGADA_APP_NO_EFECTIVA;
					if (esServNoPermitido(tvr)) return DENEGADA_SERV_NO_PERMITIDO;
					if (esVerifErrTitular(tvr)) return DENEGADA_VERIF_ERR_TITULAR;
					if (esFallBack(tvr)) return DENEGADA_FALLBACK;
					if (esPinReqSinPinpad(tvr)) return DENEGADA_PIN_NO_PINPAD;
				}else{
					return DENEGADA_OFF_PAIS_O_MONEDA_EXTRANJERO;
				}

			}
			return DENEGADA_OFF_IMPORTE_0;


		} else if (Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "id")).equalsIgnoreCase("0010")) {
			return -5;
		} else if (Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "id")).equalsIgnoreCase("0200")) {
			return -6;
		} else {
			return DENEGADA_OPERACION_NO_PERMITIDA;
		}
	}

	/**
	 * True when TVR hex chars 4–5 have bit 0x04 and IAD chars 4–5 have 0x02 or 0x40: TVR "04", IAD
	 * "02" gives true. Strings shorter than six characters throw.
	 */
	private static boolean isOfflinePinLimitExceeded(String tvr, String iad) {

		boolean offlinePinLimitExceed = false;

		String tvr_byte5 = tvr.substring(4, 6);
		String iad_byte5 = iad.substring(4, 6);

		if ((Integer.parseInt(tvr_byte5, 16) & 0x04) !=0
				&& ((Integer.parseInt(iad_byte5, 16) & TpvLibUtils.LIM_PIN_OFF_EXCED_CVR1) != 0
				|| (Integer.parseInt(iad_byte5, 16) & TpvLibUtils.LIM_PIN_OFF_EXCED_CVR2) != 0)) {
			offlinePinLimitExceed = true;

		}

		return offlinePinLimitExceed;
	}

	/**
	 * TVR chars 4–5 tested with 0x10: "18" is 0x18, so true.
	 */
	private static boolean isByPassPin(String tvr) {

		boolean byPasPintError = false;

		String tvr_byte5 = tvr.substring(4, 6);
		if ((Integer.parseInt(tvr_byte5, 16) & TpvLibUtils.BY_PASS_PIN) != 0) {
			byPasPintError = true;
		}

		return byPasPintError;
	}

	/**
	 * True for type 1F with code 00 or 02, or type 5F with code 02: "1F0002" is true, "5F0000" is
	 * false. The code is everything from index 4, so a six-character input yields two characters.
	 */
	private boolean isCardholderVerified(String cvmResults) {

		String cvmType  = cvmResults.substring(0,2);
		String cvmCode = cvmResults.substring(4);

		if ((cvmType.equalsIgnoreCase("1F") ||
				cvmType.equalsIgnoreCase("5F")) &&
				(cvmCode.equals("00") && cvmType.equalsIgnoreCase("1F") ||
						cvmCode.equals("02")))
			return true;

		return false;
	}

	/**
	 * Whole-string match ignoring case against four fixed values; null or any other value gives
	 * false.
	 */
	private boolean isMobileAuthenticated(String mobileCvm) {

		try {
			boolean is3_0FF02 = "30FF02".equalsIgnoreCase(mobileCvm);
			boolean is3_F0002 = "01FF02".equalsIgnoreCase(mobileCvm)
					|| "3F0002".equalsIgnoreCase(mobileCvm);
			boolean is1_0002 = "010002".equalsIgnoreCase(mobileCvm);

			return is3_0FF02 || is3_F0002 || is1_0002;
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Logger.writeToFile("Error en validacion de movil: " + sw);
			return false;
		}

	}

	/**
	 * TVR chars 0–1 tested with 0x02.
	 */
	private static boolean isSdaFailed(String tvr) {

		boolean SDA_FAILED_Flag = false;
		String tvr_byte1 = tvr.substring(0, 2);

		if((Integer.parseInt(tvr_byte1, 16) & 0x02) != 0)
			SDA_FAILED_Flag = true;

		return SDA_FAILED_Flag;
	}

	/**
	 * TVR chars 0–1 tested with 0x10: "12" gives true, "02" gives false.
	 */
	public static boolean esDDAFallida(String tvr) {

		boolean DDA_FAILED_Flag = false;
		String tvr_byte1 = tvr.substring(0, 2);
		if((Integer.parseInt(tvr_byte1, 16) & 0x10) != 0)
			DDA_FAILED_Flag = true;

		return DDA_FAILED_Flag;
	}


	/**
	 * TVR chars 2–3 tested with APP_CADUCADA (0x02).
	 */
	public static boolean esAppCaducada(String tvr) {

		boolean APP_CADUCADA_Flag = false;
		String tvr_byte2 = tvr.substring(2, 4);
		if((Integer.parseInt(tvr_byte2,16) & APP_CADUCADA) != 0)
			APP_CADUCADA_Flag = true;

		return APP_CADUCADA_Flag;
	}

	/**
	 * TVR chars 2–3 tested with APP_NO_EFECTIVA (0x04).
	 */
	public static boolean esAppNoEfectiva(String tvr) {

		boolean APP_NO_EFECTIVA_Flag = false;
		String tvr_byte2 = tvr.substring(2, 4);
		if((Integer.parseInt(tvr_byte2,16) & APP_NO_EFECTIVA) != 0)
			APP_NO_EFECTIVA_Flag = true;

		return APP_NO_EFECTIVA_Flag;
	}


	/**
	 * TVR chars 2–3 tested with SERV_NO_PERMITIDO (0x08).
	 */
	public static boolean esServNoPermitido(String tvr) {

		boolean SERV_NO_PERMITIDO_Flag = false;
		String tvr_byte2 = tvr.substring(2, 4);
		if((Integer.parseInt(tvr_byte2,16) & SERV_NO_PERMITIDO) != 0)
			SERV_NO_PERMITIDO_Flag = true;

		return SERV_NO_PERMITIDO_Flag;
	}

	/**
	 * TVR chars 4–5 tested with VERIF_ERR_TITULAR (0x01).
	 */
	public static boolean esVerifErrTitular(String tvr) {

		boolean ERR_VERIF_TITULAR_Flag = false;
		String tvr_byte5 = tvr.substring(4, 6);
		if((Integer.parseInt(tvr_byte5,16) & VERIF_ERR_TITULAR) != 0)
			ERR_VERIF_TITULAR_Flag = true;

		return ERR_VERIF_TITULAR_Flag;
	}

	/**
	 * TVR chars 4–5 tested with PIN_REQ_SIN_PINPAD (0x08).
	 */
	public static boolean esPinReqSinPinpad(String tvr) {

		String tvr_byte5 = tvr.substring(4, 6);

		return (((Integer.parseInt(tvr_byte5,16)) & TpvLibUtils.PIN_REQ_SIN_PINPAD) != 0);

	}

	/**
	 * Looks at one character only and compares it case-sensitively: "S" or "T" gives true,
	 * lowercase does not.
	 */
	public static boolean esFallBack(String tvr) {

		boolean FALL_BACK_Flag = false;
		String posPtoServicio = null;

		posPtoServicio = tvr.substring(6, 7); //POS. 6 del TVR

		if((TpvLibUtils.PTO_SERV_FALL_BACK1.equals(posPtoServicio)) || (TpvLibUtils.PTO_SERV_FALL_BACK2.equals(posPtoServicio)))
			FALL_BACK_Flag = true;

		return FALL_BACK_Flag;
	}


}
