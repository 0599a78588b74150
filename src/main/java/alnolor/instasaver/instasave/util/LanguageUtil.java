package alnolor.instasaver.instasave.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's language choice. The saved index (FitPrefs "langage_index") points into the same
 * language order as AppConfig's translated strings; -1 follows the system language.
 */
public class LanguageUtil {

    static final String[] LANGUAGE_CODES = new String[]{"en", "zh-TW", "zh", "pt", "ja", "in-ID", "my",
            "tl-PH", "hi", "th", "ar", "da", "de", "es", "fr", "it", "ko", "nl", "pl", "ru", "sk", "tr", "uk"};

    /** Each language's name in that language, in LANGUAGE_CODES order. */
    public static final CharSequence[] languageNames = new CharSequence[LANGUAGE_CODES.length];

    static {
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            Locale locale = toLocale(LANGUAGE_CODES[i]);
            String name = locale.getDisplayName(locale);
            languageNames[i] = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        }
    }

    private static Locale toLocale(String code) {
        String[] parts = code.split("-");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    private static Locale systemLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    /**
     * Saves the index and applies its language to the resources of the context and of the app.
     * An index outside the list follows the system language.
     */
    public static void setLanguage(Context context, int index) {
        try {
            if (FitPrefs.getIntValue(context, FitPrefs.LANGUAGE_INDEX, -1) != index) {
                FitPrefs.putInt(context, FitPrefs.LANGUAGE_INDEX, index);
            }
            Locale locale = index >= 0 && index < LANGUAGE_CODES.length ? toLocale(LANGUAGE_CODES[index]) : systemLocale();
            applyLocale(context.getResources(), locale);
            applyLocale(context.getApplicationContext().getResources(), locale);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void applyLocale(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static String getCurrentLanguageName(Context context) {
        int index = FitPrefs.getIntValue(context, FitPrefs.LANGUAGE_INDEX, -1);
        if (index >= 0 && index < languageNames.length) {
            return languageNames[index].toString();
        }
        Locale locale = systemLocale();
        return locale.getDisplayName(locale);
    }
}
