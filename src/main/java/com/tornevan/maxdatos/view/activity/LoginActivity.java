/*
 * Runs a phone-number login: the number typed in is checked against a ten-digit pattern, an SMS
 * retriever is started, and AuthApi, built with this activity as its view, is asked to send a
 * code. The code comes back either from an SMS or from the manual code dialog, and is passed to
 * validateCode with the stored phone. The result arrives in onVerified, which saves the session
 * and moves on to home or registration. The activity also binds to the VPN service when the
 * session has VPN enabled, and releases that binding and the SMS receiver in onDestroy.
 */
package com.tornevan.maxdatos.view.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.tornevan.maxdatos.R;
import com.tornevan.maxdatos.domain.Data;
import com.tornevan.maxdatos.openvpn.core.OpenVPNService;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import contract.LoginView;

import locale.LocaleWrapper;

import sms.SmsReceiver;

import data.AuthApi;
import data.SessionStore;

import vpn.VpnManager;

/**
 * A login screen that offers login via phone number.
 */
public class LoginActivity extends AppCompatActivity implements LoginView, SmsReceiver.SmsListener {

    /**
     * Phone input field; loadIntentExtras may prefill it, and attemptLogin strips spaces from it
     * before validating.
     */
    private EditText mPhoneView;
    private Button mSignInButton;
    private AlertDialog dialog;
    private ProgressDialog progressDialog;
    AlertDialog.Builder dialogBuilder;
    private Context context;
    /**
     * Non-null only while a receiver is registered; each path that unregisters it either sets it
     * to null or replaces it.
     */
    private SmsReceiver smsReceiver;
    private int vpnState = -1;
    AuthApi authApi;
    /**
     * Number that codes are validated against, set by attemptLogin or by the have-code click; it
     * starts as an empty string so the length checks never see null.
     */
    String phone = "";
    private String className;
    private FirebaseAnalytics analytics;
    /**
     * Static, so it is shared across instances; it is read from the launching intent and forwarded
     * to the home screen in goToHome.
     */
    private static String tunnelIp = "";
    /**
     * Set by bindService and by onServiceConnected, and cleared in unbindVpn once the stop message
     * is sent; unbindVpn does nothing while it is false.
     */
    boolean serviceBound = false;
    /**
     * Set only while the service is connected; unbindVpn sends its message only when this is
     * non-null.
     */
    Messenger serviceMessenger = null;

    /**
     * Logs Firebase's standard login event with the method as a parameter; onVerified passes
     * "OTP".
     */
    private void logLoginMethod(String method) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, method);
        analytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
    }

    /**
     * Registers a receiver for SMS_RETRIEVED_ACTION, then starts the Play services retriever so
     * matching messages reach onSmsReceived through the listener. Any exception is printed and not
     * rethrown, so attemptLogin still goes on to request the code.
     */
    private void startSmsRetriever() {
        try {
            // A receiver from an earlier attempt is released before a new one takes its place.
            if (smsReceiver != null) {
                unregisterReceiver(smsReceiver);
            }
            smsReceiver = new SmsReceiver();
            smsReceiver.setListener(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            registerReceiver(smsReceiver, filter);

            // The task completes asynchronously: the success toast appears later, and a failure is
            // silently ignored.
            Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    showToast("Esperando mensaje de confirmación.");
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The runtime overlay permission exists only from API 23. If it is not yet granted, the system
     * settings page for this package opens; onActivityResult only handles request code 70, so this
     * result is not acted on.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 2038);
            }
        }
    }

    /**
     * Reads the "phone" and tunnel IP extras, each defaulting to "", and writes the phone into the
     * field in the finally block. It must run after mPhoneView is found, which onCreate ensures.
     */
    public void loadIntentExtras() {
        String cel = "";
        try {
            Intent intent = this.getIntent();

            if (intent != null && intent.getExtras() != null) {
                cel = intent.getExtras().getString("phone", "");
                tunnelIp = intent.getExtras().getString("com.tornevan.maxdatos.extra.IP_TUNEL", "");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cel != null)
                mPhoneView.setText(cel);
        }
    }

    /**
     * The isShowing guard stops repeated calls from re-showing the dialog; any exception is
     * recorded in Crashlytics instead of crashing.
     */
    public void showProgress() {
        try {
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * SINGLE_TOP reuses a home instance already on top, and finish removes login from the back
     * stack; the "verificado" flag and the tunnel IP travel as extras.
     */
    public void goToHome() {
        Intent intent = new Intent(getContext(), homeActivity.class);
        intent.putExtra("verificado", true);
        intent.putExtra("com.tornevan.maxdatos.extra.IP_TUNEL", tunnelIp);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Hands the verified phone and token to registration and closes this screen.
     */
    public void goToRegistration(String phone, String token) {
        Intent intent = new Intent(getContext(), registroActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("token", token);
        startActivity(intent);
        finish();
    }

    /**
     * Example: "300 123 4567" becomes "3001234567", which passes isValidPhone. An empty field or a
     * bad number sets an error and focuses the field. Otherwise the receiver is registered before
     * requestCode runs, so a fast SMS is not missed.
     */
    public void attemptLogin(View view) {

        // Reset errors.
        mPhoneView.setError(null);

        String username = mPhoneView.getText().toString().replaceAll(" ", "");

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(username)) {
            mPhoneView.setError(getString(R.string.error_field_required));
            focusView = mPhoneView;
            cancel = true;
        } else if (!isValidPhone(username)) {
            mPhoneView.setError(getString(R.string.error_invalid_phone));
            focusView = mPhoneView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            phone = username;
            startSmsRetriever();
            showProgress();
            this.authApi.requestCode(username);
        }
    }

    /**
     * Work is posted with runOnUiThread because it touches views and starts activities. A null
     * token does nothing beyond setting the Crashlytics user id. User plus token saves the user
     * and goes home with login step 3; a token alone saves the phone session and goes to
     * registration.
     */
    @Override
    public void onVerified(final Data user, final String token) {
        SessionStore sessionStore = new SessionStore(this);
        FirebaseCrashlytics.getInstance().setUserId(phone);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once a token exists the receiver is no longer needed, whichever branch follows.
                if (token != null) {
                    if (LoginActivity.this.smsReceiver != null) {
                        try {
                            unregisterReceiver(LoginActivity.this.smsReceiver);
                            LoginActivity.this.smsReceiver = null;
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
                if (user != null && token != null) {
                    user.setRememberToken(token);
                    sessionStore.save(user);
                    sessionStore.setLoggedIn(false);
                    sessionStore.setLoginStep(3);
                    LoginActivity.this.hideProgress();
                    logLoginMethod("OTP");
                    LoginActivity.this.goToHome();
                } else if (token != null) {
                    LoginActivity.this.analytics.logEvent("validate_phone", null);
                    sessionStore.saveSession(LoginActivity.this.phone, token);
                    LoginActivity.this.hideProgress();
                    LoginActivity.this.goToRegistration(LoginActivity.this.phone, token);
                }
            }
        });
    }

    /**
     * Pulls the code out of the message with SessionStore.extractCode, then releases the receiver
     * whether or not a code was found. A null code stops here without calling validateCode.
     */
    @Override
    public void onSmsReceived(String message) {
        String code = new SessionStore(this).extractCode(message);

        if (smsReceiver != null) {
            try {
                unregisterReceiver(smsReceiver);
                smsReceiver = null;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if (code != null) {
            authApi.validateCode(phone, code);
        }
    }

    /**
     * hideProgress runs right away, outside the posted runnable; the receiver is released only
     * when timeout is true.
     */
    @Override
    public void onTimeout(final boolean timeout) {
        hideProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timeout) {
                    if (LoginActivity.this.smsReceiver != null) {
                        try {
                            unregisterReceiver(smsReceiver);
                            smsReceiver = null;
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Request code 70 is the VPN permission prompt. On RESULT_OK, VpnManager builds a start intent
     * for the "maxdatos" profile; a null intent means nothing is started. From Android O the
     * service starts in the foreground, and on older versions it is started and also bound through
     * vpnConnection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 70) {
            // OpenVpn connection permission was granted
            if (resultCode == RESULT_OK) {
                VpnManager vpnManager = VpnManager.getInstance(this);
                Intent intent = vpnManager.setProfileName("maxdatos").prepareStartService(context);
                if (intent != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.d("launcher vpn", "en if code O");
                        context.startForegroundService(intent);
                    } else {
                        Intent i = new Intent(this, OpenVPNService.class);
                        i.setAction("com.maxdatos.maxdatos.openvpn.START_SERVICE");
                        context.startService(intent);
                        serviceBound = this.bindService(i, vpnConnection, BIND_AUTO_CREATE);
                        Log.d("launcher vpn", "en else code O");
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.d("homeAct", "Permisos cancelados");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Log.d("homeAc", "If you did not get a VPN confirmation dialog, you have \"Always on VPN\" enabled for another app. In that case only that app is allowed to connect to a VPN. Check under Settings-> Networks more .. -> VPNS");
                }
            }
        }
    }

    /**
     * Order matters here: context is set before the dialog builder and listeners use it;
     * mPhoneView is found before loadIntentExtras writes to it; authApi exists before any click
     * can call attemptLogin. The VPN bind happens only when the session says VPN is enabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        className = this.getClass().getCanonicalName();
        Log.d(className, "Inicia");
        context = this;
        SessionStore sessionStore = new SessionStore(this);
        if (sessionStore.isVpnEnabled()) {
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("com.maxdatos.maxdatos.openvpn.START_SERVICE");
            serviceBound = this.bindService(intent, vpnConnection, BIND_AUTO_CREATE);
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Validando...");
        progressDialog.setCancelable(false);
        setContentView(R.layout.activity_login);
        // Set up the login form.
        mPhoneView = findViewById(R.id.campo_correo);
        mSignInButton = findViewById(R.id.btn_login);

        analytics = FirebaseAnalytics.getInstance(this);
        requestOverlayPermission();

        dialogBuilder = new AlertDialog.Builder(context);
        authApi = new AuthApi(this);

        loadIntentExtras();

        TextView haveCodeView = findViewById(R.id.have_a_code);
        findViewById(R.id.terms_activate_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", getString(R.string.url_policy));
                startActivity(intent);
            }
        });
        findViewById(R.id.terms_activate_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", getString(R.string.url_terms));
                startActivity(intent);
            }
        });
        // Example: a field holding "3001234567" is copied into phone and the code dialog opens. A
        // 9-character field shows the alert even when phone was set earlier, because both lengths
        // must be 10.
        haveCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPhoneView.getText().toString().length() == 10) {
                    phone = mPhoneView.getText().toString();
                }
                if (phone.length() == 10 && mPhoneView.getText().toString().length() == 10) {
                    showCodeDialog();
                } else {
                    showAlert("Error", "Primero debe llenar el campo de telefono.", "OK");
                }
            }
        });
    }

    /**
     * Releases the SMS receiver if one is still registered, then the VPN binding through
     * unbindVpn, which does nothing when not bound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
        unbindVpn();
    }

    /**
     * Also hides any progress dialog after unbinding.
     */
    public void unbindVpn() {
        if (!this.serviceBound) {
            return;
        }
        // Message what value 10 is sent to the service, once connected, before unbinding; if send
        // throws, serviceBound stays true but the connection is still unbound below.
        Message msg = Message.obtain(null, 10, 0, 0);

        try {
            if (serviceMessenger != null) {
                serviceMessenger.send(msg);
            }
            serviceBound = false;
        } catch (RemoteException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        this.unbindService(vpnConnection);
        hideProgress();
    }

    public void hideProgress() {
        try {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Skipped when the activity is finishing or destroyed, so no dialog is attached to a dead
     * window. The shared builder is reconfigured on every call and each call replaces this.dialog.
     * The button colour is set in OnShowListener because getButton only returns the button once
     * the dialog is shown.
     */
    public void showAlert(String title, String body, String textPositiveButton) {
        if (!isFinishing() && !isDestroyed()) {
            dialogBuilder.setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(textPositiveButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

            this.dialog = dialogBuilder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setTextColor(ContextCompat.getColor(getContext(), R.color.material_green));
                }
            });
            dialog.show();
        }
    }

    /**
     * Builds a fresh dialog each time from code_dialog. The close button only dismisses it.
     */
    public void showCodeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        final View view = LoginActivity.this.getLayoutInflater().inflate(R.layout.code_dialog, null);
        Button btnCerrar = view.findViewById(R.id.close_bar_dialog);
        btnCerrar.setClickable(true);
        btnCerrar.setFocusable(true);
        Button buttonConfirmCode = view.findViewById(R.id.buttonConfirmCode);
        builder.setView(view);
        final AlertDialog codeDialog = builder.create();

        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeDialog.dismiss();
            }
        });

        buttonConfirmCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText verifyActEditText = view.findViewById(R.id.text_code_act);
                String verifyCode = verifyActEditText.getText().toString().trim();
                // Exactly six characters after trimming are required, so "12345" or "1234567" gets
                // an inline error. A valid code is sent with the current phone, and the dialog
                // gives way to the progress dialog.
                if (verifyCode.length() == 6) {
                    authApi.validateCode(phone, verifyCode);
                    codeDialog.dismiss();
                    showProgress();
                } else {
                    verifyActEditText.setError("Parece un código invalido...");
                }
            }
        });
        codeDialog.show();
    }

    /**
     * Handles interaction with VPN service
     */
    private ServiceConnection vpnConnection = new ServiceConnection() {
        // Wraps the binder in a Messenger so unbindVpn can send its message; this also marks the
        // service as bound.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until unbindVpn releases it.
            serviceMessenger = null;
        }
    };

    private void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * matches() must cover the whole string, so the pattern means exactly ten digits, the first
     * being 3. "3001234567" passes, while "2001234567" and "30012345678" fail.
     */
    public boolean isValidPhone(String phone) {
        String PHONE_PATTERN = "[3][0-9]{9}";

        if (phone.matches(PHONE_PATTERN)) {
            return true;
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleWrapper before any resources are resolved, so strings
        // load in that locale.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    @Override
    public void showMessage(String message) {
        showToast(message);
    }

    @Override
    public void showDialog(String title, String message, String yesText) {
        showAlert(title, message, yesText);
    }

    /**
     * Empty on purpose: nothing here reacts to cancellation.
     */
    @Override
    public void onCancel() {
    }

    /**
     * Sends the task to the background instead of finishing, so back never returns to a previous
     * screen from login.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Returns the activity stored in onCreate; it is null before onCreate runs.
     */
    public Context getContext() {
        return context;
    }
}
