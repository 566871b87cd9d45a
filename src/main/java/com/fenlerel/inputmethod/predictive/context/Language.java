package com.fenlerel.inputmethod.predictive.context;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Each constant takes, in order: alphabet, one-letter words, word separators, punctuation,
 * non-breaking punctuation, hyphen marks and a locale string. Every pattern is built from these
 * strings as a bracket class, so only the set of characters matters; order and repeats do not.
 */
public enum Language {
  /**
   * The letter range appears twice in this string; repeats are harmless in a character class.
   * Unlike most constants, this alphabet holds no space. The Arabic comma is non-breaking here
   * alongside ",".
   */
  ARABIC("\u0621\u0622\u0627\u0628\u0629\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u0649\u064a\u0621\u0622\u0623\u0624\u0625\u0626\u0627\u0628\u0629\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u0649\u064a\u064b\u064c\u064d\u064e\u064f\u0650\u0651\u0652\u0670", // Arabic
          "وو",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:\u060c\u061f", "\u060c,", "-", "ar"),
  BULGARIAN("\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f" // -- Bulgarian
          + "\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044c\u044e\u044f"
          + "\u0430\u0300\u0450\u00f2\u045d"
          + " "
          + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042e\u042f",
          "\u0430\u0435\u0438\u0432\u0441\u0443\u044f\u043e\u045d",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "bg"),
  BOSNIAN("abcdefghijklmnopqrstuvwxyzčćđšž" // -- Bosnian
          + " "
          + "ABCDEFGHIJKLMNOPQRSTUVWXYZČĆĐŠŽ",
          "ouais",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "bs"),
  CZECH("ABCDEFGHIJKLMNOPQRSTUVWXY" // -- Czech
          + "Zabcdefghijklmnopqrstuvwxyz"
          + " "
          + "ÁÉÍÓÚÝáéíóúý"
          + "ČčĎďĚěŇňŘřŠšŤťŮůŽž",
          "aikorsuvxz",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "cs"),
  DANISH("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz" // -- Danish
          + "ÅÆØåæø",
          "øå",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "da"),
  /**
   * The apostrophe and space are part of this alphabet, so the word class matches them alongside
   * letters.
   */
  GERMAN("abcdefghijklmnopqrstuvwxyzäöüß' " // -- German
          + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
          + "ÄÖÜẞ",
          "",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "de"),
  GREEK("\u00b5\u0345\u0386\u0388\u0389\u038a\u038c\u038e\u038f\u0390\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\u03a0\u03a1\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9\u03aa\u03ab " // -- Greek
          + "\u03ac\u03ad\u03ae\u03af\u03b0\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03ba\u03bb\u03bc\u03bd\u03be\u03bf\u03c0\u03c1\u03c2\u03c3\u03c4\u03c5\u03c6\u03c7\u03c8\u03c9\u03ca\u03cb\u03cc\u03cd\u03ce\u03d0\u03d1\u03d5\u03d6\u03f0\u03f1\u03f4\u03f5\u1fbe\u1fd3\u1fe3\u2126\u03b9\u0308\u0301\u03c5\u0308\u0301",
          "",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "el"),

  ENGLISH("abcdefghijklmnopqrstuvwxyz' " // -- English
          + "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
          "ai",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "en"),
  SPANISH("abcdefghijklmn\u00f1opqrstuvwxyz\u00E1\u00E9\u00ED\u00F3\u00FA\u00FC " // -- Spanish
          + "ABCDEFGHIJKLMN\u00D1OPQRSTUVWXYZ\u00C1\u00C9\u00CD\u00D3\u00DA\u00DC",
          "aeyo",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:\u00a1\u00bf", ",", "-", "es"),
  ESTONIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZÄÕÖÜŠŽ " // -- Estonian
          + "abcdefghijklmnopqrstuvwxyzäõöüšž",
          "",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "et"),
  FARSI("\u0621\u0622\u0627\u0628\u0629\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u0649\u064a\u0621\u0622\u0623\u0624\u0625\u0626\u0627\u0628\u0629\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u0649\u064a\u064b\u064c\u064d\u064e\u064f\u0650\u0651\u0652\u0670\u067e\u0686\u0698\u06af", // Persian/Farsi
          "",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "fa"),
  FINNISH("ABCDEFGHIJKLMNOPQRSTUVWXYZ " // -- Finnish
          + "abcdefghijklmnopqrstuvwxyz"
          + "ÄÅÖäåöŠšŽž",
          "",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "fi"),
  FRENCH("abcdefghijklmnopqrstuvwxyz\u00e0\u00e2\u00e6\u00e7\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00f4\u0153\u00f9\u00fb\u00fc\u0178' " // -- French
          + "ABCDEFGHIJKLMNOPQRSTUVWXYZÀÂÆÇÉÈÊËÎÏÔŒÙÛÜŸ",
          "a\u00e0dlsty",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "fr"),
  IRISH_GAELIC("ABCDEFGHIJKLMNOPQRSTUVWXYZÁÉÍÓÚ " // -- Irish Gaelic
          + "abcdefghijklmnopqrstuvwxyzáéíóú",
          "",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "ga"),

  HEBREW("\u05d0\u05d1\u05d2\u05d3\u05d4\u05d5\u05d6\u05d7\u05d8\u05d9\u05da\u05db\u05dc\u05dd\u05de\u05df\u05e0\u05e1\u05e2\u05e3\u05e4\u05e5\u05e6\u05e7\u05e8\u05e9\u05ea\u05b0\u05b1\u05b2\u05b3\u05b4\u05b5\u05b6\u05b7\u05b8\u05b9\u05bb\u05bc\u05bd\u05be\u05bf\u05c1\u05c2\u05c4\u05f3\u05f4", // -- Hebrew
          "ה",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "he"),
  CROATIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ " // -- Croatian
          + "abcdefghijklmnopqrstuvwxyz"
          + "ĆćČčĐđŠšŽž",
          "eikosu",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "hr"),
  HUNGARIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ" // -- Hungarian
          + "ÁÉÍÓÖŐÚÜŰ "
          + "abcdefghijklmnopqrstuvwxyz"
          + "áéíóöőúüű",
          "ae\u00f3\u0151s",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "hu"),
  ICELANDIC("ABCDEFGHIJKLMNOPQRSTUVWXYZ" // -- Icelandic
          + "ÁÆÉÍÐÓÖÚÝÞ"
          + " "
          + "abcdefghijklmnopqrstuvwxyz"
          + "áæéíðóöúýþ",
          "áí",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "is"),
  ITALIAN("abcdefghijklmnopqrstuvwxyz\u00e0\u00e1\u00e9\u00e8\u00ec\u00ed\u00ee\u00f2\u00f3\u00f9\u00fa' " // -- Italian
          + "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c9\u00c8\u00cc\u00cd\u00ce\u00d2\u00d3\u00d9\u00da",
          "\u00e8eaiol",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "it"),
  /**
   * The multi-character sequences at the end are flattened into single characters by the class. An
   * "i" followed by combining marks matches because each part is in the set.
   */
  LITHUANIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u0104\u010c\u0116\u0118\u012e\u0160\u016a\u0172\u017d" // -- Lithuanian
          + "\u00c0\u00c1\u00c3\u00c8\u00c9\u00cc\u00cd\u00d1\u00d2\u00d3\u00d5\u00d9\u00da\u0128\u0168\u1ebc"
          + " "
          + "abcdefghijklmnopqrstuvwxyz"
          + "\u0105\u010d\u0117\u0119\u012f\u0161\u016b\u0173\u017e"
          + "\u00e0\u00e1\u00e3\u00e8\u00e9\u00ec\u00ed\u00f1\u00f2\u00f3\u00f5\u00f9\u00fa\u0129\u0169\u1ebd"
          + "i\u0307\u0300i\u0307\u0301i\u0307\u0303j\u0303j\u0307\u0303l\u0303m\u0303r\u0303\u0105\u0301\u0105\u0303\u0117\u0301\u0117\u0303\u0119\u0301\u0119\u0303\u012f\u0301\u012f\u0303\u012f\u0307\u0301\u012f\u0307\u0303\u016b\u0301\u016b\u0303\u0173\u0301\u0173\u0303",
          "\u012fo",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "lt"),

  LATVIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ" // -- Latvian
          + " "
          + "abcdefghijklmnopqrstuvwxyz"
          + "ĀāČčĒēĢģĪīĶķĻļŅņŠšŪūŽž",
          "",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "lv"),
  MACEDONIAN("\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0403\u0405\u0408\u0409\u040a\u040c\u040f\u0400\u040d " // -- Macedonian
          + "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0453\u0455\u0458\u0459\u045a\u045c\u045f\u0450\u045d\u00e9",
          "\u0430\u0435\u0438\u0443\u043e\u045d",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "mk"),
  MALAY("ABCDEFGHIJKLMNOPQRSTUVWXYZ " // -- Malay
          + "abcdefghijklmnopqrstuvwxyz",
          "",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "ms"),
  NORWEGIAN_BOKMAL("ABCDEFGHIJKLMNOPQRSTUVWXYZ " // -- Norwegian bokmål
          + "abcdefghijklmnopqrstuvwxyzÀÅÆÉÒÓÔØ"
          + "àåæéòóôø",
          "\u00e5i",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "nb"),

  DUTCH("ABCDEFGHIJKLMNOPQRSTUVWXYZ " // -- Dutch
          + "abcdefghijklmnopqrstuvwxyz"
          + "ÁÄÉËÍÏÓÖÚÜ"
          + "áäéëíïóöúü",
          "s",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:\u2020\u2021", ",", "-", "nl"),
  POLISH("ABCDEFGHIJKLMNOPQRSTUVWXYZ " // -- Polish
          + "abcdefghijklmnopqrstuvwxyzÓóĄąĆćĘęŁłŃńŚśŹźŻż",
          "izwoau",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:\u2020\u2021", ",", "-", "pl"),
  PORTUGUESE("abcdefghijklmnopqrstuvwxyzáâãàçéêíóôõú" // -- Portuguese
          + " "
          + "ABCDEFGHIJKLMNOPQRSTUVWXYZÁÂÃÀÇÉÊÍÓÔÕÚ",
          "ae\u00e9o\u00f3",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "pt"),

  ROMANIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c2\u00ce\u0102\u0218\u021a\u00c1\u00d3 " // -- Romanian
          + "abcdefghijklmnopqrstuvwxyz"
          + "\u00e2\u00ee\u0103\u0219\u021b\u00e1\u00f3",
          "aeio",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "ro"),
  RUSSIAN("\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f " // -- Russian
          + "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f",
          "\u0430\u0431\u0432\u0436\u0438\u043A\u043E\u0441\u0443\u044F",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "ru"),
  SLOVAK("ABCDEFGHIJKLMNOPQRSTUVWXYZÁÄÉÍÓÔÚÝČĎĹĽŇŔŠŤŽ " // -- Slovak
          + "abcdefghijklmnopqrstuvwxyzáäéíóôúýčďĺľňŕšťž",
          "vozksuai",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "sk"),
  SLOVENIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZ " // -- Slovenian
          + "abcdefghijklmnopqrstuvwxyz"
          + "ČčŠšŽž",
          "vozksuai",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:\u2020\u2021", ",", "-", "sl"),
  ALBANIAN("ABCDEFGHIJKLMNOPQRSTUVWXYZÇË' " // -- Albanian
          + "abcdefghijklmnopqrstuvxyzçë",
          "ie",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "sq"),
  /**
   * This alphabet holds both Cyrillic and Latin letters. The one-letter list joins words from both
   * scripts, and upper-casing with the locale covers both.
   */
  SERBIAN("\u0402\u0408\u0409\u040a\u040b\u040f\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428 " // -- Serbian
          + "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0452\u0458\u0459\u045a\u045b\u045f"
          + "abcdefghijklmnopqrstuvwxyz"
          + "čćđšž"
          + " "
          + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
          + "ČĆĐŠŽ",
          "\u043e\u0443\u0430\u0438\u0441" + "ouais",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:\u2020\u2021", ",", "-", "sr"),
  SWEDISH("ABCDEFGHIJKLMNOPQRSTUVWXYZ " // -- Swedish
          + "abcdefghijklmnopqrstuvwxyz"
          + "ÀÄÅÉÖàäåéö",
          "åöi",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:\u2020\u2021", ",", "-", "sv"),
  TURKISH("ABCDEFGHIJKLMNOPQRSTUVWXYZ " // -- Turkish
          + "abcdefghijklmnopqrstuvwxyz"
          + "\u00c7\u00d6\u00dc\u00e7\u00f6\u00fc\u011e\u011f\u0130\u0131\u015e\u015fi\u0307",
          "o",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:\u2020\u2021", ",", "-", "tr"),
  VIETNAMESE("ABCDEFGHIJKLMNOPQRSTUVWXYZ" // -- Vietnamese
          + "ÀÁÂÃÈÉÊÌÍÒÓÔÕÙÚÝĂĐĨŨƠƯẠẢẤẦẨẪẬẮẰẲẴẶẸẺẼẾỀỂỄỆỈỊỌỎỐỒỔỖỘỚỜỞỠỢỤỦỨỪỬỮỰỲỴỶỸ "
          + "abcdefghijklmnopqrstuvwxyz"
          + "àáâãèéêìíòóôõùúýăđĩũơưạảấầẩẫậắằẳẵặẹẻẽếềểễệỉịọỏốồổỗộớờởỡợụủứừửữựỳỵỷỹ",
          "áàảạéêếềịìóốớồờổởợôơùủứýỷaeouy",
          "\t \u00a0\u2007\u202f\u200b" /* whitespace separators, 6 types */
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f" /* symbols and quotes, 18 types */
                  + "\n\r"/* new line separators, 2 types */,
          ".,;!?:", ",", "-", "vi"),
  /**
   * The single-space alphabet first yields a spaces-only word pattern, which the static block
   * replaces. Its punctuation includes both the inverted marks of SPANISH and the daggers listed
   * by DUTCH and others. Its locale string is empty.
   */
  UNKNOWN(" ", "",
          //whitespace separators, symbols and quotes, new line separators
          "\t \u00a0\u2007\u202f\u200b"
                  + "/_@\\\"'\u00ab\u00bb\u2039\u203a\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f"
                  + "\n\r",
          ".,;!?:\u2020\u2021\u00a1\u00bf", ",", "-", "");

  /**
   * This extends Throwable rather than Exception, so a catch (Exception e) block does not catch
   * it. Callers must catch it by name or as Throwable.
   */
  public static class LanguageNotFoundException extends Throwable {
    private static final long serialVersionUID = -3534219727709528698L;
  }

  static {
    // UNKNOWN accepts words made of characters from any language's alphabet
    HashSet<Character> uniqueChars = new HashSet<Character>();
    // Enum constants are always initialised before this block runs, so every constant's alphabet,
    // including UNKNOWN's, is available here.
    for (Language language : EnumSet.allOf(Language.class)) {
      for (char symbol : language.alphabet.toCharArray()) {
        uniqueChars.add(Character.valueOf(symbol));
      }
    }
    // The set drops characters shared by several alphabets, such as the Latin letters, so each
    // appears once in the class. A HashSet iterates in no fixed order, which does not matter
    // inside a character class.
    char[] uniqueCharsArray = new char[uniqueChars.size()];
    int i = 0;
    for (Character character : uniqueChars) {
      uniqueCharsArray[i++] = character;
    }
    // UNKNOWN's word pattern is replaced here, after its constructor has run. It uses "+" instead
    // of "{2,}", so single characters from any alphabet match. The merged set always contains a
    // space, because UNKNOWN's own alphabet is a single space.
    UNKNOWN.setAcceptableWordsPattern(Pattern.compile("[" + Pattern.quote(new String(uniqueCharsArray)) + "]+"));
  }

  Language(String alphabet, String allowedOneLetterWords,
          String wordSeparators, String allowedPuctuation, String nonBreakingPunctuation,
          String hyphenPunctuations, String localeString) {
    this.alphabet = alphabet;
    this.allowedOneLetterWords = allowedOneLetterWords;
    this.wordSeparators = wordSeparators;
    this.allowedPuctuation = allowedPuctuation;
    this.nonBreakingPunctuation = nonBreakingPunctuation;
    this.hyphenPunctuations = hyphenPunctuations;
    // This must be set before the word pattern below, which upper-cases the one-letter words with
    // this locale.
    this.locale = LocaleParser.parse(localeString);

    // Pattern.quote inside the brackets keeps every listed mark literal, so "?" and "." need no
    // escaping. Each match captures exactly one mark.
    punctuationPattern = Pattern.compile("(["
            + Pattern.quote(this.allowedPuctuation)
            + "])");
    nonBreakingPunctuationPattern = Pattern.compile("(["
            + Pattern.quote(this.nonBreakingPunctuation)
            + "])");
    // Separators and hyphens form one class, so a run such as " - " or "\t\n" counts as a single
    // split point, and hyphenated words split apart. Quoting keeps the backslash among the
    // separators literal and stops the hyphen being read as a range.
    spaceSplitPattern = Pattern.compile("([" + Pattern.quote(this.wordSeparators + this.hyphenPunctuations) + "]+)");

    // No constant has an empty alphabet, so every constant gets a pattern here. UNKNOWN's matches
    // only runs of spaces until the static block replaces it.
    if (!isEmpty(this.alphabet)) {
      if (isEmpty(this.allowedOneLetterWords)) {
        // With no one-letter words allowed, only runs of two or more alphabet characters match.
        // GERMAN, GREEK and the other constants with an empty list therefore reject every single
        // letter.
        this.setAcceptableWordsPattern(Pattern.compile("(["
                + Pattern.quote(this.alphabet)
                + "]{2,})"));
      } else {
        // This matches either a run of two or more alphabet characters, or exactly one of the
        // allowed one-letter words in either case. For ENGLISH the second branch becomes the class
        // "ai" plus "AI", so "a", "A", "i" and "I" match while "x" does not. The pattern has no
        // anchors.
        this.setAcceptableWordsPattern(Pattern.compile("(["
                + Pattern.quote(this.alphabet)
                + "]{2,}"
                + "|"
                + "["
                + Pattern.quote(this.allowedOneLetterWords)
                + Pattern.quote(this.allowedOneLetterWords.toUpperCase(this.locale))
                + "])"));
      }
    }
  }

  private void setAcceptableWordsPattern(Pattern acceptableWordsPattern) {
    this.acceptableWordsPattern = acceptableWordsPattern;
  }

  /**
   * A null string throws NullPointerException. Every constant passes non-null strings, so only
   * emptiness is checked.
   */
  private static boolean isEmpty(String string) {
    return string.length() == 0;
  }

  /**
   * An exact match on the whole locale wins. Failing that, the lookup retries with only the
   * language code, dropping country and variant. A null locale throws NullPointerException.
   */
  public static Language fromLocale(Locale locale) throws LanguageNotFoundException {
    for (Language language : Language.values()) {
      if (locale.equals(language.getLocale())) {
        return language;
      }
    }
    // try only the language code
    locale = new Locale(locale.getLanguage());
    for (Language language : Language.values()) {
      if (locale.equals(language.getLocale())) {
        return language;
      }
    }

    throw new LanguageNotFoundException();
  }

  public Locale getLocale() {
    return locale;
  }

  /**
   * Every constant's separator list starts with a tab and then a space, so this returns " ". A
   * list shorter than two characters would throw StringIndexOutOfBoundsException.
   */
  public String getSecondWordSeparator() {
    return wordSeparators.substring(1, 2);
  }

  public Pattern getAcceptableWordsPattern() {
    return acceptableWordsPattern;
  }

  @Override
  public String toString() {
    // Locale.ENGLISH keeps the casing independent of the default locale; under a Turkish default,
    // "TURKISH" would lower-case with a dotless i. For example, NORWEGIAN_BOKMAL becomes
    // "Norwegian_bokmal", because only the first character is upper-cased.
    String s = this.name().toLowerCase(Locale.ENGLISH);
    return s.substring(0, 1).toUpperCase(Locale.ENGLISH) + s.substring(1);
  }

  private final String alphabet;
  private final String allowedOneLetterWords;
  /**
   * These patterns are built once per constant and shared. Pattern instances are immutable and can
   * be used from several threads.
   */
  public final Pattern punctuationPattern;
  public final Pattern nonBreakingPunctuationPattern;
  public final Pattern spaceSplitPattern;
  private final String wordSeparators;
  private final String allowedPuctuation;
  private final String nonBreakingPunctuation;
  private final String hyphenPunctuations;
  private final Locale locale;
  /**
   * This is not final because the static block assigns UNKNOWN's pattern after construction. The
   * setter is private, so nothing outside the enum can change it.
   */
  private Pattern acceptableWordsPattern;
}
