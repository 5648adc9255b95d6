/*
 * Drives LoginActivity under Robolectric against a local HTTP server listening on the port of
 * auth_api_url, so AuthApi's requests really travel. Each test launches through the package's
 * launcher intent with a phone and tunnel extra, then clicks views, fakes SMS Retriever broadcasts
 * and checks dialogs, started intents and the "session" preferences. AuthApi answers on worker
 * threads, so tests that depend on the server poll with waitFor, which sleeps and drains the main
 * looper. The server's sentSms map gives the tests the exact SMS text for each requested code.
 */
package com.tornevan.maxdatos.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;
import com.tornevan.maxdatos.R;
import com.tornevan.maxdatos.openvpn.core.OpenVPNService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.net.URL;
import java.util.function.BooleanSupplier;

import backend.AuthBackend;
import data.SessionStore;
import sms.SmsReceiver;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The launch helper puts "tunel-1" under this key, and the home test checks that it is
     * forwarded.
     */
    private static final String IP_TUNEL = "com.tornevan.maxdatos.extra.IP_TUNEL";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file SessionStore opens (mode 0 is MODE_PRIVATE), so assertions read what the
     * activity stored.
     */
    private final SharedPreferences session = app.getSharedPreferences("session", 0);
    private HttpServer backend;

    @Before
    public void setUp() throws Exception {
        // What Android does at start: install the Firebase provider.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.tornevan.maxdatos.firebaseinitprovider");
        // Granted by default so launches skip the permission request; asksForTheOverlayPermission
        // turns it off.
        ShadowSettings.setCanDrawOverlays(true);
        // sentSms is static and outlives a test, so clearing it keeps waitFor from seeing a code
        // left by an earlier test for the same phone.
        AuthBackend.sentSms.clear();
        // The port comes from the same resource AuthApi reads, so the app's requests reach this
        // server.
        backend = AuthBackend.start(new URL(app.getString(R.string.auth_api_url)).getPort());
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, freeing the port for the next setUp.
        backend.stop(0);
        // Lets the next setUp's FirebaseInitProvider initialize a default app again.
        FirebaseApp.clearInstancesForTest();
    }

    private ActivityController<LoginActivity> launch(String phone) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the launcher activity is no longer LoginActivity.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        intent.putExtra("phone", phone).putExtra(IP_TUNEL, "tunel-1");
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    // The backend answers on worker threads: runs the main looper until the condition holds.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. The assert after the loop fails the
        // test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs tasks posted to the main looper, such as tell's dialog, which never run
            // otherwise under Robolectric's paused looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ProgressDialog askCode(LoginActivity activity, String phone) throws InterruptedException {
        activity.findViewById(R.id.btn_login).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Validando...", shadowOf(progress).getMessage().toString());
        // The key is the number without spaces, so a test launching with "300 123 4567" still
        // waits on "3001234567".
        waitFor(() -> AuthBackend.sentSms.containsKey(phone));
        return progress;
    }

    private void broadcastSms(int status, String text) {
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text));
        // Delivers the broadcast to registered receivers synchronously before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog typeCode(LoginActivity activity, String code) {
        activity.findViewById(R.id.have_a_code).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_code_act)).setText(code);
        dialog.findViewById(R.id.buttonConfirmCode).performClick();
        return dialog;
    }

    private static String message(Dialog dialog) {
        // The message view of an AlertDialog, used for both server refusals and local validation
        // messages.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void opensTheFormInSpanishWithThePhoneOfItsExtra() {
        LoginActivity activity = launch("3001234567").get();
        assertEquals("Ingreso", activity.getSupportActionBar().getTitle().toString());
        // Checks the resources' configuration, not only the title, so a Spanish string that leaked
        // in some other way would not pass.
        assertEquals("es", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("3001234567", ((EditText) activity.findViewById(R.id.campo_correo)).getText().toString());
    }

    @Test
    public void asksForTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = launch("").get();
        // With overlay drawing refused, launching alone must start an activity for a result; only
        // its request code is checked.
        assertEquals(2038, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void policyAndTermsOpenTheirPages() {
        LoginActivity activity = launch("").get();
        // Each pair holds a clickable view id and the string resource of the URL it must open.
        int[][] links = {{R.id.terms_activate_1, R.string.url_policy}, {R.id.terms_activate_2, R.string.url_terms}};
        for (int[] link : links) {
            activity.findViewById(link[0]).performClick();
            Intent page = shadowOf(activity).getNextStartedActivity();
            // Runs the captured intent through WebViewActivity, so the "url" extra is checked end
            // to end.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            // WebViewActivity's setContentView makes the WebView the only child of the content
            // frame.
            WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(app.getString(link[1]), shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void backKeepsTheScreen() {
        LoginActivity activity = launch("").get();
        activity.onBackPressed();
        // Back moves the task to the background instead of finishing the login screen.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aCodeReadFromTheSmsOpensHomeForAnExistingAccount() throws Exception {
        LoginActivity activity = launch("300 123 4567").get();
        askCode(activity, "3001234567");
        // Replays the exact text the server issued; the SUCCESS status sends it to the activity,
        // which extracts the code and validates it.
        broadcastSms(CommonStatusCodes.SUCCESS, AuthBackend.sentSms.get("3001234567"));
        // Validation answers on a worker thread, so the test waits until an activity start is
        // queued.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(homeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("verificado", false));
        assertEquals("tunel-1", home.getStringExtra(IP_TUNEL));
        // The name the server returned for this number, saved through SessionStore.save.
        assertEquals("Ana Gómez", session.getString("name", null));
        assertNotNull(session.getString("token", null));
        // The default true ensures a false result means the key was actually written false.
        assertFalse(session.getBoolean("logged_in", true));
        assertEquals(3, session.getInt("login_step", 0));
    }

    @Test
    public void aTypedCodeOpensRegistrationForANewNumber() throws Exception {
        LoginActivity activity = launch("3109876543").get();
        askCode(activity, "3109876543");
        activity.findViewById(R.id.have_a_code).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The close bar dismisses the code dialog without submitting anything.
        dialog.findViewById(R.id.close_bar_dialog).performClick();
        assertFalse(dialog.isShowing());
        dialog = typeCode(activity, "12345");
        // Five digits fail locally with a field error before any request.
        assertEquals("Parece un código invalido...", ((EditText) dialog.findViewById(R.id.text_code_act)).getError());
        // The right code, taken from the server's SMS with the same regex the app uses.
        String code = new SessionStore(app).extractCode(AuthBackend.sentSms.get("3109876543"));
        typeCode(activity, code);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent registration = shadowOf(activity).getNextStartedActivity();
        assertEquals(registroActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals("3109876543", registration.getStringExtra("phone"));
        // Registration receives the same token that was stored in the session.
        assertEquals(session.getString("token", null), registration.getStringExtra("token"));
        assertEquals("3109876543", session.getString("phone", null));
    }

    @Test
    public void aWrongCodeIsToldAndTheScreenStays() throws Exception {
        LoginActivity activity = launch("3001234567").get();
        ProgressDialog progress = askCode(activity, "3001234567");
        String code = new SessionStore(app).extractCode(AuthBackend.sentSms.get("3001234567"));
        // Changes the first digit, so the value can never equal the issued code; for example
        // "173920" gives "200000" and "042137" gives "100000".
        typeCode(activity, code.startsWith("1") ? "200000" : "100000");
        // The refusal path reports onTimeout(false), which must hide the progress once the 401
        // answer arrives.
        waitFor(() -> !progress.isShowing());
        // The dialog shows the "message" of the server's 401 body.
        assertEquals("Código incorrecto", message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEmptyOrInvalidNumberMakesNoRequest() {
        LoginActivity activity = launch("").get();
        EditText phone = activity.findViewById(R.id.campo_correo);
        activity.findViewById(R.id.btn_login).performClick();
        // An empty field is flagged before any dialog or request.
        assertEquals(app.getString(R.string.error_field_required), phone.getError());
        activity.findViewById(R.id.have_a_code).performClick();
        assertEquals("Primero debe llenar el campo de telefono.", message(ShadowDialog.getLatestDialog()));
        // Ten digits that the activity's phone check still rejects.
        phone.setText("2001234567");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.error_invalid_phone), phone.getError());
        // No progress dialog appeared, so no request was started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void theSmsTimeoutHidesTheProgressAndReleasesTheReceiver() throws Exception {
        LoginActivity activity = launch("3001234567").get();
        ProgressDialog progress = askCode(activity, "3001234567");
        // A TIMEOUT with null text reaches onTimeout(true) without involving the server, so no
        // waitFor is needed.
        broadcastSms(CommonStatusCodes.TIMEOUT, null);
        assertFalse(progress.isShowing());
        // After the timeout no SmsReceiver is left registered with the application.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(receiver -> receiver.getBroadcastReceiver() instanceof SmsReceiver));
    }

    @Test
    public void extractCodeTakesTheSixDigitsOfTheSms() {
        SessionStore store = new SessionStore(app);
        // Six digits bounded by spaces are found among other words.
        assertEquals("042137", store.extractCode("<#> Su código de verificación es 042137 FA+9qCX9VSu"));
        // A ten-digit number holds no six-digit run with word boundaries on both sides.
        assertNull(store.extractCode("Llame al 3001234567"));
    }

    @Test
    public void theVpnIsBoundOnCreateAndToldToStopOnDestroy() {
        // commit writes synchronously, so the flag is set before the activity reads it on create.
        session.edit().putBoolean("vpn_enabled", true).commit();
        OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
        // Binding to OpenVPNService returns the service's Messenger binder, so messages the
        // activity sends reach its handler.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
        ActivityController<LoginActivity> controller = launch("");
        assertTrue(controller.get().serviceBound);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying sends message 10 through the Messenger. Its handler runs only after the main
        // looper idles, and then calls stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Exactly one connection was unbound on destroy.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aGrantedVpnPermissionStartsTheServiceForTheProfile() {
        // Delivers RESULT_OK for request code 70 as the permission result.
        launch("").get().onActivityResult(70, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.maxdatos.maxdatos.openvpn.START_SERVICE", start.getAction());
        // The profile name the activity sets on VpnManager before building the start intent.
        assertEquals("maxdatos", start.getStringExtra("profile"));
    }
}
