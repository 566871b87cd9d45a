package com.fenlerel.inputmethod.predictive.ngram;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Source of the n-gram counts, discounts and word lists used by {@link NgramModel}.
 */
public interface NgramDatabase {

    
    /**
     * Nested in an interface, so it is implicitly public and static. The caller passes an
     * instance, and fillLowerOrderCounts or fillHigherOrderCounts overwrite both fields so one
     * call can return two numbers. NgramModel divides by count and multiplies the lower-order
     * probability by weight. It backs off instead when count is 0, which TextNgramDatabase reports
     * together with a weight of 0 for an unknown n-gram. A fresh instance starts at 0 for both
     * fields.
     */
    static class Counts {
        
        /**
         * Count of the considered ngram.
         */
        public int count = 0;
        
        /**
         * K(w1..wn-1,*)
         */
        public float weight = 0;
    }
    
    /**
     * @param ngram
     * @param limit
     * @return Set of words which come after the given ngram.
     * @throws SQLException
     */
    Set getNgramLike(List ngram, int limit)
            throws SQLException;

    /**
     * @param ngram A tentative ngram.
     * @param prefix A prefix of a text word.
     * @param limit The maximum number of hits desired.
     * @return A set of the best predictions obtained using the given ngram
     *         to predict candidates for continuation the give text prefix.
     * @throws SQLException if the database cannot be read.
     */
    Set getNgramLikeFiltered(List ngram, String prefix, int limit)
            throws SQLException;

    /**
     * Fills the given counts object with the necessary counts for ngrams of lower order.
     * @param ngram Must have a size of 1.
     * @param counts An initialized counts container. The count and weight numbers will be
     *               stored here.
     *               
     * @throws SQLException
     */
    void fillLowerOrderCounts(List ngram, Counts counts) throws SQLException;
    
    /**
     * Fills the given counts object with the necessary counts for ngrams of higher order.
     * @param ngram Must have a size of 1 or 2.
     * @param counts An initialized counts container. The count and weight numbers will be
     *               stored here.
     * @throws SQLException
     */
    void fillHigherOrderCounts(List ngram, Counts counts) throws SQLException;
    
    /**
     * Closes the database, disposing any resources.
     */
    void close();
    
    /**
     * @param ngramLength The n-gram order.
     * @return The <code>List</code> of discounts for the given ngram length.
     * @throws SQLException in case the discounts for the given ngram order are not found in
     * db.
     */
    List getDiscounts(int ngramLength) throws SQLException;
    
    /**
     * @param maxCapacity The maximum length of the desired list.
     * @return The list of unigrams which commonly start a sentence, according to the hardcoded
     *         table in the provider.
     */
    List getSentenceStarts(int maxCapacity);
    
    /**
     * @param limit The maximum desired size for the result.
     * @return A list of common words, used for suggesting text when context-sensitive
     *         predictions are not available. These are words that usually come between
     *         other words rather than start a sentence.
     */
    List getDefaultMidSentenceWords(int limit);
    
    /**
     * @param ngram Generally of length 1 or 2.
     * @return The number of <i>distinct</i> words w(i) that come before the given unigram
     * (or bigram) p, where (w(i), p) (or, alternatively, (w(i), p(1), p(2))) have been
     * observed in the training corpus. This is the "continuation count" used by the
     * Kneser-Ney algorithm.
     * @throws SQLException when e.g. the given unigram does not exist
     */
    int getContinuationCount(List ngram) throws SQLException;

    /**
     * @param ngram Should be of length 1, 2 or 3 in typical n-gram models.
     * @return The count associated with the given ngram in the database. Unlike
     *         {@link NgramDatabase#getContinuationCount(List)} this count is the number of
     *         actual occurrences of the given ngram, not the number of distinct patterns of
     *         the form p .. ngram, which <i>contain</i> the given ngram.
     * @throws SQLException when e.g. the given ngram does not exist
     */
    int getCount(List ngram) throws SQLException;

    /**
     * @return The maximum n-gram order, from the viewpoint of the current database.
     * <i>In case there are no discounts (i.e. maxOrder == 0) problems will occur when
     * trying to compute predictions.</i>
     */
    public abstract int getMaxOrder();

    /**
     * @return The number of all of the unigrams in the training corpus, according to the
     * model's metadata.
     */
    public abstract int getUnigramCountsSum();

    /**
     * @return The number of all of the "distinct" unigrams in the training corpus,
     * according to the model's metadata.
     */
    public abstract int getUnigramContCountsSum();

}
