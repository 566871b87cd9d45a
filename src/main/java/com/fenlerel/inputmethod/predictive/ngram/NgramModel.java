package com.fenlerel.inputmethod.predictive.ngram;

import com.fenlerel.inputmethod.latin.SuggestedWords.SuggestedWord;
import com.fenlerel.inputmethod.predictive.Candidate;
import com.fenlerel.inputmethod.predictive.CandidateList;
import com.fenlerel.inputmethod.predictive.Predictor;
import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.inputmethod.predictive.context.TextContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * <p>
 * A class that applies the Markov assumption to generate predictions from n-gram statistics
 * stored in the given database, using interpolated Kneser-Ney smoothing. The order of the
 * predictor is chosen on a per-prediction basis, according to the number of context words
 * that are available, up to 3.
 * </p><p>
 * When no context is available at all, the model suggests the database's "default"
 * sentence starts.
 * </p>
 */
public class NgramModel extends Predictor {
    
    /**
     * Maximum order for predictions
     */
    protected int maxOrder = 3;
    
    /**
     * Discount values for each order in the model
     */
    final DiscountTable discounts;
    
    /**
     * The n-gram database to use
     */
    final NgramDatabase database;
    
    /**
     * Locale of the context's language, English if none is set
     */
    protected final Locale locale;
    
    /**
     * Initializes the model and loads the discounts from the database.
     */
    public NgramModel(NgramDatabase db, TextContext context) throws SQLException {
        // The discounts are read once, here. This throws if the database has no discounts for an
        // order up to its getMaxOrder().
        super(context);
        database = db;
        discounts = new DiscountTable();
        discounts.load(database);
        Language l = this.context.getLanguage();
        if (l != null) {
            locale = l.getLocale();
        } else {
            // Without a language, lowercasing and the user dictionary use English rules.
            locale = Locale.ENGLISH; 
        }
    }

    /**
     * Does nothing here; subclasses may react to the new context.
     * @param newContext The new context.
     */
    @Override
    public void setContext(TextContext newContext) {
    }
    
    /**
     * Fills the given counts with the count and Kneser-Ney weight F{w1 .. wn-1, *} of the
     * given partial n-gram.
     * @param ngram The partial n-gram we wish to know counts for.
     * @param counts The container the values are stored in.
     * @throws SQLException if there is any problem with the database call. 
     */
    private void fetchCounts(List ngram, NgramDatabase.Counts counts) throws SQLException {
        // A context shorter than maxOrder - 1 is a lower order, so its continuation-based counts
        // apply. A context of exactly maxOrder - 1 words uses plain counts. With maxOrder 3, a
        // one-word context is lower order and a two-word context is top order.
        if (ngram.size() < maxOrder - 1) {
            database.fillLowerOrderCounts(ngram, counts);
        } else if (ngram.size() == maxOrder - 1) {
            database.fillHigherOrderCounts(ngram, counts);
        } else {
            throw new IllegalArgumentException("No higher order exists than " + maxOrder +
                    ", therefore no higher-order ngram counts could be computed for " + ngram);
        }
    }

    /**
     * @param s A string.
     * @param t Another string.
     * @return true iff both are empty or both are non-empty and equal.
     */
    public static boolean equalsOrBothEmpty(CharSequence s, CharSequence t) {
        // Null and "" count as equal to each other.
        return (isEmpty(s) && isEmpty(t)) || (!isEmpty(s) && !isEmpty(t) && s.equals(t));
    }

    /**
     * @param ngram The n-gram we need the count information for
     * @return The associated count for the given ngram.
     * @throws SQLException if the database call fails.
     */
    private int getCount(List ngram) throws SQLException {
        int result;
        // Interpolated Kneser-Ney uses continuation counts below the top order and raw occurrence
        // counts only at the top order.
        if (ngram.size() < maxOrder) {
            result = database.getContinuationCount(ngram);
        } else if (ngram.size() == maxOrder) {
            result = database.getCount(ngram);
        } else {
            throw new IllegalArgumentException("The ngram " + ngram + " is of a higher order than " +
                    maxOrder + ", so no information exists in the database for it!");
        }
        return result;
    }

    /**
     * @param ngram The ngram sequence (length = n, context along with last word) we want the
     *              interpolated probability for.
     * @return The Kneser-Ney probability value K(wi|wi-n+1..wi).
     * @throws SQLException if the database fails reading the needed values
     */
    private float interpolatedProbability(List ngram) throws SQLException {
        int order = ngram.size();
        // The database only holds unigram, bigram and trigram tables.
        if (order < 1 || order > 3) {
            throw new IllegalArgumentException("Ngram length of " + order + " is invalid!");
        }
        int count = getCount(ngram);
        // The discount is looked up by count. Counts above 3 share the discount for 3, and a count
        // of 0 gets no discount.
        float discount = discounts.getDiscount(count, order);
        float numerator = count - discount;
        // Clamped so that a discount larger than the count never gives a negative mass.
        if (numerator < 0) {
            numerator = 0;
        }
        float result;
        if (order == 1) {
            // The total has to match the kind of count used for unigrams, which
            // getContinuationTotal keeps in step with getCount.
            result = numerator / getContinuationTotal(); 
        } else {
            NgramDatabase.Counts counts = new NgramDatabase.Counts();
            // The context is the n-gram without its last word.
            fetchCounts(ngram.subList(0, order - 1), counts);
            // Backing off here also avoids dividing by a zero context count.
            if (counts.count == 0) {
                // No count for the context: back off to the lower order.
                result = interpolatedProbability(ngram.subList(1, order));
            } else {
                float weight = counts.weight;
                // Example: count 4, discount 0.75, weight 2, lower-order probability 0.1, context
                // count 10 gives (3.25 + 0.2) / 10 = 0.345.
                result = (numerator + interpolatedProbability(ngram.subList(1, order)) * weight) /
                        counts.count;
            }
        }
        return result;
    }

    /**
     * @return The sum of the unigram continuation counts if the order is above 1, else the
     *         sum of the unigram counts.
     */
    private int getContinuationTotal() {
        // This must agree with getCount. With maxOrder > 1 unigrams are a lower order and use
        // continuation counts; with maxOrder 1 they are the top order and use raw counts.
        return maxOrder > 1 ? database.getUnigramContCountsSum() :
            database.getUnigramCountsSum();
    }

    /**
     * @param s A CharSequence.
     * @return true iff <code>s == null || s.length() == 0</code>.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;  
    }

    /**
     * Adds the database's continuations of the n-gram, scored by their interpolated
     * probability.
     */
    protected final void addSuggestions(NgramDatabase db, CandidateList result, List ngram,
            String typed, int count) throws SQLException {
        // At least 10 continuations are always requested, whatever the caller asks for.
        count = Math.max(10, count);
        Set suggs = isEmpty(typed) ? db.getNgramLike(ngram, count) :
            db.getNgramLikeFiltered(ngram, typed, count);
        List newResult = new ArrayList(suggs.size());
        for (Iterator i = suggs.iterator(); i.hasNext();) {
            String s = (String) i.next();
            // The ngram is changed in place, so it must be a modifiable list of exactly maxOrder -
            // 1 words. The appended word then sits at index maxOrder - 1, and removing that index
            // restores the list.
            ngram.add(s);
            Candidate cpred = new Candidate(s, interpolatedProbability(ngram));
            newResult.add(cpred);
            ngram.remove(maxOrder - 1);
        }
        result.addAll(newResult);
    }

    /**
     * Hook for subclasses to add candidates from other sources.
     */
    protected void addCandidates(CandidateList suggs, List ngram, String lastWord, int count) {
    }

    /**
     * Does nothing here; subclasses override it.
     */
    protected void logWarning(String msg) {
    }

    // Results of the last query, returned again when the same query is repeated.
    TextContext lastContext = null;
    int lastCount = 0;
    List lastResults = null;
    String lastInput = null;

    /**
     * @see com.fenlerel.inputmethod.predictive.Predictor#getPredictions(int, java.lang.String)
     */
    @Override
    public List getPredictions(int count, String typed) throws SQLException {
        List result;
        // maxOrder is still the order of the previous call here, so only that many trailing words
        // are compared. A hit returns the very same list instance as before.
        if (lastResults != null && equalsOrBothEmpty(typed, lastInput) &&
                context.matches(lastContext, maxOrder) && lastCount == count) {
            result = lastResults;
        } else {
            lastCount = count;
            result = new ArrayList(count);
            CandidateList suggs = new CandidateList();
            // Example: no words gives order 1, one word gives order 2, and five words are capped
            // to order 3.
            maxOrder = context.countWords() + 1;
            if (maxOrder > 3) {
                maxOrder = 3;
            }
            List ngram = new ArrayList(maxOrder);
            // This adds getWord(maxOrder - 1) down to getWord(1), so the ngram ends with
            // getWord(1).
            for (int i = maxOrder - 1; i > 0; i--) {
                ngram.add(context.getWord(i));
            }
            if (database != null) {
                // This branch is taken only when nothing is typed and there is no context word at
                // all.
                if (isEmpty(typed) && maxOrder == 1) {
                    // No context whatsoever available! We have no other option but to suggest
                    // using "hand-written" info.
                    List defaultSuggestions = database.getSentenceStarts(count);
                    // Scores fall in list order. Three starts score 0.53, 0.52 and 0.51.
                    int score = defaultSuggestions.size();
                    for (Iterator i = defaultSuggestions.iterator(); i.hasNext();) {
                        String s = (String) i.next();
                        // Lowercasing uses the context's locale, because case mapping is
                        // locale-sensitive.
                        suggs.add(new Candidate(s.toLowerCase(locale), .5 + score * .01));
                        score--;
                    }
                } else {
                    addSuggestions(database, suggs, ngram, typed, count);
                }
            } else {
                logWarning("Main database not found!");
            }
            // Other sources get at least half of count, or all remaining slots if that is more.
            // Example: count 10 with 3 found gives max(5, 7) = 7.
            addCandidates(suggs, ngram, typed, Math.max(count / 2, count - suggs.getSize()));
            Iterator dictionarySuggs = null;
            int size = suggs.getSize();
            // size is taken after addCandidates, so the default words only fill the slots still
            // free.
            if (isEmpty(typed) && database != null && size < count) {
                dictionarySuggs = database.getDefaultMidSentenceWords(count - size).iterator();
            }
            for (int i = 0; i < suggs.getSize(); i++) {
                Candidate candidate = suggs.get(i);
                // Scores start at 1000000 + count and fall by one per rank. They stay above every
                // default word, which scores at most max(30, count + 1).
                result.add(new SuggestedWord(candidate.getWord(), 1000000 + count - i,
                        8, "bknp"));
            }
            if (dictionarySuggs != null) {
                int num = Math.max(30, count + 1);
                // Stops at count entries in total or when the default list runs out.
                while (size < count && dictionarySuggs.hasNext()) {
                    result.add(new SuggestedWord((String) dictionarySuggs.next(), num,
                            8, "bknp"));
                    size++;
                    num--;
                }
            }
            lastInput = typed;
            // A copy is kept so that later edits to the live context do not change what the next
            // call compares against.
            lastContext = context.copy();
            lastResults = result;
        }
        return result;
    }

    /**
     * @see com.fenlerel.inputmethod.predictive.Predictor#finish()
     */
    @Override
    public void finish() {
        if (database != null) {
            database.close();
        }
    }
    
}
