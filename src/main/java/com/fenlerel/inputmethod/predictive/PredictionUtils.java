/*
 * Gathers static helpers: loading Android resources under a temporarily switched locale, writing
 * and reading n-gram count maps as word,count,word,count text, normalising locale strings, and
 * scoring how closely two locale strings match. serializeMap and parseMap share one layout, so one
 * reads what the other writes.
 */
package com.fenlerel.inputmethod.predictive;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.fenlerel.inputmethod.predictive.context.LocaleParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class PredictionUtils {
  /**
   * This encapsulates a specific task to be completed within the context of a given Locale.
   *
   */
  public abstract static class LocalizedResourceTask {
    /**
     * Load the resource(s). This runs within a synchronized context.
     *
     * @return resource(s) loaded
     */
    protected abstract Object loadResource(Resources resources);

    /**
     * This method will set the Locale for resource set up (via Configuration). This is shared
     * resources, so all setup should be done without interruption. The method will also
     * restore the resource Locale afterward.
     *
     * @param resources
     * @return prepared object for use
     */
    public Object loadWithLocale(Resources resources, Locale locale) {
      // Configuration is shared, so the switch, the load and the restore run under one lock;
      // without it another thread could load with the wrong locale.
      synchronized (RESOURCE_LOCK) {
        Configuration config = resources.getConfiguration();
        Locale oldLocale = config.locale;
        try {
          // A null locale, or one equal to the current one, leaves the configuration untouched.
          boolean localeChanged = locale != null && ! locale.equals(oldLocale);
          if (localeChanged) {
            config.locale = locale;
            resources.updateConfiguration(config, null);
          }
          return loadResource(resources);
        } finally {
          // Repeats the test from the try block so the old locale is restored even when
          // loadResource throws.
          if (locale != null && ! locale.equals(oldLocale)) {
            config.locale = oldLocale;
            resources.updateConfiguration(config, null);
          }
        }
      }
    }
  }

  static final Object RESOURCE_LOCK = new Object();
  static final HashMap EMPTY_MAP = new HashMap();

  static final HashMap sharedMap = new HashMap();

  /**
   * Serialize a map with string keys and long values.
   *
   * @param ngrams
   * @return serialized string representation of map
   */
  public static String serializeMap(HashMap ngrams) {
    String serializedResults = "";
    // Order follows HashMap key iteration; {"a b"=3} yields "a b,3", and null or empty input gives
    // "".
    if (ngrams != null && !ngrams.isEmpty()) {
      StringBuilder buf = new StringBuilder();
      Set keySet = ngrams.keySet();
      for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
        String ngram = (String) iterator.next();
        if (buf.length() > 0) {
          buf.append(",");
        }
        Long count = (Long) ngrams.get(ngram);
        buf.append(ngram).append(",");
        buf.append(String.valueOf(count));
      }
      serializedResults = buf.toString();
    }
    return serializedResults;
  }

  public static String getLocaleString(String localeStr) {
    Locale locale = PredictionUtils.toLocale(localeStr);
    // some locales have no country code; i.e. iw
    String local = "";
    // Language comes first; the country is upper-cased and appended, and the variant only when a
    // country is present, so language en with country GB gives en_GB.
    if (!TextUtils.isEmpty(locale.getLanguage())) {
      local = locale.getLanguage();
    }
    if (!TextUtils.isEmpty(locale.getCountry())) {
      local = local + "_" + locale.getCountry().toUpperCase(
          Locale.ENGLISH);
      if (!TextUtils.isEmpty(locale.getVariant())) {
        local = local + "_" + locale.getVariant();
      }
    }
    return local;
  }

  public static HashMap parseMap(String countStr) {
    HashMap ngramSet;
    if (TextUtils.isEmpty(countStr)) {
      ngramSet = EMPTY_MAP;
    } else {
      String[] chunks = countStr.split(",");
      int count = chunks.length;
      // Input needs an even number of chunks, at least two: "the,5,a,2" gives {the=5, a=2}, while
      // "the,5,a" gives the empty map; a non-numeric count throws NumberFormatException.
      if (count < 2 || (count % 2 != 0)) {
        ngramSet = EMPTY_MAP;
      } else {
        ngramSet = new HashMap();
        for (int ix = 0; ix < count / 2; ix++) {
          String ngram = chunks[ix * 2];
          long countVal = Long.valueOf(chunks[ix * 2 + 1]);
          ngramSet.put(ngram, countVal);
        }
      }
    }
    return ngramSet;

  }

  public static boolean isAtLeastTen(int limit) {
    return 10 <= limit;
  }

  public static Locale toLocale(String localeStr) {
    return LocaleParser.parse(localeStr);
  }

  /**
   * Scores 30 for identical or both-empty strings and less for weaker matches: an empty first
   * string against a non-empty second scores 10, and a null second or a different language scores
   * 0.
   */
  public static int matchScore(String locale1Str, String locale2Str) {
    int score = 30;
    if (TextUtils.isEmpty(locale1Str)) {
      if (TextUtils.isEmpty(locale2Str)) {
        score = 30;
      } else {
        score = 10;
      }
    } else if (locale2Str == null) {
      score = 0;
    } else {
      String[] chunks1 = locale1Str.split("_", 3);
      String[] chunks2 = locale2Str.split("_", 3);
      if (!chunks1[0].equals(chunks2[0])) {
        score = 0;
      } else {
        switch (chunks1.length) {
          case 1:
            // Language-only first string: en against en_GB scores 15, against en scores 30.
            if (1 != chunks2.length) {
              score = 15;
            }
            break;
          case 2:
            if (1 == chunks2.length) {
              score = 3;
            } else {
              if (!chunks1[1].equals(chunks2[1])) {
                score = 3;
              } else {
                // Same language and country: en_US against en_US_POSIX scores 20; a different
                // country or a language-only second string scores 3.
                if (3 == chunks2.length) {
                  score = 20;
                }
              }
            }
            break;
          case 3:
            if (1 == chunks2.length) {
              score = 3;
            } else {
              if (!chunks1[1].equals(chunks2[1])) {
                score = 3;
              } else {
                // Full first string: a second without a variant, or with a different variant,
                // scores 6, so en_US_X against en_US gives 6.
                if (2 == chunks2.length) {
                  score = 6;
                } else {
                  if (!chunks1[2].equals(chunks2[2])) {
                    score = 6;
                  }
                }
              }
            }
            break;
          default:
            score = 0;
        }
      }
    }
    return score;
  }
}
