package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.util.Base64;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;
import es.lorlavan.paysys.logger.LoggerCipherKey;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * 
 * Clase que modeliza los datos necesarios para la transaccion del log de la operativa contable.
 * Esta clase implementa la peticion para el metodo Logger SendFiles SSM. 
 * 
 *
 */

public class RedCLSLoggerSendFilesData extends RedCLSGenericLibraryData {

	/**
	 * Clave de cifrado para el almacenamiento de logs.
	 */
	private LoggerCipherKey cipherKey = null;

	/**
	 * Datos de terminal.
	 */
	private RedCLSTerminalData termData = null;

	/**
	 * Calendario.
	 */
	private Calendar calendar = null;


	public RedCLSLoggerSendFilesData(Context ctx, LoggerCipherKey cipherKey, RedCLSTerminalData termData, Calendar calendar) {
		super();
		setContext(ctx);
		setCipherKey(cipherKey);
		setTermData(termData);
		setCalendar(calendar);
	}

	@Override
	public String generateXML() {
        // Se validan los parametros de entrada
        if (!isParametersValid()){
            return null;
        }

        int controlDigit = getTermData().getUser().getDc(getContext());
        String hash = generateSignature(controlDigit);
        if (hash == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<log>");
        sb.append("<fuc>").append(getTermData().getFuc()).append("</fuc>");
        sb.append("<terminal>").append(getTermData().getTerminal()).append("</terminal>");
        sb.append("<tipo>").append(getTermData().getType()).append("</tipo>");
        sb.append("<fecha>").append(generateLogDate()).append("</fecha>");
        sb.append("<usuario>").append(getTermData().getUser().getName()).append("</usuario>");
        // el log del dia del calendario viaja en Base64, como los ficheros offline; un dia sin log lo envia vacio
        File log = Logger.getLogFile(getCalendar());
        byte[] bytes = log.exists() ? RedCLSiTPVPCUtils.getFileBytes(log) : new byte[0];
        sb.append("<").append(getFileName()).append(">")
                .append(Base64.encodeToString(bytes, Base64.NO_WRAP))
                .append("</").append(getFileName()).append(">");
        sb.append("<dc>").append(controlDigit).append("</dc>");
        sb.append("<hc>").append(hash).append("</hc>");
        sb.append("</log>");

        return sb.toString();
    }

	 /**
     * Valida los parametros necesarios para la comprobacion de activacion del sistema.
     * 
     * @return Devuelve true si todos los parametros son aceptados. False en caso contrario.
     */
    protected boolean isParametersValid(){
        if((getTermData().getFuc() == null) ||
        		(getTermData().getTerminal() == null) ||
        		(generateLogDate() == null) || 
        		(getTermData().getUser().getName() == null)){
        	return false;
        }else{
        	return true;
        }
    }
	
	private String generateSignature(int controlDigit) {
		String hash;

		StringBuilder sb = new StringBuilder();

		sb.append(getTermData().getFuc());
		sb.append(getTermData().getTerminal());
		sb.append(getTermData().getType());
		sb.append(generateLogDate());
		sb.append(getTermData().getUser().getName());
		sb.append(controlDigit);
		sb.append(RedCLSConfigurationLibrary.getAppLicense());
		sb.append(RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(getContext()));
		sb.append(RedCLSClientServicesSSMUtils.getAppBundle(getContext()));
		sb.append(getTermData().getUser().getActivationCode(getContext()));
		sb.append(getTermData().getUserSignature());
		
		try {
			hash = RedCLSCifradoUtil.SHA(sb.toString());
		} catch (RedCLSCifradoException e) {
			hash = null;
		}

		return hash;
	}
	
	/**
	 * @return termData
	 */
	protected RedCLSTerminalData getTermData() {
		return termData;
	}

	/**
	 * @param termData termData a establecer
	 */
	protected void setTermData(RedCLSTerminalData termData) {
		this.termData = termData;
	}

	/**
	 * @return calendar
	 */
	protected Calendar getCalendar() {
		return calendar;
	}

	/**
	 * @param calendar calendar a establecer
	 */
	protected void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}
	
	private String generateLogDate() {

		StringBuilder sb = new StringBuilder();

		// yyyyMMdd: Calendar counts months from 0
		sb.append(calendar.get(Calendar.YEAR));
		sb.append(String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1));
		sb.append(String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH)));
		
		return sb.toString();
	}
	
	/**
	 * @return cipherKey
	 */
	protected LoggerCipherKey getCipherKey() {
		return cipherKey;
	}

	/**
	 * @param cipherKey cipherKey a establecer
	 */
	protected void setCipherKey(LoggerCipherKey cipherKey) {
		this.cipherKey = cipherKey;
	}

	protected String getFileName() {
		return "fil";
	}
}
