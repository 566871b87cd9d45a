package com.fenlerel.inputmethod.predictive.context;

import java.util.HashMap;
import java.util.Locale;

public class LocaleParser {

  /**
   * Keyed by the raw input, so "en-US" and "en_US" get separate entries. Entries are never
   * removed. Access is guarded by locking the map itself.
   */
  static final HashMap localeCache = new HashMap();

  /**
   * Parses a string and returns a locale corresponding to it.
   *
   * @param localeString String representation of the Locale
   * @return Locale corresponding to the given String
   */
  public static Locale parse(String localeString) {
    if (localeString == null) {
      return null;
    }

    // Note: Locale instances are immutable and threadsafe

    Locale locale;
    synchronized (localeCache) {
      if (localeCache.containsKey(localeString)) {
        locale = (Locale) localeCache.get(localeString);
      } else {
        // The limit of 3 keeps any further underscores inside the variant part.
        String[] localeParts = localeString.replace("-", "_").split("_", 3);
        locale = null;
        if (localeParts.length == 1) {
          locale = new Locale(localeParts[0]);
        } else if (localeParts.length == 2) {
          locale = new Locale(localeParts[0], localeParts[1]);
        } else if (localeParts.length == 3) {
          locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
        }

        if (locale != null) {
          localeCache.put(localeString, locale);
        }
      }
    }


    return locale;
  }

}
