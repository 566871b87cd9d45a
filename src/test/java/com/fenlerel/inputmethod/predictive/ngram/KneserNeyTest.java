/*
 * Builds a dictionary from TEXT with DictionaryBuilder, installs it as a downloaded zip would be,
 * and asks UserNgramModel over it for predictions after a context and a typed prefix. Expected
 * words follow from the counts in TEXT. The tests also cover joining the user's saved ngrams,
 * reuse of the last prediction list and how DiscountTable reads per-order discounts. Every model
 * built is kept in models so that tearDown can finish it.
 */
package com.fenlerel.inputmethod.predictive.ngram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fenlerel.inputmethod.latin.SuggestedWords.SuggestedWord;
import com.fenlerel.inputmethod.predictive.AndroidPredictorConfiguration;
import com.fenlerel.inputmethod.predictive.ConfigStore;
import com.fenlerel.inputmethod.predictive.DbConstants;
import com.fenlerel.inputmethod.predictive.DictionaryManager;
import com.fenlerel.inputmethod.predictive.NgramDatabase;
import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.inputmethod.predictive.context.TextContext;
import com.fenlerel.textdb.DictionaryBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class KneserNeyTest {

    /**
     * Counts the predictions rest on: mid-sentence the is followed by mat, rug, fish and bone; on
     * the by mat twice and rug once; sat by on in three sentences.
     */
    static final String TEXT = "The cat sat on the mat. The cat sat on the mat. "
            + "The dog sat on the rug. The cat ate the fish. A dog ate the bone.";

    private Context context;
    private List models = new ArrayList();

    /**
     * Builds the dictionary of TEXT, installs it as the server's zip is installed and returns
     * its configuration.
     */
    public static ConfigStore install(Context context) throws Exception {
        DictionaryManager.setStorageLocation(1);
        DictionaryManager.copyAssetsToInternal(context, DictionaryBuilder.buildZip(
                TEXT, Language.ENGLISH, "en_us", 1, context.getCacheDir()));
        return new AndroidPredictorConfiguration(context, Locale.US);
    }

    /**
     * Reduces suggestions to their word strings so a whole ranking compares with one List.of.
     */
    public static List words(List suggestions) {
        List words = new ArrayList();
        for (Object suggestion : suggestions) {
            words.add(((SuggestedWord) suggestion).word);
        }
        return words;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        for (Object model : models) {
            ((NgramModel) model).finish();
        }
    }

    private List predict(String text, String typed, int count) throws Exception {
        // Every call reinstalls the dictionary and builds a new database object and model, so each
        // call starts from its own model.
        UserNgramModel model = new UserNgramModel(new TextNgramDatabase(install(context)),
                new TextContext(text, Language.ENGLISH), context);
        models.add(model);
        return model.getPredictions(count, typed);
    }

    @Test
    public void predictsFromTheInstalledDictionary() throws Exception {
        // No context: sentence starts, lowercased, then default mid-sentence words.
        List starts = predict("", "", 4);
        assertEquals(List.of("the", "a", "the", "cat"), words(starts));
        for (int i = 1; i < starts.size(); i++) {
            // Scores must fall strictly, even between the two entries for the.
            assertTrue(((SuggestedWord) starts.get(i - 1)).score
                    > ((SuggestedWord) starts.get(i)).score);
        }
        // "mat" follows "the" twice, the others once.
        assertEquals(List.of("mat", "bone", "fish", "rug"), words(predict("the", "", 3)));
        // After "on the" both "mat" and "rug" were seen, ahead of what only follows "the".
        assertEquals(List.of("mat", "rug"), words(predict("sat on the", "", 4)).subList(0, 2));
        // The typed prefix r leaves only rug of the words seen after the.
        assertEquals(List.of("rug"), words(predict("the", "r", 3)));
        // "the sat" is unknown: the model backs off to what follows "sat".
        assertEquals("on", words(predict("the sat", "", 3)).get(0));
    }

    @Test
    public void joinsTheUsersNgramsAndRepeatsTheKeptList() throws Exception {
        HashMap<String, Integer> learned = new HashMap<String, Integer>();
        learned.put("zebra", 1);
        learned.put("the zebra", 1);
        // The user store is saved and released before the model is built, so the model must reach
        // these counts through its own access.
        NgramDatabase.getInstance(context).saveNgrams(learned);
        NgramDatabase.release();
        UserNgramModel model = new UserNgramModel(new TextNgramDatabase(install(context)),
                new TextContext("the", Language.ENGLISH), context);
        models.add(model);

        List predictions = model.getPredictions(3, "");
        assertTrue(words(predictions).containsAll(List.of("mat", "zebra")));
        // A second call with the same count and prefix returns the very same list object, not a
        // new one.
        assertSame(predictions, model.getPredictions(3, ""));
    }

    @Test
    public void discountsAreReadPerOrderAndAMissingOrderIsRefused() throws Exception {
        ConfigStore config = install(context);
        // Six values follow the leading 2; the failure message below shows that the same six do
        // not cover a leading 3, that is trigrams.
        config.putConstant(DbConstants.TDB_KN_DISCOUNTER, "2|0.1|0.2|0.3|0.4|0.5|0.6");
        TextNgramDatabase database = new TextNgramDatabase(config);
        DiscountTable discounts = new DiscountTable();
        discounts.load(database);
        assertEquals(0.6f, discounts.getDiscount(7, 2), 0);
        assertEquals(0.1f, discounts.getDiscount(1, 1), 0);
        // A first argument of 0 gives no discount.
        assertEquals(0f, discounts.getDiscount(0, 2), 0);

        config.putConstant(DbConstants.TDB_KN_DISCOUNTER, "3|0.1|0.2|0.3|0.4|0.5|0.6");
        try {
            // Building the model is enough to refuse the table, with SQLException.
            new NgramModel(database, new TextContext("the", Language.ENGLISH));
            fail("no discounts for trigrams");
        } catch (SQLException expected) {
        }
        database.close();
    }
}
