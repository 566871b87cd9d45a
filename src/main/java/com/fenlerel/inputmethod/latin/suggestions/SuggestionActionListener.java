/*
 * Callbacks for a picked suggestion, a dictionary addition and a changed row count.
 */
package com.fenlerel.inputmethod.latin.suggestions;

public interface SuggestionActionListener
{
    public void onAddToDictionary (String word);

    public void onSuggestionPicked (int index, String word);

    public void onRowCountChanged (int rowCount);
}
