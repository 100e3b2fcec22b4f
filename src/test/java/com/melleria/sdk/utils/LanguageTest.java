/*
 * Checks that texts come from the current language pack with the English one as fallback, and that
 * error codes map to texts or to an empty string. Also checks that LanguageUtil derives its code
 * from the system locale until a language is chosen.
 */
package com.melleria.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melleria.SdkTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LanguageTest extends SdkTestBase {

    @Test
    public void textsComeFromTheCurrentPackElseTheEnglishOne() {
        assertEquals("en", LocalizationLanguageUtil.getInstance().getCurrentLanguage());
        assertEquals("Agree", SeaResUtil.getString("lt_policy_agree"));
        LocalizationLanguageUtil.getInstance().switchLanguage(RuntimeEnvironment.getApplication(), "fr", null);
        assertEquals("fr", LocalizationLanguageUtil.getInstance().getCurrentLanguage());
        // Still "Agree" after switching to French: the English text is used when the current pack
        // gives none.
        assertEquals("Agree", SeaResUtil.getString("lt_policy_agree"));
        assertEquals("XXX failed: this account is banned", SeaResUtil.getErrorCodeString("10003"));
        // An unknown error code gives an empty string, not null or the code.
        assertEquals("", SeaResUtil.getErrorCodeString("99999"));
    }

    @Test
    public void languageCodeFollowsTheSystemUntilOneIsChosen() {
        Context context = RuntimeEnvironment.getApplication();
        // Each pair is a resource qualifier and its expected code: Chinese (Taiwan) and Portuguese
        // (Brazil) keep their region, while French drops it.
        String[][] systemAndCode = {{"zh-rTW", "zh-TW"}, {"pt-rBR", "pt-BR"}, {"fr-rFR", "fr"}};
        for (String[] pair : systemAndCode) {
            // The + prefix adds the locale to the current qualifiers instead of replacing them.
            RuntimeEnvironment.setQualifiers("+" + pair[0]);
            assertEquals(pair[1], LanguageUtil.getLanguageCode(context));
        }
        // A chosen language wins over the system locale.
        LocalizationLanguageUtil.getInstance().switchLanguage(context, "ja", null);
        assertEquals("ja", LanguageUtil.getLanguageCode(context));
    }
}
