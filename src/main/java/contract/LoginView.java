package contract;

import android.content.Context;

import com.tornevan.maxdatos.domain.Data;

/**
 * The login screen as AuthApi answers it.
 */
public interface LoginView {

    Context getContext();

    /**
     * AuthApi calls showMessage and showDialog on the main thread, but onVerified and onTimeout on
     * its worker thread.
     */
    void showMessage(String message);

    void showDialog(String title, String message, String yesText);

    void onCancel();

    // A user and token for an existing account, a null user and a token for a new number.
    void onVerified(Data user, String token);

    // true when the SMS wait timed out, false when a request failed.
    void onTimeout(boolean timeout);
}
