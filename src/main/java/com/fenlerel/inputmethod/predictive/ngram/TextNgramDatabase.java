/*
 * Serves n-gram counts, Kneser-Ney weights, discounts and next-word candidates from three sorted
 * front-coded tables, one each for unigrams, bigrams and trigrams, plus delimited lists read from
 * a ConfigStore. The constructor opens all three tables and sets the opened flag that every table
 * lookup checks, and close clears it again. Count queries go through lookupEntries, which joins
 * the words into a key, checks an LRU cache and parses the numeric fields after the matching row's
 * key. Candidate queries go through collectCandidates, which scans the rows sharing a prefix and
 * ranks them by count. The String-array methods of the other n-gram interface delegate to these
 * same paths.
 */
package com.fenlerel.inputmethod.predictive.ngram;

import com.fenlerel.inputmethod.predictive.ConfigStore;
import com.fenlerel.inputmethod.predictive.DbConstants;
import com.fenlerel.inputmethod.predictive.util.LruCache;
import com.fenlerel.textdb.FrontCoding;
import com.fenlerel.textdb.storage.IntRange;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A text implementation of the {@link NgramDatabase} interface, with all the data being
 * stored in front-coded text files.
 */
public class TextNgramDatabase implements NgramDatabase,
        com.fenlerel.inputmethod.predictive.NgramModel {

    /**
     * Shared zero-length result for rows that are not found; EntryCache never stores it.
     */
    private static String[] EMPTY = new String[0];
    
    /**
     * Provider of the constants needed to open and configure the database.
     */
    private final ConfigStore provider;

    /**
     * Whether the database has been correctly opened. Used for error-checking and validation.
     */
    private boolean opened = false;
    
    /**
     * Tables picked by how many words a key has: one, two or three. All three are null when
     * opening failed.
     */
    private final FrontCoding unigrams;
    private final FrontCoding bigrams;
    private final FrontCoding trigrams;
    
    /**
     * Caches retrieved entries of the n-gram text files, to avoid repeated lookups in the
     * files.
     */
    private final EntryCache cache;
    
    /**
     * List of words which typically begin a sentence, according to the built-in list in the
     * {@link ConfigStore} provider.
     */
    private List sentenceStarts = null;
    
    /**
     * List of default words valid for any position, but most of all mid-sentence, according to
     * the built-in list in the {@link ConfigStore} provider.
     */
    private List midSentenceWords = null;

    /**
     * Opens the unigram, bigram and trigram files of the database named by the provider.
     */
    public TextNgramDatabase(ConfigStore provider) {
        // The cache and provider are set before anything can throw, so close and the SQLException
        // messages still work after a failed open.
        this.cache = new EntryCache();
        this.provider = provider;
        String prefix = provider.getConstant(DbConstants.TDB_NAME);
        logWarning("init with: " + prefix);
        FrontCoding unigrams = null;
        FrontCoding bigrams = null;
        FrontCoding trigrams = null;
        // Opens the tables in order; opened becomes true only once the third one has opened.
        try {
            unigrams = new FrontCoding(prefix + DbConstants.TDB_UNIGRAMS_SUFFIX +
                DbConstants.TDB_FILE_NAME_SUFFIX);
            unigrams.open();
            bigrams = new FrontCoding(prefix + DbConstants.TDB_BIGRAMS_SUFFIX +
                DbConstants.TDB_FILE_NAME_SUFFIX);
            bigrams.open();
            trigrams = new FrontCoding(prefix + DbConstants.TDB_TRIGRAMS_SUFFIX +
                DbConstants.TDB_FILE_NAME_SUFFIX);
            trigrams.open();
            opened = true;
            logWarning("Text database " + prefix + " opened!");
        } catch (Exception e) {
            // Tables already opened are closed before they are dropped.
            FrontCoding[] tables = { unigrams, bigrams, trigrams };
            // A table that was never constructed is still null, so calling close on it throws a
            // NullPointerException, which the empty catch swallows along with any other close
            // failure.
            for (int i = 0; i < tables.length; i++) {
                try {
                    tables[i].close();
                } catch (Exception ignored) {
                    // not opened
                }
            }
            // Clearing the locals leaves all three fields null and opened false, so every later
            // lookup fails with SQLException.
            unigrams = null;
            bigrams = null;
            trigrams = null;
            opened = false;
            logError("Couldn't open text database " + prefix + "! ", e);
        }
        this.unigrams = unigrams;
        this.bigrams = bigrams;
        this.trigrams = trigrams;
    }
    
    /**
     * @see com.fenlerel.inputmethod.predictive.ngram.NgramDatabase#getNgramLike(
     *         java.util.List, int)
     */
    private Set collectCandidates(FrontCoding table, List ngram, String prefix, int limit)
            throws SQLException {
        // Every scan needs the tables open; after a failed constructor or after close this throws.
        if (!opened) {
            throw new SQLException("The text database " + provider.getConstant(DbConstants.TDB_NAME)
                    + " has not been opened!");
        }
        Set result = new HashSet();
        // Builds the search key: each context word followed by the delimiter, then the typed
        // prefix. With an empty prefix the key ends in the delimiter, so only rows for exactly
        // that context can match.
        StringBuilder toPrepend = new StringBuilder();
        for (Iterator i = ngram.iterator(); i.hasNext();) {
            String word = (String) i.next();
            toPrepend.append(word).append(DbConstants.TDB_DELIMITER);
        }
        toPrepend.append(prefix);
        String prepended = toPrepend.toString();
        // The table gives an index range for the key; the rows in it are checked again below.
        IntRange limits = table.getIndexRange(prepended);
        String[] range = table.getRange(limits.getLowerBound(), limits.getUpperBound());
        List candidates = new ArrayList(range.length);
        for (int i = 0; i < range.length; i++) {
            // The range may contain entries that don't start with the prefix.
            String entry = range[i];
            // Only rows that begin with the whole key are kept, and the remainder after the key is
            // split into word and count by parseCandidate.
            if (entry.startsWith(prepended)) {
                candidates.add(parseCandidate(entry.substring(prepended.length()), prefix));
            }
        }
        // Candidates sort by count, highest first, so the loop keeps the limit most frequent
        // words; a limit of 0 or less returns an empty set.
        Collections.sort(candidates);
        for (int i = 0; i < candidates.size() && i < limit; i++) {
            Candidate cand = (Candidate) candidates.get(i);
            result.add(cand.getFullText());
        }
        return result;
    }

    /**
     * Returns the numeric fields stored after the row whose key is exactly the given words joined
     * by the delimiter, or EMPTY if there is no such row. Every caller maps one word to unigrams,
     * two to bigrams and three to trigrams, so a joined key always belongs to one table and a
     * single cache serves all three.
     */
    private String[] lookupEntries(FrontCoding table, List ngram) throws SQLException {
        if (!opened) {
            throw new SQLException("The text database " + provider.getConstant(DbConstants.TDB_NAME)
                    + " has not been opened!");
        }
        String[] result;
        if (ngram.size() < 1) {
            throw new IllegalArgumentException("No info can be found for an empty ngram!");
        } else {
            StringBuilder joinedNgram = new StringBuilder((String) ngram.get(0));
            for (int i = 1; i < ngram.size(); i++) {
                String word = (String) ngram.get(i);
                joinedNgram.append(DbConstants.TDB_DELIMITER).append(word);
            }
            String inputNgram = joinedNgram.toString();
            // A cache hit skips the file. Only non-empty results are cached, so a missing n-gram
            // is searched for again on each call.
            String[] entries = cache.getCached(inputNgram);
            if (entries == null) {
                // A negative index means the table has no row for the key.
                int index = table.findIndex(inputNgram);
                if (index < 0) {
                    entries = EMPTY;
                } else {
                    String entry = table.getString(index);
                    // The row found may belong to a different key; it must start with the full
                    // joined key.
                    if (!entry.startsWith(inputNgram)) {
                        entries = EMPTY;
                    } else {
                        String numEntry = entry.substring(inputNgram.length());
                        // The character right after the key must be a digit, otherwise the row is
                        // for a longer word, such as "then" when looking up "the", and counts as
                        // no match.
                        if (!Character.isDigit(numEntry.charAt(0))) {
                            entries = EMPTY;
                        } else {
                            // Callers read the fields by position: unigram and bigram rows give
                            // the continuation count at 0, the count at 1, and the context count
                            // and weight at 2 and 3; unigram rows also give the lower-order count
                            // and weight at 4 and 5; trigram rows give the count at 0.
                            entries = numEntry.split(DbConstants.TDB_DELIMITER_PATTERN);
                        }
                    }
                }
                cache.putCached(inputNgram, entries);
            }
            result = entries;
        }
        return result;
    }
    
    /**
     * Tolerates null and logs a failure instead of throwing, so close still reaches the remaining
     * tables.
     */
    private void closeQuietly(FrontCoding table) {
        if (table != null) {
            try {
                table.close();
            } catch (Exception e) {
                logError("Couldn't close text database! ", e);
            }
        }
    }

    /**
     * @param rest The remainder of the entry after the prefix: word plus frequency.
     * @param prefix The typed prefix, prepended to the word by the candidate.
     * @return A newly generated Candidate object for the parsed information.
     */
    private Candidate parseCandidate(String rest, String prefix) {
        // Leading non-digit characters form the word and the following run of digits forms the
        // count; anything after that is ignored. For a remainder of "rld12" the word is "rld" with
        // count 12, and with prefix "wo" the full text is "world". A remainder without digits
        // makes parseInt throw NumberFormatException.
        StringBuilder word = new StringBuilder();
        StringBuilder digits = new StringBuilder();
        int i = 0;
        while (i < rest.length() && !Character.isDigit(rest.charAt(i))) {
            word.append(rest.charAt(i));
            i++;
        }
        while (i < rest.length() && Character.isDigit(rest.charAt(i))) {
            digits.append(rest.charAt(i));
            i++;
        }
        return new Candidate(word.toString(), Integer.parseInt(digits.toString()), prefix);
    }

    @Override
    public Set getNgramLike(List ngram, int limit) throws SQLException {
        if (ngram.size() < 0 || ngram.size() > 2) {
            throw new IllegalArgumentException(
                    "getNgramLikeTable can only be called for unigram and bigram arguments!");
        }
        // A context of zero, one or two words selects the unigram, bigram or trigram table.
        Set result = collectCandidates(
                ngram.size() == 0 ? unigrams : ngram.size() == 1 ? bigrams : trigrams,
                ngram, "", limit);
        // When two words yield fewer than limit results, the call backs off to the last word alone
        // for the shortfall: with limit 10 and 4 trigram hits it asks the bigrams for 6. Words
        // found at both levels are stored once, so the set can still hold fewer than limit.
        if (result.size() < limit && ngram.size() == 2) {
            result.addAll(getNgramLike(ngram.subList(1, 2), limit - result.size()));
        }
        return result;
    }   

    @Override
    public Set getNgramLikeFiltered(List ngram, String typed, int limit) throws SQLException {
        if (ngram.size() < 0 || ngram.size() > 2) {
            throw new IllegalArgumentException(
                    "getNgramLikeTableFiltered can only be called for unigram and bigram arguments!");
        }
        Set result = collectCandidates(
                ngram.size() == 0 ? unigrams : ngram.size() == 1 ? bigrams : trigrams,
                ngram, typed, limit);
        // Backs off one level further than getNgramLike: from two words to one and from one word
        // to none, ending with the unigrams that start with the typed prefix.
        if (result.size() < limit && (ngram.size() == 2 || ngram.size() == 1)) {
            result.addAll(getNgramLikeFiltered(ngram.subList(1, ngram.size()), typed,
                    limit - result.size()));
        }
        return result;
    }
    
    protected void logError(String msg, Exception e) {
        System.err.println(msg);
        e.printStackTrace();
    }

    protected void logWarning(String msg) {
    }

    @Override
    public void fillLowerOrderCounts(List ngram, Counts counts) throws SQLException {
        if (ngram.size() != 1) {
            throw new IllegalArgumentException(
                    "Higher-order ngrams' continuation counts only exist for unigrams!");
        } else {
            // An unknown word gives count and weight 0, which NgramModel treats as an unseen
            // context and backs off to the lower order.
            String[] entries = lookupEntries(unigrams, ngram);
            if (entries.length == 0) {
                counts.count = 0;
                counts.weight = 0;
            } else {
                String countStr = entries[4];
                counts.count = Integer.parseInt(countStr);
                String weightStr = entries[5];
                counts.weight = Float.parseFloat(weightStr);
            }
        }
    }

    @Override
    public void fillHigherOrderCounts(List ngram, Counts counts) throws SQLException {
        if (ngram.size() < 1 || ngram.size() > 2) {
            throw new IllegalArgumentException(
                "Higher-order ngrams only exist for unigrams and bigrams!");
        } else {
            // A one-word context reads the unigram row and a two-word context reads the bigram
            // row, both at fields 2 and 3, with the same zeros on a miss.
            String[] entries = lookupEntries(ngram.size() == 1 ? unigrams : bigrams, ngram);
            if (entries.length == 0) {
                counts.count = 0;
                counts.weight = 0;
            } else {
                String countStr = entries[2];
                counts.count = Integer.parseInt(countStr);
                String weightStr = entries[3];
                counts.weight = Float.parseFloat(weightStr);
            }
        }
    }

    @Override
    public void close() {
        // Afterwards opened is false, so lookups throw SQLException; the cache and the lazily
        // built word lists are dropped and rebuilt from the provider on next use.
        closeQuietly(unigrams);
        closeQuietly(bigrams);
        closeQuietly(trigrams);
        cache.clearCache();
        sentenceStarts = null;
        midSentenceWords = null;
        opened = false;
        logWarning("Database " + provider.getConstant(DbConstants.TDB_NAME) + " closed!");
    }
    
    /**
     * One scanned row: the part of the word after the typed prefix, its count, and the prefix,
     * which getFullText joins back together.
     */
    class Candidate implements Comparable {

        private String suffix;
        
        private int count;
        
        private String prefix;
        
        public Candidate(String suffix, int count, String prefix) {
            this.suffix = suffix;
            this.count = count;
            this.prefix = prefix;
        }
        
        public int compareByCount(Candidate other) {
            if (other == null) {
                throw new ClassCastException("Cannot compare " + this + " to null!");
            }
            // Returns other.count minus this count, so sorting puts higher counts first: with this
            // count 12 and the other 5 it returns 5 - 12 = -7, placing 12 first.
            return other.count - count;
        }

        @Override
        public int compareTo(Object other) {
            return compareByCount ((Candidate) other);
        }
        
        public String getFullText() {
            return prefix + suffix;
        }
        
        @Override
        public String toString() {
            return "(" + prefix + suffix + ", " + count + ")";
        }
    }

    @Override
    public List getDiscounts(int ngramLength) throws SQLException {
        List result;
        String[] discRaw = provider.getConstant(
            DbConstants.TDB_KN_DISCOUNTER).split(DbConstants.TDB_DELIMITER_PATTERN);
        // The discounter constant is a delimited list whose first field is the maximum order,
        // followed by three discounts per order. For order n the loop reads fields 3n-2 to 3n:
        // order 1 reads 1 to 3, order 2 reads 4 to 6, order 3 reads 7 to 9, so the list needs at
        // least 3n+1 fields. DiscountTable uses the three values for counts 1, 2 and 3 or more.
        int interval = ngramLength * 3;
        if (discRaw.length < interval + 1) {
            throw new SQLException("Discounts info for n = " + ngramLength + " not found!");
        } else {
            result = new ArrayList(3);
            for (int i = interval - 2; i <= interval; i++) {
                result.add(Float.valueOf(Float.parseFloat(discRaw[i])));
            }
        }
        return result;
    }

    @Override
    public List getSentenceStarts(int capacity) {
        List result;
        // Parsed once from the provider and kept until close.
        if (sentenceStarts == null) {
            String sentenceStartsStr = provider.getConstant(DbConstants.TDB_SENTENCE_STARTS);
            String[] split = sentenceStartsStr.split(DbConstants.TDB_DELIMITER_PATTERN);
            sentenceStarts = new ArrayList(Arrays.asList(split));
        }
        // A capacity above the list size returns the whole cached list, otherwise a subList view
        // of it, so changes made through either result change the cached list.
        if (capacity > sentenceStarts.size()) {
            result = sentenceStarts;
        } else {
            result = sentenceStarts.subList(0, capacity);
        }
        return result;
    }

    @Override
    public List getDefaultMidSentenceWords(int capacity) {
        List result;
        if (midSentenceWords == null) {
            String midSentenceWordsStr = provider.getConstant(DbConstants.TDB_DEFAULT_MID_SENTENCE_WORDS);
            // Unlike the sentence starts, the delimiter pattern is followed by "+", so a run of
            // delimiters counts as one separator and yields no empty words.
            String[] split = midSentenceWordsStr.split(DbConstants.TDB_DELIMITER_PATTERN + "+");
            midSentenceWords = new ArrayList(Arrays.asList(split));
        }
        if (capacity > midSentenceWords.size()) {
            result = midSentenceWords;
        } else {
            result = midSentenceWords.subList(0, capacity);
        }
        return result;
    }

    @Override
    public int getContinuationCount(List ngram) throws SQLException {
        int result;
        if (ngram.size() < 1 || ngram.size() > 2) {
            throw new IllegalArgumentException(
                    "Continuation counts are only defined for unigrams and bigrams!");
        } else {
            String[] entries = lookupEntries(ngram.size() == 1 ? unigrams : bigrams, ngram);
            // The continuation count is field 0 of the unigram or bigram row, and 0 when the
            // n-gram is absent.
            result = entries.length == 0 ? 0 : Integer.parseInt(entries[0]);
        } 
        return result;
    }
    
    @Override
    public int getCount(List ngram) throws SQLException {
        int result = 0;
        if (ngram.size() < 1 || ngram.size() > 3) {
            throw new IllegalArgumentException(
                    "Counts are only needed and calculated for up to trigrams!");
        } else {
            String[] entries = lookupEntries(
                ngram.size() == 1 ? unigrams : ngram.size() == 2 ? bigrams : trigrams,
                    ngram);
            // Trigram rows hold the count at field 0; unigram and bigram rows hold it at field 1,
            // after the continuation count.
            result = entries.length == 0 ? 0 : Integer.parseInt(entries[ngram.size() == 3 ? 0 : 1]);
        }
        return result;
    }

    @Override
    public int getMaxOrder() {
        String[] discRaw = provider.getConstant(
                DbConstants.TDB_KN_DISCOUNTER).split(DbConstants.TDB_DELIMITER_PATTERN);
        // The maximum order is the first field of the discounter constant. An empty first field
        // gives 0, which leaves DiscountTable with no orders loaded.
        return discRaw.length > 0 && discRaw[0].length() > 0 ?  
                        Integer.parseInt(discRaw[0]) : 0;
    }

    @Override
    public int getUnigramCountsSum() {
        String constant = provider.getConstant(DbConstants.TDB_KN_UNIGRAM_COUNTS_SUM);
        // A missing or empty constant gives 0 rather than a parse error.
        return NgramModel.isEmpty(constant) ? 0 : Integer.parseInt(constant);
    }

    @Override
    public int getUnigramContCountsSum() {
        String constant = provider.getConstant(DbConstants.TDB_KN_UNIGRAM_CONT_COUNTS_SUM);
        return NgramModel.isEmpty(constant) ? 0 : Integer.parseInt(constant);
    }
    
    /**
     * Rows of the typed prefix and a continuation of the other words, as the SNP predictor reads
     * them.
     */
    @Override
    public ArrayList<String[]> getFilteredNgrams(String[] ngram, String prefix, int numPredicts) {
        ArrayList<String[]> result = createEmptyResults();
        // Every word but the last is context, and its size picks the table as in getNgramLike,
        // with two or more words using trigrams. Each row pairs the prefix with a full word that
        // begins with it. On a read failure the error is logged and the list is returned empty.
        List context = Arrays.asList(ngram).subList(0, ngram.length - 1);
        try {
            Set words = collectCandidates(
                    context.size() == 0 ? unigrams : context.size() == 1 ? bigrams : trigrams,
                    context, prefix, numPredicts);
            for (Iterator i = words.iterator(); i.hasNext();) {
                result.add(new String[] { prefix, (String) i.next() });
            }
        } catch (SQLException e) {
            logError("Couldn't read n-grams! ", e);
        }
        return result;
    }

    @Override
    public ArrayList<String[]> getTopNgrams(String[] lastWords, int numPredicts) {
        // The last word is both dropped from the context and used as the prefix, so the results
        // complete that word given the words before it.
        return getFilteredNgrams(lastWords, lastWords[lastWords.length - 1], numPredicts);
    }

    @Override
    public ArrayList getUnigrams() {
        // Integer.MAX_VALUE exceeds any list size, so this copies the whole sentence-start list.
        return new ArrayList(getSentenceStarts(Integer.MAX_VALUE));
    }

    @Override
    public int getNgramCount(String[] ngram) {
        try {
            // A read failure counts as 0, but a length outside 1 to 3 still throws
            // IllegalArgumentException from getCount.
            return getCount(Arrays.asList(ngram));
        } catch (SQLException e) {
            logError("Couldn't read count! ", e);
            return 0;
        }
    }

    @Override
    public int getUnigramCountSum() {
        return getUnigramCountsSum();
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public ArrayList<String[]> createEmptyResults() {
        return new ArrayList<String[]>();
    }

    /**
     * A least-recently-used store of up to 200 parsed rows, keyed by the joined n-gram.
     */
    static class EntryCache {
        
        final LruCache entries;
        
        private EntryCache() {
            entries = new LruCache(200);
        }
        
        String[] getCached(String ngram) {
            return (String[]) entries.get(ngram);
        }
        
        void putCached(String ngram, String[] result) {
            if (result != null && result.length != 0 && !NgramModel.isEmpty(ngram)) {
                entries.put(ngram, result);
            }
        }
        
        void clearCache() {
            entries.evictAll();
        }
    }
}
