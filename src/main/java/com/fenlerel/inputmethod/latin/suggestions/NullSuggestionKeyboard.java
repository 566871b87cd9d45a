/*
 * Subclasses BaseKeyboard with no members, passing null to the base constructor.
 */
package com.fenlerel.inputmethod.latin.suggestions;

import com.fenlerel.inputmethod.keyboard.BaseKeyboard;

public final
class NullSuggestionKeyboard extends BaseKeyboard
{
    protected
    NullSuggestionKeyboard ()
    {
        super (null);
    }
}
