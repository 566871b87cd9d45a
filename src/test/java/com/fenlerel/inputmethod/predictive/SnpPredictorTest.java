/*
 * Tests SnpPredictor on the dictionary installed by KneserNeyTest.install. It checks predictions
 * by context and prefix, the learning of new contexts into the user store, and that a malformed
 * coefficient constant does not change the ranking.
 */
package com.fenlerel.inputmethod.predictive;

import static com.fenlerel.inputmethod.predictive.ngram.KneserNeyTest.install;
import static com.fenlerel.inputmethod.predictive.ngram.KneserNeyTest.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.inputmethod.predictive.context.TextContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SnpPredictorTest {

    @Test
    public void predictsFromTheDictionaryAndLearnsNewContexts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore config = install(context);
        TextContext text = new TextContext("sat on the", Language.ENGLISH);
        SnpPredictor predictor = new SnpPredictor(config, text, context, Locale.US);

        // The dictionary's deltas give three coefficients, so two context words are used.
        assertEquals(List.of("mat", "rug"), words(predictor.getPredictions(5, "")).subList(0, 2));
        // The typed prefix "r" leaves only "rug" of the candidates after "the".
        assertEquals(List.of("rug"), words(predictor.getPredictions(5, "r")));

        // Setting a context teaches its word sequence, so afterwards "zebra" alone predicts
        // "crossing" first.
        text.setText("zebra crossing");
        predictor.setContext(text);
        text.setText("zebra");
        assertEquals("crossing", words(predictor.getPredictions(5, "")).get(0));

        // The user store alone predicts what was learned.
        SnpPredictor user = SnpPredictor.create(text, context, Locale.US);
        assertTrue(words(user.getPredictions(5, "")).contains("crossing"));
        user.finish();
        predictor.finish();
        // After finish the fallback yields no predictions.
        assertEquals(0, predictor.predictFromFallback("", 5).getSize());
    }

    @Test
    public void anUnparsableCoefficientWeighsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore config = install(context);
        // The middle field cannot be parsed, yet the top two predictions must stay the same as
        // with the installed coefficients.
        config.putConstant(DbConstants.TDB_SNP_COEFFICIENTS, "0.01 x 0.89");
        TextContext text = new TextContext("sat on the", Language.ENGLISH);
        SnpPredictor predictor = new SnpPredictor(config, text, context, Locale.US);

        assertEquals(List.of("mat", "rug"), words(predictor.getPredictions(5, "")).subList(0, 2));
        predictor.finish();
    }
}
