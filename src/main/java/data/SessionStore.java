/*
 * Reads and writes a private preferences file named "session". Every write uses apply, so readers
 * in the process see it at once while the disk write happens later. save and saveSession share the
 * "phone" and "token" keys, so the later call wins. extractCode only parses text and touches no
 * preferences.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import com.tornevan.maxdatos.domain.Data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The session of the signed-in user, kept in SharedPreferences.
 */
public class SessionStore {

    /**
     * \b on both sides rejects six digits inside a longer run, so "3001234567" yields no match.
     */
    private static final Pattern CODE = Pattern.compile("\\b\\d{6}\\b");

    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public boolean isVpnEnabled() {
        return prefs.getBoolean("vpn_enabled", false);
    }

    public void save(Data user) {
        prefs.edit()
                .putInt("user_id", user.getId())
                .putString("name", user.getName())
                .putString("phone", user.getPhone())
                .putString("token", user.getRememberToken())
                .apply();
    }

    public void setLoggedIn(boolean loggedIn) {
        prefs.edit().putBoolean("logged_in", loggedIn).apply();
    }

    public void setLoginStep(int step) {
        prefs.edit().putInt("login_step", step).apply();
    }

    public void saveSession(String phone, String token) {
        prefs.edit().putString("phone", phone).putString("token", token).apply();
    }

    // The 6-digit code of an SMS text, or null when it holds none.
    public String extractCode(String sms) {
        if (sms == null) {
            return null;
        }
        Matcher matcher = CODE.matcher(sms);
        // Only the first bounded six-digit run is returned; later ones are ignored.
        return matcher.find() ? matcher.group() : null;
    }
}
