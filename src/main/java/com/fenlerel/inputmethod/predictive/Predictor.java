/*
 * Abstract base for predictors: it holds the TextContext given at construction, and subclasses
 * supply context updates, predictions for a prefix, and finish.
 */
package com.fenlerel.inputmethod.predictive;

import com.fenlerel.inputmethod.predictive.context.TextContext;

import java.sql.SQLException;
import java.util.List;

public abstract class Predictor {
  protected final TextContext context;
  protected Predictor(TextContext context) {
   this.context = context; 
  }

  abstract public void setContext(TextContext context);
  
  abstract public List getPredictions(int maxPredictions, String prefix) throws SQLException;

  abstract public void finish();

}
