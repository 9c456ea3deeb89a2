package hk.ralteto.schoolinkdev.models;

import static org.junit.Assert.assertEquals;

import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** The text of the device language, with its fallbacks, as the models show it. */
public class LocalizedTextTest {

    /**
     * Captured when the instance is built, before any test changes the default.
     */
    private final Locale initial = Locale.getDefault();

    @After
    public void restoreLocale() {
        // The default locale is global to the JVM, so it is reset to keep later tests from
        // inheriting the last one set here.
        Locale.setDefault(initial);
    }

    /**
     * This changes the default locale as a side effect, and getName reads the locale when it is
     * called.
     */
    private static String nameIn(Locale locale, String eng, String chi, String schi) {
        Locale.setDefault(locale);
        AppUser user = new AppUser();
        user.nameEng = eng;
        user.nameChi = chi;
        user.nameSChi = schi;
        return user.getName();
    }

    @Test
    public void picksTheDeviceLanguageAndFallsBack() {
        assertEquals("Chan", nameIn(Locale.US, "Chan", "陳", "陈"));
        assertEquals("陳", nameIn(Locale.TAIWAN, "Chan", "陳", "陈"));
        // Hong Kong Chinese gets the Traditional text, the same as Taiwan.
        assertEquals("陳", nameIn(new Locale("zh", "HK"), "Chan", "陳", "陈"));
        assertEquals("陈", nameIn(Locale.CHINA, "Chan", "陳", "陈"));
        // A missing Simplified text falls back to the Traditional one, a missing Chinese one to English.
        assertEquals("陳", nameIn(Locale.CHINA, "Chan", "陳", ""));
        assertEquals("Chan", nameIn(Locale.TAIWAN, "Chan", null, "陈"));

        // A two-line title is English on the first line and Chinese on the second.
        Messages message = new Messages();
        message.title = "Trip\r\n旅行";
        // The default is still Simplified Chinese from the last nameIn call, so the second line is
        // picked.
        assertEquals("旅行", message.getTitle());
        Locale.setDefault(Locale.US);
        assertEquals("Trip", message.getTitle());
    }
}
