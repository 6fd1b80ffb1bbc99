/*
 * Provides the current time as formatted strings, taken from an SNTP query with the device clock
 * as fallback, plus static helpers that reformat date strings and Date values. Each constructor
 * call starts an SntpTimeTask that sets the shared formatters to CET and stores the fetched time
 * in the instance's cachedDate. getFormattedDate then formats that time with the pattern chosen by
 * formatType and clears it, so a non-null result comes only after the task finishes and only once
 * per instance. The static String helpers parse with shared formatters and reformat with new CET
 * ones, returning fixed fallback strings on parse failure.
 */
package es.lorlavan.paysys.Utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The formatters are shared statics and not thread-safe, and onPreExecute of each new instance
 * resets their time zones. Each instance keeps the time its own task fetched.
 */
@SuppressLint("SimpleDateFormat")
/**
 * Clase de utilidad para el formateo de hora, para la librería de Paysys.
 */
public class RedCLSTimeUtil {
    /**
     * Only onPreExecute and getCurrentTimeParaFirma set a zone on these formatters, so until an
     * instance has been created they use the device's default zone.
     */
    final static SimpleDateFormat monthDayHourFormat = new SimpleDateFormat("MMddHH", Locale.US);
    /**
     * ddMMyyHHmm yields ten digits: day, month, two-digit year, hour and minute.
     */
    final static SimpleDateFormat dateTimeCompactFormat = new SimpleDateFormat("ddMMyyHHmm", Locale.US);
    final static SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
    /**
     * With a single S, parsing reads the digits after the dot as a count of milliseconds, so .5
     * gives 5 ms and .123 gives 123 ms.
     */
    final static SimpleDateFormat soapDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
    final static SimpleDateFormat momentFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    /**
     * Unlike momentFormat, this adds milliseconds, placed after a colon rather than a dot.
     */
    final static SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
    /**
     * cachedDate belongs to this instance, and each format call sets it back to null, so its
     * fetched time can be formatted only once.
     */
    volatile Date cachedDate;
    /**
     * Fixed at construction; it chooses the pattern getFormattedDate uses.
     */
    private final int formatType;

    /**
     * Returns null until the background NTP task has set cachedDate, or after an earlier call has
     * already used it. formatType 0 to 5 picks the format, and anything else uses the signature
     * format.
     */
    public String getFormattedDate(){
        if(cachedDate != null) {
            switch (formatType) {
                case 0:
                    return getCurrentMonthDayHour(cachedDate);
                case 1:
                    return getMoment(cachedDate);
                case 2:
                    return getCurrentTime(cachedDate);
                case 3:
                    return getCurrentTimeParaFirma(cachedDate);
                case 4:
                    return getCurrentTimeParaTimestamp(cachedDate);
                case 5:
                    return getCurrentTimeParaLogs(cachedDate);
                default:
                    return getCurrentTimeParaFirma(cachedDate);
            }
        }
        return null;
    }

    /**
     * AsyncTask requires executeOnExecutor on the main thread, so instances must be created there;
     * onPreExecute runs at once on that thread and doInBackground runs on the shared pool.
     */
    public RedCLSTimeUtil(int formatType){
        this.formatType = formatType;
        SntpTimeTask task = new SntpTimeTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Each format method below formats the date passed in but clears cachedDate either way, so
     * calling one directly also discards a fetched time not yet read through getFormattedDate.
     */
    public String getCurrentMonthDayHour(Date date) {
        String mes = monthDayHourFormat.format(date);
        cachedDate = null; //Invalidar la fecha una vez usada
        return mes;
    }

    public String getCurrentTimeParaTimestamp(Date date) {
        String hora = timestampFormat.format(date);
        cachedDate = null; //Invalidar la fecha una vez usada
        return hora;
    }

    public String getCurrentTimeParaLogs(Date date) {
        String hora = logFormat.format(date);
        cachedDate = null; //Invalidar la fecha una vez usada
        return hora;
    }

    public String getMoment(Date date) {
        String hora = momentFormat.format(date);
        cachedDate = null; //Invalidar la fecha una vez usada
        return hora;
    }

    public String getCurrentTime(Date date) {
        String hora = compactDateTimeFormat.format(date);
        cachedDate = null; //Invalidar la fecha una vez usada
        return hora;
    }

    public String getCurrentTimeParaFirma(Date date) {
        // The zone is set again here because this method can run before any task has configured
        // the formatters.
        dateTimeCompactFormat.setTimeZone(TimeZone.getTimeZone("CET"));
        String hora = dateTimeCompactFormat.format(date);
        cachedDate = null; //Invalidar la fecha una vez usada
        return hora;
    }

    /**
     * Parses a string in soapDateTimeFormat's pattern and rewrites it as dd/MM/yyyy HH:mm:ss in
     * CET; an unparsable string returns the fixed placeholder below.
     */
    public static String getFechaEntendibleSoap(String fechaSoap) {
        Date date;
        try {
            date = soapDateTimeFormat.parse(fechaSoap);
        } catch (ParseException e) {
            Log.e("TimeUtil",e.getLocalizedMessage());
            return new String("00/00/00 00:00:00");
        }
        // A new formatter is made for each call, so only the parse above touches shared state.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("CET"));
        return formatter.format(date);
    }

    public static String getFechaSoap(String fechaSoap) {
        Date date;
        try {
            date = soapDateTimeFormat.parse(fechaSoap);
        } catch (ParseException e) {
            Log.e("TimeUtil",e.getLocalizedMessage());
            return new String("00/00/00");
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        formatter.setTimeZone(TimeZone.getTimeZone("CET"));
        return formatter.format(date);
    }

    public static String getFechaCifrado(String fechaSoap) {
        Date date;
        try {
            date = soapDateTimeFormat.parse(fechaSoap);
        } catch (ParseException e) {
            Log.e("TimeUtil",e.getLocalizedMessage());
            return new String("00/00/00");
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        formatter.setTimeZone(TimeZone.getTimeZone("CET"));
        return formatter.format(date);
    }

    public static String getHoraSoap(String fechaSoap) {
        Date date;
        try {
            date = soapDateTimeFormat.parse(fechaSoap);
        } catch (ParseException e) {
            Log.e("TimeUtil",e.getLocalizedMessage());
            return new String("00:00");
        }
        // This formatter uses CET, the same zone used when parsing.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone("CET"));
        return formatter.format(date);
    }

    /**
     * dateFormat is lenient by default, so an out-of-range month or day rolls into the next period
     * instead of failing; only text that does not parse at all returns the fixed fallback.
     */
    public static String getAnoTimestamp(String fecha) {
        Date date;
        try {
            date = dateFormat.parse(fecha);
        } catch (ParseException e) {
            Log.e("TimeUtil",e.getLocalizedMessage());
            return new String("2012");
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("CET"));
        return formatter.format(date);
    }

    public static String getMesTimestamp(String fecha) {
        Date date;
        try {
            date = dateFormat.parse(fecha);
        } catch (ParseException e) {
            Log.e("TimeUtil",e.getLocalizedMessage());
            return new String("11");
        }
        SimpleDateFormat formatter = new SimpleDateFormat("MM", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("CET"));
        return formatter.format(date);
    }

    public static String getDiaTimestamp(String fecha) {
        Date date;
        try {
            date = dateFormat.parse(fecha);
        } catch (ParseException e) {
            Log.e("TimeUtil",e.getLocalizedMessage());
            return new String("24");
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("CET"));
        return formatter.format(date);
    }

    /**
     * These Date overloads format in the device's default zone, not CET, because their formatters
     * are given no zone.
     */
    public static String getAnoTimestamp(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.US);
        return formatter.format(date);
    }

    public static String getMesTimestamp(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM", Locale.US);
        return formatter.format(date);
    }

    public static String getDiaTimestamp(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd", Locale.US);
        return formatter.format(date);
    }

    /**
     * Hour, minute and second on a 24-hour clock, separated by dots.
     */
    public static String getHoraTimestamp(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH.mm.ss", Locale.US);
        return formatter.format(date);
    }

    /**
     * Inner, non-static task, so it writes the enclosing instance's cachedDate.
     */
    class SntpTimeTask extends AsyncTask<Void, Void, Date> {
        private final List<String> servers = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task is a new object, so the list holds one server, which get(0) below reads.
            servers.add("es.pool.ntp.org");
            // Clearing here means getFormattedDate returns null until doInBackground finishes.
            cachedDate = null;

            monthDayHourFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            dateTimeCompactFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            compactDateTimeFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            soapDateTimeFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            momentFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            dateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            timestampFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            logFormat.setTimeZone(TimeZone.getTimeZone("CET"));
        }

        @Override
        protected Date doInBackground(Void... args) {

            SntpClient client = new SntpClient();
            // Si el servidor NTP no responde se usa la hora local
            if (Boolean.valueOf(client.requestTime(servers.get(0)))) {
                // getNtpTime is used as epoch milliseconds, the unit new Date expects.
                cachedDate = new Date(client.getNtpTime());
            } else {
                cachedDate = new Date();
            }
            // cachedDate is set on the background thread rather than in onPostExecute; being
            // volatile, it is visible to getFormattedDate on other threads as soon as it is
            // written.
            return cachedDate;
        }

        @Override
        protected void onPostExecute(Date result) {
            // Does nothing beyond the base call, since the result is already in cachedDate.
            super.onPostExecute(result);
        }

    }

}
