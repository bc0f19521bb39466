/*
 * Builds a context whose configuration uses the saved language, and also makes that language the
 * process-wide default locale.
 */
package com.lanvatia.homeopathic;

import android.content.Context;
import android.content.res.Configuration;

import com.lanvatia.utils.MySession;

import java.util.Locale;

/**
 * Applies the language saved by Language_Dialog ("en" or "gu"; English when none is saved).
 */
public class LocaleHelper {

    public static Context onAttach(Context context) {
        String lang = "" + MySession.getLanguage(context);
        // "" + null gives "null", so both an unset and an empty saved value fall back to English.
        if (lang.equals("") || lang.equals("null")) {
            lang = "en";
        }
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
