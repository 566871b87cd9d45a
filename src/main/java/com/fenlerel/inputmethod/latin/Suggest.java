/*
 * Produces ranked word suggestions by querying every registered dictionary and, outside batch
 * mode, an n-gram predictor. Dictionaries sit in a concurrent map keyed "main", "user", "history"
 * and "contacts"; putDictionary closes any dictionary it displaces. The context-and-listener
 * constructor starts a thread that loads the main dictionary, prediction context and predictor,
 * then binds to the download service, whose callbacks report readiness to the listener.
 * getSuggestions dispatches to suggestAllDictionaries in batch mode or suggestWithPredictor
 * otherwise. close() releases dictionaries, predictor and binding, and makes a still-running
 * loader release what it loaded.
 */
package com.fenlerel.inputmethod.latin;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.inputmethod.keyboard.ProximityInfo;
import com.fenlerel.inputmethod.latin.SuggestedWords.SuggestedWord;
import com.fenlerel.inputmethod.latin.languageSelect.LanguageDownloadService;
import com.fenlerel.inputmethod.predictive.AndroidPredictorConfiguration;
import com.fenlerel.inputmethod.predictive.ConfigStore;
import com.fenlerel.inputmethod.predictive.DbConstants;
import com.fenlerel.inputmethod.predictive.DictionaryManager;
import com.fenlerel.inputmethod.predictive.LanguageMap;
import com.fenlerel.inputmethod.predictive.Predictor;
import com.fenlerel.inputmethod.predictive.SnpPredictor;
import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.inputmethod.predictive.context.TextContext;
import com.fenlerel.inputmethod.predictive.ngram.TextNgramDatabase;
import com.fenlerel.inputmethod.predictive.ngram.UserNgramModel;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class loads a dictionary and provides a list of suggestions for a given
 * sequence of characters. This includes corrections and completions.
 */
public final class Suggest
{
    public static final String TAG = Suggest.class.getSimpleName();
    private static final boolean debugEnabled = DebugLog.DEBUG;
    /**
     * Orders suggestions by descending score, then ascending rank, then word text.
     */
    private static final ScoreComparator comparator = new ScoreComparator();
    /**
     * Number of predictions requested from the predictor per call.
     */
    private int suggestionCount = 15;
    /**
     * Binding to the download service; set by the loader thread and cleared after the first state
     * callback, a communication failure, or close().
     */
    protected ServiceConnection serviceConnection;
    private ContactsDictionary contacts;
    // Written by the initialization thread and read by the input thread.
    private volatile TextContext predictionContext;
    private volatile ConfigStore predictorSource;
    private volatile Predictor predictor;
    /**
     * Passed to AutoCorrection.shouldAutoCorrect; stays 0 until setAutoCorrectThreshold is called.
     */
    private float autoCorrectThreshold;
    private volatile Dictionary mainDictionary;
    /**
     * Set by close(); the loader thread reads it after loading to choose between binding the
     * service and releasing everything.
     */
    private volatile boolean closed = false;
    /**
     * Dictionary name to Dictionary; concurrent because the loader thread writes "main" while the
     * input thread iterates the map.
     */
    private final ConcurrentHashMap dictionaries = SuggestionUtils.newConcurrentHashMap();
    private final Locale locale;

    /**
     * Synchronous variant: loads the main dictionary from a file region at once. No prediction
     * context is created, so suggestWithPredictor returns EMPTY for instances built this way.
     */
    Suggest(final Context context, final File mainDictionary,
            final long dictionaryOffset, final long dictionarySize,
            final Locale locale) {
        final Dictionary mainDict = DictionaryFactory.createDictionaryFromFile(mainDictionary,
                dictionaryOffset, dictionarySize, false, locale);
        this.locale = locale;
        this.mainDictionary = mainDict;
        putDictionary(this.dictionaries, "main", mainDict);
    }

    /**
     * Asynchronous variant: returns before the main dictionary is loaded, and isReady() stays
     * false until the loader thread stores it.
     */
    public Suggest(final Context context, final Locale locale,
            final SuggestInitializationListener listener) {
        initialize(context, locale, listener);
        this.locale = locale;
    }

    /**
     * Merges the batch suggestions of every dictionary except "history" into one sorted set
     * bounded at 18, applies the input's capitalization, and moves a top word equal to the
     * rejected batch word to second place. The result is flagged as a valid word with no
     * auto-correction.
     */
    private SuggestionResults suggestAllDictionaries(final TypedInputState typedInputState,
                                        String current,
                                        final ProximityInfo proximityInfo,
                                        final int trailingSingleQuotesCount,
                                        final CharSequence prevWordForBigram) {
        ArrayList<SuggestedWord> suggestions;
        BoundedTreeSet sortedScores = new BoundedTreeSet(comparator, 18);
        Iterator iterator = dictionaries.keySet().iterator();

        String name;
        Dictionary dict;

        while(iterator.hasNext()) {
            name = (String)iterator.next();
            dict = (Dictionary)dictionaries.get(name);

            if (!name.equals("history")) {
                ArrayList<SuggestedWord> words = dict.getBatchSuggestions(typedInputState, current, proximityInfo, false, trailingSingleQuotesCount);
                sortedScores.addAll(words);
            }
        }

        Iterator iterator1 = sortedScores.iterator();

        while(iterator1.hasNext()) {
            SuggestedWord word = (SuggestedWord)iterator1.next();
            DebugLog.logSuggestion(word.word.toString(), word.origin);
        }

        suggestions = SuggestionUtils.newArrayList(sortedScores);
        int sz = suggestions.size();

        boolean allUpperCase = typedInputState.isAllUpperCase();
        boolean firstCharUpper = typedInputState.isFirstCharCapitalized();
        if (allUpperCase || firstCharUpper) {
            for (int i = 0; i < sz; ++i) {
                suggestions.set(i, applyCase(suggestions.get(i), locale, firstCharUpper, allUpperCase, 0));
            }
        }

        // Example: if the rejected word "hello" comes back on top, [hello, help] becomes [help,
        // hello].
        if(suggestions.size() > 1 && TextUtils.equals(suggestions.get(0).word, typedInputState.getRejectedBatchWord())) {
            suggestions.add(1, suggestions.remove(0));
        }

        // The same word can arrive from several dictionaries, or twice after case changes.
        SuggestedWord.removeDuplicates(suggestions);
        return new SuggestionResults(suggestions, true, false, false, false, false);
    }

    /**
     * Combines dictionary suggestions for the input minus its trailing characters with predictor
     * output, decides whether auto-correction applies, then applies casing and makes sure the
     * typed text is offered. Returns EMPTY until the loader thread has created the prediction
     * context.
     */
    private SuggestionResults suggestWithPredictor(final TypedInputState typedInputState,
            String current, final ProximityInfo proximityInfo,
            final boolean includeTypedWordIfValid, CharSequence prevWordForBigram) {
        final int composingChars = typedInputState.getTrailingCharCount();
        BoundedTreeSet sortedScores = new BoundedTreeSet(comparator, 18);

        if (predictionContext == null) {
            return SuggestionResults.EMPTY;
        }

        String typed = typedInputState.getTypedWord();
        String preceding;
        // Example: typed "hello!" with one trailing character gives preceding "hello".
        if(composingChars > 0) {
            preceding = typed.substring(0, typed.length() - composingChars);
        } else {
            preceding = typed;
        }

        DebugLog.logSuggestion(typed, "user_typed");

        // Copy of the input without the trailing characters, used for the dictionary lookups
        TypedInputState inpState;
        if(composingChars > 0) {
            // A copy is trimmed so the caller's input state keeps its trailing characters.
            inpState = new TypedInputState(typedInputState);

            for (int i = composingChars - 1; i >= 0; --i) {
                inpState.deleteLast();
            }
        } else {
            inpState = typedInputState;
        }

        Iterator iterator = dictionaries.keySet().iterator();

        String name;
        Dictionary dict;
        ArrayList<SuggestedWord> words;

        while(iterator.hasNext()) {
            name = (String)iterator.next();
            dict = (Dictionary)dictionaries.get(name);

            words = dict.getSuggestions(inpState, current, proximityInfo, false);
            sortedScores.addAll(words);
        }

        List<SuggestedWord> suggestions = null;
        String currentText = inpState.getTypedWord();
        boolean isUppercase = StringUtils.isUppercase(prevWordForBigram);

        // The predictor works on lowercase text, with the previous word as its context.
        currentText = currentText.toLowerCase(locale);
        current = prevWordForBigram.toString().toLowerCase(locale);
        predictionContext.setText(current);

        if(typedInputState.isComposingWord()) {
            predictionContext.setCurrentWord(typedInputState.getTypedWord());
        }

        suggestions = new ArrayList();

        if(predictor != null) {
            try {
                suggestions = predictor.getPredictions(this.suggestionCount, currentText);
                ArrayList<SuggestedWord> topWord = new ArrayList();
                Iterator iterator1 = suggestions.iterator();
                // Null while the main dictionary reloads or after close(); predictions then keep
                // their own case.
                final Dictionary main = mainDictionary;

                while(iterator1.hasNext()) {
                    SuggestedWord sug = (SuggestedWord)iterator1.next();
                    // The capitalized form replaces the prediction when the main dictionary ranks
                    // it higher. Example: frequency 120 for "Paris" and 0 for "paris" yields
                    // "Paris".
                    String newName = capitalizeFirst(sug.word, locale);
                    int newPts = main != null ? main.getFrequency(newName) : 0;
                    int regularPts = main != null ? main.getFrequency(sug.word) : 0;

                    if(newPts > regularPts) {
                        topWord.add(new SuggestedWord(newName, sug.score, sug.kind, sug.origin));
                    } else {
                        topWord.add(sug);
                    }
                }

                suggestions = topWord;
            } catch (SQLException e) {
                Log.e(TAG, "Couldn't predict!", e);
            }
        }

        SuggestedWord topSuggestion;
        String firstCandidate;

        if(sortedScores.isEmpty()) {
            firstCandidate = null;
            topSuggestion = null;
        } else {
            topSuggestion = (SuggestedWord)sortedScores.first();
            // Only a top dictionary suggestion of kind 3 becomes firstCandidate; it is read before
            // predictions are merged, so they cannot take its place.
            if(3 == topSuggestion.kind) {
                firstCandidate = topSuggestion.word;
            } else {
                firstCandidate = null;
            }
        }

        sortedScores.addAll(suggestions);

        // The input counts as known when there is no kind-3 candidate or the candidate equals it;
        // inputs longer than one character are then checked against all dictionaries.
        boolean isInDictionary = firstCandidate == null || firstCandidate.equals(preceding);

        if(isInDictionary && preceding.length() > 1) {
            isInDictionary = AutoCorrection.isValidWord(dictionaries, preceding, typedInputState.isCapitalizedWord());
        }

        // Auto-correction needs every condition at once: the caller allows it, the input isn't
        // known, a word is being composed, there is a suggestion, no digits, not mostly caps, not
        // resumed, the main dictionary is ready, and the previous word isn't uppercase.
        boolean allowsToBeAutoCorrect = includeTypedWordIfValid && !isInDictionary && typedInputState.isComposingWord() && !sortedScores.isEmpty() && !typedInputState.hasDigits() && !typedInputState.isMostlyCaps() && !typedInputState.isResumed() && isReady() && !isUppercase;
        boolean isTryingToAutoCorrect = allowsToBeAutoCorrect && AutoCorrection.shouldAutoCorrect(topSuggestion, preceding, autoCorrectThreshold);

        if(isTryingToAutoCorrect) {
            // The entry is removed and re-inserted with Integer.MAX_VALUE so the correction sorts
            // first and its old score does not stay in the set.
            sortedScores.remove(topSuggestion);
            sortedScores.insert(new SuggestedWord(topSuggestion.word, Integer.MAX_VALUE, topSuggestion.kind, topSuggestion.origin));
        }


        ArrayList<SuggestedWord> suggestedWord = SuggestionUtils.newArrayList(sortedScores);
        int sz = suggestedWord.size();

        boolean allUpperCase = typedInputState.isAllUpperCase();
        boolean firstUpperCase = typedInputState.isFirstCharCapitalized();
        // When neither case flag is set, applyCase returns each word unchanged.
        if (allUpperCase || firstUpperCase || composingChars != 0) {
            for (int i = 0; i < sz; ++i) {
                suggestedWord.set(i, applyCase(suggestedWord.get(i), locale, firstUpperCase, allUpperCase, composingChars));
            }
        }

        for (int i = 0; i < sz; ++i) {
            SuggestedWord word = suggestedWord.get(i);
            DebugLog.logSuggestion(word.word.toString(), word.origin);
        }

        // If none of the top three suggestions starts with the typed text, ignoring case, the
        // typed text is put first with maximum score. Example: typed "teh" with [the, ten, tea]
        // gets "teh" at index 0.
        if (!TextUtils.isEmpty(typed)) {
            boolean typedWordFound = false;

            for (int i = 0, limit = Math.min(sz, 3); i < limit; ++i) {
                SuggestedWord suggested = suggestedWord.get(i);
                // Guards the substring against suggestions shorter than the typed text.
                boolean largerOrEqual = typed.length() <= suggested.word.length();

                if ((largerOrEqual && typed.equalsIgnoreCase(suggested.word.substring(0, typed.length())))) {
                    typedWordFound = true;
                    break;
                }
            }

            if (!typedWordFound) {
                suggestedWord.add(0, new SuggestedWord(typed, Integer.MAX_VALUE, 0, "user_typed"));
            }
        }

        SuggestedWord.removeDuplicates(suggestedWord);
        // In debug builds the list is replaced by a copy carrying score annotations.
        ArrayList typedWordSuggestions = debugEnabled && !suggestedWord.isEmpty() ? this.annotateSuggestions(typed, suggestedWord) : suggestedWord;

        return new SuggestionResults(typedWordSuggestions, isInDictionary, isTryingToAutoCorrect, false, false, !typedInputState.isComposingWord());
    }

    /**
     * Returns a new suggestion in upper case or title case for the locale, or an unchanged copy,
     * keeping score, kind and origin; all-upper wins when both flags are set.
     */
    private static SuggestedWord applyCase(SuggestedWord suggestedWord, Locale locale, boolean firstUpperCase, boolean allUpperCase, int composingChars) {
        StringBuilder builder = new StringBuilder(suggestedWord.word.length());
        if (allUpperCase) {
            builder.append(suggestedWord.word.toString().toUpperCase(locale));
        } else if (firstUpperCase) {
            builder.append(StringUtils.toTitleCase(suggestedWord.word.toString(), locale));
        } else {
            builder.append(suggestedWord.word);
        }

        return new SuggestedWord(builder.toString(), suggestedWord.score, suggestedWord.kind, suggestedWord.origin);
    }

    /**
     * A non-empty algorithm type other than the smoothed n-gram constant selects UserNgramModel.
     * An empty type or the smoothed constant selects SnpPredictor with the context's
     * primary-language locale, or English when there is none.
     */
    private static Predictor createPredictor(final ConfigStore predictorSource, TextContext predictionContext, final Context context) throws SQLException {

        final Predictor predictor;
        Locale locale;
        final String predictionType = predictorSource.getConstant(DbConstants.TDB_ALGORITHM_TYPE);
        if (predictionType.length() > 0 && !predictionType.equals(DbConstants.TDB_ALGORITHM_SMOOTHED_NGRAM)) {
            predictor = new UserNgramModel(new TextNgramDatabase(predictorSource), predictionContext, context);
        } else {
            Language primaryLanguage = predictionContext.getPrimaryLanguage();
            locale = primaryLanguage != null ? primaryLanguage.getLocale() : Locale.ENGLISH;
            predictor = new SnpPredictor(predictorSource, predictionContext, context, locale);
        }

        return predictor;
    }

    private void initialize(final Context context, final Locale locale, final SuggestInitializationListener listener) {
        this.initializeAsync(context, locale, listener);
    }

    /**
     * A null dictionary removes the key. Any displaced dictionary other than the new one is
     * closed, so putting the same instance again leaves it open.
     */
    private static void putDictionary(final ConcurrentHashMap dictionaries, String key, final Dictionary dictionary) {
        Dictionary oldDict = null;

        if(dictionary == null) {
            oldDict = (Dictionary)dictionaries.remove(key);
        } else {
            oldDict = (Dictionary)dictionaries.put(key, dictionary);
        }

        if(oldDict != null && dictionary != oldDict) {
            oldDict.close();
        }
    }
    /**
     * Upper-cases only the first char using the locale; null or empty text is returned as is.
     * Example: "paris" gives "Paris".
     */
    private String capitalizeFirst(final String text, final Locale locale) {
        if (text != null && text.length() > 0) {
            return (new StringBuilder()).append(text.substring(0, 1).toUpperCase(locale)).append(text.length() > 1 ? text.substring(1) : "").toString();
        } else {
            return text;
        }
    }

    /**
     * Marks the first suggestion with "+" and each other one with its score and normalized
     * confidence, e.g. "1200 (0.85)", or the bare score when confidence isn't positive. The debug
     * strings are set on the existing objects.
     */
    private ArrayList annotateSuggestions(final String typed, ArrayList suggested) {
        // For debug mode only: annotate the suggestions with their scores.

        SuggestedWord word = (SuggestedWord)suggested.get(0);
        word.setDebugString("+");

        int size = suggested.size();
        ArrayList<SuggestedWord> newSuggestions = SuggestionUtils.newArrayListWithCapacity(size);
        newSuggestions.add(word);

        for (int i = 0; i < size - 1; ++i) {
            SuggestedWord sug = (SuggestedWord)suggested.get(1 + i);
            float confidence = BinaryDictionary.calcNormalizedScore(typed, sug.toString(), sug.score);
            sug.setDebugString(confidence > 0.0F ? String.format(locale, "%d (%4.2f)", sug.score, confidence) : Integer.toString(sug.score));
            newSuggestions.add(sug);
        }

        return newSuggestions;
    }

    /**
     * Lowercases the text and builds a context from it; the predictor's context changes only when
     * getWord(1) is non-empty and valid in the dictionaries. The loader sets predictionContext
     * before predictor, so a non-null predictor means the context exists.
     */
    public void learnWord(String newWord) {
        if(predictor != null) {
            newWord = newWord.toLowerCase(locale);
            TextContext newContext = new TextContext(newWord, predictionContext.getPrimaryLanguage());
            String prevWord = newContext.getWord(1);

            if(!prevWord.equalsIgnoreCase("")) {
                if(AutoCorrection.isValidWord(dictionaries, prevWord, true)) {
                    predictor.setContext(newContext);
                }
            }
        }
    }

    public SuggestionResults getSuggestions(final TypedInputState typedInputState,
                                        final String current,
                                        final ProximityInfo proximityInfo,
                                        final boolean includeTypedWordIfValid,
                                        final int trailingSingleQuotesCount,
                                        final CharSequence prevWordForBigram) {
        DebugLog.logGetSuggestions(current);

        // Batch input uses every dictionary without the predictor; other input goes through the
        // predictor path.
        return typedInputState.isBatchMode() ?
                suggestAllDictionaries(typedInputState, current, proximityInfo, trailingSingleQuotesCount, prevWordForBigram) :
                suggestWithPredictor(typedInputState, current, proximityInfo, includeTypedWordIfValid, prevWordForBigram);
    }

    public void addUserDictionary(final UserDictionary userDict) {
        // Any earlier user dictionary is closed; null removes it.
        putDictionary(this.dictionaries, "user", userDict);
    }

    public void addHistoryDictionary(final HistoryDictionary historyDict) {
        // Stored under "history", which suggestAllDictionaries skips.
        putDictionary(this.dictionaries, "history", historyDict);
    }

    /**
     * Clears mainDictionary so isReady() reports false, reports PENDING to the listener, then
     * loads on a new thread. Later state reports come through the receiver via the handler built
     * from it.
     */
    public void initializeAsync(final Context context,
                                final Locale locale,
                                final SuggestInitializationListener listener)  {
        mainDictionary = null;

        if(listener != null) {
            listener.onUpdateMainDictionaryAvailability(isReady(), LanguageDownloadService.DownloadState.PENDING, 0);
        }

        final String localeTag = LanguageMap.normalizeLocale(locale.toString());

        final LanguageDownloadService.DictionaryStateReceiver receiver = new LanguageDownloadService.DictionaryStateReceiver() {
            public void onReceivedLanguageState(final LanguageDownloadService.DownloadState state, final String srcTag, final int percent) {
                Log.d(TAG, "onReceivedLanguageState " + state + " " + percent + " " + localeTag + " " + srcTag + " " + this + "");

                // State updates are not forwarded once close() has run.
                if(listener != null && !closed) {
                    listener.onUpdateMainDictionaryAvailability(isReady(), state, percent);
                }

                // The binding serves a single state report and is released after the first one.
                if(serviceConnection != null) {
                    context.unbindService(serviceConnection);
                    serviceConnection = null;
                }
            }

            public void onCommunicationFailed() {
                if(listener != null) {
                    // A failed exchange is reported as COMPLETED at 100 percent together with the
                    // current readiness.
                    listener.onUpdateMainDictionaryAvailability(isReady(), LanguageDownloadService.DownloadState.COMPLETED, 100);
                }

                if(serviceConnection != null) {
                    context.unbindService(serviceConnection);
                    serviceConnection = null;
                }
            }
        };

        final Handler handler = LanguageDownloadService.createDownloadStateMessageHandler(receiver);
        (new Thread("InitializeBinaryDictionary") {
            public void run() {
                MainDictionary primaryDictionary = DictionaryFactory.createMainDictionary(context, locale);
                // putDictionary closes the previous main dictionary before the field points at the
                // new one.
                putDictionary(dictionaries, "main", primaryDictionary);
                Suggest.this.mainDictionary = primaryDictionary;
                Suggest.this.predictorSource = new AndroidPredictorConfiguration(context, locale);

                Language language = null;
                try {
                    language = Language.fromLocale(locale);
                } catch (Language.LanguageNotFoundException e) {}

                // language stays null when the locale has no match; createPredictor then gives
                // SnpPredictor the English locale.
                Suggest.this.predictionContext = new TextContext("", language);

                try {
                    // The previous predictor is finished before being replaced.
                    if(Suggest.this.predictor != null) {
                        Suggest.this.predictor.finish();
                    }

                    Suggest.this.predictor = Suggest.createPredictor(predictorSource, Suggest.this.predictionContext, context);
                    DictionaryManager.backupUserDatabases(context);
                } catch (SQLException e) {
                    Log.e(Suggest.TAG, "Error reopening Kneser-Ney predictor!", e);
                    // Without a predictor, suggestWithPredictor returns dictionary results only.
                    Suggest.this.predictor = null;
                }

                // close() ran while this thread was loading: what was loaded here is released
                // instead of bound.
                if (closed) {
                    close(context);
                    return;
                }

                // An existing connection is reused rather than replaced.
                if (serviceConnection == null) {
                    serviceConnection = LanguageDownloadService.createDownloadStateServiceConnection(context, localeTag, receiver, handler);
                }

                Intent intent = new Intent(context, LanguageDownloadService.class);
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        }).start();
    }

    public void setContactsDictionary(final ContactsDictionary newContacts) {
        // The reference is kept for getContactsDictionary; the map entry is what suggestions use.
        contacts = newContacts;
        putDictionary(this.dictionaries, "contacts", newContacts);
    }

    public void setSuggestionCount(final int suggestionCount) {
        this.suggestionCount = suggestionCount;
    }

    public boolean isReady() {
        // True only after the loader thread stored a main dictionary that reports itself
        // initialized.
        return mainDictionary != null && mainDictionary.isInitialized();
    }

    public ContactsDictionary getContactsDictionary() {
        return contacts;
    }

    /**
     * Returns the live map, not a copy.
     */
    public ConcurrentHashMap getDictionaries() { return this.dictionaries; }

    public void setAutoCorrectThreshold(float autoCorrectThreshold) {
        this.autoCorrectThreshold = autoCorrectThreshold;
    }

    public void updateSuggestionHistory(CharSequence to) {
        Log.d(TAG, "updateSuggestionHistory: " + to);
    }

    /**
     * Closes each distinct dictionary once (the set merges one instance registered under several
     * keys), finishes the predictor and unbinds the service. Setting closed makes a loader thread
     * that is still running call close again after it finishes loading.
     */
    public void close(final Context applicationContext) {
        final HashSet<Dictionary> dictionaries = SuggestionUtils.newHashSet();
        dictionaries.addAll(this.dictionaries.values());

        for(Dictionary dict : dictionaries) {
            dict.close();
        }

        if(predictor != null) {
            try {
                predictor.finish();
            } catch (SQLException e) {
                Log.e(TAG, "Couldn't close the predictor!", e);
            }
        }

        mainDictionary = null;
        closed = true;

        if(serviceConnection != null) {
            applicationContext.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    private static final class ScoreComparator implements Comparator {

        public int compareSuggestions(final SuggestedWord lhs, final SuggestedWord rhs) {
            // Example: a word scored 90 sorts before one scored 80; equal scores fall back to
            // rank, then to word text.
            return lhs.score > rhs.score ? -1 : (
                    lhs.score < rhs.score ? 1 : (
                            lhs.rank < rhs.rank ? -1 : (
                                    lhs.rank > rhs.rank ? 1 : lhs.word.toString().compareTo(
                                            rhs.word.toString()))));
        }

        @Override
        public int compare(Object o1, Object o2) {
            return this.compareSuggestions((SuggestedWord)o1, (SuggestedWord)o2);
        }
    }

    /**
     * Called with readiness, download state and percent whenever the main dictionary's
     * availability changes.
     */
    public interface SuggestInitializationListener {
        void onUpdateMainDictionaryAvailability(boolean isReady, LanguageDownloadService.DownloadState state, int percent);
    }
}
