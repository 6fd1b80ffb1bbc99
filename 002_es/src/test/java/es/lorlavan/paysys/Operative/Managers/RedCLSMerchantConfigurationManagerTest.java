/*
 * Runs the merchant configuration calls an app makes against a ServicesServer built afresh for
 * each test: user login, demo login, password change, transparent login by request and activation
 * code or by auto-login, adding and disabling terminals, terms, log sending and session
 * invalidation. The server knows one app licence for this package, one merchant and one user.
 * Before each test the library's static state is cleared by reflection, so each test starts as a
 * new app process would. Assertions read both the library's answers and the server's records
 * (initialisations, devices, enrolments, reminders, logs) to show what reached the server.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import es.lorlavan.paysys.Operative.DTO.RedCLSChangePassData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoggerSendFiles;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoggerSendFilesData;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginTransAutoLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetNuevoTerminal;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.TransformWB;
import es.lorlavan.paysys.clientServicesSSM.termsandcond.RedCLSTermsAndCondAcceptPetitionData;
import es.lorlavan.paysys.clientServicesSSM.termsandcond.RedCLSTermsAndCondQueryVersionData;
import es.lorlavan.paysys.clientServicesSSM.termsandcond.RedCLSTermsAndCondQueryVersionResponse;
import es.lorlavan.paysys.clientServicesSSM.termsandcond.RedCLSTermsAndConditionsManager;
import es.lorlavan.paysys.logger.Logger;
import es.lorlavan.paysys.logger.LoggerCipherKey;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.keystore.AndroidKeyStoreProvider;
import standin.services.Http;
import standin.services.MerchantEndpoints;
import standin.services.ServicesServer;

/** Merchant login, transparent login, terms and log sending, as an app calls them, against the services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RedCLSMerchantConfigurationManagerTest {

    /**
     * Set in the library and registered at the server for this package; tests that switch to
     * another licence get 31 from login and access requests and 11 from log sending.
     */
    private static final String LICENCE = "LIC-7Q2W-9XK4";
    private static final String FUC = "100000002";
    /**
     * Registered as the merchant's key; login hands it back as each terminal's merchant key, as
     * loginEnrolsTheAppAndReturnsTheMerchantsTerminals checks.
     */
    private static final String KEY = "Kx4TqW9mZ2rB7nLp3VyC8dFh6JsG1aUe";
    private static final String USER = "comercio1";
    /**
     * The password that changePass replaces in two tests; each test's new server starts with it
     * again.
     */
    private static final String PASS = "Clave.2024";

    private Context context;
    /**
     * Built and started in start and stopped in stop, so no record carries over from one test to
     * the next.
     */
    private ServicesServer server;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        // the library keeps these in statics; a new app process starts without them
        reset("clientServicesSSM.logintransparente.LTPreferences", "instance", null);
        // errorCode and isLoginDemo are cleared as well, so what a demo login or a failed call in
        // another test left there does not carry over.
        reset("Operative.Managers.RedCLSMerchantConfigurationManager", "ltPreferences", null);
        reset("clientServicesSSM.RedCLSEnrollmentLibrary", "errorCode", 0);
        reset("clientServicesSSM.RedCLSEnrollmentLibrary", "isLoginDemo", false);
        context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes every test run as the same device.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a9e27d4b680");
        // Environment 0 is the one under which these calls reach the server started below.
        RedCLSConfigurationLibrary.setiEntorno(0);
        RedCLSConfigurationLibrary.setAppLicense(LICENCE);
        server = new ServicesServer();
        server.merchants.licence(context.getPackageName(), LICENCE);
        // The offlineLimit of 50 is what peticionTerminalSettings later reports as the offline
        // amount limit.
        server.merchants.merchant(FUC, "CAFETERIA SOL", KEY, "0182", "1", "2").offlineLimit = 50;
        server.merchants.user(USER, PASS, FUC);
        // The server decodes and encodes transparent-login data with the library's own
        // TransformWB, built on the call's context, so what the library transforms one way the
        // server can undo.
        server.loginTrans.transform = (c, d, t, forward) -> forward ? new TransformWB(c).forward(d, t) : new TransformWB(c).reverse(d, t);
        server.start();
    }

    /**
     * field.set with a null target works only on a static field; if a field is renamed in the
     * library, every test fails here with NoSuchFieldException.
     */
    private static void reset(String type, String name, Object value) throws Exception {
        Field field = Class.forName("es.lorlavan.paysys." + type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void stop() {
        server.stop();
    }

    private RedCLSLoginData credentials() {
        return new RedCLSLoginData(context, USER, PASS);
    }

    /**
     * Fails with the service's description as the message unless the code is 0, so later steps
     * always run with a session and a merchant list.
     */
    private RedCLSLoginSsmResponse login() {
        RedCLSLoginSsmResponse r = RedCLSMerchantConfigurationManager.login(credentials());
        assertEquals(r.getDesc(), 0, r.getCode().intValue());
        return r;
    }

    /**
     * First terminal of the first merchant that the login returned.
     */
    private RedCLSTerminalData terminal(RedCLSLoginSsmResponse r) {
        return r.getMerchantList().get(0).getTerminalList().get(0);
    }

    @Test
    public void loginEnrolsTheAppAndReturnsTheMerchantsTerminals() {
        // The first login enrols the app, which the server counts as one initialisation.
        RedCLSLoginSsmResponse r = login();
        assertEquals(1, server.merchants.initialisations);
        assertEquals(FUC, r.getMerchantList().get(0).getFuc());
        RedCLSTerminalData t = r.getMerchantList().get(0).getTerminalList().get(1);
        assertEquals("2", t.getTerminal());
        assertEquals(KEY, t.getMerchantKey());
        assertTrue(r.getSession().startsWith("JSESSIONID="));
    }

    @Test
    public void loginDemoAnswersWithoutTheService() {
        // loginDemo is given no context, so the manager's static one is set here first.
        RedCLSMerchantConfigurationManager.context = context;
        RedCLSLoginSsmResponse r = RedCLSMerchantConfigurationManager.loginDemo();
        assertEquals("DEMO LOGIN OK", r.getDesc());
        assertEquals("033333337", terminal(r).getFuc());
        // No initialisation at the server shows that the demo answer never called it.
        assertEquals(0, server.merchants.initialisations);
    }

    @Test
    public void changePassUsesTheStoredEnrolmentAndTheNewPasswordLogsIn() {
        login();
        // changePass reuses the enrolment stored by login, so the count of initialisations stays
        // at 1.
        assertEquals(0, RedCLSMerchantConfigurationManager.changePass(
                new RedCLSChangePassData(context, USER, PASS, "Nueva.2025")).getCode().intValue());
        assertEquals(1, server.merchants.initialisations);
        assertEquals(0, RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(context, USER, "Nueva.2025")).getCode().intValue());
        // The old password no longer changes anything and gets 42.
        assertEquals(42, RedCLSMerchantConfigurationManager.changePass(
                new RedCLSChangePassData(context, USER, PASS, "Otra.2026x")).getCode().intValue());
    }

    @Test
    public void aWrongPasswordGetsTheServicesCode() {
        RedCLSLoginSsmResponse r = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(context, USER, "mala"));
        // 26 is the server's code for a wrong password, passed through as the response code.
        assertEquals(26, r.getCode().intValue());
    }

    @Test
    public void transparentLoginGoesFromRequestToActivationToLogin() {
        // With nothing requested yet on this fresh app, the state is NO_DISPONIBLE.
        assertEquals(LoginTransState.NO_DISPONIBLE, RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context));
        RedCLSLoginTransSolicitudAccesoData request = new RedCLSLoginTransSolicitudAccesoData(context);
        request.setFuc(FUC);
        request.setTerminal(1);
        request.setTipo(3);
        RedCLSLoginTransSolicitudAccesoResponse sent = RedCLSMerchantConfigurationManager.solicitudAcceso(context, request);
        assertEquals(0, sent.getCode());
        assertEquals(LoginTransState.SOLICITUD_ENVIADA, RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context));

        // The activation code is read from the server's records, keyed by the request id returned
        // in codSolicitud.
        String code = server.merchants.activationCode(Long.parseLong(sent.getCodSolicitud()));
        // Spaces around the code still activate it, so setActivationCode copes with padded input.
        RedCLSLoginTransLoginResponse activated = RedCLSMerchantConfigurationManager.setActivationCode(" " + code + " ", context);
        assertEquals(activated.getDesc(), 0, activated.getCode().intValue());
        assertEquals(LoginTransState.CODIGO_ACTIVADO, RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context));

        RedCLSLoginTransLoginResponse r = RedCLSMerchantConfigurationManager.loginWithoutUser(context);
        assertEquals(r.getDesc(), 0, r.getCode().intValue());
        RedCLSTerminalData t = r.getMerchantList().get(0).getTerminalList().get(0);
        // The first terminal returned is the one named in the request.
        assertEquals(FUC + "/1", t.getFuc() + "/" + t.getTerminal());
    }

    @Test
    public void aWrongActivationCodeActivatesNothing() {
        RedCLSLoginTransSolicitudAccesoData request = new RedCLSLoginTransSolicitudAccesoData(context);
        request.setFuc(FUC);
        request.setTerminal(1);
        request.setTipo(3);
        RedCLSMerchantConfigurationManager.solicitudAcceso(context, request);
        // An eight-digit code the server never issued gets 1056, and no device is registered.
        assertEquals(1056, RedCLSMerchantConfigurationManager.setActivationCode("00000000", context).getCode().intValue());
        assertTrue(server.merchants.devices.isEmpty());
    }

    /**
     * Request plus activation, as in transparentLoginGoesFromRequestToActivationToLogin, without
     * its assertions.
     */
    private void activateTransparentLogin() {
        RedCLSLoginTransSolicitudAccesoData request = new RedCLSLoginTransSolicitudAccesoData(context);
        request.setFuc(FUC);
        request.setTerminal(1);
        request.setTipo(3);
        String id = RedCLSMerchantConfigurationManager.solicitudAcceso(context, request).getCodSolicitud();
        RedCLSMerchantConfigurationManager.setActivationCode(server.merchants.activationCode(Long.parseLong(id)), context);
    }

    @Test
    public void autoLoginActivatesTransparentLoginForTheLoggedInTerminal() {
        RedCLSLoginSsmResponse logged = login();
        // autoLogin activates transparent login from an existing user login and its credentials,
        // with no request or activation-code step.
        RedCLSLoginTransLoginResponse r = RedCLSMerchantConfigurationManager.autoLogin(context, new RedCLSLoginTransAutoLoginData(
                context, Collections.singletonList(terminal(logged)), credentials(), logged, false));
        assertEquals(r.getDesc(), 0, r.getCode().intValue());
        assertEquals(LoginTransState.CODIGO_ACTIVADO, RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context));
        // Activation registers exactly one device at the server.
        assertEquals(1, server.merchants.devices.size());
    }

    @Test
    public void addTerminalThenDisableLoginTrans() {
        activateTransparentLogin();
        RedCLSLoginTransPetNuevoTerminal added = new RedCLSLoginTransPetNuevoTerminal();
        added.setFuc(FUC);
        added.setTerminal(2);
        added.setTipo(3);
        // Terminal 2 is added to the device that is already activated.
        assertEquals(0, RedCLSMerchantConfigurationManager.addTerminal(context, added).getCode());
        // After the addition, the login without user returns two entries in its merchant list.
        assertEquals(2, RedCLSMerchantConfigurationManager.loginWithoutUser(context).getMerchantList().size());

        assertTrue(RedCLSMerchantConfigurationManager.disableLoginTrans(context));
        // Once transparent login is disabled, a login without user is refused with 34.
        assertEquals(34, RedCLSMerchantConfigurationManager.loginWithoutUser(context).getCode().intValue());
    }

    @Test
    public void passwordReminderProfileAndTerminalSettings() {
        assertTrue(RedCLSMerchantConfigurationManager.recordarPassword(context, USER));
        // An unknown user gets false and, as the next line shows, no reminder is recorded for it.
        assertFalse(RedCLSMerchantConfigurationManager.recordarPassword(context, "nadie"));
        assertEquals(Collections.singletonList(USER), server.merchants.reminders);

        RedCLSTerminalData t = terminal(login());
        // Profile and settings are requested for the first terminal of a user login; the settings'
        // offline limit is the 50 set on the merchant in start.
        assertTrue(RedCLSMerchantConfigurationManager.peticionPerfilEntidad(t).isPermitePreauto());
        RedCLSPerfilResponse settings = RedCLSMerchantConfigurationManager.peticionTerminalSettings(t);
        assertTrue(settings.permiteOff());
        assertEquals(50, settings.getLimImpOff(), 0);
    }

    @Test
    public void termsAreQueriedAndAccepted() {
        // Pairs the credentials with a successful login; both terms calls take it as the last
        // login.
        RedCLSLoginDataResponse last = new RedCLSLoginDataResponse(credentials(), login());
        RedCLSTermsAndCondQueryVersionResponse before = RedCLSTermsAndConditionsManager.queryTermsVersions(
                context, new RedCLSTermsAndCondQueryVersionData(USER), last);
        assertEquals(0, before.getCode());
        // Before any acceptance, the history is empty.
        assertTrue(before.getListadoHistorico().isEmpty());

        assertEquals(0, RedCLSTermsAndConditionsManager.aceptTerms(context,
                new RedCLSTermsAndCondAcceptPetitionData(USER, server.merchants.termsVersion), last).getCode());
        RedCLSTermsAndCondQueryVersionResponse after = RedCLSTermsAndConditionsManager.queryTermsVersions(
                context, new RedCLSTermsAndCondQueryVersionData(USER), last);
        // After acceptance, the first history entry belongs to this merchant.
        assertEquals(FUC, after.getListadoHistorico().get(0).getFuc());
    }

    @Test
    public void theLogIsSentSignedWithTheAppsLicence() {
        RedCLSTerminalData t = terminal(login());
        Calendar today = Calendar.getInstance();
        Calendar dayBefore = Calendar.getInstance();
        dayBefore.add(Calendar.DAY_OF_MONTH, -1);
        // a new app's cache holds no log yet; each request sent is logged, this one too
        Logger.getLogFile(today).delete();
        // nanoTime makes the line unique, so finding it cannot come from an earlier run's log.
        String line = "log de prueba " + System.nanoTime();
        Logger.writeToFile(line);
        assertEquals(0, RedCLSLoggerSendFiles.sendLog(new RedCLSLoggerSendFilesData(context, new LoggerCipherKey(), t, today)).getCode().intValue());
        assertTrue(server.merchants.logs.get(0).contains(line));
        // The sent log opens with the requested day as yyyyMMdd and a newline.
        assertTrue(server.merchants.logs.get(0).startsWith(new SimpleDateFormat("yyyyMMdd\n", Locale.ROOT).format(today.getTime())));
        assertEquals(0, RedCLSLoggerSendFiles.sendLog(new RedCLSLoggerSendFilesData(context, new LoggerCipherKey(), t, dayBefore)).getCode().intValue());
        // The previous day's log is sent from its own file, so today's line is absent.
        assertFalse(server.merchants.logs.get(1).contains(line));

        RedCLSConfigurationLibrary.setAppLicense("LIC-0000-0000");
        // With an unissued licence, sending fails with 11 and nothing new reaches the server: it
        // still holds two logs.
        assertEquals(11, RedCLSLoggerSendFiles.sendLog(new RedCLSLoggerSendFilesData(context, new LoggerCipherKey(), t, today)).getCode().intValue());
        assertEquals(2, server.merchants.logs.size());
    }

    @Test
    public void invalidateSessionEndsTheSessionItNames() {
        activateTransparentLogin();
        LTPreferences prefs = LTPreferences.getInstance(context);
        // Keeps the session header saved at activation, so it can be restored after invalidation.
        String activation = prefs.getSesionHeader();
        assertEquals(0, RedCLSMerchantConfigurationManager.loginWithoutUser(context).getCode().intValue());
        // Invalidates the session whose header prefs now holds; disabling under that header then
        // fails.
        RedCLSQueryManager.invalidateSession(context);
        assertFalse(RedCLSMerchantConfigurationManager.disableLoginTrans(context));
        prefs.saveSessionHeader(activation);
        // With the activation's header back, disabling succeeds, so that session was not ended.
        assertTrue(RedCLSMerchantConfigurationManager.disableLoginTrans(context));
    }

    @Test
    public void aTerminalIdLeftByAnEarlierVersionGivesWayToTheOneSavedLater() {
        // A long written straight into the preferences file under IDTERM, without going through
        // LTPreferences, is still read by getIDTerm.
        context.getSharedPreferences(LTPreferences.PREFERENCES_FILE, Context.MODE_PRIVATE).edit().putLong(LTPreferences.IDTERM, 7L).commit();
        LTPreferences prefs = LTPreferences.getInstance(context);
        assertEquals(7L, prefs.getIDTerm());
        // saveIdTerm then wins over the value found in the file.
        prefs.saveIdTerm(8L);
        assertEquals(8L, prefs.getIDTerm());
    }

    @Test
    public void anAppWhoseLicenceTheServiceDidNotIssueIsRefused() {
        RedCLSConfigurationLibrary.setAppLicense("LIC-0000-0000");
        // 31 comes back before any enrolment, so the server's enrolments stay empty.
        assertEquals(31, RedCLSMerchantConfigurationManager.login(credentials()).getCode().intValue());
        RedCLSLoginTransSolicitudAccesoData request = new RedCLSLoginTransSolicitudAccesoData(context);
        request.setFuc(FUC);
        request.setTerminal(1);
        assertEquals(31, RedCLSMerchantConfigurationManager.solicitudAcceso(context, request).getCode());
        assertTrue(server.merchants.enrolments.isEmpty());
        // once the app holds the issued licence, a change of password enrols it afresh
        RedCLSConfigurationLibrary.setAppLicense(LICENCE);
        assertEquals(0, RedCLSMerchantConfigurationManager.changePass(
                new RedCLSChangePassData(context, USER, PASS, "Nueva.2025")).getCode().intValue());
    }

    @Test
    public void anAnswerThatIsNot200OrNotJsonGivesTheLibrarysCode() {
        // Replaces the init route: a 503 plain-text answer gives the library's 41, and a 200
        // answer that is HTML rather than JSON gives 1008.
        server.route(MerchantEndpoints.SSM + "/init", ex -> Http.send(ex, 503, "text/plain", "mantenimiento"));
        assertEquals(41, RedCLSMerchantConfigurationManager.login(credentials()).getCode().intValue());
        server.route(MerchantEndpoints.SSM + "/init", ex -> Http.send(ex, 200, "text/html", "<html>mantenimiento</html>"));
        assertEquals(1008, RedCLSMerchantConfigurationManager.login(credentials()).getCode().intValue());
    }
}
