/*
 * Extends the n-gram model with an SnpPredictor built from the same text context, the Android
 * context and the locale chosen by NgramModel's constructor. getPredictions calls addCandidates,
 * which here merges the predictor's fallback predictions for the typed word into the candidate
 * list. Context changes go to the predictor, and finish closes the database before the predictor.
 */
package com.fenlerel.inputmethod.predictive.ngram;

import android.content.Context;

import com.fenlerel.inputmethod.predictive.CandidateList;
import com.fenlerel.inputmethod.predictive.SnpPredictor;
import com.fenlerel.inputmethod.predictive.context.TextContext;

import java.sql.SQLException;
import java.util.List;

public class UserNgramModel extends NgramModel {
    
    final SnpPredictor userDictionary;

    public UserNgramModel(NgramDatabase db, TextContext context, Context androidContext)
            throws SQLException {
        super(db, context);
        // Runs after super, so the locale field is already set.
        userDictionary = SnpPredictor.create(context, androidContext, locale);
    }

    @Override
    public void setContext(TextContext newContext) {
        userDictionary.setContext(newContext);
    }

    @Override
    protected void addCandidates(CandidateList suggs, List ngram, String lastWord, int count) {
        if (userDictionary != null) {
            suggs.merge(userDictionary.predictFromFallback(lastWord, count));
        } else {
            logWarning("User database not found!");
        }
    }

    @Override
    protected void logWarning(String msg) {
    }
    
    @Override
    public void finish() {
        super.finish();
        if (userDictionary != null) {
            userDictionary.finish();
        } else {
            logWarning("Trying to close non-existent user database!");
        }
    }
}
