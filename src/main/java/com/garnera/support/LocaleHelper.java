/*
 * Stores the user's chosen language code in the app's private APP_PROPERTY preferences and builds
 * contexts whose resources use that language. applySavedLocale reads the saved code and passes it
 * to wrapContext, which picks a path by platform version. Both paths also set the process default
 * Locale, so later Locale.getDefault() calls see the chosen language.
 */
package com.garnera.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import app.core.AppConfig;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Reads the same file and key that saveLanguage writes; when nothing has been saved,
     * defaultLanguage is returned unchanged.
     */
    public static String getSavedLanguage(Context context, String defaultLanguage) {
        SharedPreferences prefs = context.getSharedPreferences(AppConfig.PrefKey.APP_PROPERTY.name(), Context.MODE_PRIVATE);
        return prefs.getString(AppConfig.PrefKey.LOCALE_LANGUAGE.name(), defaultLanguage);
    }

    public static Context applySavedLocale(Context context) {
        // The fallback is the current default Locale's language, which an earlier wrap call may
        // itself have set, so with no saved choice the language stays as it is.
        String savedLanguage = getSavedLanguage(context, Locale.getDefault().getLanguage());
        return wrapContext(context, savedLanguage);
    }

    /**
     * Persists the selected language.
     */
    public static void saveLanguage(Context context, String lang) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(AppConfig.PrefKey.APP_PROPERTY.name(), Context.MODE_PRIVATE).edit();
        // The value is stored as given; no check is made that it is a valid language code.
        editor.putString(AppConfig.PrefKey.LOCALE_LANGUAGE.name(), lang);
        // apply() writes asynchronously
        editor.apply();
    }

    /**
     * Wrap the base context so subsequent Resources use the desired locale.
     */
    public static Context wrapContext(Context context, String languageCode) {
        // From API 24 a new configuration context is returned; older versions change the given
        // context's resources in place and return that same context, so callers should use the
        // returned value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return wrapContextApi24(context, languageCode);
        } else {
            return wrapContextLegacy(context, languageCode);
        }
    }

    // For API 24+ (Nougat and above)
    @TargetApi(Build.VERSION_CODES.N)
    private static Context wrapContextApi24(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        // Changes the process-wide default Locale, which applySavedLocale later uses as its
        // fallback.
        Locale.setDefault(locale);

        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        // also sets the layout direction (RTL/LTR) for the locale
        config.setLayoutDirection(locale);

        return context.createConfigurationContext(config);
    }

    // For API < 24 (legacy)
    private static Context wrapContextLegacy(Context context, String code) {
        Locale locale = new Locale(code);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        // Layout direction is only set from API 17 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLayoutDirection(locale);
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }
}
