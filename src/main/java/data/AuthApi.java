/*
 * Each request posts form-encoded fields to the base URL read from resources, on a new thread per
 * call. A successful /code call produces no callback. A successful /validate call invokes
 * onVerified with the parsed user, or null, and the token, directly on that worker thread. A
 * refusal or a failure goes through tell, which posts the dialog or message to the main looper and
 * then reports onTimeout(false).
 */
package data;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tornevan.maxdatos.R;
import com.tornevan.maxdatos.domain.Data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import contract.LoginView;

/**
 * The app's client of its backend (auth_api_url): asks for a code by SMS and validates it. Requests
 * run on a worker thread and answer through the LoginView.
 */
public class AuthApi {

    private final LoginView view;
    private final String baseUrl;
    /**
     * Bound to the main looper, so UI calls from tell run on the main thread even though call's
     * thread does not.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AuthApi(LoginView view) {
        this.view = view;
        // Read once; the paths are appended as they are, giving base + "/code" or base +
        // "/validate".
        this.baseUrl = view.getContext().getString(R.string.auth_api_url);
    }

    public void requestCode(String phone) {
        call("/code", phone, null);
    }

    public void validateCode(String phone, String code) {
        call("/validate", phone, code);
    }

    // A null code asks for one to be sent; otherwise the code is validated.
    private void call(final String path, final String phone, final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // URLEncoder encodes form-style, so "300 123 4567" becomes
                    // "phone=300+123+4567". The code field is only added for /validate.
                    String params = "phone=" + URLEncoder.encode(phone, "UTF-8")
                            + (code == null ? "" : "&code=" + URLEncoder.encode(code, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(params.getBytes("UTF-8"));
                    }
                    // HttpURLConnection throws from getInputStream for 4xx and 5xx statuses, so
                    // the body of a refusal must come from the error stream.
                    boolean refused = connection.getResponseCode() >= 400;
                    InputStream in = refused ? connection.getErrorStream() : connection.getInputStream();
                    // "\A" matches only at the start of input, so next() returns the whole body as
                    // one token.
                    JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    if (refused) {
                        // optString yields an empty message if the refusal body has no "message"
                        // key.
                        tell(true, json.optString("message"));
                    } else if (code != null) {
                        JSONObject user = json.optJSONObject("user");
                        // getString throws JSONException when "token" is absent; the catch turns
                        // that into the connection-failure message. A missing "user" gives null,
                        // meaning a new number.
                        view.onVerified(user == null ? null : new Data(user), json.getString("token"));
                    }
                } catch (IOException | JSONException e) {
                    // Both network and parse failures are recorded before the generic message is
                    // shown.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    tell(false, "No se pudo conectar con el servidor.");
                }
            }
        }).start();
    }

    // A refusal is shown in a dialog, a failed request in a message; both hide the progress.
    private void tell(final boolean refused, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (refused) {
                    view.showDialog("Error", message, "OK");
                } else {
                    view.showMessage(message);
                }
            }
        });
        // Called right after posting, on the caller's thread, not through mainHandler, so it may
        // run before the posted dialog or message appears.
        view.onTimeout(false);
    }
}
