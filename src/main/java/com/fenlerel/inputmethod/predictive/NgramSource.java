/*
 * Declares the lookups an n-gram store offers: prefix-filtered and order-limited n-grams, counts,
 * unigrams, a type code and a total count.
 */
package com.fenlerel.inputmethod.predictive;

import java.util.ArrayList;

public interface NgramSource {
  /** Get top n-grams matching prefix. */
  ArrayList getNgramsWithPrefix(String[] src, String input, int limit);

  ArrayList getNgrams(String[] src, int order);

  int getCount(String[] src);

  int getType();

  ArrayList getUnigrams();

  int getTotalCount();
}
