/*
 * Maps a locale string to a dictionary language name. An exact lowercase match in a fixed table
 * wins, then a match on the first two characters; otherwise the input itself comes back
 * lowercased. The table is filled once in a static block and then wrapped read-only.
 */
package com.fenlerel.inputmethod.predictive;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
 * Mapping between system locales and dictionary language names.
 */
public class LanguageMap {
    /**
     * Keys are lowercase locale or language codes, and values are lowercase dictionary names.
     * Several keys share a value: en_au, en_nz and en_in all lead to en_gb, and both iw and he
     * lead to he_il.
     */
    final static Map localeMap;
    static {
        Map aMap = new HashMap();
        aMap.put("af", "af_za");
        aMap.put("ar", "ar_ar");
        aMap.put("bg", "bg_bg");
        aMap.put("bs", "bs_ba");
        aMap.put("ca", "ca_es");
        aMap.put("cs", "cs_cz");
        aMap.put("da", "da_dk");
        aMap.put("de", "de_de");
        aMap.put("de_at", "de_de");
        aMap.put("de_li", "de_de");
        aMap.put("de_ch", "de_de");
        aMap.put("el", "el_gr");
        aMap.put("en_au", "en_gb");
        aMap.put("en_ca", "en_us");
        aMap.put("en_gb", "en_gb");
        aMap.put("en_us", "en_us");
        aMap.put("en", "en_us");
        aMap.put("en_nz", "en_gb");
        aMap.put("en_sg", "en_gb");
        aMap.put("en_in", "en_gb");
        aMap.put("en_ie", "en_gb");
        aMap.put("en_za", "en_gb");
        aMap.put("es", "es_es");
        aMap.put("et", "et_ee");
        aMap.put("fa", "fa_ir");
        aMap.put("fi", "fi_fi");
        aMap.put("fo", "fo_fo");
        aMap.put("fr", "fr_fr");
        aMap.put("fr_be", "fr_fr");
        aMap.put("fr_ca", "fr_fr");
        aMap.put("fr_ch", "fr_fr");
        aMap.put("ga", "ga_ie");
        aMap.put("iw", "he_il");
        aMap.put("he", "he_il");
        aMap.put("hi", "hi_in");
        aMap.put("hr", "hr_hr");
        aMap.put("sh", "hr_hr");
        aMap.put("hu", "hu_hu");
        aMap.put("id", "in_id");
        aMap.put("in", "in_id");
        aMap.put("is", "is_is");
        aMap.put("it", "it_it");
        aMap.put("it_ch", "it_it");
        aMap.put("ko", "ko_kr");
        aMap.put("lt", "lt_lt");
        aMap.put("lv", "lv_lv");
        aMap.put("mk", "mk_mk");
        aMap.put("ms", "ms_my");
        aMap.put("nb", "nb_no");
        aMap.put("nl", "nl_nl");
        aMap.put("pl", "pl_pl");
        aMap.put("pt", "pt_pt");
        aMap.put("pt_br", "pt_br");
        aMap.put("ro", "ro_ro");
        aMap.put("ru", "ru_ru");
        aMap.put("sk", "sk_sk");
        aMap.put("sl", "sl_si");
        aMap.put("sq", "sq_al");
        aMap.put("sr", "sr_rs");
        aMap.put("sv", "sv_se");
        aMap.put("ta", "ta_in");
        aMap.put("tr", "tr_tr");
        aMap.put("uk", "uk_ua");
        aMap.put("vi", "vi_vn");

        // Wrapped unmodifiable so no caller can alter the shared table after class initialization.
        localeMap = Collections.unmodifiableMap(aMap);
    }

    /**
     * For example, "de_AT" lowercases to "de_at" and maps to "de_de"; "en_PH" is not a key, so its
     * first two letters "en" give "en_us"; "xx_YY" matches neither and comes back as "xx_yy". A
     * null input returns null.
     */
    static public String normalizeLocale(String aLocale) {
        String value = aLocale;
        if ( aLocale != null ) {
            value = (String) localeMap.get(aLocale.toLowerCase(Locale.ENGLISH));
            if ( value == null ) {
                // Only inputs longer than two characters are retried on their prefix, since a
                // two-letter code was already looked up whole.
                if ( aLocale.length() > 2 ) {
                    String lang = aLocale.substring(0, 2);
                    value = (String) localeMap.get(lang.toLowerCase(Locale.ENGLISH));
                    if ( value == null ) {
                        value = aLocale;
                    }
                } else {
                    value = aLocale;
                }
            }
        }
        // Lowercasing also applies to an input returned unmapped, so every non-null result is
        // lowercase.
        if ( value != null ) {
            value = value.toLowerCase(Locale.ENGLISH);
        }
        return value;
    }
}
