/*
 * Sets the JVM-wide default locale to Spanish as a side effect, then returns a new context from a
 * copy of the given configuration, leaving the original context unchanged.
 */
package locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose resources load in Spanish.
 */
public class LocaleWrapper {

    public static Context wrap(Context context) {
        Locale locale = new Locale("es");
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
