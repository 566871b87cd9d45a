/*
 * Checks the pure prediction helpers: mapping locale strings to dictionary names and back,
 * serializing count maps, and scoring how closely two locale strings match.
 */
package com.fenlerel.inputmethod.predictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PredictionUtilsTest {

    @Test
    public void localesMapToDictionaryNames() {
        // Country variants fold onto one dictionary per language. "iw" maps to he_il, an unknown
        // locale is only lower-cased, and null comes back as null.
        assertEquals("de_de", LanguageMap.normalizeLocale("de_AT"));
        assertEquals("en_us", LanguageMap.normalizeLocale("en_PH"));
        assertEquals("he_il", LanguageMap.normalizeLocale("iw"));
        assertEquals("xx_yy", LanguageMap.normalizeLocale("xx_YY"));
        assertNull(LanguageMap.normalizeLocale(null));

        // Going back, the country part is upper-cased and a hyphen is accepted as separator, while
        // a language-only string stays as it is.
        assertEquals("en_US", PredictionUtils.getLocaleString("en_us"));
        assertEquals("de_AT", PredictionUtils.getLocaleString("de-at"));
        assertEquals("fr", PredictionUtils.getLocaleString("fr"));
    }

    @Test
    public void countMapsSurviveSerializingAndRejectUnpairedInput() {
        HashMap map = new HashMap();
        map.put("the cat", Long.valueOf(3));
        map.put("dog", Long.valueOf(5));
        // Values are Longs, and parsing must give back an equal map.
        assertEquals(map, PredictionUtils.parseMap(PredictionUtils.serializeMap(map)));

        // An odd number of fields gives an empty map, never a partial one, and an empty map
        // serializes to an empty string.
        assertTrue(PredictionUtils.parseMap("a,3,b").isEmpty());
        assertTrue(PredictionUtils.parseMap("").isEmpty());
        assertEquals("", PredictionUtils.serializeMap(new HashMap()));
    }

    @Test
    public void localeMatchScoresRankCloserLocalesHigher() {
        // Scores fall from 30 for an exact match, to 20 when the second string adds a variant, 15
        // when it adds a country, 10 for an empty first string, 6 when the first string is the
        // longer one, and 3 for the same language with another country. A different language or
        // null scores 0.
        assertEquals(30, PredictionUtils.matchScore("en_US", "en_US"));
        assertEquals(20, PredictionUtils.matchScore("en_US", "en_US_POSIX"));
        assertEquals(15, PredictionUtils.matchScore("en", "en_US"));
        assertEquals(10, PredictionUtils.matchScore("", "en"));
        assertEquals(6, PredictionUtils.matchScore("en_US_POSIX", "en_US"));
        assertEquals(3, PredictionUtils.matchScore("en_US", "en_GB"));
        assertEquals(0, PredictionUtils.matchScore("de", "en"));
        assertEquals(0, PredictionUtils.matchScore("en", null));
    }
}
