package com.fenlerel.inputmethod.predictive;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.inputmethod.latin.SuggestedWords;
import com.fenlerel.inputmethod.predictive.context.TextContext;
import com.fenlerel.inputmethod.predictive.ngram.TextNgramDatabase;
import com.fenlerel.inputmethod.predictive.util.Arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A SNP predictor, which pulls candidates from a text database dictionary when configured
 * and from a fallback n-gram database.
 *
 */
public class SnpPredictor extends Predictor {

  private final ConfigStore config;

  /** The SNP dictionary database manager. */
  private final TextNgramDatabase snpDictionary;

  private final Double[] coefficients;

  /**
   * One weight per n-gram order, unigram first; they sum to 1.
   */
  private static final Double[] DEFAULT_COEFFICIENTS = {0.01, 0.10, 0.89};

  // order of N-gram used here
  private final int order;

  /** Fallback n-gram database, also used to learn prefixes. */
  private NgramDatabase fallbackDictionary;

  private final Locale locale;

  private int totalCount = 0;

  private TextContext previousContext = null;

  // the following are context info/cache
  private TextContext lastContextState = null;

  // the following are context info/cache
  private String lastPrefix;

  private int lastLimit = 0;

  /**
   * Returns a list of predicted words for 'input' following 'context'.
   *
   * @param limit the maximum number of results to return
   * @param input the token following 'context' currently being keyed).
   * @param dictionary the dictionary to use.
   * @return a list of predictions
   */
  public CandidateList predict(int limit, String input, NgramModel dictionary) {
    CandidateList retval = new CandidateList();

    // getWord(ix) lands in slot order-1-ix, so getWord(0) takes the last slot, which scoring later
    // overwrites with each candidate.
    String[] queryWords = new String[order];

    int nonEmpty = 0;
    boolean allEmpty = true;
    for (int ix = 0; ix < this.order; ix++) {
      queryWords[this.order - 1 - ix] = context.getWord(ix).toLowerCase(locale);
      if (!TextUtils.isEmpty(queryWords[this.order - 1 - ix])) {
        allEmpty = false;
        nonEmpty++;
      }
    }
    // With no context and no input, unigrams score by position. With 3 unigrams this gives 0.53,
    // 0.52, 0.51.
    if (allEmpty && TextUtils.isEmpty(input)) {
      ArrayList unigrams = dictionary.getUnigrams();
      int ix = unigrams.size();
      for(Iterator iterator = unigrams.iterator(); iterator.hasNext(); ix--) {
        String unigram = (String) iterator.next();
        retval.add(new Candidate(unigram.toLowerCase(locale), 0.5 + 0.01 * ix));
      }
    } else {
      ArrayList ngrams = new ArrayList();
      // Backs off from the longest usable n-gram, nonEmpty+1 capped at order, down to unigrams
      // until limit words are collected. For example, order 3 with one context word starts at 2.
      for (int ix = Math.min(nonEmpty + 1, this.order);
              ix > 0 && ngrams.size() < limit; --ix) {
        ArrayList otherNgrams = null;
        String[] words = (String[]) Arrays.copyOfRange(
                queryWords, queryWords.length - ix, queryWords.length);

        if (TextUtils.isEmpty(input)) {
          otherNgrams = dictionary.getTopNgrams(words, limit - ngrams.size());
        } else {
          otherNgrams = dictionary.getFilteredNgrams(words, input, limit - ngrams.size());
        }
        for (Iterator iterator = otherNgrams.iterator(); iterator.hasNext()
        && ngrams.size() < limit;) {
          String[] ngram = (String[]) iterator.next();
          
          String word;
          // Type 1 models hold the predicted word second to last; other models hold it at index 1.
          if (dictionary.getType() == 1) {
            word = ngram[ngram.length - 2];
          } else {
            word = ngram[1];
          }
          // check for duplication in list from limits/truncation
          if (!ngrams.contains(word)) {
            ngrams.add(word);
          }
        }
      }

      // Interpolated score for order 3 is c0*C(w)/N + c1*C(w1 w)/C(w1) + c2*C(w2 w1 w)/C(w2 w1),
      // with N the unigram count sum.
      this.totalCount = dictionary.getUnigramCountSum();
      for (int ix = 0; ix < ngrams.size() && ix < limit; ix ++) {
        // insert new k-gram at end of retrieved n-grams of size less than n
        queryWords[this.order - 1] = (String) ngrams.get(ix);
        double score = 0;
        for (int kx = 0; kx < this.order; ++kx) {
          double k = kx == 0 ? totalCount :
                  computeScore(queryWords, -1, kx, dictionary);
          double n = computeScore(queryWords, 0, kx + 1, dictionary);
          // A zero context count adds nothing instead of dividing by zero.
          double idxScore = k > 0 ? n / k : 0;
          score += coefficients[kx] * idxScore;
        }
        // Words with no count at any order are dropped.
        if (score > 0) {
          retval.add(new Candidate(queryWords[this.order - 1], score));
        }
      }
    }
    return retval;
  }

  /**
   * Returns the count of the n-gram made of <code>distance</code> elements of
   * <code>window</code>, ending <code>-offset</code> elements before its end, or the unigram
   * count sum when <code>distance</code> is not positive.
   *
   * @param window an array
   * @param offset from the end of the array
   * @param distance
   * @return n-gram count
   */
  public static int computeScore(
          String[] window, int offset, int distance, NgramModel fallbackDictionary) {
    int count;
    if (distance > 0) {
      // Copies distance words ending -offset before the end. For a window of length 3, offset -1
      // and distance 2 give indices 0 and 1.
      String[] candidate = (String[]) Arrays.copyOfRange(
              window, window.length - distance + offset, window.length + offset);
      count = fallbackDictionary.getNgramCount(candidate);
    } else {
      count = fallbackDictionary.getUnigramCountSum();
    }
    return count;
  }

  /**
   * Builds a predictor backed only by the fallback database, with no config, default coefficients
   * and order 3.
   */
  public static SnpPredictor create(
          TextContext ctx, Context context, Locale locale) {
    return new SnpPredictor(ctx, context, locale);
  }

  // predictor backed only by the fallback n-gram database
  private SnpPredictor(
          TextContext ctx, Context context, Locale locale) {
    super(ctx);
    this.config = null;
    this.snpDictionary = null;
    this.coefficients = DEFAULT_COEFFICIENTS;
    this.order = 3;
    this.locale = locale;
    // fallback database as complement to SNP results
    fallbackDictionary = NgramDatabase.getInstance(context);
  }

  /**
   * Create a SNP predictor, built under <code>ctx</code>.
   *
   * @param config  the configuration
   * @param ctx the text context for this predictor
   * @param context the Android context
   * @param locale the locale used to lower-case words
   */
  public SnpPredictor(ConfigStore config,
          TextContext ctx, Context context, Locale locale) {
    super(ctx);
    this.config = config;

    snpDictionary = new TextNgramDatabase(config);

    String coeffString = this.config.getConstant(DbConstants.TDB_SNP_COEFFICIENTS);
    if (coeffString == null || coeffString.length() < 1) {
      coefficients = DEFAULT_COEFFICIENTS;
    } else {
      // An unparsable part is logged and weighs nothing.
      String[] parts = coeffString.split(DbConstants.SNP_DELIMITER.toString());
      coefficients = new Double[parts.length];
      for (int ix = 0; ix < parts.length; ix ++) {
        String part = parts[ix];
        try {
          coefficients[ix] = Double.valueOf(part);
        } catch (Exception ex) {
          Log.d("SNP", "" + ex);
          coefficients[ix] = 0.0;
        }
      }
    }

    // Order equals the number of coefficient parts; 3 when the split yields none.
    if (coefficients.length == 0) {
      this.order = 3;
    } else {
      this.order = coefficients.length;
    }
    this.locale = locale;

    // fallback database as complement to SNP results
    fallbackDictionary = NgramDatabase.getInstance(context);
  }

  @Override
  public void setContext(TextContext ctx) {
    // set the keys for this context
    if (! ctx.matches(previousContext, this.order)) {
      learnPrefixes(ctx, this.order, fallbackDictionary);
    }
    previousContext = ctx;
  }

  /**
   * Learn all prefixes up to the specified length in words.
   *
   * @param ctx The context of the prefix
   * @param limit the number of prefixes
   * @param ngramDb write to this database
   */
  public static void learnPrefixes(TextContext ctx, int limit,
          NgramDatabase ngramDb) {
    // Saves n-grams growing backward from getWord(1), each with count 1, stopping at the first
    // empty word. Words "b" then "a" give keys "b" and "a b".
    HashMap prefixes = new HashMap();
    StringBuilder curNgram = new StringBuilder();
    for(int ix = 1; ix <= limit; ix++) {
      String token = ctx.getWord(ix);
      if (token.equalsIgnoreCase("")) {
        break;
      }

      if (ix > 1) {
        curNgram.insert(0, " ");
      }
      curNgram.insert(0, token);

      prefixes.put(curNgram.toString(), 1);
    }
    if (ngramDb != null){
      ngramDb.saveNgrams(prefixes);
    }
  }

  @Override
  public List getPredictions(int limit, String input) {
    return predictCached(limit, input);
  }

  private ArrayList cachedResults = null;
  public ArrayList predictCached(int limit, String input) {
    ArrayList retval;
    // The cached list is reused only when prefix, recent context and limit all match; input must
    // be non-null.
    if (cachedResults != null
            && input.equals(lastPrefix)
            && context.matches(lastContextState, this.order)
            && lastLimit == limit
            ) {
      retval = cachedResults;
    } else {
      lastLimit = limit;
      retval = new ArrayList();
      // Both sources merge into one sorted list; a word found by both appears twice.
      CandidateList predictions = new CandidateList();
      if (snpDictionary != null) {
        predictions.merge(predict(limit, input, snpDictionary));
      }
      if (fallbackDictionary != null) {
        predictions.merge(predict(limit, input, fallbackDictionary));
      }

      // fill in the rest of the list from mid-sentence words if available
      Iterator unigramsIterator;
      // Mid-sentence words fill the gap only when there is no input and predictions fall short of
      // limit.
      if (TextUtils.isEmpty(input) && snpDictionary != null
              && predictions.getSize() < limit) {

        List unigrams = snpDictionary.getDefaultMidSentenceWords(limit);
        unigramsIterator = unigrams.iterator();
      } else {
        unigramsIterator = null;
      }

      int miniCandidates = 30;

      // All predictions are kept even beyond limit. With itemCount 5, priorities run 1000005 down
      // to 1000001; filler words get 30, 29, and so on, always below predictions.
      int itemCount = Math.max(limit, predictions.getSize());
      for (int ix = 0; ix < itemCount; ix++) {
        if (ix < predictions.getSize()) {
          Candidate prediction = predictions.get(ix);
          int minPriority = 1000000;
          String word = prediction.word;
          // priority decrements so last item will have the min priority
          retval.add(new SuggestedWords.SuggestedWord(word, minPriority + itemCount - ix,
                  8, "snp"));
        } else if (unigramsIterator != null && unigramsIterator.hasNext()) {
          String word = (String) unigramsIterator.next();
          retval.add(new SuggestedWords.SuggestedWord(word, miniCandidates,
                  8, "snp"));
          miniCandidates--;
        }
      }
      lastPrefix = input;
      // Taken from copy() rather than the live context, which matches compares against on
      // the next call.
      lastContextState = context.copy();
      cachedResults = retval;
    }

    return retval;
  }

  @Override
  public void finish() {
    // totalCount is reset only when a SNP dictionary exists.
    if (snpDictionary != null) {
      snpDictionary.close();
      totalCount = 0;
    }
    // The reference is cleared before release, so a second finish() on this instance does not
    // release again.
    if (fallbackDictionary != null) {
      fallbackDictionary = null;
      NgramDatabase.release();
    }
  }

  public CandidateList predictFromFallback(String input, int maxNgrams) {
    // Returns an empty list after finish().
    return fallbackDictionary != null ?
            predict(maxNgrams, input, fallbackDictionary) : new CandidateList();
  }
}
