package hk.ralteto.schoolinkdev.helpers;

import java.util.Locale;

/**
 * Picks the text for the device language from the English, Traditional Chinese and Simplified
 * Chinese versions the server sends.
 */
public class LanguageHelper {

    public static boolean isChinese() {
        // Any Chinese locale counts, whatever its country.
        return Locale.getDefault().getLanguage().equals("zh");
    }

    /**
     * Chinese in China gets the Simplified text, other Chinese the Traditional text, any other
     * language the English. A missing Simplified text falls back to the Traditional one, and a
     * missing Chinese text to the English one.
     */
    public static String getLocalizedText(String eng, String chi, String schi) {
        if (isChinese()) {
            // Only zh-CN gets the Simplified text; zh-HK and zh-TW go on to the Traditional text.
            if (Locale.getDefault().getCountry().equals("CN") && hasText(schi)) {
                return schi;
            }
            if (hasText(chi)) {
                return chi;
            }
        }
        return eng;
    }

    public static boolean hasText(String text) {
        // Text made only of spaces counts as missing, so the next fallback is used.
        return text != null && !text.trim().isEmpty();
    }
}
